/*
 * Runs a loop that calls an empty method once a minute so that the interceptor bound to it does
 * the work; each pass checks first, then waits.
 */
package io.toro.martini.launch;

import io.toro.martini.aspect.annotation.ToroInterceptor;

import java.util.concurrent.TimeUnit;

/**
 * Checks the runtime's uptime against the licence once a minute, until interrupted.
 */
final class UptimeChecker extends Thread {

    private static final long CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    UptimeChecker(String name, boolean daemon) {
        super(name);
        setDaemon(daemon);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            check();
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Catching the interrupt clears the flag, so the loop condition would never see
                // it; returning here is what ends the thread.
                return;
            }
        }
    }

    /**
     * The check itself is done by LicenseMaximumUpTimeInterceptor.
     */
    @ToroInterceptor(interceptor = LicenseMaximumUpTimeInterceptor.class)
    void check() {
    }
}
