/*
 * Unchecked exception built from a message only, with two setters that chain.
 */
package io.toro.martini.exception;

/**
 * Unchecked exception of the runtime. Callers may name a message code and its arguments for a localised
 * message; the runtime has no localised messages, so they are not kept.
 */
public class ToroRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ToroRuntimeException(String message) {
        super(message);
    }

    /**
     * Returns this unchanged, so the setters can follow the constructor and the result can be
     * thrown, as in throw new ToroRuntimeException(msg).setMessageCode(code).
     */
    public ToroRuntimeException setMessageCode(String messageCode) {
        return this;
    }

    public ToroRuntimeException setMessageArgs(Object... messageArgs) {
        return this;
    }
}
