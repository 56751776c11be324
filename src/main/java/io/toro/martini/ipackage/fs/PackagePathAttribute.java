package io.toro.martini.ipackage.fs;

/**
 * An attribute that an {@link AttributeProvider} attaches to a {@link PackagePath}, such as
 * {@link BasicPackagePathAttributes#READ_ONLY} or {@link SystemPathAttribute#INSTANCE}.
 */
public interface PackagePathAttribute {
}
