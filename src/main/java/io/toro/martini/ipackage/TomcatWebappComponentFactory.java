/*
 * Builds one webapp component per package and hands every component the same context provider and
 * config provider. Both providers are checked for null when the factory is made, so
 * createComponent itself cannot fail on them.
 */
package io.toro.martini.ipackage;

import io.toro.martini.tomcat.WebAppConfigProvider;
import io.toro.martini.tomcat.WebContextProvider;

import java.util.Objects;

final class TomcatWebappComponentFactory implements PackageComponentFactory<TomcatWebappComponent> {

    // Factory in building a TomcatComponent
    private final WebContextProvider webContextProvider;
    private WebAppConfigProvider webappConfigProvider;

    public TomcatWebappComponentFactory(WebContextProvider webContextProvider, WebAppConfigProvider webappConfigProvider) {
        this.webContextProvider = Objects.requireNonNull(webContextProvider,"webContextProvider is null");
        this.webappConfigProvider = Objects.requireNonNull(webappConfigProvider, "webappConfigProvider is null");
    }

    @Override
    public TomcatWebappComponent createComponent(MartiniPackage martiniPackage) {
        // Each call returns a new component with no web context yet; the context is only made when
        // the component starts.
        return new TomcatWebappComponent(martiniPackage, webContextProvider, webappConfigProvider);
    }

}
