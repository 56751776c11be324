/*
 * Gives the core package's web app its own web app class loader type, passing the parent straight
 * to Tomcat's parallel loader.
 */
package io.toro.martini.tomcat;

import org.apache.catalina.loader.ParallelWebappClassLoader;

/**
 * The web app class loader of the core package's web app. A plain {@link ParallelWebappClassLoader}
 * whose parent is the core package's class loader; registered as parallel capable like its superclass.
 */
public class CoreParallelWebAppClassLoader extends ParallelWebappClassLoader {

    static {
        // Each subclass must register itself, because the superclass's registration does not carry
        // over.
        ClassLoader.registerAsParallelCapable();
    }

    public CoreParallelWebAppClassLoader() {
        super();
    }

    public CoreParallelWebAppClassLoader(ClassLoader parent) {
        super(parent);
    }
}
