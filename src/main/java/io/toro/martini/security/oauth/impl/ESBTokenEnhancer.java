/*
 * Runs when a token is issued and adds the user's name and group names to the additional
 * information of user tokens. Group names come from a fresh lookup of the user's authorities, so
 * they reflect the accounts at the moment of issue, not at sign-in.
 */
package io.toro.martini.security.oauth.impl;

import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.security.ESBGrantedAuthority;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;

/**
 * Adds the user's name ({@code username}) and current groups ({@code groups}) to a user's access token, so that a
 * client learns who it acts for from the token response.
 */
public class ESBTokenEnhancer implements TokenEnhancer {

    private final AccessControlService accessControlService;

    public ESBTokenEnhancer(AccessControlService accessControlService) {
        this.accessControlService = Objects.requireNonNull(accessControlService, "accessControlService is null");
    }

    @Override
    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        // A client-only token, such as one from the client credentials grant, has no user, so it
        // is returned as it came.
        if (authentication.isClientOnly()) {
            return accessToken;
        }
        String username = authentication.getName();
        // Keeps only ESBGrantedAuthority entries of type ESB_GROUP. For example, authorities
        // [ROLE_X, group "ops", group "dev"] give ["ops", "dev"] in the order the user's
        // authorities list them.
        List<String> groups = accessControlService.loadUserByUsername(username).getAuthorities().stream()
                .filter(authority -> authority instanceof ESBGrantedAuthority)
                .map(authority -> (ESBGrantedAuthority) authority)
                .filter(authority -> authority.getType() == ESBGrantedAuthority.RoleType.ESB_GROUP)
                .map(ESBGrantedAuthority::getName)
                .collect(Collectors.toList());

        // Copies the existing entries first so other enhancers' information survives; any earlier
        // username or groups entry is overwritten.
        Map<String, Object> information = new LinkedHashMap<>(accessToken.getAdditionalInformation());
        information.put("username", username);
        information.put("groups", groups);
        // The copy carries over the original token's value, expiry, scope and refresh token, and
        // the token passed in is left unchanged.
        DefaultOAuth2AccessToken enhanced = new DefaultOAuth2AccessToken(accessToken);
        enhanced.setAdditionalInformation(information);
        return enhanced;
    }
}
