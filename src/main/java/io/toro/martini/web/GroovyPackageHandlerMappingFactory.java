/*
 * Specialises the base factory for compiled classes. Each package gets a
 * DynamicRequestMappingHandlerMapping rooted at apiBasePath, and each .class file under the
 * service directory is turned into an object by classInstanceProvider and registered under its
 * namespace. Files with other extensions are ignored. Every Throwable from creating or registering
 * one class is caught, so one bad class does not stop the rest of the package from being mapped.
 */
package io.toro.martini.web;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.security.annotation.ESBSecured;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.security.access.annotation.Secured;

final class GroovyPackageHandlerMappingFactory extends BasePackageHandlerMappingFactory<DynamicRequestMappingHandlerMapping> {

    private final static Logger logger = LoggerFactory.getLogger(GroovyPackageHandlerMappingFactory.class);
    /**
     * Matches only paths whose extension is exactly "class"; a path without an extension fails the
     * test.
     */
    private static final Predicate<PackagePath> IS_CLASS_FILE = p -> p.getExtension().filter(extension -> "class".equals(extension)).isPresent();

    private final String apiBasePath;
    private final BiFunction<MartiniPackage, PackagePath, Object> classInstanceProvider;

    GroovyPackageHandlerMappingFactory(String apiBasePath, BiFunction<MartiniPackage, PackagePath, Object> classInstanceProvider) {
        this.apiBasePath = apiBasePath;
        this.classInstanceProvider = classInstanceProvider;
    }

    @Override
    protected DynamicRequestMappingHandlerMapping doCreate(MartiniPackage martiniPackage) {
        DynamicRequestMappingHandlerMapping handlerMapping = new DynamicRequestMappingHandlerMapping(apiBasePath);
        handlerMapping.setInterceptors(getHandlerInterceptors(martiniPackage));

        // Lower order values sort first under OrderComparator, which PackageHandlerMappingProvider
        // uses on a package's mappings, so this mapping is consulted before those with a higher
        // order value.
        handlerMapping.setOrder(Ordered.LOWEST_PRECEDENCE - 20);
        // Security annotations the mapping is told to watch, standard Spring Secured and the
        // ESBSecured annotation.
        handlerMapping.setWatchedAnnotations(Arrays.asList(Secured.class, ESBSecured.class));

        return handlerMapping;
    }

    @Override
    protected void register(MartiniPackage martiniPackage, DynamicRequestMappingHandlerMapping handlerMapping, String namespace, PackagePath packagePath) {
        if (!IS_CLASS_FILE.test(packagePath)) return;

        try {
            Object instance = classInstanceProvider.apply(martiniPackage, packagePath);
            handlerMapping.register(namespace, instance);
        } catch (Throwable e) {
            // A failure whose cause is ClassNotFoundException (SpringInstanceProvider wraps it
            // that way) is skipped without logging; any other failure only logs its message and
            // continues.
            if (e.getCause() instanceof ClassNotFoundException) return;
            logger.warn("Unable to register '{}' from package '{}' because: {}", namespace, martiniPackage.getName(), e.getMessage());
        }
    }
}
