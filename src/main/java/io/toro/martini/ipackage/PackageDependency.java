/*
 * Immutable dependency entry read from descriptor JSON through the Jackson creator; the name is
 * required while the version may be null.
 */
package io.toro.martini.ipackage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A package this package needs: its name and the versions accepted, written as an Ivy-style
 * version constraint ("1.0", "1.+", "[1.0,2.0)", "latest.integration"; none accepts any version).
 */
public final class PackageDependency {

    private final String name;
    private final String version;

    @JsonCreator
    public PackageDependency(@JsonProperty("name") String name, @JsonProperty("version") String version) {
        this.name = Objects.requireNonNull(name, "name is null");
        // Null is kept as is and means no constraint; equals, hashCode and toString all handle it.
        this.version = version;
    }

    public String getName() {
        return name;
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
        PackageDependency that = (PackageDependency) o;
        // Equal only when both name and version match, so orders:1.0 and orders:1.+ are distinct
        // members of a Set.
        return name.equals(that.name) && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        // For example name 'orders' with version '1.+' prints orders:1.+, and with a null version
        // just orders.
        return version == null ? name : name + ":" + version;
    }
}
