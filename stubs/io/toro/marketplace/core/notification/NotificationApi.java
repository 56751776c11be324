/* Stand-in for the marketplace client library (the marketplace server can't be had): notifications, served from a local notifications file. */
package io.toro.marketplace.core.notification;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The notifications in {@value #NOTIFICATIONS_FILE} of the catalogue folder, a JSON array in file order. A missing
 * file holds no notifications.
 */
public class NotificationApi {

    static final String NOTIFICATIONS_FILE = "notifications.json";

    /** Guards the notifications file. */
    private static final Object LOCK = new Object();

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path file;

    public NotificationApi(Path directory) {
        this.file = directory.resolve(NOTIFICATIONS_FILE);
    }

    public Page<Notification> getNotifications(Predicate<Notification> predicate, Pageable pageable) {
        List<Notification> matching = read().stream().filter(predicate).collect(Collectors.toList());
        // a page size below 1 puts everything on one page
        List<Notification> content = pageable.getPageSize() < 1 ? matching : matching.stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
        return new DefaultPage<>(content, pageable, matching.size());
    }

    public Page<Notification> getUnreadNotifications(Predicate<Notification> predicate, Pageable pageable) {
        return getNotifications(predicate.and(notification -> !notification.read()), pageable);
    }

    /**
     * Marks the notifications with the ids of the given ones as read in the file.
     */
    public void markAsRead(List<Notification> notifications) {
        Set<Long> ids = notifications.stream().map(Notification::id).collect(Collectors.toSet());
        synchronized (LOCK) {
            List<Notification> all = read().stream()
                    .map(notification -> ids.contains(notification.id()) ? notification.markedRead() : notification)
                    .collect(Collectors.toList());
            try {
                MAPPER.writeValue(file.toFile(), all);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to write " + file, e);
            }
        }
    }

    private List<Notification> read() {
        synchronized (LOCK) {
            if (!Files.isRegularFile(file)) {
                return new ArrayList<>();
            }
            try {
                return MAPPER.readValue(file.toFile(), new TypeReference<ArrayList<Notification>>() {});
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read " + file, e);
            }
        }
    }
}
