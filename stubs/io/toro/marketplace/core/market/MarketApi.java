/* Stand-in for the marketplace client library (the marketplace server can't be had): the market, served from a local catalogue folder. */
package io.toro.marketplace.core.market;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * The market as seen by one member. The catalogue folder holds {@value #INDEX_FILE} (a JSON array of items, each
 * naming its zip file relative to the folder), the zips themselves, and {@value #SUBSCRIPTIONS_FILE} (member name to
 * the ids of the items the member subscribed to). Missing files read as empty.
 */
public class MarketApi {

    static final String INDEX_FILE = "index.json";
    static final String SUBSCRIPTIONS_FILE = "subscriptions.json";
    static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

    /** Guards the catalogue's files, shared by every member's view. */
    private static final Object LOCK = new Object();

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private final Path directory;
    private final String member;
    private final ItemInstaller installer;

    public MarketApi(Path directory, String member, ItemInstaller installer) {
        this.directory = directory;
        this.member = member;
        this.installer = installer;
    }

    public Page<MarketItem> searchItems(Query query, Pageable pageable) {
        List<MarketItem> items = readIndex().stream()
                .filter(query::matches)
                .collect(Collectors.toList());
        return page(items, pageable);
    }

    /**
     * The distinct tags of all items, sorted, that contain {@code q} ignoring case (all tags when it is null).
     */
    public Page<String> searchItemTags(String q, Pageable pageable) {
        Set<String> tags = new TreeSet<>();
        for (MarketItem item : readIndex()) {
            for (String tag : item.tags()) {
                if (q == null || Query.contains(tag, q)) {
                    tags.add(tag);
                }
            }
        }
        return page(new ArrayList<>(tags), pageable);
    }

    public Optional<MarketItem> getItem(String id, String version) {
        return readIndex().stream()
                .filter(item -> id.equals(item.id()) && version.equals(item.version()))
                .findFirst();
    }

    /**
     * Records that this member subscribed to the item with the given id.
     */
    public void subscribeToItem(String id) {
        synchronized (LOCK) {
            Map<String, Set<String>> subscriptions = read(SUBSCRIPTIONS_FILE, new TypeReference<LinkedHashMap<String, Set<String>>>() {},
                    new LinkedHashMap<>());
            if (subscriptions.computeIfAbsent(member, m -> new LinkedHashSet<>()).add(id)) {
                write(SUBSCRIPTIONS_FILE, subscriptions);
            }
        }
    }

    /**
     * An id and version may be published when that version is not in the catalogue yet, or when it is a snapshot
     * (which a new upload replaces). An item without id or version may not be published.
     */
    public boolean canUpload(String id, String version) {
        if (id == null || version == null) {
            return false;
        }
        return version.endsWith(SNAPSHOT_SUFFIX) || !getItem(id, version).isPresent();
    }

    /**
     * Stores the content as {@code <id>/<version>/<fileName>} in the catalogue and lists the item in the index,
     * replacing an entry with the same id and version.
     */
    public CompletableFuture<MarketItem> uploadItem(MarketItem item, InputStream content, String fileName) {
        CompletableFuture<MarketItem> result = new CompletableFuture<>();
        try {
            Path target = directory.resolve(item.id()).resolve(item.version()).resolve(fileName).normalize();
            MarketItem stored = item.withFile(directory.normalize().relativize(target).toString().replace('\\', '/'));
            synchronized (LOCK) {
                Files.createDirectories(target.getParent());
                Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
                List<MarketItem> index = readIndex();
                index.removeIf(existing -> item.id().equals(existing.id()) && item.version().equals(existing.version()));
                index.add(stored);
                write(INDEX_FILE, index);
            }
            result.complete(stored);
        } catch (IOException | RuntimeException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Hands the item's zip to the installer; the future holds what the installer returned.
     */
    public CompletableFuture<Object> downloadItem(MarketItem item, Map<String, Object> properties) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        try (InputStream content = Files.newInputStream(directory.resolve(item.file()))) {
            result.complete(installer.install(item, content, properties));
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    private List<MarketItem> readIndex() {
        synchronized (LOCK) {
            return read(INDEX_FILE, new TypeReference<ArrayList<MarketItem>>() {}, new ArrayList<>());
        }
    }

    private <T> T read(String fileName, TypeReference<T> type, T whenMissing) {
        Path file = directory.resolve(fileName);
        if (!Files.isRegularFile(file)) {
            return whenMissing;
        }
        try {
            return MAPPER.readValue(file.toFile(), type);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + file, e);
        }
    }

    private void write(String fileName, Object value) {
        try {
            Files.createDirectories(directory);
            MAPPER.writeValue(directory.resolve(fileName).toFile(), value);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write " + directory.resolve(fileName), e);
        }
    }

    /**
     * Cuts one page out of all results; a page size below 1 puts everything on one page.
     */
    private static <T> Page<T> page(List<T> all, Pageable pageable) {
        List<T> content = pageable.getPageSize() < 1 ? all : all.stream()
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
        return new DefaultPage<>(content, pageable, all.size());
    }
}
