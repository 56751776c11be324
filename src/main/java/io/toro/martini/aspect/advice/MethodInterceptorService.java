package io.toro.martini.aspect.advice;

import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.martini.aspect.interceptor.MethodExceptionInterceptor;
import io.toro.martini.aspect.interceptor.MethodInterceptor;
import io.toro.martini.aspect.interceptor.license.impl.AbstractLicenseInterceptor;
import io.toro.martini.exception.ToroException;
import io.toro.martini.exception.ToroRuntimeException;
import io.toro.martini.tomcat.EsbUiAttributeAppender;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * The core aspect adviser for intercepting methods annotated with ToroInterceptor
 */
@Aspect
public class MethodInterceptorService {

    /**
     * Cache of interceptor instances, keyed by interceptor class
     */
    private final Map<Class, MethodInterceptor> interceptors = new HashMap<>();

    /**
     * Null if exception never occurred during Aspect initialization. Non-null otherwise.
     */
    private static Throwable initFailureCause;

    static {
        // A failure while creating the singleton is kept rather than rethrown, so the class still
        // loads. aspectOf() then reports the stored cause.
        try {
            ajc$postClinit();
        } catch (Throwable throwable) {
            initFailureCause = throwable;
        }
    }

    /**
     * The actual advice for intercepting
     *
     * @param joinPoint The join point being intercepted
     * @return The object from the method after interception
     * @throws Throwable Whenever something goes wrong
     */
    @Around("execution(* *+.*(..)) && @annotation(io.toro.martini.aspect.annotation.ToroInterceptor)")
    public Object advice(ProceedingJoinPoint joinPoint) throws Throwable {

        //Get the signature and annotation
        MethodSignature method = (MethodSignature) joinPoint.getSignature();
        // The pointcut only matches methods carrying the annotation, so this is not null here.
        ToroInterceptor annotation = method.getMethod().getAnnotation(ToroInterceptor.class);
        Class clazz = annotation.interceptor();
        // Instances are cached by interceptor class, so every method naming the same interceptor
        // shares one instance and its state.
        MethodInterceptor exec = interceptors.get(clazz);

        if (exec == null) {
            try {
                // License interceptors are built through their declared no-arg constructor made
                // accessible, so it need not be public. Any other interceptor needs an accessible
                // no-arg constructor.
                if (AbstractLicenseInterceptor.class.isAssignableFrom(clazz)) {
                    Constructor constructor = clazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    exec = (MethodInterceptor) constructor.newInstance();
                } else {
                    exec = annotation.interceptor().newInstance();
                }
            } catch (InstantiationException | IllegalAccessException e) {
                throw new ToroException(e);
            }
            interceptors.put(clazz, exec);
        }

        //Check if interceptor is supported or not for this execution join point
        if(!exec.support(joinPoint)) {
                throw new ToroRuntimeException(new StringBuilder()
                        .append("Annotated method is not supported to intercept. Class[").append(method.getDeclaringTypeName())
                        .append("] or method [").append(method.getName())
                        .append("] may not be supported").toString())
                        .setMessageCode("aspect.exception.illegal.method.message")
                        .setMessageArgs(method.getDeclaringTypeName(), method.getName());
        }

        //Executing join point
        if (!exec.isAsync()) {
            // Synchronous interceptors serialize calls per target object, so any two intercepted
            // calls on the same instance block each other. Static methods have no target and lock
            // on the declaring class instead.
            Object lock = joinPoint.getTarget();
            if (lock == null) {
                lock = joinPoint.getStaticPart().getSignature().getDeclaringType();
            }
            synchronized (lock) {
                return executeJoinpoint(exec, joinPoint);
            }
        }

        //Executing join point if intercepting is asynchronous
        return executeJoinpoint(exec, joinPoint);
    }

    /**
     * Execute the join point to be intercepted
     *
     * @param exec      The interceptor to listen on the join point
     * @param joinPoint The join point to be intercepted
     * @return return value from the join point after execution
     * @throws Throwable Whenever something goes wrong
     */
    private Object executeJoinpoint(MethodInterceptor exec, ProceedingJoinPoint joinPoint) throws Throwable {
        // A skipped call never reaches the method and returns null in place of its result.
        if (exec.skip(joinPoint)) {
            return null;
        }
        exec.before(joinPoint);

        // If the method throws, after() and postProcessReturnValue() are not called; the exception
        // reaches exceptionHandler instead.
        Object obj = joinPoint.proceed();

        exec.after(joinPoint);

        return exec.postProcessReturnValue(joinPoint, obj);
    }

