/*
 * Defines the team entity: column name constants and accessors for the team's company, hierarchy,
 * lead, label, unit, logo, members and Jira groups. It also holds counts, edit, delete and
 * add-to-unit flags, unit and sync markers, and the fields a team tree uses when a user appears as
 * a node. The history snapshot keeps only id and name, each added only when set. No default method
 * reads the other fields, so each one holds whatever its setter was given.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.TeamVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Set;

/**
 * Team (table up_teams). Jackson deserializes this interface as TeamVo. Team pickers also list
 * users as team nodes; such a node answers isUser() with true and carries the user's key, account
 * id, status and designation.
 */
@JsonDeserialize(as = TeamVo.class)
public interface Team extends Auditable {

	public final static String ENTITY_NAME = "up_teams";

	/**
	 * Column names; ID and NAME double as the keys of the history snapshot.
	 */
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String DESCRIPTION = "description";
	public final static String PARENT_ID = "parent_id";
	public final static String LEAD_ID = "lead_id";
	public final static String LABEL_ID = "label_id";
	public final static String UNIT_ID = "unit_id";
	public final static String DELETED = "deleted";
	public final static String IS_ACTIVE = "is_active";
	public final static String JIRA_GROUPS = "jira_groups";
	public final static String EXTERNAL_ID = "external_id";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getName();
	public void setName(String name);

	public String getDescription();
	public void setDescription(String description);

	public String getExternalId();
	public void setExternalId(String externalId);

	/**
	 * Parent and children together form the team hierarchy; each is stored as set, and nothing
	 * here keeps the two sides consistent.
	 */
	public Team getParent();
	public void setParent(Team parent);

	public User getLead();
	public void setLead(User lead);

	public Label getLabel();
	public void setLabel(Label label);

	public Unit getUnit();
	public void setUnit(Unit unit);

	public String getLogoKey();
	public void setLogoKey(String logoKey);

	public String getLogoUrl();
	public void setLogoUrl(String logoUrl);

	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);

	public Boolean getIsActive();
	public void setIsActive(Boolean isActive);

	/** Comma separated names of the Jira groups whose members the team follows. */
	public String getJiraGroups();
	public void setJiraGroups(String jiraGroups);

	public Set<User> getUsers();
	public void setUsers(Set<User> users);

	public List<Team> getChildren();
	public void setChildren(List<Team> children);

	/**
	 * The user and child counts are stored values, not computed from getUsers or getChildren, so
	 * they can differ from the sizes of those collections.
	 */
	public long getUserCount();
	public void setUserCount(long userCount);

	public long getChildCount();
	public void setChildCount(long childCount);

	public Boolean getCanEdit();
	public void setCanEdit(Boolean canEdit);

	public Boolean getCanDelete();
	public void setCanDelete(Boolean canDelete);

	public Boolean getCanAddToUnit();
	public void setCanAddToUnit(Boolean canAddToUnit);

	public Boolean getIsUnit();
	public void setIsUnit(Boolean isUnit);

	public Boolean getIsSyncInProcess();
	public void setIsSyncInProcess(Boolean isSyncInProcess);

	/** True for a user node in a team picker. */
	public boolean isUser();
	/**
	 * The boolean property is named user, so its getter is isUser and its setter setUser,
	 * following the JavaBeans rule for boolean properties.
	 */
	public void setUser(boolean user);

	public String getKey();
	public void setKey(String key);

	public String getAccountId();
	public void setAccountId(String accountId);

	public Integer getUserStatus();
	public void setUserStatus(Integer userStatus);

	public Designation getDesignation();
	public void setDesignation(Designation designation);

	/**
	 * History keeps id and name.
	 */
	@Override
	default JsonObject toJsonForHistory() {
		JsonObject jsonObj = new JsonObject();
		// Lead, label, unit and parent are left out; a team with id 12 and name Platform gives
		// {"id":12,"name":"Platform"}, and with both null the object is empty.
		if (getId() != null) {
			jsonObj.add(ID, new JsonPrimitive(getId()));
		}
		if (getName() != null) {
			jsonObj.add(NAME, new JsonPrimitive(getName()));
		}
		return jsonObj;
	}
}
