/*
 * Keeps compiled Groovy classes in step with source files under a loaded package's code/ folder.
 * onEvent keeps only .groovy files whose relative path starts with code/. It debounces per file
 * path and hands the work to the executor. Deletes remove the classes compiled next to the source.
 * Other actions compile the file with the package's GroovyFeature engine, passing the path from
 * getInfo().getServiceFile() as the home, and then reload the class loader. Each task rechecks
 * that the package is loaded when it runs, because state may change between the event and the
 * debounced run.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.common.Debouncer;
import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.fs.FileEventListener;
import io.toro.martini.ipackage.fs.PackageFileEvent;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.martinipackage.GroovyScriptHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * Compiles a Groovy file of a loaded package's code folder when it is created or modified, with the
 * package's compiler engine, into the code folder; then the package gets a fresh class loader so the
 * new classes are used. When a Groovy file is deleted, the classes compiled from it (in its folder)
 * are deleted. Events for one file are debounced; the work runs on the executor. It subscribes itself
 * to the package file events when the context is refreshed.
 */
public class FileEventListeningCompiler implements FileEventListener {

    private static final Logger logger = LoggerFactory.getLogger(FileEventListeningCompiler.class);
    private static final String GROOVY_EXTENSION = "groovy";
    /**
     * This is matched as a prefix of the relative path, so files at any depth under code/ are
     * handled.
     */
    private static final String CODE_FOLDER = "code/";

    private final PackageManager packageManager;
    private final ExecutorService executorService;
    private final Debouncer debouncer;

    /**
     * @param eventPublisher unused: FileSystemConfig passes it, but no compilation event has a listener
     *                       in the build
     */
    public FileEventListeningCompiler(PackageManager packageManager, MartiniEventPublisher eventPublisher,
                                      ExecutorService executorService, Debouncer debouncer) {
        this.packageManager = Objects.requireNonNull(packageManager, "packageManager is null");
        this.executorService = Objects.requireNonNull(executorService, "executorService is null");
        this.debouncer = Objects.requireNonNull(debouncer, "debouncer is null");
    }

    @EventListener
    public void init(ContextRefreshedEvent event) {
        try {
            event.getApplicationContext().getBean(PackageFileEventListenerRegistry.class).subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to add to file event listener registry. Groovy files will not be compiled on change.", e);
        }
    }

    @Override
    public void onEvent(PackageFileEvent event) {
        PackagePath path = event.getPath();
        // Both checks must pass, so a .groovy file outside code/ or a non-Groovy file under code/
        // is ignored.
        if (!path.getExtension().filter(GROOVY_EXTENSION::equals).isPresent()
                || !path.getRelativePath().filter(p -> p.startsWith(CODE_FOLDER)).isPresent()) {
            return;
        }

        if (PackageFileEvent.Action.DELETE.equals(event.getAction())) {
            // The debounce key is the full path, so a burst of events on one file is handled
            // together, while different files are handled separately. Delete and compile for the
            // same path share that key.
            debouncer.debounce(path.toString(), () -> executorService.execute(() -> deleteClasses(path)));
        } else {
            debouncer.debounce(path.toString(), () -> executorService.execute(() -> compile(path)));
        }
    }

    private Optional<MartiniPackage> loadedPackage(String packageName) {
        return packageManager.getPackage(packageName).filter(p -> PackageState.isLoaded(p.getState()));
    }

    private void compile(PackagePath path) {
        String packageName = path.getPackageName();
        Optional<MartiniPackage> thePackage = loadedPackage(packageName);
        // path.exist() is checked when the task runs, so a file that is gone by then is not
        // compiled.
        if (!thePackage.isPresent() || !path.exist()) {
            return;
        }

        GroovyCompilerEngine compilerEngine;
        try {
            // A package without a GroovyFeature throws FeatureNotSupported, which is treated as
            // nothing to compile.
            compilerEngine = thePackage.get().getFeature(GroovyFeature.class).getCompilerEngine();
        } catch (FeatureNotSupported e) {
            logger.debug("Package '{}' has no Groovy compiler engine; '{}' is not compiled", packageName, path);
            return;
        }

        Path file = path.toPath();
        Path codeHome = thePackage.get().getInfo().getServiceFile().toPath();
        try {
            GroovyScriptHelper.validateThenCompile(compilerEngine, file, codeHome);
        } catch (Throwable e) {
            logger.warn("Unable to compile '{}' of package '{}': {}", file, packageName, e.getMessage());
            return;
        }
        logger.debug("Compiled '{}' of package '{}'", file, packageName);
        // The class loader is reloaded only after a successful compile, so the new classes are
        // picked up by a fresh loader.
        reloadClassloader(thePackage.get());
    }

    /**
     * Deletes "Name.class" and "Name$*.class" next to the deleted "Name.groovy".
     */
    private void deleteClasses(PackagePath path) {
        // Nothing is deleted for a package that is not loaded or for a path with no parent folder.
        if (!loadedPackage(path.getPackageName()).isPresent() || !path.getParent().isPresent()) {
            return;
        }
        PackagePath folder = path.getParent().get();
        String fileName = path.getFileName().orElse("");
        // This strips the extension and its dot, so 'Foo.groovy' becomes 'Foo'. The onEvent filter
        // guarantees the '.groovy' ending.
        String baseName = fileName.substring(0, fileName.length() - GROOVY_EXTENSION.length() - 1);

        // Names are collected first and deleted after the stream is closed, so the folder is not
        // changed while it is being listed.
        List<String> classFiles = new ArrayList<>();
        // For base name Foo, the glob matches Foo.class and Foo$anything.class, such as inner and
        // closure classes, but not FooBar.class.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder.toPath(), baseName + "{,$*}.class")) {
            for (Path classFile : stream) {
                classFiles.add(classFile.getFileName().toString());
            }
        } catch (IOException e) {
            logger.debug("Unable to list compiled classes of '{}'", path, e);
            return;
        }
        for (String classFile : classFiles) {
            try {
                folder.resolve(classFile).delete();
            } catch (IOException e) {
                logger.warn("Unable to delete '{}' compiled from deleted '{}'", classFile, path, e);
            }
        }
    }

    private static void reloadClassloader(MartiniPackage thePackage) {
        ClassLoader classLoader = thePackage.getClassLoader();
        // Only a MartiniUrlClassloader is reloaded, and its result is ignored here.
        if (classLoader instanceof MartiniUrlClassloader) {
            ((MartiniUrlClassloader) classLoader).reload();
        }
    }
}
