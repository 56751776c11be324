/*
 * Gives Spring Security the access rules of a handler method by reading its annotations on every
 * call. getAttributes looks at the method first and falls back to the class only when the method
 * yields nothing. attributesOf turns the annotation it finds into config attributes, using the
 * prefixes and default authority fixed at construction.
 */
package io.toro.martini.web;

import io.toro.martini.security.ESBAuthorityType;
import io.toro.martini.security.annotation.ESBSecured;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.method.HandlerMethod;

/**
 * The access rules of a package's request-mapping handler method, read from its annotations (the method's, else its
 * class's): {@link Secured} gives its values as they are; {@link ESBSecured} gives each user and group with the
 * user or group prefix, or, when it names neither, the default authority (any signed-in user). A method without
 * either annotation has no rules (anyone may call it).
 */
public class MartiniAnnotationSecurityMetadataSource implements SecurityMetadataSource {

    private final String userPrefix;
    private final String groupPrefix;
    private final ESBAuthorityType defaultAuthority;

    public MartiniAnnotationSecurityMetadataSource(String userPrefix, String groupPrefix, ESBAuthorityType defaultAuthority) {
        this.userPrefix = Objects.requireNonNull(userPrefix, "userPrefix is null");
        this.groupPrefix = Objects.requireNonNull(groupPrefix, "groupPrefix is null");
        this.defaultAuthority = Objects.requireNonNull(defaultAuthority, "defaultAuthority is null");
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) {
        // Unchecked cast: any object other than a HandlerMethod throws ClassCastException, which
        // supports is there to prevent.
        HandlerMethod handlerMethod = (HandlerMethod) object;
        Collection<ConfigAttribute> attributes = attributesOf(handlerMethod.getMethod());
        // A method-level annotation replaces the class-level one completely; rules from the two
        // levels are never merged.
        return attributes != null ? attributes : attributesOf(handlerMethod.getBeanType());
    }

    private Collection<ConfigAttribute> attributesOf(AnnotatedElement element) {
        Secured secured = AnnotatedElementUtils.findMergedAnnotation(element, Secured.class);
        // Secured wins when an element carries both annotations, and ESBSecured is then ignored.
        if (secured != null) {
            return SecurityConfig.createList(secured.value());
        }
        ESBSecured esbSecured = AnnotatedElementUtils.findMergedAnnotation(element, ESBSecured.class);
        if (esbSecured == null) {
            // Returns null rather than an empty list to signal that no annotation was found; that
            // null is what lets getAttributes fall back to the class.
            return null;
        }
        List<ConfigAttribute> attributes = new ArrayList<>();
        for (String user : esbSecured.users()) {
            // Users come first, then groups; for example, with a group prefix of G_, a group named
            // ops becomes the authority G_ops, and users get the user prefix the same way.
            attributes.add(new SecurityConfig(userPrefix + user));
        }
        for (String group : esbSecured.groups()) {
            attributes.add(new SecurityConfig(groupPrefix + group));
        }
        if (attributes.isEmpty()) {
            // Reached only when both users and groups are empty, so a bare ESBSecured still
            // requires the default authority.
            attributes.add(new SecurityConfig(defaultAuthority.getAuthority()));
        }
        return attributes;
    }

    /**
     * The rules are read per handler method when it is called, so there is no complete list in advance.
     */
    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Subclasses of HandlerMethod are accepted too.
        return HandlerMethod.class.isAssignableFrom(clazz);
    }
}
