/*
 * Runs one embedded Tomcat server for the application and creates web contexts inside it. The
 * Builder gathers a home directory, a main connector provider, extra providers, filter valves and
 * thread counts, and the constructor validates and copies them. start builds, initializes and
 * starts a server on the first call; later calls only log the connectors. destroy stops and clears
 * the server, so the next start builds a fresh one. createContext binds each context to whatever
 * server is current, so start must run before it.
 */
package io.toro.martini.tomcat;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Pipeline;
import org.apache.catalina.Service;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11AprProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Web container that used Embedded Apache Tomcat. <br>
 * <br>
 * <b>Features:</b>
 * <ul>
 * <li>Automatic Tomcat Connector creation</li>
 * <li>Runtime creation of {@link TomcatContext}</li>
 * <li>Activation of AprLifecycle</li>
 * <li>Setup of Connectors and Tomcat based on the provided connector providers</li>
 * </ul>
 * <br>
 * <br>
 * <b>Requirements:</b>
 * <ul>
 * <li>Tomcat Base Folder to be in a writable location.</li>
 * <li>To use the APR connector protocol, {@code libtcnative} needs to be
 * present in the java library path</li>
 * </ul>
 *
 */
public final class StandardTomcatWebManager implements WebContextProvider, TomcatWebManager {

    private static final Logger logger = LoggerFactory.getLogger(StandardTomcatWebManager.class);

    /**
     * Null until start succeeds, and null again after destroy; it is only assigned once the server
     * has fully started.
     */
    private Tomcat tomcat;
    private final Path applicationHome;
    private final Collection<Valve> filterValves;
    private final TomcatConnectorProvider mainConnectorProvider;
    private final Collection<TomcatConnectorProvider> connectorProviders;
    /**
     * Zero is allowed for both thread counts; only negative counts are rejected.
     */
    private final int engineStartStopThreadCount;
    private final int hostStartStopThreadCount;

    private StandardTomcatWebManager(Builder builder) {

        this.applicationHome = builder.applicationHome;

        // ===== Precondition checks =====

        Objects.requireNonNull(applicationHome, "tomcatBaseDir is null");

        // A Path from the default file system converts to a file URI. Paths from other file
        // systems, such as a zip file system, have another scheme and are rejected here.
        final URI tomcatBaseDirUri = applicationHome.toUri();
        if (!tomcatBaseDirUri.getScheme().equals("file")) {
            throw new IllegalArgumentException("Tomcat base directory invalid. URI scheme should be of type [file] but found ["
                    + tomcatBaseDirUri.toString() + "]");
        }

        if (builder.engineStartStopThreadCount < 0) {
            throw new IllegalArgumentException("Engine Start Stop Thread count should not be below 0. Value ["
                    + builder.engineStartStopThreadCount + "]");
        }

        if (builder.hostStartStopThreadCount < 0) {
            throw new IllegalArgumentException("Host Start Stop Thread count should not be below 0. Value ["
                    + builder.hostStartStopThreadCount + "]");
        }

        // ===== Precondition checks END =====

        this.filterValves = new ArrayList<>(builder.filterValves);
        this.engineStartStopThreadCount = builder.engineStartStopThreadCount;
        this.hostStartStopThreadCount = builder.hostStartStopThreadCount;

        // Checked after the other preconditions, so a bad directory or thread count is reported
        // first.
        this.mainConnectorProvider = Objects.requireNonNull(builder.mainConnectorProvider, "mainConnectorProvider is null");
        // The builder's lists are copied, so later builder calls do not change this manager.
        this.connectorProviders = new ArrayList<>(builder.connectorProviders);
    }

