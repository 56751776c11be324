/*
 * Holds the context path under which a package's web folder is served. Configs are compared by
 * value, so two configs with the same path are equal.
 */
package io.toro.martini.tomcat;

import io.toro.martini.ipackage.FeatureConfig;

import java.util.Objects;

/**
 * A package's web app setting: the context path its {@code web/} folder is served under.
 */
public final class TomcatFeatureConfig implements FeatureConfig {

    private final String webContextPath;

    public TomcatFeatureConfig(String webContextPath) {
        // Null is rejected because equals, hashCode and toString all dereference the path. The
        // value is stored unchanged, so / and the empty string stay distinct configs.
        this.webContextPath = Objects.requireNonNull(webContextPath, "webContextPath is null");
    }

    public String getWebContextPath() {
        return webContextPath;
    }

    @Override
    public int hashCode() {
        return webContextPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return webContextPath.equals(((TomcatFeatureConfig) obj).webContextPath);
    }

    @Override
    public String toString() {
        return "TomcatFeatureConfig[webContextPath=" + webContextPath + "]";
    }
}
