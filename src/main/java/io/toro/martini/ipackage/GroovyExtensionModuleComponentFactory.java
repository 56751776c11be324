/*
 * Builds, per package, a component that on start scans a class loader for Groovy extension modules
 * and stores their meta methods in the package's GroovyFeature, grouped by the class each method
 * extends. Stop and rollback set that map back to null and remove the feature once the compiler
 * engine is gone too. The scan runs only in startInternal, so a class loader replaced later is
 * seen only after the component starts again.
 */
package io.toro.martini.ipackage;

import groovy.lang.MetaMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.runtime.m12n.ExtensionModuleScanner;

/**
 * Creates the component that collects the Groovy extension module methods visible to a package's class
 * loader (its own and those of the libraries it sees) into the package's {@link GroovyFeature}.
 */
final class GroovyExtensionModuleComponentFactory implements PackageComponentFactory<GroovyExtensionModuleComponentFactory.GroovyExtensionModuleComponent> {

    @Override
    public GroovyExtensionModuleComponent createComponent(MartiniPackage martiniPackage) {
        return new GroovyExtensionModuleComponent(martiniPackage);
    }

    static final class GroovyExtensionModuleComponent extends PackageComponent {
        private static final String COMPONENT_NAME = "Groovy Extension Modules";

        GroovyExtensionModuleComponent(MartiniPackage martiniPackage) {
            super(martiniPackage, COMPONENT_NAME);
        }

        @Override
        protected void startInternal() {
            MartiniPackage thePackage = getMartiniPackage();
            // When the package has no loader yet, this factory class's own loader is scanned
            // instead.
            ClassLoader classLoader = thePackage.getClassLoader() != null
                    ? thePackage.getClassLoader()
                    : GroovyExtensionModuleComponentFactory.class.getClassLoader();

            // keyed by the extended class
            Map<CachedClass, List<MetaMethod>> methods = new LinkedHashMap<>();
            // The scanner calls this callback once for each module it finds, and
            // scanClasspathModules() is what starts the scan.
            new ExtensionModuleScanner(module -> {
                logger.debug("Found Groovy extension module '{}' {}", module.getName(), module.getVersion());
                for (MetaMethod method : module.getMetaMethods()) {
                    // Methods are grouped under their declaring class. The LinkedHashMap keeps
                    // classes in the order they were first seen, and when two modules both extend
                    // String, their methods go into one list in scan order.
                    methods.computeIfAbsent(method.getDeclaringClass(), c -> new ArrayList<>()).add(method);
                }
            }, classLoader).scanClasspathModules();

            // The outer map is handed over as a read-only view.
            GroovyFeature.of(thePackage).setExtensionModuleMethods(Collections.unmodifiableMap(methods));
        }

        @Override
        protected void stopInternal() {
            MartiniPackage thePackage = getMartiniPackage();
            // This must be null rather than an empty map, because isEmpty() checks for null and
            // only then can removeIfEmpty drop the feature.
            GroovyFeature.of(thePackage).setExtensionModuleMethods(null);
            GroovyFeature.removeIfEmpty(thePackage);
        }

        @Override
        protected void internalRollback() {
            stopInternal();
        }
    }
}
