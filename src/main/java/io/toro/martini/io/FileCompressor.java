/*
 * Static helpers stream the tree of each folder into one ZipOutputStream wrapped around the
 * caller's stream, writing entries in sorted path order. Each path is checked against the config
 * on its own, so excluding a folder still leaves its contents in unless they match too.
 */
package io.toro.martini.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes folders as zip archives. Each folder becomes a top-level entry of the archive named after
 * it, holding its files and sub-folders except those the {@link CompressionConfig} excludes. The
 * output stream is finished but not closed.
 */
public final class FileCompressor {

    private FileCompressor() {
    }

    public static void compress(Path folder, OutputStream outputStream, CompressionConfig config) throws IOException {
        compress(Collections.singletonList(folder), outputStream, config);
    }

    public static void compress(Collection<Path> folders, OutputStream outputStream, CompressionConfig config)
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream(outputStream);
        for (Path folder : folders) {
            String root = folder.getFileName().toString();
            // The root folder entry is written even when every child is excluded.
            zip.putNextEntry(new ZipEntry(root + "/"));
            zip.closeEntry();

            List<Path> paths;
            try (Stream<Path> walk = Files.walk(folder)) {
                // The walk is collected and closed before any writing; sorting puts each folder
                // ahead of its contents.
                paths = walk.filter(p -> !p.equals(folder)).sorted().collect(Collectors.toList());
            }
            for (Path path : paths) {
                // Windows separators become '/', as zip entry names and the exclusion patterns
                // expect.
                String relative = folder.relativize(path).toString().replace('\\', '/');
                if (config.isExcluded(relative)) {
                    // Skipping a folder entry does not skip the files beneath it; each is tested
                    // on its own path.
                    continue;
                }
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(root + "/" + relative + "/"));
                    zip.closeEntry();
                } else {
                    zip.putNextEntry(new ZipEntry(root + "/" + relative));
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
        }
        // finish writes the zip's central directory without closing the caller's stream.
        zip.finish();
        zip.flush();
    }
}
