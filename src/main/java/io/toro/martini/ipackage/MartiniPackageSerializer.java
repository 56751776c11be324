/*
 * Reads a descriptor stream into a PackageConfig and writes a PackageConfig back as descriptor
 * text.
 */
package io.toro.martini.ipackage;

import java.io.InputStream;

/**
 * Reads and writes package descriptors ({@code package.xml}).
 */
public interface MartiniPackageSerializer {

    /**
     * @param packageName the package's folder name, used when the descriptor names no package
     * @throws MartiniPackageConversionException when the stream holds no readable descriptor
     */
    PackageConfig from(String packageName, InputStream inputStream) throws MartiniPackageConversionException;

    /**
     * Returns the descriptor as a string rather than writing it to a stream.
     */
    String to(PackageConfig packageConfig);
}
