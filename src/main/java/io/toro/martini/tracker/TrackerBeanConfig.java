/*
 * Wires the tracking subsystem as Spring beans. Tracker factories are merged into one
 * event-publishing composite, and the primary repository reads from Hibernate and writes through a
 * JMS publisher. JMS listeners store received tracker messages in the database and feed a separate
 * index queue, with Solr handling indexing and search and Tika parsing state content. HTTP
 * interception and filtering are driven by conf/trackers.xml. The setters change
 * contentParserLimit and indexingBatchSize, which stateContentProcessor and
 * trackerRepositoryIndexerFactory read when they run, so the setters only matter if called before
 * those beans are built.
 */
package io.toro.martini.tracker;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import io.toro.gloop.web.GloopWebBeanConfig;
import io.toro.martini.broker.AcknowledgementMode;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;
import io.toro.martini.endpoint.JmsListenerEndpoint;
import io.toro.martini.endpoint.TrackerResubmitDeferredTriggerFactory;
import io.toro.martini.geoip.MaxmindGeoIpService;
import io.toro.martini.jms.DefaultJmsComponentManager;
import io.toro.martini.jms.JmsPublisherImpl;
import io.toro.martini.util.ApplicationUtils;
import io.toro.martini.web.PackageHandlerInterceptorFactory;
import io.toro.properties.ToroProperties;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.EmptyParser;
import org.apache.tika.parser.Parser;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

@SuppressWarnings("unused")
public class TrackerBeanConfig {

    /**
     * Both paths are relative; trackingMatcher resolves TRACKER_XML against the application home
     * path.
     */
    public static final Path TRACKER_XML = Paths.get("conf", "trackers.xml");
    public static final Path TRACKER_XSD = Paths.get("conf", "trackers.xsd");

    private static final Logger logger = LoggerFactory.getLogger(TrackerBeanConfig.class);

    private final SessionFactory sessionFactory;
    private final Supplier<SolrClient> solrClientProvider;
    private final Path lastIndexMarkerFile;
    private final ToroProperties systemProperties;
    private final JmsPublisherImpl.Factory jmsPublisherFactory;

    /**
     * 10 * 1024 * 1024 is 10,485,760, passed to TikaStateContentProcessor as its limit when
     * stateContentProcessor() runs.
     */
    private int contentParserLimit = 10 * 1024 * 1024; // default to 10MB
    /**
     * Passed to TrackerRepositorySolrIndexerFactory when trackerRepositoryIndexerFactory runs.
     */
    private int indexingBatchSize = 10;

    TrackerBeanConfig(
        ConnectionFactory connectionFactory,
        SessionFactory sessionFactory,
        Supplier<SolrClient> solrClientProvider,
        Path lastIndexMarkerFile,
        ToroProperties systemProperties,
        DefaultJmsComponentManager jmsComponentManager
    ) {
        this.sessionFactory = sessionFactory;
        this.solrClientProvider = solrClientProvider;
        this.lastIndexMarkerFile = lastIndexMarkerFile;
        this.systemProperties = systemProperties;
        // One publisher factory is shared; jmsTrackerRepository and
        // forwardingJmsTrackerMessageListener each call create() on it for their own publisher.
        this.jmsPublisherFactory = new JmsPublisherImpl.Factory(
                jmsComponentManager,
                connectionFactory
        );
    }

    public void setContentParserLimit(int contentParserLimit) {
        this.contentParserLimit = contentParserLimit;
    }

    public void setIndexingBatchSize(int indexingBatchSize) {
        this.indexingBatchSize = indexingBatchSize;
    }

    @Primary
    @Bean
    TrackerFactory compositeTrackerFactory(List<TrackerFactory> factories) {
        // The no-op factory is appended after the injected ones, so the composite's list always
        // has at least one element even when no other factory bean exists.
        CompositeTrackerFactory compositeFactory = new CompositeTrackerFactory(
                ImmutableList
                        .<TrackerFactory>builder()
                        .addAll(factories)
                        .add(NoopTrackerFactory.INSTANCE)
                        .build()
        );
        return new EventPublishingTrackerFactory(compositeFactory);
    }

