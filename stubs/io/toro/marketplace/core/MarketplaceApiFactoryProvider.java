/* Stand-in for the marketplace client library (the marketplace server can't be had): its sign-in is the program's own sign-in. */
package io.toro.marketplace.core;

import io.toro.marketplace.core.market.ItemInstaller;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Builds the marketplace APIs for the member of the current request. The stand-in has no marketplace accounts:
 * the member is the user the request is authenticated as, and there is no factory for an unauthenticated or
 * anonymous request.
 */
public class MarketplaceApiFactoryProvider {

    private final Path directory;
    private final ItemInstaller installer;

    /**
     * @param directory the local catalogue folder (index, item zips, notifications)
     * @param installer installs downloaded items
     */
    public MarketplaceApiFactoryProvider(Path directory, ItemInstaller installer) {
        this.directory = Objects.requireNonNull(directory, "directory is null");
        this.installer = Objects.requireNonNull(installer, "installer is null");
    }

    public Optional<MarketplaceApiFactory> get() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return Optional.empty();
        }
        return Optional.of(new MarketplaceApiFactory(directory, authentication.getName(), installer));
    }
}
