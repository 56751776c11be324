/*
 * Compilation unit that parses a named script through class generation and hands back its module
 * AST. Separately, it turns one ClassNode and its inner classes into bytecode on demand.
 * Generation reuses one GeneratorContext and installs a MOP writer factory that stops MOP methods
 * being emitted for classes whose source unit is already at or past class generation.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import groovyjarjarasm.asm.ClassVisitor;
import groovyjarjarasm.asm.ClassWriter;

import java.util.LinkedList;
import java.util.function.BiConsumer;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.classgen.AsmClassGenerator;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.classgen.asm.MopWriter;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.tools.GroovyClass;

final class Compiler extends CompilationUnit {

    // Past class generation, MOP methods must not be written again
    private static final MopWriter.Factory MOP_WRITER_FACTORY = controller -> {
        // The phase comes from the source unit of the class's module. Below class generation the
        // default factory is used; otherwise the writer's two MOP steps do nothing.
        int phase = controller.getClassNode().getModule().getContext().getPhase();
        if (phase < CompilePhase.CLASS_GENERATION.getPhaseNumber()) {
            return MopWriter.FACTORY.create(controller);
        }
        return new MopWriter(controller) {

            @Override
            public void createMopMethods() {
            }

            @Override
            protected void generateMopCalls(LinkedList<MethodNode> mopCalls, boolean useThis) {
            }
        };
    };

    /**
     * Shared by every generateClass call on this compiler.
     */
    private final GeneratorContext context;

    private Compiler(CompilerConfiguration config, GroovyClassLoader loader) {
        super(config, null, loader);
        context = new GeneratorContext(ast);
    }

    static Compiler of(CompilerConfiguration config, GroovyClassLoader loader) {
        return new Compiler(config, loader);
    }

    GroovyClass generateClass(ClassNode classNode, SourceUnit source, BiConsumer<ClassNode, GroovyClass> innerClassGenCallback) {
        // A declared __$swapInit method is taken as a sign that the optimizer already ran, and a
        // declared __$stMC field as a sign that the verifier did, so neither is repeated.
        if (classNode.getDeclaredMethod("__$swapInit", Parameter.EMPTY_ARRAY) == null) {
            optimizer.visitClass(classNode, source);
        }
        if (classNode.getDeclaredField("__$stMC") == null) {
            verifier.visitClass(classNode);
        }
        ClassVisitor visitor = createClassVisitor();
        AsmClassGenerator generator = new AsmClassGenerator(source, context, visitor, source.getName());
        // An existing factory in the node's metadata is kept.
        if (classNode.getNodeMetaData(MopWriter.Factory.class) == null) {
            classNode.setNodeMetaData(MopWriter.Factory.class, MOP_WRITER_FACTORY);
        }
        generator.visitClass(classNode);
        LinkedList<ClassNode> innerClasses = generator.getInnerClasses();
        // Inner classes are generated depth first through recursion; the callback gets each one,
        // deepest first, before this class's bytes are taken.
        while (!innerClasses.isEmpty()) {
            ClassNode innerClassNode = innerClasses.removeFirst();
            GroovyClass groovyClass = generateClass(innerClassNode, source, innerClassGenCallback);
            innerClassGenCallback.accept(innerClassNode, groovyClass);
        }
        // The cast relies on createClassVisitor returning a ClassWriter.
        byte[] bytes = ((ClassWriter) visitor).toByteArray();
        GroovyClass groovyClass = new GroovyClass(classNode.getName(), bytes);
        generatedClasses.add(groovyClass);
        return groovyClass;
    }

    GroovyClass generateClass(ClassNode classNode, SourceUnit source) {
        return generateClass(classNode, source, (cn, groovyClass) -> {
            // no op
        });
    }

    ReadOnlyModuleNode generateAst(String name, String scriptText) {
        SourceUnit source = addSource(name, scriptText);
        // Runs the phases through class generation, then wraps the parsed module of the added
        // source.
        compile(CompilePhase.CLASS_GENERATION.getPhaseNumber());
        return ReadOnlyModuleNode.of(source.getAST());
    }
}