    @Bean
    MachineName machineName() {
        // The HTTP port builds NetworkMachineName, and the tracker.machine.name property sets its
        // format.
        int port = systemProperties.getInt("http.port");
        String format = systemProperties.getString("tracker.machine.name");
        NetworkMachineName machineName = new NetworkMachineName(port);
        machineName.setFormat(format);
        return machineName;
    }

    @Bean
    TrackerEventListener trackerEventListener(
        MachineName machineName,
        MaxmindGeoIpService geoIpService
    ) {
        return new TrackerEventListener(machineName, geoIpService);
    }

    @Bean
    TrackerFactory documentTrackerFactory(TrackerRepository trackerRepository) {
        return new DocumentTrackerFactory(trackerRepository);
    }

    @Primary
    @Bean
    TrackerRepository martiniTrackerRepository(
        TrackerRepository databaseTrackerRepository,
        TrackerRepository jmsTrackerRepository) {
        return new MartiniTrackerRepository(databaseTrackerRepository, jmsTrackerRepository);
    }

    @Bean
    TrackerRepository databaseTrackerRepository() {
        return new HibernateTrackerRepository(sessionFactory);
    }

    @Bean
    DynamicJmsTrackerRepository jmsTrackerRepository() {
        // Default destination is the io.toro.martini.Tracker queue with auto-acknowledge. The
        // predicate picks the endpoint whose package is "core" and whose name is
        // "tracker-listener".
        Destination defaultDest = Destination.create(
            JmsDestination.Type.QUEUE,
            "io.toro.martini.Tracker"
        );
        AcknowledgementMode defaultMode = AcknowledgementMode.AUTO_ACKNOWLEDGE;
        JmsPublisherImpl jmsPublisher = jmsPublisherFactory.create();
        DynamicJmsTrackerRepository repo = new DynamicJmsTrackerRepository(
                jmsPublisher,
                defaultDest,
                e -> "core".equals(e.packageName()) && "tracker-listener".equals(e.name())
        );
        repo.setSessionAcknowledgeMode(defaultMode);
        return repo;
    }

    @Bean
    JmsTrackerMessageListener jmsTrackerMessageListener(
            @Qualifier("databaseTrackerRepository") TrackerRepository databaseTrackerRepository
    ) {
        return new JmsTrackerMessageListener(databaseTrackerRepository);
    }

    /**
     * Receives the listener above as a MessageListener, matched by the parameter name
     * jmsTrackerMessageListener. It is built with the io.toro.martini.TrackerIdx queue and a
     * predicate selecting the "core" endpoint named "tracker-index-listener".
     */
    @Bean
    DynamicTrackerMessageForwardingListener forwardingJmsTrackerMessageListener(
            @SuppressWarnings("SpringJavaAutowiringInspection")
            MessageListener jmsTrackerMessageListener
    ) {
        Destination dest = Destination.create(
            JmsDestination.Type.QUEUE,
            "io.toro.martini.TrackerIdx"
        );
        Predicate<JmsListenerEndpoint> indexerEndpointPredicate =
                endpoint -> "core".equals(endpoint.packageName()) &&
                            "tracker-index-listener".equals(endpoint.name());
        JmsPublisherImpl jmsPublisher = jmsPublisherFactory.create();
        return new DynamicTrackerMessageForwardingListener(
                jmsPublisher,
                dest,
                jmsTrackerMessageListener,
                indexerEndpointPredicate
        );
    }

    @Bean
    JmsTrackerIndexMessageListener jmsTrackerIndexMessageListener(
            @Qualifier("databaseTrackerRepository") TrackerRepository databaseTrackerRepository,
            StateContentProcessor stateContentProcessor
    ) {
        // Both lambdas use the Hibernate repository. Each document is wrapped in LoadingDocument
        // bound to it, and existence is checked by internal id.
        Function<Document, Document> documentLoader =
                d -> LoadingDocument.create(d, databaseTrackerRepository);
        Predicate<String> documentExists =
                documentInternalId -> databaseTrackerRepository.documentExists(documentInternalId);

        JmsTrackerIndexMessageListener listener = new JmsTrackerIndexMessageListener(
                solrClientProvider, documentLoader, documentExists);
        listener.setStateContentProcessor(stateContentProcessor);
        return listener;
    }

