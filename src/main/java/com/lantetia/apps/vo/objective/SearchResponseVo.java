package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.UserSettings;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of an OKR search with the columns to show, the custom fields those columns refer to and
 * the user's list settings.
 */
public class SearchResponseVo {

	/**
	 * A Spring Data page: the objectives of this page plus the total count and the page's number
	 * and size.
	 */
	private Page<Objective> page;
	private List<String> columns;
	private List<CustomField> customFields;
	private UserSettings userSettings;
	private List<Team> teams;

	public SearchResponseVo() {
		super();
	}

	/**
	 * Leaves customFields, userSettings and teams null; they are set separately when needed.
	 */
	public SearchResponseVo(Page<Objective> page, List<String> columns) {
		super();
		this.page = page;
		this.columns = columns;
	}

	public Page<Objective> getPage() {
		return page;
	}

	public void setPage(Page<Objective> page) {
		this.page = page;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	}

	/**
	 * The logged-in user's teams, for the team OKR summary.
	 */
	public List<Team> getTeams() {
		return teams;
	}

	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}
}
