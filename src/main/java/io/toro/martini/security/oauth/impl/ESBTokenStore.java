/*
 * Adds nothing to JdbcTokenStore but its constructor, so every token read, write and removal runs
 * Spring's default JDBC statements against the given data source.
 */
package io.toro.martini.security.oauth.impl;

import javax.sql.DataSource;

import org.springframework.security.oauth2.provider.token.store.JdbcTokenStore;

/**
 * Keeps access and refresh tokens in the configuration database, in the {@code oauth_access_token} and
 * {@code oauth_refresh_token} tables of {@code io/toro/martini/config/config-database.sql}, so that tokens
 * outlive a restart.
 */
public class ESBTokenStore extends JdbcTokenStore {

    /**
     * The data source must reach a database that already holds the token tables; this store does
     * not create them.
     */
    public ESBTokenStore(DataSource dataSource) {
        super(dataSource);
    }
}
