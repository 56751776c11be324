package io.toro.martini.ipackage.fs;

import java.util.Optional;

/**
 * Turns a token, a name that stands for a file of a package's code folder, into the path of that
 * file below the code folder.
 */
@FunctionalInterface
public interface PackagePathTokenFunction {

    /**
     * @return the '/'-separated path below the code folder, or empty when this function does not
     * understand the token
     */
    Optional<String> apply(String token);
}