    /**
     * Used to intercept basic servlet filter
     *
     * @param request   The request from the servlet
     * @param response  The response from the servlet
     * @param chain     The servlet chain
     * @param joinPoint The join point to listen to
     * @throws Throwable Any exception that might occur when delegating the join point
     */
    @Around("execution(* javax.servlet.Filter+.doFilter(javax.servlet.ServletRequest,javax.servlet.ServletResponse," +
            "javax.servlet.FilterChain)) && @within(io.toro.martini.aspect.annotation.WebUIFilter) && " +
            "args(request,response,chain)")
    public void adviceWebUI(ServletRequest request, ServletResponse response,
                            FilterChain chain, ProceedingJoinPoint joinPoint) throws Throwable {
        chain(request, response, chain, joinPoint);
    }

    /**
     * The util method for delegating chain of filters
     *
     * @param request   The request from the servlet
     * @param response  The response from the servlet
     * @param chain     The servlet chain
     * @param joinPoint The join point to listen to
     * @throws Throwable Any exception that might occur when delegating the join point
     */
    private void chain(ServletRequest request, ServletResponse response, FilterChain chain,
                       ProceedingJoinPoint joinPoint) throws Throwable {
        // The request attribute must hold a Boolean before this runs, since unboxing a missing
        // attribute throws NullPointerException. True runs the filter's own body; false skips it
        // and passes the request straight down the chain.
        if ((boolean) request.getAttribute(EsbUiAttributeAppender.isUIFilterEnable)) {
            joinPoint.proceed();
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Used to intercept OncePerRequestFilter servlet filter
     *
     * @param request   The request from the servlet
     * @param response  The response from the servlet
     * @param chain     The servlet chain
     * @param joinPoint The join point to listen to
     * @throws Throwable Any exception that might occur when delegating the join point
     */
    @Around("execution(* org.springframework.web.filter.OncePerRequestFilter+.doFilterInternal" +
            "(javax.servlet.http.HttpServletRequest," +
            "javax.servlet.http.HttpServletResponse,javax.servlet.FilterChain)) && @within(io.toro.martini.aspect" +
            ".annotation.WebUIFilter) && args(request,response,chain)")
    public void adviceWebUISpringFilter(HttpServletRequest request, HttpServletResponse response,
                                        FilterChain chain, ProceedingJoinPoint joinPoint) throws Throwable {
        chain(request, response, chain, joinPoint);
    }

    /**
     * Catches exceptions thrown from methods annotated with ToroInterceptor and passes them on to the respective
     * exception interceptor.
     *
     * @param joinPoint The join point that threw the exception
     * @param exception The exception thrown
     * @throws Throwable ToroException if there is a problem in the handler
     */
    @AfterThrowing(value = "execution(* *(..)) && @annotation(io.toro.martini.aspect.annotation.ToroInterceptor)",
            throwing = "exception")
    public void exceptionHandler(JoinPoint joinPoint, Throwable exception) throws Throwable {

        //Get the signature and annotation
        MethodSignature method = (MethodSignature) joinPoint.getSignature();
        ToroInterceptor annotation = method.getMethod().getAnnotation(ToroInterceptor.class);

        //Get the appropriate the handler
        MethodExceptionInterceptor exec;
        try {
            // A new exception interceptor is created for every exception, unlike the cached method
            // interceptors. When handle returns normally, the original exception still propagates
            // to the caller.
            exec = annotation.exceptionInterceptor().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ToroException(e);
        }

        //Handle the exception
        exec.handle(joinPoint, exception);
    }

    /**
     * Returns the singleton aspect instance, failing if initialization did not succeed.
     */
    public static MethodInterceptorService aspectOf() {
        // Null here means static initialization failed, and the stored cause is attached to the
        // error.
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("io.toro.martini.aspect.advice.MethodInterceptorService",
                    initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * Whether the singleton aspect instance exists.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * The singleton aspect instance, created on class initialization
     */
    public static MethodInterceptorService ajc$perSingletonInstance;

    /**
     * Creates the singleton aspect instance.
     */
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new MethodInterceptorService();
    }
}
