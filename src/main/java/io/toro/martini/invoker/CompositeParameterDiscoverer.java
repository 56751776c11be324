/*
 * Parameter discoverer that chains others and answers with the first one, in list order, that
 * supports the given object.
 */
package io.toro.martini.invoker;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Asks its discoverers in order and uses the first that supports the object.
 */
final class CompositeParameterDiscoverer implements ParameterDiscoverer {
    private final List<ParameterDiscoverer> discoverers;

    CompositeParameterDiscoverer(List<ParameterDiscoverer> discoverers) {
        // The order is fixed here and decides which discoverer wins when several support the same
        // object. Guava's copy rejects null elements.
        this.discoverers = ImmutableList.copyOf(discoverers);
    }

    @Override
    public Collection<Parameter> getParameters(Object object) {
        for (ParameterDiscoverer discoverer : discoverers) {
            if (discoverer.supports(object)) {
                return discoverer.getParameters(object);
            }
        }
        // Also reached when the list is empty, because then supports is always false.
        throw new IllegalArgumentException("No parameter discoverer supports '" + object + "'");
    }

    @Override
    public boolean supports(Object object) {
        return discoverers.stream().anyMatch(d -> d.supports(object));
    }
}
