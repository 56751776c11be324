/* Stand-in for the marketplace client library (the marketplace server can't be had): turns a page of items into the response payload. */
package io.toro.marketplace.core.response;

import io.toro.common.data.Page;
import io.toro.marketplace.core.market.MarketItem;
import io.toro.marketplace.core.market.PaginatedMarketItem;
import io.toro.martini.response.Paginated;

import java.util.function.Function;

public class PageToPaginatedMarketItem implements Function<Page<MarketItem>, PaginatedMarketItem> {

    @Override
    public PaginatedMarketItem apply(Page<MarketItem> page) {
        return Paginated.create(page, PaginatedMarketItem.builder());
    }
}
