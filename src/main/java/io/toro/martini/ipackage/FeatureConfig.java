package io.toro.martini.ipackage;

/**
 * A part of a package's descriptor that configures one feature (web context path, JMS
 * destinations, Solr cores ...). Kept in {@link PackageConfig} keyed by its exact class.
 */
public interface FeatureConfig {
}
