/*
 * Single attribute READ_ONLY; PackagePath.isReadOnly checks for it before every write and delete.
 */
package io.toro.martini.ipackage.fs;

/**
 * Attributes that change what a {@link PackagePath} allows. A READ_ONLY path refuses writes and
 * deletes with an {@link java.nio.file.AccessDeniedException}.
 */
public enum BasicPackagePathAttributes implements PackagePathAttribute {
    READ_ONLY
}
