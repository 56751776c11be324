/*
 * Walks a throwable's cause chain down to its innermost cause.
 */
package io.toro.martini.util;

/**
 * Throwable helpers.
 */
public final class Throwables {

    private Throwables() {
    }

    /**
     * The innermost cause of the throwable (the throwable itself when it has no cause).
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        // Stops when a throwable names itself as its cause; a null argument throws
        // NullPointerException on the first getCause call.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
