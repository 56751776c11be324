/*
 * A registry with nothing in it: every lookup is empty and every listing is an empty list,
 * whatever query or predicate is given. As an enum constant there is exactly one shared instance.
 */
package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A registry that holds no containers.
 */
enum NullServiceContainerRegistry implements ServiceContainerRegistry {
    INSTANCE;

    @Override
    public Optional<ServiceContainer> container(String name) {
        return Optional.empty();
    }

    @Override
    public Collection<ServiceContainer> containers(String query, Predicate<Service> servicePredicate) {
        return Collections.emptyList();
    }
}
