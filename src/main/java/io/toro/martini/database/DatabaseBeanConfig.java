/*
 * Spring configuration that wires the database subsystem. Configs come from XML files in the conf
 * directory under the application home and are wrapped in protected and default repositories that
 * know the five system database names. One DataSourceFactory is registered each for Cassandra,
 * Bitronix-pooled JDBC, MongoDB and Redis. The DataSourceManager is built as a chain: the default
 * manager, then event publishing, then JNDI binding. Building it starts every auto-start database
 * in parallel and waits up to autostartTimeout before returning the chain.
 */
package io.toro.martini.database;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.toro.gloop.mongodb.GloopMongoCodec;
import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.util.ApplicationUtils;
import io.toro.martini.util.Throwables;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bson.codecs.Codec;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DatabaseBeanConfig {

    /**
     * Kept in milliseconds; the setter converts any unit, so (30, SECONDS) stores 30000.
     */
    private long autostartTimeout = 2 * 60 * 1000; // default value is 2 mins

    public void setAutostartTimeout(long autostartTimeout, TimeUnit unit) {
        this.autostartTimeout = unit.toMillis(autostartTimeout);
    }

    @Bean
    DatabaseConfigConverter databaseConfigConverter() {
        return new DefaultDatabaseConfigConverter();
    }

    @Bean
    Set<String> systemDatabaseNames() {
        return ImmutableSet.of(
                "coder", "config", "flux", "tracker", "monitor"
        );
    }

    @Bean
    FileXmlDatabaseConfigRepository fileXmlDatabaseConfigRepository(
            DbPoolConfigDirectoryProvider directoryProvider) {
        return new FileXmlDatabaseConfigRepository(directoryProvider.get());
    }

    @Bean
    DatabaseConfigRepository databaseConfigRepository(@Qualifier("fileXmlDatabaseConfigRepository")
                                                      FileXmlDatabaseConfigRepository fileXmlDatabaseConfigRepository,
                                                      DbPoolConfigDirectoryProvider directoryProvider) {
        ProtectedDatabaseConfigRepository protectedDatabaseConfigRepository = new ProtectedDatabaseConfigRepository(
                fileXmlDatabaseConfigRepository
        );
        return new DefaultDatabaseConfigRepository(protectedDatabaseConfigRepository, systemDatabaseNames());
    }

    @Bean
    DataSourceFactory cassandraDataSourceFactory() {
        return new DatastaxCassandraDataSourceFactory();
    }

    @Bean
    DataSourceFactory jdbcDataSourceFactory() {
        // This order is the order BitronixDataSourceFactory tries the operators for an XA driver;
        // the first one that supports the driver is used.
        final List<BitronixPropertiesOperator> operators = ImmutableList.of(
                new EmbeddedDerbyBitronixOperator(),
                new JtdsBitronixOperator(),
                new OracleBitronixOperator(),
                new SqlServerBitronixOperator()
        );

        BitronixDataSourceFactory factory = new BitronixDataSourceFactory();
        factory.setUseLastResourceCommit(true);
        factory.setPropertiesOperators(operators);
        return factory;
    }

    @Bean
    DataSourceFactory mongoDbDataSourceFactory() {
        return new MongoDbDataSourceFactory(
                new Codec[]{new GloopMongoCodec()}
        );
    }

    @Bean
    DataSourceFactory redisDataSourceFactory() {
        return new LettuceRedisDataSourceFactory();
    }

    @Bean
    DataSourceManager dataSourceManager(DatabaseConfigRepository databaseConfigRepository,
                                        List<DataSourceFactory> factories,
                                        MartiniEventPublisher publisher) throws Exception {
        // DefaultDataSourceManager uses the first factory in this list whose supports accepts a
        // config.
        DefaultDataSourceManager defaultManager = new DefaultDataSourceManager(databaseConfigRepository, factories);
        // Interpreted as seconds for each connection validity check.
        defaultManager.setTestConnectionTimeout(10);

        // the chain of decoration
        EventPublishingDataSourceManager eventPublishingManager = new EventPublishingDataSourceManager(defaultManager);
        eventPublishingManager.setEventPublisher(publisher);
        // The outermost decorator is used for the starts and returned, so every layer of the chain
        // sees each call.
        JndiBindingDataSourceManager decorator = new JndiBindingDataSourceManager(eventPublishingManager);

        // A cached pool lets all auto-start databases start at once instead of queuing.
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            // auto-start databases in background
            List<DataSource> dataSources = decorator.getDataSources();
            // The initial party is this thread, so the wait below ends when every registered start
            // task has arrived, or at the auto-start timeout.
            Phaser phaser = new Phaser(1);
            for (DataSource dataSource : dataSources) {
                Database config = dataSource.getConfig();
                // Databases that are not auto-started are never registered, so the wait below does
                // not count them.
                if (!config.autoStart()) {
                    continue;
                }

                // Registering before submit means the task is counted before it can finish.
                // Otherwise this thread's arrive could advance the phase before the task had
                // registered.
                phaser.register();
                executorService.submit(() -> {
                    try {
                        // A failure is logged with its root cause and ends only this task; the
                        // other starts and the bean creation go on.
                        decorator.startDataSource(config.name());
                    } catch (Exception ex) {
                        final Throwable root = Throwables.getRootCause(ex);
                        LoggerFactory.getLogger(getClass())
                                .error("Failed to auto-start database '{}'. Got exception: ", config.name(), root);
                    } finally {
                        // Done in finally, so a failed start still releases the waiting thread.
                        phaser.arriveAndDeregister();
                    }
                });
            }

            // wait for auto-started data sources come back
            try {
                // arrive returns the current phase, and the wait ends when all registered starts
                // have arrived. With no auto-start databases this thread is the only party, so the
                // phase advances at once. An interrupt propagates out of the bean method.
                phaser.awaitAdvanceInterruptibly(phaser.arrive(), autostartTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                LoggerFactory.getLogger(getClass()).warn("Databases still starting after {} ms; not waiting for them", autostartTimeout);
            }
            // The manager is returned even if some starts failed or are still running.
            return decorator;
        } finally {
            // Tasks still starting after a timeout run on; shutdown releases the pool threads as
            // they finish.
            executorService.shutdown();
        }
    }

    @Bean
    public javax.sql.DataSource configDataSource(DataSourceManager dataSourceManager) {
        // The cast fails with ClassCastException if "config" is not served as a JdbcDataSource.
        return (JdbcDataSource) dataSourceManager.getDataSource("config");
    }

    @Bean
    public DbPoolConfigDirectoryProvider dbPoolConfigDirectoryProvider() {
        return new DbPoolConfigDirectoryProvider(Paths.get(ApplicationUtils.getHome(), "conf"));
    }

}
