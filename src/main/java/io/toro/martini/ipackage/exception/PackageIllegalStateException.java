/*
 * Carries a package's actual state and the states it was expected to be in. The message lists
 * both, for example "Martini Package 'x' is in state 'UNLOADED' but is expected to be in [LOADED,
 * STARTING, STARTED, STOPPING]" for an EnumSet of the four loaded states.
 */
package io.toro.martini.ipackage.exception;

import io.toro.martini.ipackage.PackageState;

import java.util.Collections;
import java.util.Set;

/**
 * A package was needed in one of some states but is in another.
 */
public class PackageIllegalStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final PackageState currentState;
    private final Set<PackageState> expectedStates;

    public PackageIllegalStateException(String packageName, PackageState currentState, Set<PackageState> expectedStates) {
        super("Martini Package '" + packageName + "' is in state '" + currentState + "' but is expected to be in "
                + expectedStates);
        this.currentState = currentState;
        // An unmodifiable view of the caller's set, not a copy: later changes to that set show
        // through.
        this.expectedStates = Collections.unmodifiableSet(expectedStates);
    }

    public PackageState getCurrentState() {
        return currentState;
    }

    public Set<PackageState> getExpectedStates() {
        return expectedStates;
    }
}
