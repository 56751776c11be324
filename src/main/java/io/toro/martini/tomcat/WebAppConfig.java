/*
 * Immutable description of a web app to deploy, built through a Builder. The three required values
 * go to the Builder's constructor; the rest have defaults and can be set by chained calls. build
 * copies the Builder's current state into a new config, and TomcatContext reads each value when it
 * creates the context.
 */
package io.toro.martini.tomcat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.catalina.loader.ParallelWebappClassLoader;

/**
 * What is needed to deploy one web app: its name, context path, web folder, the parent class
 * loader of its web app class loader, the listeners to add and a hook to customize the context.
 */
public final class WebAppConfig {

    private final String name;
    private final String contextPath;
    private final Path webDirectoryFolder;
    private final ClassLoader classloader;
    private final Class<? extends ParallelWebappClassLoader> webappClassloaderClass;
    private final List<String> applicationListenerClassNames;
    private final CatalinaContextPostProcessor contextPostProcessor;

    /**
     * Only the Builder can create instances, so the required fields are already non-null here.
     */
    private WebAppConfig(Builder builder) {
        this.name = builder.name;
        this.contextPath = builder.contextPath;
        this.webDirectoryFolder = builder.webDirectoryFolder;
        this.classloader = builder.classloader;
        this.webappClassloaderClass = builder.webappClassloaderClass;
        // The listener list is copied and wrapped, so adding to the Builder after build leaves
        // earlier configs unchanged and callers cannot modify the result.
        this.applicationListenerClassNames = Collections.unmodifiableList(new ArrayList<>(builder.applicationListenerClassNames));
        this.contextPostProcessor = builder.contextPostProcessor;
    }

    public String getName() {
        return name;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Path getWebDirectoryFolder() {
        return webDirectoryFolder;
    }

    /**
     * @return the parent of the web app class loader; null means the loader of Tomcat itself
     */
    public ClassLoader getClassloader() {
        return classloader;
    }

    /**
     * Defaults to Tomcat's ParallelWebappClassLoader and is never null, because the Builder setter
     * rejects null.
     */
    public Class<? extends ParallelWebappClassLoader> getWebappClassloaderClass() {
        return webappClassloaderClass;
    }

    /**
     * Kept in the order the names were added; duplicates are not removed.
     */
    public List<String> getApplicationListenerClassNames() {
        return applicationListenerClassNames;
    }

    /**
     * @return the post-processor run on the context before it starts; never null
     */
    public CatalinaContextPostProcessor getContextPostProcessor() {
        return contextPostProcessor;
    }

    public static final class Builder {

        private final String name;
        private final String contextPath;
        private final Path webDirectoryFolder;
        /**
         * Optional; it stays null unless set, and null is allowed.
         */
        private ClassLoader classloader;
        /**
         * The default used when webappClassloaderClass is never called.
         */
        private Class<? extends ParallelWebappClassLoader> webappClassloaderClass = ParallelWebappClassLoader.class;
        private final List<String> applicationListenerClassNames = new ArrayList<>();
        /**
         * A no-op default, so TomcatContext can always call the post-processor without a null
         * check.
         */
        private CatalinaContextPostProcessor contextPostProcessor = context -> {
        };

        /**
         * @param name               name of the web app (the package name)
         * @param contextPath        context path, e.g. {@code /mypackage}; {@code ""} or {@code "/"} is the root
         * @param webDirectoryFolder folder served as the web app's document base
         */
        public Builder(String name, String contextPath, Path webDirectoryFolder) {
            // The three required values are checked here, once, because they have no setters.
            this.name = Objects.requireNonNull(name, "name is null");
            this.contextPath = Objects.requireNonNull(contextPath, "contextPath is null");
            this.webDirectoryFolder = Objects.requireNonNull(webDirectoryFolder, "webDirectoryFolder is null");
        }

        public Builder classloader(ClassLoader classloader) {
            // Accepts null, which brings back Tomcat's own loader as the parent.
            this.classloader = classloader;
            return this;
        }

        public Builder webappClassloaderClass(Class<? extends ParallelWebappClassLoader> webappClassloaderClass) {
            this.webappClassloaderClass = Objects.requireNonNull(webappClassloaderClass, "webappClassloaderClass is null");
            return this;
        }

        public Builder addApplicationListenerClassNames(String listenerClassName) {
            // Appends, so each call adds one more listener class name.
            this.applicationListenerClassNames.add(Objects.requireNonNull(listenerClassName, "listenerClassName is null"));
            return this;
        }

        public Builder contextPostProcessor(CatalinaContextPostProcessor contextPostProcessor) {
            this.contextPostProcessor = Objects.requireNonNull(contextPostProcessor, "contextPostProcessor is null");
            return this;
        }

        public WebAppConfig build() {
            // The Builder can be changed and built again; each build copies the listener list as
            // it is at that moment.
            return new WebAppConfig(this);
        }
    }
}
