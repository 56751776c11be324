/*
 * URLClassLoader whose reload() runs a callback set by the code that created it; with no callback,
 * reload() returns false and does nothing.
 */
package io.toro.martini.ipackage;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a package: its code folder and libraries over the parent loader. The
 * component that made it may install a reloader, which {@link #reload()} runs to give the package a
 * fresh loader (a class loader cannot forget the classes it loaded).
 */
public class MartiniUrlClassloader extends URLClassLoader {

    static {
        // Class loading then locks per class name rather than on the whole loader. This only works
        // from the subclass's static initializer, and because URLClassLoader is itself registered.
        ClassLoader.registerAsParallelCapable();
    }

    private volatile Runnable reloader;

    public MartiniUrlClassloader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    void setReloader(Runnable reloader) {
        this.reloader = reloader;
    }

    /**
     * Asks the component that made this loader to replace it with a fresh one.
     *
     * @return false when this loader cannot be reloaded
     */
    public boolean reload() {
        // The field is read once, so a concurrent setReloader(null) between the check and run()
        // cannot cause a NullPointerException.
        Runnable current = reloader;
        if (current == null) {
            return false;
        }
        current.run();
        return true;
    }
}
