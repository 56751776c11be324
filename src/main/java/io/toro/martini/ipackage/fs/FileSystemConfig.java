/*
 * Spring bean definitions for the package file systems and for the services that react to file
 * changes, rooted at the home path and the package home. A package named core routes to a file
 * system over the home directory plus a classpath code location. Other packages route to file
 * systems over the package home, and a shared CodePathFactory handles their code folder. Attribute
 * providers decide writability: core paths are system paths and mostly read-only, while client
 * access keeps a package read-only until it is loaded. Compilation and class-loader reloads are
 * debounced, and file events flow through a primary publisher that wraps the default one.
 */
package io.toro.martini.ipackage.fs;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.toro.martini.common.DefaultDebouncer;
import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.ipackage.FileDeleteEventListeningClassloaderReloader;
import io.toro.martini.ipackage.FileEventListeningCompiler;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageManager;
import io.toro.martini.ipackage.PackageOnLoadGroovyCompiler;
import io.toro.martini.ipackage.PackageState;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

public class FileSystemConfig {

    private final Path homePath;
    private final Path packageHome;

    public FileSystemConfig(Path homePath, Path packageHome) {
        this.homePath = Objects.requireNonNull(homePath, "null homePath");
        this.packageHome = Objects.requireNonNull(packageHome, "null packageHome");
    }

    @Bean
    public PackageLocationResolver packageLocationResolver(PackageFileSystem packageFileSystem) {
        // Receives the primary package file system, so both the core package and ordinary packages
        // can be resolved.
        return new PackageLocationResolver(packageFileSystem, packageHome, PackageFileSystemConstant.PACKAGE_DESCRIPTOR_FILE);
    }

    @Bean
    public static FileSystemEventPublisher defaultFileSystemEventPublisher() {
        return new FileSystemEventPublisher();
    }

    @Primary
    @Bean
    public PackageFileSystemPublisher packageFileSystemPublisher(@Qualifier("defaultFileSystemEventPublisher") PackageFileSystemPublisher defaultFileSystemEventPublisher,
                                                                 MartiniEventPublisher publisher) {
        // Marked primary, so every unqualified PackageFileSystemPublisher injection receives this
        // wrapper around the default publisher and the Martini event publisher. That includes each
        // path factory below.
        return new LegacySupportedFileSystemPublisher(defaultFileSystemEventPublisher, publisher);
    }

    @Bean
    public FileEventListeningCompiler fileEventListeningCompiler(PackageManager packageManager,
                                                                 MartiniEventPublisher eventPublisher,
                                                                 @Value("#{'${event.file.compiler.thread.initial:0}'?: '0'}") int initialThreads,
                                                                 @Value("#{'${event.file.compiler.thread.max:5}'?: '5'}") int maxThreads,
                                                                 @Value("#{'${event.file.compiler.thread.expiration:60}'?: '60'}") int threadExpiration,
                                                                 @Value("#{'${event.file.compiler.task.max:20}'?: '20'}") int maxTask,
                                                                 @Value("#{'${event.file.compiler.compilation.thresholdMs:100}'?: '00'}") int compilationThresholdMs,
                                                                 @Value("#{'${event.file.compiler.compilation.waiting.timeMs:200}'?: '200'}") int compilationWaitingTimeMs,
                                                                 @Value("#{'${event.file.compiler.compilation.checking.intervalMs:100}'?: '100'}") int compilationCheckingIntervalMs) {

        // With the defaults (core 0, max 5, queue 20), the pool starts one worker and queues
        // further tasks. Extra threads, up to five, are added only once 20 tasks are waiting, and
        // idle threads above the core size end after 60 seconds. When all five threads are busy
        // and the queue is full, CallerRunsPolicy runs the task on the submitting thread, which
        // slows the event source instead of dropping the event.
        ExecutorService executorService = new ThreadPoolExecutor(initialThreads,
                                                                 maxThreads,
                                                                 threadExpiration,
                                                                 TimeUnit.SECONDS,
                                                                 new ArrayBlockingQueue<Runnable>(maxTask),
                                                                 new ThreadFactoryBuilder().setNameFormat("package-file-event-listening-compiler-%d").build(),
                                                                 new ThreadPoolExecutor.CallerRunsPolicy());

        // The three timings come from the properties above, with the listed defaults when a
        // property is unset, and the debouncer reads all three as milliseconds.
        DefaultDebouncer fileEventDebouncer = DefaultDebouncer.create(compilationThresholdMs,
                                                               compilationWaitingTimeMs,
                                                               compilationCheckingIntervalMs,
                                                               TimeUnit.MILLISECONDS);

        return new FileEventListeningCompiler(packageManager, eventPublisher, executorService, fileEventDebouncer);
    }

