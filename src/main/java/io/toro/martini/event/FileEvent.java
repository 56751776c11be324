/*
 * Immutable event naming an action, a package and the affected paths; only toString reads these
 * values, since the class has no accessors.
 */
package io.toro.martini.event;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Files of a package that were added, modified or deleted.
 */
public final class FileEvent implements MartiniEvent {

    public enum Action {
        ADDED,
        MODIFIED,
        DELETED
    }

    private final Action action;
    private final String packageName;
    private final List<Path> files;

    public FileEvent(Action action, String packageName, List<Path> files) {
        this.action = Objects.requireNonNull(action, "action is null");
        // The package name is not checked and may be null, in which case toString shows 'null'.
        this.packageName = packageName;
        // The list is a read-only view over the caller's list, not a copy.
        this.files = Collections.unmodifiableList(Objects.requireNonNull(files, "files is null"));
    }

    @Override
    public String toString() {
        return "FileEvent{" + action + " " + files + " of package '" + packageName + "'}";
    }
}
