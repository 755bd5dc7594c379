/*
 * Maps team rows into TeamVo objects through two pairings of column list and reader. getFields
 * pairs with build for the full join of parent team, label, lead user and unit, and
 * getTeamAndLabelFields pairs with buildWithTeamFields for the team plus its label only. Each
 * reader takes columns strictly by position, so each list must be selected in its own order.
 * TEAM_FIELDS holds the six team columns that both lists start with.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TeamBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();
	/**
	 * Shared prefix of both column lists; getTeamAndLabelFields copies it so the static lists are
	 * not modified.
	 */
	private static final List<String> TEAM_FIELDS = new ArrayList<String>();

	static {

		TEAM_FIELDS.add("t." + "id".toUpperCase());
		TEAM_FIELDS.add("t." + "name".toUpperCase());
		TEAM_FIELDS.add("t." + "deleted".toUpperCase());
		TEAM_FIELDS.add("t." + "is_active".toUpperCase());
		TEAM_FIELDS.add("t." + "description".toUpperCase());
		TEAM_FIELDS.add("t." + "jira_groups".toUpperCase());
		FIELDS.addAll(TEAM_FIELDS);

		// Positions in the full list: 1-6 team, 7-8 parent, 9-10 label, 11-15 lead user, 16-17
		// unit, seventeen in all.
		FIELDS.add("pt." + "id".toUpperCase() + " AS PT_ID");
		FIELDS.add("pt." + "name".toUpperCase() + " AS PT_NAME");
		FIELDS.add("l." + "id".toUpperCase() + " AS LABEL_ID");
		FIELDS.add("l." + "name".toUpperCase() + " AS LABEL_NAME");
		FIELDS.add("u." + "id".toUpperCase() + " AS USER_ID");
		FIELDS.add("u." + "key".toUpperCase());
		FIELDS.add("u." + "username".toUpperCase());
		FIELDS.add("u." + "display_name".toUpperCase());
		FIELDS.add("u." + "status".toUpperCase() + " AS USER_STATUS");

		FIELDS.add("ut." + "id".toUpperCase() + " AS UNIT_ID");
		FIELDS.add("ut." + "name".toUpperCase() + " AS UNIT_NAME");

	}

	private TeamBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static List<String> getTeamAndLabelFields() {
		List<String> fields = new ArrayList<String>(TEAM_FIELDS);
		fields.add("l." + "id".toUpperCase() + " AS LABEL_ID");
		fields.add("l." + "name".toUpperCase() + " AS LABEL_NAME");
		return fields;
	}

	public static Team build(ResultSet rs) throws SQLException {
		int index = 0;
		Long id = rs.getLong(++index);
		String name = rs.getString(++index);
		Boolean deleted = rs.getBoolean(++index);
		Boolean isActive = rs.getBoolean(++index);
		String description = rs.getString(++index);
		String jiraGroups = rs.getString(++index);

		// Each optional joined group is read as an id followed by fixed-width data; when the id is
		// NULL, the rest of that group is skipped so the next group still starts at its fixed
		// position.
		Long parentId = rs.getLong(++index);
		TeamVo parentTeamVo = null;
		if (!rs.wasNull()) {
			String pname = rs.getString(++index);
			parentTeamVo = new TeamVo(parentId, pname);
		} else {
			// Skips PT_NAME: with no parent, index moves from 7 to 8, so the label id is read at
			// 9.
			index++;
		}

		Long labelId = rs.getLong(++index);
		LabelVo labelVo = null;
		if (!rs.wasNull()) {
			String lname = rs.getString(++index);
			labelVo = new LabelVo(labelId, lname);
		} else {
			index++;
		}

		Long leadId = rs.getLong(++index);
		UserVo leadVo = null;
		if (!rs.wasNull()) {
			String key = rs.getString(++index);
			String username = rs.getString(++index);
			String displayName = rs.getString(++index);
			Integer userStatus = rs.getInt(++index);

			leadVo = new UserVo(leadId, null, key, key, username, displayName);
			leadVo.setStatus(userStatus);
		} else {
			// Skips KEY, USERNAME, DISPLAY_NAME and USER_STATUS, moving index from 11 to 15 so
			// UNIT_ID is read at 16.
			index += 4;
		}

		// The unit is the last group, so no skip is needed when UNIT_ID is NULL.
		Long unitId = rs.getLong(++index);
		Unit unit = null;
		if (!rs.wasNull()) {
			String uname = rs.getString(++index);
			unit = new UnitVo(unitId, null, uname);
		}

		TeamVo teamVo = new TeamVo(null, id, name, description, parentTeamVo, leadVo, labelVo, deleted,
				isActive);
		teamVo.setJiraGroups(jiraGroups);
		teamVo.setUnit(unit);
		return teamVo;
	}

	public static Team buildWithTeamFields(ResultSet rs) throws SQLException {
		int index = 0;
		Long id = rs.getLong(++index);
		String name = rs.getString(++index);
		Boolean deleted = rs.getBoolean(++index);
		Boolean isActive = rs.getBoolean(++index);
		String description = rs.getString(++index);
		String jiraGroups = rs.getString(++index);

		// Columns 7 and 8 are the LABEL_ID and LABEL_NAME that getTeamAndLabelFields appends.
		Long labelId = rs.getLong(++index);
		String labelName = rs.getString(++index);
		LabelVo label = new LabelVo(labelId, labelName);

		TeamVo teamVo = new TeamVo(null, id, name, description, null, null, label, deleted, isActive);
		teamVo.setJiraGroups(jiraGroups);
		return teamVo;
	}
}
