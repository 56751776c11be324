/*
 * A single-constant marker attribute for paths of the core package.
 */
package io.toro.martini.ipackage.fs;

/**
 * Marks a path that belongs to the system (core) package.
 */
public enum SystemPathAttribute implements PackagePathAttribute {
    INSTANCE
}
