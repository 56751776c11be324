/*
 * Wraps a Groovy ClassNode and exposes only queries, each delegating straight to the wrapped node.
 * Method and outer-class results are wrapped in fresh views. The view also builds a GScript from
 * the node lazily and caches it, using double-checked locking on a volatile field. As a result,
 * concurrent callers build it once until removeGScript clears it.
 */
package io.toro.martini;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ClassNode;

/**
 * Read-only view of a parsed class. The main class of a cached tree also keeps the {@link GScript}
 * built from it, until {@link #removeGScript()} drops it.
 */
public final class ReadOnlyClassNode extends ReadOnlyASTNode {

    /**
     * Package-private so other classes in this package can reach the raw node.
     */
    final ClassNode classNode;
    /**
     * volatile lets a script published under the lock be seen by threads that read it without
     * locking.
     */
    private volatile GScript gScript;

    private ReadOnlyClassNode(ClassNode classNode) {
        super(classNode);
        this.classNode = classNode;
    }

    public static ReadOnlyClassNode of(ClassNode classNode) {
        // Null in gives null out, which is how getOuterClass returns null for a top-level class.
        return classNode == null ? null : new ReadOnlyClassNode(classNode);
    }

    public String getName() {
        return classNode.getName();
    }

    public String getNameWithoutPackage() {
        return classNode.getNameWithoutPackage();
    }

    /**
     * @return the package name, or null for the default package
     */
    public String getPackageName() {
        return classNode.getPackageName();
    }

    public int getModifiers() {
        return classNode.getModifiers();
    }

    /**
     * @return the enclosing class of an inner class, or null for a top-level class
     */
    public ReadOnlyClassNode getOuterClass() {
        // Builds a new view on each call, so its script cache is separate from any other view of
        // the same class.
        return of(classNode.getOuterClass());
    }

    public boolean isInterface() {
        return classNode.isInterface();
    }

    public boolean isEnum() {
        return classNode.isEnum();
    }

    public boolean isScript() {
        return classNode.isScript();
    }

    public List<ReadOnlyMethodNode> getMethods() {
        // Each call builds a new list of new views; changes to the list do not reach the wrapped
        // node.
        return classNode.getMethods().stream()
                .map(ReadOnlyMethodNode::of)
                .collect(Collectors.toList());
    }

    /**
     * Builds the runnable script of this class on first use and keeps it.
     *
     * @throws IllegalArgumentException when the class is neither a script nor a class with a main method
     */
    public GScript getGScript() {
        GScript script = gScript;
        // Fast path with no lock once a script exists.
        if (script == null) {
            synchronized (this) {
                // Reads again under the lock because another thread may have built the script
                // between the first check and taking the lock.
                script = gScript;
                if (script == null) {
                    script = GScript.of(classNode);
                    gScript = script;
                }
            }
        }
        return script;
    }

    /**
     * Drops the kept script, so the next {@link #getGScript()} builds it again.
     */
    public void removeGScript() {
        // Runs without the lock, so a getGScript racing with this call may still return the old
        // script.
        gScript = null;
    }

    @Override
    public String toString() {
        return "ReadOnlyClassNode[" + classNode.getName() + "]";
    }
}
