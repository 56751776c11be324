/*
 * Checked exception that always names the PackageComponent it concerns. start and stop declare it,
 * and when startInternal or stopInternal throws, the component first reports START_FAILED or
 * STOPPED_FAILED to its listeners and then rethrows the same exception unchanged.
 */
package io.toro.martini.ipackage.exception;

import io.toro.martini.ipackage.PackageComponent;

import java.util.Objects;

/**
 * Martini Package Specific exceptions.
 *
 */
public class PackageComponentException extends Exception {

	private static final long serialVersionUID = -4919844080353033450L;
	private final PackageComponent packageComponent;

	public PackageComponentException(PackageComponent packageComponent) {
		// Each constructor rejects a null component with a NullPointerException, so
		// getPackageComponent never returns null.
		this.packageComponent = Objects.requireNonNull(packageComponent, "Component is null");
	}

	public PackageComponentException(String message, Throwable cause, PackageComponent packageComponent) {
		super(message, cause);
		this.packageComponent = Objects.requireNonNull(packageComponent, "Component is null");
	}

	public PackageComponentException(String message, PackageComponent packageComponent) {
		super(message);
		this.packageComponent = Objects.requireNonNull(packageComponent, "Component is null");
	}

	public PackageComponentException(Throwable cause, PackageComponent packageComponent) {
		super(cause);
		this.packageComponent = Objects.requireNonNull(packageComponent, "Component is null");
	}

	public final PackageComponent getPackageComponent() {
		return packageComponent;
	}
}
