/*
 * Collects the criteria a team listing applies: id lists for teams, leads, parents, labels and
 * units, an active flag, user statuses, search text and whether to include deleted teams. The
 * string constructor turns comma-separated query values into Long lists through StringSplitter.
 * The remaining criteria are filled in through setters, and two of those setters also accept other
 * input forms.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.util.StringSplitter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Criteria for listing teams; a null or empty list means no restriction on that column.
 */
public class TeamFilter {

	private List<Long> teamIds;

	private List<Long> leadIds;
	private List<Long> parentIds;
	private List<Long> labelIds;
	private List<Long> unitIds;
	private Boolean isActive;
	private List<Integer> userStatuses;
	private String searchText;
	private Boolean fetchDeleted;

	public TeamFilter() {
		super();
	}

	/**
	 * Takes the id lists as comma-separated values, as they come in query parameters.
	 */
	public TeamFilter(String teamIds, String leadIds, String parentIds, String labelIds, Boolean isActive) {
		super();
		// unitIds, userStatuses, searchText and fetchDeleted are not set by this constructor and
		// stay null until their setters run.
		this.teamIds = StringSplitter.splitToLongList(teamIds);
		this.leadIds = StringSplitter.splitToLongList(leadIds);
		this.parentIds = StringSplitter.splitToLongList(parentIds);
		this.labelIds = StringSplitter.splitToLongList(labelIds);
		this.isActive = isActive;
	}

	public List<Long> getLeadIds() {
		return leadIds;
	}

	public void setLeadIds(List<Long> leadIds) {
		this.leadIds = leadIds;
	}

	public List<Long> getParentIds() {
		return parentIds;
	}

	public void setParentIds(List<Long> parentIds) {
		this.parentIds = parentIds;
	}

	public List<Long> getLabelIds() {
		return labelIds;
	}

	public void setLabelIds(List<Long> labelIds) {
		this.labelIds = labelIds;
	}

	public List<Long> getUnitIds() {
		return unitIds;
	}

	public void setUnitIds(List<Long> unitIds) {
		this.unitIds = unitIds;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public List<Integer> getUserStatuses() {
		return userStatuses;
	}

	public void setUserStatuses(List<Integer> userStatuses) {
		this.userStatuses = userStatuses;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public Boolean getFetchDeleted() {
		return fetchDeleted;
	}

	public void setFetchDeleted(Boolean fetchDeleted) {
		this.fetchDeleted = fetchDeleted;
	}

	public List<Long> getTeamIds() {
		return teamIds;
	}

	/**
	 * Takes team ids, or the teams themselves (their ids are kept).
	 */
	public void setTeamIds(Collection<?> teamIds) {
		// Each element is mapped by its kind. A Team gives getId(), a Number gives its long value,
		// and anything else is parsed from toString(). For example, [team with id 4, 7, "9"]
		// becomes [4, 7, 9]. A non-numeric string throws NumberFormatException, and a null element
		// throws NullPointerException at toString.
		this.teamIds = teamIds == null ? null
				: teamIds.stream().map(t -> t instanceof Team ? ((Team) t).getId()
						: t instanceof Number ? Long.valueOf(((Number) t).longValue()) : Long.valueOf(t.toString()))
						.collect(Collectors.toList());
	}

	/**
	 * Array form of setUserStatuses. Arrays.asList wraps the array rather than copying it, so the
	 * list is fixed-size and later writes to the array show through it.
	 */
	public void setUserStatus(Integer[] userStatus) {
		this.userStatuses = userStatus == null ? null : Arrays.asList(userStatus);
	}

}
