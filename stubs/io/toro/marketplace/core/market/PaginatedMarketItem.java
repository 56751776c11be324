/* Stand-in for the marketplace client library (the marketplace server can't be had): a page of market items. */
package io.toro.marketplace.core.market;

import io.toro.martini.response.Paginated;

public final class PaginatedMarketItem extends Paginated<MarketItem> {

    private PaginatedMarketItem() {
    }

    public static Paginated.Builder<MarketItem, PaginatedMarketItem> builder() {
        return new Paginated.Builder<>(PaginatedMarketItem::new);
    }
}
