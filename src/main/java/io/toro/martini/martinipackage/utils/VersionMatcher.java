package io.toro.martini.martinipackage.utils;

/**
 * Tells whether a version satisfies a version constraint.
 */
public interface VersionMatcher {

    /**
     * @param constraint the accepted versions; null or empty accepts any version
     * @param version    the version to check; a null version only satisfies an empty constraint
     */
    boolean matches(String constraint, String version);
}
