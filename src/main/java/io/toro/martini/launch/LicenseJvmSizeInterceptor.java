/*
 * Enforces a license cap on the JVM's maximum heap by exiting the process when Runtime.maxMemory()
 * exceeds the licensed byte limit. checkLicense runs before each intercepted join point, and also
 * on each "license" change event once addListener has been called. It turns the required license
 * into a limit and hands it to check, which compares through valid and, on failure, logs and exits
 * with status 16. An invalid license falls back to 1 GB, a license without a ramLimit property is
 * unlimited, and a negative limit is treated as unlimited.
 */
package io.toro.martini.launch;

import com.google.common.annotations.VisibleForTesting;
import com.toro.licensing.License;
import com.toro.licensing.LicenseManager;
import com.toro.licensing.exception.InvalidLicenseException;

import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;

import org.apache.commons.io.FileUtils;
import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License interceptor for controlling the max licensed JVM heap size.
 *
 */
final class LicenseJvmSizeInterceptor extends AbstractLicenseInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LicenseJvmSizeInterceptor.class);

    private static final String KEY_RAM_LIMIT = "ramLimit";
    /**
     * FileUtils.ONE_GB is 1073741824 bytes; it is the limit used when the license is invalid or
     * absent.
     */
    static final Long DEFAULT_JVM_SIZE = FileUtils.ONE_GB;

    /**
     * Until this is called, a changed license is checked only at the next intercepted call.
     */
    static void addListener() {
        LicenseManager.getInstance().addLicenseListener(evt -> {
            final String key = evt.getKey();
            if (!"license".equals(key)){
                return;
            }
            checkLicense();
        });
    }

    @Override
    public Object before(JoinPoint joinPoint) throws Throwable {
        checkLicense();
        return null;
    }

    @Override
    public Object after(JoinPoint joinPoint) throws Throwable {
        return null;
    }

    @VisibleForTesting
    static void check(final long limit, final long totalMemory) {
        if (!valid(limit, totalMemory)) {
            final String currentSize = convert(totalMemory);
            final String currentLimit = convert(limit);
            shutdown("Current JVM size is " + currentSize + ". "
                    + "Installed license only allows " + currentLimit + ". "
                    + "Consider upgrading your license.");
        }
    }


    @VisibleForTesting
    static String convert(final long size) {
        return FileUtils.byteCountToDisplaySize(size);
    }

    @VisibleForTesting
    static boolean valid(final long limit, final long totalMemory) {
        // A negative limit means no cap. Equality passes, so a heap exactly at the limit is
        // allowed.
        if (limit < 0
                || totalMemory <= limit) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Turns the ramLimit property into bytes: a null license gives 1 GB, a missing key gives
     * Long.MAX_VALUE, and a non-numeric value such as "2GB" throws InvalidLicenseException.
     */
    @VisibleForTesting
    static long getLicenseLimit(final License license) {
        if ( license == null) {
            return DEFAULT_JVM_SIZE;
        }
        final String ramLimit = license.getProperties().getProperty(KEY_RAM_LIMIT);
        if ( ramLimit == null) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.valueOf(ramLimit);
        } catch (NumberFormatException e) {
            throw new InvalidLicenseException("License '" + KEY_RAM_LIMIT + "' contains invalid value '" +
                    ramLimit + "'");
        }
    }

    private static void shutdown(final String message) {
        shutdown(message, null);
    }

    private static void shutdown(final String message, final Throwable ex) {
        logger.warn(message + " Automatically shutting down Martini Runtime...", ex);
        // The warning is logged first so the reason is recorded; System.exit does not return.
        System.exit(16);
    }

    private static void checkLicense() {

        /*
                    The maxMemory() method returns the maximum amount of memory that the
                    virtual machine will attempt to use. If there is no inherent limit
                    then the value Long.MAX_VALUE will be returned.
                 */
        final Runtime runtime = Runtime.getRuntime();
        final long totalMemory = runtime.maxMemory();
        // Starts unlimited, so a null license returned without an exception leaves the heap
        // unchecked. An InvalidLicenseException from getLicenseLimit is not caught here and
        // propagates to the caller.
        long limit = Long.MAX_VALUE;
        License license = null;
        try {
            license = getRequiredLicense();
        } catch (final InvalidLicenseException e) {
            limit = DEFAULT_JVM_SIZE;
        }

        if ( license != null) {
            limit = getLicenseLimit(license);
        }

        check(limit,totalMemory);

    }


}
