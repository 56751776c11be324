/*
 * Checks, for the authentication manager, an access token that the processing filter has already
 * loaded. authenticate looks up the token's client by ID, compares the token's scopes with the
 * client's current ones, and returns the same object unchanged. supports limits it to
 * OAuth2Authentication, which the manager relies on before calling authenticate. The class does
 * not implement InitializingBean, so afterPropertiesSet runs only if called explicitly or named as
 * an init method.
 */
package io.toro.martini.security.oauth;

import java.util.Set;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.util.Assert;

/**
 * Accepts the {@link OAuth2Authentication} that an access token stands for (loaded by
 * {@link OAuth2AuthenticationProcessingFilter}) while the token's client is still registered and still has every
 * scope the token was granted.
 */
public class OAuth2AuthenticationProvider implements AuthenticationProvider {

    private ClientDetailsService clientDetailsService;

    public void setClientDetailsService(ClientDetailsService clientDetailsService) {
        this.clientDetailsService = clientDetailsService;
    }

    public void afterPropertiesSet() {
        Assert.state(clientDetailsService != null, "clientDetailsService is required");
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast holds because supports admits only OAuth2Authentication and its subtypes.
        OAuth2Authentication oauth2Authentication = (OAuth2Authentication) authentication;
        String clientId = oauth2Authentication.getOAuth2Request().getClientId();
        ClientDetails client;
        try {
            // A client that is no longer registered makes every token issued to it fail here.
            client = clientDetailsService.loadClientByClientId(clientId);
        } catch (ClientRegistrationException e) {
            throw new BadCredentialsException("Invalid token contains invalid client id", e);
        }
        // For example, a token granted {read, write} to a client whose scope is now {read} fails
        // on write. A token with no scopes always passes this loop.
        Set<String> allowed = client.getScope();
        for (String scope : oauth2Authentication.getOAuth2Request().getScope()) {
            if (!allowed.contains(scope)) {
                throw new BadCredentialsException("Invalid token contains disallowed scope (" + scope + ") for this client");
            }
        }
        // The same instance is returned, so the details the filter attached to it are kept.
        return oauth2Authentication;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OAuth2Authentication.class.isAssignableFrom(authentication);
    }
}
