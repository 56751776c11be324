/*
 * Turns the saved access control of a service container into Spring Security config attributes. It
 * makes one attribute per user and per group, each with its configured prefix, and adds the given
 * authority last. A container whose access control is missing, or lists no users or groups, yields
 * null instead.
 */
package io.toro.martini.invoker;

import io.toro.martini.invocation.AccessControl;
import io.toro.martini.security.ESBAuthorityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;

/**
 * The access rules of a service group, from the access control saved for it (under {@code <type>:<name>}): when
 * it names users or groups, only those (with the user or group prefix) and holders of the given authority may
 * invoke the group's services; without saved users or groups anyone may.
 */
public class ServiceSecurityMetadataSource implements SecurityMetadataSource {

    private final ServicePermissionRepository permissionRepository;
    private final ESBAuthorityType authority;
    /**
     * Both prefixes default to empty, so a user or group name becomes its attribute unchanged
     * until a setter gives a prefix; a null prefix is rejected.
     */
    private String userConfigPrefix = "";
    private String groupConfigPrefix = "";

    public ServiceSecurityMetadataSource(ServicePermissionRepository permissionRepository, ESBAuthorityType authority) {
        this.permissionRepository = Objects.requireNonNull(permissionRepository, "permissionRepository is null");
        this.authority = Objects.requireNonNull(authority, "authority is null");
    }

    public void setUserConfigPrefix(String userConfigPrefix) {
        this.userConfigPrefix = Objects.requireNonNull(userConfigPrefix, "userConfigPrefix is null");
    }

    public void setGroupConfigPrefix(String groupConfigPrefix) {
        this.groupConfigPrefix = Objects.requireNonNull(groupConfigPrefix, "groupConfigPrefix is null");
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) {
        ServiceContainer container = (ServiceContainer) object;
        // The repository key joins type and name with a colon; for example, type "flow" and name
        // "orders" look up "flow:orders".
        AccessControl accessControl = permissionRepository.findByName(container.type() + ":" + container.name());
        // No saved access control means no attributes at all for the container.
        if (accessControl == null) {
            return null;
        }
        List<ConfigAttribute> attributes = new ArrayList<>();
        for (String user : accessControl.getUsers()) {
            attributes.add(new SecurityConfig(userConfigPrefix + user));
        }
        for (String group : accessControl.getGroups()) {
            attributes.add(new SecurityConfig(groupConfigPrefix + group));
        }
        // An access control that names neither users nor groups is treated like none, so the
        // authority is never returned on its own.
        if (attributes.isEmpty()) {
            return null;
        }
        // Appended after all users and groups, and only when at least one of them is present.
        attributes.add(new SecurityConfig(authority.getAuthority()));
        return attributes;
    }

    /**
     * Access controls change at run time, so there is no complete list in advance.
     */
    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Also accepts subclasses of ServiceContainer, matching the cast in getAttributes.
        return ServiceContainer.class.isAssignableFrom(clazz);
    }
}
