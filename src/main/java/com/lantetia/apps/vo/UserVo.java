/*
 * Holds a directory user as a plain value object that implements User, so it can stand in wherever
 * a User is expected and can be built from any other User through populate. The constructors fill
 * the identity fields, and the longest one also fills the audit fields, a single role and the
 * teams; every other field is set through setters. Sets and lists are kept as given, so a VO built
 * by populate shares its collections with the source. Equality and hashing look at the id first
 * and fall back to the key only when neither side has an id.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.directory.AvatarVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Value-object form of a directory User. Two users are equal when they have the same id (or, with
 * no ids, the same key), so sets of users built from different sources match on the person.
 * JSON output goes through UserSerializer.
 */
@JsonSerialize(using = UserSerializer.class)
public class UserVo extends AuditableVo implements User {

	private static final long serialVersionUID = -6004593393871392451L;

	private Long id;
	private Long companyId;
	private String key;
	private String accountId;
	private String username;
	private String displayName;
	private String email;
	private String firstName;
	private String lastName;
	private Integer status;
	private String timeZone;
	private String locale;
	private String externalId;
	private AvatarVo avatarUrls;
	private String profileUrl;
	private List<User> directReports;
	private List<String> associationNames;
	private List<SelectedAttributesVo> selectedAttributes;
	private List<String> groupNames;
	private Date jiraInfoModified;
	private Boolean isTeamLead;
	private Boolean isSlackMapped;
	/**
	 * The edit flags start as FALSE rather than null, so a new VO reports no edit rights until a
	 * caller sets them. populate overwrites them with the source's values, nulls included.
	 */
	private Boolean canEdit = Boolean.FALSE;
	private Boolean canEditRole = Boolean.FALSE;
	private Boolean showEditButton = Boolean.FALSE;
	private String policyName;
	private String workWeekName;
	private String holidaySchemeName;
	private Long leavePolicyId;
	private Long holidaySchemeId;
	private Long workWeekSchemeId;
	private List<ProfileAttributeSectionVo> profileAttributeSections;
	private Designation designation;
	private User manager;
	private Set<Team> teams;
	private Set<? extends Role> roles;
	private UserLoginVo userLogin;

	public UserVo() {
		super();
	}

	public UserVo(Long id) {
		super();
		this.id = id;
	}

	/**
	 * A new user not yet stored: no id.
	 */
	public UserVo(Long companyId, String key, String accountId, String username, String displayName) {
		// Passes null as the id to the six-argument constructor, so hashCode and equals fall back
		// to the key until setId is called.
		this(null, companyId, key, accountId, username, displayName);
	}

