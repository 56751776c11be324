/*
 * Carries one page of results together with its totals, for API responses. The static create
 * methods either cut a page from a full list (optionally filtered) or copy a Page that is already
 * cut. Both fill a subclass instance through Builder, whose build() writes the private fields
 * directly; the shown API offers no way to change them afterwards. A page size below 1 turns
 * paging off, so every matching item goes into one page.
 */
package io.toro.martini.response;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * One page of API results: the items of the page, its 0-based number, its size limit, and the totals.
 * Each API has its own subclass (e.g. {@code PaginatedPackage}) that provides a {@link Builder} through a
 * static {@code builder()} method: {@code return new Paginated.Builder<>(PaginatedPackage::new);}.
 */
public class Paginated<T> {

    /**
     * Written only by Builder.build(), which always stores an unmodifiable view, so callers cannot
     * change the list through getItems().
     */
    private List<T> items = Collections.emptyList();
    private int page;
    private int limit;
    private int totalPages;
    private long totalResults;

    /**
     * Protected so that subclasses can hand a constructor reference to Builder. The fields keep
     * their defaults until build() fills them.
     */
    protected Paginated() {
    }

    public List<T> getItems() {
        return items;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public long getTotalResults() {
        return totalResults;
    }

    /**
     * Pages all given items.
     */
    public static <T, P extends Paginated<T>> P create(List<? extends T> items, Pageable pageable, Builder<T, P> builder) {
        // An accept-all predicate, so the totals count every item.
        return create(items, t -> true, pageable, builder);
    }

    /**
     * Pages the items the predicate accepts; the totals count only those.
     */
    public static <T, P extends Paginated<T>> P create(List<? extends T> items, Predicate<? super T> predicate,
            Pageable pageable, Builder<T, P> builder) {
        // Filtering happens before the cut, so the offset and both totals refer only to matching
        // items.
        List<T> matching = items.stream().filter(predicate).collect(Collectors.toList());
        int size = pageable.getPageSize();
        // A size below 1, for example 0, returns every match unpaged. Otherwise the page is
        // skip(offset).limit(size): with offset 20 and size 10 over 25 matches it holds matches 20
        // to 24. An offset past the end gives an empty page.
        List<T> pageItems = size < 1 ? matching : matching.stream()
                .skip(pageable.getOffset())
                .limit(size)
                .collect(Collectors.toList());
        // totalPages is ceil(matches / size), so 25 matches with size 10 gives ceil(2.5) = 3, and
        // 0 matches gives 0 pages. A size below 1 always reports 1 page. The page number and limit
        // come straight from the pageable, not from the cut.
        return builder.pageable(pageable)
                .totalResults(matching.size())
                .totalPages(size < 1 ? 1 : (int) Math.ceil(matching.size() / (double) size))
                .items(pageItems)
                .build();
    }

    /**
     * Copies a page that is already cut.
     */
    public static <T, P extends Paginated<T>> P create(Page<? extends T> page, Builder<T, P> builder) {
        // The content is copied into a new ArrayList, so the result does not share the Page's
        // list.
        return builder.page(page.getPageNumber())
                .limit(page.getPageSize())
                .totalResults(page.getTotalElements())
                .totalPages(page.getTotalPages())
                .items(new ArrayList<>(page.getContent()))
                .build();
    }

    /**
     * Fills a new instance of the subclass made by the given supplier.
     */
    public static final class Builder<T, P extends Paginated<T>> {
        /**
         * Called once per build(), so each build gives a fresh subclass instance.
         */
        private final Supplier<P> factory;
        private List<T> items = Collections.emptyList();
        private int page;
        private int limit;
        private int totalPages;
        private long totalResults;

        public Builder(Supplier<P> factory) {
            this.factory = Objects.requireNonNull(factory, "factory is null");
        }

        public Builder<T, P> items(List<T> items) {
            // Rejects null so that build() never wraps a null list.
            this.items = Objects.requireNonNull(items, "items is null");
            return this;
        }

        public Builder<T, P> page(int page) {
            this.page = page;
            return this;
        }

        public Builder<T, P> limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder<T, P> pageable(Pageable pageable) {
            // Sets only the page and the limit; the totals still need their own calls.
            return page(pageable.getPageNumber()).limit(pageable.getPageSize());
        }

        public Builder<T, P> totalPages(int totalPages) {
            this.totalPages = totalPages;
            return this;
        }

        public Builder<T, P> totalResults(long totalResults) {
            this.totalResults = totalResults;
            return this;
        }

        /**
         * The builder can be reused, since its own fields are not reset. The item list is wrapped
         * as a read-only view, not copied, so later changes to the list passed to items() show
         * through the page.
         */
        public P build() {
            P instance = factory.get();
            // The upcast to Paginated<T> is needed because private fields are not members of a
            // subclass type P. Through this type the nested class can write them whatever P is.
            Paginated<T> target = instance;
            target.items = Collections.unmodifiableList(items);
            target.page = page;
            target.limit = limit;
            target.totalPages = totalPages;
            target.totalResults = totalResults;
            return instance;
        }
    }
}
