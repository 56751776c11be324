/*
 * Page type for service groups. Its constructor is private, so the builder is the only way to
 * create one, and it hands that constructor to Paginated.Builder.
 */
package io.toro.martini.invocation;

import io.toro.martini.response.Paginated;

/**
 * A page of service groups.
 */
public final class PaginatedServiceGroup extends Paginated<ServiceGroup> {

    private PaginatedServiceGroup() {
    }

    public static Paginated.Builder<ServiceGroup, PaginatedServiceGroup> builder() {
        return new Paginated.Builder<>(PaginatedServiceGroup::new);
    }
}
