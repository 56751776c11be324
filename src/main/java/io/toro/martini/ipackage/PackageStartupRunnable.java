/*
 * Runs once over the package names from the info service and turns each package's configured
 * startup state into a single call on the package manager. The name "core" is always skipped here.
 * Each package is handled inside its own try block, so the order of names only decides the order
 * of the calls and never whether later packages run.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings every package other than the core package into the state its descriptor asks for on
 * startup: STARTED (started, with the packages it depends on), LOADED (loaded, with the packages it
 * depends on) or UNLOADED (left alone). A package that fails is logged and the others still run.
 */
public final class PackageStartupRunnable implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(PackageStartupRunnable.class);

    private final PackageInfoService infoService;
    private final PackageManager packageManager;

    public PackageStartupRunnable(PackageInfoService infoService, PackageManager packageManager) {
        this.infoService = Objects.requireNonNull(infoService, "infoService is null");
        this.packageManager = Objects.requireNonNull(packageManager, "packageManager is null");
    }

    @Override
    public void run() {
        for (String name : infoService.packageNames()) {
            if ("core".equals(name)) {
                continue;
            }
            try {
                // A name that is listed but has no info is treated as UNLOADED, so it is skipped
                // instead of failing.
                PackageState state = infoService.findByName(name).map(info -> info.getConfig().getStateOnStartup())
                        .orElse(PackageState.UNLOADED);
                switch (state) {
                    case STARTED:
                        packageManager.startPackage(name, true);
                        break;
                    case LOADED:
                        packageManager.loadPackage(name, true);
                        break;
                    // Every state other than STARTED and LOADED ends up here, including the -ING
                    // states and UNLOADED.
                    default:
                        logger.debug("Martini Package '{}' stays unloaded on startup", name);
                        break;
                }
            } catch (PackageLifeCycleException | RuntimeException e) {
                logger.error("Unable to bring Martini Package '{}' up on startup", name, e);
            }
        }
        // Logged once after the loop, even when some packages failed.
        logger.info("Martini Packages started");
    }
}
