/*
 * Carries an OKR search request as it is bound from JSON. It holds paging and sort settings, then
 * either a saved view id or an inline view made of a name, column list, filters and sharing
 * permissions, plus a list type and a team. Unknown JSON properties are ignored, so extra client
 * fields do not make binding fail. Every field uses a wrapper type, so any field missing from the
 * request stays null instead of taking a primitive default.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.vo.sharing.PermissionVo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * OKR search request: paging and sorting, and either a saved view (viewId) or an ad-hoc view given
 * by name, columns, filters and permissions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchRequestVo {

	/**
	 * Page index and size stay null when omitted, so the code that reads them must supply its own
	 * defaults.
	 */
	private Integer pageNumber;
	private Integer pageSize;
	private String sortBy;
	private String sortDirection;
	private Long viewId;
	private String name;
	private List<String> columns;
	private ObjectiveFilterVo filters;
	private PermissionVo permissions;
	/**
	 * Boxed Boolean that is null when the client leaves it out, so a reader must handle null apart
	 * from false before unboxing.
	 */
	private Boolean applyView;
	private Long listType;
	private Long teamId;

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

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public ObjectiveFilterVo getFilters() {
		return filters;
	}

	public void setFilters(ObjectiveFilterVo filters) {
		this.filters = filters;
	}

	public PermissionVo getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionVo permissions) {
		this.permissions = permissions;
	}

	public Boolean getApplyView() {
		return applyView;
	}

	public void setApplyView(Boolean applyView) {
		this.applyView = applyView;
	}

	public Long getListType() {
		return listType;
	}

	public void setListType(Long listType) {
		this.listType = listType;
	}

	public Long getTeamId() {
		return teamId;
	}

	public void setTeamId(Long teamId) {
		this.teamId = teamId;
	}
}
