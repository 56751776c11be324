/*
 * Derives dot-separated namespaces by dropping a path's first segment and its last extension, and
 * tells folders from files even when the path has already been deleted.
 */
package io.toro.martini.ipackage.fs.util;

import io.toro.martini.ipackage.fs.PackagePath;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Namespaces of package files. A file's namespace is its path below the package's first-level
 * folder (such as "code"), without extension, with '.' between names: "code/a/b/Foo.groovy" has
 * the namespace "a.b.Foo".
 */
public final class NamespaceUtils {

    private NamespaceUtils() {
    }

    /**
     * @return the namespace of the path, empty for the package folder and its first-level folders
     */
    public static String create(PackagePath path) {
        String relativePath = path.getRelativePath().orElse("");
        // A path with no slash is the package folder itself or a first-level folder such as code,
        // so it has no namespace.
        int index = relativePath.indexOf('/');
        if (index < 0) {
            return "";
        }
        String namespacePath = relativePath.substring(index + 1);
        int slash = namespacePath.lastIndexOf('/');
        // Only a dot after the last slash is an extension: in "a.x/Foo" the dot is at index 1 and
        // the slash at 3, so nothing is cut and the result is "a.x.Foo".
        int dot = namespacePath.lastIndexOf('.');
        if (dot > slash) {
            namespacePath = namespacePath.substring(0, dot);
        }
        return namespacePath.replace('/', '.');
    }

    /**
     * The namespace a handler found in the file is registered under; the same as
     * {@link #create(PackagePath)}.
     */
    public static String from(PackagePath path) {
        return create(path);
    }

    /**
     * Tells a folder from a file, also for a path that no longer exists (after a delete): an
     * existing path is checked on disk, a missing one counts as a folder when its name has no
     * extension.
     */
    public static boolean isDirectory(Path path) {
        if (Files.exists(path)) {
            return Files.isDirectory(path);
        }
        Path fileName = path.getFileName();
        // A dot at index 0 does not count, so a missing ".hidden" is taken for a folder while a
        // missing "Foo.groovy" is a file; a root path, which has no file name, counts as a file.
        return fileName != null && fileName.toString().lastIndexOf('.') <= 0;
    }
}
