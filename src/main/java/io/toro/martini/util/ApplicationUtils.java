/*
 * Keeps the root Spring context in a static field once Spring passes it to a bean of this class.
 * It offers static lookups of beans, and of paths under the home directory read from a system
 * property.
 */
package io.toro.martini.util;

import io.toro.martini.exception.ToroException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Access to the runtime home (system property {@code toroesb.home}) and to the beans of the root application
 * context. The root context hands itself over by holding one bean of this class.
 */
public final class ApplicationUtils implements ApplicationContextAware {

    public static final String HOME_PROPERTY = "toroesb.home";

    /**
     * Static and volatile, so a context set by one thread is visible to callers on any thread; a
     * later bean of this class replaces it.
     */
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /**
     * The home directory as configured, or null when it is not set.
     */
    public static String getHome() {
        return System.getProperty(HOME_PROPERTY);
    }

    /**
     * Fails fast when the property is missing instead of resolving paths against a null home.
     */
    public static Path getHomePath() {
        String home = getHome();
        if (home == null) {
            throw new IllegalStateException("System property '" + HOME_PROPERTY + "' is not set");
        }
        return Paths.get(home);
    }

    /**
     * A file under the home directory, e.g. {@code getHomeFile("web/decorate.jsp")}.
     */
    public static File getHomeFile(String relativePath) {
        return getHomePath().resolve(relativePath).toFile();
    }

    /**
     * The bean of the root application context with that name.
     *
     * @throws ToroException when there is no root context yet or it holds no such bean
     */
    public static Object getBean(String name) throws ToroException {
        // Read once into a local so the null check and the lookup use the same context.
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new ToroException("No application context available to look up bean '" + name + "'");
        }
        try {
            return context.getBean(name);
        } catch (BeansException e) {
            // Spring's unchecked failures, such as a missing bean, become the checked
            // ToroException that callers must handle.
            throw new ToroException("Unable to get bean '" + name + "'", e);
        }
    }
}
