/*
 * Failure thrown by validateInternal overrides and passed out of validate unchanged. Because it
 * extends PackageComponentException, a catch for the parent type also catches validation failures.
 */
package io.toro.martini.ipackage.exception;

import io.toro.martini.ipackage.PackageComponent;

/**
 * Martini Package Specific exceptions.
 *
 */
public class PackageComponentValidationException extends PackageComponentException {

    public PackageComponentValidationException(PackageComponent packageComponent) {
        // As in the parent, a null component raises a NullPointerException.
        super(packageComponent);
    }

    public PackageComponentValidationException(String message, PackageComponent packageComponent) {
        super(message, packageComponent);
    }

    public PackageComponentValidationException(String message, Throwable cause, PackageComponent packageComponent) {
        super(message, cause, packageComponent);
    }

    public PackageComponentValidationException(Throwable cause, PackageComponent packageComponent) {
        super(cause, packageComponent);
    }
}
