/*
 * Creates the paths of the code mount. create first turns the sub-path token into a path with the
 * registered token functions, in the order they were added. The base class then builds the path
 * under packageHome/packageName/mount. The publisher is wrapped so that each event asks the
 * package provider for the package state at publish time, not at creation time. A path created
 * before its package loads therefore starts publishing once the package is loaded.
 */
package io.toro.martini.ipackage.fs;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageState;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Paths of the code folder of the packages under a package home, mounted at "code". The path below
 * the code folder is a token that the token functions turn into a file path; the first function
 * that understands it wins, and a token none understands is taken as it is. Changes made through
 * code paths are published only while the package is loaded: the code of a package that is not
 * loaded is compiled when it loads.
 */
public class CodePathFactory extends AbstractPackagePathFactory {

    private final Path packageHome;
    /**
     * Copy-on-write, so functions may be added while paths are being created. The order of
     * addition is the order in which the functions are tried.
     */
    private final List<PackagePathTokenFunction> tokenFunctions = new CopyOnWriteArrayList<>();
    private volatile MartiniPackageProvider packageProvider;

    public CodePathFactory(Path packageHome) {
        this.packageHome = Objects.requireNonNull(packageHome, "packageHome is null");
    }

    public void setEventPublisher(PackageFileSystemPublisher eventPublisher) {
        setEventPublisherInternal(eventPublisher);
    }

    public void setPackageProvider(MartiniPackageProvider packageProvider) {
        this.packageProvider = packageProvider;
    }

    public void addTokenFunction(PackagePathTokenFunction tokenFunction) {
        tokenFunctions.add(Objects.requireNonNull(tokenFunction, "tokenFunction is null"));
    }

    @Override
    public PackagePath create(PackageFileSystem fileSystem, String packageName, String mountPoint, String subPath) {
        // The token is translated first; the base class then normalizes whatever the function
        // returned.
        return super.create(fileSystem, packageName, mountPoint, toPath(subPath));
    }

    @Override
    Path target(String packageName, String mountPoint, String subPath) {
        // Example: home /pkgs, package "p", mount "code" and sub "a/B.txt" give
        // /pkgs/p/code/a/B.txt.
        return PathUtils.resolve(packageHome.resolve(packageName), PathUtils.join(mountPoint, subPath));
    }

    @Override
    PackageFileSystemPublisher publisher(String packageName) {
        PackageFileSystemPublisher publisher = super.publisher(packageName);
        // With no underlying publisher the path publishes nothing, as in the base class.
        if (publisher == null) {
            return null;
        }
        return event -> {
            if (isLoaded(packageName)) {
                publisher.publish(event);
            }
        };
    }

    private boolean isLoaded(String packageName) {
        MartiniPackageProvider provider = packageProvider;
        // Without a provider every package counts as loaded, so events pass through.
        if (provider == null) {
            return true;
        }
        return provider.getPackage(packageName)
                .map(MartiniPackage::getState)
                .map(PackageState::isLoaded)
                .orElse(false);
    }

    private String toPath(String token) {
        String value = token == null ? "" : token;
        for (PackagePathTokenFunction function : tokenFunctions) {
            Optional<String> path = function.apply(value);
            if (path.isPresent()) {
                return path.get();
            }
        }
        return value;
    }
}
