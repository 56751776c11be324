/*
 * Creates a ClassNode that redirects to an existing one but reports its own name, which is the
 * original's package joined to a new simple name. It keeps the original's inner classes and source
 * position.
 */
package io.toro.martini;

import java.util.Iterator;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.InnerClassNode;

final class ClassNodeRedirector {

    static ClassNode redirect(ClassNode original, String name) {
        String newName = original.hasPackageName() ? original.getPackageName() + "." + name : name;
        ClassNode cn = new ClassNode(newName, original.getModifiers(), original.getSuperClass()) {
            private String name = newName;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String setName(String name) {
                return this.name = name;
            }

            @Override
            public void setRedirect(ClassNode classNode) {
                // The constructor used above marks the node as primary, and Groovy's setRedirect
                // rejects primary nodes, so the flag is cleared first.
                isPrimaryNode = false;
                super.setRedirect(classNode);
            }

            @Override
            public Iterator<InnerClassNode> getInnerClasses() {
                return original.getInnerClasses();
            }
        };
        cn.setRedirect(original);
        cn.setSourcePosition(original);
        return cn;
    }
}
