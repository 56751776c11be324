/*
 * Wraps a Groovy PackageNode and reports its dotted name without the trailing dot.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.PackageNode;

/**
 * Read-only view of a source's package declaration.
 */
public final class ReadOnlyPackageNode extends ReadOnlyASTNode {

    private final PackageNode packageNode;

    private ReadOnlyPackageNode(PackageNode packageNode) {
        super(packageNode);
        this.packageNode = packageNode;
    }

    static ReadOnlyPackageNode of(PackageNode packageNode) {
        return packageNode == null ? null : new ReadOnlyPackageNode(packageNode);
    }

    /**
     * @return the package name without Groovy's trailing dot, e.g. "a.b"
     */
    public String getName() {
        String name = packageNode.getName();
        // Strips at most one trailing dot, so "a.b." gives "a.b", and a name without a trailing
        // dot is returned unchanged.
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }
}
