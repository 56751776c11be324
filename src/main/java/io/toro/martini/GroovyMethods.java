/*
 * Gives Groovy code a static way to reach the package of the current thread. The package is held
 * in a ThreadLocal that only the nested setter class fills and clears.
 */
package io.toro.martini;

import io.toro.martini.ipackage.MartiniPackage;

/**
 * The "esb" object bound into Groovy services. It gives access to the package the current thread
 * works for; the package is bound per thread through {@link MartiniPackageSetter}.
 */
public class GroovyMethods {

    /**
     * Holds one value per thread, so services running on different threads each see their own
     * package. A value left set stays with a pooled thread until removePackage runs on it.
     */
    private static final ThreadLocal<MartiniPackage> CURRENT_PACKAGE = new ThreadLocal<>();

    /**
     * @return the package bound to the current thread, or null when none is bound
     */
    public static MartiniPackage getPackage() {
        return CURRENT_PACKAGE.get();
    }

    /**
     * Binds and unbinds the current thread's package. Callers pair every set with a remove, usually in a
     * finally block.
     */
    public static final class MartiniPackageSetter {

        private MartiniPackageSetter() {
            // Throwing here also stops reflective instantiation; the class only holds static
            // methods.
            throw new AssertionError("Not allowed to instantiate this class");
        }

        public static void setPackage(MartiniPackage martiniPackage) {
            CURRENT_PACKAGE.set(martiniPackage);
        }

        public static void removePackage() {
            // remove drops the thread's entry entirely rather than storing null, so getPackage
            // then returns null.
            CURRENT_PACKAGE.remove();
        }
    }
}
