package com.lantetia.apps.vo.settings;

import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Leave settings: the default visibility of leaves, and whether it is enforced for chosen users
 * and teams. The enforced users and teams are stored as comma separated ids.
 */
@Getter
@Setter
public class LeaveSettingVo {
	private Integer defaultVisibility;
	private Boolean enforceVisibility;
	private List<UserVo> enforcedUsers;
	private List<TeamVo> enforcedTeams;

	/**
	 * Derived for storage only, so kept out of JSON.
	 */
	@JsonIgnore
	public String getEnforcedUsersStr() {
		// A null list gives ""; null users and users without an id are skipped. Example: ids 4,
		// null, 9 give "4,9".
		return enforcedUsers == null ? "" : enforcedUsers.stream().filter(Objects::nonNull).map(UserVo::getId)
				.filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
	}

	@JsonIgnore
	public String getEnforcedTeamsStr() {
		return enforcedTeams == null ? "" : enforcedTeams.stream().filter(Objects::nonNull).map(TeamVo::getId)
				.filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
	}
}
