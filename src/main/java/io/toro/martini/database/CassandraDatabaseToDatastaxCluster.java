/*
 * Builds a Datastax driver Cluster from a CassandraDatabase configuration. apply starts a builder
 * with the contact points, port and schema-agreement wait. It then adds credentials, compression,
 * metrics, SSL, pooling, socket and query settings, each only when that part of the config is
 * present or its flag calls for it. The connect timeout given to the constructor, when non-null,
 * replaces the socket options' own connect timeout. The instance holds no other state, so one
 * converter can be applied to many configs.
 */
package io.toro.martini.database;

import java.util.function.Function;

/**
 * Converts a toro CassandraDatabase instance into a datastax Cluster.
 */
public class CassandraDatabaseToDatastaxCluster implements Function<CassandraDatabase, com.datastax.driver.core.Cluster> {

    /**
     * Optional connect-timeout override; null means the config's socket value is used. It only
     * takes effect when the config has socket options, because it is applied inside that block.
     */
    private Long connectTimeoutMillis;

    public CassandraDatabaseToDatastaxCluster(Long connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    @Override
    public com.datastax.driver.core.Cluster apply(CassandraDatabase toroCassandraDb) {
        // toArray(new String[0]) lets the list size the array, so every configured contact point
        // is passed to the builder.
        com.datastax.driver.core.Cluster.Builder builder = com.datastax.driver.core.Cluster.builder()
            .addContactPoints(toroCassandraDb.contactPoints().toArray(new String[0]));
        //setup extra options
        builder.withPort(toroCassandraDb.port());
        builder.withMaxSchemaAgreementWaitSeconds(toroCassandraDb.maxSchemaAgreementWaitSeconds());
        // Without credentials the builder is given no username or password.
        if (toroCassandraDb.credentials() != null) {
            builder.withCredentials(
                toroCassandraDb.credentials().username(),
                toroCassandraDb.credentials().password()
            );
        }
        // Compression is mapped by enum constant name. valueOf throws IllegalArgumentException if
        // the config's constant has no same-named driver constant.
        if (toroCassandraDb.compression() != null) {
            builder.withCompression(
                com.datastax.driver.core.ProtocolOptions.Compression.valueOf(toroCassandraDb.compression().name()));
        }
        // Metrics are only switched off explicitly; when the flag is true the builder keeps its
        // default.
        if (!toroCassandraDb.metrics()) {
            builder.withoutMetrics();
        }
        if (toroCassandraDb.ssl()) {
            builder.withSSL();
        }
        if (toroCassandraDb.poolingOptions() != null) {
            CassandraDatabase.PoolingOptions toroPoolingOptions = toroCassandraDb.poolingOptions();
            // A fresh driver PoolingOptions is filled from the config. The four per-host settings
            // are copied separately for LOCAL and REMOTE host distances.
            com.datastax.driver.core.PoolingOptions poolingOptions = new com.datastax.driver.core.PoolingOptions();
            poolingOptions.setCoreConnectionsPerHost(com.datastax.driver.core.HostDistance.LOCAL,
                toroPoolingOptions.coreConnectionsPerHostLocal());
            poolingOptions.setCoreConnectionsPerHost(com.datastax.driver.core.HostDistance.REMOTE,
                toroPoolingOptions.coreConnectionsPerHostRemote());
            poolingOptions.setMaxConnectionsPerHost(com.datastax.driver.core.HostDistance.LOCAL,
                toroPoolingOptions.maxConnectionsPerHostLocal());
            poolingOptions.setMaxConnectionsPerHost(com.datastax.driver.core.HostDistance.REMOTE,
                toroPoolingOptions.maxConnectionsPerHostRemote());
            poolingOptions.setNewConnectionThreshold(com.datastax.driver.core.HostDistance.LOCAL,
                toroPoolingOptions.newConnectionThresholdLocal());
            poolingOptions.setNewConnectionThreshold(com.datastax.driver.core.HostDistance.REMOTE,
                toroPoolingOptions.newConnectionThresholdRemote());
            poolingOptions.setMaxRequestsPerConnection(com.datastax.driver.core.HostDistance.LOCAL,
                toroPoolingOptions.maxRequestsPerConnectionLocal());
            poolingOptions.setMaxRequestsPerConnection(com.datastax.driver.core.HostDistance.REMOTE,
                toroPoolingOptions.maxRequestsPerConnectionRemote());
            // These pool settings do not depend on host distance and are set once.
            poolingOptions.setIdleTimeoutSeconds(toroPoolingOptions.idleTimeoutSeconds());
            poolingOptions.setPoolTimeoutMillis(toroPoolingOptions.poolTimeoutMillis());
            poolingOptions.setMaxQueueSize(toroPoolingOptions.maxQueueSize());
            poolingOptions.setHeartbeatIntervalSeconds(toroPoolingOptions.heartbeatIntervalSeconds());
            builder.withPoolingOptions(poolingOptions);
        }
        if (toroCassandraDb.socketOptions() != null) {
            CassandraDatabase.SocketOptions toroSocketOptions = toroCassandraDb.socketOptions();
            com.datastax.driver.core.SocketOptions socketOptions = new com.datastax.driver.core.SocketOptions();
            // For example, a converter built with 5000L sets a 5000 ms connect timeout whatever
            // the config says. With null, the config's connectTimeoutMillis is used. intValue
            // keeps only the low 32 bits of a larger long.
            if (connectTimeoutMillis != null) {
                socketOptions.setConnectTimeoutMillis(connectTimeoutMillis.intValue());
            } else {
                socketOptions.setConnectTimeoutMillis(toroSocketOptions.connectTimeoutMillis());
            }
            socketOptions.setReadTimeoutMillis(toroSocketOptions.readTimeoutMillis());
            socketOptions.setKeepAlive(toroSocketOptions.keepAlive());
            socketOptions.setReuseAddress(toroSocketOptions.reuseAddress());
            // A null linger leaves the driver's default in place.
            if (toroSocketOptions.soLinger() != null) {
                socketOptions.setSoLinger(toroSocketOptions.soLinger());
            }
            socketOptions.setTcpNoDelay(toroSocketOptions.tcpNoDelay());
            // Buffer sizes are applied only when non-null and greater than zero. For example, a
            // configured size of 0 or -1 leaves the driver default untouched.
            if (toroSocketOptions.receiveBufferSize() != null) {
                if (toroSocketOptions.receiveBufferSize() > 0) {
                    socketOptions.setReceiveBufferSize(toroSocketOptions.receiveBufferSize());
                }
            }
            if (toroSocketOptions.sendBufferSize() != null) {
                if (toroSocketOptions.sendBufferSize() > 0) {
                    socketOptions.setSendBufferSize(toroSocketOptions.sendBufferSize());
                }
            }
            builder.withSocketOptions(socketOptions);
        }
        if (toroCassandraDb.queryOptions() != null) {

            CassandraDatabase.QueryOptions toroQueryOptions = toroCassandraDb.queryOptions();
            com.datastax.driver.core.QueryOptions queryOptions = new com.datastax.driver.core.QueryOptions();
            // Both consistency levels are mapped by constant name and left at driver defaults when
            // null.
            if (toroQueryOptions.consistencyLevel() != null) {
                queryOptions.setConsistencyLevel(com.datastax.driver.core.ConsistencyLevel.valueOf(toroQueryOptions.consistencyLevel().name()));
            }
            if (toroQueryOptions.serialConsistencyLevel() != null) {
                queryOptions.setSerialConsistencyLevel(com.datastax.driver.core.ConsistencyLevel.valueOf(toroQueryOptions.serialConsistencyLevel().name()));
            }
            // The remaining query settings are copied unconditionally, so the config must supply a
            // value for each.
            queryOptions.setFetchSize(toroQueryOptions.fetchSize());
            queryOptions.setDefaultIdempotence(toroQueryOptions.defaultIdempotence());
            queryOptions.setPrepareOnAllHosts(toroQueryOptions.prepareOnAllHosts());
            queryOptions.setReprepareOnUp(toroQueryOptions.reprepareOnUp());
            queryOptions.setRefreshSchemaIntervalMillis(toroQueryOptions.refreshSchemaIntervalMillis());
            queryOptions.setMaxPendingRefreshSchemaRequests(toroQueryOptions.maxPendingRefreshSchemaRequests());
            queryOptions.setRefreshNodeListIntervalMillis(toroQueryOptions.refreshNodeListIntervalMillis());
            queryOptions.setMaxPendingRefreshNodeListRequests(toroQueryOptions.maxPendingRefreshNodeListRequests());
            queryOptions.setRefreshNodeIntervalMillis(toroQueryOptions.refreshNodeIntervalMillis());
            queryOptions.setMaxPendingRefreshNodeRequests(toroQueryOptions.maxPendingRefreshNodeRequests());
            builder.withQueryOptions(queryOptions);
        }

        return builder.build();
    }
}
