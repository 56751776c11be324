package io.toro.martini;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;
import groovy.util.DelegatingScript;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CompileUnit;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.tools.GroovyClass;

/**
 * Wraps a compiled script class. One script instance is built up front, so instantiation errors
 * surface in of(); every run gets a new instance, with an empty binding of its own when none is given.
 */
public final class GScript {

    private static final Parameter[] ARGS_PARAM = {new Parameter(ClassHelper.makeWithoutCaching(String[].class), "args")};
    private static final Binding EMPTY_BINDING = new Binding();
    private static final GroovyObject DEFAULT_DELEGATE = new GroovyObjectSupport() {
    };

    private final Class<?> clazz;

    private GScript(Class<?> clazz) {
        this.clazz = Objects.requireNonNull(clazz, "clazz is null");
        // Creating one instance here makes instantiation errors surface in of() rather than on the first
        // run.
        InvokerHelper.createScript(clazz, EMPTY_BINDING);
    }

    public static GScript of(Class<?> clazz) {
        return new GScript(clazz);
    }

    static GScript of(ClassNode cn) {
        try {
            validate(cn);
        } catch (GScriptException cause) {
            throw new IllegalArgumentException(cause);
        }
        CompileUnit ast = cn.getCompileUnit();
        // A fresh child loader, so the generated classes are defined apart from the AST's loader.
        GroovyClassLoader loader = new GroovyClassLoader(ast.getClassLoader());
        Compiler compiler = Compiler.of(ast.getConfig(), loader);
        SourceUnit source = compiler.addSource(cn.getModule().getContext());
        // Tracks names already defined so no class is defined twice in this loader. The main class
        // is listed up front, so the callback never defines it; it is defined last, after its
        // inner classes.
        Set<String> definedClass = new HashSet<>();
        definedClass.add(cn.getName());
        GroovyClass groovyClass = compiler.generateClass(cn, source, (innerClassNode, innerGroovyClass) -> {
            if (definedClass.contains(innerClassNode.getName())) {
                return;
            }
            loader.defineClass(innerClassNode.getName(), innerGroovyClass.getBytes());
            definedClass.add(innerClassNode.getName());
        });
        return of(loader.defineClass(groovyClass.getName(), groovyClass.getBytes()));
    }

    public static void validate(ReadOnlyClassNode classNode) throws GScriptException {
        validate(classNode.classNode);
    }

    private static void validate(ClassNode classNode) throws GScriptException {
        // check for class declaration
        ClassNode unexpectedClass = null;
        // A non-script class counts as unexpected unless it has main(String[] args).
        if (!classNode.isScript() && !classNode.hasMethod("main", ARGS_PARAM)) {
            unexpectedClass = classNode;
        }
        ModuleNode ast = classNode.getModule();
        // Any class in the module other than the main class is also rejected, and it takes the
        // place of the class found above.
        for (ClassNode cn : ast.getClasses()) {
            if (!ast.getMainClassName().equals(cn.getName())) {
                unexpectedClass = cn;
                break;
            }
        }
        if (unexpectedClass != null) {
            throw new GScriptException(ReadOnlyASTNode.of(unexpectedClass), ReadOnlyClassNode.of(unexpectedClass), "Unexpected class declaration");
        }
    }

    public <T> T run() {
        // With no binding, the run gets a new empty one.
        return run(null, null);
    }

    public <T> T run(Binding binding) {
        return run(binding, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T run(Binding binding, Supplier<Object> delegate) {
        // A new instance per run, so no run sees the variables another one assigned
        Script script = InvokerHelper.createScript(clazz, binding != null ? binding : new Binding());
        if (script instanceof DelegatingScript) {
            ((DelegatingScript) script).setDelegate(delegate != null ? delegate.get() : DEFAULT_DELEGATE);
        }
        return (T) script.run();
    }
}
