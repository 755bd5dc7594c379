/*
 * Carries a team between persistence, the team tree and JSON, and implements Team so other code
 * can treat it like the entity. populate copies any Team field by field. The parent, lead and
 * label setters convert incoming Team, User and Label objects into TeamVo, UserVo and LabelVo,
 * matching the field types. Fields marked HistoryAudited are the ones named for change history,
 * and the JsonIgnore on the oldState accessors keeps that field out of JSON.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.TeamSerializer;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Value-object form of a Team. In the team tree a TeamVo may also stand for a unit (isUnit) or
 * for a member user (isUser, with the user's key, account id, status and designation). The
 * uploaded logo comes in as file (encoded content) and fileName. JSON output goes through
 * TeamSerializer.
 */
@JsonSerialize(using = TeamSerializer.class)
public class TeamVo extends AuditableVo implements Team {

	/**
	 * Fixed so that serialized instances stay readable as the class changes. Changing it breaks
	 * reading forms serialized earlier.
	 */
	private static final long serialVersionUID = 3263163385683785712L;

	private Long id;
	private Long companyId;
	/**
	 * Only this annotation sets logOnDelete = true; the other audited fields leave it at its
	 * default.
	 */
	@HistoryAudited(name = "name", logOnDelete = true)
	private String name;
	@HistoryAudited(name = "description")
	private String description;
	@HistoryAudited(name = "externalId")
	private String externalId;
	private String logoKey;
	private String logoUrl;
	private Boolean deleted;
	@HistoryAudited(name = "isActive")
	private Boolean isActive;
	@HistoryAudited(name = "jiraGroups")
	private String jiraGroups;
	/**
	 * Not audited and not copied by populate; it is filled only through its setter.
	 */
	private String oldJiraGroups;
	private Set<User> users;
	private List<Team> children;
	/**
	 * These are primitives, so a team whose counts were never set reports 0 rather than null.
	 */
	private long userCount;
	private long childCount;
	/**
	 * These flags start FALSE, so a new TeamVo grants nothing until they are set. populate
	 * overwrites them with the source team's values.
	 */
	private Boolean canEdit = Boolean.FALSE;
	private Boolean canDelete = Boolean.FALSE;
	private Boolean canAddToUnit = Boolean.FALSE;
	private Boolean isUnit = Boolean.FALSE;
	private Boolean isSyncInProcess;
	/**
	 * A primitive flag that tells a member-user node from a team. Because equals and hashCode
	 * include it, a user node with id 12 never equals a team with id 12.
	 */
	private boolean user;
	private String key;
	private String accountId;
	private Integer userStatus;
	private Designation designation;
	/**
	 * Uploaded logo content and its file name. populate copies neither, so a copy lacks both.
	 */
	private String file;
	private String fileName;
	@HistoryAudited(name = "parent")
	private TeamVo parent;
	private UserVo lead;
	@HistoryAudited(name = "label")
	private LabelVo label;
	private Unit unit;
	private Auditable oldState;

	public TeamVo() {
		super();
	}

