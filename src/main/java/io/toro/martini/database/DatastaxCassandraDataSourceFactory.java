/*
 * Creates and disposes Datastax Cassandra data sources for CassandraDatabase configs.
 * createOffline only wraps the config. createRunning builds a Cluster through the converter and
 * binds an empty ConcurrentHashMap in JNDI as that source's statement cache. close undoes both by
 * unbinding the cache key and closing the cluster. The key depends only on the config name, so
 * configs with the same name share one JNDI entry.
 */
package io.toro.martini.database;

import com.datastax.driver.core.Cluster;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;

/**
 * The data source factory for Datastax Cassandra.
 */
final class DatastaxCassandraDataSourceFactory implements DataSourceFactory {

    private static final Logger logger = LoggerFactory.getLogger(DatastaxCassandraDataSourceFactory.class);

    /**
     * Namespace prefix for resources looked up in JNDI.
     */
    private static final String JNDI_NAMESPACE = "java:comp/env/";

    /**
     * Built from the environment properties passed in; the no-argument constructor supplies empty
     * Properties.
     */
    final JndiTemplate jndiTemplate;

    DatastaxCassandraDataSourceFactory() {
        this(new Properties());
    }

    DatastaxCassandraDataSourceFactory(Properties jndiEnv) {
        this.jndiTemplate = new JndiTemplate(jndiEnv);
    }

    @Override
    public DatastaxCassandraOfflineDataSource createOffline(Database config) {
        // The cast throws ClassCastException for non-Cassandra configs; supports is the check
        // against that.
        return DatastaxCassandraOfflineDataSource.of((CassandraDatabase) config);
    }

    @Override
    public DatastaxCassandraRunningDataSource createRunning(Database config) {
        CassandraDatabase cassandraDatabase = (CassandraDatabase) config;
        // Passing null gives no connect-timeout override, so the config's own socket timeout
        // applies.
        Cluster cluster = new CassandraDatabaseToDatastaxCluster(null).apply(cassandraDatabase);
        try {
            // create an empty statement cache in JNDI
            String key = getStatementCacheJndiKey(cassandraDatabase);
            // rebind replaces any map already bound under this key, so a restarted source of the
            // same name starts with an empty cache.
            jndiTemplate.rebind(key, new ConcurrentHashMap<>());
        } catch (NamingException e) {
            // A binding failure is logged and the running data source is still returned.
            logger.warn("Error creating StatementCache. Statements will not be cached and this will result in warnings being logged. "
                + "Enable debug logging to see the full stacktrace. " + "Reason: " + e.getMessage());
            if (logger.isDebugEnabled() ) {
                logger.error("Error creating StatementCache.", e);
            }
        }
        return new DatastaxCassandraRunningDataSource(cassandraDatabase, cluster);
    }

    @Override
    public void close(DataSource dataSource) {
        // Non-Cassandra sources are rejected. Offline Cassandra sources hold no cluster or cache,
        // so they return without doing anything.
        if (!(dataSource instanceof DatastaxCassandraDataSource)) {
            throw new IllegalArgumentException("Expecting a data source of type '"
                + DatastaxCassandraDataSource.class + "', but got: " + dataSource);
        }
        if (! (dataSource instanceof DatastaxCassandraRunningDataSource)) {
            return;
        }
        DatastaxCassandraRunningDataSource src = (DatastaxCassandraRunningDataSource) dataSource;
        // Unbind failures are swallowed, and the finally block closes the cluster even if the key
        // lookup or unbind throws.
        try {
            // free JNDI resources
            String key = getStatementCacheJndiKey(src.getConfig());
            jndiTemplate.unbind(key);
        } catch (Exception ignored) {
            // ignore
        } finally {
            src.getClient().close();
        }
    }

    @Override
    public boolean supports(Database config) {
        return config instanceof CassandraDatabase;
    }

    /**
     * Generates the key used to store statement caches in JNDI.
     *
     * @param config the cassandra config, never null
     * @return the key, never null
     */
    static String getStatementCacheJndiKey(CassandraDatabase config) {
        // For example, a config named "orders" gives
        // "java:comp/env/cassandra/orders/StatementCache".
        return JNDI_NAMESPACE + "cassandra/" + config.name() + "/StatementCache";
    }
}
