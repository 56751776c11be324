/*
 * Receives each state-change event that a package component's setState broadcasts to its
 * listeners.
 */
package io.toro.martini.ipackage;

public interface ComponentLifeCycleListener {

    void componentEvent(PackageComponentEvent packageComponentEvent);
}
