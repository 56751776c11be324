/* Stand-in for the Gloop annotation library: the one marker annotation the runtime reads (io.toro.gloop.annotation.GloopHide). */
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a "gloop-service" class that is not to be served as a service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GloopHide {
}