	public TeamVo(Long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public TeamVo(Long companyId, Long id, String name, String description, Boolean deleted, Boolean isActive) {
		super();
		this.companyId = companyId;
		this.id = id;
		this.name = name;
		this.description = description;
		this.deleted = deleted;
		this.isActive = isActive;
	}

	public TeamVo(Long companyId, Long id, String name, String description, TeamVo parent, UserVo lead,
			LabelVo label, Boolean deleted, Boolean isActive) {
		// Passes the scalar fields to the six-argument constructor, then stores parent, lead and
		// label exactly as given, skipping the conversion their setters perform.
		this(companyId, id, name, description, deleted, isActive);
		this.parent = parent;
		this.lead = lead;
		this.label = label;
	}




























	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getLogoKey() {
		return logoKey;
	}

	public void setLogoKey(String logoKey) {
		this.logoKey = logoKey;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public String getJiraGroups() {
		return jiraGroups;
	}

	public void setJiraGroups(String jiraGroups) {
		this.jiraGroups = jiraGroups;
	}

	public String getOldJiraGroups() {
		return oldJiraGroups;
	}

	public void setOldJiraGroups(String oldJiraGroups) {
		this.oldJiraGroups = oldJiraGroups;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	public List<Team> getChildren() {
		return children;
	}

	public void setChildren(List<Team> children) {
		this.children = children;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	public long getChildCount() {
		return childCount;
	}

	public void setChildCount(long childCount) {
		this.childCount = childCount;
	}

	public Boolean getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(Boolean canEdit) {
		this.canEdit = canEdit;
	}

	public Boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Boolean getCanAddToUnit() {
		return canAddToUnit;
	}

	public void setCanAddToUnit(Boolean canAddToUnit) {
		this.canAddToUnit = canAddToUnit;
	}

	public Boolean getIsUnit() {
		return isUnit;
	}

	public void setIsUnit(Boolean isUnit) {
		this.isUnit = isUnit;
	}

	public Boolean getIsSyncInProcess() {
		return isSyncInProcess;
	}

	public void setIsSyncInProcess(Boolean isSyncInProcess) {
		this.isSyncInProcess = isSyncInProcess;
	}

	public boolean isUser() {
		return user;
	}

	public void setUser(boolean user) {
		this.user = user;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Integer getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(Integer userStatus) {
		this.userStatus = userStatus;
	}

	public Designation getDesignation() {
		return designation;
	}

	public void setDesignation(Designation designation) {
		this.designation = designation;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public TeamVo getParent() {
		return parent;
	}

	@Override
	public void setParent(Team parent) {
		// A TeamVo is kept as the same object. Any other Team goes through populate, which calls
		// this setter again for that team's parent. Conversion therefore walks up the parent chain
		// until it reaches a TeamVo or null, creating one new TeamVo per converted ancestor.
		this.parent = parent instanceof TeamVo ? (TeamVo) parent : populate(parent);
	}

	@Override
	public UserVo getLead() {
		return lead;
	}

	@Override
	public void setLead(User lead) {
		// Same pattern as the parent: a UserVo is kept as the same object, and any other User is
		// converted by UserVo.populate.
		this.lead = lead instanceof UserVo ? (UserVo) lead : UserVo.populate(lead);
	}

	/**
	 * Sets the lead as given, without a copy.
	 */
	public void setLeadFromVo(UserVo lead) {
		this.lead = lead;
	}

	@Override
	public LabelVo getLabel() {
		return label;
	}

	@Override
	public void setLabel(Label label) {
		// A LabelVo is kept as is. Other labels are copied by LabelVo.populate, which returns null
		// for null.
		this.label = label instanceof LabelVo ? (LabelVo) label : LabelVo.populate(label);
	}

	@Override
	public Unit getUnit() {
		return unit;
	}

	@Override
	public void setUnit(Unit unit) {
		// Stored as given. Unlike parent, lead and label, the unit is not converted into a value
		// object.
		this.unit = unit;
	}

	@Override
	@JsonIgnore
	public Auditable getOldState() {
		return oldState;
	}

	@Override
	@JsonIgnore
	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	/**
	 * A copy of the given team (users and children shared, not copied); null gives null.
	 */
	public static TeamVo populate(Team team) {
		if (team == null) {
			return null;
		}
		TeamVo vo = new TeamVo(team.getCompanyId(), team.getId(), team.getName(), team.getDescription(),
				team.getDeleted(), team.getIsActive());
		// Audit fields are set one by one because the constructor used above accepts none of them.
		vo.setCreatedBy(team.getCreatedBy());
		vo.setCreated(team.getCreated());
		vo.setModifiedBy(team.getModifiedBy());
		vo.setModified(team.getModified());
		vo.setExternalId(team.getExternalId());
		// These setters convert parent, lead and label into value objects, so the copy does not
		// keep the source's own entity objects for them.
		vo.setParent(team.getParent());
		vo.setLead(team.getLead());
		vo.setLabel(team.getLabel());
		vo.setUnit(team.getUnit());
		vo.setLogoKey(team.getLogoKey());
		vo.setLogoUrl(team.getLogoUrl());
		vo.setJiraGroups(team.getJiraGroups());
		vo.setUsers(team.getUsers());
		vo.setChildren(team.getChildren());
		vo.setUserCount(team.getUserCount());
		vo.setChildCount(team.getChildCount());
		vo.setCanEdit(team.getCanEdit());
		vo.setCanDelete(team.getCanDelete());
		vo.setCanAddToUnit(team.getCanAddToUnit());
		vo.setIsUnit(team.getIsUnit());
		vo.setIsSyncInProcess(team.getIsSyncInProcess());
		// The user flag, key, accountId, userStatus and designation hold a member-user node's
		// data. Copying them lets a copied user node keep both its identity and its equality.
		vo.setUser(team.isUser());
		vo.setKey(team.getKey());
		vo.setAccountId(team.getAccountId());
		vo.setUserStatus(team.getUserStatus());
		vo.setDesignation(team.getDesignation());
		return vo;
	}

	/**
	 * Teams are equal when they have the same id and the same user/team kind (a member node may
	 * carry a user id).
	 */
	@Override
	public int hashCode() {
		return Objects.hash(id, user);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Team))
			return false;
		Team other = (Team) obj;
		// When both ids are null, equality falls back to name and kind. For example, two unsaved
		// teams named "Ops" that are both non-user nodes are equal. hashCode still agrees, since
		// it sees the same null id and the same user flag.
		if (id == null && other.getId() == null) {
			return Objects.equals(name, other.getName()) && user == other.isUser();
		}
		// If only one of the two ids is null, Objects.equals returns false and the teams are
		// unequal.
		return Objects.equals(id, other.getId()) && user == other.isUser();
	}

	@Override
	public String toString() {
		// Prints only id and name, so a logged TeamVo shows nothing of its parent, lead or users.
		return "TeamVo [id=" + id + ", name=" + name + "]";
	}
}
