/*
 * Compiles Groovy source into class files, runs it as a script, or returns its read-only syntax
 * tree. One GroovyClassLoader and one cache of parsed module trees are shared by all operations.
 * The cache key comes from a replaceable function of name and text, which by default uses the text
 * alone. Every operation builds a fresh compiler from a copy of the base configuration. The Path
 * and Reader overloads read the text, take the file's base name as the script name, and delegate
 * to the String overloads, so caching and redirection happen in one place.
 */
package io.toro.martini;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;

import groovyjarjarasm.asm.ClassVisitor;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CompileUnit;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

/**
 * Groovy Compiler engine.
 *
 */
public final class GroovyCompilerEngineImpl implements GroovyCompilerEngine {
    /**
     * Zero-length array handed to toArray so it returns a correctly typed CompilationCustomizer
     * array; being empty, one shared instance serves every call.
     */
    private static final CompilationCustomizer[] CUSTOMIZER_ARRAY = new CompilationCustomizer[0];

    /**
     * Never modified; createCompiler copies it for each compiler so per-compile changes such as
     * the target directory do not leak between calls.
     */
    private final CompilerConfiguration baseConfig;

    /**
     * Shared by every compiler this engine creates, so classes it caches outlive a single call
     * until clearGScriptCache clears it.
     */
    private final GroovyClassLoader loader;

    /**
     * Holds module trees keyed by cacheKeyGenerator; with the default key two scripts with
     * identical text but different names hit the same entry, which is why cached script classes
     * are redirected to the requested name on reuse.
     */
    private final Cache<String, ReadOnlyModuleNode> cachedAst;

    // mutable setting
    private BiFunction<String, String, String> cacheKeyGenerator = (className, scriptText) -> scriptText;

    // mutable setting
    private String defaultClassName = "Script.groovy";

    /**
     * Creates a new instance.
     * @param config the base configuration for all compiler
     * @param loader the parent class loader of internal class loader
     */
    public GroovyCompilerEngineImpl(CompilerConfiguration config, ClassLoader loader) {
        // Default cache keeps at most 200 trees and holds them through soft references, so the
        // garbage collector may drop entries under memory pressure and they are rebuilt on the
        // next miss.
        this(config, loader, Caffeine.newBuilder().maximumSize(200)
                .softValues().build());
    }

    /**
     * Creates a new instance.
     * @param config the base configuration for all compiler
     * @param loader the parent class loader of internal class loader
     * @param cachedAst ast node cache whose key is compile target
     */
    public GroovyCompilerEngineImpl(CompilerConfiguration config, ClassLoader loader,
            Cache<String, ReadOnlyModuleNode> cachedAst) {
        this.loader = new GroovyClassLoader(Objects.requireNonNull(loader, "loader is null"), config, true);
        this.baseConfig = Objects.requireNonNull(config, "config is null");
        this.cachedAst = Objects.requireNonNull(cachedAst, "cachedAst is null");
    }

    /**
     * Sets cache key generator for ast nodes.
     * If there are difference resolves for the same compile target, the generator should return unique key.
     * @param cacheKeyGenerator accepts file name, script text and derive cached key
     */
    public void setCacheKeyGenerator(BiFunction<String, String, String> cacheKeyGenerator) {
        // Null restores the text-only default, so the field is never null when compile or getAst
        // apply it.
        if (cacheKeyGenerator == null) {
            this.cacheKeyGenerator = (className, scriptText) -> scriptText;
            return;
        }

        this.cacheKeyGenerator = cacheKeyGenerator;
    }

    /**
     * Sets default name for resolving script.
     * <p>
     * This name is used when no script name is given.
     * @param defaultClassName default class name
     */
    public void setDefaultClassName(String defaultClassName) {
        // Read by the resolveAst overloads that take no name.
        this.defaultClassName = defaultClassName;
    }

    /**
     * Sets the source loader to retrieve sources that fits the same naming pattern of groovy file.
     * This loader should not require file extension to the passed points.
     * @param sourceLoader specify resource URL by the pointer
     */
    public void setSourceLoader(Function<String, URL> sourceLoader) {
        // Replaces the loader's resource lookup: a dotted name such as a.b.C becomes a/b/C plus
        // each configured script extension in turn, e.g. a/b/C.groovy, and the first non-null URL
        // is returned.
        loader.setResourceLoader((name) -> {
            for (String extension : baseConfig.getScriptExtensions()) {
                try {
                    String filename = name.replace('.', '/') + "." + extension;
                    URL file = sourceLoader.apply(filename);
                    // A null URL moves on to the next extension; anything the supplied function
                    // throws is swallowed and also moves on.
                    if (file == null) {
                        continue;
                    }
                    return file;
                } catch (Throwable e) {}
            }
          // Null when no extension produced a URL.
          return null;
        });
    }

