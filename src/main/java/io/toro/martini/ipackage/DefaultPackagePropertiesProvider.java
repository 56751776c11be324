/*
 * Builds a package's ToroProperties as an ordered list of layers wrapped in LayeredToroProperties.
 * get resolves the package's properties folder through the package file system and builds a
 * file-backed layer for each properties file, using the reload strategy chosen for that config. It
 * then appends the dependencies' properties and the system properties. The layered view answers
 * each read from the first layer holding the key and spreads listener registration over all
 * layers. The reload strategy function and event publisher are set through the fluent setters and
 * read each time get runs.
 */
package io.toro.martini.ipackage;

import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.properties.FileBasedToroPropertiesBuilder;
import io.toro.properties.ToroProperties;
import io.toro.properties.reload.FileReloadStrategies;
import io.toro.properties.reload.ReloadStrategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;

/**
 * A package's properties, looked up layer by layer, the first layer holding a key winning:
 * <ol>
 * <li>{@code conf/properties/<prefix>.package.properties} of the package, when the system property
 * {@code package.prefix} is set (for example {@code dev.package.properties} with
 * {@code package.prefix=dev});</li>
 * <li>{@code conf/properties/package.properties} of the package;</li>
 * <li>the properties of the packages it depends on, in the given order;</li>
 * <li>the system properties.</li>
 * </ol>
 * A missing file is an empty layer. The files are re-read as the package's reload strategy says,
 * and each (re)load of a file is published as an event when an event publisher is set.
 */
final class DefaultPackagePropertiesProvider implements PackagePropertiesProvider {

    static final String PROPERTIES_FOLDER = "conf/properties";
    static final String PROPERTIES_FILE = "package.properties";
    /**
     * System property whose trimmed value, when not blank, names the extra file read before
     * package.properties.
     */
    static final String PREFIX_PROPERTY = "package.prefix";

    private final ToroProperties systemProperties;
    /**
     * Used for every package until reloadStrategy replaces it. It is applied once per get call,
     * and the result is shared by both file layers.
     */
    private Function<PackageConfig, ReloadStrategy> reloadStrategy = config -> FileReloadStrategies.alwaysCheck();
    /**
     * Optional; null means file loads are not relayed as events.
     */
    private MartiniEventPublisher eventPublisher;

    DefaultPackagePropertiesProvider(ToroProperties systemProperties) {
        this.systemProperties = Objects.requireNonNull(systemProperties, "systemProperties is null");
    }

    DefaultPackagePropertiesProvider reloadStrategy(Function<PackageConfig, ReloadStrategy> reloadStrategy) {
        this.reloadStrategy = Objects.requireNonNull(reloadStrategy, "reloadStrategy is null");
        return this;
    }

    DefaultPackagePropertiesProvider eventPublisher(MartiniEventPublisher eventPublisher) {
        // Null is accepted and turns relaying off for layers built afterwards; layers already
        // built keep their relay.
        this.eventPublisher = eventPublisher;
        return this;
    }

    @Override
    public ToroProperties get(PackageFileSystem fileSystem, PackageConfig config, List<PackageInfo> dependencies) {
        PackagePath folder = fileSystem.resolvePath(config.getName(), PROPERTIES_FOLDER);
        ReloadStrategy strategy = reloadStrategy.apply(config);

        List<ToroProperties> layers = new ArrayList<>();
        // Read from the system properties on every get, and a blank value counts as unset. For
        // example, ' dev ' trims to dev and adds conf/properties/dev.package.properties as the
        // first layer.
        String prefix = systemProperties.getString(PREFIX_PROPERTY, "").trim();
        if (!prefix.isEmpty()) {
            layers.add(fileProperties(folder.resolve(prefix + "." + PROPERTIES_FILE), strategy));
        }
        layers.add(fileProperties(folder.resolve(PROPERTIES_FILE), strategy));
        // Dependency layers sit after the package's own files, so a key in package.properties
        // overrides the same key from a dependency. The list order decides between dependencies.
        for (PackageInfo dependency : dependencies) {
            layers.add(dependency.getPackageProperties());
        }
        // System properties come last, so they only supply keys no package layer holds.
        layers.add(systemProperties);
        return new LayeredToroProperties(config.getName(), layers);
    }

