/*
 * Each request's token is resolved by loadAuthentication. The stored authentication comes from
 * DefaultTokenServices, and client-only tokens are returned untouched. For a user token, the user
 * is looked up by name and put through the account status checks. A new OAuth2Authentication is
 * then built around the same OAuth2Request with the freshly loaded user and authorities. Any
 * failure becomes InvalidTokenException, which OAuth2AuthenticationProcessingFilter catches as an
 * OAuth2Exception and answers through its entry point.
 */
package io.toro.martini.security.oauth.impl;

import io.toro.marketplace.core.MarketplaceApiFactoryProvider;
import io.toro.martini.permissions.AccessControlService;

import java.util.Objects;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;

/**
 * The runtime's token services: Spring's {@link DefaultTokenServices}, except that a user's access token stands
 * for the user as the accounts hold the user now. Loading the token loads the user again, so that a changed
 * authority or group counts at once, and a deleted, disabled or locked user's tokens stop working.
 * <p>
 * The marketplace stand-in signs its member in with the runtime's own sign-in (the authenticated user), so issuing a
 * token needs nothing from the marketplace provider.
 */
public class ESBTokenService extends DefaultTokenServices {

    private final AccessControlService accessControlService;
    private final MarketplaceApiFactoryProvider marketplaceApiFactoryProvider;
    /**
     * Throws an AuthenticationException subtype for a locked, disabled or expired account, or for
     * expired credentials.
     */
    private final AccountStatusUserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

    public ESBTokenService(AccessControlService accessControlService, MarketplaceApiFactoryProvider marketplaceApiFactoryProvider) {
        this.accessControlService = Objects.requireNonNull(accessControlService, "accessControlService is null");
        this.marketplaceApiFactoryProvider = Objects.requireNonNull(marketplaceApiFactoryProvider, "marketplaceApiFactoryProvider is null");
    }

    @Override
    public OAuth2Authentication loadAuthentication(String accessTokenValue) {
        // DefaultTokenServices already throws InvalidTokenException for an unknown or expired
        // token, so what follows sees only live tokens.
        OAuth2Authentication authentication = super.loadAuthentication(accessTokenValue);
        if (authentication.isClientOnly()) {
            return authentication;
        }
        UserDetails user;
        try {
            // Any AuthenticationException from the lookup or the status check ends up as the same
            // InvalidTokenException.
            user = accessControlService.loadUserByUsername(authentication.getName());
            userDetailsChecker.check(user);
        } catch (AuthenticationException e) {
            throw new InvalidTokenException("Access token's user is no longer valid: " + e.getMessage(), e);
        }
        // Credentials stay null, and the three-argument constructor marks the token authenticated
        // with the authorities loaded just now, not those stored with the token.
        UsernamePasswordAuthenticationToken userAuthentication = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        // getUserAuthentication is not null here because client-only tokens returned earlier. Its
        // details, for example the remote address at sign-in, are kept.
        userAuthentication.setDetails(authentication.getUserAuthentication().getDetails());
        // The OAuth2Request is reused, so the client ID and scopes that
        // OAuth2AuthenticationProvider checks stay the ones the token was granted.
        OAuth2Authentication current = new OAuth2Authentication(authentication.getOAuth2Request(), userAuthentication);
        current.setDetails(authentication.getDetails());
        return current;
    }
}
