package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.properties.ToroProperties;

import java.io.Closeable;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;

/**
 * For non-core packages, wraps each result in RebuildingToroProperties whose supplier re-runs the
 * delegate with the same file system, config and dependencies.
 */
final class RebuildingPackagePropertiesProvider implements PackagePropertiesProvider {
    private PackagePropertiesProvider delegate;
    private final ToroProperties systemProperties;
    private BiConsumer<PackageConfig, Closeable> onProvideListener;

    static class PackagePrefixRebuildingToroProperties implements Closeable, EventListener<ConfigurationEvent> {

        private final RebuildingToroProperties delegate;

        private PackagePrefixRebuildingToroProperties(RebuildingToroProperties delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onEvent(ConfigurationEvent event) {
            // rebuild the package properties once the system property package.prefix has changed
            if (event.getPropertyName().equals("package.prefix")  && !event.isBeforeUpdate()) {
                delegate.rebuild();
            }
        }

        /**
         * No-op here; the instance created in get overrides this to unregister itself from the
         * system properties.
         */
        @Override
        public void close() {

        }

    }

    RebuildingPackagePropertiesProvider(PackagePropertiesProvider delegate, ToroProperties systemProperties) {
        this.delegate = delegate;
        this.systemProperties = systemProperties;
        this.onProvideListener = (packageConfig, rebuildingToroProperties) -> {};
    }

    void setOnProvideListener(BiConsumer<PackageConfig, Closeable> onProvideListener) {
        this.onProvideListener = onProvideListener;
    }

    @Override
    public ToroProperties get(PackageFileSystem fileSystem, PackageConfig config, List<PackageInfo> dependencies) {
        // return system properties for core, no need to create every time
        if(config.getName().equals("core"))
            return systemProperties;

        ToroProperties properties = delegate.get(fileSystem, config, dependencies);

        RebuildingToroProperties rebuildingProperties = new RebuildingToroProperties(properties, () -> delegate.get(fileSystem, config, dependencies));
        PackagePrefixRebuildingToroProperties closableProperties = new PackagePrefixRebuildingToroProperties(rebuildingProperties) {
            @Override
            public void close() {
                systemProperties.removeEventListener(ConfigurationEvent.SET_PROPERTY, this);
                systemProperties.removeEventListener(ConfigurationEvent.CLEAR_PROPERTY, this);
            }
        };

        // Listens to both set and clear, so removing package.prefix also triggers a rebuild.
        systemProperties.addEventListener(ConfigurationEvent.SET_PROPERTY, closableProperties);
        systemProperties.addEventListener(ConfigurationEvent.CLEAR_PROPERTY, closableProperties);
        // The caller receives the closeable so it can unregister the listeners later. The default
        // listener ignores it.
        onProvideListener.accept(config, closableProperties);
        return rebuildingProperties;
    }
}
