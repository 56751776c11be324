/*
 * Supplies plain HTTP connectors. The base class builds and configures the connector, and this
 * class then marks it as not secure with the http scheme. Instances come only from the nested
 * Builder.
 */
package io.toro.martini.tomcat;

import org.apache.catalina.connector.Connector;

final class HttpConnectorProvider extends TomcatConnectorProvider {

    private HttpConnectorProvider(Builder builder) {
        super(builder);
    }

    @Override
    protected void decorateConnector(Connector connector) {
        connector.setScheme("http");
        connector.setSecure(false);
    }

    static class Builder extends TomcatConnectorProvider.Builder<Builder> {

        public Builder(int port) {
            super(port);
        }

        @Override
        public HttpConnectorProvider build() {
            return new HttpConnectorProvider(this);
        }
    }

}
