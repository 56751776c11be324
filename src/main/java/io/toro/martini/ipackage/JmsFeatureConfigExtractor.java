/*
 * Turns each JmsDestination of a JMS feature config into a broker Destination and passes the set
 * to the package builder; supports restricts this to JmsFeatureConfig.
 */
package io.toro.martini.ipackage;

import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.util.HashSet;
import java.util.Set;

public final class JmsFeatureConfigExtractor implements FeatureConfigExtractor<JmsFeatureConfig> {

    @Override
    public void extract(JmsFeatureConfig config, Package.Builder builder) {

        // A HashSet keeps only one of any destinations that compare equal.
        Set<Destination> destinations = new HashSet<>();

        for (JmsDestination jmsDestination: config.getJmsDestinations()) {
            destinations.add(Destination.create(jmsDestination));
        }

        builder.jmsDestinations(destinations);

    }

    public boolean supports(FeatureConfig config) {
        return config instanceof JmsFeatureConfig;
    }


}
