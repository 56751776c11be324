/*
 * Holds a package's Groovy compiler engine and extension method map in one feature object, which
 * two components fill and empty independently. of() finds the feature or attaches a new one, and
 * removeIfEmpty() detaches it once both fields are null. Both are synchronized on the class, so a
 * find-or-add cannot interleave with a removal. Readers get FeatureNotSupported for a missing
 * engine but an empty map for missing extension methods.
 */
package io.toro.martini.ipackage;

import groovy.lang.MetaMethod;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ipackage.exception.FeatureNotSupported;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.codehaus.groovy.reflection.CachedClass;

/**
 * The Groovy side of a package: its compiler engine (set by the compiler engine component) and the
 * Groovy extension module methods visible to its class loader (set by the extension module component).
 * Both components share the one feature instance of a package.
 */
public final class GroovyFeature implements Feature {

    private final MartiniPackage owningPackage;
    /**
     * Both fields are volatile, so a value set by a component's start is visible to threads
     * reading through the getters without a lock.
     */
    private volatile GroovyCompilerEngine compilerEngine;
    private volatile Map<CachedClass, List<MetaMethod>> extensionModuleMethods;

    GroovyFeature(MartiniPackage owningPackage) {
        this.owningPackage = Objects.requireNonNull(owningPackage, "owningPackage is null");
    }

    @Override
    public MartiniPackage getOwningPackage() {
        return owningPackage;
    }

    /**
     * @return the package's compiler engine
     * @throws FeatureNotSupported when the package has no compiler engine (e.g. the core package)
     */
    public GroovyCompilerEngine getCompilerEngine() {
        // The field is read once into a local, so a concurrent clear between the null check and
        // the return cannot make this return null.
        GroovyCompilerEngine engine = compilerEngine;
        if (engine == null) {
            throw new FeatureNotSupported("Martini Package [" + owningPackage.getName() + "] has no Groovy compiler engine");
        }
        return engine;
    }

    /**
     * @return the extension methods keyed by the class they extend; empty when none were collected
     */
    public Map<CachedClass, List<MetaMethod>> getExtensionModuleMethods() {
        Map<CachedClass, List<MetaMethod>> methods = extensionModuleMethods;
        // Null means never set or already cleared, and either way callers get an empty map.
        return methods == null ? Collections.emptyMap() : methods;
    }

    void setCompilerEngine(GroovyCompilerEngine compilerEngine) {
        this.compilerEngine = compilerEngine;
    }

    void setExtensionModuleMethods(Map<CachedClass, List<MetaMethod>> extensionModuleMethods) {
        this.extensionModuleMethods = extensionModuleMethods;
    }

    /**
     * @return true when neither component has left anything in this feature
     */
    boolean isEmpty() {
        // Only removeIfEmpty calls this, while it holds the class lock.
        return compilerEngine == null && extensionModuleMethods == null;
    }

    /**
     * Returns the package's feature, adding a new one when it has none yet.
     */
    static synchronized GroovyFeature of(MartiniPackage thePackage) {
        try {
            // getFeature throws FeatureNotSupported when the package has no such feature, and the
            // catch block is the add path.
            return thePackage.getFeature(GroovyFeature.class);
        } catch (FeatureNotSupported e) {
            // The class lock ensures two components starting together for one package share a
            // single instance instead of each adding its own.
            GroovyFeature feature = new GroovyFeature(thePackage);
            thePackage.addFeature(feature);
            return feature;
        }
    }

    /**
     * Removes the package's feature once both components have cleared their part.
     */
    static synchronized void removeIfEmpty(MartiniPackage thePackage) {
        try {
            if (thePackage.getFeature(GroovyFeature.class).isEmpty()) {
                thePackage.removeFeature(GroovyFeature.class);
            }
        } catch (FeatureNotSupported e) {
            // nothing to remove
        }
    }
}
