/*
 * Picks a package's Spring bean files. It resolves the package's configuration folder, lists the
 * folder's direct entries and keeps regular files ending in .xml in any letter case. It then reads
 * the start of each file with a streaming XML reader, so only files whose root is a Spring beans
 * element count. Results are sorted by path, which keeps the load order stable. A missing folder
 * gives an empty list, and listing or parsing errors are logged and skipped rather than thrown.
 */
package io.toro.martini.spring;

import io.toro.martini.ipackage.MartiniPackage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the Spring files of a package: the XML files directly in its configuration folder whose root
 * element is Spring's {@code <beans>}.
 */
public class SpringFeatureConfigReader {

    private static final Logger logger = LoggerFactory.getLogger(SpringFeatureConfigReader.class);
    /**
     * Matched together with the local name beans, so a beans root in another namespace does not
     * count.
     */
    private static final String BEANS_NAMESPACE = "http://www.springframework.org/schema/beans";

    private final String configDirectory;
    private final XMLInputFactory inputFactory;

    /**
     * @param configDirectory the configuration folder, relative to a package's home (e.g. "conf")
     */
    public SpringFeatureConfigReader(String configDirectory) {
        this.configDirectory = Objects.requireNonNull(configDirectory, "configDirectory is null");
        this.inputFactory = XMLInputFactory.newInstance();
        // DTD support is off, so files are checked without processing a document type declaration.
        this.inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    }

    /**
     * @return the package's Spring files, sorted by name; empty when it has none
     */
    public List<Path> getConfigFiles(MartiniPackage thePackage) {
        Path folder = thePackage.getInfo().getHome().resolve(configDirectory).toPath();
        // A package without the folder has no Spring files, and this is not an error.
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        // Files.list holds a directory handle, so try-with-resources closes the stream. The
        // listing is not recursive, so subfolders are not searched.
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().toLowerCase().endsWith(".xml"))
                    .filter(this::isSpringFile)
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.warn("Could not list the Spring files of package '{}' in '{}'", thePackage.getName(), folder, e);
            return Collections.emptyList();
        }
    }

    public boolean hasConfigFiles(MartiniPackage thePackage) {
        // Lists and parses the folder again on each call.
        return !getConfigFiles(thePackage).isEmpty();
    }

    private boolean isSpringFile(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
            try {
                while (reader.hasNext()) {
                    // Only the first start element is inspected, and that is the root; the prolog
                    // and comments before it are skipped. A document with no element gives false.
                    if (reader.next() == XMLStreamReader.START_ELEMENT) {
                        return "beans".equals(reader.getLocalName()) && BEANS_NAMESPACE.equals(reader.getNamespaceURI());
                    }
                }
                return false;
            } finally {
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            logger.warn("'{}' is not a readable XML file, so it is not read as a Spring file", file, e);
            return false;
        }
    }
}
