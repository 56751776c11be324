/*
 * Checked exception with the three usual constructors: message only, message with cause, and cause
 * alone, which takes its message from the cause.
 */
package io.toro.martini.exception;

/**
 * Checked exception of the runtime.
 */
public class ToroException extends Exception {

    private static final long serialVersionUID = 1L;

    public ToroException(String message) {
        super(message);
    }

    public ToroException(String message, Throwable cause) {
        super(message, cause);
    }

    public ToroException(Throwable cause) {
        super(cause);
    }
}
