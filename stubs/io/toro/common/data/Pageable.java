/* Stand-in for the maker's common data library: a page request (0-based page number and page size). */
package io.toro.common.data;

/**
 * A request for one page of results: the 0-based page number and the number of items per page.
 */
public final class Pageable {

    private final int pageNumber;
    private final int pageSize;

    private Pageable(int pageNumber, int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public static Pageable create(int pageNumber, int pageSize) {
        return new Pageable(pageNumber, pageSize);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Index of the first item of this page.
     */
    public int getOffset() {
        return pageNumber * pageSize;
    }

    @Override
    public String toString() {
        return "Pageable[page=" + pageNumber + ", size=" + pageSize + "]";
    }
}
