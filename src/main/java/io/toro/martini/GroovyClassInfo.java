/*
 * Pairs a compiled class's name with the path of its class file, which is derived from that name
 * and the output directory.
 */
package io.toro.martini;

import java.nio.file.Path;
import java.util.Objects;

import org.codehaus.groovy.ast.ClassNode;

/**
 * A class produced by a compilation: its name and the class file written for it.
 */
public final class GroovyClassInfo {

    private final String name;
    private final Path classFile;

    private GroovyClassInfo(String name, Path classFile) {
        this.name = Objects.requireNonNull(name, "name is null");
        this.classFile = Objects.requireNonNull(classFile, "classFile is null");
    }

    /**
     * @param classNode the generated class
     * @param target    the directory the compilation writes into
     */
    static GroovyClassInfo of(ClassNode classNode, Path target) {
        String name = classNode.getName();
        Path classFile = target;
        // Each dot-separated segment of the name adds one directory level, so target /out and name
        // a.b.Foo give /out/a/b/Foo.
        for (String segment : name.split("\\.")) {
            classFile = classFile.resolve(segment);
        }
        // Swaps the last segment for the same name plus .class, turning /out/a/b/Foo into
        // /out/a/b/Foo.class. A name such as a.Outer$Inner stays whole in its last segment and
        // gives /out/a/Outer$Inner.class.
        return new GroovyClassInfo(name, classFile.resolveSibling(classFile.getFileName() + ".class"));
    }

    @Override
    public String toString() {
        return name + " (" + classFile + ")";
    }
}
