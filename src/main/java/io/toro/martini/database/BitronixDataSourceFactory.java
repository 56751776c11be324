/*
 * Builds and closes Bitronix PoolingDataSource pools for JDBC database configurations. create
 * chooses the XA class: the driver's own XA data source when the config asks for XA and the driver
 * has one, otherwise Bitronix's last-resource LrcXADataSource. It copies the pool and transaction
 * settings from the config and wraps the pool with its config in a JdbcRunningDataSource.
 * buildDriverProperties feeds the pool its connection properties, and close shuts down only pools
 * it can unwrap from a JdbcRunningDataSource.
 */
package io.toro.martini.database;

import bitronix.tm.resource.jdbc.PoolingDataSource;
import bitronix.tm.resource.jdbc.lrc.LrcXADataSource;

import com.google.common.base.Strings;

import io.toro.martini.StringMethods;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
public final class BitronixDataSourceFactory extends AbstractJdbcDataSourceFactory {

    private static final Logger logger = LoggerFactory.getLogger(BitronixDataSourceFactory.class);

    /**
     * Starts as an empty list, so XA properties pass through unchanged unless operators are set.
     * List order matters, because the first operator that supports the driver class wins.
     */
    private List<BitronixPropertiesOperator> propertiesOperators;
    private boolean useLastResourceCommit = false;

    public BitronixDataSourceFactory() {
        propertiesOperators = Collections.emptyList();
    }

    void setPropertiesOperators(List<BitronixPropertiesOperator> propertiesOperators) {
        this.propertiesOperators = propertiesOperators;
    }

    public void setUseLastResourceCommit(boolean useLastResourceCommit) {
        this.useLastResourceCommit = useLastResourceCommit;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected JdbcRunningDataSource create(JdbcDatabase config, JdbcDriver driver) {
        final PoolingDataSource ds = new PoolingDataSource();
        String xaClassName = null;

        // if the driver supports Xa mode
        if (config.xa() && driver.xaExists()) {
            // If the driver reports no class name here, the null falls through to the LRC fallback
            // below.
            xaClassName = driver.getXaDataSourceClassName();
        }

        // if the previous step didn't find the xa class name, use the last resource one
        if (xaClassName == null) {
            xaClassName = LrcXADataSource.class.getName();
        }

        ds.setAcquireIncrement(config.acquireIncrement());
        // The long timing values are narrowed to int, so a value above Integer.MAX_VALUE wraps
        // around instead of being clamped.
        ds.setAcquisitionInterval((int) config.acquisitionInterval());
        ds.setAcquisitionTimeout((int) config.acquisitionTimeout());
        ds.setAllowLocalTransactions(config.allowLocalTransactions());
        ds.setApplyTransactionTimeout(config.applyTransactionTimeout());
        ds.setAutomaticEnlistingEnabled(config.automaticEnlistingEnabled());
        ds.setClassName(xaClassName);
        ds.setDeferConnectionRelease(config.deferConnectionRelease());
        ds.setDisabled(false);
        ds.setDriverProperties(buildDriverProperties(driver, config));
        ds.setEnableJdbc4ConnectionTest(config.enableJdbc4ConnectionTest());
        ds.setIgnoreRecoveryFailures(config.ignoreRecoveryFailures());
        ds.setIsolationLevel(config.isolationLevel().toString());
        // Idle time is converted to seconds before narrowing; for example, 5 minutes gives 300.
        ds.setMaxIdleTime((int) config.maxIdleTime(TimeUnit.SECONDS));
        ds.setMinPoolSize(config.minPoolSize());
        ds.setMaxPoolSize(config.maxPoolSize());
        ds.setPreparedStatementCacheSize(config.preparedStatementCacheSize());
        ds.setShareTransactionConnections(config.shareTransactionConnections());
        ds.setTestQuery(config.testQuery());
        ds.setTwoPcOrderingPosition(config.twoPcOrderingPosition());
        // An empty or null unique name falls back to the config name; for example, uniqueName ""
        // with name "orders" registers "orders".
        ds.setUniqueName(!Strings.isNullOrEmpty(config.uniqueName())
                ? config.uniqueName()
                : config.name());
        ds.setUseTmJoin(config.useTmJoin());
        return new JdbcRunningDataSource(ds, config);
    }

    @Override
    public void close(DataSource dataSource) {
        // Any other DataSource type, including null, leaves rawDataSource null and is ignored by
        // the check below.
        javax.sql.DataSource rawDataSource = null;
        if (dataSource instanceof JdbcRunningDataSource) {
            rawDataSource = ((JdbcRunningDataSource) dataSource).getDelegate();
        }
        if (!(rawDataSource instanceof PoolingDataSource)) {
            return;
        }

        PoolingDataSource bitronixPoolDataSource = PoolingDataSource.class.cast(rawDataSource);
        // The pool is marked disabled before close.
        bitronixPoolDataSource.setDisabled(true);
        bitronixPoolDataSource.close();

    }

    private Properties buildDriverProperties(JdbcDriver driver, JdbcDatabase config) {
        Properties properties = new Properties();
        // Missing credentials are sent as empty strings. The url is not defaulted and goes to
        // substitute as it is.
        final String username = Strings.nullToEmpty(config.username());
        final String password = Strings.nullToEmpty(config.password());
        final String url = config.url();

        // username, password and url should be set even when xa is enabled
        properties.put("user", StringMethods.substitute(username));
        properties.put("password", StringMethods.substitute(password));
        properties.put("url", StringMethods.substitute(url));

        // if the driver supports Xa mode
        if (config.xa() && driver.xaExists()) {
            // Only the first operator that supports the driver class is applied. If none matches,
            // the three base properties are returned as they are.
            for (BitronixPropertiesOperator operator : propertiesOperators) {
                if (operator.supports(driver.getClassName())) {
                    logger.debug("Using operator '{}' for driver class '{}'", operator, driver.getClassName());
                    // apply may return a different Properties object, so the result replaces the
                    // local reference.
                    properties = operator.apply(properties);
                    break;
                }
            }

            return properties;
        }

        // Reached when XA is off or the driver has no XA class, which is the same case where
        // create chose LrcXADataSource.
        properties.put("driverClassName", StringMethods.substitute(config.driverClassName()));
        return properties;
    }

}
