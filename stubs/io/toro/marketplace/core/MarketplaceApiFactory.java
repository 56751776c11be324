/* Stand-in for the marketplace client library (the marketplace server can't be had): the APIs for one signed-in member. */
package io.toro.marketplace.core;

import io.toro.marketplace.core.market.ItemInstaller;
import io.toro.marketplace.core.market.MarketApi;
import io.toro.marketplace.core.notification.NotificationApi;

import java.nio.file.Path;

/**
 * Gives the market and notification APIs of one member over the local catalogue folder.
 */
public class MarketplaceApiFactory {

    private final MarketApi marketApi;
    private final NotificationApi notificationApi;

    public MarketplaceApiFactory(Path directory, String member, ItemInstaller installer) {
        this.marketApi = new MarketApi(directory, member, installer);
        this.notificationApi = new NotificationApi(directory);
    }

    public MarketApi getMarketApi() {
        return marketApi;
    }

    public NotificationApi getNotificationApi() {
        return notificationApi;
    }
}
