/*
 * Builds one HandlerMapping per Martini package by walking the package's service directory and
 * handing each regular file to a subclass. create is a template method: it binds the package to
 * GroovyMethods.MartiniPackageSetter, asks doCreate for an empty mapping, and runs that mapping
 * through the Spring context's bean initialization. It then calls register once per file, passing
 * a namespace derived from the file's path. The package binding is removed in a finally block, so
 * it is cleared even when creation throws. Subclasses build their interceptor chain through
 * getHandlerInterceptors, which merges per-package factories with the shared interceptors.
 */
package io.toro.martini.web;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.util.NamespaceUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

public abstract class BasePackageHandlerMappingFactory<T extends HandlerMapping> implements PackageHandlerMappingFactory, ApplicationContextAware {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private ApplicationContext applicationContext;
    private HandlerInterceptor[] handlerInterceptors;
    /**
     * Per-package interceptor factories; when this is null or empty, getHandlerInterceptors
     * returns handlerInterceptors unchanged.
     */
    private PackageHandlerInterceptorFactory[] packageHandlerInterceptorFactories;

    public void setHandlerInterceptors(HandlerInterceptor... handlerInterceptors) {
        this.handlerInterceptors = handlerInterceptors;
    }

    public void setPackageHandlerInterceptorFactories(PackageHandlerInterceptorFactory... packageHandlerInterceptorFactories) {
        this.packageHandlerInterceptorFactories = packageHandlerInterceptorFactories;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Creates a {@link HandlerMapping} for a given {@link MartiniPackage} instance.
     *
     * @param martiniPackage the package for which to create the HandlerMapping
     * @return A HandlerMapping implementation
     */
    @Override
    public final HandlerMapping create(MartiniPackage martiniPackage) {
        try {
            // Set before doCreate and the file walk so that code they trigger can see this
            // package; the finally block below undoes it.
            GroovyMethods.MartiniPackageSetter.setPackage(martiniPackage);

            T handlerMapping = doCreate(martiniPackage);
            // Applies the container's initialization callbacks to the new mapping with a null bean
            // name; setApplicationContext must have been called first, or applicationContext is
            // still null here.
            applicationContext.getAutowireCapableBeanFactory().initializeBean(handlerMapping, null);

            PackagePath codeHome = martiniPackage.getInfo().getServiceFile();
            // try-with-resources closes the stream returned by walk once every file has been
            // registered.
            try (Stream<PackagePath> files = filesFrom(codeHome)) {
                // Directories are skipped, so only regular files reach register, in the order the
                // walk yields them.
                files.filter(p -> PackagePath.isRegularFile(p))
                        .forEach(p -> {
                            String namespace = NamespaceUtils.from(p);
                            register(martiniPackage, handlerMapping, namespace, p);
                        });
            }

            return handlerMapping;
        } finally {
            GroovyMethods.MartiniPackageSetter.removePackage();
        }
    }

    protected abstract T doCreate(MartiniPackage martiniPackage);
    protected abstract void register(MartiniPackage martiniPackage, T handlerMapping, String namespace, PackagePath packagePath);


    private Stream<PackagePath> filesFrom(PackagePath codeHome) {
        // A missing or non-directory service path yields no files, so the mapping is returned with
        // nothing registered.
        if (!PackagePath.isDirectory(codeHome)) return Stream.empty();

        try {
            return codeHome.walk();
        } catch (IOException e) {
            // An untraversable directory is logged and treated as empty, so package creation does
            // not fail.
            logger.warn("Could not traverse '{}' due to exception", codeHome, e);
            return Stream.empty();
        }
    }

    /**
     * Result order is each package factory's interceptor first, in array order, then the shared
     * handlerInterceptors. For example, factories [F1] and shared [A, B] give [F1(pkg), A, B].
     * With no factories, the shared array itself is returned, and that may be null.
     */
    protected HandlerInterceptor[] getHandlerInterceptors(MartiniPackage martiniPackage) {
        if (packageHandlerInterceptorFactories == null || packageHandlerInterceptorFactories.length == 0) return handlerInterceptors;

        List<HandlerInterceptor> interceptors = new LinkedList<>();
        for (PackageHandlerInterceptorFactory packageHandlerInterceptorFactory: packageHandlerInterceptorFactories) {
            interceptors.add(packageHandlerInterceptorFactory.create(martiniPackage));
        }

        if (handlerInterceptors != null) {
            interceptors.addAll(Arrays.asList(handlerInterceptors));
        }

        return interceptors.toArray(new HandlerInterceptor[0]);
    }
}
