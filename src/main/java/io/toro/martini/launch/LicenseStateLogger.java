/*
 * Uses the licence interceptor hooks only for logging: before the intercepted call it reports
 * whether a licence is present, and after it does nothing.
 */
package io.toro.martini.launch;

import com.toro.licensing.License;

import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;

import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the licence state once startup has completed.
 */
final class LicenseStateLogger extends AbstractLicenseInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LicenseStateLogger.class);

    @Override
    public Object before(JoinPoint joinPoint) throws Throwable {
        // An empty result takes the warning branch, whose message gives the default heap size in
        // the form that LicenseJvmSizeInterceptor.convert produces.
        Optional<License> license = safeGetLicense();
        if (license.isPresent()) {
            logger.info("License installed{}", license.get().isFree() ? " (free)" : "");
        } else {
            logger.warn("No valid license installed: HTTP requests are refused and the JVM heap is limited to {}",
                    LicenseJvmSizeInterceptor.convert(LicenseJvmSizeInterceptor.DEFAULT_JVM_SIZE));
        }
        return null;
    }

    @Override
    public Object after(JoinPoint joinPoint) throws Throwable {
        return null;
    }
}
