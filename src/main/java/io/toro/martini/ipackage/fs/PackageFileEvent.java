/*
 * Immutable pair of an action and the path it was applied to. PackagePath builds one after each
 * successful write or delete.
 */
package io.toro.martini.ipackage.fs;

import java.util.Objects;

/**
 * A change made to a package file through a {@link PackagePath}.
 */
public final class PackageFileEvent {

    public enum Action {
        CREATE,
        MODIFY,
        DELETE
    }

    private final Action action;
    private final PackagePath path;

    public PackageFileEvent(Action action, PackagePath path) {
        this.action = Objects.requireNonNull(action, "action is null");
        this.path = Objects.requireNonNull(path, "path is null");
    }

    public Action getAction() {
        return action;
    }

    public PackagePath getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Shows the action and, through PackagePath.toString, the real file system path.
        return "PackageFileEvent{" + action + " " + path + "}";
    }
}
