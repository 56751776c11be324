/*
 * Listens to a commons-configuration file handler and turns its completed loads and saves into
 * FileEvents for the publisher. Both callbacks share one relay step: it takes the handler's
 * current file, maps it through the transformer and publishes it as a one-path MODIFIED event. The
 * transformer can be swapped at any time and defaults to identity.
 */
package io.toro.martini.ipackage;

import io.toro.martini.event.FileEvent;
import io.toro.martini.event.MartiniEventPublisher;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.io.FileHandlerListener;

/**
 * Publishes a {@link FileEvent} (MODIFIED) each time the properties file of a file handler is
 * loaded (read again after a change) or saved. The path transformer gives the path the event
 * reports for the handler's file (by default the file itself).
 */
class PropertiesFileEventRelay implements FileHandlerListener {

    private final MartiniEventPublisher eventPublisher;
    /**
     * Returning null from a transformer suppresses the event for that file.
     */
    private Function<Path, Path> pathTransformer = Function.identity();

    PropertiesFileEventRelay(MartiniEventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    void setPathTransformer(Function<Path, Path> pathTransformer) {
        this.pathTransformer = Objects.requireNonNull(pathTransformer, "pathTransformer is null");
    }

    /**
     * The before-the-fact and location callbacks do nothing, so each load or save gives exactly
     * one event, sent after it has finished.
     */
    @Override
    public void loading(FileHandler handler) {
    }

    @Override
    public void loaded(FileHandler handler) {
        relay(handler);
    }

    @Override
    public void saving(FileHandler handler) {
    }

    @Override
    public void saved(FileHandler handler) {
        relay(handler);
    }

    @Override
    public void locationChanged(FileHandler handler) {
    }

    private void relay(FileHandler handler) {
        File file = handler.getFile();
        // A handler with no file passes null to the transformer instead of failing, so a custom
        // transformer must accept null.
        Path path = pathTransformer.apply(file == null ? null : file.toPath());
        // Under the identity transformer, a handler with no file publishes nothing.
        if (path != null) {
            eventPublisher.publish(new FileEvent(FileEvent.Action.MODIFIED, null, Collections.singletonList(path)));
        }
    }
}
