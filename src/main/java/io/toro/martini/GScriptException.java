package io.toro.martini;

/**
 * A source that cannot be turned into a {@link GScript}; it names the offending node.
 */
public class GScriptException extends Exception {

    private final transient ReadOnlyASTNode node;
    private final transient ReadOnlyClassNode classNode;

    GScriptException(ReadOnlyASTNode node, ReadOnlyClassNode classNode, String message) {
        super(message + (classNode == null ? "" : " '" + classNode.getName() + "'")
                + (node == null || node.isInvisible() ? "" : " at line " + node.getLineNumber()
                + ", column " + node.getColumnNumber()));
        this.node = node;
        this.classNode = classNode;
    }

    /**
     * @return the node at fault, or null
     */
    public ReadOnlyASTNode getNode() {
        return node;
    }

    /**
     * @return the class at fault, or null
     */
    public ReadOnlyClassNode getClassNode() {
        return classNode;
    }
}
