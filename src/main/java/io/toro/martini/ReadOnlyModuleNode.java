/*
 * Wraps a parsed Groovy ModuleNode and picks its main class once, at construction. The main class
 * is either found by matching the module's main class name or given explicitly. getClasses puts
 * that single view in place of the class whose name matches the module's own main class name. A
 * replacement class therefore appears where the original stood, and its cached script is shared by
 * every caller. Package views and the other class views are built fresh on every call.
 */
package io.toro.martini;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;

/**
 * Read-only view of a parsed source: its package, its classes and its main class (the script class,
 * or the first class declared). The main class view is built once, so the script it keeps is shared by
 * every user of this tree.
 */
public final class ReadOnlyModuleNode extends ReadOnlyASTNode {

    final ModuleNode moduleNode;
    /**
     * Null only when no main class was given and the module declares no classes.
     */
    private final ReadOnlyClassNode mainClassNode;

    private ReadOnlyModuleNode(ModuleNode moduleNode, ClassNode mainClass) {
        super(moduleNode);
        this.moduleNode = moduleNode;
        this.mainClassNode = ReadOnlyClassNode.of(mainClass);
    }

    static ReadOnlyModuleNode of(ModuleNode moduleNode) {
        Objects.requireNonNull(moduleNode, "moduleNode is null");
        return new ReadOnlyModuleNode(moduleNode, findMainClass(moduleNode));
    }

    /**
     * A view whose main class is the given node, e.g. a renamed copy of the module's script class.
     */
    static ReadOnlyModuleNode of(ModuleNode moduleNode, ClassNode mainClass) {
        Objects.requireNonNull(moduleNode, "moduleNode is null");
        Objects.requireNonNull(mainClass, "mainClass is null");
        return new ReadOnlyModuleNode(moduleNode, mainClass);
    }

    private static ClassNode findMainClass(ModuleNode moduleNode) {
        List<ClassNode> classes = moduleNode.getClasses();
        String mainClassName = moduleNode.getMainClassName();
        for (ClassNode cn : classes) {
            // A match on the module's own main class name comes first.
            if (cn.getName().equals(mainClassName)) {
                return cn;
            }
        }
        // Otherwise the first declared class is used, or null for a module with no classes, which
        // the constructor accepts.
        return classes.isEmpty() ? null : classes.get(0);
    }

    /**
     * @return the package declaration, or null for the default package
     */
    public ReadOnlyPackageNode getPackage() {
        return ReadOnlyPackageNode.of(moduleNode.getPackage());
    }

    /**
     * @return every class of the source, the main class as this view sees it
     */
    public List<ReadOnlyClassNode> getClasses() {
        List<ReadOnlyClassNode> classes = new ArrayList<>();
        // Matching uses the module's original name, not the view's, so a main class given under a
        // different name still takes the original's place.
        String originalMainClassName = moduleNode.getMainClassName();
        for (ClassNode cn : moduleNode.getClasses()) {
            // For example, with module classes a.Script1 and a.Helper and main class a.Renamed,
            // the list holds the a.Renamed view followed by a fresh a.Helper view.
            if (mainClassNode != null && cn.getName().equals(originalMainClassName)) {
                classes.add(mainClassNode);
            } else {
                classes.add(ReadOnlyClassNode.of(cn));
            }
        }
        // Unmodifiable, so callers cannot change which classes this view reports.
        return Collections.unmodifiableList(classes);
    }

    /**
     * @return the main class name, e.g. "a.b.Foo"
     */
    public String getMainClassName() {
        // Falls back to the module's own name when there is no main class view, so a name can
        // still come back while getMainClassNode returns null.
        return mainClassNode == null ? moduleNode.getMainClassName() : mainClassNode.getName();
    }

    /**
     * @return the main class; the same view on every call
     */
    public ReadOnlyClassNode getMainClassNode() {
        return mainClassNode;
    }
}
