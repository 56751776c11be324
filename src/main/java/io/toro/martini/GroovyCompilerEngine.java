/*
 * Declares four families of Groovy operations. Within each family, the same source is taken in up
 * to three forms: text with a name, a file path, or a reader. compile writes class files and lists
 * them as GroovyClassInfo values. evaluate runs a script against a Binding and returns its value,
 * resolveAst returns a ReadOnlyModuleNode, and parseAsRunnable returns a GScript. Every method
 * takes the same cacheable flag, so each caller chooses per call whether the parsed tree may be
 * kept and reused.
 */
package io.toro.martini;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Compiles, parses and runs Groovy sources of one package. When {@code cacheable} is true the parsed
 * tree of a source is kept and reused.
 */
public interface GroovyCompilerEngine {

    /**
     * Compiles a source and writes its classes under the target directory.
     *
     * @return the classes written
     */
    List<GroovyClassInfo> compile(String name, String scriptText, Path target, boolean cacheable)
            throws CompilationFailedException;

    /**
     * File form of compile; IOException is added because reading the file can fail before
     * compilation starts.
     */
    List<GroovyClassInfo> compile(Path file, Path target, boolean cacheable)
            throws CompilationFailedException, IOException;

    /**
     * Reader form of compile; the caller supplies the name alongside the reader, and reading can
     * fail with IOException.
     */
    List<GroovyClassInfo> compile(String name, Reader in, Path target, boolean cacheable)
            throws CompilationFailedException, IOException;

    /**
     * Runs a script and returns its value.
     */
    <T> T evaluate(String name, String scriptText, Binding binding, boolean cacheable)
            throws CompilationFailedException;

    <T> T evaluate(Path file, Binding binding, boolean cacheable) throws CompilationFailedException, IOException;

    <T> T evaluate(String name, Reader in, Binding binding, boolean cacheable)
            throws CompilationFailedException, IOException;

    /**
     * Parses a source up to class generation and returns its read-only tree.
     */
    ReadOnlyModuleNode resolveAst(String name, String scriptText, boolean cacheable) throws CompilationFailedException;

    /**
     * File form of resolveAst; it takes no separate name argument.
     */
    ReadOnlyModuleNode resolveAst(Path file, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * Reader form of resolveAst, with a name given alongside the reader.
     */
    ReadOnlyModuleNode resolveAst(String name, Reader in, boolean cacheable)
            throws CompilationFailedException, IOException;

    /**
     * Takes a reader with no name argument at all.
     */
    ReadOnlyModuleNode resolveAst(Reader in, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * Takes only the script text, with no name argument.
     */
    ReadOnlyModuleNode resolveAst(String scriptText, boolean cacheable) throws CompilationFailedException;

    /**
     * Parses a script into a runnable {@link GScript}.
     */
    GScript parseAsRunnable(String name, String scriptText, boolean cacheable) throws CompilationFailedException;

    /**
     * File form of parseAsRunnable; reading the file can fail with IOException.
     */
    GScript parseAsRunnable(Path file, boolean cacheable) throws CompilationFailedException, IOException;

    /**
     * Reader form of parseAsRunnable, with the name given alongside the reader.
     */
    GScript parseAsRunnable(String name, Reader in, boolean cacheable) throws CompilationFailedException, IOException;
}
