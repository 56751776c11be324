/*
 * Carries the list of taken ports along with a message that prints them.
 */
package io.toro.martini.launch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ports that an instance needs are taken.
 */
final class PortUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final List<Integer> ports;

    PortUnavailableException(List<Integer> ports) {
        super("Ports already taken: " + ports);
        // Copied and wrapped, so later changes to the caller's list don't show here and getPorts
        // cannot change it; a null list fails at the copy.
        this.ports = Collections.unmodifiableList(new ArrayList<>(ports));
    }

    List<Integer> getPorts() {
        return ports;
    }
}
