/* Stand-in for the marketplace client library (the marketplace server can't be had): one notification of the local notifications file. */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A notification: its id, title, message, date (as written in the file, e.g. ISO-8601) and whether it was read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Notification {

    private final long id;
    private final String title;
    private final String message;
    private final String date;
    private final boolean read;

    @JsonCreator
    public Notification(@JsonProperty("id") long id,
                        @JsonProperty("title") String title,
                        @JsonProperty("message") String message,
                        @JsonProperty("date") String date,
                        @JsonProperty("read") boolean read) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.read = read;
    }

    @JsonProperty
    public long id() {
        return id;
    }

    @JsonProperty
    public String title() {
        return title;
    }

    @JsonProperty
    public String message() {
        return message;
    }

    @JsonProperty
    public String date() {
        return date;
    }

    @JsonProperty
    public boolean read() {
        return read;
    }

    Notification markedRead() {
        return new Notification(id, title, message, date, true);
    }
}
