/*
 * Fixed granted authorities whose strings carry the ROLE_ prefix, so that a Spring RoleVoter with
 * its default prefix can match them.
 */
package io.toro.martini.security;

import org.springframework.security.core.GrantedAuthority;

/**
 * The fixed authorities of the runtime.
 * <ul>
 * <li>{@link #ESB}: a signed-in runtime user (and the OAuth client).</li>
 * <li>{@link #ECC}: a marketplace (console) user: may use the marketplace API and the management API, and passes
 * every access decision (see {@code MarketplaceUserVoter}).</li>
 * <li>{@link #ADMIN_REST}: an administrator of the management REST API.</li>
 * </ul>
 */
public enum ESBAuthorityType implements GrantedAuthority {

    ESB("ROLE_ESB"),
    ECC("ROLE_ECC"),
    ADMIN_REST("ROLE_ADMIN_REST");

    /**
     * getAuthority() returns this unchanged, so access rules must name these exact strings.
     */
    private final String authority;

    ESBAuthorityType(String authority) {
        this.authority = authority;
    }

    @Override
    public String getAuthority() {
        return authority;
    }
}
