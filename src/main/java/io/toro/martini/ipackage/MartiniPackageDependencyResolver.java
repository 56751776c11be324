/*
 * Declares dependency resolution over package configs. resolveParents lists what must load before
 * a package and resolveChildren lists what must unload before it, each flattened into an ordered
 * list of DependencyNode.
 */
package io.toro.martini.ipackage;

import java.util.List;

/**
 * Resolves the dependencies between packages, as declared in their configs.
 */
public interface MartiniPackageDependencyResolver {

    /**
     * @return the packages the given one depends on, directly or not, each after the packages it
     * depends on (so in loading order)
     * @throws IllegalStateException when a dependency is missing, no version matches, or the
     *                               dependencies are cyclic
     */
    List<DependencyNode> resolveParents(PackageConfig config);

    /**
     * @return the packages that depend on the given one, directly or not, each after the packages
     * that depend on it (so in unloading order)
     */
    List<DependencyNode> resolveChildren(PackageConfig config);

    /**
     * Lets a caller test for a cycle up front, where resolveParents would throw
     * IllegalStateException.
     */
    boolean hasCyclicDependencies(PackageConfig config);

    /**
     * One resolved package and the depth at which it was met.
     */
    final class DependencyNode {

        private final PackageConfig node;
        private final int depth;

        public DependencyNode(PackageConfig node, int depth) {
            this.node = node;
            this.depth = depth;
        }

        public PackageConfig getNode() {
            return node;
        }

        public int getDepth() {
            return depth;
        }

        @Override
        public String toString() {
            // Prints name@depth, for example "orders@2".
            return node.getName() + "@" + depth;
        }
    }
}
