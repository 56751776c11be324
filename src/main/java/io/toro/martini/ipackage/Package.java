/*
 * Holds views of a package for the management API, with Jackson-named accessors and final fields.
 * A Package is built only through its Builder. The Builder's collection setters hand read-only
 * collections to the Package, and collections never set stay empty rather than null. CreateRequest
 * and Configuration are request bodies bound by Jackson: Configuration turns absent collections
 * into empty ones, while CreateRequest keeps absent values null.
 */
package io.toro.martini.ipackage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.toro.martini.broker.Destination;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotBlank;

/**
 * A package as the package management API shows it: its descriptor, its state and what its
 * feature configs declare.
 */
public final class Package {

    private final String name;
    private final String marketplaceId;
    private final String version;
    private final PackageState state;
    private final PackageState stateOnStartup;
    /**
     * Set only through the builder's contextPath(), which the converter leaves to its feature
     * config extractors, so it is null when no extractor sets it.
     */
    private final String contextPath;
    private final URI documentationPage;
    private final Set<PackageDependency> dependencies;
    private final List<String> startupServices;
    private final List<String> shutdownServices;
    /**
     * Typed Destination here, whereas JmsFeatureConfig holds JmsDestination.
     */
    private final Set<Destination> jmsDestinations;

    /**
     * Fields are taken from the builder at build time. Later builder calls replace the builder's
     * own fields, not those of a Package already built.
     */
    private Package(Builder builder) {
        this.name = builder.name;
        this.marketplaceId = builder.marketplaceId;
        this.version = builder.version;
        this.state = builder.state;
        this.stateOnStartup = builder.stateOnStartup;
        this.contextPath = builder.contextPath;
        this.documentationPage = builder.documentationPage;
        this.dependencies = builder.dependencies;
        this.startupServices = builder.startupServices;
        this.shutdownServices = builder.shutdownServices;
        this.jmsDestinations = builder.jmsDestinations;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * These accessors have no get prefix, so Jackson would not see them as properties without the
     * explicit JsonProperty names.
     */
    @JsonProperty("name")
    public String name() {
        return name;
    }

    @JsonProperty("marketplaceId")
    public String marketplaceId() {
        return marketplaceId;
    }

    @JsonProperty("version")
    public String version() {
        return version;
    }

    @JsonProperty("state")
    public PackageState state() {
        return state;
    }

    @JsonProperty("stateOnStartup")
    public PackageState stateOnStartup() {
        return stateOnStartup;
    }

    @JsonProperty("contextPath")
    public String contextPath() {
        return contextPath;
    }

    @JsonProperty("documentationPage")
    public URI documentationPage() {
        return documentationPage;
    }

    @JsonProperty("dependencies")
    public Set<PackageDependency> dependencies() {
        return dependencies;
    }

    @JsonProperty("startupServices")
    public List<String> startupServices() {
        return startupServices;
    }

    @JsonProperty("shutdownServices")
    public List<String> shutdownServices() {
        return shutdownServices;
    }

    @JsonProperty("jmsDestinations")
    public Set<Destination> jmsDestinations() {
        return jmsDestinations;
    }

    public static final class Builder {

        private String name;
        private String marketplaceId;
        private String version;
        private PackageState state;
        private PackageState stateOnStartup;
        private String contextPath;
        private URI documentationPage;
        /**
         * These empty defaults mean a Package built without calling the matching setter returns an
         * empty collection, never null.
         */
        private Set<PackageDependency> dependencies = Collections.emptySet();
        private List<String> startupServices = Collections.emptyList();
        private List<String> shutdownServices = Collections.emptyList();
        private Set<Destination> jmsDestinations = Collections.emptySet();

        /**
         * Package-private; code outside this package gets a builder through builder().
         */
        Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder marketplaceId(String marketplaceId) {
            this.marketplaceId = marketplaceId;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder state(PackageState state) {
            this.state = state;
            return this;
        }

        public Builder stateOnStartup(PackageState stateOnStartup) {
            this.stateOnStartup = stateOnStartup;
            return this;
        }

        public Builder contextPath(String contextPath) {
            this.contextPath = contextPath;
            return this;
        }

        public Builder documentationPage(URI documentationPage) {
            this.documentationPage = documentationPage;
            return this;
        }

        public Builder dependencies(Set<PackageDependency> dependencies) {
            // The set is copied before wrapping, so later changes to the caller's set do not reach
            // the Package, and order is kept. A null argument throws NullPointerException.
            this.dependencies = Collections.unmodifiableSet(new LinkedHashSet<>(dependencies));
            return this;
        }

        public Builder startupServices(List<String> startupServices) {
            // Wraps the given list without copying, so changes made through the caller's list stay
            // visible. A null argument throws NullPointerException.
            this.startupServices = Collections.unmodifiableList(startupServices);
            return this;
        }

        public Builder shutdownServices(List<String> shutdownServices) {
            this.shutdownServices = Collections.unmodifiableList(shutdownServices);
            return this;
        }

        public Builder jmsDestinations(Set<Destination> jmsDestinations) {
            // Copied and wrapped like the dependencies, with the same behaviour on null.
            this.jmsDestinations = Collections.unmodifiableSet(new LinkedHashSet<>(jmsDestinations));
            return this;
        }

        /**
         * No checks are made here; a builder that never got a name builds a Package with a null
         * name.
         */
        public Package build() {
            return new Package(this);
        }
    }

    /**
     * Body of a request creating a package: its name, marketplace id, version and the state to
     * bring it to (LOADED, UNLOADED or STARTED; STARTED when absent).
     */
    public static final class CreateRequest {

        /**
         * Only enforced where Bean Validation runs on this object; the constructor itself accepts
         * null or blank names.
         */
        @NotBlank
        private final String name;
        /**
         * The JSON field is "id", unlike "marketplaceId" in Package.
         */
        private final String id;
        private final String version;
        /**
         * Kept null when absent, since nothing in this class applies a default.
         */
        private final PackageState startOnCreate;

        /**
         * Jackson builds the object through this constructor, matching JSON fields by these names;
         * an absent field arrives as null.
         */
        @JsonCreator
        public CreateRequest(@JsonProperty("name") String name, @JsonProperty("id") String id,
                             @JsonProperty("version") String version,
                             @JsonProperty("startOnCreate") PackageState startOnCreate) {
            this.name = name;
            this.id = id;
            this.version = version;
            this.startOnCreate = startOnCreate;
        }

        @JsonProperty("name")
        public String name() {
            return name;
        }

        @JsonProperty("id")
        public String id() {
            return id;
        }

        @JsonProperty("version")
        public String version() {
            return version;
        }

        @JsonProperty("startOnCreate")
        public PackageState startOnCreate() {
            return startOnCreate;
        }
    }

    /**
     * Body of a request changing a package's configuration. It replaces the stored descriptor's
     * values; web and Solr settings are kept, JMS destinations are replaced.
     */
    public static final class Configuration {

        /**
         * The scalar fields stay null when absent from the request; only the collections get empty
         * defaults.
         */
        private final String marketplaceId;
        private final String version;
        private final PackageState stateOnStartup;
        private final Set<PackageDependency> dependencies;
        private final URI documentationPage;
        private final List<String> startupServices;
        private final List<String> shutdownServices;
        private final Set<Destination> jmsDestinations;

        @JsonCreator
        public Configuration(@JsonProperty("marketplaceId") String marketplaceId,
                             @JsonProperty("version") String version,
                             @JsonProperty("stateOnStartup") PackageState stateOnStartup,
                             @JsonProperty("dependencies") Set<PackageDependency> dependencies,
                             @JsonProperty("documentationPage") URI documentationPage,
                             @JsonProperty("startupServices") List<String> startupServices,
                             @JsonProperty("shutdownServices") List<String> shutdownServices,
                             @JsonProperty("jmsDestinations") Set<Destination> jmsDestinations) {
            this.marketplaceId = marketplaceId;
            this.version = version;
            this.stateOnStartup = stateOnStartup;
            // An absent collection becomes empty, so a body without jmsDestinations carries an
            // empty set rather than null. A collection that is present is kept as given, neither
            // copied nor wrapped.
            this.dependencies = dependencies == null ? Collections.emptySet() : dependencies;
            this.documentationPage = documentationPage;
            this.startupServices = startupServices == null ? Collections.emptyList() : startupServices;
            this.shutdownServices = shutdownServices == null ? Collections.emptyList() : shutdownServices;
            this.jmsDestinations = jmsDestinations == null ? Collections.emptySet() : jmsDestinations;
        }

        @JsonProperty("marketplaceId")
        public String marketplaceId() {
            return marketplaceId;
        }

        @JsonProperty("version")
        public String version() {
            return version;
        }

        @JsonProperty("stateOnStartup")
        public PackageState stateOnStartup() {
            return stateOnStartup;
        }

        @JsonProperty("dependencies")
        public Set<PackageDependency> dependencies() {
            return dependencies;
        }

        @JsonProperty("documentationPage")
        public URI documentationPage() {
            return documentationPage;
        }

        @JsonProperty("startupServices")
        public List<String> startupServices() {
            return startupServices;
        }

        @JsonProperty("shutdownServices")
        public List<String> shutdownServices() {
            return shutdownServices;
        }

        @JsonProperty("jmsDestinations")
        public Set<Destination> jmsDestinations() {
            return jmsDestinations;
        }
    }
}
