/*
 * Immutable value made only through its Builder; equality and hashing cover name, marketplace id
 * and version, so two descriptors of one package with different versions differ.
 */
package io.toro.martini.ipackage;

import java.util.Objects;

/**
 * Identity of a package: its name (also its folder name), its marketplace id and its version.
 */
public final class PackageDescriptor {

    private final String name;
    private final String marketPlaceId;
    private final String version;

    /**
     * Private, so the Builder is the only way in; the values are copied, so later builder calls
     * don't change a descriptor already built.
     */
    private PackageDescriptor(Builder builder) {
        this.name = builder.name;
        this.marketPlaceId = builder.marketPlaceId;
        this.version = builder.version;
    }

    public String getName() {
        return name;
    }

    public String getMarketPlaceId() {
        return marketPlaceId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PackageDescriptor that = (PackageDescriptor) o;
        // name is never null because the Builder requires it, so only the optional fields need a
        // null-safe comparison.
        return name.equals(that.name) && Objects.equals(marketPlaceId, that.marketPlaceId)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, marketPlaceId, version);
    }

    @Override
    public String toString() {
        return "PackageDescriptor[name=" + name + ", marketPlaceId=" + marketPlaceId + ", version=" + version + "]";
    }

    public static final class Builder {

        private final String name;
        private final String marketPlaceId;
        private String version;

        /**
         * The name is required; the marketplace id may be null, and the version stays null unless
         * version is called.
         */
        public Builder(String name, String marketPlaceId) {
            this.name = Objects.requireNonNull(name, "name is null");
            this.marketPlaceId = marketPlaceId;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        /**
         * Each call makes a new descriptor from the builder's current values, so one builder can
         * yield several versions.
         */
        public PackageDescriptor build() {
            return new PackageDescriptor(this);
        }
    }
}
