/*
 * Runs at the CONVERSION phase, once per class node of each compiled source unit. The field is
 * added to the AST before later phases resolve names in method bodies, so a class's references to
 * esb bind to it. Scripts, interfaces, enums and inner classes are skipped, and so is any class
 * that declares esb itself.
 */
package io.toro.martini.service.impl.groovy.compiler;

import io.toro.martini.GroovyMethods;

import java.lang.reflect.Modifier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

/**
 * Gives Groovy classes the {@code esb} object that scripts get through their binding: every top-level class
 * that declares no {@code esb} field or property gets a private static final {@code esb} field holding a
 * {@link GroovyMethods}.
 */
public class ESBCompilerCustomizer extends CompilationCustomizer {

    static final String ESB_FIELD = "esb";
    /**
     * Built once and shared by every field this customizer adds, both as the field type and as the
     * constructed type.
     */
    private static final ClassNode GROOVY_METHODS = ClassHelper.make(GroovyMethods.class);

    public ESBCompilerCustomizer() {
        super(CompilePhase.CONVERSION);
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        // A class with its own esb field or property keeps it untouched.
        if (classNode.isScript() || classNode.isInterface() || classNode.isEnum()
                || classNode instanceof InnerClassNode
                || classNode.getField(ESB_FIELD) != null || classNode.getProperty(ESB_FIELD) != null) {
            return;
        }
        // The initializer runs in the class's static initialisation, so each class gets one
        // GroovyMethods instance shared by all of its objects.
        classNode.addField(ESB_FIELD, Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL, GROOVY_METHODS,
                new ConstructorCallExpression(GROOVY_METHODS, ArgumentListExpression.EMPTY_ARGUMENTS));
    }
}
