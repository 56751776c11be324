package io.toro.martini.security.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts a request-mapping method (or every such method of a class) of a package's Groovy class to the given
 * users and groups; with neither given, to any signed-in runtime user. A method's annotation takes precedence over
 * its class's.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ESBSecured {

    /** Names of the users allowed. */
    String[] users() default {};

    /** Names of the groups whose members are allowed. */
    String[] groups() default {};
}
