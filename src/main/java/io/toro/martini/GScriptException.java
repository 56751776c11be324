/*
 * Builds the message from the base text, then the class name in quotes, then the node's line and
 * column unless the node is null or invisible.
 */
package io.toro.martini;

/**
 * A source that cannot be turned into a {@link GScript}; its message names the offending node.
 */
public class GScriptException extends Exception {

    GScriptException(ReadOnlyASTNode node, ReadOnlyClassNode classNode, String message) {
        super(message + (classNode == null ? "" : " '" + classNode.getName() + "'")
                + (node == null || node.isInvisible() ? "" : " at line " + node.getLineNumber()
                + ", column " + node.getColumnNumber()));
    }
}
