/*
 * Re-authenticates a pre-authenticated token whose principal is an earlier Authentication. It
 * loads the user again by that authentication's name, checks the account status, and returns a new
 * token carrying the freshly loaded user and the user's current authorities.
 */
package io.toro.martini.security;

import java.util.Objects;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Authenticates a user who was authenticated before, given as a {@link PreAuthenticatedAuthenticationToken} whose
 * principal is that earlier {@link Authentication} (as the token services hand it over when a refresh token is
 * used): the user is loaded again from the user details service, must still exist and be usable, and gets the
 * authorities the user has now. Any other principal is left to the other providers.
 */
public class UserDetailsAuthenticationProvider implements AuthenticationProvider {

    /**
     * Throws if the account is locked, disabled or expired, or if its credentials have expired.
     */
    private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();
    /**
     * Null until setUserDetailsService is called. authenticate dereferences it, so it must be set
     * before the first call.
     */
    private UserDetailsService userDetailsService;

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = Objects.requireNonNull(userDetailsService, "userDetailsService is null");
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (!(authentication.getPrincipal() instanceof Authentication)) {
            // Returning null lets the provider manager try its next provider. supports() accepts
            // every pre-authenticated token, so the principal is checked here.
            return null;
        }
        String username = ((Authentication) authentication.getPrincipal()).getName();
        UserDetails user;
        try {
            user = userDetailsService.loadUserByUsername(username);
        } catch (UsernameNotFoundException e) {
            // A user who has since been removed becomes a credentials failure, and the original
            // exception is kept as the cause.
            throw new BadCredentialsException("User '" + username + "' no longer exists", e);
        }
        userDetailsChecker.check(user);
        // The principal is now the loaded UserDetails, not the earlier Authentication, and the
        // credentials pass through unchanged. The constructor that takes authorities marks the
        // token as authenticated.
        PreAuthenticatedAuthenticationToken result = new PreAuthenticatedAuthenticationToken(user, authentication.getCredentials(),
                user.getAuthorities());
        // Keeps the details of the incoming token on the new one.
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Matches the token class and its subclasses; the principal is checked only in
        // authenticate.
        return PreAuthenticatedAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
