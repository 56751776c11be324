/*
 * Hook the PackageLifeCycleEventPublisher calls around each event; PackageOnLoadGroovyCompiler is
 * one implementation, acting only after a successful LOAD.
 */
package io.toro.martini.ipackage;

/**
 * Told of every package life-cycle event: {@link #before} runs before the package's components
 * are processed, {@link #after} once they are (with the failure, if any).
 */
public interface PackageLifeCycleListener {

    void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
                PackageLifecyleErrorConsumer errorConsumer);

    /**
     * ex is null when the event succeeded; the errorConsumer takes problems that should not fail
     * it.
     */
    void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
               PackageLifecyleErrorConsumer errorConsumer);
}