	public UserVo(Long id, Long companyId, String key, String accountId, String username, String displayName) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.key = key;
		this.accountId = accountId;
		this.username = username;
		this.displayName = displayName;
	}

	/**
	 * A stored user with its audit fields; a role given here becomes the user's only role.
	 */
	public UserVo(Long id, Long companyId, String key, String accountId, String username, String displayName,
			Integer status, DesignationVo designation, UserVo manager, RoleVo role, Set<TeamVo> teams,
			String timeZone, String externalId, String createdBy, Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.companyId = companyId;
		this.key = key;
		this.accountId = accountId;
		this.username = username;
		this.displayName = displayName;
		this.status = status;
		this.designation = designation;
		this.manager = manager;
		// A role is applied only when it is non-null, so with no role the roles field stays null.
		// setRole(null) would instead leave an empty set.
		if (role != null) {
			setRole(role);
		}
		// The teams are set even when null, and the set passed in is held directly, so later
		// changes to that set show up in this user.
		setTeams(teams);
		this.timeZone = timeZone;
		this.externalId = externalId;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public AvatarVo getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(AvatarVo avatarUrls) {
		this.avatarUrls = avatarUrls;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public List<User> getDirectReports() {
		return directReports;
	}

	public void setDirectReports(List<User> directReports) {
		this.directReports = directReports;
	}

	public List<String> getAssociationNames() {
		return associationNames;
	}

	public void setAssociationNames(List<String> associationNames) {
		this.associationNames = associationNames;
	}

	public List<SelectedAttributesVo> getSelectedAttributes() {
		return selectedAttributes;
	}

	public void setSelectedAttributes(List<SelectedAttributesVo> selectedAttributes) {
		this.selectedAttributes = selectedAttributes;
	}

	public List<String> getGroupNames() {
		return groupNames;
	}

	public void setGroupNames(List<String> groupNames) {
		this.groupNames = groupNames;
	}

	public Date getJiraInfoModified() {
		return jiraInfoModified;
	}

	public void setJiraInfoModified(Date jiraInfoModified) {
		this.jiraInfoModified = jiraInfoModified;
	}

	public Boolean getIsTeamLead() {
		return isTeamLead;
	}

	public void setIsTeamLead(Boolean isTeamLead) {
		this.isTeamLead = isTeamLead;
	}

	public Boolean getIsSlackMapped() {
		return isSlackMapped;
	}

	public void setIsSlackMapped(Boolean isSlackMapped) {
		this.isSlackMapped = isSlackMapped;
	}

	public Boolean getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(Boolean canEdit) {
		this.canEdit = canEdit;
	}

	public Boolean getCanEditRole() {
		return canEditRole;
	}

	public void setCanEditRole(Boolean canEditRole) {
		this.canEditRole = canEditRole;
	}

	public Boolean getShowEditButton() {
		return showEditButton;
	}

	public void setShowEditButton(Boolean showEditButton) {
		this.showEditButton = showEditButton;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getWorkWeekName() {
		return workWeekName;
	}

	public void setWorkWeekName(String workWeekName) {
		this.workWeekName = workWeekName;
	}

	public String getHolidaySchemeName() {
		return holidaySchemeName;
	}

	public void setHolidaySchemeName(String holidaySchemeName) {
		this.holidaySchemeName = holidaySchemeName;
	}

	public Long getLeavePolicyId() {
		return leavePolicyId;
	}

	public void setLeavePolicyId(Long leavePolicyId) {
		this.leavePolicyId = leavePolicyId;
	}

	public Long getHolidaySchemeId() {
		return holidaySchemeId;
	}

	public void setHolidaySchemeId(Long holidaySchemeId) {
		this.holidaySchemeId = holidaySchemeId;
	}

	public Long getWorkWeekSchemeId() {
		return workWeekSchemeId;
	}

	public void setWorkWeekSchemeId(Long workWeekSchemeId) {
		this.workWeekSchemeId = workWeekSchemeId;
	}

	public List<ProfileAttributeSectionVo> getProfileAttributeSections() {
		return profileAttributeSections;
	}

	public void setProfileAttributeSections(List<ProfileAttributeSectionVo> profileAttributeSections) {
		this.profileAttributeSections = profileAttributeSections;
	}

	@Override
	public Designation getDesignation() {
		return designation;
	}

	@Override
	public void setDesignation(Designation designation) {
		this.designation = designation;
	}

	@Override
	public User getManager() {
		return manager;
	}

	@Override
	public void setManager(User manager) {
		this.manager = manager;
	}

	@Override
	public Set<Team> getTeams() {
		return teams;
	}

	/**
	 * Keeps the given set itself (not a copy).
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setTeams(Set<? extends Team> teams) {
		// The cast only relabels the element type. addTeam later adds TeamVo items to this same
		// set, so the caller's set must be modifiable.
		this.teams = (Set<Team>) teams;
	}

	/**
	 * Adds a team to the user's teams, starting a new set when the user has none.
	 */
	public void addTeam(TeamVo team) {
		// HashSet decides duplicates by the team's equals and hashCode, so adding an equal team a
		// second time leaves the set unchanged.
		if (teams == null) {
			teams = new HashSet<>();
		}
		teams.add(team);
	}

	@Override
	public Set<? extends Role> getRoles() {
		return roles;
	}

	@Override
	public void setRoles(Set<? extends Role> roles) {
		this.roles = roles;
	}

	/**
	 * Makes the given role the user's only role; getRole() reads it back.
	 */
	public void setRole(Role role) {
		// Each call builds a new set that replaces whatever roles held. For example, a user with
		// roles {A, B} given setRole(C) ends with {C}, and setRole(null) ends with an empty set,
		// not null.
		Set<Role> roleSet = new HashSet<>();
		if (role != null) {
			roleSet.add(role);
		}
		this.roles = roleSet;
	}

	@Override
	public UserLoginVo getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(UserLoginVo userLogin) {
		this.userLogin = userLogin;
	}

	/**
	 * A copy of the given user (its sets and lists are shared, not copied); null gives null.
	 */
	public static UserVo populate(User user) {
		if (user == null) {
			return null;
		}
		// The audit fields are copied first through the AuditableVo setters, then the identity and
		// profile fields. Every collection is assigned by reference.
		UserVo vo = new UserVo();
		vo.setCreatedBy(user.getCreatedBy());
		vo.setCreated(user.getCreated());
		vo.setModifiedBy(user.getModifiedBy());
		vo.setModified(user.getModified());
		vo.setId(user.getId());
		vo.setCompanyId(user.getCompanyId());
		vo.setKey(user.getKey());
		vo.setAccountId(user.getAccountId());
		vo.setUsername(user.getUsername());
		vo.setDisplayName(user.getDisplayName());
		vo.setEmail(user.getEmail());
		vo.setFirstName(user.getFirstName());
		vo.setLastName(user.getLastName());
		vo.setStatus(user.getStatus());
		vo.setDesignation(user.getDesignation());
		vo.setManager(user.getManager());
		vo.setTeams(user.getTeams());
		vo.setRoles(user.getRoles());
		vo.setTimeZone(user.getTimeZone());
		vo.setLocale(user.getLocale());
		vo.setExternalId(user.getExternalId());
		vo.setAvatarUrls(user.getAvatarUrls());
		vo.setProfileUrl(user.getProfileUrl());
		// The login is copied only when it is already a UserLoginVo. Any other login type leaves
		// the field null, because the setter accepts only that class.
		if (user.getUserLogin() instanceof UserLoginVo) {
			vo.setUserLogin((UserLoginVo) user.getUserLogin());
		}
		vo.setDirectReports(user.getDirectReports());
		vo.setAssociationNames(user.getAssociationNames());
		vo.setSelectedAttributes(user.getSelectedAttributes());
		vo.setGroupNames(user.getGroupNames());
		vo.setJiraInfoModified(user.getJiraInfoModified());
		vo.setIsTeamLead(user.getIsTeamLead());
		vo.setIsSlackMapped(user.getIsSlackMapped());
		vo.setCanEdit(user.getCanEdit());
		vo.setCanEditRole(user.getCanEditRole());
		vo.setShowEditButton(user.getShowEditButton());
		vo.setPolicyName(user.getPolicyName());
		vo.setWorkWeekName(user.getWorkWeekName());
		vo.setHolidaySchemeName(user.getHolidaySchemeName());
		// These four fields are read only from another UserVo; for any other User they stay null
		// on the copy.
		if (user instanceof UserVo) {
			UserVo other = (UserVo) user;
			vo.setLeavePolicyId(other.getLeavePolicyId());
			vo.setHolidaySchemeId(other.getHolidaySchemeId());
			vo.setWorkWeekSchemeId(other.getWorkWeekSchemeId());
			vo.setProfileAttributeSections(other.getProfileAttributeSections());
		}
		return vo;
	}

	/**
	 * The user that stands for the app itself, as actor of what no person did (key and name
	 * "System", no id).
	 */
	public static UserVo getSystemUser() {
		// Each call builds a new instance, but its id is null, so any two system users are equal
		// through their shared key "System".
		return new UserVo(null, "System", "", "System", "System");
	}

	@Override
	public int hashCode() {
		// Mirrors equals. With id 7 the hash is Long.hashCode(7) = 7; with no id it is the key's
		// hash, or 0 when the key is null too.
		return id != null ? id.hashCode() : Objects.hashCode(key);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any User implementation is accepted, not only UserVo, so from this side an entity and
		// its VO with the same id compare equal.
		if (!(obj instanceof User))
			return false;
		User other = (User) obj;
		// Once either side has an id, the ids alone decide: id 5 against id 5 is equal whatever
		// the keys are, and id 5 against null is unequal. Keys are compared only when both ids are
		// null, and two null keys count as equal.
		if (id != null || other.getId() != null) {
			return Objects.equals(id, other.getId());
		}
		return Objects.equals(key, other.getKey());
	}

	@Override
	public String toString() {
		return "UserVo [id=" + id + ", key=" + key + ", displayName=" + displayName + "]";
	}
}
