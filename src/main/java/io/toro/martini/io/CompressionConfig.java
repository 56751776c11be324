/*
 * Holds an immutable list of compiled exclusion patterns, built through the Builder. A path is
 * excluded as soon as any one pattern matches the whole of it.
 */
package io.toro.martini.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What {@link FileCompressor} leaves out of an archive: files whose path, relative to the
 * compressed folder and '/'-separated, matches one of the exclusion patterns.
 */
public final class CompressionConfig {

    private final List<Pattern> exclusions;

    private CompressionConfig(List<Pattern> exclusions) {
        this.exclusions = Collections.unmodifiableList(exclusions);
    }

    /**
     * @param relativePath a path relative to the compressed folder, '/'-separated
     */
    public boolean isExcluded(String relativePath) {
        for (Pattern exclusion : exclusions) {
            // matches() needs the whole path to match, so "tmp" excludes only the path "tmp" and
            // not "tmp/a.txt"; "tmp(/.*)?" covers both.
            if (exclusion.matcher(relativePath).matches()) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {

        private final List<Pattern> exclusions = new ArrayList<>();

        /**
         * @param regex a regular expression matched against whole relative paths
         */
        public Builder filePatternExclusion(String regex) {
            // Compiling here makes an invalid regex fail while building, with
            // PatternSyntaxException.
            exclusions.add(Pattern.compile(regex));
            return this;
        }

        public CompressionConfig build() {
            // Copies the list so later builder calls do not change a built config; an empty
            // builder excludes nothing.
            return new CompressionConfig(new ArrayList<>(exclusions));
        }
    }
}
