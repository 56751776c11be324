/*
 * A single-method interface, so any lambda that returns a PackageState can serve as the view.
 */
package io.toro.martini.ipackage;

/**
 * Reports a package's current life-cycle state.
 */
@FunctionalInterface
interface PackageStateView {

    PackageState get();
}
