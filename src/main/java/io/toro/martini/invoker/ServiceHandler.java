/*
 * Pairs the container found for one request with the type and name parsed from the URL and with
 * the services the request may mean. Listing and loading services go to the wrapped container,
 * while type and name come from the request. invoke picks one candidate that fits the argument
 * names and executes it with the same map.
 */
package io.toro.martini.invoker;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The handler of one {@code /invoke} request: the requested service container of a package, under the type
 * and name the request gives it (so {@code type() + ":" + name()} is the service group id that access
 * controls are saved under) and the services the request may mean. {@link #invoke(Map)} runs one
 * of them.
 */
final class ServiceHandler implements ServiceContainer {

    private final String type;
    private final String name;
    private final ServiceContainer container;
    private final List<Service> candidates;

    /**
     * @param candidates the services named by the request, at least one
     */
    ServiceHandler(String type, String name, ServiceContainer container, List<Service> candidates) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
        this.container = Objects.requireNonNull(container, "container is null");
        // A null list fails here with a NullPointerException. The list is kept as given, without a
        // copy.
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("No service to invoke in '" + container + "'");
        }
        this.candidates = candidates;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public Collection<Service> services() {
        return container.services();
    }

    @Override
    public Optional<Service> load(String name) {
        return container.load(name);
    }

    /**
     * Runs the candidate whose parameters the arguments cover best (the first one when several do
     * equally well) and returns its result, which is written as the response body.
     *
     * @param arguments the request's arguments by name (see {@link ServiceMethodParameterResolver})
     */
    @ResponseBody
    public Object invoke(Map<String, Object> arguments) {
        return select(arguments).execute(arguments);
    }

    private Service select(Map<String, Object> arguments) {
        // A single candidate is used even when the arguments do not cover its parameters.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        // If no candidate is covered, all scores are -1, none beats the starting -1, and the first
        // candidate is used.
        Service best = candidates.get(0);
        int bestScore = -1;
        for (Service candidate : candidates) {
            Collection<Parameter> parameters = candidate.parameters();
            boolean covered = parameters.stream().allMatch(p -> arguments.containsKey(p.name()));
            // Worked example: with candidates greet(name) and greet(name, lang), the arguments
            // {name} score 1 and -1, so the first wins. The arguments {name, lang} score 1 and
            // then 2, so the second wins.
            int score = covered ? parameters.size() : -1;
            // The strict comparison keeps the earlier candidate on a tie.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        // Uses the wrapped container's name, not the name parsed from the request.
        return type + ":" + container.name() + " " + candidates;
    }
}
