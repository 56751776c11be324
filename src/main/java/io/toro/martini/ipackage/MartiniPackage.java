/*
 * Declares what the rest of the runtime reads from a held package, with the mutators for features,
 * parents and the service registry left package-private; setClassloader is public. Features are
 * kept in a map keyed by feature class, so a package holds at most one feature of each class.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;

import java.util.Collection;
import java.util.Map;

/**
 * A package as the runtime holds it: its stored information, its life-cycle state, its class
 * loader, the features its components attached and its service registry. The setters are
 * package-private (or refused by {@link DefaultPackageManager.ProtectedMartiniPackage}), so only the
 * package machinery changes a package.
 */
public abstract class MartiniPackage {

    public abstract String getName();

    public abstract PackageInfo getInfo();

    public abstract PackageState getState();

    public abstract ClassLoader getClassLoader();

    public abstract void setClassloader(ClassLoader classloader);

    /**
     * @throws io.toro.martini.ipackage.exception.FeatureNotSupported when the package holds no
     *                                                                 feature of that class
     */
    public abstract <R extends Feature> R getFeature(Class<R> featureClass);

    public abstract Map<Class<? extends Feature>, Feature> getFeatures();

    abstract Class<? extends Feature> addFeature(Feature feature);

    abstract Feature removeFeature(Class<? extends Feature> feature);

    public abstract Collection<MartiniPackage> getParentPackages();

    abstract void setParentPackages(Collection<MartiniPackage> parentPackages);

    public abstract CompositeServiceContainerRegistry getServiceContainerRegistry();

    abstract void setServiceContainerRegistry(CompositeServiceContainerRegistry serviceContainerRegistry);

    abstract PackageErrorCollector getErrorCollector();

    @Override
    public String toString() {
        // Shows only the name, so two package objects with the same name print alike.
        return "MartiniPackage[" + getName() + "]";
    }
}
