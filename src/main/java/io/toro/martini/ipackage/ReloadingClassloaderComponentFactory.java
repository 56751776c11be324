/*
 * Makes class-loader components that can swap their loader while the package stays loaded. process
 * builds a URL loader over the collected paths, installs it on the component and on the package,
 * and hands the loader a callback into the component's reload. reload runs only in the STARTED
 * state. It installs a fresh loader first and closes the old one only after that succeeds, then
 * notifies the optional publisher. Stop and rollback clear both references before closing, and a
 * loader is detached from its callback before it is closed.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;

import java.io.IOException;
import java.net.URL;
import java.util.Set;

/**
 * Makes class-loader components whose loader can be replaced while the package stays loaded (see
 * {@link MartiniUrlClassloader#reload()}): the component builds a fresh loader from the current class
 * path, installs it, closes the old one and publishes the reload.
 */
public class ReloadingClassloaderComponentFactory extends AbstractClassloaderComponentFactory {

    /**
     * The publisher may be null or never set; each component keeps the value it had when created,
     * so a later setter call affects only new components.
     */
    private volatile ClassloaderReloadEventPublisher reloadEventPublisher;

    public ReloadingClassloaderComponentFactory(ClassLoader parentClassloader, Set<String> relativePaths) {
        super(parentClassloader, relativePaths);
    }

    public void setReloadEventPublisher(ClassloaderReloadEventPublisher reloadEventPublisher) {
        this.reloadEventPublisher = reloadEventPublisher;
    }

    @Override
    public AbstractClassloaderPackageComponent createComponent(MartiniPackage martiniPackage) {
        return new ReloadingClassloaderPackageComponent(martiniPackage, getRelativePaths(), getParentClassloader(),
                reloadEventPublisher);
    }

    static final class ReloadingClassloaderPackageComponent extends AbstractClassloaderPackageComponent {

        private static final String COMPONENT_NAME = "Classloader Component";

        private final ClassloaderReloadEventPublisher reloadEventPublisher;
        /**
         * Volatile because reload and stopInternal swap the loader while other threads may read
         * it.
         */
        private volatile MartiniUrlClassloader classloader;

        ReloadingClassloaderPackageComponent(MartiniPackage martiniPackage, Set<String> relativePaths,
                                             ClassLoader parentClassloader, ClassloaderReloadEventPublisher reloadEventPublisher) {
            super(martiniPackage, COMPONENT_NAME, relativePaths, parentClassloader);
            this.reloadEventPublisher = reloadEventPublisher;
        }

        @Override
        protected void process(Set<URL> urls, ClassLoader parentPackageClassloader) {
            MartiniUrlClassloader loader = new MartiniUrlClassloader(urls.toArray(new URL[0]), parentPackageClassloader);
            // The loader keeps this callback, so a reload triggered on the loader runs this
            // component's synchronized reload.
            loader.setReloader(this::reload);
            this.classloader = loader;
            // The package and the component hold the same loader, so later swaps must update both,
            // as process and stopInternal do.
            getMartiniPackage().setClassloader(loader);
        }

        /**
         * Replaces the loader of a started component; a stopped one is left alone.
         */
        synchronized void reload() {
            // A component that is not STARTED has nothing to replace, and a late callback on it is
            // ignored.
            if (!ComponentState.STARTED.equals(getState())) {
                return;
            }
            // The old loader is saved before process overwrites the field, so it can still be
            // closed afterwards.
            MartiniUrlClassloader old = this.classloader;
            try {
                process(collectUrls(), parentPackageClassloader());
            } catch (IOException | RuntimeException e) {
                logger.warn("Unable to reload the class loader of package '{}'", getMartiniPackage().getName(), e);
                return;
            }
            // The old loader is closed only after the new one is installed, so the package never
            // points at a closed loader.
            close(old);
            logger.info("Reloaded the class loader of package '{}'", getMartiniPackage().getName());
            if (reloadEventPublisher != null) {
                reloadEventPublisher.publish(getMartiniPackage());
            }
        }

        @Override
        protected void stopInternal() throws PackageComponentException {
            // Both references are cleared before closing, so nothing picks up a loader that is
            // being closed.
            MartiniUrlClassloader old = this.classloader;
            this.classloader = null;
            getMartiniPackage().setClassloader(null);
            close(old);
        }

        @Override
        protected void internalRollback() {
            try {
                // Rollback does the same work as stop, but a failure is only logged, so rollback
                // itself never throws.
                stopInternal();
            } catch (PackageComponentException e) {
                logger.warn("There was a problem trying to rollback component '{}'", getName(), e);
            }
        }

        private void close(MartiniUrlClassloader loader) {
            if (loader == null) {
                return;
            }
            // Detached first, so a closed loader can no longer call back into this component.
            loader.setReloader(null);
            try {
                loader.close();
            } catch (IOException e) {
                // A close failure is logged and then swallowed, so stop and reload carry on as if
                // it had succeeded.
                logger.warn("There was a problem in closing Classloader. Class memory leak may occur", e);
            }
        }
    }
}
