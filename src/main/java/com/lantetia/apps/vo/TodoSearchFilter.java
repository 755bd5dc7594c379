package com.lantetia.apps.vo;

public class TodoSearchFilter {

	private Long companyId;

	private Long loggedInUserId;

	/**
	 * All fields are boxed and start as null, so code reading them must handle an unset value as
	 * null rather than zero.
	 */
	private Integer pageSize;

	private Integer startAt;
	private Long lastEntry;
	private Long searchBy;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getLoggedInUserId() {
		return loggedInUserId;
	}

	public void setLoggedInUserId(Long loggedInUserId) {
		this.loggedInUserId = loggedInUserId;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getStartAt() {
		return startAt;
	}

	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}

	public Long getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(Long lastEntry) {
		this.lastEntry = lastEntry;
	}

	public Long getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(Long searchBy) {
		this.searchBy = searchBy;
	}

}
