/*
 * Manages data sources keyed by name, using a configuration repository, an ordered list of
 * factories and a concurrent map of running sources. Lookups return the running instance when its
 * class fits, or else a new offline source built from the stored config. A start runs the
 * license-checked hook, creates a source through the first factory that supports the config, and
 * validates one connection before registering it. A stop closes the source through its factory and
 * removes it. Configs of running sources cannot be saved or deleted. close works once: it closes
 * every running source and clears the map, after which getDataSource throws.
 */
package io.toro.martini.database;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.martini.aspect.interceptor.license.impl.LicenseDatabaseInterceptor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultDataSourceManager implements DataSourceManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDataSourceManager.class);

    private final DatabaseConfigRepository repository;
    private final List<DataSourceFactory> factories;
    /**
     * Holds only sources that passed their connection check at start.
     */
    private final Map<String, RunningDataSource> runningDataSources;

    private final AtomicBoolean closed;
    /**
     * Seconds, used by both testConfig and startDataSource.
     */
    private long testConnectionTimeout = 10;

    DefaultDataSourceManager(DatabaseConfigRepository repository, List<DataSourceFactory> factories) {
        this.repository = Preconditions.checkNotNull(repository, "null repository");
        this.factories = Preconditions.checkNotNull(factories, "null factories");
        this.runningDataSources = new ConcurrentHashMap<>(8);
        this.closed = new AtomicBoolean(false);
    }

    public void setTestConnectionTimeout(long testConnectionTimeout) {
        this.testConnectionTimeout = testConnectionTimeout;
    }

    @Override
    public <T extends DataSource> T getDataSource(String name, Class<T> clazz) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name is empty");

        if (closed.get()) {
            throw new DatabaseException("Manager is already closed");
        }

        if (runningDataSources.containsKey(name)) {
            RunningDataSource runningDataSource = runningDataSources.get(name);
            // A running source of the wrong type is not returned; the code falls through and
            // returns a new offline source for the same name.
            if (clazz.isAssignableFrom(runningDataSource.getClass())) {
                return (T) runningDataSource;
            }
        }

        // Throws DataSourceNotFoundException when no config is stored under the name.
        Database config = getRequiredConfig(name);
        return (T) createOfflineDataSource(config);
    }

    @Override
    public void saveConfig(Database config) {
        Preconditions.checkArgument(config != null, "null config");
        Preconditions.checkArgument(config.type() != Database.Type.UNRECOGNIZED,
                "Unrecognized database type, name=" + config.name());
        // The guard is by name only, so saving a config under a new name is allowed while others
        // run.
        if (runningDataSources.containsKey(config.name())) {
            throw new IllegalStateException("Can't modify configuration of a running data source with name '"
                    + config.name() + "'");
        }

        repository.save(config);
    }

    @Override
    public boolean deleteConfig(String name) {
        // A null or empty name returns false without touching the repository.
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }

        if (runningDataSources.containsKey(name)) {
            throw new IllegalStateException("Can't delete configuration of a running data source with name '"
                    + name + "'");
        }

        return repository.delete(name);
    }

    @Override
    @SneakyThrows
    public void testConfig(Database config) throws DatabaseException {
        Preconditions.checkArgument(config != null, "null config");

        // When the name is already running, the live pool is tested rather than a pool built from
        // the passed settings.
        DataSource ds = runningDataSources.get(config.name());
        // A no-op by default, so a running source is never closed by a test; only a temporary
        // source gets a real closer.
        Runnable closer = () -> {
        };
        if (ds == null) {
            DataSourceFactory factory = getRequiredFactory(config);
            ds = factory.createRunning(config);
            DataSource finalDs = ds;
            closer = () -> factory.close(finalDs);
        }

        // A test fails by exception; @SneakyThrows lets checked exceptions escape without being
        // declared.
        try (Connection connection = ds.getDatabaseConnection()) {
            //noinspection ResultOfMethodCallIgnored
            connection.isValid((int) testConnectionTimeout, TimeUnit.SECONDS);
        } finally {
            closer.run();
        }
    }

    @Override
    @Deprecated
    public boolean containsDataSource(String name) {
        return runningDataSources.containsKey(name)
                || repository.findOne(name).isPresent();
    }

    @Override
    public void startDataSource(String name) {
        // An already running name returns here, before any config lookup or license check.
        if (runningDataSources.containsKey(name)) {
            return;
        }

        Database config = getRequiredConfig(name);
        startDataSource(config);
    }

    private void startDataSource(Database config) {
        checkLicense(config);

        // Creation and validation run inside computeIfAbsent. A failed connection check closes the
        // new pool and throws before the map is written, so only validated sources are registered,
        // and concurrent starts of one name create it only once.
        runningDataSources.computeIfAbsent(config.name(), n -> {
            RunningDataSource dataSource = createRunningDataSource(config);
            try (Connection connection = dataSource.getDatabaseConnection()) {
                //noinspection ResultOfMethodCallIgnored
                connection.isValid(testConnectionTimeout, TimeUnit.SECONDS);
            } catch (Exception ex) {
                // The new pool is closed and the exception leaves computeIfAbsent, so no entry is
                // stored and a later start can retry.
                getRequiredFactory(config).close(dataSource);
                throw new IllegalStateException(ExceptionUtils.getRootCauseMessage(ex), ex);
            }

            return dataSource;
        });
    }

    // the license check is done by the interceptor around this method
    @ToroInterceptor(interceptor = LicenseDatabaseInterceptor.class)
    private void checkLicense(Database config) {

    }

    // body of checkLicense as invoked by CheckLicenseClosure
    static void checkLicenseBody(DefaultDataSourceManager manager, Database config, JoinPoint point) {
    }

    @Override
    public void stopDataSource(String name) {
        // null when it is not running, or another thread stopped it meanwhile
        RunningDataSource rds = runningDataSources.get(name);
        if (rds == null) {
            return;
        }

        // The factory is chosen from the running source's own config, the same way it was chosen
        // at start.
        DataSourceFactory factory = getRequiredFactory(rds.getConfig());
        factory.close(rds);
        // The two-argument remove drops the entry only if it still maps to this instance. A source
        // started again by another thread after the get is kept.
        runningDataSources.remove(name, rds);
    }

    @Override
    @Deprecated
    public List<DataSource> getDataSources() {
        // One entry for each stored config, running or offline; a running source whose config is
        // gone from the repository is not listed.
        return repository.findAll().stream().<DataSource>map(d ->
        {
            if (runningDataSources.containsKey(d.name())) {
                return runningDataSources.get(d.name());
            }

            return createOfflineDataSource(d);
        }).collect(Collectors.toList());
    }

    @Override
    public Page<DataSource> getDataSources(Pageable pageable) {
        // Paging happens in memory over the full list; for example, offset 20 with page size 10
        // yields items 21 to 30, and the total comes from repository.size().
        List<DataSource> sources = getDataSources().stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
        return new DefaultPage<>(sources, pageable, repository.size());
    }

    @Override
    public void close() {
        // compareAndSet lets exactly one caller perform the shutdown; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        for (Map.Entry<String, RunningDataSource> entry : runningDataSources.entrySet()) {
            RunningDataSource ds = entry.getValue();
            try {
                DataSourceFactory factory = getRequiredFactory(ds.getConfig());
                factory.close(ds);
            } catch (Exception ex) {
                logger.warn("Unable to completely close '{} due to exception: {}", entry.getKey(), ex);
            }
        }

        // The map is cleared even when some closes failed.
        runningDataSources.clear();
    }

    private RunningDataSource createRunningDataSource(Database config) {
        DataSourceFactory factory = getRequiredFactory(config);
        return factory.createRunning(config);
    }

    private OfflineDataSource createOfflineDataSource(Database config) {
        DataSourceFactory factory = getRequiredFactory(config);
        return factory.createOffline(config);
    }

    private DataSourceFactory getRequiredFactory(Database config) {
        // Picks the first factory in list order whose supports accepts the config, and throws
        // DatabaseException when none does.
        Optional<DataSourceFactory> factory = factories.stream()
                .filter(f -> f.supports(config)).findFirst();
        if (!factory.isPresent()) {
            throw new DatabaseException("No available factory supports '" + config + "'. "
                    + "Does the class exist in the classpath?");
        }

        return factory.get();
    }

    private Database getRequiredConfig(String name) {
        Optional<Database> config = repository.findOne(name);
        if (!config.isPresent()) {
            throw new DataSourceNotFoundException(
                    "No such database configuration found for name '" + name + "'");
        }

        return config.get();
    }

}
