/*
 * Names one Solr core and gives it value semantics: two instances are equal exactly when their
 * names are equal, so cores work as set members or map keys and duplicates by name collapse into
 * one.
 */
package io.toro.martini.solr;

import java.util.Objects;

/**
 * A Solr core that a package declares in its descriptor (see {@link SolrFeatureConfig}). The core's
 * instance directory is the package's {@code solr/<name>} folder; its configuration lives in
 * {@code solr/<name>/conf} and an optional {@code solr/<name>/core.properties}.
 */
public final class SolrCore {

    private final String name;

    public SolrCore(String name) {
        // A null name fails here rather than later in equals or hashCode, which both dereference
        // it.
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return name.equals(((SolrCore) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "SolrCore [name=" + name + "]";
    }
}
