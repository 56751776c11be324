/*
 * Immutable bundle of what PackageInfoService returns for one stored package: its config plus the
 * folders and properties resolved for it. Its name always comes from the config, so the two cannot
 * disagree.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.properties.ToroProperties;

import java.util.Objects;

/**
 * A stored package: its config, its folder, its services folder and its properties.
 */
public final class PackageInfo {

    private final PackageConfig config;
    private final PackagePath home;
    private final PackagePath serviceFile;
    private final ToroProperties packageProperties;
    private final boolean systemPackage;

    /**
     * Package-private, so instances come from this package's code; every reference argument must
     * be non-null and fails fast with a NullPointerException naming it.
     */
    PackageInfo(PackageConfig config, PackagePath home, PackagePath serviceFile, ToroProperties packageProperties,
                boolean systemPackage) {
        this.config = Objects.requireNonNull(config, "config is null");
        this.home = Objects.requireNonNull(home, "home is null");
        this.serviceFile = Objects.requireNonNull(serviceFile, "serviceFile is null");
        this.packageProperties = Objects.requireNonNull(packageProperties, "packageProperties is null");
        this.systemPackage = systemPackage;
    }

    public String getName() {
        // Delegates to the config rather than keeping a copy, so toString and lookups by name
        // match getConfig().getName().
        return config.getName();
    }

    public PackageConfig getConfig() {
        return config;
    }

    /**
     * @return the package's folder
     */
    public PackagePath getHome() {
        return home;
    }

    /**
     * @return the folder holding the package's services ("code")
     */
    public PackagePath getServiceFile() {
        return serviceFile;
    }

    /**
     * @return the package's properties: its own properties files over the system properties
     */
    public ToroProperties getPackageProperties() {
        return packageProperties;
    }

    /**
     * @return true for the core package, whose config cannot be changed through the API
     */
    public boolean isSystemPackage() {
        return systemPackage;
    }

    @Override
    public String toString() {
        // Prints only the name, e.g. PackageInfo[orders], leaving out the paths and properties.
        return "PackageInfo[" + getName() + "]";
    }
}
