/*
 * Pairs a cached service container with the package path of the file it came from. The path is
 * worked out once, at construction, and then kept.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.fs.PackagePath;

import java.util.Objects;

/**
 * A cached container and the package file it was resolved from.
 */
final class CacheEntry {
    private final ServiceContainer serviceContainer;
    private final PackagePath sourceFile;

    /**
     * @param baseDir the directory the container's file lies under; the file is found from the container's
     *                name and type, e.g. "a.b.Foo" of type "groovy" is "baseDir/a/b/Foo.groovy"
     */
    CacheEntry(ServiceContainer serviceContainer, PackagePath baseDir) {
        this.serviceContainer = Objects.requireNonNull(serviceContainer, "serviceContainer is null");
        Objects.requireNonNull(baseDir, "baseDir is null");
        // A container that carries its own package path is taken at its word, and baseDir is not
        // used, although it must still be non-null.
        if (serviceContainer instanceof PackagePathServiceContainer) {
            this.sourceFile = ((PackagePathServiceContainer) serviceContainer).getPackagePath();
        } else {
            // Otherwise the path comes from the name and the type: "com.x.Hello" of type "java"
            // becomes "com/x/Hello.java", resolved against baseDir.
            this.sourceFile = baseDir.resolve(serviceContainer.name().replace('.', '/') + "." + serviceContainer.type());
        }
    }

    ServiceContainer getServiceContainer() {
        return serviceContainer;
    }

    PackagePath getSourceFile() {
        return sourceFile;
    }
}
