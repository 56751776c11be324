package io.toro.martini.database;

import com.datastax.driver.core.Session;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Represents a dummy connection to a Datastax Cassandra Cluster (aka see com.datastax.driver.core.Cluster). Used to conform all Toro
 * connection types to a Connection instance.
 */
final class DatastaxCassandraConnection implements Connection {

    /** The actual connection. */
    private Session session;

    /**
     * Fails fast with NullPointerException, so close() and isValid() never see a null session.
     */
    private DatastaxCassandraConnection(Session session) {
        this.session = Objects.requireNonNull(session, "null session");
    }

    @Override public void close() { session.close(); }

    /**
     * The timeout and unit are ignored; a connection counts as valid until its session is closed.
     */
    @Override public boolean isValid(long timeOut, TimeUnit unit) { return !session.isClosed(); }

    /**
     * Creates a new DatastaxCassandraConnection with the specified session.
     *
     * @param session the actual session instance
     * @return the new DatastaxCassandraConnection instance.
     */
    static DatastaxCassandraConnection of(Session session) {
        return new DatastaxCassandraConnection(session);
    }
}
