package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.vo.UserVo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter of the users (reviews) of distributions: the distribution (by id dId or object), the
 * filter type (all / my / others / profile tab), statuses, team members, reviewers and assignees
 * (user ids as text), the user whose profile is shown, the start index of the page, and the
 * logged-in user.
 */
@Data
@NoArgsConstructor
public class DistributionUserFilter {
	private Integer dId;
	private Distribution distribution;
	private Integer filterType;
	private List<Integer> statusIds;
	private List<String> teamMembers;
	private List<String> reviewers;
	private List<String> assignTo;
	private Long userProfileId;
	/**
	 * The initializer runs for both constructors, so a filter starts at index 0 unless it is set.
	 */
	private Integer startAt = 0;
	private UserVo loggedIn;

	public DistributionUserFilter(Integer dId, List<Integer> statusIds, List<String> teamMembers,
			List<String> reviewers, List<String> assignTo) {
		this.dId = dId;
		this.statusIds = statusIds;
		this.teamMembers = teamMembers;
		this.reviewers = reviewers;
		this.assignTo = assignTo;
	}

	/**
	 * Hand-written so the bean property stays dId. Lombok matches method names case-insensitively
	 * and so adds no getDId or setDId beside these.
	 */
	public Integer getdId() {
		return dId;
	}

	public void setdId(Integer dId) {
		this.dId = dId;
	}
}
