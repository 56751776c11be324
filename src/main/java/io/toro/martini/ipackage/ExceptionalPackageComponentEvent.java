package io.toro.martini.ipackage;

/**
 * Sent with START_FAILED or STOPPED_FAILED, carrying the throwable that is then rethrown
 * unchanged.
 */
public class ExceptionalPackageComponentEvent extends PackageComponentEvent {

    private final Throwable exception;

    public ExceptionalPackageComponentEvent(String lifeCycleName,
                                            ComponentState state,
                                            MartiniPackage packageComponent,
                                            Throwable throwable) {
        super(lifeCycleName, state, packageComponent);
        this.exception = throwable;
    }

    public final Throwable getException() {
        return exception;
    }
}
