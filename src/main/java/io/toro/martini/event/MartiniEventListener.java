package io.toro.martini.event;

/**
 * Receives the {@link MartiniEvent}s it supports.
 */
public interface MartiniEventListener {

    boolean supports(MartiniEvent martiniEvent);

    void handle(MartiniEvent event);
}
