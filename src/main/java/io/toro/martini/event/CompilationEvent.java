package io.toro.martini.event;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The outcome of compiling one source file of a package: {@link #error()} is null when the
 * compilation succeeded.
 */
public final class CompilationEvent implements MartiniEvent {

    private final String packageName;
    private final Path file;
    private final String error;

    public CompilationEvent(String packageName, Path file, String error) {
        this.packageName = Objects.requireNonNull(packageName, "packageName is null");
        this.file = Objects.requireNonNull(file, "file is null");
        this.error = error;
    }

    public String packageName() {
        return packageName;
    }

    public Path file() {
        return file;
    }

    public String error() {
        return error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    @Override
    public String toString() {
        return "CompilationEvent{" + file + " of package '" + packageName + "': "
                + (error == null ? "compiled" : "failed: " + error) + "}";
    }
}
