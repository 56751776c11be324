/*
 * Answers Spring Security's user lookup from three tables. loadUserByUsername reads the account
 * row, and for that row authoritiesOf runs two more queries, one for stored authorities and one
 * for group names, adding the user's own authority between the two results. The stored password is
 * handed over unchanged.
 */
package io.toro.martini.permissions;

import io.toro.martini.security.ESBGrantedAuthority;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The runtime's user accounts, kept in the configuration database ({@code users}, {@code user_authorities},
 * {@code user_groups}; see {@code io/toro/martini/config/config-database.sql}). Passwords are stored encoded, with
 * their encoder's id in front (e.g. <code>{bcrypt}$2a$10$...</code>). A user's authorities are the ones stored
 * for the user (e.g. {@code ROLE_ESB}), the user's own {@link ESBGrantedAuthority.RoleType#ESB_USER} authority and
 * one {@link ESBGrantedAuthority.RoleType#ESB_GROUP} authority per group.
 */
public class AccessControlService implements UserDetailsService {

    /**
     * Built once from the data source and shared by every lookup.
     */
    private final JdbcTemplate jdbcTemplate;

    public AccessControlService(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(Objects.requireNonNull(dataSource, "dataSource is null"));
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        List<UserDetails> users = jdbcTemplate.query(
                "SELECT username, password, enabled FROM users WHERE username = ?",
                (rs, row) -> {
                    String name = rs.getString(1);
                    // A false or NULL enabled column reads as false and marks the account
                    // disabled.
                    return User.withUsername(name)
                            .password(rs.getString(2))
                            .disabled(!rs.getBoolean(3))
                            .authorities(authoritiesOf(name))
                            .build();
                },
                username);
        // No matching row means no such user; Spring Security expects this exception rather than a
        // null result.
        if (users.isEmpty()) {
            throw new UsernameNotFoundException("No user named '" + username + "'");
        }
        // If several rows share the name, only the first is used.
        return users.get(0);
    }

    private List<GrantedAuthority> authoritiesOf(String username) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        for (String authority : jdbcTemplate.queryForList(
                "SELECT authority FROM user_authorities WHERE username = ?", String.class, username)) {
            authorities.add(new SimpleGrantedAuthority(authority));
        }
        // Added after the stored authorities and before the groups, so a user with ROLE_ESB in
        // groups ops and dev gets four authorities, in that order.
        authorities.add(new ESBGrantedAuthority(ESBGrantedAuthority.RoleType.ESB_USER, username));
        for (String group : jdbcTemplate.queryForList(
                "SELECT group_name FROM user_groups WHERE username = ?", String.class, username)) {
            authorities.add(new ESBGrantedAuthority(ESBGrantedAuthority.RoleType.ESB_GROUP, group));
        }
        return authorities;
    }
}
