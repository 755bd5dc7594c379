package com.lantetia.apps.service.directory.impl;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.TeamVo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {
	
	protected final UserDao<User> dao;
	protected final RoleDao<Role> roleDao;
	protected final I18n i18n;
	protected final JiraService jiraService;
	protected final EventPublisherService eventPublisherService;
	protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	protected final TeamService teamService;
	private final SettingDao<Setting> settingService;
	
	private boolean validateOldTeams(Team t, ServiceResponse<User> response, User loggedInUser) {
		// Only an explicit FALSE blocks removal, so a team with a null active flag can still be
		// left. In validateNewTeam a null flag blocks joining instead.
		if (Boolean.FALSE.equals(t.getIsActive())) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.team.status.user.remove.error",
					t.getName()));
			return false;
		}
		// A null loggedInUser skips the permission and Jira-group checks, so system-driven calls
		// can change teams freely.
		if (loggedInUser != null && !DirectoryPermission.validateEditTeam(t, loggedInUser)) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.user.team.permission.error", t.getName()));
			return false;
		}
		
		// A team whose members come from Jira groups cannot have members removed by hand. The
		// stored group names are comma-separated Base64 and are decoded only to show them in the
		// error text.
		if (loggedInUser != null && StringUtils.isNotBlank(t.getJiraGroups())) {
			List<String> decodedGrps = Arrays.stream(t.getJiraGroups().split(",")).map(jg ->
				new String(Base64.getDecoder().decode(jg.getBytes()))
			).collect(Collectors.toList());
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.user.team.auto.sync.jira.group.enabled", t.getName(), decodedGrps.toString()));
			return false;
		}
		return true;
	}
	
	private boolean validateNewTeams(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response,
			Set<? extends Team> oldTeams, Set<Team> newTeams, Set<Team> createTeams) {
		// A null team set is treated as empty. This method stops at the first failing team, so at
		// most one team error is reported per call.
		for (Team t: Optional.ofNullable(userVo.getTeams()).orElse(Collections.emptySet())) {
			boolean hasError = validateNewTeam(companyId, loggedInUser, response, oldTeams, t, newTeams, createTeams);
			if (hasError) {
				return true;
			}
		}
		return false;
	}
	
	private boolean validateNewTeam(Long companyId, User loggedInUser, ServiceResponse<User> response,
			Set<? extends Team> oldTeams, Team t, Set<Team> newTeams, Set<Team> createTeams) {
		Team team;
		if (t.getId() != null && t.getId().intValue() > 0) {
			TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
			teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
			Optional<Team> teamOpt = teamService.findById(companyId, t.getId(), teamConverterConfig);
			if (!teamOpt.isPresent()) {
				response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.team.invalid"));
				return true;
			} else {
				team = teamOpt.get();
			}
		} else {
			// A team with no id, or an id of zero or below, is taken as new and created
			// immediately. The created team is recorded in createTeams even if a later check in
			// this method rejects it.
			ServiceResponse<Team> teamRes = teamService.create(companyId, loggedInUser, TeamVo.populate(t));
			if (teamRes.hasAnyErrors()) {
				addErrors(response, teamRes, "teams");
				return true;
			} else {
				team = teamRes.getInstance();
				createTeams.add(team);
			}
		}
		// An existing membership is exempt from the permission, active and Jira-group checks
		// below. This lets a user keep a team they already belong to even if that team is now
		// inactive or group-synced.
		boolean isOldTeamContains = oldTeams.stream().anyMatch(ti -> ti.getId().equals(team.getId()));
		if (loggedInUser != null && !isOldTeamContains && !DirectoryPermission.validateEditTeam(team, loggedInUser)) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.user.team.permission.error", team.getName()));
			return true;
		}
		if (!Boolean.TRUE.equals(team.getIsActive()) && !isOldTeamContains) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.team.status.user.add.error", team.getName()));
			return true;
		}
		if (loggedInUser != null && StringUtils.isNotBlank(team.getJiraGroups()) && !isOldTeamContains) {
			List<String> decodedGrps = Arrays.stream(team.getJiraGroups().split(",")).map(jg ->
				new String(Base64.getDecoder().decode(jg.getBytes()))
			).collect(Collectors.toList());
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.user.team.auto.sync.jira.group.enabled", team.getName(), decodedGrps.toString()));
			return true;
		} 
		newTeams.add(team);
		
		return false;
	}
	
	/**
	 * Only the first error message and the first field error are copied, and both go under the
	 * single uiParamKey.
	 */
	private void addErrors(ServiceResponse<User> response, ServiceResponse<?> fromResponse, String uiParamKey) {
		if (!fromResponse.getErrorMessages().isEmpty()) {
			response.addError(uiParamKey, fromResponse.getErrorMessages().iterator().next());
		}
		if (!fromResponse.getErrors().isEmpty()) {
			response.addError(uiParamKey, fromResponse.getErrors().values().iterator().next());
		}
	}
	
	private void validateForm(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
		boolean isEdit = dbUser != null;
		if (!isEdit) {
			if(StringUtils.isBlank(userVo.getAccountId())) {
				response.addError("key", i18n.getText("com.lantetia.apps.core.field.is.required"));
			} else {
				boolean hasAccess = jiraService.hasApplicationAccess(companyId, userVo.getAccountId());
				if (!hasAccess) {
					response.addError("key", i18n.getText("com.lantetia.apps.core.service.directory.invalid.user.error"));
				}
			}
			// This duplicate check still runs when the account id is blank, so a blank id can be
			// looked up here as well as reported as required.
			User usr = dao.findByAccountId(companyId, userVo.getAccountId(), new UserConverterConfig());
			if (usr != null) {
				response.addError("key", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
		
		validateCommonFields(companyId, loggedInUser, userVo, dbUser, response, canEdit);
		validateProfileAttributes(companyId, loggedInUser, userVo, dbUser, response);
	}
	
	private void validateProfileAttributes(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response) {
		// Profile attributes are checked only on edit by a known user. The IS_SELF, IS_MANAGER and
		// IS_INDIRECT_MANAGER flags let the attribute validation apply relationship-based edit
		// rules.
		if (dbUser != null && loggedInUser != null && CollectionUtils.isNotEmpty(userVo.getProfileAttributeSections())) {
			Map<String, Object> argMap = new HashMap<>();
			boolean isSelf = loggedInUser.getId().equals(dbUser.getId());
			argMap.put("IS_SELF", isSelf);
			boolean isManager = checkIsManager(dbUser, loggedInUser.getId());
			argMap.put("IS_MANAGER", isManager);
			boolean isIndirectManager = dao.isIndirectManager(companyId, dbUser.getId(), loggedInUser.getId());
			argMap.put("IS_INDIRECT_MANAGER", isIndirectManager);
			
			List<ProfileAttributeSectionVo> sections = userVo.getProfileAttributeSections();
			List<Map<String, Object>> attributeSectionErrors = new ArrayList<>(sections.size());
			for (ProfileAttributeSectionVo section : sections) {
				List<Map<String, String>> attributeErrors = new ArrayList<>(section.getProfileAttributes().size());
				validateUserProfileAttributes(section.getProfileAttributes(), attributeErrors, userVo.getId(), 
						loggedInUser, companyId, argMap);
				// Each section adds one entry, either its error map or null, so entries line up
				// with section positions. For example, sections [ok, bad] produce [null,
				// {profileAttributes: [...]}].
				attributeSectionErrors.add(!attributeErrors.isEmpty() && !attributeErrors.stream().allMatch(Objects::isNull) ?
						Collections.singletonMap("profileAttributes", attributeErrors) : null);
			}
			if (!attributeSectionErrors.isEmpty() && attributeSectionErrors.stream().anyMatch(Objects::nonNull)) {
				response.addError("attributeSections", attributeSectionErrors);
			}
		}
	}
	
	private void validateRole(Long companyId, UserVo userVo, User dbUser, User loggedInUser, ServiceResponse<User> response) {
		if (userVo.getRole() != null && userVo.getRole().getId() != null) {
			Optional<Role> roleOpt = roleDao.findById(companyId, userVo.getRole().getId(), new RoleConverterConfig());
			if (!roleOpt.isPresent()) {
				response.addError("role", i18n.getText("com.lantetia.apps.core.service.directory.role.invalid"));
				return;
			} else {
				Role role = roleOpt.get();
				// Keeping the user's current role skips every permission and access check. Note
				// that dbUser.getRole() must be non-null here.
				if (dbUser != null && role.getId().equals(dbUser.getRole().getId())) {
					return;
				}
				if (inValidEditRolePermission(loggedInUser, role, dbUser)) {
					response.addError("role", i18n.getText("com.lantetia.apps.core.edit.user.role.permission.error"));
					return;
				}
				if (inValidRoleForAllUsersAccess(companyId, role)) {
					response.addError("role", i18n.getText("com.lantetia.apps.core.service.directory.noaccess.role.when.all.users.access.error"));
					return;
				}
				if (inValidRoleForGroupBasedAccess(companyId, loggedInUser, role, dbUser)) {
					response.addError("role", i18n.getText("com.lantetia.apps.core.service.directory.noaccess.role.change.error"));
					return;
				}
				validateRoleChanges(userVo, loggedInUser, role, dbUser, response);
			}
		} else {
			response.addError("role", i18n.getText("com.lantetia.apps.core.field.is.required"));
		}
	}
	
	private void validateRoleChanges(UserVo userVo, User loggedInUser, Role role, User dbUser, ServiceResponse<User> response) {
		String error = null;
		if (dbUser != null && userVo.getId() != null && loggedInUser != null && userVo.getId().equals(loggedInUser.getId())
				&& !role.getId().equals(dbUser.getRole().getId())
				&& "NO_ACCESS".equals(role.getName())) {
			error = i18n.getText("com.lantetia.apps.core.service.directory.role.change.own");
		}
		// Callers who are not SUPER_ADMIN can neither move a SUPER_ADMIN to another role nor grant
		// SUPER_ADMIN once one exists. With a count of 0, the first SUPER_ADMIN may be assigned by
		// anyone.
		if (error == null && loggedInUser != null && loggedInUser.getRole() != null && !"SUPER_ADMIN".equals(loggedInUser.getRole().getName())) {
			if (dbUser != null && "SUPER_ADMIN".equals(dbUser.getRoleName()) && !"SUPER_ADMIN".equals(role.getName())) {
					error = i18n.getText("com.lantetia.apps.core.service.directory.role.change.super.admin");
			} else {
				Long superAdminCount = dao.findCountByRoleName(loggedInUser.getCompanyId(), "SUPER_ADMIN");
				if ("SUPER_ADMIN".equals(role.getName()) && superAdminCount > 0) {
					error = i18n.getText("com.lantetia.apps.core.service.directory.role.change.role.super.admin");
				}
			}
		}
		if (error != null) {
			response.addError("role", error);
		}
	}
	
	private boolean inValidRoleForAllUsersAccess(Long companyId, Role role) {
		if (!"NO_ACCESS".equals(role.getName())) {
			return false;
		}
		Optional<Setting> upraiseAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		// NO_ACCESS is refused while the access setting equals ALL_USERS_ACCESS. A missing or
		// non-numeric setting value becomes 0 through toInt, and a missing setting results in
		// false.
		return upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).map(Constants.ALL_USERS_ACCESS::equals).orElse(false);
	}
	
	private boolean inValidEditRolePermission(User loggedInUser, Role role, User dbUser) {
		return loggedInUser != null && dbUser != null && !DirectoryPermission.hasEditUserRole(loggedInUser) 
				&& !role.getId().equals(dbUser.getRole().getId());
	}
	
	/**
	 * Under Jira group-based access, moving a user into or out of NO_ACCESS by hand is refused for
	 * logged-in edits of an existing user.
	 */
	private boolean inValidRoleForGroupBasedAccess(Long companyId, User loggedInUser, Role role, User dbUser) {
		Optional<Setting> upraiseAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		int upraiseAccess = upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
		return loggedInUser != null && dbUser != null 
				&& Constants.JIRA_GROUP_BASED_ACCESS.equals(upraiseAccess) 
				&& !role.getId().equals(dbUser.getRole().getId())
				&& ("NO_ACCESS".equals(role.getName()) || "NO_ACCESS".equals(dbUser.getRole().getName()));
	}
	
	/**
	 * This walks up the manager chain from managerId and returns false if it reaches userId, so
	 * assigning the manager would not create a cycle. An unknown manager id counts as valid. The
	 * walk has no depth limit, so a cycle already stored in the chain would make it recurse until
	 * the stack overflows.
	 */
	protected boolean isValidManager(Long companyId, Long userId, Long managerId) {
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		Optional<User> managerOpt = dao.findById(companyId, managerId, userConverterConfig);
		if (managerOpt.isPresent()) {
			if (userId.equals(managerOpt.get().getId())) {
				return false;
			}
			if (managerOpt.get().getManager() != null) {
				return isValidManager(companyId, userId, managerOpt.get().getManager().getId());
			} 
		}
		return true;
	}
	
	@Override
	@Transactional
	public ServiceResponse<List<User>> createAdminUsers(Long companyId, List<UserVo> usersVo) {
		ServiceResponse<List<User>> response = new ServiceResponse<>();
		List<User> users = new ArrayList<User>();
		// If HR_ADMIN does not exist, adminRoleVo stays null and users are saved with a null role.
		Optional<Role> adminRole = roleDao.findByName(companyId, "HR_ADMIN");
		RoleVo adminRoleVo = null;
		if(adminRole.isPresent()) {
			adminRoleVo = new RoleVo(adminRole.get().getId(), adminRole.get().getName());
		}
		for (UserVo userVo : usersVo) {
			User dbUser = findByAccountId(companyId, userVo.getAccountId());
			
			if (dbUser == null) {
				userVo.setRole(adminRoleVo);
				// An account with no Jira user is skipped silently, so it is neither created nor
				// added to the result.
				User jiraUser = jiraService.getUser(companyId, userVo.getAccountId(), false);
				if (jiraUser != null) {
					userVo.setDisplayName(jiraUser.getDisplayName());
					userVo.setUsername(jiraUser.getUsername());
					userVo.setKey(jiraUser.getKey());
					String tz = jiraUser.getTimeZone();
					if(StringUtils.isBlank(tz)) {
						// A blank Jira time zone falls back to UTC.
						tz = "UTC";
					}
					userVo.setTimeZone(tz);
					userVo.setJiraInfoModified(DateFormatter.getCurrentDate());
					User user = dao.create(companyId, userVo);
					users.add(user);
				}
			} else {
				UserVo dbUserVo = UserVo.populate(dbUser);
				dbUserVo.setRole(adminRoleVo);
				User updated = dao.update(companyId, dbUserVo);
				users.add(updated);
			}
		}
		
		// Events are published only after all users are saved, one UserRoleUpdatedEvent per user,
		// including users who already had the role.
		for (User user : users) {
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			UserRoleUpdatedEvent event = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(event);
		}
		response.setInstance(users);
		return response;
	}
	
	@Override
	@Transactional
	public ServiceResponse<Boolean> deleteByUsername(Long companyId, String username) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean deleted = dao.deleteByUsername(companyId, username);
		response.setInstance(deleted);
		return response;
	}
	
	@Override
	@Transactional
	public ServiceResponse<Boolean> deleteByAccountId(Long companyId, String accountId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean deleted = dao.deleteByAccountId(companyId, accountId);
		response.setInstance(deleted);
		return response;
	}
	
	@Override
	public ServiceResponse<UserVo> getSystemUser(Long companyId) {
		ServiceResponse<UserVo> response = ServiceResponse.createInstance();
		// This returns a fixed placeholder user and never touches the database.
		UserVo user = new UserVo(companyId, "System", "account_id", "System", "System");
		response.setInstance(user);
		return response;
	}
	
	private void saveUserProfileAttribute(Long companyId, List<ProfileAttributeVo> profileAttributeVo, User user, User loggedInUser,
			List<UserProfileAttributeHistory> userProfileAttributeHistories) {
		Long userId = user.getId();
		// Only active, non-derived attributes are saved, since derived values are not stored per
		// user.
		for (ProfileAttributeVo opt : profileAttributeVo.stream().filter(attr -> 
			Boolean.TRUE.equals(attr.getActive()) &&
			attr.getType() != ProfileAttribute.ProfileAttributeType.DERIVED.value()).collect(Collectors.toList())) {
			UserProfileAttributeHistoryVo userProfileAttributeHistory = null;
			if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == opt.getType() || 
					ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == opt.getType() ||
					ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == opt.getType() ||
					ProfileAttribute.ProfileAttributeType.NUMBER.value() == opt.getType()
                    ) {
				 Optional<UserProfileAttribute> upa = userProfileAttribute
	                        .findByUserId(companyId, opt.getId(), userId, new UserProfileAttributeConverterConfig());
				  // The history snapshot is taken before the update or create so that it captures
				  // the prior value. upa is null when no value was stored before.
				  userProfileAttributeHistory = createUserProfileAttributeHistory(
	                        companyId, user, loggedInUser, opt, upa.orElse(null), null);
				  if (upa.isPresent()) {
	                    userProfileAttribute.update(companyId, opt, userId, null);
	                } else {
	                    userProfileAttribute.create(companyId, opt, userId, null);
	                }
	            } else if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == opt.getType()) {
	                userProfileAttributeHistory = saveSingleSelectListAttr(companyId, opt, user, loggedInUser);
	            } else if (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == opt.getType()) {
	                userProfileAttributeHistory = saveMultiSelectListAttr(companyId, opt, user, loggedInUser);
	            } else if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == opt.getType()) {
                    userProfileAttributeHistory = saveSingleUserPickerAttr(companyId, opt, user, loggedInUser);
                } else if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == opt.getType()) {
                    userProfileAttributeHistory = saveMultiUserPickerAttr(companyId, opt, user, loggedInUser);
                } 
	            saveUserProfileHistory(companyId, userProfileAttributeHistory,loggedInUser,user, userProfileAttributeHistories);
	        }
		 
	}
	
	private UserProfileAttributeHistoryVo saveMultiUserPickerAttr(Long companyId, ProfileAttributeVo opt,
            User updatedUser, User loggedInUser) {
        List<UserProfileAttribute> userProfileAttr = userProfileAttribute
                .findAll(companyId, opt.getId(), updatedUser.getId(), new UserProfileAttributeConverterConfig());
        // The history snapshot is built from the stored rows before any are changed or removed, so
        // it records the old values.
        UserProfileAttributeHistoryVo userProfileAttributeHistory = createUserProfileAttributeHistory(
                companyId, updatedUser, loggedInUser, opt, null, userProfileAttr);
        if (CollectionUtils.isNotEmpty(opt.getUsers())) {
            for (User user : opt.getUsers()) {
                Optional<UserProfileAttribute> upa = userProfileAttr.stream()
                        .filter(a -> user.getId().equals(a.getLongValue())).findFirst();
                // Each matched user is saved on its own, so opt's user list is cut down to just
                // that user before the update or create call. This mutates the caller's
                // ProfileAttributeVo, so after the loop opt.getUsers() holds only the last user.
                opt.setUsers(Arrays.asList(user));
                if (upa.isPresent()) {
                    // Stored rows that match a submitted user are taken out of this working list.
                    // Whatever is left after the loop is a stored pick the caller no longer sends,
                    // and it gets deleted below.
                    userProfileAttr.remove(upa.get());
                    userProfileAttribute.update(companyId, opt, updatedUser.getId(), null);
                } else {
                	userProfileAttribute.create(companyId, opt, updatedUser.getId(), null);
                }
            }
        }
        // These are the stored picks that matched no submitted user. When opt.getUsers() is empty,
        // every stored pick for this attribute is deleted.
        for (UserProfileAttribute userProAttr : userProfileAttr) {
          userProfileAttribute.delete(companyId, userProAttr.getId());
        }
        return userProfileAttributeHistory;
    }
	
	private UserProfileAttributeHistoryVo saveSingleUserPickerAttr(Long companyId, ProfileAttributeVo opt, User user, User loggedInUser) {
	    Optional<UserProfileAttribute> upa = userProfileAttribute
                .findByUserId(companyId, opt.getId(), user.getId(), new UserProfileAttributeConverterConfig());
	    UserProfileAttributeHistoryVo userProfileAttributeHistory = createUserProfileAttributeHistory(
                companyId, user, loggedInUser, opt, upa.orElse(null), null);
        if (upa.isPresent()) {
            userProfileAttribute.update(companyId, opt, user.getId(), null);
        } else if(opt.getUser() != null)  {
            userProfileAttribute.create(companyId, opt, user.getId(), null);
        }
	    return userProfileAttributeHistory;
	}
}
