package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.exception.PackageComponentValidationException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstractions and general workflow for package lifecycle integration.
 *
 * Whenever the package is started or stopped, the involved components implementations get its life cycles executed.
 * The generic implementation is not exposed by the public API.
 *
 * This class defines when is possible to execute the life cycles and the states that it may have.
 * This allows execution sequence control and state checking.
 *
 * When things goes wrong during the lifecycle executions, consistency between the executed components is no guaranteed
 * and a rollback must be done to reset the state.
 *
 * A basic status information API is offered to inform lifecycle modification events.
 *
 */
public abstract class PackageComponent {

    /**
     * Logger of the package this component belongs to.
     * When to use it:
     *  <ul>
     *      <li>issues occur and they are wanted to be logged</li>
     *      <li>status information</li>
     *      <li>when error happens that are neither an exception nor the related exception cant't be thrown</li>
     *  </ul>
     */
    protected final Logger logger;
    private final MartiniPackage martiniPackage;
    private final String componentName;
    private ComponentState state;
    /**
     * Copy-on-write, so listeners can be added or removed while setState iterates, even from
     * inside a callback, without ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<ComponentLifeCycleListener> lifeCycleListeners;

    /**
     * Package-private, so only classes in this package can subclass it. A null package or name
     * fails here with NullPointerException.
     */
    PackageComponent(MartiniPackage martiniPackage, String componentName) {
        this.martiniPackage = Objects.requireNonNull(martiniPackage, "Martini Package is null");
        this.componentName = Objects.requireNonNull(componentName, "component name is null");
        this.state = ComponentState.STOPPED;
        this.lifeCycleListeners = new CopyOnWriteArrayList<>();

        // All components of one package log under the same logger name, built from the package
        // name.
        this.logger = LoggerFactory.getLogger(String.format("Martini Package [%s]", martiniPackage.getName()));
    }

    /**
     * Life cycle listeners must implement the {@link ComponentLifeCycleListener}  interface.
     *
     * @param lifeCycleListener listener to be registered
     */
    protected final void addLifeCycleListener(ComponentLifeCycleListener lifeCycleListener) {
        // Duplicates are not filtered; a listener added twice is notified twice per transition.
        this.lifeCycleListeners.add(lifeCycleListener);
    }

    /**
     * Removes an already registered listeners. Operation not run when listener is not registered.
     *
     * @param lifeCycleListener listener to be removed.
     */
    protected final void removeLifeCycleListener(ComponentLifeCycleListener lifeCycleListener) {
        // Removes only the first matching registration.
        this.lifeCycleListeners.remove(lifeCycleListener);
    }

    /**
     * Gets a list of life cycle listeners implementations in a read only view.
     *
     * @return read only view of the registered listeners.
     */
    List<ComponentLifeCycleListener> getLifeCycleListeners() {
        // Live view: later registrations show through it, but callers cannot modify it.
        return Collections.unmodifiableList(lifeCycleListeners);
    }

    /**
     * Gets the component's current state.
     *
     * @return {@linkplain ComponentState} the current state of known by the Package Component.
     */
    public final ComponentState getState() {
        return state;
    }

    final MartiniPackage getMartiniPackage() {
        return martiniPackage;
    }

    /**
     * Gets the Component Name.
     *
     * @return The name of this component.
     */
    public final String getName() {
        return componentName;
    }

    /**
     * Entry point for all validation tasks requered to start a Package Component.
     *
     * @throws PackageComponentValidationException When something fails during validation will indicate some configuration could not be right.
     */
    public final synchronized void validate() throws PackageComponentValidationException {
        // Shares the instance lock with start and stop, so validation never overlaps a transition
        // of this component.
        this.validateInternal();
    }

    /**
     * Package Components can override this issue check when something specific must be looked before starting to be sure.
     *
     * @throws PackageComponentValidationException When something is wrong
     */
    protected void validateInternal() throws PackageComponentValidationException {
    }

