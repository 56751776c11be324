/*
 * Supplies a bean factory on each call. It asks the package for its current Spring feature and,
 * once per distinct feature instance, asks the config reader whether Spring files exist. The
 * cached FeatureCheck is replaced whole through a volatile field, so a reader always sees a
 * feature paired with its own result.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.spring.SpringFeature;
import io.toro.martini.spring.SpringFeatureConfigReader;

import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The bean factory of a package's own Spring context, looked up again on every call: the registry is
 * built before the package's Spring context starts and outlives its restarts. While the package has a
 * Spring feature and Spring files in its configuration folder, {@link #get()} answers that context's
 * factory; otherwise an empty factory (so a package without Spring files serves no beans, not even the
 * root context's).
 */
final class SwitchingBeanRegistry implements Supplier<ConfigurableListableBeanFactory> {

    private final MartiniPackage thePackage;
    private final SpringFeatureConfigReader configReader;
    /**
     * Created once and shared by every call that finds no Spring feature or no Spring files; it
     * holds no beans.
     */
    private final ConfigurableListableBeanFactory emptyFactory = new DefaultListableBeanFactory();
    /**
     * Whether the package had Spring files, checked once per Spring feature (a context is built from the
     * files present when its package starts).
     */
    private volatile FeatureCheck lastCheck;

    SwitchingBeanRegistry(MartiniPackage thePackage, SpringFeatureConfigReader configReader) {
        this.thePackage = Objects.requireNonNull(thePackage, "thePackage is null");
        this.configReader = Objects.requireNonNull(configReader, "configReader is null");
    }

    @Override
    public ConfigurableListableBeanFactory get() {
        SpringFeature feature;
        try {
            feature = thePackage.getFeature(SpringFeature.class);
        } catch (FeatureNotSupported e) {
            // A package without the Spring feature gets the empty factory rather than an error.
            return emptyFactory;
        }
        // The volatile field is read once, so the comparison and the result below use the same
        // check.
        FeatureCheck check = lastCheck;
        // Compared by identity: a restarted feature is a new object, so the files are checked
        // again for it.
        if (check == null || check.feature != feature) {
            check = new FeatureCheck(feature, configReader.hasConfigFiles(thePackage));
            lastCheck = check;
        }
        // The context's factory is fetched on every call rather than stored, so a restarted
        // context is picked up.
        return check.hasConfigFiles ? feature.getSpringContext().getBeanFactory() : emptyFactory;
    }

    private static final class FeatureCheck {
        private final SpringFeature feature;
        private final boolean hasConfigFiles;

        private FeatureCheck(SpringFeature feature, boolean hasConfigFiles) {
            this.feature = feature;
            this.hasConfigFiles = hasConfigFiles;
        }
    }
}