    @Bean
    public FileDeleteEventListeningClassloaderReloader fileDeleteEventListeningClassloaderReloader(MartiniPackageProvider packageProvider,
                                                                                                   @Value("#{'${event.file.compiler.compilation.thresholdMs:100}'?: '00'}") int compilationThresholdMs,
                                                                                                   @Value("#{'${event.file.compiler.compilation.waiting.timeMs:200}'?: '200'}") int compilationWaitingTimeMs,
                                                                                                   @Value("#{'${event.file.compiler.compilation.checking.intervalMs:100}'?: '100'}") int compilationCheckingIntervalMs) {

        // Builds a separate debouncer from the same three properties, so delete-triggered reloads
        // are debounced independently of compilation.
        DefaultDebouncer fileEventDebouncer = DefaultDebouncer.create(compilationThresholdMs,
                                                               compilationWaitingTimeMs,
                                                               compilationCheckingIntervalMs,
                                                               TimeUnit.MILLISECONDS);

        return new FileDeleteEventListeningClassloaderReloader(packageProvider, fileEventDebouncer);
    }

    @Bean
    public PackageOnLoadGroovyCompiler packageOnLoadGroovyCompiler() {
        // A cached pool has no thread limit and reuses idle threads. Its threads are daemons, so
        // they do not keep the JVM running at shutdown.
        ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("package-on-load-groovy-compiler-%d").setDaemon(true).build());
        return new PackageOnLoadGroovyCompiler(executorService);
    }

    @Bean
    CodePathFactory codePathFactory(MartiniPackageProvider packageProvider,
                                    PackageFileSystemPublisher eventPublisher,
                                    @Qualifier("serverDelegatingFileSystem") DelegatingPackageFileSystem serverFileSystem,
                                    @Qualifier("clientDelegatingFileSystem") DelegatingPackageFileSystem clientDelegatingFileSystem) {
        // One factory instance rooted at the package home serves the code folder for both the
        // server and the client file systems. Both therefore resolve the same code paths and
        // publish through the same publisher.
        CodePathFactory codePathFactory = new CodePathFactory(packageHome);
        codePathFactory.setEventPublisher(eventPublisher);
        codePathFactory.setPackageProvider(packageProvider);

        codePathFactory.addTokenFunction(new PathTokenFunction());

        String codeFolder = "code";
        // Registration happens inside this bean method, so the delegating file systems route the
        // code folder to this factory only after Spring has created this bean.
        serverFileSystem.addPathFactory(codeFolder, codePathFactory);
        clientDelegatingFileSystem.addPathFactory(codeFolder, codePathFactory);

        return codePathFactory;
    }

    @Bean
    @Lazy
    public PackageFileSystem clientFileSystem(@Qualifier("corePackageFileSystem") PackageFileSystem corePackageFileSystem,
                                              @Qualifier("clientDelegatingFileSystem") PackageFileSystem clientFileSystem) {
        // Lazy, so it is built on first use. Requests for the package named core go to the core
        // file system, and every other package falls through to the client delegating file system.
        Map<String, PackageFileSystem> delegates = new HashMap<>();
        delegates.put("core", corePackageFileSystem);
        return new DelegatingPackageNameFileSystem(delegates, clientFileSystem);
    }

    @Bean
    public DelegatingPackageFileSystem clientDelegatingFileSystem(PackageFileSystemPublisher packageFileSystemPublisher,
                                                                  MartiniPackageProvider packageProvider) {
        DefaultPackagePathFactory defaultPackagePathFactory = new DefaultPackagePathFactory(packageHome)
                .eventPublisher(packageFileSystemPublisher)
                .attributeProvider((packageName, targetPath, relativePath) -> {
                    // An unknown package gives an empty Optional and counts as not loaded.
                    // Example: for a loaded package, a path under code gets no attributes, while
                    // its descriptor file stays READ_ONLY. While the package is not loaded, every
                    // path, the descriptor included, is READ_ONLY.
                    Optional<PackageState> packageState = packageProvider.getPackage(packageName).map(MartiniPackage::getState);
                    Boolean isProcessed = packageState.map(PackageState::isLoaded).orElse(false);

                    if (isProcessed && !relativePath.startsWith(PackageFileSystemConstant.PACKAGE_DESCRIPTOR_FILE)) {
                        return Collections.emptySet();
                    }

                    return Collections.singleton(BasicPackagePathAttributes.READ_ONLY);
                });
        return new DelegatingPackageFileSystem(defaultPackagePathFactory);
    }

    @Bean
    public DelegatingPackageFileSystem serverDelegatingFileSystem(PackageFileSystemPublisher packageFileSystemPublisher) {
        // No attribute provider is attached here, unlike the client side, so server access is not
        // restricted by package load state.
        DefaultPackagePathFactory defaultPackagePathFactory = new DefaultPackagePathFactory(packageHome)
                .eventPublisher(packageFileSystemPublisher);
        return new DelegatingPackageFileSystem(defaultPackagePathFactory);
    }

    /**
     * Every core path carries SystemPathAttribute. Only the queries subtree is left writable.
     */
    private final AttributeProvider systemPathAttributeProvider =
            (packageName, targetPath, relativePath) -> {
        // The rule ignores packageName and targetPath, so it behaves the same for the home path
        // factory and the core code factory.
        if(relativePath.startsWith("queries")) {
            return Collections.singleton(SystemPathAttribute.INSTANCE);
        }
        return ImmutableSet.of(BasicPackagePathAttributes.READ_ONLY, SystemPathAttribute.INSTANCE);
    };

    @Bean
    @Primary
    public PackageFileSystem packageFileSystem(@Qualifier("serverDelegatingFileSystem") PackageFileSystem fs,
                                               @Qualifier("corePackageFileSystem") PackageFileSystem corePackageFileSystem) {
        // Primary package file system. The core package routes to corePackageFileSystem and all
        // others to the server delegating file system, so unqualified injections get server-side
        // access.
        Map<String, PackageFileSystem> delegates = new HashMap<>();
        delegates.put("core", corePackageFileSystem);
        return new DelegatingPackageNameFileSystem(delegates, fs);
    }

    @Bean
    public PackageFileSystem corePackageFileSystem(PackageFileSystemPublisher packageFileSystemPublisher) throws URISyntaxException, IOException {
        // Paths of the core package outside the code folder resolve against the home path.
        SinglePathPackagePathFactory corePackagePathFactory = new SinglePathPackagePathFactory(this.homePath)
                .eventPublisher(packageFileSystemPublisher)
                .attributeProvider(systemPathAttributeProvider);

        // Finds a known classpath resource to learn where bundled code lives. That is the
        // resource's parent directory when running from unpacked classes, or the root of its jar.
        URL modelLocator = getClass().getClassLoader().getResource("io.toro.martini.GloopModelLocator");
        URI modelUri = modelLocator.toURI();

        SinglePathPackagePathFactory coreCodePackagePathFactory;

        if ("file".equals(modelLocator.getProtocol())) {
            Path codePath = Paths.get(modelUri).getParent();
            coreCodePackagePathFactory = new SinglePathPackagePathFactory(codePath);
        } else if ("jar".equals(modelLocator.getProtocol())) {
            // Zip provider settings: create=false opens only an existing archive, and useTempFile
            // backs changes with a temporary file.
            Map<String, String> zipProperties = new HashMap<>();
            zipProperties.put("create", "false");
            zipProperties.put("encoding", "UTF-8");
            zipProperties.put("useTempFile", "true");

            FileSystem fs;
            // An already open zip file system for this jar is reused, because a second
            // newFileSystem call for the same URI would throw FileSystemAlreadyExistsException.
            try {
                fs = FileSystems.getFileSystem(modelUri);
            } catch (FileSystemNotFoundException e) {
                fs = FileSystems.newFileSystem(modelUri, zipProperties);
            }

            // The zip root, written with the file system's own separator, becomes the code root.
            Path codePath = fs.getPath(fs.getSeparator());
            coreCodePackagePathFactory = new ZipSinglePackagePathFactory(codePath);
        } else {
            throw new AssertionError("Model locator protocol [" + modelLocator.getProtocol() + "] not supported");
        }
        // Both core factories share the system attribute rule, so bundled code is also read-only
        // except under a queries path.
        coreCodePackagePathFactory = coreCodePackagePathFactory.attributeProvider(systemPathAttributeProvider);

        Map<String, PackagePathFactory> factories = new HashMap<>();
        // Within the core package, the code folder goes to the classpath code location and
        // everything else to the home path.
        factories.put("code", coreCodePackagePathFactory);

        //queries
        Path queriesDir = this.homePath.resolve("queries");
        // Makes sure the writable queries directory exists under the home path before the file
        // system is handed out; createDirectories does nothing if it already exists.
        Files.createDirectories(queriesDir);

        return new DelegatingPackageFileSystem(factories,
                                               corePackagePathFactory);
    }
}
