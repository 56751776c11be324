/*
 * Turns a bearer access token on an incoming request into the authentication that the rest of the
 * filter chain sees. doFilter extracts the token and asks the token services for the
 * OAuth2Authentication it stands for. It then attaches request details, lets the authentication
 * manager accept the result, and stores it in SecurityContextHolder before passing the request on.
 * A rejected token clears the context and the entry point answers instead, so the chain never runs
 * for it. afterPropertiesSet, which Spring calls on a bean, must see an authentication manager, so
 * a missing one fails at startup rather than on the first request.
 */
package io.toro.martini.security.oauth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetailsSource;
import org.springframework.security.oauth2.provider.authentication.TokenExtractor;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Authenticates a request that carries an OAuth2 access token (an {@code Authorization: Bearer} header or an
 * {@code access_token} parameter): the token services (the {@code tokenServices} bean, injected when this filter
 * is a bean) load what the token stands for, and the authentication manager accepts it. A missing token leaves
 * the request to the next filters; a bad one is answered by the entry point.
 */
public class OAuth2AuthenticationProcessingFilter extends GenericFilterBean {

    /**
     * The principal of what this extractor returns is the raw token string, which doFilter casts
     * to String.
     */
    private final TokenExtractor tokenExtractor = new BearerTokenExtractor();
    private final OAuth2AuthenticationDetailsSource authenticationDetailsSource = new OAuth2AuthenticationDetailsSource();

    /**
     * Set only by field injection and has no setter, so a token request can be handled only when
     * the filter is a Spring bean.
     */
    @Autowired
    @Qualifier("tokenServices")
    private ResourceServerTokenServices tokenServices;

    private AuthenticationManager authenticationManager;
    /**
     * Replaceable through setAuthenticationEntryPoint; this default writes an OAuth2 error
     * response.
     */
    private AuthenticationEntryPoint authenticationEntryPoint = new OAuth2AuthenticationEntryPoint();
    private boolean stateless = true;

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setAuthenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    /**
     * When true (the default) a request without a token loses any authentication it already had (e.g. from a
     * session); when false it keeps it.
     */
    public void setStateless(boolean stateless) {
        this.stateless = stateless;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs once at bean initialisation, before any call to doFilter.
        Assert.state(authenticationManager != null, "authenticationManager is required");
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        Authentication extracted = tokenExtractor.extract(request);
        if (extracted == null) {
            // An AnonymousAuthenticationToken does not count as authenticated here, so it is left
            // in place; only a real earlier sign-in, for example from a session, is dropped when
            // stateless.
            if (stateless && isAuthenticated()) {
                SecurityContextHolder.clearContext();
            }
            chain.doFilter(request, response);
            return;
        }

        String tokenValue = (String) extracted.getPrincipal();
        try {
            // Set before building the details, because OAuth2AuthenticationDetailsSource reads the
            // token value back from this request attribute.
            request.setAttribute(OAuth2AuthenticationDetails.ACCESS_TOKEN_VALUE, tokenValue);
            OAuth2Authentication authentication = tokenServices.loadAuthentication(tokenValue);
            authentication.setDetails(authenticationDetailsSource.buildDetails(request));
            // The manager may still refuse a token the store accepted, for example
            // OAuth2AuthenticationProvider when the token's client has lost a scope.
            Authentication result = authenticationManager.authenticate(authentication);
            SecurityContextHolder.getContext().setAuthentication(result);
        } catch (OAuth2Exception | AuthenticationException failed) {
            logger.debug("Access token rejected: " + failed.getMessage());
            SecurityContextHolder.clearContext();
            // Returning without calling the chain means the entry point's response is the whole
            // answer to the request.
            authenticationEntryPoint.commence(request, response, new InsufficientAuthenticationException(failed.getMessage(), failed));
            return;
        }
        chain.doFilter(request, response);
    }

    /**
     * Used only to decide whether a token-less request has something to clear.
     */
    private static boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && !(authentication instanceof AnonymousAuthenticationToken);
    }
}
