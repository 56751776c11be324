package io.toro.martini.ipackage;

import io.toro.martini.GroovyMethods;

/**
 * Sets the current package through {@link GroovyMethods.MartiniPackageSetter#setPackage(MartiniPackage)}
 * before each package lifecycle event and removes it again afterwards.
 */
final class PackageContextInjectorListener implements PackageLifeCycleListener {

    /**
     * Makes the package being processed available to code run during the lifecycle event.
     */
    @Override
    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
                       PackageLifecyleErrorConsumer errorConsumer) {
        GroovyMethods.MartiniPackageSetter.setPackage(martiniPackage);
    }

    @Override
    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
                      PackageLifecyleErrorConsumer errorConsumer) {
        // Clears the package regardless of ex, so a failed event does not leave it set.
        GroovyMethods.MartiniPackageSetter.removePackage();
    }
}
