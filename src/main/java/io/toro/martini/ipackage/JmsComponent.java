/*
 * Package component tied to a package and name whose start, stop and rollback hooks are all empty,
 * so its lifecycle does no work.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;

final class JmsComponent extends PackageComponent {
    /**
     * Hands the owning package and name straight to the base class.
     */
    JmsComponent(MartiniPackage martiniPackage, String componentName) {
        super(martiniPackage, componentName);
    }

    @Override
    protected void startInternal() throws PackageComponentException {

    }

    @Override
    protected void stopInternal() throws PackageComponentException {

    }

    @Override
    protected void internalRollback() {

    }
}
