/*
 * Base for objects that turn fixed connector settings into a new Tomcat Connector on every get
 * call. The constructor fills in defaults for a blank connector name or server name, checks the
 * port range and copies the extra attributes. get creates the connector, applies the ports and
 * attributes, runs the subclass's decorateConnector and then turns on throwOnFailure. The generic
 * Builder lets subclass builders chain setters and still return their own type.
 */
package io.toro.martini.tomcat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.coyote.http11.Http11AprProtocol;

public abstract class TomcatConnectorProvider implements Supplier<Connector> {

    private final String connectorName;
    private final String serverName;
    private final int redirectPort;
    private final int port;
    private final int proxyPort;
    private final String connectorProtocolClass;
    private final Map<String, Object> configurations;

    protected TomcatConnectorProvider(Builder<?> builder) {

        // A blank name such as "  " falls back to the subclass's class name, for example
        // io.toro.martini.tomcat.HttpConnectorProvider.
        if (builder.connectorName != null && builder.connectorName.trim().length() != 0) {
            this.connectorName = builder.connectorName;
        } else {
            this.connectorName = getClass().getName();
        }

        if (builder.serverName != null
                && builder.serverName.trim().length() != 0) {
            this.serverName = builder.serverName;
        } else {
            // This default is sent as the server attribute on every connector unless a non-blank
            // server name was given.
            this.serverName = "Martini Runtime/3.2";
        }

        this.port = builder.port;

        // Ports below 80 are rejected even though they are valid TCP ports: 8080 and 443 pass,
        // while 79 and 65536 throw.
        if (port < 80 || port > 65535) {
            throw new IllegalArgumentException("Connector Port [" + port + "] is not valid. Port number must be between 80 to 65535");
        }

        this.proxyPort = builder.proxyPort;
        this.redirectPort = builder.redirectPort;
        this.connectorProtocolClass = builder.connectorProtocolClass;
        // Copied so that later addConfig calls on the builder do not change this provider.
        this.configurations = new HashMap<>(builder.configurations);

    }

    public final String getServerName() {
        return serverName;
    }

    public final int getPort() {
        return port;
    }

    public final String getConnectorName() {
        return connectorName;
    }

    public final int getProxyPort() {
        return proxyPort;
    }

    public final int getRedirectPort() {
        return redirectPort;
    }

    public final String getConnectorProtocolClass() {
        return connectorProtocolClass;
    }

    public final Map<String, Object> getConfigurations() {
        // Read-only view, so callers cannot change the attributes that get applies.
        return Collections.unmodifiableMap(configurations);
    }

    @Override
    public final Connector get() {

        // Fails before creating the connector when the APR protocol is chosen but APR cannot be
        // loaded.
        if (Http11AprProtocol.class.getName().equals(connectorProtocolClass) && !AprLifecycleListener.isAprAvailable()) {
            throw new IllegalStateException(
                    "Unable to create APR Connector. Apr feature not available. Ensure libtcnative is present in java library");
        }

        // Create a basic HTTP connector
        Connector httpConnector = new Connector(connectorProtocolClass);
        httpConnector.setPort(port);
        httpConnector.setAllowTrace(true);
        httpConnector.setAttribute("server", serverName);

        // Zero, the builder default, skips the setter and leaves Tomcat's own value; the redirect
        // port below works the same way.
        if (proxyPort > 0) {
            httpConnector.setProxyPort(proxyPort);
        }

        if (redirectPort > 0) {
            httpConnector.setRedirectPort(redirectPort);
        }

        // Set configuration properties (i.e. SSL Configurations)
        for (Map.Entry<String, Object> mapEntry : configurations.entrySet()) {
            // Each entry is passed unchanged to Connector.setAttribute; HTTPS settings such as the
            // keystore reach the connector this way.
            httpConnector.setAttribute(mapEntry.getKey(), mapEntry.getValue());
        }

        // Custom implementation for HTTP and HTTPS
        decorateConnector(httpConnector);

        // Any bind failure should be thrown as exception instead of log only
        httpConnector.setThrowOnFailure(true);

        return httpConnector;
    }

    /**
     * Called on every new connector after the shared settings and attributes are applied, and
     * before throwOnFailure is set.
     */
    protected abstract void decorateConnector(Connector connector);

    /**
     * E is the concrete builder type, so every setter returns it and a chain of calls ends in that
     * builder's build.
     */
    static abstract class Builder<E extends Builder<E>> {

        private final int port;
        private final Map<String, Object> configurations;
        private int proxyPort;
        private String connectorProtocolClass;
        private String connectorName;
        private String serverName;

        /**
         * Both ports default to zero, which get treats as not set.
         */
        private int redirectPort;

        /**
         *
         * @param port
         *            Port to serve connector
         */
        public Builder(int port) {
            // The port is only stored here; the range check runs in the provider constructor at
            // build time.
            this.port = port;
            this.configurations = new HashMap<>();
        }

        public final E addConfig(String key, Object value) {
            // Adding a key that is already present replaces the earlier value.
            this.configurations.put(key, value);
            return self();
        }

        public final E redirectPort(int redirectPort) {
            this.redirectPort = redirectPort;
            return self();
        }

        public final E proxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
            return self();
        }

        public final E connectorName(String connectorName) {
            this.connectorName = connectorName;
            return self();
        }

        public final E connectorProtocolClass(String connectorProtocolClass) {
            this.connectorProtocolClass = connectorProtocolClass;
            return self();
        }

        public final E serverName(String serverName) {
            this.serverName = serverName;
            return self();
        }

        protected final E self() {
            // Unchecked cast that holds only when each subclass passes itself as E, as
            // HttpConnectorProvider.Builder does.
            return (E) this;
        }

        public abstract TomcatConnectorProvider build();

    }

}