    /**
     * Entry point for starting this component and all required operation to get its state run without problems.
     * Errors thrown while starting are reported to the listeners and rethrown unchanged.
     *
     * @throws PackageComponentException Fail during start.
     */
    public final synchronized void start() throws PackageComponentException {
        // Other threads block on the monitor, so STOPPING or STARTING is only seen here when start
        // is re-entered on the same thread, from stopInternal or a listener callback. Starting
        // during a stop is treated as a programming error.
        if (ComponentState.STOPPING.equals(this.state)) {
            throw new AssertionError("Start invocation while Package component [" + this.componentName + "] is currently stopping is not allowed.");
        }
        if (ComponentState.STARTING.equals(this.state)) {
            this.logger.debug("Package component '{}' is already starting", this.componentName);
            return;
        }
        // A repeated start is a no-op; START_FAILED, STOPPED and STOPPED_FAILED all fall through
        // to a fresh start.
        if (ComponentState.STARTED.equals(this.state)) {
            this.logger.debug("Package component [" + this.componentName + "] already started");
            return;
        }

        this.logger.info("Package component '{}' is starting", this.componentName);
        // Listeners see STARTING before startInternal runs.
        this.setState(new PackageComponentEvent(this.componentName, ComponentState.STARTING, this.martiniPackage));
        try {
            this.startInternal();
            this.logger.info("Starting Package component '{}' completed", this.componentName);
        } catch (Throwable e) {
            setState(new ExceptionalPackageComponentEvent(this.componentName, ComponentState.START_FAILED, this.martiniPackage, e));
            throw e;
        }
        // Reached only when startInternal returned normally.
        setState(new PackageComponentEvent(this.componentName, ComponentState.STARTED, this.martiniPackage));
    }

    /**
     * Entry Point for stopping this component and all required operation to get its state run without problems.
     * Errors thrown while stopping are reported to the listeners and rethrown unchanged.
     *
     * @throws PackageComponentException Fail during stop.
     */
    public final synchronized void stop() throws PackageComponentException {
        // Same re-entry rules as start: stopping while starting is an error, and a repeated stop
        // is a no-op.
        if (ComponentState.STARTING.equals(this.state)) {
            throw new AssertionError("Stop invocation while Package component [" + this.componentName + "] is currently starting is not allowed.");
        }
        if (ComponentState.STOPPING.equals(this.state)) {
            this.logger.debug("Package component '{}' is already stopping", this.componentName);
            return;
        }
        // START_FAILED and STOPPED_FAILED fall through, so a failed component can still be
        // stopped.
        if (ComponentState.STOPPED.equals(this.state)) {
            this.logger.debug("Package component [" + this.componentName + "] already stopped");
            return;
        }

        this.logger.info("Package component '{}' is stopping", this.componentName);
        this.setState(new PackageComponentEvent(this.componentName, ComponentState.STOPPING, this.martiniPackage));
        try {
            this.stopInternal();
            this.logger.info("Stopping Package component '{}' completed", this.componentName);
        } catch (Throwable e) {
            // State stays STOPPED_FAILED, so a later stop call runs stopInternal again.
            setState(new ExceptionalPackageComponentEvent(this.componentName, ComponentState.STOPPED_FAILED, this.martiniPackage, e));
            throw e;
        }
        setState(new PackageComponentEvent(this.componentName, ComponentState.STOPPED, this.martiniPackage));
    }


    /**
     * Subclasses must define its own life cycle implementation.
     * Right here, the startup or stop must be done the way specified by the individual implementations.
     *
     * @throws PackageComponentException when operation cant be completed
     */
    protected abstract void startInternal() throws PackageComponentException;

    /**
     * Subclasses must define its own life cycle implementation.
     * Right here, the startup or stop must be done the way specified by the individual implementations.
     *
     * @throws PackageComponentException when operation cant be completed
     */
    protected abstract void stopInternal() throws PackageComponentException;

    /**
     * Generic method to change state and report it to the listeners.
     *
     * @param packageEvent event marking a state change and the reference to the package component that
     *                       modified the state.
     */
    protected final synchronized void setState(PackageComponentEvent packageEvent) {
        logger.debug("Package Component '{}' transition from State '{}' to '{}'",
                this.componentName, this.state, packageEvent.getState());
        // State changes before listeners run, so a listener calling getState sees the new state.
        this.state = packageEvent.getState();
        for (ComponentLifeCycleListener listener : lifeCycleListeners) {
            try {
                listener.componentEvent(packageEvent);
            } catch (Throwable e) {
                logger.error("There was a problem with the listener [" + listener + "]", e);
            }
        }
    }

    /**
     * Method for rollback and resource cleanup. Resets state too.
     *
     */
    public final synchronized void rollBack() {
        // If internalRollback throws, the state is left unchanged.
        internalRollback();
        // Reset directly rather than through setState: listeners are not notified and no
        // transition is logged.
        state = ComponentState.STOPPED;
    }

    /**
     * Subclasses must implement its rollback behaviour
     *
     */
    protected abstract void internalRollback();
}
