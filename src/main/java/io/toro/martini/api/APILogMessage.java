/*
 * Immutable holder of one message text, which can only be built through its private constructor.
 */
package io.toro.martini.api;

/**
 * One message of an API answer, e.g. an error reported by a remote API. The runtime's marketplace client
 * reports none, so nothing makes one.
 */
public class APILogMessage {

    private final String message;

    private APILogMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
