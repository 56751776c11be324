/*
 * Wires the endpoint subsystem's Spring beans: one DeferredTriggerFactory per endpoint type, a
 * trigger service factory that runs triggers through tracking, monitoring and timing interceptors,
 * the endpoint service provider and a tracker factory. Spring collects the DeferredTriggerFactory
 * beans into the list that is injected into both triggerServiceFactory and
 * endpointServiceProvider, so each typed factory method here feeds both. Shared collaborators
 * arrive once through the constructor and are reused by the bean methods. The FTP server and URL
 * alias configurations are imported alongside.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.toro.martini.database.DataSourceManager;
import io.toro.martini.ftp.FtpServerBeanConfig;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.exception.PackageNotFoundException;
import io.toro.martini.jms.DefaultJmsComponentManager;
import io.toro.martini.monitor.MonitorFact;
import io.toro.martini.monitor.MonitorService;
import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.rengine.RuleEngine;
import io.toro.martini.tracker.Tracker;
import io.toro.martini.tracker.TrackerFactory;
import io.toro.martini.tracker.TrackerRepository;
import io.toro.martini.util.ApplicationUtils;
import io.toro.martini.xml.XMLObjectConverter;
import io.toro.properties.ToroProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.jms.ConnectionFactory;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.transaction.PlatformTransactionManager;

@Import({
    FtpServerBeanConfig.class,
    UrlAliasWebBeanConfig.class
})
public class EndpointBeanConfig
{
    // infoService resolves packages for the monitor filter and the endpoint service provider;
    // monitorService goes only to the monitor interceptor.
    private final PackageInfoService infoService;
    private final MonitorService monitorService;

    // These four JMS collaborators are used only by jmsListenerEndpointDeferredTriggerFactory.
    private final ConnectionFactory jmsConnectionFactory;
    private final DestinationResolver destinationResolver;
    private final PlatformTransactionManager transactionManager;
    private final DefaultJmsComponentManager jmsComponentManager;

    // objectConverter feeds the Jabber reply converter and dataSourceManager the Mongo template
    // factory.
    private final XMLObjectConverter objectConverter;
    private final DataSourceManager dataSourceManager;

    // Read by the email factory for default.format, mail.debug and the email.client session
    // settings.
    private final ToroProperties systemProperties;

    EndpointBeanConfig(PackageInfoService infoService,
                       MonitorService monitorService,
                       ConnectionFactory jmsConnectionFactory,
                       DestinationResolver destinationResolver,
                       PlatformTransactionManager transactionManager,
                       DefaultJmsComponentManager jmsComponentManager,
                       XMLObjectConverter objectConverter,
                       DataSourceManager dataSourceManager,
                       ToroProperties systemProperties)
    {
        this.infoService = infoService;
        this.monitorService = monitorService;

        this.jmsConnectionFactory = jmsConnectionFactory;
        this.destinationResolver = destinationResolver;
        this.transactionManager = transactionManager;
        this.jmsComponentManager = jmsComponentManager;

        this.objectConverter = objectConverter;
        this.dataSourceManager = dataSourceManager;

        this.systemProperties = systemProperties;
    }

    // Built with no arguments, so it depends on nothing this configuration holds.
    @Bean
    public EndpointAutoLifeCyclePackageListener endpointAutoLifeCyclePackageListener()
    {
        return new EndpointAutoLifeCyclePackageListener();
    }

    // Builds the factory that turns deferred triggers into invocable ones; the interceptors are
    // registered in the order listed: tracker, then monitor, then timing.
    @Bean
    TriggerServiceFactory triggerServiceFactory(TrackerFactory trackerFactory,
                                                List<DeferredTriggerFactory<? extends Endpoint, ?>> deferredTriggerFactories,
                                                RuleEngine<? super MonitorFact> monitorRuleEngine,
                                                MartiniPackageProvider packageProvider,
                                                AccessControlService accessControlService) throws Exception
    {
        // The monitor interceptor's predicate accepts endpoints whose package is not a system
        // package, and also any endpoint named CEJI even inside a system package; if the
        // endpoint's package cannot be found by name, the predicate throws
        // PackageNotFoundException instead of returning a result.
        List<TriggerInterceptor> triggerInterceptors = ImmutableList.of(
            new TriggerTrackerInterceptor(trackerFactory),
            new TriggerMonitorInterceptor(
                monitorRuleEngine,
                accessControlService,
                monitorService,
                e ->  !infoService.findByName(e.packageName())
                    .orElseThrow(() -> new PackageNotFoundException(e.packageName()))
                    .isSystemPackage() || "CEJI".equals(e.name()),
                packageProvider
            ),
            new TriggerTimingInterceptor()
        );

        // Common parameters declared to the factory, each name mapped to the type its value must
        // have, for example $tracker to Tracker and parameters to Map; the raw Class lets these
        // unrelated types share one map.
        Map<String, Class> params = new HashMap<>();
        params.put("internalId", String.class);
        params.put("$trackerId", String.class);
        params.put("$tracker", Tracker.class);
        params.put("martiniPackage", MartiniPackage.class);
        params.put("parameters", Map.class);
        params.put("properties", Map.class);

        // The factory is configured through setters after construction, and both setters run
        // before the bean is handed to Spring.
        InvocableTriggerServiceFactory impl =
            new InvocableTriggerServiceFactory(deferredTriggerFactories);

        impl.setTriggerInterceptors(triggerInterceptors);
        impl.setCommonParameters(params);

        return impl;
    }

    // The SaaS flag is read once, when this bean is created, and passed to the provider together
    // with the same factory list used by triggerServiceFactory.
    @Bean
    EndpointServiceProvider endpointServiceProvider(List<DeferredTriggerFactory<? extends Endpoint, ?>> deferredTriggerFactories) throws Exception
    {
        return new PackageEndpointServiceProviderImpl(infoService, deferredTriggerFactories, ApplicationUtils.isSaas());
    }


    // The directory watcher factory is wrapped so its trigger context passes through
    // MultipartFileInsertingContextOperator; the raw casts adapt the wrapper's generic type to the
    // declared bean type that Spring matches when filling the factory lists.
    @Bean
    DeferredTriggerFactory<DirectoryWatcherEndpoint, ?> directoryWatcherEndpointDeferredTriggerFactory()
    {
        return (DeferredTriggerFactory) new ContextModifyingDeferredTriggerFactory(
            (DeferredTriggerFactory) new DirectoryWatcherDeferredTriggerFactory(),
            new MultipartFileInsertingContextOperator()
        );
    }

    @Bean
    DeferredTriggerFactory<EmailEndpoint, ?> emailEndpointDeferredTriggerFactory()
    {
        // A scheduled pool with a core size of zero keeps no core threads; its threads are named
        // email-endpoint-0, email-endpoint-1 and so on.
        ScheduledExecutorService executorService =
            Executors.newScheduledThreadPool(0, new ThreadFactoryBuilder()
                .setNameFormat("email-endpoint-%d")
                .build());

        final String mediaType = systemProperties.getString("default.format");
        // Debug is on when either source says so: the JVM property mail.debug equal to true in any
        // case, such as TRUE, or the platform property mail.debug set to true.
        final boolean debug =
            "true".equalsIgnoreCase(System.getProperty("mail.debug")) ||
                systemProperties.getBoolean("mail.debug", false);

        final EmailReplySerializingProcessor replyProcessor =
            new EmailReplySerializingProcessor(mediaType);

        // Copies each key returned for the email.client prefix into the session map with the
        // prefix and one separator character removed, since prefix.length() + 1 skips the dot:
        // email.client.mail.smtp.host becomes mail.smtp.host.
        final Map<String, Object> sessionProperties = new HashMap<>();
        String prefix = "email.client";
        systemProperties.getKeys(prefix).forEachRemaining(key -> {
            Object value = systemProperties.getProperty(key);
            key = key.substring(prefix.length() + 1);
            sessionProperties.put(key, value);
        });

        // Debug, reply processor and session properties are all set before the factory is
        // returned.
        EmailDeferredTriggerFactory factory = new EmailDeferredTriggerFactory(executorService);

        factory.setDebug(debug);
        factory.setReplyProcessor(replyProcessor);
        factory.setSessionProperties(sessionProperties);

        return (DeferredTriggerFactory) factory;
    }


    @Bean
    DeferredTriggerFactory<FtpClientEndpoint, ?> ftpClientEndpointDeferredTriggerFactory()
    {
        // Same wrapping as the directory watcher factory, so FTP trigger contexts also pass
        // through MultipartFileInsertingContextOperator.
        return (DeferredTriggerFactory) new ContextModifyingDeferredTriggerFactory(
            (DeferredTriggerFactory) new FtpFileTriggerFactory(),
            new MultipartFileInsertingContextOperator()
        );
    }

    @Bean
    DeferredTriggerFactory<JabberEndpoint, ?> jabberEndpointDeferredTriggerFactory()
    {
        // Replies are converted through the shared XMLObjectConverter; no cast is needed because
        // the factory's type already matches the declared bean type.
        JabberJsonMessageConverter replyProcessor =
            new JabberJsonMessageConverter(objectConverter);

        SmackMessageTriggerFactory<Object> factory =
            new SmackMessageTriggerFactory<>();

        factory.setReplyProcessor(replyProcessor);

        return factory;
    }

    @Bean
    DeferredTriggerFactory<JmsListenerEndpoint, ?> jmsListenerEndpointDeferredTriggerFactory()
    {
        JmsMessageDeferredTriggerFactory<?> factory =
            new JmsMessageDeferredTriggerFactory<>(
                jmsConnectionFactory,
                destinationResolver
            );

        // Listener transactions use the shared transaction manager, and jmsComponentManager is
        // registered as a container listener on this factory.
        factory.setTransactionManager(transactionManager);
        factory.addContainerListener(jmsComponentManager);

        return factory;
    }

    @Bean
    DeferredTriggerFactory<KafkaListenerEndpoint, ?> kafkaListenerEndpointDeferredTriggerFactory()
    {
        // Takes no configuration; the raw cast only adapts the generic type.
        return (DeferredTriggerFactory) new KafkaMessageDeferredTriggerFactory();
    }

    @Bean
    DeferredTriggerFactory<MongoDbListenerEndpoint, ?> mongoDbMessageDeferredTriggerFactory()
    {
        // Mongo templates are obtained through dataSourceManager, so listeners use the data
        // sources it manages.
        return (DeferredTriggerFactory) new MongoDbMessageDeferredTriggerFactory(
            new DefaultMongoTemplateFactory(dataSourceManager)
        );
    }

    @Bean
    DeferredTriggerFactory<RssEndpoint, ?> rssEndpointDeferredTriggerFactory()
    {
        // Same zero-core scheduled pool as the email factory, with threads named rss-endpoint-0,
        // rss-endpoint-1 and so on.
        final ScheduledExecutorService executorService =
            Executors.newScheduledThreadPool(0, new ThreadFactoryBuilder()
                .setNameFormat("rss-endpoint-%d")
                .build());

        final Path cacheDir;
        try
        {
            // A new temp directory, prefixed with the factory's simple class name, is created on
            // each call of this method; if creation fails, bean creation aborts with
            // IllegalStateException.
            cacheDir = Files.createTempDirectory(RomeDeferredTriggerFactory.class.getSimpleName());
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("Unable to create temp dir for RSS triggers", ex);
        }

        return (DeferredTriggerFactory) new RomeDeferredTriggerFactory(
            executorService,
            cacheDir
        );
    }

    @Bean
    DeferredTriggerFactory<SchedulerEndpoint, ?> schedulerEndpointDeferredTriggerFactory()
    {
        // Quartz runs in memory: RAMJobStore keeps jobs only for the life of the process, a
        // SimpleThreadPool of four threads runs them, and the update check is skipped.
        final Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        props.setProperty("org.quartz.threadPool.threadCount", "4");

        Scheduler scheduler;
        try
        {
            scheduler = new StdSchedulerFactory(props).getScheduler();
            // The scheduler is started here, so it is already running when the factory receives
            // it; a SchedulerException from creation or start becomes an IllegalStateException.
            scheduler.start();
        }
        catch (SchedulerException e)
        {
            throw new IllegalStateException("Unable to construct Quartz scheduler", e);
        }

        return (DeferredTriggerFactory) new QuartzDeferredTriggerFactory(scheduler);
    }

    // A TrackerFactory backed by the given repository; triggerServiceFactory takes a
    // TrackerFactory for its tracker interceptor.
    @Bean
    TrackerFactory triggerTrackerFactory(TrackerRepository repository)
    {
        return new TriggerTrackerFactory(repository);
    }
}
