package io.toro.martini.database;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;

import io.toro.common.data.Pageable;

/**
 * A data source to a Datastax Cassandra Database instance that is not running. Throws DatabaseException for every single method call, except
 * for getConfig()
 */
final class DatastaxCassandraOfflineDataSource extends OfflineDataSource implements DatastaxCassandraDataSource {

    /**
     * Private; instances come only from of(), and every method except getConfig() throws
     * DatabaseException naming the source.
     */
    private DatastaxCassandraOfflineDataSource(CassandraDatabase config) {
        super(config);
    }

    @Override
    public DatastaxCassandraConnection getDatabaseConnection() {
        // The return type is narrowed to satisfy the interface, but this method never returns.
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public CassandraDatabase getConfig() {
        // The cast holds because the only constructor takes a CassandraDatabase.
        return (CassandraDatabase) super.getConfig();
    }

    @Override
    public Cluster getClient() {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public ColumnBasedQueryResults query(String keyspace, String statement, Pageable pageable) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public PreparedStatement getCachedPreparedStatement(String cql) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public void setCachedPreparedStatement(String cql, PreparedStatement statement) {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    /**
     * Creates a new DatastaxCassandraOfflineDataSource instance.
     *
     * @param config the database config
     * @return the offline data source
     */
    static DatastaxCassandraOfflineDataSource of(CassandraDatabase config) {
        return new DatastaxCassandraOfflineDataSource(config);
    }
}
