/*
 * Routes container lookups to one registry per type key and splits ids of the form type:name at
 * the first separator. Registration copies the map and swaps the copy in under a lock, while
 * lookups and listings read the current map without locking. A listing merges the selected
 * registries' results and sorts them into one list.
 */
package io.toro.martini.invoker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Holds one registry per type key ("groovy", "bean", ...). A container is looked up by an id of the
 * form {@code <type>:<name>}, e.g. "groovy:com.example.Hello".
 */
public final class CompositeServiceContainerRegistry implements ServiceContainerRegistry {

    public static final String SEPARATOR = ":";

    /**
     * Replaced as a whole on every registration, so readers never see a map being changed.
     */
    private volatile Map<String, ServiceContainerRegistry> registries = Collections.emptyMap();

    /**
     * Registers (or replaces) the registry of a type.
     */
    public synchronized void register(String type, ServiceContainerRegistry registry) {
        // Synchronized so that two concurrent registrations cannot both copy the old map and lose
        // each other's entry.
        Objects.requireNonNull(type, "type is null");
        Objects.requireNonNull(registry, "registry is null");
        Map<String, ServiceContainerRegistry> copy = new LinkedHashMap<>(registries);
        // Re-registering a type replaces its registry but keeps the type's original position in
        // the LinkedHashMap. That position sets the order in which containers asks the registries.
        copy.put(type, registry);
        registries = Collections.unmodifiableMap(copy);
    }

    /**
     * @return the registry of a type, or empty
     */
    public Optional<ServiceContainerRegistry> registry(String type) {
        return Optional.ofNullable(registries.get(type));
    }

    /**
     * @param id {@code <type>:<name>}
     * @return the container, or empty when the id has no type or the type or name is unknown
     */
    @Override
    public Optional<ServiceContainer> container(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // The first separator wins: "groovy:a:b" asks the groovy registry for "a:b".
        int separator = id.indexOf(SEPARATOR);
        if (separator < 0) {
            return Optional.empty();
        }
        ServiceContainerRegistry registry = registries.get(id.substring(0, separator));
        if (registry == null) {
            return Optional.empty();
        }
        return registry.container(id.substring(separator + SEPARATOR.length()));
    }

    @Override
    public Collection<ServiceContainer> containers(String query, Predicate<Service> servicePredicate) {
        // The two-argument form lists every type.
        return containers(null, query, servicePredicate);
    }

    /**
     * @param type the type key; null lists every type
     * @param query a substring of the container names; null lists all
     * @param servicePredicate only services passing it are kept; null keeps all
     * @return the matching containers, sorted by type and name
     */
    public Collection<ServiceContainer> containers(String type, String query, Predicate<Service> servicePredicate) {
        // A null predicate is replaced here, so the per-type registries never receive null.
        Predicate<Service> predicate = servicePredicate == null ? service -> true : servicePredicate;
        Collection<ServiceContainerRegistry> selected;
        if (type == null) {
            selected = registries.values();
        } else {
            ServiceContainerRegistry registry = registries.get(type);
            // An unregistered type gives an empty result, not an error.
            selected = registry == null ? Collections.emptyList() : Collections.singletonList(registry);
        }

        List<ServiceContainer> result = new ArrayList<>();
        for (ServiceContainerRegistry registry : selected) {
            result.addAll(registry.containers(query, predicate));
        }
        // Joining the per-type lists gives no single order, so the merged list is sorted again by
        // the containers' natural order.
        Collections.sort(result);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the registered type keys, in registration order.
        return "CompositeServiceContainerRegistry" + registries.keySet();
    }
}
