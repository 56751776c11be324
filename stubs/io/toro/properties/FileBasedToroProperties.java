/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import io.toro.properties.reload.ReloadStrategy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventListenerList;
import org.apache.commons.configuration2.event.EventType;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.configuration2.io.FileBased;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.io.FileLocator;
import org.apache.commons.configuration2.io.FileLocatorAware;
import org.apache.commons.configuration2.reloading.ReloadingController;
import org.apache.commons.configuration2.reloading.ReloadingDetector;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties read from one file through a commons-configuration2 {@link FileHandler}. Each (re)load reads the
 * file into a fresh {@link PropertiesConfiguration} and swaps it in; the keys whose values changed are then
 * reported to the listeners as {@link ConfigurationEvent#SET_PROPERTY} / {@link ConfigurationEvent#CLEAR_PROPERTY}
 * events. A missing file reads as empty. When the file is looked at again is up to the {@link ReloadStrategy}.
 */
final class FileBasedToroProperties implements ToroProperties, FileBased, FileLocatorAware {

    private static final Logger logger = LoggerFactory.getLogger(FileBasedToroProperties.class);

    private final Path file;
    private final FileHandler fileHandler;
    private final ReloadStrategy reloadStrategy;
    private final ReloadingController reloadingController;
    private final EventListenerList listeners = new EventListenerList();

    private volatile PropertiesConfiguration current = new PropertiesConfiguration();
    private PropertiesConfiguration loading;
    private FileLocator locator;
    private volatile long loadedStamp;

    FileBasedToroProperties(Path file, ReloadStrategy reloadStrategy) {
        this.file = Objects.requireNonNull(file, "file is null");
        this.reloadStrategy = Objects.requireNonNull(reloadStrategy, "reloadStrategy is null");
        this.fileHandler = new FileHandler(this);
        this.fileHandler.setFile(file.toFile());
        this.reloadingController = new ReloadingController(new FileChangeDetector());
        this.reloadingController.addEventListener(ReloadingEvent.ANY, event -> reload());
        try {
            load();
        } catch (ConfigurationException e) {
            throw new ConfigurationRuntimeException("Unable to read properties file " + file, e);
        }
        reloadStrategy.start(reloadingController);
    }

    FileHandler getFileHandler() {
        return fileHandler;
    }

    private void reload() {
        try {
            load();
            logger.debug("Reloaded properties file {}", file);
        } catch (ConfigurationException | RuntimeException e) {
            logger.warn("Unable to reload properties file {}, keeping the previous values", file, e);
        } finally {
            reloadingController.resetReloadingState();
        }
    }

    /**
     * Reads the file and swaps the values in; the listeners are told outside the lock.
     */
    private void load() throws ConfigurationException {
        PropertiesConfiguration previous;
        PropertiesConfiguration next;
        synchronized (this) {
            loadedStamp = lastModified();
            if (loadedStamp < 0) {
                loading = new PropertiesConfiguration();
            } else {
                fileHandler.load();
            }
            previous = current;
            next = loading;
            current = next;
            loading = null;
        }
        fireChanges(previous, next);
    }

    private void fireChanges(PropertiesConfiguration previous, PropertiesConfiguration next) {
        Set<String> removed = new HashSet<>();
        previous.getKeys().forEachRemaining(removed::add);
        next.getKeys().forEachRemaining(key -> {
            removed.remove(key);
            Object value = next.getProperty(key);
            if (!Objects.equals(value, previous.getProperty(key))) {
                listeners.fire(new ConfigurationEvent(this, ConfigurationEvent.SET_PROPERTY, key, value, false));
            }
        });
        removed.forEach(key ->
                listeners.fire(new ConfigurationEvent(this, ConfigurationEvent.CLEAR_PROPERTY, key, null, false)));
    }

    private long lastModified() {
        try {
            return Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
        } catch (IOException e) {
            return -1L;
        }
    }

    private PropertiesConfiguration properties() {
        reloadStrategy.beforeRead(reloadingController);
        return current;
    }

    @Override
    public void initFileLocator(FileLocator locator) {
        this.locator = locator;
    }

    /**
     * Called by the file handler while loading: reads the file into a fresh configuration.
     */
    @Override
    public void read(Reader in) throws ConfigurationException, IOException {
        PropertiesConfiguration fresh = new PropertiesConfiguration();
        fresh.initFileLocator(locator);
        fresh.read(in);
        loading = fresh;
    }

    @Override
    public void write(Writer out) throws ConfigurationException, IOException {
        current.write(out);
    }

    /**
     * A missing key, or one with an empty value ({@code key=}), is unset for the typed getters with a default.
     */
    private static boolean isUnset(PropertiesConfiguration properties, String key) {
        Object value = properties.getProperty(key);
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    @Override
    public String getString(String key) {
        return properties().getString(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return properties().getString(key, defaultValue);
    }

    /**
     * A value that is not a number fails as its callers expect, with a {@link NumberFormatException}.
     */
    private static <T> T number(Supplier<T> getter) {
        try {
            return getter.get();
        } catch (ConversionException e) {
            throw (NumberFormatException) new NumberFormatException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public int getInt(String key) {
        return number(() -> properties().getInt(key));
    }

    @Override
    public int getInt(String key, int defaultValue) {
        PropertiesConfiguration properties = properties();
        return isUnset(properties, key) ? defaultValue : number(() -> properties.getInt(key));
    }

    @Override
    public long getLong(String key) {
        return number(() -> properties().getLong(key));
    }

    @Override
    public long getLong(String key, long defaultValue) {
        PropertiesConfiguration properties = properties();
        return isUnset(properties, key) ? defaultValue : number(() -> properties.getLong(key));
    }

    @Override
    public boolean getBoolean(String key) {
        return properties().getBoolean(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        PropertiesConfiguration properties = properties();
        return isUnset(properties, key) ? defaultValue : properties.getBoolean(key);
    }

    @Override
    public Iterator<String> getKeys(String prefix) {
        PropertiesConfiguration properties = properties();
        return prefix == null || prefix.isEmpty() ? properties.getKeys() : properties.getKeys(prefix);
    }

    @Override
    public Object getProperty(String key) {
        return properties().getProperty(key);
    }

    @Override
    public void addEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener) {
        listeners.addEventListener(eventType, listener);
    }

    @Override
    public boolean removeEventListener(EventType<ConfigurationEvent> eventType,
                                       EventListener<ConfigurationEvent> listener) {
        return listeners.removeEventListener(eventType, listener);
    }

    @Override
    public String toString() {
        return "FileBasedToroProperties[" + file + "]";
    }

    /**
     * A reload is due when the file's modification time differs from the one of the last load.
     */
    private final class FileChangeDetector implements ReloadingDetector {

        @Override
        public boolean isReloadingRequired() {
            return lastModified() != loadedStamp;
        }

        @Override
        public void reloadingPerformed() {
            // the modification time is recorded by load()
        }
    }
}
