/*
 * On servlet context startup, reads the package stored under the "MARTINI_PACKAGE" attribute,
 * which TomcatWebAppConfigProvider's context post-processor sets. It then registers a license
 * filter on every URL, and for any package other than "core" it also adds a login redirect filter
 * on "/esb/login".
 */
package io.toro.martini.tomcat;

import io.toro.martini.http.filter.ESBLoginRedirectFilter;
import io.toro.martini.http.filter.LicenseFilter;
import io.toro.martini.ipackage.MartiniPackage;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Implementation of {@link ServletContextListener} to perform initialization on servlet context.
 * </p>
 * The following is performed on servlet context:
 * <ul>
 * <li>Configure different filters for the deployed martini package</li>
 * </ul>
 */
public final class ESBServletContextInitializer implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        MartiniPackage martiniPackage = (MartiniPackage) context.getAttribute("MARTINI_PACKAGE");

        // Without the attribute, startup fails before any filter is registered.
        if (martiniPackage == null) {
            throw new IllegalStateException("Martini Package is not saved in ServletContext Attribute.");
        }

        FilterRegistration.Dynamic filter = context.addFilter("license", LicenseFilter.class);
        // Null dispatcher types mean REQUEST only, and isMatchAfter false places this mapping
        // before descriptor-declared filters.
        filter.addMappingForUrlPatterns(null, false, "/*");
        filter.setAsyncSupported(true);
        
        // The "core" package gets the license filter but not the login redirect filter.
        if ("core".equals(martiniPackage.getName())) {
        		return;
        }
        
        initFilters(context);
    }

    private void initFilters(ServletContext context) {
        FilterRegistration.Dynamic filter = context.addFilter("esb-login-filter", ESBLoginRedirectFilter.class);
        filter.addMappingForUrlPatterns(null, false, "/esb/login");
        filter.setAsyncSupported(true);
    }

    /**
     * Nothing is registered that needs releasing on shutdown.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {

    }
}
