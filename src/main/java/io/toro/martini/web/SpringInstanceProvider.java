/*
 * Turns a compiled class file inside a package into an object. It reads the class name from the
 * file's bytecode metadata, loads the class through the package's class loader, and prefers an
 * existing bean of that type from the package's Spring context. If there is not exactly one such
 * bean, it instantiates the class with its no-arg constructor and runs the context's bean
 * initialization on it. Groovy closure classes, anonymous classes and member classes yield null
 * instead of an instance.
 */
package io.toro.martini.web;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.spring.SpringFeature;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.codehaus.groovy.runtime.GeneratedClosure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.core.io.PathResource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

final class SpringInstanceProvider implements BiFunction<MartiniPackage, PackagePath, Object> {
    private static final Logger logger = LoggerFactory.getLogger(SpringInstanceProvider.class);

    private final Function<MartiniPackage, MetadataReaderFactory> readerFactory;

    SpringInstanceProvider(Function<MartiniPackage, MetadataReaderFactory> readerFactory) {
        this.readerFactory = readerFactory;
    }

    @Override
    public Object apply(MartiniPackage martiniPackage, PackagePath path) {
        // Requires the package to have a SpringFeature with a context; this lookup happens before
        // the file is read.
        AutowireCapableBeanFactory factory = martiniPackage.getFeature(SpringFeature.class).getSpringContext()
                .getAutowireCapableBeanFactory();

        String className = null;
        try {
            // The class name comes from the file's metadata, not from its path, and is read with a
            // reader factory built for this package.
            MetadataReader reader = this.readerFactory.apply(martiniPackage).getMetadataReader(new PathResource(path.toPath()));
            className = reader.getClassMetadata().getClassName();
            Class<?> clazz = martiniPackage.getClassLoader().loadClass(className);

            // Closure, anonymous and nested member classes return null rather than an object.
            if (GeneratedClosure.class.isAssignableFrom(clazz) || clazz.isAnonymousClass() || clazz.isMemberClass()) return null;

            Object instance = null;
            try {
                // A unique bean of the type is returned as is; zero or several matching beans fall
                // through to creating a new instance, with a debug log.
                instance = factory.getBean(clazz);
                if (instance != null) return instance;
            } catch (NoUniqueBeanDefinitionException e) {
                logger.debug("There are multiple beans of type '{}' in package '{}'. So an instance is created instead", clazz, martiniPackage.getName());
            } catch (NoSuchBeanDefinitionException e) {
                logger.debug("No bean registered for class '{}' in package '{}'. So an instance is created instead", clazz, martiniPackage.getName());
            }

            // Needs an accessible no-arg constructor; initializeBean then applies the context's
            // initialization callbacks and post-processors, with a null bean name.
            instance = clazz.newInstance();
            instance = factory.initializeBean(instance, null);

            return instance;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("The class '" + className + "' is not available in the class path", e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
