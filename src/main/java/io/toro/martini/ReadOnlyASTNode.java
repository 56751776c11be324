/*
 * Wraps a Groovy ASTNode and exposes only its text and source position, hiding the mutable node
 * from callers outside the package. A node counts as invisible when any of its four coordinates is
 * -1, and equality and hashing follow the wrapped node.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ASTNode;

/**
 * {@link ASTNode} which is immutable and can return inner leaf information only.
 */
public class ReadOnlyASTNode {
    final ASTNode astNode;

    ReadOnlyASTNode(ASTNode astNode) {
        this.astNode = Objects.requireNonNull(astNode, "astNode is null");
    }

    /**
     * Null yields null instead of the exception the constructor would throw.
     */
    public static ReadOnlyASTNode of(ASTNode astNode) {
        if (astNode == null) {
            return null;
        }

        return new ReadOnlyASTNode(astNode);
    }

    public String getText() {
        return astNode.getText();
    }

    public int getLineNumber() {
        return astNode.getLineNumber();
    }

    public int getColumnNumber() {
        return astNode.getColumnNumber();
    }

    public int getLastLineNumber() {
        return astNode.getLastLineNumber();
    }

    public int getLastColumnNumber() {
        return astNode.getLastColumnNumber();
    }

    public boolean isInvisible() {
        return isInvisible(astNode);
    }

    static boolean isInvisible(ASTNode astNode) {
        return astNode.getLineNumber() == -1
                || astNode.getLastLineNumber() == -1
                || astNode.getColumnNumber() == -1
                || astNode.getLastColumnNumber() == -1;
    }

    /**
     * Two wrappers are equal exactly when their wrapped nodes are equal, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the wrapped nodes of both views; hashCode delegates to the same node.
        return o instanceof ReadOnlyASTNode && astNode.equals(((ReadOnlyASTNode) o).astNode);
    }

    @Override
    public int hashCode() {
        return astNode.hashCode();
    }
}
