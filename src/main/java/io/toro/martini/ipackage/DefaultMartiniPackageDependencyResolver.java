/*
 * resolveParents walks dependencies upward, depth first, and rejects cycles, missing packages and
 * version mismatches with IllegalStateException. resolveChildren scans all configs for packages
 * that depend on the given one and recurses downward. Both return each package once, with the
 * depth at which it was first reached, and record a package only after recursing through it, so
 * deeper nodes come earlier in the list. hasCyclicDependencies does the upward walk without
 * throwing.
 */
package io.toro.martini.ipackage;

import io.toro.martini.martinipackage.utils.VersionMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves package dependencies against the configs of a config repository; a dependency is met by
 * the package of its name whose version matches the dependency's version constraint.
 */
final class DefaultMartiniPackageDependencyResolver implements MartiniPackageDependencyResolver {

    private final PackageConfigRepository repository;
    private final VersionMatcher versionMatcher;

    DefaultMartiniPackageDependencyResolver(PackageConfigRepository repository, VersionMatcher versionMatcher) {
        this.repository = Objects.requireNonNull(repository, "repository is null");
        this.versionMatcher = Objects.requireNonNull(versionMatcher, "versionMatcher is null");
    }

    @Override
    public List<DependencyNode> resolveParents(PackageConfig config) {
        // LinkedHashMap keeps the order in which nodes finish and lets each name appear only once.
        Map<String, DependencyNode> resolved = new LinkedHashMap<>();
        List<String> path = new ArrayList<>();
        // The starting package is on the path, so a dependency back to it counts as a cycle.
        path.add(config.getName());
        resolveParents(config, 1, path, resolved);
        return new ArrayList<>(resolved.values());
    }

    private void resolveParents(PackageConfig config, int depth, List<String> path, Map<String, DependencyNode> resolved) {
        for (PackageDependency dependency : config.getPackageDependencies()) {
            String name = dependency.getName();
            // A name already on the current path means the walk has returned to it; A -> B -> A
            // throws "Cyclic dependency: A -> B -> A".
            if (path.contains(name)) {
                throw new IllegalStateException("Cyclic dependency: " + String.join(" -> ", path) + " -> " + name);
            }
            // A package already resolved through another branch keeps its first depth and is not
            // walked again.
            if (resolved.containsKey(name)) {
                continue;
            }
            // A missing dependency is an error here, not a skip.
            PackageConfig parent = repository.findByName(name).orElseThrow(() -> new IllegalStateException(
                    "Martini Package '" + config.getName() + "' depends on '" + name + "', which does not exist"));
            // The dependency's version is the constraint, and the installed package's version is
            // checked against it.
            if (!versionMatcher.matches(dependency.getVersion(), parent.getVersion())) {
                throw new IllegalStateException("Martini Package '" + config.getName() + "' depends on '" + name
                        + "' version '" + dependency.getVersion() + "', but version '" + parent.getVersion() + "' is installed");
            }
            path.add(name);
            resolveParents(parent, depth + 1, path, resolved);
            // Popped after the recursion, so sibling branches see only their own path.
            path.remove(path.size() - 1);
            // Put after its own parents, so for A -> B -> C the list is C at depth 2, then B at
            // depth 1.
            resolved.put(name, new DependencyNode(parent, depth));
        }
    }

    @Override
    public List<DependencyNode> resolveChildren(PackageConfig config) {
        // All configs are read once and scanned again at every level of the recursion.
        Collection<PackageConfig> all = repository.findAll();
        Map<String, DependencyNode> resolved = new LinkedHashMap<>();
        // Holds the names on the current downward path, so a cycle among dependents ends the
        // recursion instead of looping.
        Set<String> visiting = new HashSet<>();
        visiting.add(config.getName());
        resolveChildren(config.getName(), all, 1, visiting, resolved);
        return new ArrayList<>(resolved.values());
    }

    private void resolveChildren(String name, Collection<PackageConfig> all, int depth, Set<String> visiting,
                                 Map<String, DependencyNode> resolved) {
        for (PackageConfig candidate : all) {
            String candidateName = candidate.getName();
            // Candidates already resolved are skipped, so a package reachable by two routes keeps
            // the depth at which it was first found.
            if (visiting.contains(candidateName) || resolved.containsKey(candidateName) || !dependsOn(candidate, name)) {
                continue;
            }
            visiting.add(candidateName);
            resolveChildren(candidateName, all, depth + 1, visiting, resolved);
            visiting.remove(candidateName);
            // Recorded after its own dependents; if C depends on B and B on A, the children of A
            // list C at depth 2 before B at depth 1.
            resolved.put(candidateName, new DependencyNode(candidate, depth));
        }
    }

    private static boolean dependsOn(PackageConfig config, String name) {
        return config.getPackageDependencies().stream().anyMatch(d -> d.getName().equals(name));
    }

    @Override
    public boolean hasCyclicDependencies(PackageConfig config) {
        return hasCycle(config, new ArrayList<>(), new HashSet<>());
    }

    /**
     * path holds the names on the current chain, and done holds names already shown to be free of
     * cycles.
     */
    private boolean hasCycle(PackageConfig config, List<String> path, Set<String> done) {
        path.add(config.getName());
        try {
            for (PackageDependency dependency : config.getPackageDependencies()) {
                String name = dependency.getName();
                // Only a return to a name on the current chain counts as a cycle.
                if (path.contains(name)) {
                    return true;
                }
                if (done.contains(name)) {
                    continue;
                }
                Optional<PackageConfig> parent = repository.findByName(name);
                // A missing package counts as having no further dependencies, so it cannot close a
                // cycle.
                if (parent.isPresent() && hasCycle(parent.get(), path, done)) {
                    return true;
                }
                // Marked only after its subtree finished without a cycle, so it is not searched
                // again.
                done.add(name);
            }
            return false;
        } finally {
            // Pops the name on every exit, including the early true returns, keeping path
            // balanced.
            path.remove(path.size() - 1);
        }
    }
}
