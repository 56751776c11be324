/*
 * Shared base for the licence interceptors. It fetches the installed licence from the
 * LicenseManager singleton, either throwing or returning an Optional. It restricts support to the
 * classes a subclass lists. It leaves before and after to subclasses, never skips, passes return
 * values through and answers isAsync false. By default, therefore, calls on one target object wait
 * for each other.
 */
package io.toro.martini.aspect.interceptor.license.impl;

import com.toro.licensing.License;
import com.toro.licensing.LicenseManager;
import com.toro.licensing.exception.InvalidLicenseException;

import io.toro.martini.aspect.interceptor.MethodInterceptor;

import java.util.Optional;

import org.aspectj.lang.JoinPoint;

/**
 * Base of the interceptors that enforce the licence. Subclasses may be package-private with a non-public
 * no-arg constructor; the aspect creates them reflectively.
 */
public abstract class AbstractLicenseInterceptor implements MethodInterceptor {

    /**
     * The installed licence.
     *
     * @throws InvalidLicenseException when there is no licence
     */
    protected static License getRequiredLicense() {
        License license = LicenseManager.getInstance().getLicense();
        if (license == null) {
            // A missing licence becomes an InvalidLicenseException here, so callers never see a
            // null licence.
            throw new InvalidLicenseException("No valid license installed");
        }
        return license;
    }

    /**
     * The installed licence, empty when there is none.
     */
    protected static Optional<License> safeGetLicense() {
        try {
            return Optional.of(getRequiredLicense());
        } catch (InvalidLicenseException e) {
            return Optional.empty();
        }
    }

    /**
     * The classes whose methods this interceptor may intercept; empty means any class.
     */
    protected Class[] getSupportedClass() {
        // A new empty array on each call, meaning no class restriction.
        return new Class[0];
    }

    @Override
    public boolean support(JoinPoint joinPoint) {
        Class[] supported = getSupportedClass();
        if (supported.length == 0) {
            return true;
        }
        Class<?> declaringType = joinPoint.getSignature().getDeclaringType();
        for (Class<?> type : supported) {
            // isAssignableFrom also accepts subtypes, so listing an interface accepts methods
            // declared in any of its implementations.
            if (type.isAssignableFrom(declaringType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean skip(JoinPoint joinPoint) throws Throwable {
        return false;
    }

    @Override
    public Object postProcessReturnValue(JoinPoint joinPoint, Object retValue) throws Throwable {
        return retValue;
    }

    @Override
    public boolean isAsync() {
        // Licence checks on one target object therefore run one at a time unless a subclass
        // overrides this.
        return false;
    }
}
