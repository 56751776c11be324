/*
 * Holds the descriptor file name and a properties-folder pattern as constants; the private
 * constructor prevents instances. As a whole-string match, the pattern accepts "conf/properties"
 * and "conf/properties/a.properties" but not "conf/propertiesX".
 */
package io.toro.martini.ipackage.fs;

/**
 * Names shared by the package file system and its users.
 */
public final class PackageFileSystemConstant {

    /**
     * The package descriptor, relative to the package folder.
     */
    public static final String PACKAGE_DESCRIPTOR_FILE = "package.xml";

    /**
     * Regular expression matched against a file's path relative to the package folder
     * ('/'-separated): the package's properties folder {@code conf/properties} and everything in it.
     */
    public static final String PACKAGE_PROPERTIES_FOLDER_EXCLUSION = "conf/properties(/.*)?";

    private PackageFileSystemConstant() {
    }
}
