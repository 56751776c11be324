/* Stand-in for the marketplace client library (the marketplace server can't be had): a page of item tags. */
package io.toro.marketplace.core.market;

import io.toro.martini.response.Paginated;

public final class PaginatedTags extends Paginated<String> {

    private PaginatedTags() {
    }

    public static Paginated.Builder<String, PaginatedTags> builder() {
        return new Paginated.Builder<>(PaginatedTags::new);
    }
}
