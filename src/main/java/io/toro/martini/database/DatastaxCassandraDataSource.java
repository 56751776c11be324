package io.toro.martini.database;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;

import io.toro.common.data.Pageable;

/**
 * A handle to a DatastaxCassandra data source.
 */
public interface DatastaxCassandraDataSource extends SchemaTableDataSource {

    /**
     * Gets the underlying CassandraDatabase configuration.
     *
     * @return the config
     */
    @Override CassandraDatabase getConfig();

    /**
     * Gets the internal Datastax client.
     *
     * @return the client
     */
    Cluster getClient();

    /**
     * A convenience method that does an actual query under the hood.
     *
     * @param keyspace the keyspace to query
     * @param statement the CQL statement, with ? marks for the placeholders
     * @param pageable (optional) indicates a paged result set
     * @return the query results
     */
    ColumnBasedQueryResults query(String keyspace, String statement, Pageable pageable);

    /**
     * Reads the prepared-statement cache keyed by CQL text. The offline data source throws
     * DatabaseException here instead of returning a value.
     */
    PreparedStatement getCachedPreparedStatement(String cql);

    /**
     * Stores a prepared statement under its CQL text so later lookups with the same string can
     * reuse it.
     */
    void setCachedPreparedStatement(String cql, PreparedStatement statement);
}
