-- The runtime's configuration database (H2): user accounts, service group access control and OAuth2 tokens.
-- Every statement may run again on an existing database; the script runs at each start.

-- User accounts. The password is stored encoded, its encoder's id in front: {bcrypt}$2a$10$...
CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(100) NOT NULL PRIMARY KEY,
    password VARCHAR(500) NOT NULL,
    enabled BOOLEAN NOT NULL
);

-- Authorities of a user, e.g. ROLE_ESB (signed-in user), ROLE_ECC (marketplace user), ROLE_ADMIN_REST.
CREATE TABLE IF NOT EXISTS user_authorities (
    username VARCHAR(100) NOT NULL,
    authority VARCHAR(100) NOT NULL,
    PRIMARY KEY (username, authority),
    FOREIGN KEY (username) REFERENCES users (username) ON DELETE CASCADE
);

-- Groups a user belongs to.
CREATE TABLE IF NOT EXISTS user_groups (
    username VARCHAR(100) NOT NULL,
    group_name VARCHAR(100) NOT NULL,
    PRIMARY KEY (username, group_name),
    FOREIGN KEY (username) REFERENCES users (username) ON DELETE CASCADE
);

-- Access control of a service group (JSON), keyed by the group's id: <type>:<name>.
CREATE TABLE IF NOT EXISTS service_permissions (
    service_name VARCHAR(1000) NOT NULL PRIMARY KEY,
    access_control CLOB NOT NULL
);

-- OAuth2 tokens, in the layout of Spring Security OAuth2's JdbcTokenStore.
CREATE TABLE IF NOT EXISTS oauth_access_token (
    token_id VARCHAR(256),
    token BLOB,
    authentication_id VARCHAR(256) NOT NULL PRIMARY KEY,
    user_name VARCHAR(256),
    client_id VARCHAR(256),
    authentication BLOB,
    refresh_token VARCHAR(256)
);

CREATE TABLE IF NOT EXISTS oauth_refresh_token (
    token_id VARCHAR(256),
    token BLOB,
    authentication BLOB
);

-- The shipped user, made only while there is no user at all: admin, password "admin", a marketplace user
-- with every runtime authority. Change its password (or replace it) for anything but a try.
INSERT INTO users (username, password, enabled)
    SELECT 'admin', '{bcrypt}$2a$10$q4mhpZV0kqANF6BC1G2d1ONzuSYkGbrxD67SGg0wKswAVSEzPR.xC', TRUE
    WHERE NOT EXISTS (SELECT 1 FROM users);

INSERT INTO user_authorities (username, authority)
    SELECT 'admin', a.authority FROM (VALUES ('ROLE_ESB'), ('ROLE_ECC'), ('ROLE_ADMIN_REST')) AS a (authority)
    WHERE EXISTS (SELECT 1 FROM users WHERE username = 'admin')
    AND NOT EXISTS (SELECT 1 FROM user_authorities);
