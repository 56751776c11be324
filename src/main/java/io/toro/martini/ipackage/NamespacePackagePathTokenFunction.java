package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePathTokenFunction;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Understands a dotted namespace such as "a.b.Foo" and gives the folder path "a/b/Foo".
 */
public class NamespacePackagePathTokenFunction implements PackagePathTokenFunction {

    private static final Pattern NAMESPACE = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

    @Override
    public Optional<String> apply(String token) {
        if (token == null || !NAMESPACE.matcher(token).matches()) {
            return Optional.empty();
        }
        return Optional.of(token.replace('.', '/'));
    }
}
