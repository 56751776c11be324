/*
 * Produces, per package, an interceptor that makes the package available while a request is
 * handled. preHandle binds the package to GroovyMethods.MartiniPackageSetter and stores it as a
 * request attribute, and afterCompletion removes the binding. The attribute name defaults to
 * MARTINI_PACKAGE and is read when each interceptor is created, so changing it affects only
 * interceptors created afterwards.
 */
package io.toro.martini.web;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public final class PackageInjectingHandlerInterceptorFactory implements PackageHandlerInterceptorFactory {
    private String packageAttributeName = "MARTINI_PACKAGE";

    @Override
    public HandlerInterceptor create(MartiniPackage martiniPackage) {
        return new PackageContextSetter(martiniPackage, this.packageAttributeName);
    }

    public void setPackageAttributeName(String packageAttributeName) {
        this.packageAttributeName = packageAttributeName;
    }

    private static class PackageContextSetter implements HandlerInterceptor {
        private final MartiniPackage martiniPackage;
        private final String packageAttributeName;

        private PackageContextSetter(MartiniPackage martiniPackage, String packageAttributeName) {
            this.martiniPackage = martiniPackage;
            this.packageAttributeName = packageAttributeName;
        }

        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws
                Exception {
            GroovyMethods.MartiniPackageSetter.setPackage(martiniPackage);
            request.setAttribute(this.packageAttributeName, martiniPackage);

            // Returning true lets the chain continue and makes Spring call afterCompletion on this
            // interceptor, which clears the binding set above.
            return true;
        }

        @Override
        public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                ModelAndView modelAndView) throws Exception {

        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                Exception ex) throws Exception {
            // Spring calls this after the handler finishes, even if it threw, so the package
            // binding does not outlive the request; the request attribute is left in place.
            GroovyMethods.MartiniPackageSetter.removePackage();
        }
    }
}
