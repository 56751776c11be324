/*
 * Fallback token function: it normalizes any token and always returns a present result, so
 * functions added after it are never tried.
 */
package io.toro.martini.ipackage.fs;

import java.util.Optional;

/**
 * Takes the token as a plain path ('/'- or '\'-separated) below the code folder. It understands
 * every token, so it goes last.
 */
public class PathTokenFunction implements PackagePathTokenFunction {

    @Override
    public Optional<String> apply(String token) {
        return Optional.of(PathUtils.normalize(token));
    }
}
