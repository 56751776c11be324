/* Stand-in for the marketplace client library (the marketplace server can't be had): turns a page of tags into the response payload. */
package io.toro.marketplace.core.response;

import io.toro.common.data.Page;
import io.toro.marketplace.core.market.PaginatedTags;
import io.toro.martini.response.Paginated;

import java.util.function.Function;

public class PageToPaginatedTag implements Function<Page<String>, PaginatedTags> {

    @Override
    public PaginatedTags apply(Page<String> page) {
        return Paginated.create(page, PaginatedTags.builder());
    }
}
