/*
 * Builds, per package, a component whose start creates a Groovy compiler engine from the
 * provider's configuration and a class loader that forwards to whatever loader the package has at
 * call time. Start also gives the engine a source loader rooted at the path from the package
 * info's getServiceFile(), then stores the engine in the package's GroovyFeature. Stop and
 * rollback clear the engine and drop the feature once the extension module component has cleared
 * its part too. Every component the factory creates shares the one config provider.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyCompilerEngineImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Creates the component that gives a package its Groovy compiler engine (in its {@link GroovyFeature}).
 * The engine compiles against the package's current class loader (also after the loader is replaced on a
 * reload) and finds not yet compiled sources in the package's code folder.
 */
final class GroovyCompilerEngineComponentFactory implements PackageComponentFactory<GroovyCompilerEngineComponentFactory.GroovyCompilerEngineComponent> {

    private final GroovyCompilerEngineConfigProvider configProvider;

    GroovyCompilerEngineComponentFactory(GroovyCompilerEngineConfigProvider configProvider) {
        this.configProvider = Objects.requireNonNull(configProvider, "configProvider is null");
    }

    @Override
    public GroovyCompilerEngineComponent createComponent(MartiniPackage martiniPackage) {
        return new GroovyCompilerEngineComponent(martiniPackage, configProvider);
    }

    static final class GroovyCompilerEngineComponent extends PackageComponent {
        private static final String COMPONENT_NAME = "Groovy Compiler Engine";

        private final GroovyCompilerEngineConfigProvider configProvider;

        GroovyCompilerEngineComponent(MartiniPackage martiniPackage, GroovyCompilerEngineConfigProvider configProvider) {
            super(martiniPackage, COMPONENT_NAME);
            this.configProvider = configProvider;
        }

        @Override
        protected void startInternal() {
            MartiniPackage thePackage = getMartiniPackage();
            // get() is called on every start, so each start builds the engine from the
            // configuration the provider gives at that moment.
            GroovyCompilerEngineImpl engine = new GroovyCompilerEngineImpl(configProvider.get(),
                    new PackageClassLoader(thePackage));
            // The path is resolved once per start and captured by the source loader below, so a
            // later change to the package info is only seen after a restart.
            Path codeHome = thePackage.getInfo().getServiceFile().toPath();
            // The source loader gives a URL only for an existing regular file; a missing name or a
            // directory gives null. For example, "a/B.groovy" resolves to codeHome/a/B.groovy.
            engine.setSourceLoader(fileName -> {
                Path source = codeHome.resolve(fileName);
                try {
                    return Files.isRegularFile(source) ? source.toUri().toURL() : null;
                } catch (MalformedURLException e) {
                    return null;
                }
            });
            // of() adds the feature when the package has none yet, so this component and the
            // extension module component end up sharing one instance.
            GroovyFeature.of(thePackage).setCompilerEngine(engine);
        }

        @Override
        protected void stopInternal() {
            MartiniPackage thePackage = getMartiniPackage();
            // The engine must be cleared before removeIfEmpty, because that call removes the
            // feature only when both the engine and the extension methods are null.
            GroovyFeature.of(thePackage).setCompilerEngine(null);
            GroovyFeature.removeIfEmpty(thePackage);
        }

        @Override
        protected void internalRollback() {
            // Rollback may run after a start that failed before the engine was set; of() then adds
            // an empty feature, and removeIfEmpty removes it again.
            stopInternal();
        }
    }

    /**
     * Forwards to whatever class loader the package has at the time of the call.
     */
    private static final class PackageClassLoader extends ClassLoader {
        private final MartiniPackage thePackage;

        private PackageClassLoader(MartiniPackage thePackage) {
            // With a null parent, ClassLoader's own delegation finds nothing, so every lookup goes
            // through the overrides below.
            super(null);
            this.thePackage = thePackage;
        }

        private ClassLoader current() {
            ClassLoader loader = thePackage.getClassLoader();
            // Falls back to the loader of this factory class while the package has no loader of
            // its own.
            return loader != null ? loader : GroovyCompilerEngineComponentFactory.class.getClassLoader();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // The resolve flag is ignored. current() is read on every call, so once a package's
            // loader is replaced, later lookups go to the new loader.
            return current().loadClass(name);
        }

        @Override
        public URL getResource(String name) {
            return current().getResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return current().getResources(name);
        }
    }
}
