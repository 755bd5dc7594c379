/*
 * Carries the parameters of one user directory search: a view id or name, an applyView flag,
 * filters, sorting, paging and a flag about direct reports. Each field is a wrapper or reference
 * type with no default, so anything the request leaves out stays null. The code that runs the
 * search has to choose the fallback.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;

/**
 * A user directory search request: the view to apply (or, with applyView, the filters given here),
 * sorting and paging.
 */
public class SearchRequestVo implements Serializable {

	private static final long serialVersionUID = 3011412440488130915L;

	private Long viewId;
	private String name;
	private Boolean applyView;
	private UserFilterVo filters;
	/**
	 * sortBy and sortDirection are free strings; nothing here checks them against columns or
	 * allowed directions.
	 */
	private String sortBy;
	private String sortDirection;
	private Integer pageNumber;
	private Integer pageSize;
	private Boolean setDirectReports;

	public SearchRequestVo() {
		super();
	}

	public Long getViewId() {
		return viewId;
	}

	public void setViewId(Long viewId) {
		this.viewId = viewId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getApplyView() {
		return applyView;
	}

	public void setApplyView(Boolean applyView) {
		this.applyView = applyView;
	}

	public UserFilterVo getFilters() {
		return filters;
	}

	public void setFilters(UserFilterVo filters) {
		this.filters = filters;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Boolean getSetDirectReports() {
		return setDirectReports;
	}

	/**
	 * Under bean naming, this getter and setter give the property the name setDirectReports.
	 */
	public void setSetDirectReports(Boolean setDirectReports) {
		this.setDirectReports = setDirectReports;
	}

}
