/*
 * Starts the runtime in this JVM, or with a first argument of "stop" asks a running one to shut
 * down. main finds the home directory, configures log4j from its conf folder, reads the ports and
 * builds the matching Instance; for a start it checks the ports, picks a headless or GUI launch
 * type and calls start. start runs the interceptor-backed licence and JVM-size checks, creates
 * JNDI and the root Spring context, starts the core package, then hands the remaining packages to
 * the shared thread pool. The static home, instance and startup time are shared with the shutdown
 * path and the shutdown hook.
 */
package io.toro.martini.launch;

import com.google.api.client.util.Strings;
import com.google.common.annotations.VisibleForTesting;
import com.toro.licensing.LicenseManagerProperties;
import com.toro.licensing.provider.Product;
import com.toro.licensing.provider.ToroPublicKeyPasswordProvider;

import io.toro.common.util.Build;
import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.martini.coder.development.ServiceReaper;
import io.toro.martini.exception.ToroException;
import io.toro.martini.ipackage.PackageConfig;
import io.toro.martini.ipackage.PackageInfo;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.PackageManager;
import io.toro.martini.ipackage.PackageStartupRunnable;
import io.toro.martini.jndi.ToroESBSpringInitialBeanFactory;
import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.martini.util.ApplicationLogger;
import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.ToroProperties;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 *
 * Entry point for Martini Runtime.
 */
public final class Main {

    private static final ApplicationLogger logger = new ApplicationLogger(Main.class);

    private static final boolean IS_WINDOWS = SystemUtils.IS_OS_WINDOWS;

    /**
     * Shared by the GUI launch type and the package startup task; the shutdown hook shuts it down
     * first, and start only submits to it while it is still open.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Stays zero until start has finished, so the shutdown hook logs no uptime for a failed start
     * and getStartupSystemTimeObj gives the epoch.
     */
    private static long startupSystemTime = 0;


    private static Path home;


    private static Instance instance;

    private static ToroProperties properties;

