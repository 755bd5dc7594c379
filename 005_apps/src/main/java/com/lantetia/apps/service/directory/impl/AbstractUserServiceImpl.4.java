package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.PermissionUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {

	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);

	protected final DesignationService desService;
	protected final UserDao<User> dao;
	protected final RoleDao<Role> roleDao;
	protected final I18n i18n;
	protected final JiraService jiraService;
	protected final EventPublisherService eventPublisherService;
    protected final TeamService teamService;
    private final SettingDao<Setting> settingService;

    /**
     * Builds a "years, months, days" text from a two-part formula split on ",". The first part is
     * the "from" date and the second is the "to" date. Each part is either the current-date
     * variable or att(<profile attribute id>). Fewer than two parts, or either side unresolved,
     * gives "".
     */
    private String parseAndGetDaysDiff(String formula, List<UserProfileAttribute> userProfileAttributes) {
        String value = "";
        String[] array1 = formula.split(",");
        if (array1.length > 1) {
            Calendar from = Calendar.getInstance();
            Calendar to = Calendar.getInstance();
            Boolean isFromDate = false;
            Boolean isToDate = false;
            if (array1[0].toLowerCase().indexOf(ProfileAttribute.ProfileAttributeFormulaVariables.CURRENT_DATE.value().toLowerCase()) != -1) {
                from.setTime(new Date());
                isFromDate = true;
            } else if (array1[0].toLowerCase().indexOf("att(") != -1) {
                // The text between "att(" and ")" is the profile attribute id, and the date comes
                // from this user's value for that attribute. If the user has no value, the "from"
                // side stays unresolved and the result is empty.
                String profileAttributeId = StringUtils.substringBetween(array1[0], "att(", ")");
                Date fDate = getUserProfileAttributeValue(profileAttributeId, userProfileAttributes);
                if (fDate != null) {
                    from.setTime(fDate);
                    isFromDate = true;
                }
            }
            if (array1[1].toLowerCase().indexOf(ProfileAttribute.ProfileAttributeFormulaVariables.CURRENT_DATE.value().toLowerCase()) != -1) {
                to.setTime(new Date());
                isToDate = true;
            } else if (array1[1].toLowerCase().indexOf("att(") != -1) {
                String profileAttributeId = StringUtils.substringBetween(array1[1], "att(", ")");
                Date tDate = getUserProfileAttributeValue(profileAttributeId, userProfileAttributes);
                if (tDate != null) {
                    to.setTime(tDate);
                    isToDate = true;
                }
            }
            if (isFromDate && isToDate) {
                value = getDaysDiff(from.getTime(), to.getTime());
            }
        }
        return value;
    }

    /**
     * Returns the datetime value of the first attribute whose profile attribute id matches.
     * NumberUtils.toLong turns an unparsable id into 0, so a malformed id matches only an
     * attribute with id 0. Returns null when nothing matches.
     */
    private Date getUserProfileAttributeValue(String profileAttributeId, List<UserProfileAttribute> userProfileAttributes) {
        List<UserProfileAttribute> userProfileAttr = userProfileAttributes.stream()
                .filter(upa -> upa.getProfileAttribute().getId().equals(NumberUtils.toLong(profileAttributeId))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(userProfileAttr)) {
            return userProfileAttr.get(0).getDatetimeValue();
        }
        return null;
    }

    /**
     * Subtracts toDate from fromDate field by field, borrowing 30 days per month and 12 months per
     * year, so a positive result needs fromDate to be the later date. Example: from 2024-03-10, to
     * 2020-05-20. Day 10 < 20 gives 40 days and month 2. Month 2 < 5 gives 14 months and year
     * 2023. The result is "3 years, 9 months, and 20 days".
     */
    private String getDaysDiff(Date fromDate, Date toDate) {
        String value = "";
        int d = NumberUtils.toInt(new SimpleDateFormat("dd").format(fromDate));
        int m = NumberUtils.toInt(new SimpleDateFormat("MM").format(fromDate));
        int y = NumberUtils.toInt(new SimpleDateFormat("yyyy").format(fromDate));
        int d1 = NumberUtils.toInt(new SimpleDateFormat("dd").format(toDate));
        int m1 = NumberUtils.toInt(new SimpleDateFormat("MM").format(toDate));
        int y1 = NumberUtils.toInt(new SimpleDateFormat("yyyy").format(toDate));
        // borrow a 30-day month and a 12-month year where needed
        if (d < d1) {
            d += 30;
            m--;
        }
        if (m < m1)
        {
            m += 12;
            y--;
        }
        value = (y - y1) + " years, " + (m - m1) + " months, and " + (d - d1) + " days";
        return value;
    }

    @Override
	@Deprecated
	@Transactional
	public Optional<User> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

    @Override
	@Transactional
	public Optional<User> findById(Long companyId, Long id, UserConverterConfig userConverterConfig) {
		return dao.findById(companyId, id, userConverterConfig);
	}

    @Override
	@Transactional
	public Optional<User> findActiveById(Long companyId, Long id, UserConverterConfig userConverterConfig) {
		return dao.findActiveById(companyId, id, userConverterConfig);
	}

    @Override
	@Transactional
	public Optional<User> findByKey(Long companyId, String userKey, UserConverterConfig userConverterConfig) {
		return dao.findByKey(companyId, userKey, userConverterConfig);
	}

    @Override
	@Deprecated
	@Transactional
	public User findByAccountId(Long companyId, String accountId) {
		return dao.findByAccountId(companyId, accountId);
	}

    @Override
	@Transactional
	public User findByAccountId(Long companyId, String accountId, UserConverterConfig userConverterConfig) {
		return dao.findByAccountId(companyId, accountId, userConverterConfig);
	}

	@Override
	@Transactional
   public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable, boolean addDirectReports, List<Long> units, boolean checkUnit, boolean includeManager, boolean includeRole,
											 List<Long> mustIncludeUsers) {
		List<String> roleList = new ArrayList<>();
		roleList.add("NO_ACCESS");
		List<User> users = dao.searchUsersForPicker(companyId, query, statusIds, pageable, roleList, units, checkUnit, includeManager, includeRole, mustIncludeUsers);
		if (addDirectReports) {
			// Runs one extra unpaged query per returned user. The cost grows with the page size,
			// and every direct report is loaded.
			users.stream().forEach(u -> {
				UserFilter filter = UserFilter.init().managerIds(String.valueOf(u.getId())).build();
				Page<User> directReports = dao.findAll(companyId, filter, PageRequest.of(0, Integer.MAX_VALUE), new UserConverterConfig());
				u.setDirectReports(directReports.getContent());
			});
		}
		return users;
	}

	@Override
	@Transactional
	public List<User> searchUsers(Long companyId, String query, List<Integer> statusIds, Pageable pageable) {
		return dao.searchUsers(companyId, query, statusIds, pageable);
	}
	
	@Override
	@Transactional
	public List<User> searchUsersForPickerByManager(Long companyId, String query, List<Integer> statusIds, List<Long> managerIds, Pageable pageable) {
		return dao.searchUsersForPickerByManager(companyId, query, statusIds, managerIds, pageable);
	}	

	/**
	 * managerId is unboxed here, so it must not be null. A value of 0 or less skips the
	 * indirect-manager lookup and the manager fallback below.
	 */
	@Override
	@Transactional
	public List<User> getApprovers(Long companyId, String query, List<Integer> statusIds, Pageable pageable, Long managerId, Long requestForUserId) {
		List<Long> indirectManagers = new ArrayList<>();
		if (managerId > 0L) {
			indirectManagers =  dao.getIndirectManagers(companyId, managerId);
		}

		List<User> users = dao.getUsersForApproverPicker(companyId, query, statusIds, pageable, managerId, requestForUserId, indirectManagers);
		// The manager is appended only when there is no search text, the manager is missing from
		// the page, is active, and holds one of the three approve/reject permissions.
		if ((managerId > 0L) && StringUtils.isEmpty(query)) {
			boolean isExist = isManagerExist(users, managerId);
			if (Boolean.FALSE.equals(isExist)) {
				Optional<User> userOpt = findActiveById(companyId, managerId, UserConverterConfig.getLoggedInUserPermConverterConfig());
				if (userOpt.isPresent()) {
					User managerUser = userOpt.get();
					if (hasApprovePermission(managerUser)) {
						// The manager goes at the end of a copy, so the list returned by the dao
						// is left as it was.
						List<User> arraylist = new ArrayList<>(users);
						arraylist.add(userOpt.get());
						return arraylist;
					}
				}
			}
		}
		return users;
	}

	private boolean isManagerExist(List<User> users, Long managerId) {
		boolean isExist = false;
		for (User user : users) {
			if (user.getId().equals(managerId)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * True when the user has the approve/reject permission with any one of the three scopes: any
	 * user, current approver, or direct reports.
	 */
	private boolean hasApprovePermission(User managerUser) {
		return PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_any_user")
				|| PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_current_approver")
				|| PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_direct_reports");
	}

    @Override
	@Transactional
	public ServiceResponse<User> create(Long companyId, User loggedInUser, UserVo userVo) {
		ServiceResponse<User> response = new ServiceResponse<>();

		// The permission check happens only on this path. The overload without a logged-in user
		// passes null and skips it.
		if (!DirectoryPermission.hasAddUser(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.create.user.permission.error"));
			return response;
		}
		return create(companyId, loggedInUser, userVo, response);
	}

	@Override
    @Transactional
    public ServiceResponse<User> create(Long companyId, UserVo userVo) {
        ServiceResponse<User> response = new ServiceResponse<>();
        return create(companyId, null, userVo, response);
    }

	/**
	 * argMap must contain COMPANY_ID, LOGGED_IN_USER and CAN_EDIT. CAN_EDIT is unboxed, so a
	 * missing entry throws. Validation of designation and teams may create entities and add them
	 * to createDes and createTeams.
	 */
	private void validateUser(Map<String, Object> argMap, UserVo userVo, User dbUser, ServiceResponse<User> response, Set<Designation> createDes, Set<Team> createTeams) {
		Long companyId = (Long) argMap.get("COMPANY_ID");
		User loggedInUser = (User) argMap.get("LOGGED_IN_USER");
		boolean canEdit = (boolean) argMap.get("CAN_EDIT");
		validateForm(companyId, loggedInUser, userVo, dbUser, response, canEdit);
		validateDesignation(companyId, loggedInUser, userVo, dbUser, response, canEdit, createDes);
		validateTeams(companyId, loggedInUser, userVo, dbUser, response, createTeams);
		validateUserStatusAndSetJiraInfo(companyId, userVo, dbUser, response);
	}

	/**
	 * Rolls back designations and teams created during validation. Only the first designation in
	 * the set is deleted. Entries without an id were never saved and are skipped.
	 */
	private void deleteCreatedDesiTeams(Long companyId, User loggedInUser, Set<Designation> createDes,
			Set<Team> createTeams) {
		if (!createDes.isEmpty() && createDes.iterator().next().getId() != null) {
			desService.delete(companyId, loggedInUser, createDes.iterator().next().getId());
		}
		for (Team t : Optional.ofNullable(createTeams).orElse(Collections.emptySet())) {
			if (t.getId() != null) {
				teamService.delete(companyId, loggedInUser, t.getId());
			}
		}
	}
	
	/**
	 * Shared create flow. Any validation error, or any exception before the end, removes the
	 * designations and teams that validation created. An exception is logged, and the response is
	 * returned as it stands at that point.
	 */
	private ServiceResponse<User> create(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response) {
		Map<String, Object> argMap = new HashMap<>();
		Set<Designation> createDes = new HashSet<>();
		Set<Team> createTeams = new HashSet<>();
		
		argMap.put("COMPANY_ID", companyId);
		argMap.put("LOGGED_IN_USER", loggedInUser);
		argMap.put("CAN_EDIT", true);
		
		try {
			validateUser(argMap, userVo, null, response, createDes, createTeams);
			if (response.hasAnyErrors()) {
				deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
				return response;
			}
	
			// A user created without a status starts as ACTIVE.
			if (userVo.getStatus() == null) {
				userVo.setStatus(User.ACTIVE);
			}
			User user = dao.create(companyId, userVo);
			// The new id is copied back so the leave-data services below can refer to the saved
			// user.
			userVo.setId(user.getId());
			
			// if a leave policy, holiday scheme or work week scheme is set, create or update the user's leave data
			if (userVo.getLeavePolicyId() != null || userVo.getHolidaySchemeId() != null || userVo.getWorkWeekSchemeId() != null ) {
				Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
				// if leave enabled
				if (leaveEnabledOpt.map(Setting :: getValue).map(Boolean::parseBoolean).orElse(false)) {
					// Every UserLeaveDataService bean is called in turn, in the order the bean map
					// returns them.
					Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
					Collection<UserLeaveDataService> services = beans.values();
					
					for (UserLeaveDataService userLeaveDataService : services) {
						userLeaveDataService.createOrUpdateLeaveData(companyId, loggedInUser, userVo);
					}
				}
			}
			
			response.setInstance(user);
			sendProfileEditedNotification(companyId, null, user, Collections.emptyList(), loggedInUser);
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			// The role-updated event is published before the user-created event. Both carry the
			// same populated source, with the company id set.
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
			UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(eventSource);
			eventPublisherService.publishEvent(defaultSchemesToUserEvent);
		} catch (Exception e) {
			logger.error("Error while creating user", e);
			deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
		}
		return response;
	}

    @Override
	@Transactional
	public ServiceResponse<User> addAdmin(Long companyId, UserVo userVo, boolean isSuperAdmin) {
		// Only a Jira admin may add an admin, and the caller is checked before any lookup.
		ServiceResponse<User> response = ServiceResponse.createInstance();

		if (!jiraService.isJiraAdmin(companyId)) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.not.valid.user"));
		}

        // Roles are loaded with the user so that validateAddAdmin can call isAdmin and
        // getRoleLabel.
        UserConverterConfig convConfig = new UserConverterConfig();
        convConfig.setRoleConverterConfig(new RoleConverterConfig());
		User dbUser = dao.findByAccountId(companyId, userVo.getAccountId(), convConfig);
		validateAddAdmin(companyId, userVo, dbUser, isSuperAdmin, response);

		if (response.hasAnyErrors()) {
			return response;
		}
		// A new account is created with the admin role and gets both events. An existing user only
		// has the role replaced, gets the role event and the profile-edited notification, and no
		// user-created event.
		if (dbUser == null) {
			if (userVo.getStatus() == null) {
				userVo.setStatus(User.ACTIVE);
			}
			User user = dao.create(companyId, userVo);
			response.setInstance(user);
			
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
			UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(eventSource);
			eventPublisherService.publishEvent(defaultSchemesToUserEvent);
		} else {
            User user = dao.updateUserRole(companyId, dbUser.getId(), userVo.getRole());
			response.setInstance(user);
			
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
			sendProfileEditedNotification(companyId, dbUser, user, Collections.emptyList(), null);
		}
		return response;
	}

	private void setJiraInfo(UserVo userVo, User jiraUser) {
		if (jiraUser != null) {
			userVo.setTimeZone(jiraUser.getTimeZone());
			userVo.setJiraInfoModified(DateFormatter.getCurrentDate());
		}
	}

	private void validateAddAdmin(Long companyId, UserVo userVo, User dbUser, boolean isSuperAdmin, ServiceResponse<User> response) {
		// accountId is required
		if (StringUtils.isBlank(userVo.getAccountId())) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.field.is.required"));
			return;
		}
		// The role comes from isSuperAdmin: SUPER_ADMIN or HR_ADMIN.
		Optional<Role> roleOpt = roleDao.findByName(companyId, isSuperAdmin ? "SUPER_ADMIN" : "HR_ADMIN");

		if (!roleOpt.isPresent()) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.service.directory.role.invalid"));
			return;
		}

		boolean hasAccess = jiraService.hasApplicationAccess(companyId, userVo.getAccountId());
		if (!hasAccess) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.service.directory.invalid.user.error"));
			return;
		}

		Role role = roleOpt.get();
		// The role is set on userVo before the remaining checks. The caller's object is changed
		// even when a later check fails.
		userVo.setRole(RoleVo.populate(role));
		if ((dbUser != null) && dbUser.isAdmin()) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.already.admin", dbUser.getRoleLabel()));
			return;
		}

		Optional<Setting> userAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		// A missing setting defaults to user-based access. A value that is not a number makes
		// parseInt throw.
		Integer userAccess =  userAccessOpt.map(Setting::getValue).map(Integer::parseInt).orElse(Constants.USER_BASED_ACCESS);
		if (Constants.JIRA_GROUP_BASED_ACCESS.equals(userAccess)) {
			if (!isGroupBasedAccess(companyId, userVo)) {
				response.addError("user", i18n.getText("com.lantetia.apps.core.no.access.msg"));
			}
		}
		validateUserStatusAndSetJiraInfo(companyId, userVo, dbUser, response);
	}

	/**
	 * A user not yet stored must be ACTIVE in Jira, or an error is added and no Jira info is
	 * copied. A stored user whose display name is "Opted out user" keeps the stored time zone.
	 */
	private void validateUserStatusAndSetJiraInfo(Long companyId, UserVo userVo, User dbUser, ServiceResponse<User> response) {
		User jiraUser = jiraService.getUser(companyId, userVo.getAccountId(), false);

		if (dbUser == null) {
			if (!User.ACTIVE.equals(jiraUser.getStatus())) {
				response.addError("user", i18n.getText("com.lantetia.apps.core.service.directory.invalid.user.error"));
				return;
			}
			setJiraInfo(userVo, jiraUser);
		} else if (!"Opted out user".equals(dbUser.getDisplayName())) {
			setJiraInfo(userVo, jiraUser);
		}
	}

	protected abstract void setJiraGroupSyncedTeams(Long companyId, UserVo userVo, boolean overrideAvailable);

	@Override
	@Transactional
	public List<User> searchAdminSAUsersPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable) {
		List<String> roleList = new ArrayList<>();
		roleList.add("NO_ACCESS");
		roleList.add("USER");
		return dao.searchUsersForPicker(companyId, query, statusIds, pageable, roleList, null, false, false, false, null);
	}
	
	@Override
	@Transactional
	public ServiceResponse<User> update(Long companyId, User loggedInUser, UserVo userVo) {
		ServiceResponse<User> response = new ServiceResponse<>();

		// Designation, teams with their units and labels, and roles are loaded, so the
		// edit-permission check and the shared update can read them.
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(),
				new UserConverterConfig(), new LabelConverterConfig(), null, new UnitConverterConfig());
		UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
				teamConverterConfig, new RoleConverterConfig(), new UserConverterConfig());
		Optional<User> userOption = dao.findById(companyId, userVo.getId(), userConverterConfig);
		if (!userOption.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			return response;
		}
		User dbUser = userOption.get();

		// canEdit is passed on rather than rejecting here, so the shared update decides what an
		// editor without rights may change.
		boolean canEdit = DirectoryPermission.validateEditUser(dbUser, loggedInUser);
		return update(companyId, loggedInUser, userVo, dbUser, response, canEdit);
	}

	@Override
	@Transactional
	public ServiceResponse<User> update(Long companyId, UserVo userVo) {
		ServiceResponse<User> response = new ServiceResponse<>();

		Optional<User> userOption = dao.findById(companyId, userVo.getId());
		if (!userOption.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			return response;
		}
		User dbUser = userOption.get();
		// The overload without a logged-in user always passes canEdit as true.
		return update(companyId, null, userVo, dbUser, response, true);
	}

}
