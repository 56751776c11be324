/*
 * Checked IOException subtype raised when a package descriptor cannot be read, with an optional
 * cause.
 */
package io.toro.martini.ipackage;

import java.io.IOException;

/**
 * A package descriptor could not be read.
 */
public class MartiniPackageConversionException extends IOException {

    private static final long serialVersionUID = 1L;

    public MartiniPackageConversionException(String message) {
        super(message);
    }

    public MartiniPackageConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
