/*
 * Wraps one package location in three views: the package name, the normalized '/'-separated path
 * inside the package, and the real target. Navigation (resolve, getParent, walk) goes back through
 * the package file system. Derived paths therefore get the attributes and publisher of the factory
 * that owns them, not those of this path. Mutations check READ_ONLY first, then run the file
 * operation, and only on success publish a CREATE, MODIFY or DELETE event.
 */
package io.toro.martini.ipackage.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file or folder of a package: the package name, the path inside the package and the real file
 * system path behind it. Writes and deletes go through the path so that they honour
 * {@link BasicPackagePathAttributes#READ_ONLY} and are published as {@link PackageFileEvent}s.
 * {@link #toString()} gives the real file system path.
 */
public class PackagePath {

    private final PackageFileSystem fileSystem;
    private final String packageName;
    private final String relativePath;
    private final Path target;
    private final Set<PackagePathAttribute> attributes;
    private final PackageFileSystemPublisher publisher;

    /**
     * @param fileSystem   resolves further paths of the package (resolve, walk, getParent)
     * @param relativePath the path inside the package, normalized, '/'-separated, empty for the
     *                     package folder
     * @param publisher    receives the changes made through this path; may be null
     */
    public PackagePath(PackageFileSystem fileSystem, String packageName, String relativePath, Path target,
                       Set<PackagePathAttribute> attributes, PackageFileSystemPublisher publisher) {
        this.fileSystem = Objects.requireNonNull(fileSystem, "fileSystem is null");
        this.packageName = Objects.requireNonNull(packageName, "packageName is null");
        // Normalized again, so a caller passing "./a//b" still gets "a/b"; getParent and resolve
        // rely on that form.
        this.relativePath = PathUtils.normalize(relativePath);
        this.target = Objects.requireNonNull(target, "target is null");
        // Wrapped in an unmodifiable view, so attributes cannot be changed through the path; null
        // means no attributes.
        this.attributes = attributes == null ? Collections.emptySet() : Collections.unmodifiableSet(attributes);
        this.publisher = publisher;
    }

    public static boolean isDirectory(PackagePath path) {
        return Files.isDirectory(path.toPath());
    }

    public static boolean isRegularFile(PackagePath path) {
        return Files.isRegularFile(path.toPath());
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * @return the path inside the package ('/'-separated), empty for the package folder
     */
    public Optional<String> getRelativePath() {
        return relativePath.isEmpty() ? Optional.empty() : Optional.of(relativePath);
    }

    public Path toPath() {
        return target;
    }

    public boolean isReadOnly() {
        return attributes.contains(BasicPackagePathAttributes.READ_ONLY);
    }

    public Optional<String> getFileName() {
        // The file name of a root target is null, hence the Optional.
        return Optional.ofNullable(target.getFileName()).map(Path::toString);
    }

    /**
     * @return the text after the last '.' of the file name, if there is one
     */
    public Optional<String> getExtension() {
        // Example: "archive.tar.gz" gives "gz", ".hidden" gives "hidden", "name." gives an empty
        // string, and "README" gives nothing.
        return getFileName()
                .filter(name -> name.lastIndexOf('.') >= 0)
                .map(name -> name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * @return the enclosing folder inside the package, empty for the package folder
     */
    public Optional<PackagePath> getParent() {
        if (relativePath.isEmpty()) {
            return Optional.empty();
        }
        // Example: "a/b/c" gives parent "a/b", and "a" gives "", which resolves to the package
        // folder.
        int index = relativePath.lastIndexOf('/');
        String parent = index < 0 ? "" : relativePath.substring(0, index);
        // The parent is re-resolved, so it may come from a different factory than this path; the
        // parent of "code/x" is "code", which the code factory serves.
        return Optional.of(fileSystem.resolvePath(packageName, parent));
    }

    /**
     * Resolves a path inside this one ('/'- or '\'-separated) through the package file system.
     */
    public PackagePath resolve(String other) {
        // Joining normalizes, so resolve("../x") from "a/b" yields "a/x". The joined path is
        // routed from its first folder again, so resolving "code/x" from the package folder
        // reaches the code factory.
        return fileSystem.resolvePath(packageName, PathUtils.join(relativePath, other));
    }

    public boolean exist() {
        return Files.exists(target);
    }

    /**
     * @return this path and every path below it, parents before children. The listing is read
     * at once, so the stream holds no open directory.
     * @throws java.nio.file.NoSuchFileException when the path does not exist
     */
    public Stream<PackagePath> walk() throws IOException {
        List<Path> paths;
        try (Stream<Path> stream = Files.walk(target)) {
            // Collected inside try-with-resources, so the walk's directory handles are closed
            // before the stream is returned.
            paths = stream.collect(Collectors.toList());
        }
        // Each real path is mapped back to a PackagePath through fromTarget.
        return paths.stream().map(this::fromTarget);
    }

    public InputStream getInputStream(OpenOption... options) throws IOException {
        return Files.newInputStream(target, options);
    }

    /**
     * Writes the bytes to this file, creating missing parent folders.
     *
     * @throws AccessDeniedException when the path is read-only
     * @throws java.nio.file.FileAlreadyExistsException when the file exists and
     *                                                  {@link WriteOption#REPLACE_EXISTING} is not given
     */
    public PackagePath write(byte[] bytes, WriteOption... options) throws IOException {
        checkWritable();
        // Checked before writing, since the file always exists after the write; this decides
        // between MODIFY and CREATE.
        boolean existed = Files.exists(target);
        // Parents are created before the write, so a new file in a new folder does not fail. The
        // folders stay even if the write then fails.
        createParent();
        if (replaceExisting(options)) {
            Files.write(target, bytes);
        } else {
            // CREATE_NEW fails with FileAlreadyExistsException on an existing file, and then no
            // event is published.
            Files.write(target, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
        publish(existed ? PackageFileEvent.Action.MODIFY : PackageFileEvent.Action.CREATE);
        return this;
    }

    /**
     * Copies the stream to this file, creating missing parent folders. The stream is not closed.
     *
     * @throws AccessDeniedException when the path is read-only
     * @throws java.nio.file.FileAlreadyExistsException when the file exists and
     *                                                  {@link WriteOption#REPLACE_EXISTING} is not given
     */
    public PackagePath write(InputStream in, WriteOption... options) throws IOException {
        checkWritable();
        boolean existed = Files.exists(target);
        createParent();
        if (replaceExisting(options)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            // CREATE_NEW makes this fail on an existing file before anything is read from the
            // stream.
            try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8192-byte chunks until read returns -1. The caller still owns the
                // input stream and must close it.
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
        publish(existed ? PackageFileEvent.Action.MODIFY : PackageFileEvent.Action.CREATE);
        return this;
    }

    /**
     * Deletes this file, or this folder with everything in it. A path that does not exist is left
     * as it is.
     *
     * @throws AccessDeniedException when the path is read-only
     */
    public PackagePath delete() throws IOException {
        // The read-only check comes first, so a read-only path that does not exist still throws.
        checkWritable();
        if (!Files.exists(target)) {
            return this;
        }
        if (Files.isDirectory(target)) {
            List<Path> paths;
            try (Stream<Path> stream = Files.walk(target)) {
                // Reverse natural order puts each child before its parent, because a child's path
                // extends its parent's. Every folder is therefore already empty when it is
                // deleted.
                paths = stream.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path path : paths) {
                Files.deleteIfExists(path);
            }
        } else {
            Files.deleteIfExists(target);
        }
        // One DELETE event is published for this path only, not one for each removed child.
        publish(PackageFileEvent.Action.DELETE);
        return this;
    }

    private PackagePath fromTarget(Path path) {
        // The walk's root maps to this instance itself; every other path is re-resolved from its
        // relative form.
        if (path.equals(target)) {
            return this;
        }
        // Example: target /pkgs/p/conf and walked path /pkgs/p/conf/a/b.txt relativize to a/b.txt,
        // which resolves as "conf/a/b.txt".
        return resolve(PathUtils.toRelativeString(target.relativize(path)));
    }

    private void checkWritable() throws AccessDeniedException {
        if (isReadOnly()) {
            // Reports the real target as the file and the package-relative path in the reason.
            throw new AccessDeniedException(target.toString(), null,
                    "path '" + relativePath + "' of package '" + packageName + "' is read-only");
        }
    }

    private void createParent() throws IOException {
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static boolean replaceExisting(WriteOption... options) {
        // Accepts a null varargs array and treats it as no options.
        return options != null && Arrays.asList(options).contains(WriteOption.REPLACE_EXISTING);
    }

    private void publish(PackageFileEvent.Action action) {
        if (publisher != null) {
            publisher.publish(new PackageFileEvent(action, this));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PackagePath)) {
            return false;
        }
        PackagePath that = (PackagePath) o;
        // relativePath and attributes are ignored, so two paths to the same target with different
        // attributes are equal.
        return packageName.equals(that.packageName) && target.equals(that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, target);
    }

    @Override
    public String toString() {
        // Returns the real path, not the package-relative one, so log messages show files on disk.
        return target.toString();
    }
}
