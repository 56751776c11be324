/*
 * Configures a Tomcat web context from a WebAppConfig in a fixed order: path and names, document
 * base, parent loader, loader class, default web.xml handling and listeners. It then attaches the
 * context to the host and lets the config's post-processor adjust it last. On start, a FAILED
 * state is reported as an exception.
 */
package io.toro.martini.tomcat;

import java.nio.file.Path;
import java.util.Objects;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The Tomcat context of one web app, made the way embedded Tomcat makes a web app: a {@link StandardContext} on the
 * config's web folder with Tomcat's {@link ContextConfig}, which reads the app's {@code WEB-INF/web.xml} when the
 * context starts, over the embedded defaults (the default servlet for static files, MIME types, welcome files), so a
 * web folder without a web.xml serves its static files. Its web app class loader is the config's class, with the
 * config's class loader as parent. The context is added to the host of the given Tomcat but not started: the caller
 * starts, stops and destroys it (destroying removes it from the host).
 */
final class TomcatContext extends StandardContext {

    /**
     * @param applicationHome the Tomcat application home (the host's app base)
     * @param config          the web app
     * @param tomcat          the started Tomcat whose host gets the context
     */
    TomcatContext(Path applicationHome, WebAppConfig config, Tomcat tomcat) {
        Objects.requireNonNull(applicationHome, "applicationHome is null");
        Objects.requireNonNull(config, "config is null");
        Objects.requireNonNull(tomcat, "tomcat is null");

        // Tomcat names the root context "" (not "/")
        String path = "/".equals(config.getContextPath()) ? "" : config.getContextPath();
        // Name and path share one value, such as /orders or the empty string for the root, and the
        // host keys its children by this name.
        setName(path);
        setPath(path);
        setDisplayName(config.getName());
        // An absolute document base is used as it is instead of being resolved against the host's
        // app base.
        setDocBase(config.getWebDirectoryFolder().toAbsolutePath().toString());
        // With no class loader configured, the parent is left to Tomcat's default.
        if (config.getClassloader() != null) {
            setParentClassLoader(config.getClassloader());
        }

        // The web folders have no WEB-INF/lib: scanning the runtime's class path for annotations, TLDs and web
        // fragments would only slow each start down by many seconds
        ((StandardJarScanner) getJarScanner()).setScanClassPath(false);

        WebappLoader loader = new WebappLoader();
        // Only the class name is stored; the loader creates an instance of it when the context
        // starts and passes the parent class loader to its constructor.
        loader.setLoaderClass(config.getWebappClassloaderClass().getName());
        setLoader(loader);

        addLifecycleListener(new Tomcat.DefaultWebXmlListener());
        ContextConfig contextConfig = new ContextConfig();
        // The no-default path keeps ContextConfig from reading a global web.xml, so the defaults
        // come from the listener added just above.
        contextConfig.setDefaultWebXml(tomcat.noDefaultWebXmlPath());
        addLifecycleListener(contextConfig);

        for (String listenerClassName : config.getApplicationListenerClassNames()) {
            // Given by class name, as ESBWebListener is; Tomcat creates the instances when the
            // context starts.
            addApplicationListener(listenerClassName);
        }

        // The servlet context the post-processor may use needs the host as parent
        tomcat.getHost().addChild(this);
        // Runs last, so the post-processor sees every setting made above and may override it.
        config.getContextPostProcessor().postProcess(this);
    }

    /**
     * Tomcat only marks a context FAILED when a listener or filter of the app fails to start; this turns that
     * into an exception, so the caller knows the web app is not running.
     */
    @Override
    protected synchronized void startInternal() throws LifecycleException {
        super.startInternal();
        // Returning normally here would let the caller treat a web app that is not running as
        // started.
        if (getState() == LifecycleState.FAILED) {
            throw new LifecycleException("Web app '" + getDisplayName() + "' at context path '" + getPath()
                    + "' failed to start (see the errors logged before)");
        }
    }
}