    /**
     * Calling this again while the server runs is harmless: the build is skipped and only the
     * connector log runs. The server is built in a local variable, so a failed init or start
     * leaves tomcat null and the next call starts over.
     */
    @Override
    public synchronized void start() throws LifecycleException {

        logger.info("Starting webapp");

        // Check if tomcat is already started, if so no need to create again.
        if (tomcat == null) {

            // Create new instance of Tomcat
            final Tomcat tempTomcat = createTomcat();
            // Tomcat's working files go under a tmp folder of the home, for example /opt/app
            // becomes /opt/app/tmp, while the host's app base stays at the home itself.
            String baseDir = applicationHome.resolve("tmp").toString();

            logger.debug("Setting tomcat baseDir to '{}'", baseDir);
            tempTomcat.setBaseDir(baseDir);

            // Customize host
            StandardHost host = (StandardHost) tempTomcat.getHost();
            host.setStartStopThreads(hostStartStopThreadCount);
            host.setAppBase(applicationHome.toString()); // Ensure appbase is
                                                         // same as
                                                         // catalinabase
            host.setStartChildren(false); // No need to start children as we're
                                          // starting context manually.

            // Override default realm authentication
            host.setRealm(new MartiniRealm());

            // Customize Engine
            Engine engine = tempTomcat.getEngine();
            // Valves added to the engine pipeline apply to every request the engine handles, in
            // the order they were added to the builder.
            Pipeline tomcatPipeline = engine.getPipeline();
            engine.setStartStopThreads(engineStartStopThreadCount);

            // Configure filter valves
            for (Valve filterValve : filterValves) {
                logger.debug("Adding Filter Valve '{}'", filterValve.toString());
                tomcatPipeline.addValve(filterValve);
            }

            logger.debug("Initializing Tomcat connectors");
            // Connectors are attached before init so they are initialized and bound together with
            // the server.
            initializeConnectors(tempTomcat);
            logger.debug("Tomcat connectors initialized");

            // Attempt to initialize; if it fails, clean up connectors
            try {
                tempTomcat.init();
            } catch (Exception e) {

                logger.error("Tomcat initialization failed due to an error. Cleaning up", e);

                // Cleanup connectors if raised exception
                // if tomcat raises a throwOnFailure exception
                Service service = tempTomcat.getService();
                // Connectors are built with throwOnFailure, so a bind error ends init with an
                // exception and can leave some connectors initialized. Each one is destroyed to
                // release its port before the exception is rethrown.
                if (service != null && service.findConnectors() != null) {
                    for (Connector connector : service.findConnectors()) {
                        try {
                            connector.destroy();
                        } catch (LifecycleException cleanupException) {
                            logger.warn("Failed to clean up Connector '{}'", connector, cleanupException);
                        }
                    }
                }
                throw e;
            }

            // Start it and let it run! If it fails, stop it and release its ports and threads
            try {
                tempTomcat.start();
            } catch (LifecycleException e) {
                // Destroy releases the ports and threads taken during init; tomcat stays null, so
                // a retry starts from scratch.
                tempTomcat.destroy();
                throw e;
            }

            // Assign to tomcat field to enable reference on shutting down
            tomcat = tempTomcat;
        }

        // Runs on every call, including when the server was already running.
        for (Connector connector : tomcat.getService().findConnectors()) {
            logger.info("**** Martini Runtime awaiting requests, console available on " +
                    connector.getScheme() + " port " + connector.getPort() + " ****");
        }
    }

    @Override
    public TomcatContext createContext(WebAppConfig config) {
        if (!Files.isDirectory(config.getWebDirectoryFolder())) {
            return null;
        }
        return new TomcatContext(applicationHome, config, tomcat);
    }

    @Override
    public synchronized void destroy() throws LifecycleException {

        logger.info("Stopping tomcat web container");

        // A second call, or a call before start, does nothing except log.
        if (tomcat != null) {
            // Stop the server, then release its resources
            tomcat.stop();
            tomcat.destroy();
            // Cleared so the next start builds a new server instead of reusing a destroyed one.
            tomcat = null;
        }

        logger.info("Tomcat web container stopped");
    }

