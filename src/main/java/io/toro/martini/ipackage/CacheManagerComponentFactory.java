/*
 * Creates one CacheManagerComponent per package, all sharing the factory's provider. Each
 * component keys the provider by package name on start, stop and rollback.
 */
package io.toro.martini.ipackage;

import io.toro.martini.cache.CacheManagerProvider;

import java.util.Objects;

/**
 * Makes the components that give a package its cache manager while it is loaded: obtained from the
 * provider when the component starts, cleared and released when it stops.
 */
final class CacheManagerComponentFactory implements PackageComponentFactory<PackageComponent> {

    private final CacheManagerProvider cacheManagerProvider;

    CacheManagerComponentFactory(CacheManagerProvider cacheManagerProvider) {
        this.cacheManagerProvider = Objects.requireNonNull(cacheManagerProvider, "cacheManagerProvider is null");
    }

    @Override
    public PackageComponent createComponent(MartiniPackage martiniPackage) {
        return new CacheManagerComponent(martiniPackage, cacheManagerProvider);
    }

    private static final class CacheManagerComponent extends PackageComponent {

        private static final String COMPONENT_NAME = "Cache Manager";
        private final CacheManagerProvider cacheManagerProvider;

        private CacheManagerComponent(MartiniPackage martiniPackage, CacheManagerProvider cacheManagerProvider) {
            super(martiniPackage, COMPONENT_NAME);
            this.cacheManagerProvider = cacheManagerProvider;
        }

        @Override
        protected void startInternal() {
            // The returned manager is not kept here; the provider is addressed by the package name
            // alone.
            cacheManagerProvider.getCacheManager(getMartiniPackage().getName());
        }

        @Override
        protected void stopInternal() {
            // Released under the same package name that was used at start.
            cacheManagerProvider.release(getMartiniPackage().getName());
        }

        @Override
        protected void internalRollback() {
            // A failed start is undone the same way as a stop, releasing whatever the provider
            // holds for the name.
            cacheManagerProvider.release(getMartiniPackage().getName());
        }
    }
}
