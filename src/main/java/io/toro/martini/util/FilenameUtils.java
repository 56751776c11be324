/*
 * Strips directories and the last extension from a file name by delegating to the Commons IO class
 * of the same name.
 */
package io.toro.martini.util;

/**
 * File name helpers.
 */
public final class FilenameUtils {

    private FilenameUtils() {
    }

    /**
     * The file name without its directories and its last extension: {@code "a/b/Foo.groovy"} gives {@code "Foo"}.
     */
    public static String getBaseName(String fileName) {
        return org.apache.commons.io.FilenameUtils.getBaseName(fileName);
    }
}
