package io.toro.martini.tomcat;

import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.properties.ToroProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.catalina.valves.RemoteIpValve;
import org.springframework.beans.factory.annotation.Value;

/**
 * Tomcat customized spring bean configuration properties. This class will try
 * to load the following configuration parameters:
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
final class TomcatProperties {

	@Resource(name = "systemProperties")
	private ToroProperties properties;

	/**
	 * The placeholder default gives 1 when the property is missing. The Elvis fallback gives 1
	 * when the resolved value is empty.
	 */
	@Value("#{'${http.engine.thread:1}'?: '1'}")
	private int engineStartStopThreadCount;

	@Value("#{'${http.host.thread:1}'?: '1'}")
	private int hostStartStopThreadCount;

	/**
	 * -1 is the default for ports and proxy ports, meaning disabled or unset.
	 */
	@Value("#{'${https.port:-1}'?: '-1'}")
	private int httpsPort;

	@Value("#{'${http.port:-1}'?: '-1'}")
	private int httpPort;

	@Value("#{'${https.proxy.port:-1}'?: '-1'}")
	private int httpsProxyPort;

	@Value("#{'${http.proxy.port:-1}'?: '-1'}")
	private int httpProxyPort;

	public int getEngineStartStopThreadCount() {
		return engineStartStopThreadCount;
	}

	public int getHostStartStopThreadCount() {
		return hostStartStopThreadCount;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsProxyPort() {
		return httpsProxyPort;
	}

	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	public Map<String, Object> getHttpProperties() {
		return scanHttpPropertyWithPrefix("http");
	}

	public Map<String, Object> getHttpsProperties() {
		return scanHttpPropertyWithPrefix("https");
	}

	public Optional<RemoteIpValve> getRemoteIpValve() {
		// The remote IP valve is off unless remoteIpValve.state is true.
		boolean useRemoteIpValve = this.properties.getBoolean("remoteIpValve.state", false);
		if (!useRemoteIpValve) {
			return Optional.empty();
		}

		RemoteIpValve remoteIpValve = new RemoteIpValve();
		remoteIpValve.setRemoteIpHeader(this.properties.getString("remoteIp.header", "x-forwarded-for"));
		remoteIpValve.setProxiesHeader(this.properties.getString("proxies.header", "x-forwarded-by"));
		remoteIpValve.setRequestAttributesEnabled(this.properties.getBoolean("requestAttributes.enabled", false));

		// Internal and trusted proxies are read with no default here, unlike the headers above.
		remoteIpValve.setInternalProxies(this.properties.getString("internal.proxies"));
		remoteIpValve.setTrustedProxies(this.properties.getString("trusted.proxies"));

		return Optional.of(remoteIpValve);
	}

	/**
	 * Collects all properties under the given prefix, keyed by the name after the prefix.
	 */
	@ToroInterceptor(interceptor = LicenseTomcatConnectorMaxThreadInterceptor.class)
	private Map<String, Object> scanHttpPropertyWithPrefix(String prefix) {
		Map<String, Object> result = new HashMap<>();

		@SuppressWarnings("unchecked")
		Iterator<String> keyIt = this.properties.getKeys(prefix);

		while (keyIt.hasNext()) {
			String key = keyIt.next();

			if (key != null) {
				// The prefix and its dot are stripped. For example, with prefix "http", the key
				// "http.maxThreads" is stored as "maxThreads".
				result.put(key.substring(prefix.length() + 1), this.properties.getString(key));
			}
		}

		return result;
	}
}
