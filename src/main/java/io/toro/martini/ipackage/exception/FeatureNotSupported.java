/*
 * An unchecked exception, so feature lookups need not declare it; SpringContextComponent catches
 * it.
 */
package io.toro.martini.ipackage.exception;

/**
 * Thrown when a package is asked for a feature it does not hold.
 */
public class FeatureNotSupported extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FeatureNotSupported(String message) {
        super(message);
    }
}
