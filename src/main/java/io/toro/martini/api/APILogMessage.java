package io.toro.martini.api;

import java.util.Objects;

/**
 * One typed message of an API answer, e.g. an error reported by a remote API.
 */
public class APILogMessage {

    public enum Type { INFO, WARNING, ERROR }

    private final Type type;
    private final String message;

    public APILogMessage(Type type, String message) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
