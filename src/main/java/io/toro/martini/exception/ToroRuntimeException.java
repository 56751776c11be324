package io.toro.martini.exception;

/**
 * Unchecked exception of the runtime, optionally carrying a message code and its arguments for a localised
 * message.
 */
public class ToroRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String messageCode;
    private Object[] messageArgs = new Object[0];

    public ToroRuntimeException(String message) {
        super(message);
    }

    public String getMessageCode() {
        return messageCode;
    }

    public ToroRuntimeException setMessageCode(String messageCode) {
        this.messageCode = messageCode;
        return this;
    }

    public Object[] getMessageArgs() {
        return messageArgs.clone();
    }

    public ToroRuntimeException setMessageArgs(Object... messageArgs) {
        this.messageArgs = messageArgs == null ? new Object[0] : messageArgs.clone();
        return this;
    }
}
