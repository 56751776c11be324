/*
 * Stops the process once the time since Main's recorded startup exceeds the license's
 * systemMaximumUptime, given in milliseconds. Checks run only in before, which is bound to
 * UptimeChecker through getSupportedClass. A missing license, a non-numeric value or a negative
 * value leaves the process running. The static flag is set before exiting so that calls arriving
 * afterwards return early.
 */
package io.toro.martini.launch;

import com.toro.licensing.License;

import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;
import io.toro.martini.util.ApplicationLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.math.NumberUtils;
import org.aspectj.lang.JoinPoint;
import org.joda.time.Duration;
import org.slf4j.Logger;

final class LicenseMaximumUpTimeInterceptor extends AbstractLicenseInterceptor {

    private static final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    private LicenseMaximumUpTimeInterceptor() {
    }

    @Override
    protected Class[] getSupportedClass() {
        return new Class[]{UptimeChecker.class};
    }

    @Override
    public final Object before(final JoinPoint joinPoint) throws Throwable {

        License license = safeGetLicense().orElse(null);

        if ( license == null){
            return null;
        }

        final String maxUptimeStr = license.getProperties().getProperty("systemMaximumUptime");

        // For example, "86400000" allows one day of uptime.
        if ( NumberUtils.isCreatable(maxUptimeStr)) {

            long maxUpTimeLong = Long.parseLong(maxUptimeStr);
            if ( maxUpTimeLong < 0 ){
                return null;
            }

            // After one call has begun shutting down, later calls return here instead of logging
            // and exiting again.
            if ( isShuttingDown.get()){
                return null;
            }

            final Duration difference = new Duration(Main.getStartupSystemTime(), System.currentTimeMillis());
            final Duration maxUptime = new Duration(maxUpTimeLong);

            // The comparison is strict, so reaching exactly the maximum uptime does not trigger
            // shutdown; one more millisecond does.
            if ( difference.isLongerThan(maxUptime)){
                isShuttingDown.set(true);
                final Logger logger = new ApplicationLogger(Main.class);
                logger.warn("License maximum limit uptime ({}) reached. Automatically shutting down Martini Runtime...", maxUptime);
                // Exits with status 14, which differs from the heap-limit interceptor's 16.
                System.exit(14);
            }

        }
        return null;
    }

    @Override
    public Object after(JoinPoint joinPoint) throws Throwable {
        return null;
    }
}
