/*
 * Passes every createComponent call straight to the wrapped factory and keeps no state of its own.
 * It only fixes which factory the life cycle calls.
 */
package io.toro.martini.ipackage;

import java.util.Objects;

/**
 * The class-loader component factory of the package life cycle. It holds the factory it was given,
 * which may be a lazy proxy (the reloading factory needs the loaded core package), and asks it for
 * each component, so every package gets its loader from the factory as it is when the package loads.
 */
public class AutoMigratingClassloaderComponentFactory implements PackageComponentFactory<AbstractClassloaderPackageComponent> {

    private final AbstractClassloaderComponentFactory delegate;

    public AutoMigratingClassloaderComponentFactory(AbstractClassloaderComponentFactory delegate) {
        // Null is rejected at construction, so createComponent never has to check for it.
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
    }

    @Override
    public AbstractClassloaderPackageComponent createComponent(MartiniPackage martiniPackage) {
        return delegate.createComponent(martiniPackage);
    }
}
