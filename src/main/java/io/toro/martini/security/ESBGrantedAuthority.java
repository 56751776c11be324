/*
 * Builds a user or group authority from a RoleType and a name. Equality rests on both, so the same
 * user or group compares equal however many times it is created.
 */
package io.toro.martini.security;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;

/**
 * The authority that names a user or one of the user's groups: the {@link RoleType} prefix followed by the name,
 * e.g. {@code USER_admin} or {@code GROUP_developers}. Access rules list users and groups in the same form, and
 * a {@code RoleVoter} with the same prefix matches them.
 */
public final class ESBGrantedAuthority implements GrantedAuthority {

    private static final long serialVersionUID = 1L;

    public enum RoleType {
        ESB_USER("USER_"),
        ESB_GROUP("GROUP_");

        private final String prefix;

        RoleType(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private final RoleType type;
    private final String name;

    public ESBGrantedAuthority(RoleType type, String name) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public RoleType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAuthority() {
        // Computed on each call: ESB_GROUP with the name developers gives GROUP_developers.
        return type.getPrefix() + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ESBGrantedAuthority)) return false;
        ESBGrantedAuthority that = (ESBGrantedAuthority) o;
        // Because the two prefixes differ, equal objects always have equal authority strings. An
        // authority of another class with the same string is not equal to this one.
        return type == that.type && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal authorities hash alike in sets of
        // authorities.
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return getAuthority();
    }
}
