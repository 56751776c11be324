/*
 * Supplies HTTPS connectors by marking the base connector as secure, giving it the https scheme
 * and enabling SSL. Keystore and other SSL settings have to come through the builder's addConfig
 * entries.
 */
package io.toro.martini.tomcat;

import org.apache.catalina.connector.Connector;

final class HttpsConnectorProvider extends TomcatConnectorProvider {

    private HttpsConnectorProvider(Builder builder) {
        super(builder);
    }

    @Override
    protected void decorateConnector(Connector connector) {
        connector.setSecure(true);
        connector.setScheme("https");
        // Without SSLEnabled the connector would accept plain HTTP even though it reports itself
        // as secure.
        connector.setAttribute("SSLEnabled", true);
    }

    static class Builder extends TomcatConnectorProvider.Builder<Builder> {

        public Builder(int port) {
            super(port);
        }

        @Override
        public HttpsConnectorProvider build() {
            return new HttpsConnectorProvider(this);
        }
    }

}
