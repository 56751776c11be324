/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import io.toro.properties.reload.FileReloadStrategies;
import io.toro.properties.reload.ReloadStrategy;

import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.configuration2.io.FileHandler;

/**
 * Builds the {@link ToroProperties} of one properties file. The properties are created on the first call of
 * {@link #build()} or {@link #getFileHandler()}; later calls return the same object. The file handler is the one
 * that (re)loads the file, so its {@link org.apache.commons.configuration2.io.FileHandlerListener}s hear of every
 * load. The default reload strategy is {@link FileReloadStrategies#alwaysCheck()}.
 */
public final class FileBasedToroPropertiesBuilder {

    private final Path file;
    private ReloadStrategy reloadStrategy = FileReloadStrategies.alwaysCheck();
    private FileBasedToroProperties properties;

    public FileBasedToroPropertiesBuilder(Path file) {
        this.file = Objects.requireNonNull(file, "file is null");
    }

    public FileBasedToroPropertiesBuilder reloadStrategy(ReloadStrategy reloadStrategy) {
        this.reloadStrategy = Objects.requireNonNull(reloadStrategy, "reloadStrategy is null");
        return this;
    }

    public synchronized ToroProperties build() {
        if (properties == null) {
            properties = new FileBasedToroProperties(file, reloadStrategy);
        }
        return properties;
    }

    public FileHandler getFileHandler() {
        build();
        return properties.getFileHandler();
    }
}
