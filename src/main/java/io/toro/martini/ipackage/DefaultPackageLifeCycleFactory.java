/*
 * Creates one life cycle per package. All of them share the same component factory lists and the
 * publisher set after construction. Each life cycle is a small state machine: load, start, stop
 * and unload check the current state, switch to a transition state, run their components and
 * settle in an end state. The four methods are synchronized on the life cycle, so one transition
 * runs at a time. Initializer components live from load to unload, and starter components from
 * start to stop.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes life cycles that run the initializer components (in list order) when a package is loaded
 * and the starter components when it is started; stopping and unloading stop them in reverse
 * order. When a component fails to start, the components started before it in the same event are
 * stopped again (the failing one rolled back) and the package keeps its former state. The
 * life-cycle publisher's listeners are told before and after each event.
 */
final class DefaultPackageLifeCycleFactory implements PackageLifeCycleFactory {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPackageLifeCycleFactory.class);

    private final List<PackageComponentFactory<? extends PackageComponent>> initializers;
    private final List<PackageComponentFactory<? extends PackageComponent>> starters;
    /**
     * This field is not final and may stay null, in which case listeners are simply skipped. It is
     * read on every event, so setting it later affects life cycles that already exist.
     */
    private PackageLifeCycleEventPublisher lifeCyclePublisher;

    DefaultPackageLifeCycleFactory(List<PackageComponentFactory<? extends PackageComponent>> initializers,
                                   List<PackageComponentFactory<? extends PackageComponent>> starters) {
        // The lists are copied, so later changes to the caller's lists do not change what is run.
        this.initializers = new ArrayList<>(Objects.requireNonNull(initializers, "initializers is null"));
        this.starters = new ArrayList<>(Objects.requireNonNull(starters, "starters is null"));
    }

    void setLifeCyclePublisher(PackageLifeCycleEventPublisher lifeCyclePublisher) {
        this.lifeCyclePublisher = lifeCyclePublisher;
    }

    @Override
    public PackageLifeCycle create(MartiniPackage martiniPackage) {
        return new DefaultPackageLifeCycle(martiniPackage);
    }

    private final class DefaultPackageLifeCycle implements PackageLifeCycle {

        private final MartiniPackage martiniPackage;
        private final List<PackageComponent> initializerComponents = new ArrayList<>();
        private final List<PackageComponent> starterComponents = new ArrayList<>();
        /**
         * volatile lets get read the state without the lock that a running transition holds, so it
         * sees the transition states as they happen.
         */
        private volatile PackageState state = PackageState.UNLOADED;

        private DefaultPackageLifeCycle(MartiniPackage martiniPackage) {
            this.martiniPackage = Objects.requireNonNull(martiniPackage, "martiniPackage is null");
        }

        @Override
        public PackageState get() {
            return state;
        }

        @Override
        public synchronized void load() throws PackageLifeCycleException {
            expectState(PackageState.UNLOADED);
            // The arguments are the event, the transition state, the success state and the failure
            // state. A failed load goes back to UNLOADED.
            run(PackageLifecycleEventType.LOAD, PackageState.LOADING, PackageState.LOADED, PackageState.UNLOADED,
                    () -> startComponents(initializers, initializerComponents));
        }

        @Override
        public synchronized void start() throws PackageLifeCycleException {
            expectState(PackageState.LOADED);
            // A failed start goes back to LOADED and leaves the initializer components running.
            run(PackageLifecycleEventType.START, PackageState.STARTING, PackageState.STARTED, PackageState.LOADED,
                    () -> startComponents(starters, starterComponents));
        }

        @Override
        public synchronized void stop() throws PackageLifeCycleException {
            expectState(PackageState.STARTED);
            // Success and failure both end in LOADED. stopComponents always empties its list, so
            // nothing is left to stop again.
            run(PackageLifecycleEventType.STOP, PackageState.STOPPING, PackageState.LOADED, PackageState.LOADED,
                    () -> stopComponents(starterComponents));
        }

        @Override
        public synchronized void unload() throws PackageLifeCycleException {
            expectState(PackageState.LOADED);
            // Both outcomes end in UNLOADED, so a package whose unload failed can be loaded again.
            run(PackageLifecycleEventType.UNLOAD, PackageState.UNLOADING, PackageState.UNLOADED, PackageState.UNLOADED,
                    () -> stopComponents(initializerComponents));
        }

        /**
         * A call in the wrong state, such as start while UNLOADED, throws before any state change
         * or listener call.
         */
        private void expectState(PackageState expected) throws PackageLifeCycleException {
            if (state != expected) {
                throw new PackageLifeCycleException("Martini Package '" + martiniPackage.getName() + "' is in state '"
                        + state + "' but is expected to be in state '" + expected + "'");
            }
        }

        /**
         * Tells the listeners, runs the work in the transition state and ends in the success or
         * failure state. A stop or unload always ends in its target state, as its components are
         * stopped as far as they can be.
         */
        private void run(PackageLifecycleEventType event, PackageState during, PackageState onSuccess,
                         PackageState onFailure, Work work) throws PackageLifeCycleException {
            // Problems that listeners report are stored in the package's error collector as
            // warnings for this event, not as failures.
            PackageLifecyleErrorConsumer errorConsumer = e -> martiniPackage.getErrorCollector().addWarning(event, e);
            // The transition state is set before the before listeners run, so they see, for
            // example, LOADING.
            state = during;
            logger.info("Martini Package '{}': {} started", martiniPackage.getName(), event);
            if (lifeCyclePublisher != null) {
                lifeCyclePublisher.before(martiniPackage, event, errorConsumer);
            }

            Throwable failure = null;
            try {
                work.run();
            } catch (Throwable e) {
                failure = e;
                martiniPackage.getErrorCollector().addError(event, e);
            }
            // The end state is set before the after listeners run, so they see the outcome state
            // together with the failure.
            state = failure == null ? onSuccess : onFailure;

            if (lifeCyclePublisher != null) {
                lifeCyclePublisher.after(martiniPackage, event, failure, errorConsumer);
            }
            if (failure != null) {
                logger.error("Martini Package '{}': {} failed", martiniPackage.getName(), event, failure);
                // The failure is rethrown wrapped, with the event name in lower case in the
                // message, for example "failed to start: ...".
                throw new PackageLifeCycleException("Martini Package '" + martiniPackage.getName() + "' failed to "
                        + event.name().toLowerCase() + ": " + failure.getMessage(), failure);
            }
            logger.info("Martini Package '{}': {} completed", martiniPackage.getName(), event);
        }

        private void startComponents(List<PackageComponentFactory<? extends PackageComponent>> factories,
                                     List<PackageComponent> started) throws PackageComponentException {
            // Clearing first keeps the list to the components of this run only.
            started.clear();
            for (PackageComponentFactory<? extends PackageComponent> factory : factories) {
                PackageComponent component = null;
                try {
                    // Each component is validated and started before the next one is made. Only a
                    // fully started component is added to the list.
                    component = factory.createComponent(martiniPackage);
                    component.validate();
                    component.start();
                    started.add(component);
                } catch (PackageComponentException | RuntimeException | Error e) {
                    // component is null when the factory itself threw, and then there is nothing
                    // to roll back.
                    if (component != null) {
                        rollBack(component);
                    }
                    // With three starters where the third fails to start, the third is rolled
                    // back, then the second and then the first are stopped.
                    List<PackageComponent> toUndo = new ArrayList<>(started);
                    Collections.reverse(toUndo);
                    for (PackageComponent startedComponent : toUndo) {
                        try {
                            startedComponent.stop();
                        } catch (Throwable stopError) {
                            logger.warn("Unable to stop component '{}' of Martini Package '{}'; rolling it back",
                                    startedComponent.getName(), martiniPackage.getName(), stopError);
                            // A component that cannot be stopped is rolled back instead, and the
                            // undo carries on with the rest.
                            rollBack(startedComponent);
                        }
                    }
                    // The list is emptied so a later stop or unload does not touch these
                    // components. The original failure is then rethrown for run to record.
                    started.clear();
                    throw e;
                }
            }
        }

        private void rollBack(PackageComponent component) {
            try {
                component.rollBack();
            } catch (Throwable e) {
                logger.warn("Unable to roll back component '{}' of Martini Package '{}'", component.getName(),
                        martiniPackage.getName(), e);
            }
        }

        /**
         * Stops the components in reverse order; a failing component does not keep the others
         * from stopping, and the first failure is thrown at the end.
         */
        private void stopComponents(List<PackageComponent> components) throws PackageComponentException {
            List<PackageComponent> toStop = new ArrayList<>(components);
            Collections.reverse(toStop);
            PackageComponentException firstFailure = null;
            for (PackageComponent component : toStop) {
                try {
                    component.stop();
                } catch (PackageComponentException e) {
                    logger.warn("Unable to stop component '{}' of Martini Package '{}'", component.getName(),
                            martiniPackage.getName(), e);
                    if (firstFailure == null) {
                        firstFailure = e;
                    }
                } catch (RuntimeException e) {
                    logger.warn("Unable to stop component '{}' of Martini Package '{}'", component.getName(),
                            martiniPackage.getName(), e);
                    // Unchecked failures are wrapped, so the method always throws a
                    // PackageComponentException.
                    if (firstFailure == null) {
                        firstFailure = new PackageComponentException(e, component);
                    }
                }
            }
            // The list is emptied even after failures, so each component is stopped at most once.
            components.clear();
            if (firstFailure != null) {
                throw firstFailure;
            }
        }
    }

    /**
     * Lets the work lambdas throw checked exceptions, which run catches.
     */
    @FunctionalInterface
    private interface Work {
        void run() throws Exception;
    }
}
