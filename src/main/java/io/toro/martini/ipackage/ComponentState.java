/*
 * States a package component moves through; a new component begins in STOPPED.
 */
package io.toro.martini.ipackage;

public enum ComponentState {
    STARTING,
    STARTED,
    START_FAILED,
    STOPPING,
    STOPPED,
    STOPPED_FAILED
}
