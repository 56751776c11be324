/*
 * The publisher passes one of these to every listener; PackageOnLoadGroovyCompiler reacts only to
 * LOAD.
 */
package io.toro.martini.ipackage;

/**
 * The four package life-cycle events. LOAD runs a package's initializer components, START its
 * starter components; STOP and UNLOAD undo them.
 */
public enum PackageLifecycleEventType {
    LOAD,
    START,
    STOP,
    UNLOAD
}