    /**
     * Arguments: null - standalone start
     * <p>
     * stop [--wait]
     *
     * @param args
     */
    public static void main(String[] args) {
        // Must run before logging is configured, because the log4j file path is resolved from the
        // home directory.
        home = findHome();

        final Path log4jConfigFile = home.resolve("conf").resolve("log4j.properties");
        PropertyConfigurator.configure(log4jConfigFile.toString());

        properties = SystemPropertiesProvider.get();
        // A default of -1 means unset: MartiniInstance rejects the case where neither HTTP nor
        // HTTPS is set, and opens its shutdown listener only for a shutdown port above 1.
        int httpPort = properties.getInt("http.port", -1);
        int httpsPort = properties.getInt("https.port", -1);
        int shutdownPort = properties.getInt("shutdown.port", -1);

        boolean stop = args != null && args.length > 0 && "stop".equals(args[0]);
        // Building a MartiniInstance can already start the shutdown listener, before the port
        // check below runs.
        instance = stop ? new RemoteInstance("localhost", httpPort, shutdownPort) : new MartiniInstance(httpPort, httpsPort, shutdownPort);

        try {
            // The stop path skips the check, since the running instance it targets is expected to
            // hold these ports.
            if (!stop) instance.checkAvailable();
        } catch (PortUnavailableException e) {
            logger.warn("The following ports are already taken: {}", e.getPorts());
            // Exit code 11 marks a port conflict; any other failure during launch exits with 3.
            System.exit(11);
        }

        LaunchType type;
        try {
            if (args == null || args.length <= 0 || !"stop".equals(args[0])) {
                if (GraphicsEnvironment.isHeadless()) {
                    type = new LaunchType.Headless();
                } else {
                    LaunchType.Gui gui = new LaunchType.Gui();
                    gui.setHttpPort(properties.getInt("http.port"));
                    // The redirect is shown only when login.success.url is absent or empty.
                    gui.setShowRedirect(properties.getString("login.success.url", "").isEmpty());

                    gui.setExecutorService(executorService);

                    type = gui;
                }
                new Main(type).start();
            } else {
                // "--wait" as the second argument gives the remote shutdown a one-minute timeout;
                // otherwise the timeout is zero.
                shutdown(args.length > 1 && "--wait".equals(args[1]));
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            System.exit(3);
        }
    }

    private final LaunchType launchType;

    private ConfigurableApplicationContext mainContext;

    private Main(LaunchType launchType) {
        new LicenseManagerProperties.Builder()
                .product(new Product("integrate", Build.getVersion()))
                .licensePasswordProvider(new ToroPublicKeyPasswordProvider("LICENSE_KEY_PASSWORD_PLACEHOLDER"))
                .callbackRequestHeaderSupplier(new LicenseCallbackRequestHeaderSupplier())
                .enableLicenseScheduler()
                .build();
        this.launchType = launchType;
    }

    private void start() throws Exception {
        // Runs before the clock starts, so its time is left out of the logged startup duration.
        launchType.beforeStart();

        long start = System.currentTimeMillis();

        logger.info("**** Martini Runtime " + Build.getVersion() + " Starting ****");
        logger.info("Using home: " + home);

        checkJvmSize();

        // The lookup forces the initial context to be created; a NamingException aborts start, and
        // main then exits with 3.
        initialiseJNDI();

        initialiseRootContext(home);

        PackageInfoService infoService = mainContext.getBean(PackageInfoService.class);

        // The core package must be known to the info service, or start fails with
        // IllegalStateException.
        PackageConfig coreConfig = infoService.findByName("core").orElseThrow(() -> new IllegalStateException("Unable to retrieve package information of core")).getConfig();
        new CorePackageIntegrityChecker().check(coreConfig);

        PackageManager packageManager = mainContext.getBean(PackageManager.class);


        packageManager.startPackage("core", true);

        // Registered only when the package manager returns a core package after it has been
        // started.
        packageManager.getPackage("core")
                .ifPresent(core -> mainContext.getBeanFactory().registerSingleton("corePackage", core));

        mainContext.getBean(ServiceReaper.class).run();

        logger.debug("Starting Thread to start up Martini Packages");

        // Submitted only when more packages than core are known and the pool is still open; they
        // start asynchronously, so the time logged below leaves them out.
        if (infoService.findAll().size() != 1 && (!executorService.isShutdown())) {
            executorService.submit(new PackageStartupRunnable(infoService, packageManager));
        }

        // For example, 83456 ms is logged as "01m:23s:456ms".
        logger.info("Startup completed in " + DurationFormatUtils.formatDuration(System.currentTimeMillis() - start, "mm'm':ss's':SSS'ms'"));

        licenseStatus();

        launchType.afterStart();

        startupSystemTime = System.currentTimeMillis();

        UptimeChecker usageMonitorThread = new UptimeChecker("system-monitor", true);

        usageMonitorThread.start();
    }

    public static long getStartupSystemTime() {
        return startupSystemTime;
    }

    /**
     * Uses the system default time zone; before startup completes this is the epoch in that zone.
     */
    public static LocalDateTime getStartupSystemTimeObj() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(getStartupSystemTime()), ZoneId.systemDefault());
    }

    public static void shutdown(boolean wait) {
        Duration duration = wait
                ? Duration.ofMinutes(1L)
                : Duration.ZERO;

        instance.shutdown(duration);
    }

    /*
     * The work is done by the LicenseStateLogger interceptor.
     */
    @ToroInterceptor(interceptor = LicenseStateLogger.class)
    private void licenseStatus() {

    }

    private void initialiseJNDI() throws NamingException, ToroException {
        logger.infoIfEnabled("Creating JNDI Context");
        InitialContext ic = new InitialContext();
        ic.lookup("java:comp/TransactionManager");
        logger.infoIfEnabled("JNDI Context Created");
    }

    private void initialiseRootContext(Path home) {
        List<String> contextFiles = new LinkedList<>();
        contextFiles.add(File.separator + home.resolve("core").resolve("root-context.xml").toString());

        logger.info("Creating root context");

        // The context from ToroESBSpringInitialBeanFactory is the parent, so its beans are visible
        // to the root context.
        mainContext = new FileSystemXmlApplicationContext(contextFiles.toArray(new String[0]), ToroESBSpringInitialBeanFactory.getContext());

        mainContext.start();

        // The hook stops the pool, destroys packages, closes the root context, JNDI and the parent
        // context in that order; each of the first three steps catches its own failure so the
        // later steps still run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            executorService.shutdown();

            try {
                PackageManager packageManager = (PackageManager) mainContext.getBean("packageManager");

                packageManager.destroy();

            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                mainContext.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            try {
                new InitialContext().close();
            } catch (NamingException e) {
                // Shutting down
            }

            ToroESBSpringInitialBeanFactory.getContext().close();

            // For example, an uptime of 90061000 ms is logged as "1 day(s) 01h:01m:01s".
            if (startupSystemTime > 0) {
                String finalDuration = DurationFormatUtils.formatDuration(System.currentTimeMillis() - startupSystemTime,
                        "d' day(s)' HH'h':mm'm':ss's'");


                logger.info("Uptime: " + finalDuration);
            }

            logger.info("Martini Runtime has been successfully shutdown\n\n\n\n\n");
        }));


        logger.info("Root context created");
    }

    /**
     * The home system property wins; otherwise the code-source location is used if it holds
     * conf/log4j.properties, else the working directory, and only these fallbacks set the
     * property.
     */
    private static Path findHome() {
        Path loc = findHomeFromSystemProperty();
        if (loc != null) {
            return loc;
        }

        Path home = findHomeFromCodeSource();
        if (!Files.exists(home.resolve("conf").resolve("log4j.properties"))) {
            home = Paths.get(System.getProperty("user.dir"));
        }
        // The stored value always ends with a separator.
        System.setProperty("toroesb.home", home.toString() + File.separator);
        return home;
    }


    @VisibleForTesting
    static Path findHomeFromSystemProperty() {
        // The property path is returned even when its log4j file is missing; only a warning is
        // printed.
        if (!Strings.isNullOrEmpty(ApplicationUtils.getHome())) {
            if (!Files.exists(ApplicationUtils.getHomePath().resolve("conf").resolve("log4j.properties"))) {
                // Log4j config missing, if logging to System.out/err works
                System.err.println("log4j file not found in toroesb.home/conf . Martini Runtime not configured properly!");
            }
            return ApplicationUtils.getHomePath();
        }

        return null;
    }

    @VisibleForTesting
    static Path findHomeFromCodeSource() {
        String loc = Main.class.getProtectionDomain().getCodeSource().getLocation().toString();
        if (!loc.endsWith(".jar")) {
            System.err.println("Running in an extracted jar, resources may not be found");
        } else {
            // For "file:/opt/app/lib/x.jar" these two steps give "file:/opt/app/lib" and then
            // "file:/opt/app/", the parent of the jar's directory.
            loc = loc.substring(0, loc.lastIndexOf("/"));
            loc = loc.substring(0, loc.lastIndexOf("/") + 1);
        }

        // Drops everything up to the first colon, so "file:/opt/app/" becomes "/opt/app/".
        loc = loc.substring(loc.indexOf(':') + 1);

        try {
            // This reverses URL escaping such as %20. A '+' is kept: URLDecoder would make it a space.
            loc = URLDecoder.decode(loc.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen!
            throw new RuntimeException(e);
        }

        // On Windows "/C:/app/" would not form a valid path, so leading slashes are stripped to
        // give "C:/app/".
        if (IS_WINDOWS) {
            while (loc.startsWith("/")) {
                loc = loc.substring(1);
            }
        }

        return Paths.get(loc);
    }

    /**
     * The interceptor does the check; the body only registers a listener.
     */
    @ToroInterceptor(interceptor = LicenseJvmSizeInterceptor.class)
    private void checkJvmSize() {
        LicenseJvmSizeInterceptor.addListener();
    }
}
