/*
 * Builds a Spring MVC request mapping from handler objects handed in one at a time, not from the
 * application context. The constructor fixes one path prefix for every handler type. register
 * checks that an object's class is a controller, has Spring detect and map its annotated methods,
 * then logs how many were added and which carry a watched annotation. setWatchedAnnotations must
 * come before register, because only the set present at registration time is checked.
 */
package io.toro.martini.web;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The request mappings of one package's handler objects (e.g. Groovy classes with {@code @RequestMapping}),
 * all served under {@code /<apiBasePath>}. Unlike Spring's mapping it takes no handlers from the application
 * context: only the objects given to {@link #register(String, Object)} are mapped.
 */
class DynamicRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    private static final Logger logger = LoggerFactory.getLogger(DynamicRequestMappingHandlerMapping.class);

    private final String apiBasePath;
    /**
     * Stays empty until setWatchedAnnotations is called, which keeps the watched-annotation scan
     * in register switched off.
     */
    private Set<Class<? extends Annotation>> watchedAnnotations = Collections.emptySet();

    DynamicRequestMappingHandlerMapping(String apiBasePath) {
        this.apiBasePath = Objects.requireNonNull(apiBasePath, "apiBasePath is null");
        // The predicate accepts every handler type, so every mapping gets the prefix; with an
        // apiBasePath of api, a method mapped to /orders is served at /api/orders.
        setPathPrefixes(Collections.singletonMap("/" + apiBasePath, type -> true));
    }

    /**
     * The annotations (e.g. security annotations) whose handler methods are reported when registered.
     */
    void setWatchedAnnotations(Collection<Class<? extends Annotation>> watchedAnnotations) {
        // Copies into an insertion-ordered set, so later changes to the caller's collection have
        // no effect and duplicates collapse; a null collection throws NullPointerException.
        this.watchedAnnotations = new LinkedHashSet<>(watchedAnnotations);
    }

    /**
     * Maps the request handling methods of the given object, if its class is a handler ({@code @Controller} or
     * {@code @RequestMapping}); other objects, and null, are skipped.
     *
     * @param namespace the namespace of the file the object comes from, for the log
     */
    void register(String namespace, Object handler) {
        if (handler == null) return;
        // Unwraps a CGLIB-generated subclass to the user class, so the controller check sees the
        // declared type.
        Class<?> handlerType = ClassUtils.getUserClass(handler);
        if (!isHandler(handlerType)) return;

        // The size difference around detection is the number of mappings this object added; for
        // example, 5 before and 8 after logs 3.
        int before = getHandlerMethods().size();
        detectHandlerMethods(handler);
        logger.debug("Registered {} request mapping(s) of '{}' under '/{}'", getHandlerMethods().size() - before, namespace, apiBasePath);

        if (!watchedAnnotations.isEmpty()) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : getHandlerMethods().entrySet()) {
                HandlerMethod handlerMethod = entry.getValue();
                // Identity comparison limits the report to methods detected from this very object,
                // not ones left by earlier registrations.
                if (handlerMethod.getBean() == handler && isWatched(handlerMethod)) {
                    logger.debug("Request mapping '{}' of '{}' is secured by annotation", entry.getKey(), namespace);
                }
            }
        }
    }

    private boolean isWatched(HandlerMethod handlerMethod) {
        for (Class<? extends Annotation> annotation : watchedAnnotations) {
            // The method's own annotation or one on its class is enough; AnnotatedElementUtils
            // also finds the annotation when it is present as a meta-annotation.
            if (hasAnnotation(handlerMethod.getMethod(), annotation) || hasAnnotation(handlerMethod.getBeanType(), annotation)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnnotation(AnnotatedElement element, Class<? extends Annotation> annotation) {
        return AnnotatedElementUtils.hasAnnotation(element, annotation);
    }

    /**
     * Nothing is taken from the application context; handlers come through {@link #register(String, Object)}.
     */
    @Override
    protected void initHandlerMethods() {
    }
}
