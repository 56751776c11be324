/*
 * Spring configuration that wires the monitor subsystem from one shared set of collaborators. The
 * primary MonitorService writes through a JMS-backed repository that publishes to the
 * io.toro.martini.Monitor queue; that repository is also given the database-backed monitor service
 * and the core monitor-listener endpoint predicate. The monitor message listener publishes to the
 * io.toro.martini.MonitorIdx queue, and the index listener turns messages into Solr documents
 * through the monitorSolrClientProvider bean. The constructor registers a listener on the
 * properties for monitor.always, and the monitor rule engine reads that same listener to decide
 * whether to apply its always-monitor rule.
 */
package io.toro.martini.monitor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import io.toro.gloop.web.GloopWebBeanConfig;
import io.toro.martini.broker.AcknowledgementMode;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;
import io.toro.martini.endpoint.JmsListenerEndpoint;
import io.toro.martini.geoip.MaxmindGeoIpService;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.jms.DefaultJmsComponentManager;
import io.toro.martini.jms.JmsPublisherImpl;
import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.rengine.RuleEngine;
import io.toro.martini.rengine.RuleMetadata;
import io.toro.martini.rengine.RuleRepository;
import io.toro.martini.solr.PackageSolrClientProvider;
import io.toro.properties.ToroProperties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.jms.ConnectionFactory;
import javax.jms.Message;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.solr.client.solrj.SolrClient;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class MonitorBeanConfig {

  private final ToroProperties toroProperties;
  private final SessionFactory sessionFactory;
  /**
   * Shared instance: it is registered on toroProperties in the constructor and later passed to
   * monitorRuleEngine as its condition, so a change to monitor.always at runtime reaches the rule
   * engine without rebuilding any bean.
   */
  private final MonitorPropertiesEventListener conditionalMonitor;
  private final ConnectionFactory connectionFactory;
  /**
   * Built once in the constructor; jmsInvokeDocumentRepository and monitorMessageListener each
   * call create() on it to get their own publisher.
   */
  private final JmsPublisherImpl.Factory jmsPublisherFactory;

  /**
   * Matches the monitor listener endpoint of the core package
   */
  private final Predicate<JmsListenerEndpoint> monitorEndpointPredicate;

  /**
   * Matches the core package's monitor-indexer-listener endpoint; only monitorMessageListener uses
   * it.
   */
  private final Predicate<JmsListenerEndpoint> monitorIndexerEndpointPredicate;

  public MonitorBeanConfig(
    ToroProperties toroProperties,
    SessionFactory sessionFactory,
    ConnectionFactory connectionFactory,
    DefaultJmsComponentManager jmsComponentManager
  ) {
    this.toroProperties = toroProperties;
    this.sessionFactory = sessionFactory;
    this.connectionFactory = connectionFactory;
    this.conditionalMonitor = new MonitorPropertiesEventListener(toroProperties);
    // Both events are needed: without CLEAR_PROPERTY, clearing monitor.always would leave the last
    // value in place instead of turning it to false.
    toroProperties.addEventListener(ConfigurationEvent.SET_PROPERTY, conditionalMonitor);
    toroProperties.addEventListener(ConfigurationEvent.CLEAR_PROPERTY, conditionalMonitor);

    // The constants sit on the left of equals, so an endpoint with a null package name or name
    // simply fails the match instead of throwing.
    this.monitorEndpointPredicate =
      e -> "core".equals(e.packageName()) && "monitor-listener".equals(e.name());
    this.monitorIndexerEndpointPredicate =
      e -> "core".equals(e.packageName()) && "monitor-indexer-listener".equals(e.name());
    this.jmsPublisherFactory = new JmsPublisherImpl.Factory(jmsComponentManager, connectionFactory);
  }

  @Bean
  @Primary
  public MonitorService monitorService() {
    // A direct call to another bean method; under Spring's default configuration-class proxying it
    // returns the jmsInvokeDocumentRepository singleton rather than a fresh copy.
    return new MonitorServiceImpl(jmsInvokeDocumentRepository());
  }

  @Bean
  @Qualifier("databaseMonitorService")
  public MonitorService databaseMonitorService() {
    // Qualified so that monitorMessageListener can inject this database-backed service while other
    // injection points get the primary one above.
    return new TransactionalMonitorServiceImpl(databaseMonitorRepository());
  }

  @Bean
  public List<FilterRuleMetadataConverter> filterRuleMetadataConverterList() {
    return ImmutableList.of(
      new EndpointFilterRuleMetadataConverter(),
      new HttpFilterRuleMetadataConverter(),
      new GenericFilterRuleMetadataConverter()
    );
  }

  @Bean
  public FilterRuleMetadataTranslator<FilterRuleMetadata> filterRuleMetadataTranslator() {
    List<FilterRuleMetadataTranslator> filterRuleMetadataTranslatorList = new ArrayList<>();
    // One generic translator instance is shared by both composites and added again on its own as
    // the last list entry.
    GenericFilterRuleMetadataTranslator genericFilterRuleMetadataTranslator =
      new GenericFilterRuleMetadataTranslator(new MarketplaceUserRuleInputPostProcessor());
    filterRuleMetadataTranslatorList.add(
      new CompositeFilterRuleMetadataTranslator(
        ImmutableList.of(
          new EndpointFilterRuleMetadataTranslator(),
          genericFilterRuleMetadataTranslator
        )
      )
    );
    filterRuleMetadataTranslatorList.add(
      new CompositeFilterRuleMetadataTranslator(
        ImmutableList.of(
          new HttpFilterRuleMetadataTranslator(),
          genericFilterRuleMetadataTranslator
        )
      )
    );
    filterRuleMetadataTranslatorList.add(genericFilterRuleMetadataTranslator);

    return new DelegatingFilterTranslator(filterRuleMetadataTranslatorList);
  }

  @Bean
  public InvokeDocumentRepository databaseMonitorRepository() {
    // Predicate providers and converters cover endpoint and HTTP invoke documents; both lists feed
    // the Hibernate repository, which is then wrapped in the license-aware repository.
    List<InvokeDocumentPredicateProvider> predicateProviderList = new ArrayList<>();
    predicateProviderList.add(new EndpointInvokeDocumentPredicateProvider());
    predicateProviderList.add(new HttpInvokeDocumentPredicateProvider());

    List<InvokeDocumentConverter<? extends InvokeDocumentEntity, ? extends InvokeDocument>> monitorConverterList = new ArrayList<>();
    monitorConverterList.add(new EndpointInvokeDocumentConverter());
    monitorConverterList.add(new HttpInvokeDocumentConverter());

    CompositeInvokeConverter compositeInvokeConverter = new CompositeInvokeConverter(monitorConverterList);
    return new LicenseAwareInvokeDocumentRepository(
      new HibernateInvokeDocumentRepository(this.sessionFactory, compositeInvokeConverter, predicateProviderList)
    );
  }

  @Bean
  @Primary
  InvokeDocumentRepository jmsInvokeDocumentRepository() {
    // Queue that monitor records are published to; the index listener's queue below is a separate
    // one.
    Destination monitorJmsDestination = Destination.create(JmsDestination.Type.QUEUE, "io.toro.martini.Monitor");
    AcknowledgementMode defaultAcknowledgeMode = AcknowledgementMode.AUTO_ACKNOWLEDGE;
    JmsPublisherImpl jmsPublisher = jmsPublisherFactory.create();
    // Also gets the database monitor service and the core monitor-listener predicate, both passed
    // in here.
    JmsInvokeDocumentRepository jmsInvokeDocumentRepository =
      new DynamicJmsInvokeDocumentRepository(
        jmsPublisher, monitorJmsDestination, databaseMonitorService(), this.monitorEndpointPredicate
      );
    // Set on the JMS repository itself before it is wrapped, since the method returns only the
    // license-aware wrapper.
    jmsInvokeDocumentRepository.setSessionAcknowledgeMode(defaultAcknowledgeMode);
    return new LicenseAwareInvokeDocumentRepository(jmsInvokeDocumentRepository);
  }

  @Bean
  public MonitorRuleMetadataRepository<MonitorRuleMetadata> monitorRuleMetadataRepository() {
    return new HibernateMonitorRuleMetadataRepository(
      sessionFactory,
      new MonitorRuleMetadataConverter(filterRuleMetadataConverterList())
    );
  }

  @Bean
  public MonitorRuleServiceImpl monitorRuleService(
    MonitorRuleMetadataRepository<MonitorRuleMetadata> monitorRuleMetadataRepository,
    MonitorRuleFactory monitorRuleFactory
  ) {
    return new MonitorRuleServiceImpl(monitorRuleMetadataRepository, monitorRuleFactory);
  }

  @Bean
  public MonitorMessageListener monitorMessageListener(
    @Qualifier("databaseMonitorService") MonitorService monitorService,
    Function<Message, InvokeDocumentMessage> messageConverter,
    Function<InvokeDocument, InvokeDocumentMessage> invokeDocumentConverter
  ) {
    // Separate index queue, io.toro.martini.MonitorIdx, distinct from the io.toro.martini.Monitor
    // queue used by jmsInvokeDocumentRepository.
    Destination monitorMessagingServiceDestination =
      Destination.create(JmsDestination.Type.QUEUE, "io.toro.martini.MonitorIdx");
    JmsPublisherImpl jmsPublisher = jmsPublisherFactory.create();

    return new DynamicMonitorMessageListener(
      monitorService,
      monitorMessagingServiceDestination,
      jmsPublisher,
      messageConverter,
      invokeDocumentConverter,
      this.monitorIndexerEndpointPredicate
    );
  }

  @Bean
  public JmsMonitorIndexMessageListener jmsMonitorIndexMessageListener(
    @Qualifier("monitorSolrClientProvider") PackageSolrClientProvider monitorSolrClientProvider,
    MaxmindGeoIpService maxmindGeoIpService,
    Function<Message, InvokeDocumentMessage> converter
  ) {
    // Two Solr converters, one for endpoint and one for HTTP invoke documents; only the HTTP one
    // is given the GeoIP service.
    return new JmsMonitorIndexMessageListener(
      monitorSolrClientProvider,
      ImmutableList.of(
        new EndpointInvokeDocumentToSolrDocumentConverter(),
        new HttpInvokeDocumentToSolrDocumentConverter(maxmindGeoIpService)
      ),
      converter
    );
  }

  @Bean
  public MonitorHandlerInterceptorFactory monitorHandlerInterceptorFactory(
    @Qualifier("monitorRuleEngine") RuleEngine<? super MonitorFact> monitorRuleEngine,
    MonitorService monitorService,
    AccessControlService accessControlService,
    MartiniPackageProvider packageProvider
  ) {
    MonitorHandlerInterceptorFactory monitorHandlerInterceptorFactory = new MonitorHandlerInterceptorFactory(
      monitorRuleEngine,
      monitorService,
      accessControlService,
      packageProvider
    );
    // Requests matching GloopWebBeanConfig.MATCHER_SPEC are handed to the factory as the skip
    // matcher.
    monitorHandlerInterceptorFactory.setSkipMatcher(GloopWebBeanConfig.MATCHER_SPEC);
    return monitorHandlerInterceptorFactory;
  }

  @Bean
  public RuleEngine<? super MonitorFact> monitorRuleEngine(
    RuleRepository<MonitorRule> monitorRuleRepository
  ) {
    RuleEngine<? super MonitorFact> ruleEngine = new BaseRuleEngine<>(monitorRuleRepository);

    // Built once with a priority of BigDecimal.ZERO; the supplier below returns this same instance
    // on every call.
    RuleMetadata alwaysMonRule = new MonitorRuleMetadata.Builder("Always Monitor rule", BigDecimal.ZERO)
      .description("Always Monitor Rule")
      .build();
    // The base engine is wrapped, not replaced: conditionalMonitor's current boolean decides
    // whether the always-monitor rule is supplied alongside the repository rules.
    ruleEngine =
      new ConditionalAlwaysTrueRuleEngine<>(conditionalMonitor, ruleEngine, () -> alwaysMonRule);
    return ruleEngine;
  }

  @Bean
  public MonitorRuleFactory monitorRuleFactory(
    @Qualifier("filterRuleMetadataTranslator") FilterRuleMetadataTranslator<FilterRuleMetadata> filterRuleMetadataTranslator
  ) {
    return new MonitorRuleFactory(filterRuleMetadataTranslator);
  }

  @Bean
  public PackageSolrClientProvider monitorSolrClientProvider(MartiniPackageProvider packageProvider) {
    // Both the package name core and invoke_monitor are fixed here; the provider resolves its
    // client through packageProvider.
    return new PackageSolrClientProvider("core", "invoke_monitor", packageProvider);
  }

  @Bean
  public MonitorSearchService monitorSearchService(Supplier<SolrClient> clientProvider) {
    // Read on every call rather than once, so a changed search.facet.limit is picked up by the
    // search service; when the property is absent the limit is 20.
    IntSupplier prop =
      () -> toroProperties.getInt("search.facet.limit", 20);
    return new SolrMonitorSearchService(clientProvider, prop);
  }

  @Bean
  public Function<Message, InvokeDocumentMessage> messageConverter() {
    return new MessageToInvokeDocumentMessageConverter();
  }

  @Bean
  public Function<InvokeDocument, InvokeDocumentMessage> invokeDocumentConverter() {
    return new InvokeDocumentToInvokeDocumentMessageConverter();
  }

  /**
   * Package-private accessors so tests can check the exact predicate and listener instances held
   * by this configuration.
   */
  @VisibleForTesting
  Predicate<JmsListenerEndpoint> getMonitorEndpointPredicate() {
    return this.monitorEndpointPredicate;
  }

  @VisibleForTesting
  MonitorPropertiesEventListener getConditionalMonitor() {
    return this.conditionalMonitor;
  }
}
