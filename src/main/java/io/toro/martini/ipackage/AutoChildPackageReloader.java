/*
 * On context refresh it subscribes itself to the reload registry. From then on, each reload of a
 * package makes it ask the dependency resolver for the packages that depend on that package. It
 * reloads the MartiniUrlClassloader of each direct dependent that is loaded.
 */
package io.toro.martini.ipackage;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * When a package gets a new class loader, the loaded packages depending on it directly get new
 * ones too, so they no longer see the classes of the replaced loader (their own reload reaches
 * their dependents in turn). Subscribes itself to the {@link ClassloaderReloadEventListenerRegistry}
 * of its context.
 */
public final class AutoChildPackageReloader implements ClassloaderReloadEventListener {

    private static final Logger logger = LoggerFactory.getLogger(AutoChildPackageReloader.class);

    private final MartiniPackageRepository packageRepository;
    private final MartiniPackageDependencyResolver dependencyResolver;

    AutoChildPackageReloader(MartiniPackageRepository packageRepository, MartiniPackageDependencyResolver dependencyResolver) {
        this.packageRepository = Objects.requireNonNull(packageRepository, "packageRepository is null");
        this.dependencyResolver = Objects.requireNonNull(dependencyResolver, "dependencyResolver is null");
    }

    @EventListener
    public void init(ContextRefreshedEvent event) {
        try {
            // Looked up from the refreshed context, so every refresh subscribes again; the
            // registry's set ignores a repeated subscription.
            event.getApplicationContext().getBean(ClassloaderReloadEventListenerRegistry.class).subscribe(this);
        } catch (Exception e) {
            // A failure here is logged, not thrown, so the context still starts, only without
            // automatic child reloads.
            logger.error("Unable to subscribe to class loader reload events; dependent packages will not be reloaded", e);
        }
    }

    @Override
    public void onReload(MartiniPackage martiniPackage) {
        for (MartiniPackageDependencyResolver.DependencyNode node
                : dependencyResolver.resolveChildren(martiniPackage.getInfo().getConfig())) {
            // Only direct dependents, at depth 1, are reloaded here; a package two steps away is
            // not touched by this call.
            if (node.getDepth() != 1) {
                continue;
            }
            // A child that is not found, not loaded, or whose loader is not a
            // MartiniUrlClassloader is skipped without any message.
            packageRepository.getPackage(node.getNode().getName())
                    .filter(PackageFunction.loadedStatePredicate())
                    .map(MartiniPackage::getClassLoader)
                    .filter(MartiniUrlClassloader.class::isInstance)
                    .ifPresent(loader -> {
                        logger.info("Reloading the class loader of '{}', which depends on '{}'", node.getNode().getName(),
                                martiniPackage.getName());
                        ((MartiniUrlClassloader) loader).reload();
                    });
        }
    }
}
