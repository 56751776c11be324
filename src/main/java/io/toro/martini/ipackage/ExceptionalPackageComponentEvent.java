/*
 * State-change event that also carries the Throwable that made a start or stop fail;
 * PackageComponent sends it with START_FAILED or STOPPED_FAILED.
 */
package io.toro.martini.ipackage;

public class ExceptionalPackageComponentEvent extends PackageComponentEvent {

    private final Throwable exception;

    public ExceptionalPackageComponentEvent(String lifeCycleName,
                                            ComponentState state,
                                            MartiniPackage martiniPackage,
                                            Throwable throwable) {
        super(lifeCycleName, state, martiniPackage);
        // Kept exactly as passed in, with no null check.
        this.exception = throwable;
    }

    public final Throwable getException() {
        return exception;
    }
}
