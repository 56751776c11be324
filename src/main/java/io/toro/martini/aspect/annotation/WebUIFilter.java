package io.toro.martini.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a servlet filter that works only on web UI requests: its body runs only when the request attribute
 * {@code io.toro.martini.tomcat.EsbUiAttributeAppender#isUIFilterEnable} is true, otherwise the request is passed
 * down the chain untouched. The advice is woven in at build time
 * ({@code io.toro.martini.aspect.advice.MethodInterceptorService}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebUIFilter {
}
