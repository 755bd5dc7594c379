package com.lantetia.apps.vo.search;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Universal search request: the text, which entity kinds to search (empty means all) and how many
 * hits per kind. Company and user are set by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchFilter {

	private String searchText;
	private List<Long> searchEntityIds;
	/**
	 * 10 hits per kind when the JSON leaves pageSize out; an explicit null in the JSON replaces
	 * the default with null.
	 */
	private Integer pageSize = 10;
	/**
	 * These have setters, so Jackson fills them too if the JSON holds them; the server's values
	 * must be set after the request is read.
	 */
	private Long companyId;
	private Long loggedInUserId;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public List<Long> getSearchEntityIds() {
		return searchEntityIds;
	}

	public void setSearchEntityIds(List<Long> searchEntityIds) {
		this.searchEntityIds = searchEntityIds;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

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
}
