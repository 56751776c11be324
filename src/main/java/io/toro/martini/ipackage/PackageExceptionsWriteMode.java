/*
 * Filter applied by PackageErrorCollector.write: ALL writes errors and warnings, the others one
 * level each.
 */
package io.toro.martini.ipackage;

/**
 * Which of a package's recorded life-cycle problems {@link PackageManager#writePackageExceptions}
 * writes.
 */
public enum PackageExceptionsWriteMode {
    ALL,
    ERRORS,
    WARNINGS
}
