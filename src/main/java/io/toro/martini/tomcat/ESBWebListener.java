/*
 * When the servlet context starts, it looks up the package stored in the servlet context, takes
 * the package's Spring context and publishes it, or a web wrapper around it, under Spring's root
 * web context attribute. On shutdown it withdraws the attribute and closes only the wrapper it
 * made.
 */
package io.toro.martini.tomcat;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.spring.SpringFeature;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Makes the Spring context of the web app's package (its {@link SpringFeature}) the servlet context's root web
 * application context, so DispatcherServlets and {@code DelegatingFilterProxy} filters of the web app find the
 * package's beans. A package context that is not a {@link WebApplicationContext} is made the parent of an empty web
 * application context bound to the servlet context. The package is read from the {@code MARTINI_PACKAGE} servlet
 * context attribute that {@link TomcatWebAppConfigProvider} sets.
 */
public final class ESBWebListener implements ServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(ESBWebListener.class);

    /**
     * Set only when this listener built a wrapper, so the package's own context is never closed
     * here.
     */
    private GenericWebApplicationContext webContext;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        MartiniPackage martiniPackage = (MartiniPackage) servletContext.getAttribute("MARTINI_PACKAGE");
        if (martiniPackage == null) {
            // An exception here makes Tomcat mark the context FAILED, and TomcatContext turns that
            // state into a start error.
            throw new IllegalStateException("Martini Package is not saved in ServletContext Attribute.");
        }

        ConfigurableApplicationContext springContext = martiniPackage.getFeature(SpringFeature.class).getSpringContext();
        WebApplicationContext rootContext;
        if (springContext instanceof WebApplicationContext) {
            rootContext = (WebApplicationContext) springContext;
        } else {
            // The wrapper is bound to the servlet context and sees every bean of the package
            // context through its parent. For example, the id package:orders becomes
            // package:orders:web.
            webContext = new GenericWebApplicationContext(servletContext);
            webContext.setId(springContext.getId() + ":web");
            webContext.setParent(springContext);
            // Refreshed before it is published, so the web app's components find an active
            // context.
            webContext.refresh();
            rootContext = webContext;
        }
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, rootContext);
        logger.debug("Set the Spring context of package '{}' as web application context of '{}'",
                martiniPackage.getName(), servletContext.getContextPath());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Removed first so nothing in the web app finds a closed context under the attribute.
        sce.getServletContext().removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        if (webContext != null) {
            webContext.close();
            // Nulled after closing so a repeated destroy does not close the wrapper twice.
            webContext = null;
        }
    }
}
