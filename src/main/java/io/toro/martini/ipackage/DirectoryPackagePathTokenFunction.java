package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePathTokenFunction;

import java.util.Objects;
import java.util.Optional;

/**
 * Understands the tokens that a first function turns into a namespace, and gives the folder of that
 * namespace (through the {@link NamespacePackagePathTokenFunction}).
 */
public class DirectoryPackagePathTokenFunction implements PackagePathTokenFunction {

    private final PackagePathTokenFunction namespaceFunction;
    private final NamespacePackagePathTokenFunction directoryFunction;

    public DirectoryPackagePathTokenFunction(PackagePathTokenFunction namespaceFunction,
                                             NamespacePackagePathTokenFunction directoryFunction) {
        this.namespaceFunction = Objects.requireNonNull(namespaceFunction, "namespaceFunction is null");
        this.directoryFunction = Objects.requireNonNull(directoryFunction, "directoryFunction is null");
    }

    @Override
    public Optional<String> apply(String token) {
        return namespaceFunction.apply(token).flatMap(directoryFunction::apply);
    }
}
