/*
 * An unchecked exception that carries what a running service threw as its cause, so the failure
 * reaches callers without checked-exception declarations.
 */
package io.toro.martini.invoker;

/**
 * Thrown when a service fails while it runs; the cause is what the service threw.
 */
public class ServiceExecutionException extends RuntimeException {

    public ServiceExecutionException(Throwable cause) {
        super(cause);
    }
}
