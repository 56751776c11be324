/*
 * Holds two name lists, users and groups. Both start empty, and the setters copy their input and
 * turn null into an empty list.
 */
package io.toro.martini.invocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may invoke the services of a service group: the names of the allowed users and groups.
 */
public class AccessControl {

    private List<String> users = new ArrayList<>();
    private List<String> groups = new ArrayList<>();

    public AccessControl() {
    }

    /**
     * Returns the held list itself, so changes the caller makes to it change this object.
     */
    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        // The copy means later changes to the caller's list do not show here.
        this.users = users == null ? new ArrayList<>() : new ArrayList<>(users);
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups == null ? new ArrayList<>() : new ArrayList<>(groups);
    }

    @Override
    public String toString() {
        return "AccessControl{users=" + users + ", groups=" + groups + "}";
    }
}
