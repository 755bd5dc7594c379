package com.lantetia.apps.server.rest.migrated.common.vo;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A page request given by row offset and page size (the public API's startAt and maxResults)
 * rather than by page number. A null offset starts at 0, a null or non-positive limit means 50.
 */
public class OffsetBasedPageable implements Pageable {

    private static final int DEFAULT_LIMIT = 50;

    private final long offset;
    private final int limit;
    private final Sort sort;

    public OffsetBasedPageable(Long offset, Integer limit, Sort sort) {
        // A negative offset also becomes 0.
        this.offset = offset == null || offset < 0 ? 0 : offset;
        this.limit = limit == null || limit <= 0 ? DEFAULT_LIMIT : limit;
        this.sort = sort == null ? Sort.unsorted() : sort;
    }

    @Override
    public int getPageNumber() {
        // This rounds down: offset 75 with limit 50 gives page 1, and withPage(1) would then start
        // at 50, not 75.
        return (int) (offset / limit);
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        return sort;
    }

    @Override
    public Pageable next() {
        return new OffsetBasedPageable(offset + limit, limit, sort);
    }

    @Override
    public Pageable previousOrFirst() {
        // This steps back one limit but never below 0. For example, offset 30 with limit 50 goes
        // back to 0.
        return hasPrevious() ? new OffsetBasedPageable(Math.max(offset - limit, 0), limit, sort) : first();
    }

    @Override
    public Pageable first() {
        return new OffsetBasedPageable(0L, limit, sort);
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // The cast to long before multiplying keeps large page numbers from overflowing int.
        return new OffsetBasedPageable((long) pageNumber * limit, limit, sort);
    }

    @Override
    public boolean hasPrevious() {
        return offset > 0;
    }
}
