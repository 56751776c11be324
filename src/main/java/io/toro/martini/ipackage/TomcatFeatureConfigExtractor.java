/*
 * Copies the web context path of a Tomcat feature config onto the package builder; supports
 * accepts only TomcatFeatureConfig instances.
 */
package io.toro.martini.ipackage;

import io.toro.martini.tomcat.TomcatFeatureConfig;

public final class TomcatFeatureConfigExtractor implements FeatureConfigExtractor<TomcatFeatureConfig> {

    @Override
    public void extract(TomcatFeatureConfig config, Package.Builder packageBuilder) {

        packageBuilder.contextPath(config.getWebContextPath());
    }

    public boolean supports(FeatureConfig config) {
        return config instanceof TomcatFeatureConfig;
    }
}
