/*
 * Gives a package its own web application inside the running Tomcat. On start it looks up the
 * package's web app config, asks the context provider for a Catalina context, starts it, and
 * publishes its servlet context on the package as a TomcatFeature. A package with no config or no
 * web folder is skipped without error. Stop reverses this: it removes the feature first, then
 * stops and destroys the context, logging failures instead of throwing them. Rollback reuses stop.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.tomcat.TomcatFeature;
import io.toro.martini.tomcat.WebAppConfig;
import io.toro.martini.tomcat.WebAppConfigProvider;
import io.toro.martini.tomcat.WebContextProvider;

import java.util.Objects;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;

final class TomcatWebappComponent extends PackageComponent {

    private static final String COMPONENT_NAME = "Tomcat Component";
    private final WebContextProvider contextProvider;
    private final WebAppConfigProvider webAppConfigProvider;

    /**
     * Set by startInternal and read by stopInternal; stays null when the package has no web app.
     */
    private Context webContext;

    TomcatWebappComponent(MartiniPackage martiniPackage, WebContextProvider webContextProvider, WebAppConfigProvider webAppConfigProvider) {
        super(martiniPackage, COMPONENT_NAME);
        this.contextProvider = Objects.requireNonNull(webContextProvider, "webContextProvider is null");
        this.webAppConfigProvider = Objects.requireNonNull(webAppConfigProvider, "webAppConfigProvider is null");
    }

    protected void internalRollback() {
        try {
            // webContext is assigned before it is started, so a start that failed partway still
            // leaves a context for this call to stop and destroy.
            stopInternal();
        } catch (PackageComponentException e) {
            logger.warn("There was a problem in closing Component '{}'. Memory leak may occur.", getName(), e);
        }
    }

    protected void startInternal() throws PackageComponentException {
        // First check if package has a web app config, if not skip in
        // building web context
        WebAppConfig webappConfig = webAppConfigProvider.getConfig(getMartiniPackage()).orElse(null);

        if (webappConfig == null) {
            logger.debug("Web app feature not available in Martini Package '{}'. Skipping web app initialization",
                    getMartiniPackage().getName());
            return;
        }

        // Returns null when the config's web directory is not a folder, which is treated as having
        // no web app rather than as an error.
        webContext = contextProvider.createContext(webappConfig);
        if (webContext == null) {
            logger.debug("Web app is not avaiable for Martini Package.");
            return;
        }

        try {
            webContext.start();
        } catch (LifecycleException e) {
            // Wrap LifecycleException with Component Exception
            throw new PackageComponentException("Unable to web app due to an exception", e, this);
        }

        // The TomcatFeature constructor rejects a null servlet context, so this check reports that
        // case as a component error that names this component.
        if (webContext.getServletContext() == null) {
            throw new PackageComponentException(
                    "Unable to set servlet context to Martini Package. Web context returns null servletContext", this);
        }

        // Set servlet context as feature
        TomcatFeature feature = new TomcatFeature(getMartiniPackage(), webContext.getServletContext());
        getMartiniPackage().addFeature(feature);

    }

    protected void stopInternal() throws PackageComponentException {
        // This should not throw an Exception. This will attempt to clean up as
        // much as possible.
        getMartiniPackage().removeFeature(TomcatFeature.class);

        // If no web context is created it means nothing to execute
        if (webContext == null) {
            logger.warn("Web context does not exist. Skipping ...");
            return;
        }

        try {
            webContext.stop();
        } catch (LifecycleException e) {
            logger.warn("Web context did not stopped properly due to an exception. Memory leak may occur", e);
        }

        // Runs even if stop failed, so the context's resources are still released.
        try {
            webContext.destroy();
        } catch (LifecycleException e) {
            logger.warn("Web context did not destroyed properly due to an exception. Memory leak may occur", e);
        }
    }

}
