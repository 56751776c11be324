/*
 * On start, startInternal turns the relative paths into an ordered set of URLs and builds the
 * parent loader from the package's dependencies. It then hands both to the subclass's process. An
 * I/O failure while reading a folder stops the start with a PackageComponentException; paths that
 * do not exist are silently left out.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.fs.PackagePath;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Gives a package its class loader when it starts. The class path is built from the component's
 * relative paths inside the package folder: a folder or file is taken when it exists, and a last
 * name with '*' or '?' (such as "lib/*.jar") takes every matching file of that folder. The parent
 * is the factory's parent loader, followed by the loaders of the packages this one depends on.
 * {@link #process(Set, ClassLoader)} makes the loader and installs it.
 */
public abstract class AbstractClassloaderPackageComponent extends PackageComponent {

    private final Set<String> relativePaths;
    private final ClassLoader parentClassloader;

    protected AbstractClassloaderPackageComponent(MartiniPackage martiniPackage, String componentName,
                                                  Set<String> relativePaths, ClassLoader parentClassloader) {
        super(martiniPackage, componentName);
        // Kept as given, not copied; its iteration order decides the class path order.
        this.relativePaths = Objects.requireNonNull(relativePaths, "relativePaths is null");
        this.parentClassloader = Objects.requireNonNull(parentClassloader, "parentClassloader is null");
    }

    /**
     * Makes the package's class loader from the class path and the parent, and installs it.
     */
    protected abstract void process(Set<URL> urls, ClassLoader parentPackageClassloader);

    @Override
    protected void startInternal() throws PackageComponentException {
        Set<URL> urls;
        try {
            // Only I/O failures while building the class path are wrapped; process runs only after
            // both inputs are ready.
            urls = collectUrls();
        } catch (IOException e) {
            throw new PackageComponentException("Unable to build the class path of package '"
                    + getMartiniPackage().getName() + "'", e, this);
        }
        logger.debug("Class path of package '{}': {}", getMartiniPackage().getName(), urls);
        // The parent is rebuilt on every start, so the current loaders of the dependencies are
        // used.
        process(urls, parentPackageClassloader());
    }

    /**
     * @return the class path from the relative paths, in their order
     */
    Set<URL> collectUrls() throws IOException {
        PackagePath home = getMartiniPackage().getInfo().getHome();
        Set<URL> urls = new LinkedHashSet<>();

        for (String relativePath : relativePaths) {
            // Backslashes are normalized so Windows-style entries split on the same separator.
            String normalized = relativePath.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            String lastName = normalized.substring(slash + 1);

            if (lastName.indexOf('*') >= 0 || lastName.indexOf('?') >= 0) {
                String folderPath = slash < 0 ? "" : normalized.substring(0, slash);
                Path folder = folderPath.isEmpty() ? home.toPath() : home.resolve(folderPath).toPath();
                // A missing folder contributes nothing instead of failing the start.
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                List<Path> matches = new ArrayList<>();
                // The last name is used as a glob over this one folder, so "*.jar" matches "a.jar"
                // there but nothing inside its sub-folders.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, lastName)) {
                    for (Path match : stream) {
                        // Folders whose names match the glob are left out; only regular files go
                        // on the class path.
                        if (Files.isRegularFile(match)) {
                            matches.add(match);
                        }
                    }
                }
                // A directory stream has no fixed order, so the matches are sorted to give the
                // same class path on every start.
                Collections.sort(matches);
                for (Path match : matches) {
                    urls.add(toUrl(match));
                }
            } else {
                Path path = home.resolve(normalized).toPath();
                // A plain entry may be a folder or a file; it is added only when it exists.
                if (Files.exists(path)) {
                    urls.add(toUrl(path));
                }
            }
        }
        return urls;
    }

    /**
     * @return the parent loader, or a loader that asks it first and then each loader of the
     * packages this one depends on
     */
    ClassLoader parentPackageClassloader() {
        // A null collection of parent packages is treated like an empty one.
        Collection<MartiniPackage> parents = getMartiniPackage().getParentPackages();
        List<ClassLoader> parentLoaders = new ArrayList<>();
        if (parents != null) {
            for (MartiniPackage parent : parents) {
                ClassLoader loader = parent.getClassLoader();
                // Loaders that are the base parent itself are dropped, since the base parent is
                // asked first anyway.
                if (loader != null && loader != parentClassloader) {
                    parentLoaders.add(loader);
                }
            }
        }
        // With no usable dependency loaders, no wrapper is made and the base parent is used
        // directly.
        if (parentLoaders.isEmpty()) {
            return parentClassloader;
        }
        return new ParentPackagesClassLoader(parentClassloader, parentLoaders);
    }

    private static URL toUrl(Path path) throws IOException {
        String uri = path.toUri().toString();
        // a class path folder must end with '/'
        if (Files.isDirectory(path) && !uri.endsWith("/")) {
            // Without the trailing slash, URLClassLoader would open the folder as a jar file.
            uri = uri + "/";
        }
        return new URL(uri);
    }

    /**
     * Asks its parent first, then the class loaders of the parent packages in order.
     */
    static final class ParentPackagesClassLoader extends ClassLoader {

        static {
            // Registering lets the JVM lock per class name instead of on the whole loader, so
            // different classes can load in parallel.
            ClassLoader.registerAsParallelCapable();
        }

        private final List<ClassLoader> packageLoaders;

        ParentPackagesClassLoader(ClassLoader parent, List<ClassLoader> packageLoaders) {
            super(parent);
            this.packageLoaders = packageLoaders;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Reached only after the parent failed, because ClassLoader.loadClass asks the parent
            // before findClass; the first package loader that knows the name wins.
            for (ClassLoader loader : packageLoaders) {
                try {
                    return loader.loadClass(name);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            // Thrown only after every package loader failed to find the name.
            throw new ClassNotFoundException(name);
        }

        @Override
        protected URL findResource(String name) {
            for (ClassLoader loader : packageLoaders) {
                URL url = loader.getResource(name);
                if (url != null) {
                    return url;
                }
            }
            return null;
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            List<URL> urls = new ArrayList<>();
            for (ClassLoader loader : packageLoaders) {
                // Results from all package loaders are joined in order; ClassLoader.getResources
                // puts the parent's results ahead of these.
                urls.addAll(Collections.list(loader.getResources(name)));
            }
            return Collections.enumeration(urls);
        }
    }
}
