/*
 * Copies a feature config's settings onto a package builder; supports tells whether a config is
 * one this extractor handles.
 */
package io.toro.martini.ipackage;

/**
 * Copies what a feature config holds onto the API view of a package.
 */
public interface FeatureConfigExtractor<T extends FeatureConfig> {

    void extract(T config, Package.Builder builder);

    boolean supports(FeatureConfig config);
}
