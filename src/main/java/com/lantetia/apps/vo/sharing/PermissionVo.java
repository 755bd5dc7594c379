package com.lantetia.apps.vo.sharing;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

/**
 * Who a view or dashboard is shared with: a shared-with option (owner, all users, selected users
 * ...) and, for selected sharing, the teams and users.
 */
public class PermissionVo {

	private Integer sharedWith;

	/**
	 * Null until set. The setter stores the caller's set itself, so later changes to that set show
	 * here.
	 */
	private Set<TeamVo> sharedTeams;

	private Set<UserVo> sharedUsers;

	public PermissionVo() {
		super();
	}

	public PermissionVo(Integer sharedWith) {
		super();
		this.sharedWith = sharedWith;
	}

	public Integer getSharedWith() {
		return sharedWith;
	}

	public void setSharedWith(Integer sharedWith) {
		this.sharedWith = sharedWith;
	}

	public Set<TeamVo> getSharedTeams() {
		return sharedTeams;
	}

	/**
	 * Unchecked cast: the set is kept as passed and must hold TeamVo elements.
	 */
	@SuppressWarnings("unchecked")
	@JsonDeserialize(contentAs = TeamVo.class)
	public void setSharedTeams(Set<? extends Team> sharedTeams) {
		// With contentAs, Jackson builds TeamVo elements, so a set read from JSON meets this
		// cast's rule.
		this.sharedTeams = (Set<TeamVo>) sharedTeams;
	}

	public Set<UserVo> getSharedUsers() {
		return sharedUsers;
	}

	/**
	 * Unchecked cast: the set is kept as passed and must hold UserVo elements.
	 */
	@SuppressWarnings("unchecked")
	@JsonDeserialize(contentAs = UserVo.class)
	public void setSharedUsers(Set<? extends User> sharedUsers) {
		// With contentAs, Jackson builds UserVo elements, so a set read from JSON meets this
		// cast's rule.
		this.sharedUsers = (Set<UserVo>) sharedUsers;
	}
}
