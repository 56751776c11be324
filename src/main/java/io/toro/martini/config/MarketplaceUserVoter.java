/*
 * Spring Security voter that decides only by comparing the caller's authority strings with the ECC
 * authority, ignoring the secured object and its attributes.
 */
package io.toro.martini.config;

import io.toro.martini.security.ESBAuthorityType;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Grants every request of a marketplace user (one holding {@link ESBAuthorityType#ECC}) and abstains otherwise,
 * so that, first among the voters, it makes marketplace users super users.
 */
class MarketplaceUserVoter implements AccessDecisionVoter<Object> {

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        // With no authentication there is nothing to match, and the decision is left to the other
        // voters.
        if (authentication == null) {
            return ACCESS_ABSTAIN;
        }
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            if (ESBAuthorityType.ECC.getAuthority().equals(authority.getAuthority())) {
                return ACCESS_GRANTED;
            }
        }
        return ACCESS_ABSTAIN;
    }
}
