/* Stand-in for the maker's common data library: one page of results. */
package io.toro.common.data;

import java.util.Collections;
import java.util.List;

/**
 * One page of results together with the request that produced it and the total number of results.
 */
public interface Page<T> {

    List<T> getContent();

    int getPageNumber();

    int getPageSize();

    int getTotalPages();

    long getTotalElements();

    static <T> Page<T> empty() {
        return new DefaultPage<>(Collections.emptyList(), Pageable.create(0, 0), 0);
    }
}
