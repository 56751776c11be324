/*
 * Reloads a package's class loader after class files, jars or folders of the package are deleted.
 * onEvent keeps only delete events on such paths and looks up the package. If the package is
 * loaded, it debounces a reload keyed by package name, capturing the package object seen at that
 * moment. reload runs later and acts only if that same object is still the provider's current
 * package and still loaded. It also acts only when the package's loader is a
 * MartiniUrlClassloader.
 */
package io.toro.martini.ipackage;

import io.toro.martini.common.Debouncer;
import io.toro.martini.ipackage.fs.FileEventListener;
import io.toro.martini.ipackage.fs.PackageFileEvent;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.util.NamespaceUtils;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * Gives a loaded package a fresh class loader when a class file, a jar or a folder of it is deleted,
 * so the deleted classes are no longer found. The deletes of one package are debounced into one
 * reload of the package that was loaded when they happened: a package loaded since (e.g. the one a
 * replacing upload imports after deleting the old folder) is left alone. It subscribes itself to the
 * package file events when the context is refreshed.
 */
public class FileDeleteEventListeningClassloaderReloader implements FileEventListener {

    private static final Logger logger = LoggerFactory.getLogger(FileDeleteEventListeningClassloaderReloader.class);

    private final MartiniPackageProvider packageProvider;
    private final Debouncer debouncer;

    public FileDeleteEventListeningClassloaderReloader(MartiniPackageProvider packageProvider, Debouncer debouncer) {
        this.packageProvider = Objects.requireNonNull(packageProvider, "packageProvider is null");
        this.debouncer = Objects.requireNonNull(debouncer, "debouncer is null");
    }

    @EventListener
    public void init(ContextRefreshedEvent event) {
        try {
            // The registry is fetched from the refreshed context. Any failure is logged and leaves
            // this listener unsubscribed instead of being thrown.
            event.getApplicationContext().getBean(PackageFileEventListenerRegistry.class).subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to add to file event listener registry. Class loaders will not be reloaded on deletes.", e);
        }
    }

    @Override
    public void onEvent(PackageFileEvent event) {
        if (!PackageFileEvent.Action.DELETE.equals(event.getAction()) || !isOnClassPath(event.getPath())) {
            return;
        }
        String packageName = event.getPath().getPackageName();
        // Keying by package name collapses deletes of many files in one package into one reload.
        // The debounced task holds the package object from this event.
        packageProvider.getPackage(packageName).filter(p -> PackageState.isLoaded(p.getState()))
                .ifPresent(thePackage -> debouncer.debounce(packageName, () -> reload(thePackage)));
    }

    private static boolean isOnClassPath(PackagePath path) {
        Optional<String> extension = path.getExtension();
        // Paths ending in .class or .jar match by extension alone. Any other path matches only
        // when NamespaceUtils.isDirectory accepts it.
        return extension.map(ext -> "class".equals(ext) || "jar".equals(ext)).orElse(false)
                || NamespaceUtils.isDirectory(path.toPath());
    }

    private void reload(MartiniPackage thePackage) {
        String packageName = thePackage.getName();
        // This is an identity comparison: if the package was replaced since the event, the
        // provider returns a different object and the stale reload is skipped.
        if (packageProvider.getPackage(packageName).orElse(null) != thePackage || !PackageState.isLoaded(thePackage.getState())) {
            return;
        }
        ClassLoader classLoader = thePackage.getClassLoader();
        // reload's boolean result only decides whether the debug line is logged; other loader
        // types are left alone.
        if (classLoader instanceof MartiniUrlClassloader && ((MartiniUrlClassloader) classLoader).reload()) {
            logger.debug("Reloaded class loader of package '{}' after files were deleted", packageName);
        }
    }
}
