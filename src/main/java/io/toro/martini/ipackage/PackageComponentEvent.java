package io.toro.martini.ipackage;

/**
 * Immutable record of one transition. In start and stop, lifeCycleName holds the component name.
 * No argument is null-checked.
 */
public class PackageComponentEvent {

    private final MartiniPackage martiniPackage;
    private final String lifeCycleName;
    private final ComponentState state;

    public PackageComponentEvent(String lifeCycleName,
                                 ComponentState state,
                                 MartiniPackage martiniPackage) {
        this.lifeCycleName = lifeCycleName;
        this.state = state;
        this.martiniPackage = martiniPackage;
    }

    /**
     * Target state
     *
     * @return the state transition type
     */
    public final ComponentState getState() {
        return state;
    }

    /**
     * Name of the implementation
     *
     * @return name of the life cycle handler
     */
    public final String getLifeCycleName() {
        return lifeCycleName;
    }

    /**
     * Package the life cycle component belongs to
     *
     * @return the reference to the related package
     */
    public final MartiniPackage getMartiniPackage() {
        return martiniPackage;
    }

}