    private ToroProperties fileProperties(PackagePath file, ReloadStrategy strategy) {
        FileBasedToroPropertiesBuilder builder = new FileBasedToroPropertiesBuilder(file.toPath()).reloadStrategy(strategy);
        // A relay is attached to each file layer separately, so the prefix file and
        // package.properties each report their own loads.
        if (eventPublisher != null) {
            builder.getFileHandler().addFileHandlerListener(new PropertiesFileEventRelay(eventPublisher));
        }
        return builder.build();
    }

    /**
     * Looks a key up in each layer in turn.
     */
    private static final class LayeredToroProperties implements ToroProperties {

        private final String packageName;
        private final List<ToroProperties> layers;

        private LayeredToroProperties(String packageName, List<ToroProperties> layers) {
            this.packageName = packageName;
            this.layers = layers;
        }

        /**
         * A key counts as present when getProperty returns non-null, and the first such layer
         * answers every typed read of it. A lower layer never supplies a value for a key a higher
         * layer holds.
         */
        private ToroProperties layerOf(String key) {
            for (ToroProperties layer : layers) {
                if (layer.getProperty(key) != null) {
                    return layer;
                }
            }
            return null;
        }

        @Override
        public String getString(String key) {
            ToroProperties layer = layerOf(key);
            return layer == null ? null : layer.getString(key);
        }

        @Override
        public String getString(String key, String defaultValue) {
            ToroProperties layer = layerOf(key);
            return layer == null ? defaultValue : layer.getString(key, defaultValue);
        }

        @Override
        public int getInt(String key) {
            // Without a default, a key missing from every layer throws NoSuchElementException from
            // required instead of being passed to any layer.
            return required(key).getInt(key);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            ToroProperties layer = layerOf(key);
            // The default is passed on, so the chosen layer decides what to return for a value it
            // cannot read as an int; the same holds for the long and boolean reads.
            return layer == null ? defaultValue : layer.getInt(key, defaultValue);
        }

        @Override
        public long getLong(String key) {
            return required(key).getLong(key);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            ToroProperties layer = layerOf(key);
            return layer == null ? defaultValue : layer.getLong(key, defaultValue);
        }

        @Override
        public boolean getBoolean(String key) {
            return required(key).getBoolean(key);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            ToroProperties layer = layerOf(key);
            return layer == null ? defaultValue : layer.getBoolean(key, defaultValue);
        }

        private ToroProperties required(String key) {
            ToroProperties layer = layerOf(key);
            if (layer == null) {
                throw new NoSuchElementException("Key '" + key + "' does not map to an existing object");
            }
            return layer;
        }

        @Override
        public Iterator<String> getKeys(String prefix) {
            // The LinkedHashSet lists the first layer's keys first and a key held by several
            // layers only once.
            Set<String> keys = new LinkedHashSet<>();
            for (ToroProperties layer : layers) {
                layer.getKeys(prefix).forEachRemaining(keys::add);
            }
            return keys.iterator();
        }

        @Override
        public Object getProperty(String key) {
            ToroProperties layer = layerOf(key);
            return layer == null ? null : layer.getProperty(key);
        }

        @Override
        public void addEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener) {
            // Registers the listener on every layer, including the system properties object that
            // every package built by this provider shares.
            layers.forEach(layer -> layer.addEventListener(eventType, listener));
        }

        @Override
        public boolean removeEventListener(EventType<ConfigurationEvent> eventType,
                                           EventListener<ConfigurationEvent> listener) {
            boolean removed = false;
            for (ToroProperties layer : layers) {
                // The non-short-circuit |= visits every layer, so the listener is removed
                // everywhere; true means at least one layer held it.
                removed |= layer.removeEventListener(eventType, listener);
            }
            return removed;
        }

        @Override
        public String toString() {
            return "PackageProperties[" + packageName + "]";
        }
    }
}
