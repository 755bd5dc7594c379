/*
 * Holds list-query settings: search text, sort field and order, and paging given as page number,
 * page size and zero-based start offset. Constructors and setters keep startAt in step with page
 * and pageSize using (page - 1) * pageSize, and allpages records whether paging applies at all.
 * setPage and setPageSize each recompute the offset, so they end consistent whichever is called
 * first.
 */
package com.lantetia.apps.server.utils;

public class Filter {

	private String searchBy;
	private Integer page;
	private Integer startAt;
	private Integer pageSize;
	private String sortBy;
	private String sortOrder;
	private boolean allpages;

	/**
	 * Marks the filter as covering all pages and leaves every paging field null, so getStartAt
	 * returns 0 until page and pageSize are set.
	 */
	public Filter() {
		this.allpages = true;
	}
	
	/**
	 * Sort-only filter that still starts on page 1 with 10 rows per page, which gives an offset of
	 * 0.
	 */
	public Filter(String sortBy, String sortOrder, boolean allpages) {
		super();
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = allpages;
		this.page = 1;
		this.pageSize = 10;
		this.startAt = 0;
	}
    
    public Filter(String searchBy, String sortBy, String sortOrder, boolean allpages) {
		super();
		this.searchBy = searchBy;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = allpages;
		this.page = 1;
		this.pageSize = 10;
		this.startAt = 0;
	}

	/**
	 * Derives the offset from page and size; page 3 with pageSize 10 gives startAt 20, and a null
	 * page or size gives 0.
	 */
	public Filter(String searchBy, Integer page, Integer pageSize, String sortBy, String sortOrder) {
		super();
		this.searchBy = searchBy;
		this.page = page;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = false;
		this.startAt = (page != null && pageSize != null)?(page - 1) * pageSize : 0; 
	}

	public Filter(Integer page, Integer pageSize, String sortBy, String sortOrder) {
		super();
		this.page = page;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = false;
		this.startAt = (page != null && pageSize != null)?(page - 1) * pageSize : 0;
	}

	public Filter(String searchBy, Integer page, Integer startAt, Integer pageSize, String sortBy, String sortOrder) {
		super();
		this.searchBy = searchBy;
		this.pageSize = pageSize;
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
		this.allpages = false;
		
		// Page is derived from the offset only when it is missing: startAt 25 with pageSize 10
		// gives 25 / 10 = 2, plus 1, so page 3. Requiring pageSize > 0 avoids division by zero;
		// otherwise the given page is kept, even if null.
		if(page == null && pageSize != null && pageSize > 0 && startAt != null) {
			this.page = (startAt / pageSize) + 1;
		} else {
			this.page = page;
		}
		
		// The offset is derived only when it was not supplied; a supplied startAt is kept even if
		// it disagrees with page, and a null left here is covered later by getStartAt.
		if(startAt == null && pageSize != null && page != null) {
			this.startAt = (page - 1) * pageSize;
		} else {
			this.startAt = startAt;
		}
		
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isAllpages() {
		return allpages;
	}

	public void setAllpages(boolean allpages) {
		this.allpages = allpages;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}
	public Integer getPage() {
		return page;
	}
	
	/**
	 * The new page and the current pageSize replace any offset set before. If pageSize is still
	 * null, startAt becomes 0 until setPageSize runs.
	 */
	public void setPage(Integer page) {
		this.setStartAt(page != null && pageSize != null? (page - 1) * pageSize : 0);
		this.page = page;
	}
	
	public Integer getStartAt() {
		// A null stored offset falls back to (page - 1) * pageSize, or 0 if either is null, so
		// callers never get null.
		return startAt != null ? startAt : (page != null && pageSize != null)? (page - 1) * pageSize : 0;
	}
	/**
	 * Does not change page; a later setPage or setPageSize overwrites this value.
	 */
	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}
	public Integer getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(Integer pageSize) {
		// Pairs the current page with the new size: page 2 and size 25 give startAt 25.
		this.setStartAt(page != null && pageSize != null? (page - 1) * pageSize : 0);
		this.pageSize = pageSize;
	}
	public String getSortBy() {
		return sortBy;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	@Override
    public String toString() {
        return "Filter [searchBy=" + searchBy + ", page=" + page + ", startAt=" + startAt + ", pageSize=" + pageSize
                + ", sortBy=" + sortBy + ", sortOrder=" + sortOrder + ", allpages=" + allpages + "]";
    }

}
