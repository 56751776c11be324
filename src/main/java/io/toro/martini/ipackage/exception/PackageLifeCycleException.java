/*
 * Checked exception for a package life-cycle step that failed; callers must declare or catch it,
 * and may chain the underlying cause.
 */
package io.toro.martini.ipackage.exception;

/**
 * A package life-cycle operation (load, start, stop, unload) could not be done.
 */
public class PackageLifeCycleException extends Exception {

    private static final long serialVersionUID = 1L;

    public PackageLifeCycleException(String message) {
        super(message);
    }

    public PackageLifeCycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
