/*
 * Unchecked exception, through ToroRuntimeException, that carries only a message and is thrown
 * when a licence requirement is not met.
 */
package io.toro.martini.exception.license;

import io.toro.martini.exception.ToroRuntimeException;

/**
 * A licence requirement is not met.
 */
public class ToroLicenseException extends ToroRuntimeException {

    private static final long serialVersionUID = 1L;

    public ToroLicenseException(String message) {
        super(message);
    }
}
