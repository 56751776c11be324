/*
 * Wraps a Groovy MethodNode to answer two questions about it: whether a parameter has a default
 * value and whether an annotation is present.
 */
package io.toro.martini;

import java.lang.annotation.Annotation;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.MethodNode;

/**
 * Read-only view of a method of a parsed class.
 */
public final class ReadOnlyMethodNode extends ReadOnlyASTNode {

    private final MethodNode methodNode;

    private ReadOnlyMethodNode(MethodNode methodNode) {
        super(methodNode);
        this.methodNode = methodNode;
    }

    static ReadOnlyMethodNode of(MethodNode methodNode) {
        // Null in gives null out.
        return methodNode == null ? null : new ReadOnlyMethodNode(methodNode);
    }

    /**
     * @return true when any parameter declares a default value
     */
    public boolean hasDefaultValue() {
        return methodNode.hasDefaultValue();
    }

    /**
     * @return true when the method carries the annotation
     */
    public boolean hasAnnotation(Class<? extends Annotation> annotation) {
        // ClassHelper.make turns the Java annotation type into a ClassNode to match against; an
        // empty match list means the method is not annotated.
        return !methodNode.getAnnotations(ClassHelper.make(annotation)).isEmpty();
    }
}
