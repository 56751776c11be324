/*
 * Deletes stale class files package by package: every class file in a package's code tree is read
 * with ASM for the source name it records, and the file is deleted when no matching source sits in
 * its own folder. I/O failures are caught per package, so one broken folder does not stop the
 * others, and a count is logged only when something was removed.
 */
package io.toro.martini.coder.development;

import io.toro.martini.ipackage.PackageInfo;
import io.toro.martini.ipackage.PackageInfoService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the compiled classes of services whose source is gone: every class file in a package's code
 * folder names the source file it was compiled from, and when that source no longer lies next to it the
 * class file is deleted, so the deleted service is neither served nor mapped. Run at startup, before the
 * packages other than core start. System packages are left alone.
 */
public class ServiceReaper implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ServiceReaper.class);

    private final PackageInfoService packageInfoService;

    public ServiceReaper(PackageInfoService packageInfoService) {
        this.packageInfoService = Objects.requireNonNull(packageInfoService, "packageInfoService is null");
    }

    @Override
    public void run() {
        for (PackageInfo info : packageInfoService.findAll()) {
            if (info.isSystemPackage()) {
                continue;
            }
            Path codeHome = info.getServiceFile().toPath();
            // A package whose code folder is missing, or is a plain file, has nothing to reap.
            if (!Files.isDirectory(codeHome)) {
                continue;
            }
            try {
                int reaped = reap(codeHome);
                if (reaped > 0) {
                    logger.info("Removed {} class file(s) without source from package '{}'", reaped, info.getName());
                }
            } catch (IOException e) {
                logger.warn("Could not remove the stale class files of package '{}'", info.getName(), e);
            }
        }
    }

    private int reap(Path codeHome) throws IOException {
        List<Path> classFiles;
        // All class files are collected and the walk's stream is closed before any file is
        // deleted, so no deletion runs while the tree is still being iterated.
        try (Stream<Path> files = Files.walk(codeHome)) {
            classFiles = files.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().endsWith(".class"))
                    .collect(Collectors.toList());
        }

        int reaped = 0;
        for (Path classFile : classFiles) {
            String source = sourceFileOf(classFile);
            // classes compiled without a source name are not ours to judge
            if (source != null && !sourceExists(classFile.getParent(), source)) {
                // Each class file is judged on its own, so every file recording the same vanished
                // source goes, for example both Hello.class and Hello$1.class when each records
                // Hello.groovy.
                Files.deleteIfExists(classFile);
                logger.debug("Removed '{}': its source '{}' is gone", classFile, source);
                reaped++;
            }
        }
        return reaped;
    }

    /**
     * The package's engine records a source by its base name ("Hello" for "Hello.groovy"), so a source
     * without extension matches a file of that base name with any extension.
     */
    private static boolean sourceExists(Path folder, String source) throws IOException {
        // The source is looked up next to the class file: for a/Hello.class recording
        // "Hello.groovy", only a/Hello.groovy is checked, and a dotted name not found stops here.
        if (Files.exists(folder.resolve(source))) {
            return true;
        }
        if (source.indexOf('.') >= 0) {
            return false;
        }
        // For a recorded "Hello", a/Hello.groovy or a/Hello.java counts as the source, but
        // a/Hello.class does not, since that is compiled output.
        try (Stream<Path> files = Files.list(folder)) {
            return files.anyMatch(f -> f.getFileName().toString().startsWith(source + ".")
                    && !f.getFileName().toString().endsWith(".class"));
        }
    }

    /**
     * @return the source file name recorded in the class file, or null
     */
    private static String sourceFileOf(Path classFile) {
        try (InputStream in = Files.newInputStream(classFile)) {
            String[] source = new String[1];
            // Only the class header is parsed, because SKIP_CODE and SKIP_FRAMES leave the method
            // bodies out; visitSource receives the SourceFile attribute, and the array stays null
            // when that attribute is absent.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM7) {
                @Override
                public void visitSource(String file, String debug) {
                    source[0] = file;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
            return source[0];
        } catch (IOException | RuntimeException e) {
            logger.debug("Could not read '{}'", classFile, e);
            return null;
        }
    }
}
