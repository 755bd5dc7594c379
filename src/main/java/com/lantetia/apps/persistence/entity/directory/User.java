package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.AvatarVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Directory user (table up_users). Jackson deserializes this interface as UserVo. The role checks
 * below read the user's first role, by the default role names NO_ACCESS, USER, HR_ADMIN and
 * SUPER_ADMIN.
 */
@JsonDeserialize(as = UserVo.class)
public interface User extends Auditable {

	public final static String ENTITY_NAME = "up_users";

	public final static String ID = "id";
	public final static String KEY = "key";
	public final static String USERNAME = "username";
	public final static String DISPLAY_NAME = "display_name";
	public final static String STATUS = "status";

	/** User status values, stored in the status column. */
	public final static Integer ACTIVE = 1;
	public final static Integer DELETED = 2;
	public final static Integer INACTIVE = 3;
	public final static Integer EMAIL_NOT_VERIFIED = 4;

	/**
	 * hasRole compares these case-sensitively with the name of the first role.
	 */
	public final static String ROLE_NO_ACCESS = "NO_ACCESS";
	public final static String ROLE_USER = "USER";
	public final static String ROLE_HR_ADMIN = "HR_ADMIN";
	public final static String ROLE_SUPER_ADMIN = "SUPER_ADMIN";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getKey();
	public void setKey(String key);

	public String getAccountId();
	public void setAccountId(String accountId);

	public String getUsername();
	public void setUsername(String username);

	public String getDisplayName();
	public void setDisplayName(String displayName);

	public String getEmail();
	public void setEmail(String email);

	public String getFirstName();
	public void setFirstName(String firstName);

	public String getLastName();
	public void setLastName(String lastName);

	public Integer getStatus();
	public void setStatus(Integer status);

	public Designation getDesignation();
	public void setDesignation(Designation designation);

	public User getManager();
	public void setManager(User manager);

	/** The user's teams; the setter takes any set of teams. */
	public Set<Team> getTeams();
	public void setTeams(Set<? extends Team> teams);

	public Set<? extends Role> getRoles();
	public void setRoles(Set<? extends Role> roles);

	public String getTimeZone();
	public void setTimeZone(String timeZone);

	public String getLocale();
	public void setLocale(String locale);

	public String getExternalId();
	public void setExternalId(String externalId);

	public AvatarVo getAvatarUrls();
	public void setAvatarUrls(AvatarVo avatarUrls);

	public String getProfileUrl();
	public void setProfileUrl(String profileUrl);

	/**
	 * No setter is declared for the login.
	 */
	public UserLogin getUserLogin();

	public List<User> getDirectReports();
	public void setDirectReports(List<User> directReports);

	public List<String> getAssociationNames();
	public void setAssociationNames(List<String> associationNames);

	public List<SelectedAttributesVo> getSelectedAttributes();
	public void setSelectedAttributes(List<SelectedAttributesVo> selectedAttributes);

	/** Jira groups of the user, filled from the host. */
	public List<String> getGroupNames();
	public void setGroupNames(List<String> groupNames);

	/** When the name, email and groups were last read from the host. */
	public Date getJiraInfoModified();
	public void setJiraInfoModified(Date jiraInfoModified);

	public Boolean getIsTeamLead();
	public void setIsTeamLead(Boolean isTeamLead);

	public Boolean getIsSlackMapped();
	public void setIsSlackMapped(Boolean isSlackMapped);

	public Boolean getCanEdit();
	public void setCanEdit(Boolean canEdit);

	public Boolean getCanEditRole();
	public void setCanEditRole(Boolean canEditRole);

	public Boolean getShowEditButton();
	public void setShowEditButton(Boolean showEditButton);

	public String getPolicyName();
	public void setPolicyName(String policyName);

	public String getWorkWeekName();
	public void setWorkWeekName(String workWeekName);

	public String getHolidaySchemeName();
	public void setHolidaySchemeName(String holidaySchemeName);

	@JsonIgnore
	default Boolean isSlackMapped() {
		// Returns the boxed value, so it may be null, and unboxing it in a condition throws
		// NullPointerException.
		return getIsSlackMapped();
	}

	/**
	 * The user's role: the first of its roles, or null when it has none.
	 */
	default Role getRole() {
		Set<? extends Role> roles = getRoles();
		// findFirst on a Set has no fixed order for sets such as HashSet. With several roles,
		// which one is picked depends on the set type.
		return roles == null ? null : roles.stream().findFirst().orElse(null);
	}

	/**
	 * Unlike getRole, these derived getters carry JsonIgnore, so Jackson leaves them out of what
	 * it writes.
	 */
	@JsonIgnore
	default String getRoleName() {
		Role role = getRole();
		return role == null ? null : role.getName();
	}

	@JsonIgnore
	default String getRoleLabel() {
		Role role = getRole();
		return role == null ? null : role.getLabel();
	}

	@JsonIgnore
	default boolean hasRole(String roleName) {
		Role role = getRole();
		// A null roleName throws NullPointerException when the user has a role.
		return role != null && roleName.equals(role.getName());
	}

	/** HR admin or super admin. */
	@JsonIgnore
	default boolean isAdmin() {
		// Only the first role is checked, so an admin role held as a second role is ignored.
		return hasRole(ROLE_HR_ADMIN) || hasRole(ROLE_SUPER_ADMIN);
	}

	@JsonIgnore
	default boolean isSuperAdmin() {
		return hasRole(ROLE_SUPER_ADMIN);
	}

	@JsonIgnore
	default boolean isNormalUser() {
		return hasRole(ROLE_USER);
	}

	/** A user has access to the app unless it has no role or the NO_ACCESS role. */
	@JsonIgnore
	default boolean hasAccess() {
		// Any other role name, custom ones included, also counts as access.
		return getRole() != null && !hasRole(ROLE_NO_ACCESS);
	}

	@JsonIgnore
	default boolean isActive() {
		// ACTIVE.equals avoids comparing boxed Integers by identity. A null status reads as not
		// active.
		return ACTIVE.equals(getStatus());
	}

	/**
	 * A copy that shows no one: id 0, the display name "Anonymous", no key, and the same company
	 * and status.
	 */
	@JsonIgnore
	default User getAnonymous() {
		UserVo anonymous = new UserVo();
		anonymous.setId(0L);
		// Only company and status carry over, so isActive on the copy matches this user.
		anonymous.setCompanyId(getCompanyId());
		anonymous.setDisplayName("Anonymous");
		anonymous.setKey("");
		anonymous.setAccountId("");
		anonymous.setStatus(getStatus());
		return anonymous;
	}

	/**
	 * History keeps id, key and display name.
	 */
	@Override
	default JsonObject toJsonForHistory() {
		JsonObject jsonObj = new JsonObject();
		if (getId() != null) {
			jsonObj.add(ID, new JsonPrimitive(getId()));
		}
		if (getKey() != null) {
			jsonObj.add(KEY, new JsonPrimitive(getKey()));
		}
		if (getDisplayName() != null) {
			// The camel-case key is written literally, since DISPLAY_NAME holds the column name
			// display_name.
			jsonObj.add("displayName", new JsonPrimitive(getDisplayName()));
			// history readers show a user's "name", as for objectives, cycles and teams
			jsonObj.add("name", new JsonPrimitive(getDisplayName()));
		}
		return jsonObj;
	}
}