    /**
     * Clears internal GScript and Class loader cache.
     * By clearing these caches, you can execute evaluate
     * methods without re-instantiate compiler.
     */
    public void clearGScriptCache() {
        //GScript keeps their own class loader.
        loader.clearCache();

        // Only entries currently in the cache are visited; each cached main class node has
        // removeGScript called on it.
        for (Map.Entry<String, ReadOnlyModuleNode> entry : cachedAst.asMap().entrySet()) {
            entry.getValue().getMainClassNode().removeGScript();
        }
    }

    @Override
    public List<GroovyClassInfo> compile(final String name, String scriptText,
            final Path target, boolean cacheable) throws CompilationFailedException {
        // The target must be an existing directory on the default file system, because only its
        // path string is passed to the compiler as the output directory.
        if (!Files.isDirectory(target)) {
            throw new IllegalArgumentException("target '" + target + "' must be a directory");
        }

        if (!FileSystems.getDefault().equals(target.getFileSystem())) {
            throw new IllegalArgumentException("target '" + target + "' file system is not supported");
        }

        // Filled either by the class generation callback or by the reuse loop below; its emptiness
        // later tells whether this call already compiled.
        final List<GroovyClassInfo> classInfos = new LinkedList<>();
        Compiler compiler = createCompiler();
        compiler.getConfiguration().setTargetDirectory(target.toString());

        // The source is registered before any compile so the cache loader can read its AST and the
        // reuse branch can move it to a later phase.
        SourceUnit source = compiler.addSource(name, scriptText);

        //callback for gathering class information
        Supplier<CompilationUnit.ClassgenCallback> classgenCallback = () -> new CompilationUnit.ClassgenCallback() {
            @Override
            public void call(ClassVisitor classVisitor, ClassNode classNode) throws CompilationFailedException {
                // Records one entry per class the compiler generates, pointing at the target
                // directory.
                classInfos.add(GroovyClassInfo.of(classNode, target));
            }
        };

        // get ast node
        String key = cacheKeyGenerator.apply(name, scriptText);
        final ReadOnlyModuleNode cache;
        // On a cache miss Caffeine runs the loader: it compiles through CLASS_GENERATION, filling
        // classInfos via the callback, and stores the resulting module tree; on a hit nothing is
        // compiled and classInfos stays empty.
        if (cacheable) {
            //generate if cache is missing
            cache = cachedAst.get(key, k -> {
                compiler.setClassgenCallback(classgenCallback.get());
                compiler.compile(CompilePhase.CLASS_GENERATION.getPhaseNumber());
                return ReadOnlyModuleNode.of(source.getAST());
            });

            // Caffeine's get yields null only when the loader itself returns null.
            if (cache == null) {
                throw new AssertionError("The ast cache should never be null value");
            }
        } else {
            // trying to get it, but it may return null
            compiler.setClassgenCallback(classgenCallback.get());
            // Not cacheable: the callback is installed up front so the full compile below fills
            // classInfos if no cached tree is found; this path only reads the cache and never
            // stores into it.
            cache = cachedAst.getIfPresent(key);
        }

        // reuse existing cached ast tree
        if (cache != null && classInfos.isEmpty()) {
            // reuse existing ast node
            source.gotoPhase(CompilePhase.OUTPUT.getPhaseNumber());
            // Reached only when a cached tree exists and nothing compiled yet in this call; the
            // source jumps to OUTPUT so the final compile does not reparse it, and a fresh module
            // for this source receives the cached classes.
            ModuleNode module = new ModuleNode(source);

            CompileUnit ast = compiler.getAST();
            ast.addModule(module);

            // A cached script class whose simple name differs from the requested name is
            // redirected, e.g. cached as Foo but compiled as Bar; inner classes are recorded by
            // the generateClass callback before the class itself.
            for (ClassNode classNode : cache.moduleNode.getUnit().getClasses()) {
                boolean cachedScript = classNode.isScript()
                        && !classNode.getNameWithoutPackage().equals(name);
                if (cachedScript) {
                    classNode = ClassNodeRedirector.redirect(classNode, name);
                }

                module.addClass(classNode);
                compiler.generateClass(classNode, source,
                        (innerClassNode, groovyClass) -> classInfos.add(GroovyClassInfo.of(innerClassNode, target)));
                classInfos.add(GroovyClassInfo.of(classNode, target));
            }

            // Runs the remaining phases of the unit once the cached classes have been generated
            // and registered.
            compiler.compile();
            return classInfos;
        }

        // Miss paths end here: the cacheable miss already compiled up to CLASS_GENERATION inside
        // the loader and finishes the rest, while the non-cacheable miss compiles fully with the
        // callback filling classInfos.
        compiler.compile();
        return classInfos;
    }