    private void initializeConnectors(Tomcat tomcat) {

        // A provider counts as APR when its protocol class name equals Http11AprProtocol's name. A
        // null provider counts as not APR.
        Predicate<TomcatConnectorProvider> isAprProtocol = provider -> provider != null && Http11AprProtocol.class.getName()
                .equals(provider.getConnectorProtocolClass());
        boolean instantiateApr = isAprProtocol.test(mainConnectorProvider)
                || connectorProviders.stream().anyMatch(isAprProtocol);
        if (instantiateApr) {
            logger.debug("Detected APR Connector Protocol. Adding AprLifeCycleListener to Tomcat Server");
            // Added only once for the server, even when several providers use APR.
            tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
        }

        Service tomcatService = tomcat.getService();
        Connector mainEntryConnector = mainConnectorProvider.get();
        // The main connector becomes the service's connector, and its port is then copied into
        // Tomcat's own port setting; for example, a provider on 8443 sets the Tomcat port to 8443.
        tomcat.setConnector(mainEntryConnector);
        logExtraConfiguration(mainConnectorProvider);
        tomcat.setPort(mainEntryConnector.getPort());

        // Extra connectors are added after the main one, in builder order, and each get call
        // builds a new Connector.
        for (TomcatConnectorProvider connectorProvider : connectorProviders) {
            tomcatService.addConnector(connectorProvider.get());
            logExtraConfiguration(connectorProvider);
        }

    }

    private void logExtraConfiguration(TomcatConnectorProvider provider) {
        // Logs at debug level each extra attribute the provider applies to its connector.
        for (Map.Entry<String, Object> entry : provider.getConfigurations().entrySet()) {
            logger.debug("Setting Tomcat {} property {} to {}", provider.getConnectorName(), entry.getKey(), entry.getValue());
        }
    }

    /**
     * The only place a server is constructed; start calls it once each time it builds a fresh
     * server.
     */
    Tomcat createTomcat() {
        return new Tomcat();
    }

    /**
     * Collects the settings for one manager. Nothing is validated until build, which runs the
     * constructor checks.
     */
    public final static class Builder {
        private final Path applicationHome;
        private final Collection<Valve> filterValves;
        private final TomcatConnectorProvider mainConnectorProvider;
        private final Collection<TomcatConnectorProvider> connectorProviders;
        /**
         * Both thread counts default to zero when they are not set.
         */
        private int engineStartStopThreadCount;
        private int hostStartStopThreadCount;

        /**
         *
         * @param applicationHome
         *            Base directory for Wars to be stored, staged and extracted
         *            within Tomcat.
         * @param mainConnectorProvider
         *            Connector that will be set as the main connector for
         *            incoming call requests.
         */
        public Builder(Path applicationHome, TomcatConnectorProvider mainConnectorProvider) {
            this.applicationHome = applicationHome;
            this.mainConnectorProvider = mainConnectorProvider;
            this.filterValves = new ArrayList<>();
            this.connectorProviders = new ArrayList<>();

        }

        /**
         * A null valve is ignored rather than added.
         */
        public Builder addFilterValve(Valve filterValve) {
            if (filterValve != null) {
                filterValves.add(filterValve);
            }
            return this;
        }

        /**
         * A null collection is ignored, but null elements inside a collection are kept.
         */
        public Builder addFilterValve(Collection<Valve> filterValves) {
            if (filterValves != null) {
                this.filterValves.addAll(filterValves);
            }
            return this;
        }

        public Builder engineStartStopThreadCount(int engineStartStopThreadCount) {
            this.engineStartStopThreadCount = engineStartStopThreadCount;
            return this;
        }

        public Builder hostStartStopThreadCount(int hostStartStopThreadCount) {
            this.hostStartStopThreadCount = hostStartStopThreadCount;
            return this;
        }

        /**
         * A null provider is ignored rather than added.
         */
        public Builder addConnectorProviders(TomcatConnectorProvider connectorProvider) {
            if (connectorProvider != null) {
                connectorProviders.add(connectorProvider);
            }
            return this;
        }

        public Builder addConnectorProviders(Collection<TomcatConnectorProvider> connectorProviders) {
            if (connectorProviders != null) {
                this.connectorProviders.addAll(connectorProviders);
            }
            return this;
        }

        /**
         * Can throw IllegalArgumentException or NullPointerException from the constructor checks.
         * The lists are copied, so the builder can be reused afterwards.
         */
        public StandardTomcatWebManager build() {
            return new StandardTomcatWebManager(this);
        }

    }

}
