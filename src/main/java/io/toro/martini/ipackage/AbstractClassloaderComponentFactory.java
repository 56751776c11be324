/*
 * Base for factories that hold the parent class loader and the class path entries shared by every
 * package's class-loader component; subclasses build the component itself in createComponent.
 */
package io.toro.martini.ipackage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Makes the class-loader component of a package: the parent class loader of the package loaders
 * and the paths inside a package (folders, or files such as "lib/*.jar") that go on their class path.
 */
public abstract class AbstractClassloaderComponentFactory implements PackageComponentFactory<AbstractClassloaderPackageComponent> {

    private final ClassLoader parentClassloader;
    private final Set<String> relativePaths;

    protected AbstractClassloaderComponentFactory(ClassLoader parentClassloader, Set<String> relativePaths) {
        this.parentClassloader = Objects.requireNonNull(parentClassloader, "parentClassloader is null");
        // Copied into an insertion-ordered set and made read-only, so later changes to the
        // caller's set never reach the factory, and the order of the paths is kept.
        this.relativePaths = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(relativePaths, "relativePaths is null")));
    }

    protected ClassLoader getParentClassloader() {
        return parentClassloader;
    }

    protected Set<String> getRelativePaths() {
        return relativePaths;
    }

    @Override
    public abstract AbstractClassloaderPackageComponent createComponent(MartiniPackage martiniPackage);
}
