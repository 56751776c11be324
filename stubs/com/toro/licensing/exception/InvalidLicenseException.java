/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing.exception;

/**
 * There is no valid licence.
 */
public class InvalidLicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String message) {
        super(message);
    }
}