    @Bean
    DateReference pathAsDateReference() {
        return new PathAsDateReference(lastIndexMarkerFile);
    }

    @Bean
    TrackerResubmitDeferredTriggerFactory trackerResubmitDeferredTriggerFactory(
        TrackerFactory trackerFactory,
        TrackerRepository trackerRepository
    ) {
        return new TrackerResubmitDeferredTriggerFactory(trackerFactory, trackerRepository);
    }

    @Bean
    StateContentProcessor stateContentProcessor() {
        // tracker.always-parse-documents defaults to true; when false, EmptyParser is used instead
        // of AutoDetectParser. Suppliers.memoize builds the parser on the first get() and returns
        // that same instance afterwards. contentParserLimit is read at this call.
        boolean shouldParse = systemProperties.getBoolean("tracker.always-parse-documents", true);
        Supplier<Parser> parserSupplier = Suppliers.memoize(() ->
            shouldParse ? new AutoDetectParser() : EmptyParser.INSTANCE
        );
        return new TikaStateContentProcessor(parserSupplier, contentParserLimit);
    }

    @Bean
    DocumentToSolrInput documentToSolrInput(StateContentProcessor stateContentProcessor) {
        return new DocumentToSolrInput(stateContentProcessor);
    }

    @Bean
    TrackerRepositoryIndexerFactory trackerRepositoryIndexerFactory(
        @Qualifier("databaseTrackerRepository") TrackerRepository databaseTrackerRepository
    ) {
        // indexingBatchSize is read when this method runs, so later setter calls do not reach the
        // factory.
        DocumentToSolrInput documentToSolrInput = documentToSolrInput(stateContentProcessor());
        return new TrackerRepositorySolrIndexerFactory(
                databaseTrackerRepository, solrClientProvider, documentToSolrInput,
                indexingBatchSize);
    }

    @Bean
    TrackerIndexer trackerIndexer(
        TrackerRepositoryIndexerFactory trackerRepositoryIndexerFactory,
        DateReference pathAsDateReference
    ) {
        return new TrackerIndexerImpl(trackerRepositoryIndexerFactory, pathAsDateReference);
    }

    @Bean
    TrackerService trackerService(
        TrackerRepository trackerRepository,
        TrackerResubmitDeferredTriggerFactory trackerResubmitDeferredTriggerFactory
    ) {
        return new TrackerServiceImpl(trackerRepository, trackerResubmitDeferredTriggerFactory);
    }

    @Bean
    TrackerSearchService trackerSearchService() {
        // The lambda reads search.facet.limit, default 20, on each call instead of once at bean
        // creation.
        IntSupplier prop = () -> systemProperties.getInt("search.facet.limit", 20);
        Function<SearchParam, String[]> facetProvider = new SolrTrackerDocumentFacetProvider();
        return new SolrTrackerSearchService(solrClientProvider, prop, facetProvider);
    }

    @Bean
    PackageHandlerInterceptorFactory packageHandlerTrackingInterceptorFactory(
        TrackerFactory trackerFactory
    ) {
        TrackingHandlerInterceptor interceptor = new TrackingHandlerInterceptor(trackerFactory);
        TrackingHandlerInterceptorFactory factory =
            new TrackingHandlerInterceptorFactory(interceptor);
        // Requests matching GloopWebBeanConfig.MATCHER_SPEC are handed to the skip matcher of the
        // tracking interceptor factory.
        factory.setSkipMatcher(GloopWebBeanConfig.MATCHER_SPEC);
        return factory;
    }

    @Bean
    TrackingFilter trackingFilter(TrackingMatcher trackingMatcher) {
        return new TrackingFilter(trackingMatcher);
    }

    @Bean
    TrackingMatcher trackingMatcher() {
        // The debug log shows the relative path, while the matcher gets the absolute one under the
        // home directory.
        Path trackerXml = ApplicationUtils.getHomePath().resolve(TRACKER_XML);
        logger.debug("Using '{}' as tracking configuration", TRACKER_XML);
        return new XmlBackedTrackingMatcher(trackerXml);
    }

    @Bean
    TrackerFactory httpServletRequestTrackerFactory(TrackerRepository trackerRepository) {
        return new HttpServletRequestTrackerFactory(trackerRepository);
    }

}
