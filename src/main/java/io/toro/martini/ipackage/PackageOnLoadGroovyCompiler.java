/*
 * Acts only in after, once a LOAD has succeeded: it gets the compiler engine from the package's
 * GroovyFeature, walks the code folder for .groovy files, compiles them in parallel through
 * compileAll, then retries the failures one at a time while each round fixes at least one.
 * Whatever still fails, and an interruption, goes to the error consumer instead of failing the
 * load.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.martinipackage.GroovyScriptHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles every Groovy file of a package's code folder, with the package's compiler engine and into
 * the code folder, once the package has loaded. The files are compiled in parallel on the executor
 * and the load waits for them, so the classes are there when the package starts. A file that fails
 * to compile is reported to the package's errors; the others are still compiled.
 */
public class PackageOnLoadGroovyCompiler implements PackageLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(PackageOnLoadGroovyCompiler.class);

    /**
     * Supplied by the caller; this class only submits to it and never shuts it down.
     */
    private final ExecutorService executorService;

    public PackageOnLoadGroovyCompiler(ExecutorService executorService) {
        this.executorService = Objects.requireNonNull(executorService, "executorService is null");
    }

    @Override
    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
                       PackageLifecyleErrorConsumer errorConsumer) {
    }

    @Override
    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
                      PackageLifecyleErrorConsumer errorConsumer) {
        // Failed loads and every other event are ignored, so nothing compiles for a package that
        // did not load.
        if (!PackageLifecycleEventType.LOAD.equals(event) || ex != null) {
            return;
        }

        GroovyCompilerEngine compilerEngine;
        try {
            // A package without the Groovy feature is not an error; it is only logged at debug
            // level.
            compilerEngine = martiniPackage.getFeature(GroovyFeature.class).getCompilerEngine();
        } catch (FeatureNotSupported e) {
            logger.debug("Package '{}' has no Groovy compiler engine; nothing is compiled on load", martiniPackage.getName());
            return;
        }

        PackagePath codeFolder = martiniPackage.getInfo().getServiceFile();
        if (!PackagePath.isDirectory(codeFolder)) {
            return;
        }
        Path codeHome = codeFolder.toPath();

        List<Path> files;
        // Files.walk recurses into subfolders, and try-with-resources closes the stream to release
        // its directory handles; only regular files ending in .groovy are kept.
        try (Stream<Path> stream = Files.walk(codeHome)) {
            files = stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".groovy"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.warn("Unable to list the Groovy files of package '{}'", martiniPackage.getName(), e);
            errorConsumer.accept(e);
            return;
        }
        // Kept because the retry loop reassigns files, but the summary needs the first count.
        int total = files.size();

        Map<Path, Throwable> failures = compileAll(files, compilerEngine, codeHome);
        // Null means the wait was interrupted and the pending compilations were cancelled; the
        // thread's interrupt flag stays set.
        if (failures == null) {
            errorConsumer.accept(new InterruptedException("Compilation of package '" + martiniPackage.getName() + "' interrupted"));
            return;
        }
        // a file may need a class of another file compiled in the same pass: retry the failed ones,
        // one by one, as long as that makes progress
        while (!failures.isEmpty() && failures.size() < files.size()) {
            files = new ArrayList<>(failures.keySet());
            Map<Path, Throwable> retried = new LinkedHashMap<>();
            // Retries run one by one on the calling thread, not on the executor.
            for (Path file : files) {
                try {
                    GroovyScriptHelper.validateThenCompile(compilerEngine, file, codeHome);
                } catch (Throwable e) {
                    retried.put(file, e);
                }
            }
            failures = retried;
        }

        for (Map.Entry<Path, Throwable> failure : failures.entrySet()) {
            logger.warn("Unable to compile '{}' of package '{}': {}", failure.getKey(), martiniPackage.getName(),
                    failure.getValue().getMessage());
            errorConsumer.accept(failure.getValue());
        }
        // For example 10 files with 1 lasting failure logs "Compiled 9 of 10".
        logger.info("Compiled {} of {} Groovy file(s) of package '{}'", total - failures.size(), total,
                martiniPackage.getName());
    }

    /**
     * Compiles the files in parallel on the executor and waits for all of them.
     *
     * @return the failures by file, or null when interrupted
     */
    private Map<Path, Throwable> compileAll(List<Path> files, GroovyCompilerEngine compilerEngine, Path codeHome) {
        // Futures are added in the same order as files, so index i of one matches index i of the
        // other when failures are mapped back.
        List<Future<?>> compilations = new ArrayList<>(files.size());
        for (Path file : files) {
            compilations.add(executorService.submit(() -> {
                // Submitted as a Callable returning null, so checked exceptions from the compile
                // arrive wrapped in an ExecutionException.
                GroovyScriptHelper.validateThenCompile(compilerEngine, file, codeHome);
                return null;
            }));
        }

        Map<Path, Throwable> failures = new LinkedHashMap<>();
        for (int i = 0; i < compilations.size(); i++) {
            try {
                compilations.get(i).get();
            } catch (ExecutionException e) {
                // The cause is stored rather than the ExecutionException wrapper, so the error
                // report shows the compile error itself.
                failures.put(files.get(i), e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and cancels every compilation; for ones already
                // finished, cancel has no effect.
                Thread.currentThread().interrupt();
                compilations.forEach(f -> f.cancel(true));
                return null;
            }
        }
        return failures;
    }
}
