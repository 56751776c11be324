/*
 * String and Path helpers that keep package paths in one canonical form. normalize and join
 * produce '/'-separated names without dots or empty parts. toRelativeString converts a Path to
 * that form, and resolve maps it back onto a real Path.
 */
package io.toro.martini.ipackage.fs;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Path helpers of the package file system.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * @return the URL of the path, for example {@code file:/...} or {@code jar:file:/...!/...}
     * @throws IllegalArgumentException when the path has no URL form
     */
    public static URL toURL(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Path [" + path + "] has no URL form", e);
        }
    }

    /**
     * Normalizes a path inside a package: '/' and '\' both separate names, "." and empty names are
     * dropped and ".." removes the name before it. The result has no leading or trailing '/' and is
     * empty for the package folder itself.
     */
    static String normalize(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return "";
        }
        Deque<String> names = new ArrayDeque<>();
        // The regex splits on either slash or backslash; empty names from doubled or trailing
        // separators are skipped below.
        for (String name : relativePath.split("[/\\\\]")) {
            if (name.isEmpty() || ".".equals(name)) {
                continue;
            }
            // A ".." cancels the name before it unless there is none or that name is itself "..",
            // in which case it is kept. Example: "a/./b/../c/" becomes "a/c".
            if ("..".equals(name) && !names.isEmpty() && !"..".equals(names.peekLast())) {
                names.removeLast();
            } else {
                names.addLast(name);
            }
        }
        return String.join("/", names);
    }

    /**
     * @return the '/'-separated form of a relative path
     */
    static String toRelativeString(Path relativePath) {
        StringBuilder builder = new StringBuilder();
        // Iterating a Path yields its name elements only, so a root component is not included.
        for (Path name : relativePath) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(name.toString());
        }
        return builder.toString();
    }

    /**
     * Joins two relative paths and normalizes the result.
     */
    static String join(String first, String second) {
        // Empty parts are skipped, so no leading or doubled separator forms. Example: join("code",
        // "../conf") gives "conf".
        if (first == null || first.isEmpty()) {
            return normalize(second);
        }
        if (second == null || second.isEmpty()) {
            return normalize(first);
        }
        return normalize(first + "/" + second);
    }

    /**
     * Resolves a normalized, '/'-separated relative path against a root, name by name, so it
     * works on any file system (the default one or a zip file system).
     */
    static Path resolve(Path root, String relativePath) {
        Path result = root;
        if (relativePath == null || relativePath.isEmpty()) {
            return result;
        }
        // Resolving name by name avoids depending on the target file system's separator.
        for (String name : relativePath.split("/")) {
            result = result.resolve(name);
        }
        return result;
    }
}
