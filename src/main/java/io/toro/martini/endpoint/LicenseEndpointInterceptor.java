/*
 * Enforces license rules around starting and stopping endpoints in DefaultPackageEndpointService.
 * Before a start it checks that the license allows the endpoint's type and that one more running
 * endpoint stays within the license's endpointLimit. After a start or stop it moves a single
 * shared running count up or down. Both before() and after() take the endpoint from the first
 * join-point argument and skip endpoints in the core package. The limit check and the increment
 * are separate steps, so the count rises only in after().
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.toro.licensing.License;
import com.toro.licensing.exception.InvalidLicenseException;

import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;
import io.toro.martini.exception.license.InsufficientLicenseException;
import io.toro.martini.exception.license.LicenseLimitExceedException;
import io.toro.martini.exception.license.ToroLicenseException;

import java.util.Arrays;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import org.aspectj.lang.JoinPoint;

final class LicenseEndpointInterceptor extends AbstractLicenseInterceptor
{
    /**
     * Returned by getSupportedClass and getSupportedMethod; the switch in before() and the
     * branches in after() accept only these two method names.
     */
    private static final Class[] SUPPORTED_CLASSES = {
        DefaultPackageEndpointService.class
    };

    /**
     * Endpoints in these packages bypass every license check and leave the counter untouched.
     */
    private static final Set<String> excludedPackages =
            ImmutableSet.of("core");

    private static final String METHOD_NAME_START = "doStartEndpoint";
    private static final String METHOD_NAME_STOP = "doStopEndpoint";
    private static final String[] SUPPORTED_METHOD_NAMES = {
        METHOD_NAME_START,
        METHOD_NAME_STOP
    };

    @Override
    public Object before(JoinPoint joinPoint) throws Throwable
    {
        // Relies on the intercepted method taking the Endpoint as its first argument.
        final Endpoint endpoint = (Endpoint) joinPoint.getArgs()[0];
        if (excludedPackages.contains(endpoint.packageName()))
        {
            return null;
        }

        final String methodName = joinPoint.getSignature().getName();

        // Only a start is checked beforehand; once its checks pass, the start case falls through
        // to the stop case's break. Any other method name throws AssertionError.
        switch (methodName)
        {
            case METHOD_NAME_START:

                License license;
                // An invalid license is rethrown with the endpoint's name in the message and the
                // original exception as its cause.
                try
                {
                    license = getRequiredLicense();
                }
                catch (InvalidLicenseException e)
                {
                    throw new InvalidLicenseException(
                        "Operation on Endpoint '" + endpoint.name() + "' " +
                            "failed due to license exception",
                        e);
                }

                beforeStart(endpoint, license);
            case METHOD_NAME_STOP:
                break;
            default:
                throw new AssertionError(
                    "Unexpected joinPoint '" + joinPoint + "', expecting one of: " +
                    Arrays.toString(SUPPORTED_METHOD_NAMES));
        }
        return null;
    }

    @Override
    public Object after(JoinPoint joinPoint) throws Throwable
    {
        // safeGetLicense may yield nothing, in which case the overload below receives null.
        License license = (License) safeGetLicense().orElse(null);
        return after(joinPoint, license);
    }

    @VisibleForTesting
    Object after(JoinPoint joinPoint, License license)
    {
        final String methodName = joinPoint.getSignature().getName();

        final Endpoint endpoint = (Endpoint) joinPoint.getArgs()[0];
        if (excludedPackages.contains(endpoint.packageName()))
        {
            return null;
        }

        // A stop always decrements, whether or not the license sets a limit, while afterStart
        // counts only when a limit exists.
        if (METHOD_NAME_STOP.equals(methodName))
        {
            afterStop(endpoint, license);
        }
        else if (METHOD_NAME_START.equals(methodName))
        {
            afterStart(endpoint, license);
        }
        else
        {
            throw new AssertionError(
                "Unexpected joinPoint '" + joinPoint + "', expecting one of: " +
                    Arrays.toString(SUPPORTED_METHOD_NAMES));
        }

        return null;
    }

    @Override
    protected Class[] getSupportedClass()
    {
        return SUPPORTED_CLASSES;
    }

    @Override
    protected String[] getSupportedMethod()
    {
        return SUPPORTED_METHOD_NAMES;
    }

    /**
     * Runs the type check first, then the limit check. The limit check passes Counter.increment an
     * operator that checks the would-be count and returns it minus one, undoing the increment:
     * with limit 3 and 3 running, current is 4, which exceeds 3 and throws; with 2 running, 3
     * passes and the stored value stays 2.
     */
    @VisibleForTesting
    void beforeStart(Endpoint endpoint, License license)
    {
        checkSupportedEndpointType(endpoint.type(), license);

        // Only checks the limit; the counter itself is raised in afterStart
        getEndpointLimit(license).ifPresent(limit -> Counter.INSTANCE.increment(current ->
        {
            checkNotExceeding(
                endpoint.name(),
                current,
                limit
            );

            return current - 1;
        }));
    }

    /**
     * The counter's floor of zero keeps repeated stops from driving it negative.
     */
    private void afterStop(Endpoint endpoint, License license)
    {
        Counter.INSTANCE.decrement();
    }

    /**
     * Counts the start only when the license sets a limit, so starts under an unlimited license
     * are not tracked.
     */
    private void afterStart(Endpoint endpoint, License license)
    {
        getEndpointLimit(license).ifPresent(limit -> Counter.INSTANCE.increment());
    }

    /**
     * Reads endpointLimit from the license: a missing value or any negative number, such as -1,
     * gives an empty result meaning no limit; a non-numeric value throws ToroLicenseException;
     * zero is a real limit under which no endpoint can start, since a would-be count of 1 already
     * exceeds it.
     */
    private static OptionalInt getEndpointLimit(License license)
    {
        final String property = "endpointLimit";
        final String prop = license.getProperties().getProperty(property);

        if (prop == null)
        {
            return OptionalInt.empty();
        }

        final int parsedLimit;
        try
        {
            parsedLimit = Integer.parseInt(prop);
        }
        catch (NumberFormatException e)
        {
            throw new ToroLicenseException(
                "License " + property + " Property [ " + prop + " ] is not numeric");
        }

        if (parsedLimit <= -1)
        {
            return OptionalInt.empty();
        }

        return OptionalInt.of(parsedLimit);
    }

    /**
     * Only Kafka listeners need a license flag: endpoint_kafka must parse as true, a missing flag
     * counts as false, and every other type passes.
     */
    private void checkSupportedEndpointType(Endpoint.Type endpointType, License license)
    {
        switch (endpointType)
        {
            case KAFKA_LISTENER:
                boolean supportedKafka =
                        Boolean.parseBoolean(license.getProperties().getProperty("endpoint_kafka", "false"));

                if (!supportedKafka)
                {
                    throw new InsufficientLicenseException("Kafka Feature not supported for the current installed license");
                }
                break;
            default:
                break;
        }
    }

    /**
     * The comparison is strict, so a count equal to the limit is allowed; the message code and
     * limit are attached for a localized message.
     */
    private static void checkNotExceeding(String endpointName, int current, int limit)
    {
        if (current > limit)
        {
            throw new LicenseLimitExceedException(
                "Unable to start endpoint '" + endpointName +
                    "'. Endpoint limit of " + limit + " has been reached.")
                .setMessageCode("endpoint.exception.license.limit.exceeds.message")
                .setMessageArgs(limit);
        }
    }


    /**
     * Enum singleton holding the one running-endpoint count shared by every interceptor instance;
     * AtomicInteger keeps concurrent starts and stops from losing updates.
     */
    private enum Counter
    {
        INSTANCE;

        private final AtomicInteger totalActive;

        Counter()
        {
            this.totalActive = new AtomicInteger();
        }

        void increment()
        {
            totalActive.incrementAndGet();
        }

        /**
         * Stores op's result for the incremented value; accumulateAndGet may call op more than
         * once under contention, and an exception from op leaves the stored value unchanged.
         */
        void increment(IntUnaryOperator op)
        {
            totalActive.accumulateAndGet(1, (current, toAdd) ->
                op.applyAsInt(current + toAdd));
        }

        /**
         * At 0 the value stays 0; otherwise one is subtracted.
         */
        void decrement()
        {
            totalActive.accumulateAndGet(1, (current, toSubtract) ->
            {
                if (current <= 0)
                {
                    return 0;
                }
                return current - toSubtract;
            });
        }
    }
}
