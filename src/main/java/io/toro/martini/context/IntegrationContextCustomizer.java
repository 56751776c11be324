/*
 * Adds scripting context to an options map, but only when the internal language option starts with
 * "esb". It puts the GroovyMethods helper under "esb", defaults "preview" to false, and, if a
 * package name is given and that package is loaded, binds the package through
 * GroovyMethods.MartiniPackageSetter and stores its Groovy compiler engine in the map. It then
 * records the keys present as "self". destroyContext removes the binding, so each buildContext
 * should be paired with it.
 */
package io.toro.martini.context;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import io.toro.cde.core.processor.ContextCustomizer;
import io.toro.cde.core.processor.GroovyCompiler;
import io.toro.cde.core.processor.Options;
import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.GroovyFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageFunction;

import java.util.Map;

public class IntegrationContextCustomizer implements ContextCustomizer {

    private static final String KEY_PACKAGE_NAME = Options.internalKey("packageName");
    private static final String KEY_LANGUAGE = Options.internalKey("language");

    private final MartiniPackageProvider packageRepository;
    private final GroovyMethods groovyMethods;

    public IntegrationContextCustomizer(GroovyMethods groovyMethods,
                                        MartiniPackageProvider packageRepository) {
        this.groovyMethods = groovyMethods;
        this.packageRepository = packageRepository;
    }

    @Override
    public void buildContext(Map<String, Object> opts) {
        // Other languages leave the map untouched, with no "esb", "preview" or "self" entries.
        if (!contextRequired(opts)) {
            return;
        }

        opts.put("esb", groovyMethods);
        // A caller-supplied "preview" value is kept; only a missing key gets false.
        if (!opts.containsKey("preview")) {
            opts.put("preview", false);
        }
        buildContextInternal(opts);
        // The key set is copied before this put, so "self" lists itself only when the caller
        // already supplied that key.
        opts.put("self", ImmutableSet.copyOf(opts.keySet()));
    }

    protected boolean contextRequired(Map<String, Object> opts) {
        // A missing language becomes "", which fails the prefix test. A non-String value throws
        // ClassCastException at the cast.
        String language = Strings.nullToEmpty((String) opts.get(KEY_LANGUAGE));
        return language.startsWith("esb");
    }

    protected String resolvePackageName(Map<String, Object> opts) {
        return (String) opts.get(KEY_PACKAGE_NAME);
    }

    protected void buildContextInternal(Map<String, Object> opts) {
        String name = resolvePackageName(opts);
        if (name == null) {
            return;
        }

        // An unknown package and a package not in the loaded state both give null. Either way no
        // package is bound and no engine is added.
        MartiniPackage martiniPackage = packageRepository.getPackage(name)
                .filter(PackageFunction.loadedStatePredicate())
                .orElse(null);
        if (martiniPackage == null) {
            return;
        }
        GroovyMethods.MartiniPackageSetter.setPackage(martiniPackage);

        GroovyCompilerEngine compilerEngine = martiniPackage
                .getFeature(GroovyFeature.class)
                .getCompilerEngine();
        opts.put(GroovyCompiler.KEY_GROOVY_COMPILER_ENGINE, compilerEngine);
    }

    @Override
    public void destroyContext(Map<String, Object> context) {
        GroovyMethods.MartiniPackageSetter.removePackage();
    }
}
