/*
 * Collects default imports through chained add methods and applies them to each compiled module in
 * the conversion phase. Adds may happen while compilations run, so both lists are synchronized and
 * are iterated under their own locks. At call time, each class import is loaded through the
 * source's class loader without being initialized and is attached under its alias. Each star
 * import gets the trailing dot the module expects.
 */
package io.toro.martini;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds default imports to every compiled source. Class imports are resolved through the compilation's
 * class loader when applied and added as resolved class nodes; a class that cannot be loaded is left out
 * (and logged) instead of failing the compilation. Star imports are added as given.
 */
public class ResolvedImportCustomizer extends CompilationCustomizer {

    private static final Logger logger = LoggerFactory.getLogger(ResolvedImportCustomizer.class);

    /**
     * Each entry is {alias, className}; duplicates are kept and applied each time.
     */
    private final List<String[]> imports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> starImports = Collections.synchronizedList(new ArrayList<>());

    public ResolvedImportCustomizer() {
        // Conversion comes before Groovy's class resolution, so the imports are in place when
        // names in the source get resolved.
        super(CompilePhase.CONVERSION);
    }

    /**
     * Imports a class under its simple name.
     */
    public ResolvedImportCustomizer addImport(String className) {
        // The alias is the last dot and dollar segment, so a.b.Outer$Inner is imported as Inner.
        return addImport(simpleName(className), className);
    }

    public ResolvedImportCustomizer addImport(String alias, String className) {
        imports.add(new String[]{alias, className});
        return this;
    }

    /**
     * Imports a class under its simple name, as a plain {@code import a.b.Foo} does.
     */
    public ResolvedImportCustomizer addImportWithoutAlias(String className) {
        // Adds exactly the same entry as addImport(className).
        return addImport(className);
    }

    /**
     * @param packageNames package names, without a trailing ".*"
     */
    public ResolvedImportCustomizer addStarImports(String... packageNames) {
        Collections.addAll(starImports, packageNames);
        return this;
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        ModuleNode module = source.getAST();
        // a module is customized once, through its main class
        if (!classNode.getName().equals(module.getMainClassName())) {
            return;
        }

        // Holding the list's lock while iterating keeps a concurrent addImport from causing a
        // ConcurrentModificationException.
        synchronized (imports) {
            for (String[] anImport : imports) {
                try {
                    // Passing false loads the class without running its static initializers.
                    Class<?> theClass = Class.forName(anImport[1], false, source.getClassLoader());
                    module.addImport(anImport[0], ClassHelper.make(theClass));
                } catch (ClassNotFoundException | LinkageError e) {
                    logger.debug("Default import '{}' is not available and was left out", anImport[1], e);
                }
            }
        }
        synchronized (starImports) {
            for (String packageName : starImports) {
                // Turns "java.util" into "java.util." and leaves "java.util." as it is.
                module.addStarImport(packageName.endsWith(".") ? packageName : packageName + ".");
            }
        }
    }

    private static String simpleName(String className) {
        // lastIndexOf gives -1 when the character is absent, so adding 1 keeps the whole string.
        // For example, a.b.Outer$Inner gives Outer$Inner here and Inner on the next line.
        String name = className.substring(className.lastIndexOf('.') + 1);
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
