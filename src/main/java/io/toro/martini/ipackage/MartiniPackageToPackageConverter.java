/*
 * Builds the API Package from a config plus a state. Descriptor values are copied directly, and
 * each feature config is offered to every extractor, which adds its part to the same builder. The
 * two shorter overloads only choose the state: the held package's own, or UNLOADED.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the package management API's view of a package from its config and state; what the
 * feature configs declare (web context path, JMS destinations) is copied by the
 * {@link FeatureConfigExtractor}s.
 */
public class MartiniPackageToPackageConverter {

    private final List<FeatureConfigExtractor<? extends FeatureConfig>> extractors;

    public MartiniPackageToPackageConverter() {
        // The list order decides which extractor writes first when two of them accept the same
        // feature config.
        this.extractors = new ArrayList<>(Arrays.asList(new TomcatFeatureConfigExtractor(), new JmsFeatureConfigExtractor()));
    }

    /**
     * @return the package in its current state
     */
    public Package from(MartiniPackage martiniPackage) {
        return from(martiniPackage.getInfo().getConfig(), martiniPackage.getState());
    }

    /**
     * @return the package of a config the runtime does not hold, so in state UNLOADED
     */
    public Package from(PackageConfig config) {
        return from(config, PackageState.UNLOADED);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Package from(PackageConfig config, PackageState state) {
        Package.Builder builder = Package.builder()
                .name(config.getName())
                .marketplaceId(config.getMarketplaceId())
                .version(config.getVersion())
                .state(state)
                .stateOnStartup(config.getStateOnStartup())
                .documentationPage(config.getPackageDocumentationUri().orElse(null))
                .dependencies(config.getPackageDependencies())
                .startupServices(config.getStartUpServices())
                .shutdownServices(config.getShutdownServices());

        for (FeatureConfig featureConfig : config.getFeatureConfigs().values()) {
            // The raw type lets any extractor take a FeatureConfig of any subtype, with supports()
            // guarding extract(). Every extractor that accepts a feature config runs, not just the
            // first.
            for (FeatureConfigExtractor extractor : extractors) {
                if (extractor.supports(featureConfig)) {
                    extractor.extract(featureConfig, builder);
                }
            }
        }
        return builder.build();
    }
}