    @Override
    public List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable)
            throws CompilationFailedException, IOException {

        // Base name drops directories and extension, e.g. /src/Foo.groovy gives Foo.
        String scriptName = FilenameUtils.getBaseName(file.toString());
        // auto closeable
        try (Reader reader = Files.newBufferedReader(file)) {
            return this.compile(scriptName, reader, target, cacheable);
        }
    }

    @Override
    public List<GroovyClassInfo> compile(
            String name, Reader in, Path target, boolean cacheable) throws CompilationFailedException, IOException {
        // The whole reader is read into memory; the caller owns it, and the Path overloads close
        // it with try-with-resources.
        String scriptText = IOUtils.toString(in);
        return compile(name, scriptText, target, cacheable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T evaluate(String name, String scriptText, Binding binding, boolean cacheable)
            throws CompilationFailedException {
        // The cast to T is unchecked, so a mismatch surfaces as ClassCastException where the
        // caller assigns the result.
        GScript gscript = getAst(name, scriptText, cacheable).getMainClassNode().getGScript();
        return (T) gscript.run(binding);
    }

    @Override
    public <T> T evaluate(Path file, Binding binding, boolean cacheable) throws CompilationFailedException, IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return this.<T>evaluate(scriptName, reader, binding, cacheable);
        }
    }

    @Override
    public <T> T evaluate(
            String name, Reader in, Binding binding, boolean cacheable) throws CompilationFailedException, IOException {
        String scriptText = IOUtils.toString(in);
        return this.<T>evaluate(name, scriptText, binding, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(final String name, String scriptText, boolean cacheable)
            throws CompilationFailedException {
        // Non-script main classes are returned as they are; script main classes are redirected to
        // the requested name and rewrapped with the same module node, since a cached tree may have
        // come from another name.
        final ReadOnlyModuleNode ast = getAst(name, scriptText, cacheable);

        if (!ast.getMainClassNode().isScript()) {
            return ast;
        }

        ReadOnlyClassNode mainClassNode = ast.getMainClassNode();
        ClassNode redirected = ClassNodeRedirector.redirect(mainClassNode.classNode, name);
        return ReadOnlyModuleNode.of(ast.moduleNode, redirected);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Path file, boolean cacheable) throws CompilationFailedException, IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return this.resolveAst(scriptName, reader, cacheable);
        }
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String name, Reader in, boolean cacheable) throws CompilationFailedException, IOException {
        String scriptText = IOUtils.toString(in);
        return resolveAst(name, scriptText, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(Reader in, boolean cacheable) throws CompilationFailedException, IOException {
        // Uses defaultClassName, which is Script.groovy unless changed.
        return this.resolveAst(defaultClassName, in, cacheable);
    }

    @Override
    public ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException {
        return this.resolveAst(defaultClassName, scriptText, cacheable);
    }

    @Override
    public GScript parseAsRunnable(String name, String scriptText, boolean cacheable)
            throws CompilationFailedException {
        // Same GScript that evaluate would run, returned without running it.
        return this.getAst(name, scriptText, cacheable).getMainClassNode().getGScript();
    }

    @Override
    public GScript parseAsRunnable(Path file, boolean cacheable)
            throws CompilationFailedException, IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            String scriptName = FilenameUtils.getBaseName(file.toString());
            return this.parseAsRunnable(scriptName, reader, cacheable);
        }
    }

    @Override
    public GScript parseAsRunnable(String name, Reader in, boolean cacheable)
            throws CompilationFailedException, IOException {
        String scriptText = IOUtils.toString(in);
        return this.parseAsRunnable(name, scriptText, cacheable);
    }

    private ReadOnlyModuleNode getAst(String name, String scriptText, boolean cacheable) {
        // Same key function as compile, so both paths share cache entries.
        String key = cacheKeyGenerator.apply(name, scriptText);

        final ReadOnlyModuleNode cache;
        if (cacheable) {
            //generate if cache is missing
            cache = cachedAst.get(key, (k) -> {
                return createCompiler().generateAst(name, scriptText);
            });

            if (cache == null) {
                throw new RuntimeException("The ast cache should never give null values");
            }
        } else {
            // Non-cacheable lookups read an existing entry but never store one.
            cache = cachedAst.getIfPresent(key);
        }

        if (cache != null) {
            return cache;
        }

        // With no cached entry the tree is rebuilt on every call.
        return createCompiler().generateAst(name, scriptText);
    }

    private Compiler createCompiler() {
        // The base configuration is copied, and its customizers are then added to the copy
        // explicitly.
        CompilerConfiguration config = new CompilerConfiguration(baseConfig);
        CompilationCustomizer[] compilationCustomizers = baseConfig.getCompilationCustomizers()
                .toArray(CUSTOMIZER_ARRAY);
        config.addCompilationCustomizers(compilationCustomizers);

        Compiler compiler = Compiler.of(config, loader);

        // Every compiler gets ClassTimestampAdder as the first operation of the CLASS_GENERATION
        // phase.
        compiler.addFirstPhaseOperation(ClassTimestampAdder.INSTANCE, CompilePhase.CLASS_GENERATION.getPhaseNumber());
        return compiler;
    }
}
