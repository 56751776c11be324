/*
 * Keeps each service group's AccessControl as JSON text in one row keyed by the group id. Reads
 * parse the stored text with Jackson, and writes update the row first, inserting one only when the
 * update changed nothing. JSON failures in both directions come out as UncheckedIOException.
 */
package io.toro.martini.invoker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.martini.invocation.AccessControl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access control of each service group, kept as JSON in the {@code service_permissions} table of the
 * configuration database under the group's id ({@code <type>:<name>}).
 */
public class ServicePermissionRepository {

    private final JdbcTemplate jdbcTemplate;
    /**
     * A default mapper, so AccessControl must be readable and writable with Jackson's default
     * settings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ServicePermissionRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(Objects.requireNonNull(dataSource, "dataSource is null"));
    }

    /**
     * @return the access control saved for the service group, or null when none was saved
     */
    public AccessControl findByName(String name) {
        List<String> found = jdbcTemplate.queryForList(
                "SELECT access_control FROM service_permissions WHERE service_name = ?", String.class, name);
        // No saved row gives null rather than an exception, so callers must handle null.
        if (found.isEmpty()) {
            return null;
        }
        try {
            // If several rows share the name, only the first one returned is used.
            return objectMapper.readValue(found.get(0), AccessControl.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read the access control of '" + name + "'", e);
        }
    }

    public void save(String name, AccessControl accessControl) {
        String json;
        try {
            json = objectMapper.writeValueAsString(accessControl);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Unable to write the access control of '" + name + "'", e);
        }
        // Serializes saves made through this same object, so two concurrent saves here cannot both
        // see zero updated rows and both insert.
        synchronized (this) {
            // Worked example: saving an existing group updates 1 row and stops; saving a new one
            // updates 0 rows and then inserts.
            if (jdbcTemplate.update("UPDATE service_permissions SET access_control = ? WHERE service_name = ?", json, name) == 0) {
                jdbcTemplate.update("INSERT INTO service_permissions (service_name, access_control) VALUES (?, ?)", name, json);
            }
        }
    }
}
