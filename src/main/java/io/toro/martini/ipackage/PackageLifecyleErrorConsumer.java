/*
 * The publisher also hands it every Throwable a listener throws, so thrown and reported problems
 * are recorded together.
 */
package io.toro.martini.ipackage;

/**
 * Takes errors that a life-cycle listener met without failing the event (for example a failing
 * startup service); they are recorded with the package's errors.
 */
@FunctionalInterface
public interface PackageLifecyleErrorConsumer {

    void accept(Throwable error);
}
