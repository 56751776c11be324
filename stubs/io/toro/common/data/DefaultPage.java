/* Stand-in for the maker's common data library: the plain Page implementation. */
package io.toro.common.data;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DefaultPage<T> implements Page<T> {

    private final List<T> content;
    private final Pageable pageable;
    private final long total;

    public DefaultPage(List<T> content, Pageable pageable, long total) {
        this.content = Collections.unmodifiableList(Objects.requireNonNull(content, "content is null"));
        this.pageable = Objects.requireNonNull(pageable, "pageable is null");
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public int getPageNumber() {
        return pageable.getPageNumber();
    }

    @Override
    public int getPageSize() {
        return pageable.getPageSize();
    }

    /**
     * A page size below 1 means everything is on one page.
     */
    @Override
    public int getTotalPages() {
        return pageable.getPageSize() < 1 ? 1 : (int) Math.ceil(total / (double) pageable.getPageSize());
    }

    @Override
    public long getTotalElements() {
        return total;
    }
}
