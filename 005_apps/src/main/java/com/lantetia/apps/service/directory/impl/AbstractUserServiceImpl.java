package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeHistoryDao;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserExportService;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.PickerVo;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.directory.SegmentColumns;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.lantetia.apps.vo.view.ViewVo;
import com.fasterxml.jackson.core.type.TypeReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {

	private static final String USER_ROLE = "userrole";
	private static final String USER_INVALID_STR = "com.lantetia.apps.core.service.directory.user.invalid";
	private static final String FIELD_REQ_STR = "com.lantetia.apps.core.field.is.required";
	private static final String ACTION = "action";
	private static final String UPDATE = "update";
	private static final String LOGGEDIN_USER_OPT = "loggedInUserOpt";
	private static final String NON_EDITABLE_FIELD_ERROR = "com.lantetia.apps.core.service.directory.field.not.editable.error";
	private static final String NO_ACCESS = "NO_ACCESS";
	private static final String IS_SELF = "IS_SELF";
	private static final String IS_MANAGER = "IS_MANAGER";
	private static final String IS_INDIRECT_MANAGER = "IS_INDIRECT_MANAGER";
	private static final String ERROR_KEY = "ERROR_KEY";
	private static final String COMPANY_ID = "COMPANY_ID";
	private static final String LOGGED_IN_USER = "LOGGED_IN_USER";
	private static final String CAN_EDIT = "CAN_EDIT";
	private static final String CORE_PERM_ERR = "com.lantetia.apps.core.permission.error";
	private static final String INVALID_USER_ERROR = "com.lantetia.apps.core.service.directory.invalid.user.error";
	private static final String VALID_USER_ROLE = "validUserRole";
	private static final String STATUS_FAIL = "statusFail";
	private static final String INACTIVE_TEAM_ERROR = "inactiveTeamError";
	private static final String EXTERNAL_ID = "externalId";
	private static final String CAN_EDIT_TEAMS = "canEditTeams";
	private static final String STATUS = "status";
	private static final String REASON = "reason";
	private static final String STACK_TRACE = "stacktrace";
	private static final String SUCCESS = "success";
	private static final String MANAGER = "manager";
	private static final String UPDATED_USER_OPT = "updatedUser";

	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);

	protected final AuthenticationContext authenticationContext;
	protected final DesignationService desService;

	protected final UserDao<User> dao;
	protected final RoleDao<Role> roleDao;
	protected final I18n i18n;
	protected final JiraService jiraService;
	protected final EventPublisherService eventPublisherService;
	protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
	protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	protected final UserProfileAttributeHistoryDao<UserProfileAttributeHistory> userProfileAttributeHistoryDao;
	protected final HistoryRevisionDao<HistoryRevision> historyRevisionDao;

	protected final TeamService teamService;

	protected Executor executor;
	protected final UserExportService userExportService;
	private final FileStoreService fileStore;
	private final SettingDao<Setting> settingService;
	private final AdfRenderService adfRenderService;
	private final ViewDao<View> viewDao;

	public AbstractUserServiceImpl(AuthenticationContext authenticationContext, UserDao<User> dao, RoleDao<Role> roleDao,
			I18n i18n, JiraService jiraService,
			ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao,
			UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute,
			HistoryRevisionDao<HistoryRevision> historyRevisionDao,
			UserProfileAttributeHistoryDao<UserProfileAttributeHistory> userProfileAttributeHistoryDao,
			DesignationService desService, TeamService teamService, EventPublisherService eventPublisherService,
			@Qualifier("forkJoinExecutor") Executor executor, UserExportService userExportService,
			FileStoreService fileStore, SettingDao<Setting> settingService, AdfRenderService adfRenderService,
			ViewDao<View> viewDao) {
		this.authenticationContext = authenticationContext;
		this.dao = dao;
		this.roleDao = roleDao;
		this.i18n = i18n;
		this.jiraService = jiraService;
		this.profileAttributeDao = profileAttributeDao;
		this.userProfileAttribute = userProfileAttribute;
		this.historyRevisionDao = historyRevisionDao;
		this.userProfileAttributeHistoryDao = userProfileAttributeHistoryDao;
		this.desService = desService;
		this.teamService = teamService;
		this.eventPublisherService = eventPublisherService;
		this.executor = executor;
		this.userExportService = userExportService;
		this.fileStore = fileStore;
		this.settingService = settingService;
		this.adfRenderService = adfRenderService;
		this.viewDao = viewDao;
	}

	/**
	 * Resolves the view to show. An explicit positive viewId wins. Otherwise a sub-view uses the
	 * user's type 8 filter view, creating it on first use, and a main view uses the last type 9
	 * view.
	 */
	@Override
	@Transactional
	public ServiceResponse<UserViewVo> getUserView(Long companyId, User loggedInUser, Long viewId,
			boolean isSubView) {
		ServiceResponse<UserViewVo> response = ServiceResponse.createInstance();
		View v = null;
		Long userId = loggedInUser.getId();
		if (viewId != null && viewId > 0) {
			Optional<View> vOpt = viewDao.findByIdForUser(companyId, viewId, userId);
			v = vOpt.orElse(null);
		} else {
			if (isSubView) {
				// get filter from saved view
				Optional<View> vOpt = viewDao.findFilterView(companyId, userId, 8,
						new ViewConverterConfig());
				// The first call for a user finds no filter view, so one is created and returned
				// right away, skipping the last-view bookkeeping below.
				if (!vOpt.isPresent()) {
					// create a filter view and use it here
					return createFilterView(companyId, userId);
				}
				v = vOpt.get();
			} else {
				v = viewDao.getLastView(companyId, userId, 9);
			}
		}

		// A viewId that does not exist or is not visible to this user also ends here, with an
		// error, not an exception.
		if (v == null) {
			return response.addError("selectSegment", i18n.getText("com.lantetia.apps.core.segment.selected.error"));
		}

		// Only main views are remembered as the last view; opening a sub-view must not replace it.
		if (!isSubView) {
			viewDao.saveLastView(companyId, userId, v.getId());
		}

		UserViewVo view = toUserViewVo(v, userId);
		return response.setInstance(view);
	}

	/**
	 * Looks up the filter view again before creating it, so a second caller that gets here after
	 * another one has created the view reuses it instead of saving a duplicate.
	 */
	private ServiceResponse<UserViewVo> createFilterView(Long companyId, Long userId) {
		ServiceResponse<UserViewVo> response = new ServiceResponse<>();
		Optional<View> vOpt = viewDao.findFilterView(companyId, userId, 8,
				new ViewConverterConfig());
		View v = null;
		if (vOpt.isPresent()) {
			v = vOpt.get();
			UserViewVo createdObjView = toUserViewVo(v, userId);
			response.setInstance(createdObjView);
			return response;
		} else {
			UserViewVo viewVo = new UserViewVo();
			viewVo.setId(null);
			// The name includes the user id, so each user's private filter view has its own name.
			viewVo.setName("User_Sub_Filter_" + userId);
			viewVo.setCompanyId(companyId);
			viewVo.setOwnerId(userId);
			viewVo.setType(8);
			PermissionVo permissions = new PermissionVo();
			// Shared with the owner only, since this view holds one user's working filter.
			permissions.setSharedWith(SharedWithOptsEnum.OWNER.getId().intValue());
			viewVo.setPermissions(permissions);
			viewVo.setFilters(new UserFilterVo());
			response = saveView(companyId, viewVo);
		}

		return response;
	}

	/**
	 * A null or non-positive id means create; any positive id updates the existing view. The owner
	 * becomes null if the owner id does not resolve.
	 */
	private ServiceResponse<UserViewVo> saveView(Long companyId, UserViewVo viewVo) {
		ServiceResponse<UserViewVo> response = new ServiceResponse<>();
		Optional<User> ownerOpt = findById(companyId, viewVo.getOwnerId(), new UserConverterConfig());
		User owner = ownerOpt.isPresent() ? ownerOpt.get() : null;
		// Filters
		UserFilterVo filterVo = viewVo.getFilters();
		// Default values are removed before serializing, so the stored JSON keeps only what the
		// user actually set.
		filterVo.removeDefaultValues();
		String filters = CustomObjectMapper.getJson(filterVo);
		String columns = null;
		// Columns stay null, not an empty JSON list, when none were chosen.
		if (CollectionUtils.isNotEmpty(viewVo.getColumns())) {
			columns = CustomObjectMapper.getJson(viewVo.getColumns());
		}
		View v = new ViewVo(viewVo.getId(), viewVo.getCompanyId(), owner, viewVo.getName(), viewVo.getType(), filters,
				columns, Boolean.valueOf(Boolean.TRUE.equals(viewVo.getSystem())),
				viewVo.getPermissions().getSharedWith());
		v.setSharedTeams(viewVo.getPermissions().getSharedTeams());
		v.setSharedUsers(viewVo.getPermissions().getSharedUsers());

		v.setDefaultSequence(0);

		View vCreated = viewVo.getId() == null || viewVo.getId() <= 0 ? viewDao.create(companyId, v)
				: viewDao.update(companyId, v);

		UserViewVo createdView = toUserViewVo(vCreated, viewVo.getOwnerId());

		response.setInstance(createdView);
		return response;
	}

	/**
	 * A null view maps to an empty UserViewVo instead of failing. Missing or unparsable filters
	 * fall back to an empty UserFilterVo, so the picker setup below always has an object to fill
	 * in.
	 */
	private UserViewVo toUserViewVo(View userView, Long userId) {
		if (userView == null) {
			return new UserViewVo();
		}
		UserFilterVo filters = null;
		if (StringUtils.isNotEmpty(userView.getFilters())) {
			filters = CustomObjectMapper.getObject(userView.getFilters(), UserFilterVo.class);
		}
		if (filters == null) {
			filters = new UserFilterVo();
		}
		Map<Long, User> usersMap = setPickerData(userView.getCompanyId(), filters);

		List<SegmentColumns> columns = null;
		if (StringUtils.isNotBlank(userView.getColumns())) {
			TypeReference<List<SegmentColumns>> mapType = new TypeReference<List<SegmentColumns>>() {
			};
			columns = CustomObjectMapper.getObject(userView.getColumns(), mapType);
		}

		PermissionVo permissions = new PermissionVo(userView.getSharedWith());
		permissions.setSharedTeams(userView.getSharedTeams());
		permissions.setSharedUsers(userView.getSharedUsers());

		Boolean editable = Boolean.FALSE;
		Boolean shared = Boolean.FALSE;
		if (userView.getOwner() != null && userView.getOwner().getId() != null) {
			// Editable only for the owner of a non-system view. This unboxes getSystem, so a null
			// system flag throws a NullPointerException here.
			editable = !userView.getSystem() && userView.getOwner().getId().equals(userId);
		}
		// Shared means a non-system view owned by someone else, so a view is never both editable
		// and shared.
		if (Boolean.FALSE.equals(userView.getSystem()) && userView.getOwner() != null
				&& userView.getOwner().getId() != null) {
			shared = !userView.getSystem() && !userView.getOwner().getId().equals(userId);
		}

		Long ownerId = userView.getOwner() != null ? userView.getOwner().getId() : null;
		UserViewVo vo = new UserViewVo(userView.getId(), userView.getCompanyId(), userView.getName(), filters, columns,
				permissions, userView.getOwner(), editable, shared, userView.getSystem(), ownerId, userView.getType());

		vo.setUsersMap(usersMap);
		return vo;
	}

	/**
	 * Fills in display pickers for every id list in the saved filters, modifying the filters in
	 * place. Returns the users map so the view can resolve user ids without another lookup.
	 */
	private Map<Long, User> setPickerData(Long companyId, UserFilterVo filters) {
		// The users map is built first because both the user and manager pickers below read from
		// it. Ids with no matching user are dropped by the nonNull filter.
		Map<Long, User> usersMap = getUsersMapForSelectedUsers(companyId, filters);
		List<PickerVo<Long>> userSelectedItems = Optional.ofNullable(filters.getUserIds()).orElse(Collections.emptyList())
				.stream().map(id -> getUserPickerVo(id, usersMap)).filter(Objects::nonNull).collect(Collectors.toList());
		filters.setUserSelectedItems(userSelectedItems);

		List<PickerVo<Long>> managerSelectedItems = Optional.ofNullable(filters.getManagerIds())
				.orElse(Collections.emptyList()).stream().map(id -> getUserPickerVo(id, usersMap))
				.filter(Objects::nonNull).collect(Collectors.toList());
		filters.setManagerSelectedItems(managerSelectedItems);

		List<Role> roles = roleDao.findByIds(companyId, filters.getRoleIds(), new RoleConverterConfig());
		List<PickerVo<Long>> roleSelectedItems = Optional.ofNullable(roles).orElse(Collections.emptyList()).stream()
				.map(entity -> new PickerVo<Long>(entity.getId(), entity.getLabel(),
						entity.getDeleted().booleanValue()))
				.collect(Collectors.toList());
		filters.setRoleSelectedItems(roleSelectedItems);

		List<Designation> designations = desService.findByIds(companyId, filters.getDesignationIds(),
				new DesignationConverterConfig());
		List<PickerVo<Long>> designationSelectedItems = Optional.ofNullable(designations)
				.orElse(Collections.emptyList()).stream()
				.map(entity -> new PickerVo<Long>(entity.getId(), entity.getName(),
						entity.getDeleted().booleanValue()))
				.collect(Collectors.toList());
		filters.setDesignationSelectedItems(designationSelectedItems);

		List<Team> teams = teamService.findByIds(companyId, filters.getTeamIds());
		List<PickerVo<Long>> teamSelectedItems = Optional.ofNullable(teams).orElse(Collections.emptyList()).stream()
				.map(entity -> new PickerVo<Long>(entity.getId(), entity.getName(),
						entity.getDeleted().booleanValue()))
				.collect(Collectors.toList());
		filters.setTeamSelectedItems(teamSelectedItems);

		// A status id doubles as an index into USER_STATUS_DESC. An id outside the array's bounds
		// throws ArrayIndexOutOfBoundsException.
		List<PickerVo<Long>> statusSelectedItems = Optional.ofNullable(filters.getStatusIds())
				.orElse(Collections.emptyList()).stream().map(
						status -> new PickerVo<Long>(Long.valueOf(status.intValue()),
								Constants.USER_STATUS_DESC[status.intValue()], false))
				.collect(Collectors.toList());
		filters.setStatusSelectedItems(statusSelectedItems);

		setAttributeFilterDefaultUsers(companyId, filters);

		Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		// Leave filter data is added only when the LEAVE_ENABLED setting exists and parses as
		// "true". A missing setting, or any other value, counts as disabled.
		if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {

			// Every UserLeaveDataService bean gets to fill in the same filters object. If there
			// are none, the loop does nothing.
			Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
			Collection<UserLeaveDataService> services = beans.values();
			for (UserLeaveDataService userLeaveDataService : services) {
				userLeaveDataService.setUserLeaveFilterData(companyId, filters);
			}
		}
		return usersMap;
	}

	private void setAttributeFilterDefaultUsers(Long companyId, UserFilterVo filters) {
		if (filters.getProfileAttributeFilters() != null && !filters.getProfileAttributeFilters().isEmpty()) {
			Set<Long> userIds = new HashSet<>();
			// Profile attribute filter keys may be negative; the sign is dropped here so that one
			// attribute lookup serves both the positive and the negative key of the same
			// attribute.
			List<Long> attrIds = filters.getProfileAttributeFilters().keySet().stream().map(Math::abs)
					.collect(Collectors.toList());
			Map<Long, ProfileAttribute> attributes = profileAttributeDao.findByIds(companyId, attrIds,
					new ProfileAttributeConverterConfig());
			for (Map.Entry<Long, UserProfileAttributeFilterVo> entry : filters.getProfileAttributeFilters().entrySet()) {
				// Math.abs on the key has to match the ids passed to findByIds, otherwise a
				// negated key would never find its attribute and its user ids would be skipped.
				ProfileAttribute attr = attributes.get(Math.abs(entry.getKey()));
				if (attr != null && CollectionUtils.isNotEmpty(entry.getValue().getValue())) {
					if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == attr.getType()
							|| ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == attr.getType()) {
						userIds.addAll(entry.getValue().getValue());
					}
				}
			}
			// Nothing is fetched when no user picker attribute has selected values.
			if (CollectionUtils.isEmpty(userIds)) {
				return;
			}

			List<User> users = dao.getByIds(companyId, new ArrayList<>(userIds), new UserConverterConfig());
			Map<Long, User> usersMap = users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
			// userIds is never null here; the user lookup and picker mapping match
			// getUsersMapForSelectedUsers.
			List<PickerVo<Long>> usersList = Optional.ofNullable(userIds).orElse(Collections.emptySet()).stream()
					.map(id -> getUserPickerVo(id, usersMap)).filter(Objects::nonNull).collect(Collectors.toList());

			setDefaultUsersData(filters, attributes, usersList);
		}

	}

	/**
	 * Sets default picker values only on user picker attribute filters. Each filter receives the
	 * subset of usersList whose ids it selected.
	 */
	private void setDefaultUsersData(UserFilterVo filters, Map<Long, ProfileAttribute> attributes,
			List<PickerVo<Long>> usersList) {
		for (Map.Entry<Long, UserProfileAttributeFilterVo> entry : filters.getProfileAttributeFilters().entrySet()) {
			ProfileAttribute attr = attributes.get(Math.abs(entry.getKey()));

			if (attr != null && (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == attr.getType()
					|| ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == attr.getType())) {
				List<PickerVo<Long>> defaultUsers = usersList.stream()
						.filter(user -> entry.getValue().getValue().contains(user.getValue()))
						.collect(Collectors.toList());
				entry.getValue().setUsersDefaultValues(defaultUsers);
			}
		}

	}

	/**
	 * Returns null for an id with no loaded user, so callers filter out nulls and deleted or
	 * unknown users never break the mapping. Deleted status is flagged on the picker instead of
	 * hiding the user.
	 */
	private PickerVo<Long> getUserPickerVo(Long userId, Map<Long, User> usersMap) {
		PickerVo<Long> vo = null;
		if (usersMap.containsKey(userId)) {
			User entity = usersMap.get(userId);
			vo = new PickerVo<Long>(entity.getId(), entity.getDisplayName(),
					User.DELETED.equals(entity.getStatus()), entity.getStatus());
		}
		return vo;
	}

	private Map<Long, User> getUsersMapForSelectedUsers(Long companyId, UserFilterVo filters) {
		List<Long> userIds = new ArrayList<>();
		userIds.addAll(Optional.ofNullable(filters.getUserIds()).orElse(Collections.emptyList()));
		userIds.addAll(Optional.ofNullable(filters.getManagerIds()).orElse(Collections.emptyList()));
		List<Long> attributeIds = filters.getSelectedProfileAttributeIds();
		Map<Long, ProfileAttribute> attributes = profileAttributeDao.findByIds(companyId, attributeIds,
				new ProfileAttributeConverterConfig());
		Map<Long, String> attributeFilters = Optional.ofNullable(filters.getAttributeFilters())
				.orElse(Collections.emptyMap());
		for (Map.Entry<Long, ProfileAttribute> entry : attributes.entrySet()) {
			if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == entry.getValue().getType()
					|| ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == entry.getValue().getType()) {
				userIds.addAll(StringSplitter.splitToLongList(attributeFilters.get(entry.getKey())));
				// Attribute filters can be stored under the negated attribute id as well as the
				// positive one, so user ids are gathered from both keys. For attribute 12, the
				// entries under 12 and -12 are both read.
				userIds.addAll(StringSplitter.splitToLongList(attributeFilters.get(-entry.getKey())));
			}
		}

		// Direct reports are stored under a fixed default attribute id instead of a fetched
		// ProfileAttribute, so they are picked up separately from the loop above.
		if (attributeFilters.containsKey(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue())) {
			userIds.addAll(StringSplitter.splitToLongList(
					attributeFilters.get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue())));
		}

		// Ids can repeat across the user, manager and attribute lists. Collectors.toMap throws on
		// a duplicate key, so this relies on getByIds returning each user only once.
		List<User> users = dao.getByIds(companyId, userIds, new UserConverterConfig());
		return users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
	}

}
