package io.toro.martini.aspect.annotation;

import io.toro.martini.aspect.interceptor.MethodExceptionInterceptor;
import io.toro.martini.aspect.interceptor.MethodInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs a method through a {@link MethodInterceptor}, and its exceptions through a
 * {@link MethodExceptionInterceptor}. The advice is woven in at build time
 * ({@code io.toro.martini.aspect.advice.MethodInterceptorService}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ToroInterceptor {

    /**
     * The interceptor of the method; by default one that only lets the call through.
     */
    Class<? extends MethodInterceptor> interceptor() default MethodInterceptor.PassThrough.class;

    /**
     * The handler of the method's exceptions (created for each exception); by default one that logs them. The
     * exception still reaches the caller.
     */
    Class<? extends MethodExceptionInterceptor> exceptionInterceptor() default MethodExceptionInterceptor.Logging.class;
}
