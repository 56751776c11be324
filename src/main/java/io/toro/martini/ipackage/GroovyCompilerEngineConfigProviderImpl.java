/*
 * Supplies the Groovy CompilerConfiguration used to compile scripts, built either from a shared
 * static default or from a Groovy config script at compilerConfigFile. The static block builds
 * that default with star imports and four customizers, then applies withDefaults. get delegates to
 * getCompilerConfig, which caches the first config built. Only when reloading is enabled does it
 * rebuild the config whenever the file's last-modified time differs from the one recorded.
 * createCompilerConfig runs the config script against a fresh configuration and falls back to the
 * default on a missing file or any failure.
 */
package io.toro.martini.ipackage;

import com.google.common.collect.ImmutableMap;
import com.toro.annotation.customizer.GroovyDocumentedCompilationCustomizer;
import com.toro.annotation.customizer.SwaggerSpringCompilationCustomizer;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import io.toro.martini.GScript;
import io.toro.martini.ResolvedImportCustomizer;
import io.toro.martini.ipackage.fs.PathUtils;
import io.toro.martini.service.impl.groovy.compiler.ESBCompilerCustomizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GroovyCompilerEngineConfigProviderImpl implements GroovyCompilerEngineConfigProvider {

    private static final Logger logger = LoggerFactory.getLogger(GroovyCompilerEngineConfigProviderImpl.class);

    /**
     * Shared by every instance and handed out whenever no file-based config can be built, so any
     * change made to this object is seen by all callers.
     */
    private static final CompilerConfiguration defaultConfig = new CompilerConfiguration();
    /**
     * Holds the most recently built config; null until the first get call.
     */
    private final AtomicReference<CompilerConfiguration> cachedConfig = new AtomicReference<>();
    private final Path compilerConfigFile;

    /**
     * Applied to every config through withDefaults as the Groovy compiler's optimization options.
     */
    private static final Map<String, Boolean> optimization = ImmutableMap.of(
            "asmResolving", false,
            "classLoaderResolving", true
    );

    /**
     * Last-modified time seen for the config file; it stays null after the first call, so the
     * first reload check always rebuilds.
     */
    private FileTime lastModified;
    private boolean reloadCompilerConfigIfModified = false;

    static {

        ResolvedImportCustomizer importCustomizer = new ResolvedImportCustomizer();
        importCustomizer.addStarImports("io.toro.martini.service.annotation",
                "io.toro.martini.api",
                "io.toro.martini.tracker.model",
                "groovyx.net.http",
                "groovy.json",
                "wslite.soap",
                "javax.validation",
                "javax.validation.constraints",
                "io.swagger.annotations",
                "org.springframework.web.bind.annotation",
                "org.springframework.security.access.annotation",
                "javax.xml.bind.annotation",
                "io.toro.martini.util",
                "io.toro.gloop",
                "io.toro.gloop.engine",
                "io.toro.gloop.object",
                "io.toro.gloop.object.property",
                "io.toro.gloop.exception",
                "io.toro.gloop.annotation"
        );

        defaultConfig.addCompilationCustomizers(importCustomizer);
        defaultConfig.addCompilationCustomizers(new GroovyDocumentedCompilationCustomizer());
        defaultConfig.addCompilationCustomizers(new SwaggerSpringCompilationCustomizer());
        defaultConfig.addCompilationCustomizers(new ESBCompilerCustomizer());

        // withDefaults sets no script base class, so here eagerlyResolveScriptBaseClassNode imports
        // nothing. A compiler config script may set a script base class, which is then imported
        // (see createCompilerConfig).
        withDefaults(defaultConfig);
        eagerlyResolveScriptBaseClassNode(defaultConfig);
    }


    GroovyCompilerEngineConfigProviderImpl(Path compilerConfigFile) {
        this.compilerConfigFile = compilerConfigFile;
    }

    /**
     * While false, get keeps returning the first cached config even if the file changes
     * afterwards.
     */
    void setReloadCompilerConfigIfModified(boolean reloadCompilerConfigIfModified) {
        this.reloadCompilerConfigIfModified = reloadCompilerConfigIfModified;
    }

    @Override
    public CompilerConfiguration get() {
        return getCompilerConfig();
    }

    private CompilerConfiguration getCompilerConfig() {

        // Only the first call stores a config here; every later call falls through to the reload
        // logic below.
        if (cachedConfig.compareAndSet(null, createCompilerConfig())) {
            return cachedConfig.get(); // first call, no config has been cached
        }

        if (!reloadCompilerConfigIfModified) {
            // skip file change check if reloading is disabled.
            return cachedConfig.get();
        }

        try {
            FileTime latestLastModified = java.nio.file.Files.getLastModifiedTime(compilerConfigFile);
            // Any difference in time, earlier or later, counts as a change. For example, with
            // lastModified still null after the first call, the next checked call rebuilds once
            // and records the time, and later calls return the cache until the file's timestamp
            // moves.
            if (this.lastModified == null || this.lastModified.compareTo(latestLastModified) != 0) {
                this.lastModified = latestLastModified;
                return cachedConfig.updateAndGet(c -> createCompilerConfig()); //updated cached config
            } else {
                return cachedConfig.get();
            }
        } catch (IOException e) {
            // When the timestamp can't be read, the cache is left as it is and the shared default
            // is returned for this call only.
            logger.warn("Failed to get the metadata of Groovy compiler configuration file '{}'", compilerConfigFile, e);
            return defaultConfig;
        }
    }

    private CompilerConfiguration createCompilerConfig() {

        // A missing file yields the shared default, which carries the star imports and customizers
        // from the static block.
        if (!Files.exists(compilerConfigFile)) {
            return defaultConfig;
        }

        try {

            GroovyCodeSource configCodeSource = new GroovyCodeSource(PathUtils.toURL(compilerConfigFile));
            Class compilerConfigClass = new GroovyClassLoader().parseClass(configCodeSource);
            // The fresh config gets only the flags from withDefaults, not the default star imports
            // or customizers; the script sees it as the binding variable configuration and may add
            // its own.
            CompilerConfiguration config = withDefaults(new CompilerConfiguration());
            Binding binding = new Binding();
            binding.setVariable("configuration", config);
            GScript.of(compilerConfigClass).run(binding);
            // Runs after the script so that a script base class the script sets is imported.
            eagerlyResolveScriptBaseClassNode(config);
            return config;

        } catch (Throwable e) {
            // Because Throwable is caught, any parse or script error, not only IO, falls back to
            // the shared default.
            logger.warn("Failed to parse the Groovy compiler configuration file '{}'", compilerConfigFile, e);
            return defaultConfig;
        }

    }


    /**
     * Adds the script base class to the imports of the first customizer of type ResolvedImportCustomizer,
     * or to a newly added ResolvedImportCustomizer if there is none.
     * @param config to resolve
     */
    private static void eagerlyResolveScriptBaseClassNode(CompilerConfiguration config) {

        // With no script base class, neither branch below changes config.
        boolean hasScriptBaseClass = config.getScriptBaseClass() != null;

        //Reuse an existing import customizer for the script base class, if any
        for (CompilationCustomizer c : config.getCompilationCustomizers()) {
            if (c instanceof ResolvedImportCustomizer && hasScriptBaseClass) {
                ((ResolvedImportCustomizer) c).addImportWithoutAlias(config.getScriptBaseClass());
                return;
            }
        }

        if (hasScriptBaseClass) {
            ResolvedImportCustomizer importCustomizer = new ResolvedImportCustomizer();
            importCustomizer.addImportWithoutAlias(config.getScriptBaseClass());
            config.addCompilationCustomizers(importCustomizer);
        }
    }

    private static CompilerConfiguration withDefaults(CompilerConfiguration baseConfig) {
        // Mutates and returns the same instance, so it serves both the static default and freshly
        // created configs.
        baseConfig.setDebug(true);
        baseConfig.setParameters(true);
        baseConfig.setVerbose(true);
        baseConfig.setRecompileGroovySource(true);
        baseConfig.setOptimizationOptions(optimization);
        return baseConfig;
    }

}
