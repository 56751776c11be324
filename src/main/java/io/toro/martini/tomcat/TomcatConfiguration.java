package io.toro.martini.tomcat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.apache.catalina.Valve;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Tomcat customized spring bean configuration. This class will try to load the
 * following configuration parameters:
 * <ul>
 * <li>https.port - the https port (will be disabled if less than 1)</li>
 * <li>https.proxy.port - the https proxy port</li>
 * <li>http.port - the http port (will be disabled if less than 1)</li>
 * <li>http.proxy.port - the http proxy port</li>
 * <li>https.&lt;propertyName&gt;=&lt;propertyValue&gt; will be
 * mapped to https connector provider adding
 * propertyName=&gt;propertyValue</li>
 * <li>http.&lt;propertyName&gt;=&lt;propertyValue&gt; will be
 * mapped to http connector provider adding
 * propertyName=&gt;propertyValue</li>
 * <li>http.engine.thread - the number of threads for the engine startup/stop
 * (defaults to 1)</li>
 * <li>http.host.thread - the number of threads for the host startup/stop
 * (defaults to 1)</li>
 * </ul>
 */
@Configuration
class TomcatConfiguration {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final Path applicationHome;

	private final String serverName;

	private final TomcatProperties tomcatProperties;

	private Collection<Valve> valves;

	TomcatConfiguration(Path applicationHome, String serverName, TomcatProperties tomcatProperties) {
		super();
		this.applicationHome = Objects.requireNonNull(applicationHome, "Application home is null");
		this.serverName = Objects.requireNonNull(serverName, "Server name is null");
		this.tomcatProperties = Objects.requireNonNull(tomcatProperties, "tomcatProperties is null");
		// An empty default lets tomcatWebManager() run even if setValves is never called.
		valves = Collections.emptyList();
	}

	/**
	 * Sets some filter valves to be added to the bean. If given list is null,
	 * nothing is changed.
	 *
	 * @param filterValves the valves to be used
	 */
	public void setValves(Collection<Valve> filterValves) {
		// A null argument also skips adding the remote IP valve.
		if (filterValves == null) {
			return;
		}
		// The argument is copied before the remote IP valve is appended last, so the caller's
		// collection is not modified.
		valves = new ArrayList<>(filterValves);
		tomcatProperties.getRemoteIpValve().ifPresent(valves::add);
	}

	@Bean
	public StandardTomcatWebManager tomcatWebManager() {
		int httpsPort = tomcatProperties.getHttpsPort();
		int httpPort = tomcatProperties.getHttpPort();
		// A port of 0 or less is disabled, and creates no connector below.
		if (httpPort <= 0 && httpsPort <= 0) {
			throw new BeanCreationException("Unable to configure Tomcat Web Manager. "
					+ "HTTP and HTTPS ports are disabled. At least one must be configured.");
		}
		TomcatConnectorProvider mainConnector = null;
		// This holds only the connectors besides the main one.
		Collection<TomcatConnectorProvider> connectors = new ArrayList<>(1);
		if (httpsPort > 0) {
			HttpsConnectorProvider.Builder httpsBuilder = new HttpsConnectorProvider.Builder(httpsPort)
					.connectorName("HTTPS Connector").proxyPort(tomcatProperties.getHttpsProxyPort())
					.serverName(serverName);
			tomcatProperties.getHttpsProperties().forEach((key, value) -> httpsBuilder.addConfig(key, value));
			mainConnector = httpsBuilder.build();
		} else {
			logger.debug("Not creating a https port, since it's disabled (lower or equal to -1)");
		}
		if (httpPort > 0) {
			HttpConnectorProvider.Builder httpBuilder = new HttpConnectorProvider.Builder(httpPort)
					.proxyPort(tomcatProperties.getHttpProxyPort()).serverName(serverName)
					.connectorName("HTTP Connector");
			tomcatProperties.getHttpProperties().forEach((key, value) -> httpBuilder.addConfig(key, value));
			// When both ports are enabled, HTTP becomes the main connector and HTTPS is added as
			// an extra. For example, https 8443 and http 8080 give main 8080, which redirects to
			// 8443.
			if (mainConnector != null) {
				connectors.add(mainConnector);
				httpBuilder.redirectPort(mainConnector.getPort());
			}
			mainConnector = httpBuilder.build();
		} else {
			logger.debug("Not creating a http port, since it's disabled (lower or equal to -1)");
		}

		StandardTomcatWebManager.Builder tomcatWebManagerBuilder = new StandardTomcatWebManager.Builder(applicationHome, mainConnector)
				.addConnectorProviders(connectors).addFilterValve(valves)
				.engineStartStopThreadCount(tomcatProperties.getEngineStartStopThreadCount())
				.hostStartStopThreadCount(tomcatProperties.getHostStartStopThreadCount());

		return tomcatWebManagerBuilder.build();
	}
}
