/*
 * Holds one package's runtime view: its info, a feature map keyed by each feature's concrete
 * class, parent packages, classloader, service container registry, error collector and a pluggable
 * state supplier. The package reports UNLOADED until setLifeCycleStateViewer replaces the viewer.
 * Parents start empty, the classloader starts null, and the registry and error collector start as
 * fresh instances. The package-private setters replace these.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.ipackage.exception.FeatureNotSupported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DefaultMartiniPackage extends MartiniPackage
{
    private static final Logger logger = LoggerFactory.getLogger(DefaultMartiniPackage.class);
    /**
     * Keyed by feature.getClass(), so a lookup must use the exact runtime class. A feature whose
     * class is a subclass is not found through its supertype or an interface.
     */
    private final Map<Class<? extends Feature>, Feature> features;
    private final PackageInfo packageMeta;
    private Collection<MartiniPackage> parentPackages;
    private PackageStateView stateViewer;
    private PackageErrorCollector errorCollector;
    private ClassLoader classloader;
    private CompositeServiceContainerRegistry serviceContainerRegistry;

    DefaultMartiniPackage(final PackageInfo packageMeta)
    {
        this.parentPackages = Collections.emptyList();
        this.features = new HashMap<>();
        this.stateViewer = () -> PackageState.UNLOADED;
        this.packageMeta = Objects.requireNonNull(packageMeta, "packageMeta is null");
        this.serviceContainerRegistry = new CompositeServiceContainerRegistry();
        this.errorCollector = new PackageErrorCollector();
    }

    @Override
    void setServiceContainerRegistry(CompositeServiceContainerRegistry serviceContainerRegistry)
    {
        this.serviceContainerRegistry = serviceContainerRegistry;
    }

    @Override
    public <R extends Feature> R getFeature(Class<R> featureClass)
    {
        Objects.requireNonNull(featureClass, "featureClass is null");
        Feature feature = features.get(featureClass);
        if (feature == null)
        {
            logger.debug("Feature class '{}' is not supported in Martini Package '{}'", featureClass.toString(), getName());
            throw new FeatureNotSupported("Feature class [" + featureClass.toString() + "] not supported");
        }
        // This unchecked cast holds because addFeature and setFeature store each value under its
        // own getClass(). The value under featureClass is therefore an instance of R.
        return (R) feature;
    }

    @Override
    public Map<Class<? extends Feature>, Feature> getFeatures()
    {
        // A read-only view over the live map. Callers see later additions and removals but cannot
        // modify the map through it.
        return Collections.unmodifiableMap(features);
    }

    public Class<? extends Feature> addFeature(Feature feature)
    {
        Class<? extends Feature> featureClass = feature.getClass();
        // A second feature of the same concrete class is rejected here. Use setFeature to replace
        // one.
        if (features.get(featureClass) != null)
        {
            throw new IllegalStateException("Feature already added in Martini Package");
        }
        features.put(featureClass, feature);
        return featureClass;
    }

    public Feature setFeature(Feature feature)
    {
        Class<? extends Feature> featureClass = feature.getClass();
        // Replaces any existing feature without a check and returns the previous feature of that
        // class, or null if there was none.
        return features.put(featureClass, feature);
    }

    public Feature removeFeature(Class<? extends Feature> feature)
    {
        return features.remove(feature);
    }


    @Override
    public String getName()
    {
        return getInfo().getName();
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return this.classloader;
    }

    @Override
    public void setClassloader(ClassLoader classloader)
    {
        this.classloader = classloader;
    }

    @Override
    public PackageState getState()
    {
        // Evaluated on every call, so the state is whatever the installed viewer reports at that
        // moment.
        return stateViewer.get();
    }

    @Override
    public CompositeServiceContainerRegistry getServiceContainerRegistry()
    {
        return this.serviceContainerRegistry;
    }

    void setLifeCycleStateViewer(PackageStateView stateViewer)
    {
        this.stateViewer = stateViewer;
    }

    @Override
    public PackageInfo getInfo()
    {
        return this.packageMeta;
    }

    @Override
    public Collection<MartiniPackage> getParentPackages()
    {
        // Returns a copy, so callers cannot change this package's parent list through it.
        return new ArrayList<>(this.parentPackages);
    }

    @Override
    PackageErrorCollector getErrorCollector()
    {
        return this.errorCollector;
    }

    @Override
    void setParentPackages(Collection<MartiniPackage> parentPackages)
    {
        // Null is stored as an empty list, so the field is never null and getParentPackages can
        // always copy it. A non-null collection is kept by reference.
        if (parentPackages == null)
        {
            this.parentPackages = Collections.emptyList();
            return;
        }
        this.parentPackages = parentPackages;
    }
}
