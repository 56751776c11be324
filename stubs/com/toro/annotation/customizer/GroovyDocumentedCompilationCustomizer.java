/* Stand-in for the maker's annotation customizer library: a small working replacement that keeps the Groovydoc comments of classes and methods for later compilation steps. */
package com.toro.annotation.customizer;

import java.util.LinkedList;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.Janitor;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.io.ReaderSource;

/**
 * Reads the Groovydoc comment ({@code /** ... *}{@code /}) written right above each class and method
 * declaration and stores its text, without the comment markers, as node metadata under {@link #GROOVYDOC}.
 */
public class GroovyDocumentedCompilationCustomizer extends CompilationCustomizer {

    /**
     * The node metadata key of the comment text.
     */
    public static final String GROOVYDOC = "groovydoc";

    public GroovyDocumentedCompilationCustomizer() {
        super(CompilePhase.CONVERSION);
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        ReaderSource readerSource = source.getSource();
        if (readerSource == null) {
            return;
        }
        Janitor janitor = new Janitor();
        try {
            document(readerSource, janitor, classNode);
            for (MethodNode method : classNode.getMethods()) {
                document(readerSource, janitor, method);
            }
        } finally {
            janitor.cleanup();
        }
    }

    private static void document(ReaderSource source, Janitor janitor, AnnotatedNode node) {
        if (node.getLineNumber() < 1 || node.getNodeMetaData(GROOVYDOC) != null) {
            return;
        }
        String doc = docAbove(source, janitor, node.getLineNumber());
        if (doc != null && !doc.isEmpty()) {
            node.putNodeMetaData(GROOVYDOC, doc);
        }
    }

    /**
     * Walks up from the line above the declaration over blank and annotation lines; the comment must end
     * there.
     */
    private static String docAbove(ReaderSource source, Janitor janitor, int declarationLine) {
        int line = declarationLine - 1;
        String text = line > 0 ? source.getLine(line, janitor) : null;
        while (text != null && (text.trim().isEmpty() || text.trim().startsWith("@"))) {
            line--;
            text = line > 0 ? source.getLine(line, janitor) : null;
        }
        if (text == null || !text.trim().endsWith("*/")) {
            return null;
        }

        LinkedList<String> lines = new LinkedList<>();
        while (text != null) {
            lines.addFirst(text);
            if (text.contains("/**")) {
                break;
            }
            if (text.contains("/*")) {
                return null; // a plain comment, not Groovydoc
            }
            line--;
            text = line > 0 ? source.getLine(line, janitor) : null;
        }
        if (text == null) {
            return null;
        }

        StringBuilder doc = new StringBuilder();
        for (String l : lines) {
            String cleaned = l.trim();
            if (cleaned.startsWith("/**")) {
                cleaned = cleaned.substring(3);
            }
            if (cleaned.endsWith("*/")) {
                cleaned = cleaned.substring(0, cleaned.length() - 2);
            }
            if (cleaned.startsWith("*")) {
                cleaned = cleaned.substring(1);
            }
            cleaned = cleaned.trim();
            if (!cleaned.isEmpty()) {
                doc.append(doc.length() == 0 ? "" : " ").append(cleaned);
            }
        }
        return doc.toString();
    }
}
