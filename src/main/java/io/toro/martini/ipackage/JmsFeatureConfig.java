/*
 * Holds a package's JMS destinations as a read-only set compared by value, so two configs listing
 * the same destinations are equal.
 */
package io.toro.martini.ipackage;

import io.toro.martini.broker.JmsDestination;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The JMS destinations a package declares; no two packages may declare the same one.
 */
public final class JmsFeatureConfig implements FeatureConfig {

    private final Set<JmsDestination> jmsDestinations;

    public JmsFeatureConfig(Set<JmsDestination> jmsDestinations) {
        // Null becomes an empty set. Otherwise the set is copied, so later changes to the caller's
        // set do not reach this config; the copy keeps first-seen order and collapses duplicates.
        this.jmsDestinations = jmsDestinations == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(jmsDestinations));
    }

    public Set<JmsDestination> getJmsDestinations() {
        return jmsDestinations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Set equality ignores order, so {A, B} equals {B, A}, and hashCode agrees with that.
        return jmsDestinations.equals(((JmsFeatureConfig) o).jmsDestinations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jmsDestinations);
    }
}
