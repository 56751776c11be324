/*
 * Builds the client settings by layering fixed paths, documentation and support link maps read
 * from system properties, and build details over the inherited settings. It also lists endpoint
 * names and collects compiler metadata from the inherited compiler manager, sorted by the
 * inherited comparator.
 */
package io.toro.cde.core.settings;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.toro.cde.annotation.CompilerMetadata;
import io.toro.common.util.Build;
import io.toro.martini.processor.ContextAwareCompiler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceAwareSettingsRepository extends SettingsRepository {

    private static final Logger logger = LoggerFactory.getLogger(MarketplaceAwareSettingsRepository.class);

    @Override
    public Settings get() {
        // The documentation and support maps are parsed again on every call, so a changed system
        // property shows up on the next get().
        return super.get()
                .toBuilder()
                .websocketBasePath("/esbws")
                .entry("martiniBasePath", "/")
                .entry("documentationPaths", getDocsUrl())
                .entry("supportPortalPaths", getSupportUrl())
                .entry("loginUrl", "/esb/login")
                .entry("logoutUrl", "/esb/logout")
                .entry("build", ImmutableMap.of(
                        "name", Build.getName(),
                        "version", Build.getVersion(),
                        "timestamp", Build.getTimestamp()
                ))
                .build();
    }

    protected Collection<String> getEndpoints() {
        return ImmutableSet.of(
                "marketplace",
                "activities",
                "preference",
                "project",
                "page",
                "script",
                "widget",
                "notes"
        );
    }

    protected List<CompilerMetadata> getCompilerMetadata() {
        // With no compiler manager the result is an empty immutable list; otherwise it is a
        // mutable, sorted list.
        if (this.compilerManager == null) {
            return ImmutableList.of();
        }
        final List<CompilerMetadata> metadata = new LinkedList<>();
        for (io.toro.cde.core.processor.Compiler compiler : this.compilerManager.getCompilers()) {
            CompilerMetadata annotation = compiler.getClass().getAnnotation(CompilerMetadata.class);
            // A compiler class without the annotation may be a context-aware wrapper, in which
            // case its delegate's metadata is used instead.
            if (annotation == null && compiler instanceof ContextAwareCompiler) {
                final ContextAwareCompiler cac = ContextAwareCompiler.class.cast(compiler);
                annotation = cac.getDelegateCompilerMetadata();
            }
            // A compiler with no metadata from either source is logged and left out of the result.
            if (annotation == null) {
                logger.warn("Annotate your compiler '{}' with @CompilerMetadata to reflect it in settings API",
                        compiler.getClass().getSimpleName());
                continue;
            }
            metadata.add(annotation);
        }
        metadata.sort(compilerMetadataComparator);
        return metadata;
    }

    /**
     * Parses name=url pairs split on semicolons, e.g. "a=x;b=y" gives {a: x, b: y}; without the
     * property the default gives a single "martini" entry. Guava's map splitter throws
     * IllegalArgumentException unless each entry holds exactly one "=", and also on a repeated
     * key.
     */
    private Map<String, String> getDocsUrl() {
        final String docsUrl = System.getProperty("io.toro.martini.docsUrl", "martini=https://docs.vendor.example/product-docs");
        return Splitter.on(";").withKeyValueSeparator("=").split(docsUrl);
    }

    private Map<String, String> getSupportUrl() {
        // Same format and failure rules as the documentation map, read from its own property.
        final String supportUrl = System.getProperty("io.toro.martini.supportUrl", "martini=https://search.vendor.example");
        return Splitter.on(";").withKeyValueSeparator("=").split(supportUrl);
    }
}
