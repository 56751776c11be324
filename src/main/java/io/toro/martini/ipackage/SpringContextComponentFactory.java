/*
 * Each component created by this factory owns one Spring context. The context is made by the
 * provider and refreshed with the package bound through GroovyMethods, then exposed by adding a
 * SpringFeature to the package. On stop or rollback, the feature is removed only if it wraps this
 * component's own context, and that context is closed. Life-cycle listeners set on the factory are
 * attached to every component it creates afterwards.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.spring.SpringContextProvider;
import io.toro.martini.spring.SpringFeature;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Creates the component that gives a package its own Spring context ({@link SpringFeature}): built by the
 * provider, refreshed with the package bound to the thread, and closed when the component stops.
 */
final class SpringContextComponentFactory implements PackageComponentFactory<SpringContextComponentFactory.SpringContextComponent> {

    private final SpringContextProvider contextProvider;
    /**
     * An empty default, so components made before the setter is called have no listeners.
     */
    private Collection<ComponentLifeCycleListener> componentLifeCycleListeners = Collections.emptyList();

    SpringContextComponentFactory(SpringContextProvider contextProvider) {
        this.contextProvider = Objects.requireNonNull(contextProvider, "contextProvider is null");
    }

    /**
     * @param listeners registered on every component created afterwards
     */
    void setComponentLifeCycleListener(Collection<ComponentLifeCycleListener> listeners) {
        // Components created earlier keep the listeners they already had.
        this.componentLifeCycleListeners = Objects.requireNonNull(listeners, "listeners is null");
    }

    @Override
    public SpringContextComponent createComponent(MartiniPackage martiniPackage) {
        SpringContextComponent component = new SpringContextComponent(martiniPackage, contextProvider);
        // Listeners are attached before the component is returned, so they can see its first state
        // change.
        componentLifeCycleListeners.forEach(component::addLifeCycleListener);
        return component;
    }

    static final class SpringContextComponent extends PackageComponent {
        private static final String COMPONENT_NAME = "Spring Context";

        private final SpringContextProvider contextProvider;
        private ConfigurableApplicationContext context;

        SpringContextComponent(MartiniPackage martiniPackage, SpringContextProvider contextProvider) {
            super(martiniPackage, COMPONENT_NAME);
            this.contextProvider = contextProvider;
        }

        @Override
        protected void startInternal() throws PackageComponentException {
            MartiniPackage thePackage = getMartiniPackage();
            // Created outside the try block, so a failure from the provider propagates unwrapped.
            ConfigurableApplicationContext newContext = contextProvider.create(thePackage);
            try {
                // The binding is made inside the try block and removed in finally, so it is
                // cleared even when refresh fails.
                GroovyMethods.MartiniPackageSetter.setPackage(thePackage);
                newContext.refresh();
            } catch (RuntimeException e) {
                // On failure the field stays unset and no feature is added.
                throw new PackageComponentException("Could not start the Spring context of package '"
                        + thePackage.getName() + "'", e, this);
            } finally {
                GroovyMethods.MartiniPackageSetter.removePackage();
            }
            // Recorded only after a successful refresh, which is what stopInternal checks against.
            context = newContext;
            thePackage.addFeature(new SpringFeature(thePackage, newContext));
        }

        @Override
        protected void stopInternal() {
            MartiniPackage thePackage = getMartiniPackage();
            try {
                // Compares by identity, so a SpringFeature wrapping a different context is left in
                // place.
                if (thePackage.getFeature(SpringFeature.class).getSpringContext() == context) {
                    thePackage.removeFeature(SpringFeature.class);
                }
            } catch (FeatureNotSupported e) {
                // not added
            }
            // The null check makes a second stop, or a stop after a failed start, do nothing.
            if (context != null) {
                context.close();
                context = null;
            }
        }

        @Override
        protected void internalRollback() {
            stopInternal();
        }
    }
}
