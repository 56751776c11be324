/* Stand-in for the marketplace client library (the marketplace server can't be had): a page of notifications. */
package io.toro.marketplace;

import io.toro.marketplace.core.notification.Notification;
import io.toro.martini.response.Paginated;

public final class PaginatedNotification extends Paginated<Notification> {

    private PaginatedNotification() {
    }

    public static Paginated.Builder<Notification, PaginatedNotification> builder() {
        return new Paginated.Builder<>(PaginatedNotification::new);
    }
}
