/*
 * Attaches endpoint-specific HTTP filters to a package's running web application. For each
 * endpoint, `create` loads the endpoint's package and finds the root `ToroESBPluginFilter` in that
 * package's servlet context. It wraps the endpoint's configured service in a
 * `ServiceContainerWrappingFilter`, initialises it with the endpoint's properties, and registers
 * it on the root under a derived name. The returned trigger's stop action undoes the registration
 * and destroys the child. The root filter's `init` must already have run, because that is what
 * publishes it on the context; otherwise `create` throws `IllegalStateException`.
 */
package io.toro.martini.http.filter;

import com.google.common.base.Preconditions;

import io.toro.martini.endpoint.BaseDeferredTriggerFactory;
import io.toro.martini.endpoint.DeferredTrigger;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.endpoint.StoppableTrigger;
import io.toro.martini.endpoint.Trigger;
import io.toro.martini.invoker.ServiceContainer;
import io.toro.martini.invoker.ServiceContainerRegistry;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.tomcat.TomcatFeature;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public final class HttpFilterDeferredTriggerFactory extends BaseDeferredTriggerFactory<Endpoint, Void> {
    /**
     * Must equal the literal attribute key that `ToroESBPluginFilter.init` uses to publish itself.
     */
    private static final String ATTR_PLUGIN_FILTER = "TORO-ESB-FILTER";
    private final MartiniPackageProvider packageProvider;

    public HttpFilterDeferredTriggerFactory(MartiniPackageProvider packageProvider) {
        super(Endpoint.class);
        this.packageProvider = Preconditions.checkNotNull(packageProvider, "null packageProvider");
    }

    @Override
    public DeferredTrigger<Void> create(Endpoint endpoint, Trigger<Void> trigger) {
        // Both the servlet context and the service registry used below are read from this one
        // package.
        MartiniPackage martiniPackage = packageProvider.getLoadedPackage(endpoint.packageName());

        // This name is the child's key on the root. `addFilter` is a map put, so a second `create`
        // for the same endpoint replaces the registered child and keeps its original place in the
        // run order.
        String endpointName = createName(endpoint);
        ToroESBPluginFilter root = getRootPluginFilter(martiniPackage);
        Filter child = getChildPlugin(martiniPackage, endpoint);

        // Registration happens only after the child has been built and initialised, so a failure
        // in `getChildPlugin` leaves the root unchanged.
        root.addFilter(endpointName, child);

        // The stop action removes the child before destroying it, so requests that arrive after
        // the stop no longer select it.
        return (DeferredTrigger<Void>) new StoppableTrigger(endpointName, () -> {
            root.removeFilter(endpointName);
            child.destroy();
        });
    }

    @Override
    public Endpoint.Type getTriggerType() {
        // `ANY` makes this factory apply to endpoints of every type, and its key is the prefix of
        // every name built by `createName`.
        return Endpoint.Type.ANY;
    }

    private ServletContext getServletContext(MartiniPackage martiniPackage) {
        // Requires the package to carry a `TomcatFeature`, which is the source of the servlet
        // context shared by the root and child filters.
        return martiniPackage.getFeature(TomcatFeature.class).getServletContext();
    }

    private ToroESBPluginFilter getRootPluginFilter(MartiniPackage martiniPackage) {
        Object possibleFilter = getServletContext(martiniPackage).getAttribute(ATTR_PLUGIN_FILTER);

        // `instanceof` is false for null, so an attribute that was never set ends up in the same
        // exception as one that holds a different type.
        if (!(possibleFilter instanceof ToroESBPluginFilter)) {
            throw new IllegalStateException("Expecting a filter of type '" + ToroESBPluginFilter.class
                                                    + "' set on attribute '" + ATTR_PLUGIN_FILTER + "' for package '"
                                                    + martiniPackage.getName() + "', but got: " + possibleFilter);
        }

        return (ToroESBPluginFilter) possibleFilter;
    }

    private Filter getChildPlugin(MartiniPackage pack, Endpoint endpoint) {
        ServiceContainerRegistry reg = pack.getServiceContainerRegistry();

        // The endpoint's service must already be registered in its package; if it is not, the
        // lookup fails with an unchecked exception.
        ServiceContainer serviceContainer = reg.container(endpoint.service())
                .orElseThrow(() ->
                                     new RuntimeException("The configured service '" + endpoint.service() + "' "
                                                                  + "of endpoint '" + endpoint.name() + "' was "
                                                                  + "supposed to exist, but doesn't"));

        // The constructor resolves the container's `init`, `doFilter` and `destroy` services at
        // once, and throws `IllegalArgumentException` if any of them cannot be found.
        Filter child = new ServiceContainerWrappingFilter(serviceContainer);

        String configName = createName(endpoint);
        // The endpoint's properties become the filter's init parameters. Null properties give an
        // empty parameter set.
        ToroESBFilterConfig config = new ToroESBFilterConfig(configName, getServletContext(pack), endpoint.properties());

        try {
            // The checked `ServletException` is rethrown unchecked with the config attached, so
            // `create` fails before anything is registered.
            child.init(config);
        } catch (ServletException e) {
            throw new RuntimeException("Could not configure plugin filter '" + configName + "' due "
                                               + "to exception during init using '" + config + "'", e);
        }

        return child;
    }

    private String createName(Endpoint endpoint) {
        String endpointName = endpoint.name();

        // Example: an endpoint `auth` in package `core` gives `<typeKey>-core:auth`. With no
        // package name it gives `<typeKey>-auth`.
        if (endpoint.packageName() != null) {
            endpointName = endpoint.packageName() + ":" + endpointName;
        }

        return getTriggerType().getKey() + "-" + endpointName;
    }
}
