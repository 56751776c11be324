/*
 * Builds the JMS broker wiring as Spring beans around one primary BrokerConfig. That config is
 * taken from a "brokerConfig" bean if one exists. Otherwise it is built from a "jmsFactory"
 * connection factory, and the result is wrapped for connection caching with the client id and
 * session cache size. The license hook runs once when the bean is created and again on every
 * "license" change event. The connection factory and component manager beans both read from the
 * injected BrokerConfig, and the component manager also gets the destination prefix.
 */
package io.toro.martini.jms;

import com.toro.licensing.LicenseManager;

import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.martini.broker.BrokerConfig;
import io.toro.martini.broker.BrokerType;

import java.util.Optional;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.transaction.PlatformTransactionManager;

public class MartiniBrokerConfiguration {

    private final Logger logger = LoggerFactory.getLogger(MartiniBrokerConfiguration.class);

    private final String clientId;
    private final int sessionCacheSize;
    private final String destinationPrefix;



    public MartiniBrokerConfiguration( final String clientId,
                                       final int sessionCacheSize,
                                       final String destinationPrefix,
                                       final String serializablePackages) {
        this.clientId = clientId;
        this.sessionCacheSize = sessionCacheSize;
        this.destinationPrefix = destinationPrefix;
        // This is a JVM-wide property that ActiveMQ consults when deserializing ObjectMessage
        // payloads, so building this class changes the setting for every ActiveMQ client in the
        // process.
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", serializablePackages);
    }

    /**
     * Marked primary so that unqualified BrokerConfig injection points, such as
     * jmsConnectionFactory and jmsComponentManager below, receive this caching wrapper rather than
     * the raw "brokerConfig" bean.
     */
    @Primary
    @Bean(name="cachedBrokerConfig")
    public BrokerConfig cachedBrokerConfig(    @Qualifier("brokerConfig") final Optional<BrokerConfig> brokerConfig,
                                               @Qualifier("jmsFactory") Optional<ConnectionFactory> jmsFactory,
                                               Optional<BrokerStatisticsSupplier> brokerStatisticsSupplier) {
        logger.debug("Loading broker configuration");
        final BrokerConfig actualBrokerConfig;
        if (!brokerConfig.isPresent()) {
            logger.debug( BrokerConfig.class.getName() + " not found on application context, trying to create one...");
            // With neither a BrokerConfig nor a connection factory available, this throws
            // NoSuchBeanDefinitionException, which stops context startup.
            final ConnectionFactory connectionFactory =
                    jmsFactory.orElseThrow( () -> new NoSuchBeanDefinitionException("brokerConfig (or jmsFactory)",
                                    "Unable to load broker configuration, cannot find " +
                                            BrokerConfig.class.getName() + " or " +
                                            ConnectionFactory.class.getName() + " bean"));
            // A missing statistics supplier is replaced by an empty one, so DefaultBrokerConfig
            // never receives null.
            final BrokerStatisticsSupplier supplier = brokerStatisticsSupplier.orElse( BrokerStatisticsSupplier.empty());
            // The lambda adapts this package's supplier to the broker package's supplier type. It
            // calls getDestinations on every request instead of taking a snapshot.
            actualBrokerConfig = new DefaultBrokerConfig(connectionFactory, () -> supplier.getDestinations());
            logger.debug( "Broker configuration created from " + connectionFactory.getClass().getName());
        } else {
            actualBrokerConfig = brokerConfig.get();
        }
        logger.debug("Using " + actualBrokerConfig.getClass().getName() + " broker configuration");
        validateLicense(actualBrokerConfig);

        // The listener captures the unwrapped config and ignores events whose key is not
        // "license". A new listener is added each time this bean method runs.
        LicenseManager.getInstance().addLicenseListener(evt -> {
            final String key = evt.getKey();
            if (!"license".equals(key)){
                return;
            }
            validateLicense(((actualBrokerConfig)));
        });

        // Callers of the primary bean get this wrapper, while the license checks above keep
        // working against actualBrokerConfig.
        return new CachingConnectionBrokerConfig(actualBrokerConfig, clientId, sessionCacheSize);
    }

    /**
     * Both call sites pass the unwrapped config, not the caching wrapper.
     */
    @ToroInterceptor(interceptor = LicenseJmsInterceptor.JmsBrokerLicenseInterceptor.class)
    private void validateLicense(final BrokerConfig config){
        // the license check is performed by the interceptor
    }

    @Bean
    public ConnectionFactory jmsConnectionFactory( final BrokerConfig brokerConfig) {
        return brokerConfig.getConnectionFactory();
    }


    @Bean
    public JmsComponentManager jmsComponentManager(BrokerConfig brokerConfig,
                                                   PlatformTransactionManager transactionManager) {
        final DefaultJmsComponentManager jmsComponentManager = new DefaultJmsComponentManager(brokerConfig.getConnectionFactory());
        jmsComponentManager.setPlatformTransactionManager(transactionManager);
        jmsComponentManager.setBrokerStatisticsSupplier(brokerConfig.getStatisticsSupplier());
        jmsComponentManager.setDestinationPrefix(this.destinationPrefix);
        return jmsComponentManager;
    }


    /**
     * Fallback BrokerConfig built from a bare connection factory; its broker type is fixed once,
     * in the constructor.
     */
    private static class DefaultBrokerConfig implements BrokerConfig {

        private final ConnectionFactory connectionFactory;
        private final io.toro.martini.broker.BrokerStatisticsSupplier brokerStatisticsSupplier;
        private final BrokerType brokerType;

        DefaultBrokerConfig(final ConnectionFactory connectionFactory,
                            final io.toro.martini.broker.BrokerStatisticsSupplier brokerStatisticsSupplier) {
            this.connectionFactory = connectionFactory;
            this.brokerStatisticsSupplier = brokerStatisticsSupplier;
            // Any factory other than ActiveMQ's is reported as UNKNOWN, because only ActiveMQ
            // exposes a broker URL to inspect here.
            if (!(connectionFactory instanceof ActiveMQConnectionFactory)) {
                brokerType = BrokerType.UNKNOWN;
            } else {
                final ActiveMQConnectionFactory amqCf = (ActiveMQConnectionFactory) this.connectionFactory;
                brokerType = ( amqCf.getBrokerURL().startsWith("vm://")) ? BrokerType.EMBEDDED : BrokerType.EXTERNAL;
            }
        }

        @Override
        public ConnectionFactory getConnectionFactory() {
            return this.connectionFactory;
        }

        @Override
        public io.toro.martini.broker.BrokerStatisticsSupplier getStatisticsSupplier() {
            return this.brokerStatisticsSupplier;
        }

        @Override
        public BrokerType getBrokerType() {
            return this.brokerType;
        }
    }


}
