/*
 * Implements the user-directory service on top of the injected DAOs and services, covering several
 * flows. It manages saved user views (segment views and one sub-filter view per user) and fills
 * them with picker labels. It runs paged user searches and decorates each result with edit flags,
 * custom profile-attribute values and direct reports. It builds profile pages limited to the
 * attributes the viewer may see. Create and update validate the input first; validation may create
 * designations and teams, which are deleted again when validation fails or an exception occurs,
 * and successful writes emit history entries and events. An hrms sync turns a JSON batch of users
 * into creates and updates, writing a status into every JSON item and resolving managers in a
 * second pass once all users are processed.
 */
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.event.user.UserEvent;
import com.lantetia.apps.event.user.UserExportEvent;
import com.lantetia.apps.event.user.UserProfileEditedEvent;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.event.user.UserTimezoneUpdatedEvent;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeType;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.PermissionUtils;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserProfileVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.directory.TeamVo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public abstract class AbstractUserServiceImpl implements UserService {

	/**
	 * Role names, map keys and JSON property names used by the validation and hrms sync code; the
	 * methods below use matching string literals such as "COMPANY_ID", "status" and "NO_ACCESS".
	 */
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

	/**
	 * Runs the asynchronous Excel export in exportUserToExcel; the constructor receives the bean
	 * qualified as "forkJoinExecutor".
	 */
	protected Executor executor;
	protected final UserExportService userExportService;
	private final FileStoreService fileStore;
	private final SettingDao<Setting> settingService;
	private final AdfRenderService adfRenderService;
	private final ViewDao<View> viewDao;

	/**
	 * Only stores the collaborators; nothing is queried at construction, so every lookup happens
	 * inside the service methods.
	 */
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
	 * Picks the view to show. A positive viewId is looked up with the caller's id. Otherwise a
	 * sub-view request uses the caller's sub-filter view and creates one when absent, while a
	 * normal request uses the caller's last segment view. Only segment views are recorded as the
	 * last view, so opening the sub-filter never changes what the next non-sub request falls back
	 * to.
	 */
	@Override
	@Transactional
	public ServiceResponse<UserViewVo> getUserView(Long companyId, User loggedInUser, Long viewId,
			boolean isSubView) {
		ServiceResponse<UserViewVo> response = ServiceResponse.createInstance();
		View v = null;
		Long userId = loggedInUser.getId();
		// A null, zero or negative viewId counts as "no view chosen" and triggers the fallbacks
		// below.
		if (viewId != null && viewId > 0) {
			Optional<View> vOpt = viewDao.findByIdForUser(companyId, viewId, userId);
			v = vOpt.orElse(null);
		} else {
			if (isSubView) {
				// get filter from saved view
				Optional<View> vOpt = viewDao.findFilterView(companyId, userId, View.TYPE_USER_SUB_FILTER,
						new ViewConverterConfig());
				// A missing sub-filter view is created and returned at once; this path skips the
				// last-view bookkeeping below.
				if (!vOpt.isPresent()) {
					// create a filter view and use it here
					return createFilterView(companyId, userId);
				}
				v = vOpt.get();
			} else {
				v = viewDao.getLastView(companyId, userId, View.TYPE_USER_SEGMENT);
			}
		}

		// Reached when the id lookup found nothing or no last segment view is stored; the error is
		// keyed "selectSegment" so the caller can ask the user to pick one.
		if (v == null) {
			return response.addError("selectSegment", i18n.getText("com.lantetia.apps.core.segment.selected.error"));
		}

		// Remembers the chosen segment so a later call with no viewId reopens it.
		if (!isSubView) {
			viewDao.saveLastView(companyId, userId, v.getId());
		}

		UserViewVo view = toUserViewVo(v, userId);
		return response.setInstance(view);
	}

	/**
	 * Re-reads the sub-filter view first, so an existing one is reused instead of duplicated.
	 * Otherwise it builds an owner-only view with an empty UserFilterVo and persists it through
	 * saveView. For owner 42 the name is "User_Sub_Filter_42", and the null id makes saveView
	 * create rather than update.
	 */
	private ServiceResponse<UserViewVo> createFilterView(Long companyId, Long userId) {
		ServiceResponse<UserViewVo> response = new ServiceResponse<>();
		Optional<View> vOpt = viewDao.findFilterView(companyId, userId, View.TYPE_USER_SUB_FILTER,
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
			viewVo.setName("User_Sub_Filter_" + userId);
			viewVo.setCompanyId(companyId);
			viewVo.setOwnerId(userId);
			viewVo.setType(View.TYPE_USER_SUB_FILTER);
			PermissionVo permissions = new PermissionVo();
			permissions.setSharedWith(SharedWithOptsEnum.OWNER.getId().intValue());
			viewVo.setPermissions(permissions);
			viewVo.setFilters(new UserFilterVo());
			response = saveView(companyId, viewVo);
		}

		return response;
	}

	/**
	 * Persists a UserViewVo: loads the owner entity, serializes filters and columns to JSON,
	 * builds the entity and creates or updates it, then converts the stored view back with
	 * toUserViewVo so the response carries picker labels. A missing owner is passed on as null
	 * rather than rejected.
	 */
	private ServiceResponse<UserViewVo> saveView(Long companyId, UserViewVo viewVo) {
		ServiceResponse<UserViewVo> response = new ServiceResponse<>();
		Optional<User> ownerOpt = findById(companyId, viewVo.getOwnerId(), new UserConverterConfig());
		User owner = ownerOpt.isPresent() ? ownerOpt.get() : null;
		// Filters
		UserFilterVo filterVo = viewVo.getFilters();
		// Mutates the caller's filter object; default values are stripped before serialization so
		// they are not stored in the JSON.
		filterVo.removeDefaultValues();
		String filters = CustomObjectMapper.getJson(filterVo);
		// An empty or null column list is stored as null, not as an empty JSON array.
		String columns = null;
		if (CollectionUtils.isNotEmpty(viewVo.getColumns())) {
			columns = CustomObjectMapper.getJson(viewVo.getColumns());
		}
		// A null system flag on the request becomes FALSE.
		View v = new ViewVo(viewVo.getId(), viewVo.getCompanyId(), owner, viewVo.getName(), viewVo.getType(), filters,
				columns, Boolean.valueOf(Boolean.TRUE.equals(viewVo.getSystem())),
				viewVo.getPermissions().getSharedWith());
		v.setSharedTeams(viewVo.getPermissions().getSharedTeams());
		v.setSharedUsers(viewVo.getPermissions().getSharedUsers());

		// The default sequence is reset to 0 on every save, including updates.
		v.setDefaultSequence(0);

		// A null or non-positive id means a new view; any positive id updates the existing row.
		View vCreated = viewVo.getId() == null || viewVo.getId() <= 0 ? viewDao.create(companyId, v)
				: viewDao.update(companyId, v);

		UserViewVo createdView = toUserViewVo(vCreated, viewVo.getOwnerId());

		response.setInstance(createdView);
		return response;
	}

	/**
	 * Turns a stored view into the response object. It parses the filter and column JSON, fills
	 * picker labels into the filter, copies sharing data and derives the editable and shared flags
	 * for the given user. A null view yields an empty UserViewVo rather than null, so callers can
	 * chain getters safely.
	 */
	private UserViewVo toUserViewVo(View userView, Long userId) {
		if (userView == null) {
			return new UserViewVo();
		}
		UserFilterVo filters = null;
		if (StringUtils.isNotEmpty(userView.getFilters())) {
			filters = CustomObjectMapper.getObject(userView.getFilters(), UserFilterVo.class);
		}
		// A blank filter string or a JSON value that parses to null both fall back to an empty
		// filter, so setPickerData always receives an object.
		if (filters == null) {
			filters = new UserFilterVo();
		}
		// setPickerData writes the picker lists into filters as a side effect and returns the
		// users it loaded, which are attached to the result below.
		Map<Long, User> usersMap = setPickerData(userView.getCompanyId(), filters);

		List<SegmentColumns> columns = null;
		if (StringUtils.isNotBlank(userView.getColumns())) {
			// The anonymous TypeReference subclass keeps the List<SegmentColumns> element type for
			// the JSON mapper, which a plain List.class could not convey.
			TypeReference<List<SegmentColumns>> mapType = new TypeReference<List<SegmentColumns>>() {
			};
			columns = CustomObjectMapper.getObject(userView.getColumns(), mapType);
		}

		PermissionVo permissions = new PermissionVo(userView.getSharedWith());
		permissions.setSharedTeams(userView.getSharedTeams());
		permissions.setSharedUsers(userView.getSharedUsers());

		Boolean editable = Boolean.FALSE;
		Boolean shared = Boolean.FALSE;
		// Editable only for a non-system view owned by this user. For owner 7 and user 9 the value
		// is false; for owner 9 and user 9 it is true.
		if (userView.getOwner() != null && userView.getOwner().getId() != null) {
			editable = !userView.getSystem() && userView.getOwner().getId().equals(userId);
		}
		// Shared is the mirror case: a non-system view owned by someone else. A view with no owner
		// stays neither editable nor shared.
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
	 * Converts the id lists inside the filter into picker entries (id, label, deleted flag) for
	 * users, managers, roles, designations, teams and statuses. Users are loaded once through
	 * getUsersMapForSelectedUsers, and ids that did not load are dropped by the nonNull filter.
	 * When leave is enabled, each UserLeaveDataService bean adds its own filter data.
	 */
	private Map<Long, User> setPickerData(Long companyId, UserFilterVo filters) {
		Map<Long, User> usersMap = getUsersMapForSelectedUsers(companyId, filters);
		List<PickerVo<Long>> userSelectedItems = Optional.ofNullable(filters.getUserIds()).orElse(Collections.emptyList())
				.stream().map(id -> getUserPickerVo(id, usersMap)).filter(Objects::nonNull).collect(Collectors.toList());
		filters.setUserSelectedItems(userSelectedItems);

		List<PickerVo<Long>> managerSelectedItems = Optional.ofNullable(filters.getManagerIds())
				.orElse(Collections.emptyList()).stream().map(id -> getUserPickerVo(id, usersMap))
				.filter(Objects::nonNull).collect(Collectors.toList());
		filters.setManagerSelectedItems(managerSelectedItems);

		// Roles, designations and teams are each fetched in one call by id list; the deleted flag
		// marks entries that the picker should show as deleted.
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

		// Each status value serves both as the picker id and as an index into
		// Constants.USER_STATUS_DESC; status 1 gives id 1 with label USER_STATUS_DESC[1], so every
		// stored status must be a valid index of that array.
		List<PickerVo<Long>> statusSelectedItems = Optional.ofNullable(filters.getStatusIds())
				.orElse(Collections.emptyList()).stream().map(
						status -> new PickerVo<Long>(Long.valueOf(status.intValue()),
								Constants.USER_STATUS_DESC[status.intValue()], false))
				.collect(Collectors.toList());
		filters.setStatusSelectedItems(statusSelectedItems);

		// Adds default-user picker data for profile-attribute filters on user-picker attributes.
		setAttributeFilterDefaultUsers(companyId, filters);

		// A missing setting, or any value other than "true" ignoring case, leaves leave handling
		// off, because Boolean.parseBoolean returns false for such text.
		Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {

			// Every bean implementing UserLeaveDataService gets a chance to add data, not just
			// one.
			Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
			Collection<UserLeaveDataService> services = beans.values();
			for (UserLeaveDataService userLeaveDataService : services) {
				userLeaveDataService.setUserLeaveFilterData(companyId, filters);
			}
		}
		return usersMap;
	}

	/**
	 * Profile-attribute filter keys can be negative, so Math.abs maps them to the attribute id;
	 * keys 5 and -5 both resolve attribute 5. It gathers the selected user ids of every filter on
	 * a single- or multi-user-picker attribute, loads those users in one query, and hands them to
	 * setDefaultUsersData to split back per filter.
	 */
	private void setAttributeFilterDefaultUsers(Long companyId, UserFilterVo filters) {
		if (filters.getProfileAttributeFilters() != null && !filters.getProfileAttributeFilters().isEmpty()) {
			Set<Long> userIds = new HashSet<>();
			List<Long> attrIds = filters.getProfileAttributeFilters().keySet().stream().map(Math::abs)
					.collect(Collectors.toList());
			Map<Long, ProfileAttribute> attributes = profileAttributeDao.findByIds(companyId, attrIds,
					new ProfileAttributeConverterConfig());
			for (Map.Entry<Long, UserProfileAttributeFilterVo> entry : filters.getProfileAttributeFilters().entrySet()) {
				ProfileAttribute attr = attributes.get(Math.abs(entry.getKey()));
				if (attr != null && CollectionUtils.isNotEmpty(entry.getValue().getValue())) {
					if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == attr.getType()
							|| ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == attr.getType()) {
						userIds.addAll(entry.getValue().getValue());
					}
				}
			}
			// No picker filter has a selected value, so nothing is loaded and the filters keep
			// their current default-user lists.
			if (CollectionUtils.isEmpty(userIds)) {
				return;
			}

			List<User> users = dao.getByIds(companyId, new ArrayList<>(userIds), new UserConverterConfig());
			// Collectors.toMap needs distinct ids; the result keys the loaded users for the picker
			// conversion below.
			Map<Long, User> usersMap = users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
			List<PickerVo<Long>> usersList = Optional.ofNullable(userIds).orElse(Collections.emptySet()).stream()
					.map(id -> getUserPickerVo(id, usersMap)).filter(Objects::nonNull).collect(Collectors.toList());

			setDefaultUsersData(filters, attributes, usersList);
		}

	}

	/**
	 * For each filter on a user-picker attribute, keeps the loaded users whose id appears in that
	 * filter's own value list. If filter 5 selected [3, 4], filter -8 selected [4] and users 3 and
	 * 4 loaded, filter 5 gets both and filter -8 gets only user 4.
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
	 * Returns null for an id that did not load, for example a user removed from the company, and
	 * callers drop those nulls; the deleted flag and status come from the loaded entity.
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

	/**
	 * Collects every user id the filter needs labels for: plain user ids, manager ids, the stored
	 * values of user-picker attribute filters under both the positive and the negated attribute
	 * key, and the DIRECT_REPORTS default attribute. It loads them with one getByIds call.
	 * Attribute filter values are strings that StringSplitter turns into id lists.
	 */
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
				// Both the key and its negation are read because a filter for attribute 12 may be
				// stored under 12 or -12.
				userIds.addAll(StringSplitter.splitToLongList(attributeFilters.get(entry.getKey())));
				userIds.addAll(StringSplitter.splitToLongList(attributeFilters.get(-entry.getKey())));
			}
		}

		// DIRECT_REPORTS is a default attribute whose filter value also holds user ids, so it is
		// added even though no ProfileAttribute row backs it.
		if (attributeFilters.containsKey(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue())) {
			userIds.addAll(StringSplitter.splitToLongList(
					attributeFilters.get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue())));
		}

		List<User> users = dao.getByIds(companyId, userIds, new UserConverterConfig());
		return users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
	}

	/**
	 * Replaces the filters of the caller's sub-filter view and saves it. The owner converter is
	 * set so toUserViewVo can compute the editable flag. When no sub-filter view exists yet,
	 * createFilterView first persists an empty one, and the second saveView call then updates it
	 * with the given filter.
	 */
	@Transactional
	@Override
	public ServiceResponse<UserViewVo> updateFilterView(Long companyId, User loggedInUser, UserFilterVo filter) {
		ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
		viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		
		Optional<View> vOpt = viewDao.findFilterView(companyId, loggedInUser.getId(), View.TYPE_USER_SUB_FILTER, viewConverterConfig);
		
		View v = null;
		if(vOpt.isPresent()) {
			v = vOpt.get();
			UserViewVo userView = toUserViewVo(v, loggedInUser.getId());
			userView.setFilters(filter);
			
			// Copies the stored company and type onto the object so saveView writes them back
			// unchanged.
			userView.setCompanyId(v.getCompanyId());
			userView.setType(v.getType());
			
			return saveView(companyId, userView);
		}else {
			UserViewVo userView = createFilterView(companyId, loggedInUser.getId()).getInstance();
			userView.setFilters(filter);
			return saveView(companyId, userView);
		}
	}

	/**
	 * Resolves the view from the request and delegates; getSelectedView can return null, which the
	 * overload below accepts.
	 */
	@Transactional
	@Override
	public Page<User> search(Long companyId, User loggedInUser, SearchRequestVo requestParams, UserConverterConfig userConverterConfig) {
		UserViewVo view = getSelectedView(companyId, loggedInUser, requestParams);
		return search(companyId, loggedInUser, requestParams, view, userConverterConfig);
	}

	/**
	 * Builds the page request, returns an empty page when the caller lacks the view-user
	 * permission, and otherwise searches with the view's filters. Each returned user is then
	 * filled with custom column values, edit flags and, when requested, direct reports. The order
	 * matters: attribute metadata is attached to the view before dao.search receives it, and
	 * permissions are computed on the loaded page.
	 */
	@Transactional
	@Override
	public Page<User> search(Long companyId, User loggedInUser, SearchRequestVo requestParams, UserViewVo view, UserConverterConfig userConverterConfig) {
		Integer pageNum = Optional.ofNullable(requestParams.getPageNumber()).map(s -> s).orElse(0);
		// A null, zero or negative page size becomes 10; for example -3 gives 10 and 25 stays 25.
		// The page number defaults to 0.
		Integer pageSize = Optional.ofNullable(requestParams.getPageSize()).map(s -> s > 0 ? s : 10).orElse(10);
		String orderBy = StringUtils.isNotBlank(requestParams.getSortBy()) ? requestParams.getSortBy() : "display_name";
		Sort.Direction sortDirection = Sort.Direction.ASC;
		try {
			// Sort.Direction.fromString throws IllegalArgumentException for null or anything other
			// than asc/desc in any case, so such input keeps the ASC default.
			sortDirection = Sort.Direction.fromString(requestParams.getSortDirection());
		}catch(IllegalArgumentException e) {}
		
		Sort sort = Sort.by(sortDirection, orderBy);
		
		Pageable req = PageRequest.of(pageNum, pageSize, sort);
		
		// The permission check comes after the Pageable is built so the empty page still reports
		// the requested page and size.
		if(!DirectoryPermission.hasViewUser(loggedInUser)) {
			return new PageImpl<User>(Collections.emptyList(), req, 0);
		}
		
		List<SelectedAttributesVo> selectedColumns = getSelectedColumns(view);

		// Fills the view's filter and sub-filter objects with attribute metadata and indirect
		// reporters before they are handed to dao.search.
		setAttributeFilterData(companyId, loggedInUser, view);
		
		Page<User> users = dao.search(companyId, loggedInUser, view, req, userConverterConfig);
		
		setUserAttributesData(companyId, loggedInUser, users.getContent(), selectedColumns);
		setPermissions(companyId, users, loggedInUser);
		
		//set direct reports, two options, 1. true 2. selected Columns have direct reports attribute. 
		if(Boolean.TRUE.equals(requestParams.getSetDirectReports()) 
				|| selectedColumns.stream().anyMatch(attr -> Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attr.getType())
						&& Long.valueOf(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().intValue()).equals(attr.getId()))) {
			setDirectReports(companyId, users);
		}
		
		return users;
	}

	/**
	 * Copies the view's columns into SelectedAttributesVo objects, treating a null isMappedBy as
	 * false; a null view or one without columns gives an empty list, which makes custom-attribute
	 * population a no-op.
	 */
	private List<SelectedAttributesVo> getSelectedColumns(UserViewVo view){
		List<SelectedAttributesVo> selectedColumns = new ArrayList<SelectedAttributesVo>();
		
		if((view != null) && CollectionUtils.isNotEmpty(view.getColumns())) {
			for(SegmentColumns column : view.getColumns()) {
				SelectedAttributesVo attr = new SelectedAttributesVo();
				attr.setId(column.getId());
				attr.setName(column.getName());
				attr.setType(column.getType());
				attr.setIsMappedBy(column.getIsMappedBy() != null ? column.getIsMappedBy() : Boolean.FALSE);
				
				selectedColumns.add(attr);
			}
		}
		
		return selectedColumns;
	}

	/**
	 * Loads all direct reports of the page's users in one unpaged findAll, filtered by manager id,
	 * and groups them by manager. Users 1 and 2 with reports A and B both managed by 1 end up as
	 * user 1 → [A, B] and user 2 → []. Users with no reports get an empty list, never null. The
	 * manager converter is needed because grouping reads user.getManager().
	 */
	private void setDirectReports(Long companyId, Page<User> users) {
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		
		List<Long> userIds = users.getContent().stream().map(User::getId).collect(Collectors.toList());
		UserFilter userFilter = UserFilter.init().managerIds(userIds).build();
		// selectedColumns is null here, so the findAll overload skips custom-attribute population
		// for the reports.
		Page<User> directReports = findAll(companyId, userFilter, PageRequest.of(0, Integer.MAX_VALUE), null, userConverterConfig);
		Map<Long, List<User>> userManagerMap = new HashMap<Long, List<User>>();
		for (User user : directReports.getContent()) {
			if(user.getManager() != null) {
				List<User> dRpts = userManagerMap.getOrDefault(user.getManager().getId(), new ArrayList<User>());
				dRpts.add(user);
				userManagerMap.put(user.getManager().getId(), dRpts);
			}
		}
		for (User user : users.getContent()) {
			user.setDirectReports(userManagerMap.getOrDefault(user.getId(), new ArrayList<User>()));
		}
	}

	/**
	 * Gathers the attribute ids used by the main filter (absolute values of its profile-attribute
	 * filter keys) and by the sub-filter's selected attribute ids, and loads them in one query.
	 * Each filter object then gets only its own attributes, and both get the caller's indirect
	 * reporters. Nothing is touched when neither filter references an attribute.
	 */
	private void setAttributeFilterData(Long companyId, User loggedInUser, UserViewVo view) {
		//two users attribute filter and content filters
		if(view == null)
			return;
		Set<Long> allprofileAttributeIds = new HashSet<>();
		Set<Long> profileAttributeIds = Optional.ofNullable(view)
				.map(UserViewVo::getFilters)
				.map(UserFilterVo::getProfileAttributeFilters)
				.map(Map::keySet)
				.map(filter -> filter.stream().map(Math::abs).collect(Collectors.toSet()))
				.orElse(Collections.emptySet());
		
		
		Set<Long> selectedAttributeId = Optional.ofNullable(view)
				.map(UserViewVo::getSubFilters)
				.map(UserFilterVo::getSelectedProfileAttributeIds)
				.map(filters -> filters.stream().collect(Collectors.toSet()))
				.orElse(Collections.emptySet());
		
		allprofileAttributeIds.addAll(profileAttributeIds);
		allprofileAttributeIds.addAll(selectedAttributeId);
		
		if(!allprofileAttributeIds.isEmpty()) {
			Map<Long, ProfileAttribute> attributesMap = profileAttributeDao.findByIds(companyId, new ArrayList<>(allprofileAttributeIds), new ProfileAttributeConverterConfig());
			Map<Long, ProfileAttribute> subFilterProfileAttributeMap = new HashMap<>();
			Map<Long, ProfileAttribute> filterProfileAttributeMap = new HashMap<>();
			
			for(Map.Entry<Long, ProfileAttribute> pa : attributesMap.entrySet())  {
				
				setAttributeMapData(profileAttributeIds, selectedAttributeId, subFilterProfileAttributeMap, filterProfileAttributeMap, pa);
			}
			
			if(view.getFilters() != null) {
				view.getFilters().setAttributesMap(filterProfileAttributeMap);
			}
			if(view.getSubFilters() != null) {
				view.getSubFilters().setAttributesMap(subFilterProfileAttributeMap);
			}
			
			// The indirect-reporter list is fetched only when at least one attribute was loaded,
			// saving the query for plain filters.
			setIndirectReporters(companyId, loggedInUser, view, attributesMap);
		}
		
	}

	private void setIndirectReporters(Long companyId, User loggedInUser, UserViewVo view,
			Map<Long, ProfileAttribute> attributesMap) {
		if(!attributesMap.isEmpty()) {
				List<Long> indirectReporters = dao.getIndirectReporters(companyId, loggedInUser.getId());
				if(view.getFilters() != null) {
					view.getFilters().setIndirectReporters(indirectReporters);
				}
				if(view.getSubFilters() != null) {
					view.getSubFilters().setIndirectReporters(indirectReporters);
				}
			
		}
	}

	/**
	 * Routes one loaded attribute into the sub-filter map when its id is among the sub-filter's
	 * selected ids and into the main map when it is among the main filter's ids; an attribute used
	 * by both lands in both maps. The loops act as membership tests on the two sets.
	 */
	private void setAttributeMapData(Set<Long> profileAttributeIds, Set<Long> selectedAttributeId,
			Map<Long, ProfileAttribute> subFilterProfileAttributeMap,
			Map<Long, ProfileAttribute> filterProfileAttributeMap, Map.Entry<Long, ProfileAttribute> pa) {
		if(CollectionUtils.isNotEmpty(selectedAttributeId)) {
			for(Long selectedPa : selectedAttributeId) {
				if(pa.getKey().equals(selectedPa)) {
					subFilterProfileAttributeMap.put(pa.getKey(), pa.getValue());
				}
			}
		}
		
		if(CollectionUtils.isNotEmpty(profileAttributeIds)) {
			for(Long attrId : profileAttributeIds) {
				if(pa.getKey().equals(attrId)) {
					filterProfileAttributeMap.put(pa.getKey(), pa.getValue());
				}
			}
		}
	}

	/**
	 * Returns the view to search with. With applyView TRUE the request's own id, name and filters
	 * are used as a temporary editable view, with no columns and no sub-filters. Otherwise the
	 * stored view is looked up by id, falling back to the last segment view; null is returned when
	 * neither exists. The caller's sub-filter view then supplies the sub-filters.
	 */
	@Transactional
	@Override
	public UserViewVo getSelectedView(Long companyId, User loggedInUser, SearchRequestVo requestParams) {
		//if apply user request as is, no view is needed
		UserViewVo selectedView = new UserViewVo();
		
		if(Boolean.TRUE.equals(requestParams.getApplyView())) {
			//apply requestParams as it is
			selectedView.setId(requestParams.getViewId());
			selectedView.setName(requestParams.getName());
			selectedView.setFilters(requestParams.getFilters());
			//temp view is editable
			selectedView.setEditable(true);
			
		}else {
			
			View view = null;
			
			if(requestParams.getViewId() != null && requestParams.getViewId() > 0) {
				//find view by id
				view = viewDao.findByIdForUser(companyId, requestParams.getViewId(), loggedInUser.getId()).orElse(null);
				
			} 
			
			// Also covers a requested id that found nothing for this user, which silently falls
			// back to the last segment view.
			if(view == null) {
				//find last view
				view = viewDao.getLastView(companyId, loggedInUser.getId(), View.TYPE_USER_SEGMENT);
				if(view == null)
					return null;
			}
			
			selectedView = toUserViewVo(view, loggedInUser.getId());
			
			View subFiltersView = viewDao.findFilterView(companyId, loggedInUser.getId(), View.TYPE_USER_SUB_FILTER, new ViewConverterConfig()).orElse(null);
				
			selectedView.setSubFilters(Optional.ofNullable(subFiltersView)
					.map(v -> toUserViewVo(v, loggedInUser.getId()))
					.map(UserViewVo::getFilters)
					.orElse(null));
			
			//if user don't have "view all user" and have only "view active user"
			if(!DirectoryPermission.hasViewAllUser(loggedInUser) && DirectoryPermission.hasViewOnlyAtiveUser(loggedInUser)) {
				
				if(selectedView.getSubFilters() != null) {
					selectedView.getSubFilters().setStatusIds(Arrays.asList(Integer.valueOf(User.ACTIVE)));
					
				}
			}
			
		}
		
		
		return selectedView;
	}

	/**
	 * Loads users with role, designation, manager and team details and delegates to the overload
	 * below.
	 */
	@Deprecated
	@Transactional
	@Override
	public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable, List<SelectedAttributesVo> selectedColumns){
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
		
		return findAll(companyId, filter, pageable, selectedColumns, userConverterConfig);
	}

	/**
	 * Runs the DAO query, then fills custom attributes and permission flags for the page. With no
	 * authenticated user, the logged-in user is taken from the filter's loggedInUserId, loaded
	 * with role permissions and wrapped by UserVo.populate, so background callers still get
	 * permission-aware results. A filter id of 0 or less leaves the user null, which skips
	 * setPermissions.
	 */
	@Transactional
	@Override
	public Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable, List<SelectedAttributesVo> selectedColumns, UserConverterConfig userConverterConfig) {
		Page<User> users = dao.findAll(companyId, filter, pageable, userConverterConfig);
		
		User loggedInUser = authenticationContext.getUser();
		
		if(loggedInUser == null && filter != null) {
			//get logged in user from filter
			
			UserConverterConfig loggedinUserConverterConfig = new UserConverterConfig();
			RoleConverterConfig rcConfig = new RoleConverterConfig();
			PermissionConverterConfig pcConfig = new PermissionConverterConfig(new PermissionModuleConverterConfig(), new PermissionOptionConverterConfig());
			rcConfig.setPermissionConverterConfig(pcConfig);
			loggedinUserConverterConfig.setRoleConverterConfig(rcConfig);
			
			if(filter.getLoggedInUserId() > 0) {
				Optional<User> userOpt = findById(companyId, Long.valueOf(filter.getLoggedInUserId()), loggedinUserConverterConfig);
				loggedInUser = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : null;
			}
		}
		
		// When selectedColumns is non-empty, populateCustomAttributes reads loggedInUser.getId(),
		// so a logged-in user must have been resolved by then.
		setUserAttributesData(companyId, loggedInUser, users.getContent(), selectedColumns);
		
		setPermissions(companyId, users, loggedInUser);
		
		return users;
	}

	/**
	 * Adds leave data through every UserLeaveDataService bean when LEAVE_ENABLED is true, then the
	 * custom profile-attribute column values.
	 */
	@Override
	public void setUserAttributesData(Long companyId, User loggedInUser, List<User> users, List<SelectedAttributesVo> selectedColumns) {
		//get all leave settings and add respective leave users data 
		Optional<Setting> leaveOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		boolean leaveEnabled = leaveOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		
		if(leaveEnabled) {
			Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
			Collection<UserLeaveDataService> services = beans.values();
			for(UserLeaveDataService userLeaveDataService : services) {
				userLeaveDataService.setUsersLeaveData(companyId, users, selectedColumns);
			}
		}
		
		
		populateCustomAttributes(companyId, users, selectedColumns, loggedInUser);
	}

	/**
	 * Sets canEdit, canEditRole and showEditButton on each user of the page. The edit button shows
	 * when the caller can edit the user, can edit roles, is admin, may edit at least one attribute
	 * given self/manager/indirect-manager relation, or (with leave enabled) may manage leave
	 * settings. Nothing is set for an empty page or a missing caller.
	 */
	private void setPermissions(Long companyId, Page<User> users, User loggedInUser) {
		if(users.hasContent() && loggedInUser != null && loggedInUser.getId() != null) {
			Optional<Setting> leaveOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
			boolean leaveEnabled = leaveOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
			
			boolean canEditRole = DirectoryPermission.hasEditUserRole(loggedInUser);
			boolean isAdmin = loggedInUser.isAdmin();
			
			// Indirect reporters are fetched once and reused for every user instead of once per
			// user.
			List<Long> indirectReporters = dao.getIndirectReporters(companyId, loggedInUser.getId());
			for(User user : users) {
				boolean canEdit = DirectoryPermission.validateEditUser(user, loggedInUser);
				boolean isManager = checkIsManager(user, loggedInUser.getId());
				boolean isIndirectManager = indirectReporters.contains(user.getId());
				// Admins short-circuit here; non-admins cost one canEditOneOfAttribute query per
				// user.
				boolean canEditOneOfAttribute = isAdmin || profileAttributeDao.canEditOneOfAttribute(companyId, loggedInUser.getId().equals(user.getId()), isManager, isIndirectManager);
				user.setCanEdit(canEdit);
				user.setCanEditRole(canEditRole);
				user.setShowEditButton(canEdit || (canEditRole || (canEditOneOfAttribute || (leaveEnabled && validateManageLeaveSettings(loggedInUser)) )));
			}
		}
	}

	/**
	 * Looks up the leave permission bean by name and runs its manage-setting check; true only when
	 * that check adds no error. Any exception, such as the bean not existing, is logged and yields
	 * false.
	 */
	private boolean validateManageLeaveSettings(User loggedInUser) {
		
		ServiceResponse<?> response = new ServiceResponse<>();
		boolean res = false;
		try {
			PermissionDataService service = BeanCreator.getBean("leavePermissionDataServiceImpl", PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);
			
			if(response.hasAnyErrors()) {
				res = false;
			}
			else {
				res = true;
			}
			
		}catch(Exception e) {
			logger.error("Error in validateLeavemanageSettings {}", e.getMessage());
		}
		
		return res;
		
	}

	/**
	 * Fills user.selectedAttributes for each page user with the values of the selected custom
	 * columns (column type 0 marks default columns, which are skipped). Attributes, the values of
	 * all users and the select-list options are each loaded in bulk. The ProfileAttribute objects
	 * in attributesMap are shared across all users, so each iteration clears their per-user
	 * fields, populates them for the current user and copies the result into a fresh
	 * SelectedAttributesVo.
	 */
	private void populateCustomAttributes(Long companyId, List<User> users, List<SelectedAttributesVo> selectedColumns, User loggedInUser) {
		if(CollectionUtils.isEmpty(selectedColumns)) {
			return;
		}
		
		//get profile attribute ids from selectedColumns
		List<Long> attributeIds = UserFilterVo.getProfileAttributeIds(selectedColumns.stream()
				.filter(col -> col.getType().intValue() != 0)
				.map(SelectedAttributesVo::getId)
				.collect(Collectors.toList())
				);
		
		//get profile attribute ids
		List<Long> profileAttributeIds = new ArrayList<Long>();
		List<ProfileAttribute> attributes = new ArrayList<ProfileAttribute>();
		Map<Long, ProfileAttribute> attributesMap = profileAttributeDao.findByIds(companyId, attributeIds, new ProfileAttributeConverterConfig());
		profileAttributeIds.addAll(attributesMap.keySet());
		attributes.addAll(attributesMap.values());
		
		// No selected column resolved to an existing attribute, so there is nothing to fill and
		// users keep their previous selectedAttributes.
		if(CollectionUtils.isEmpty(profileAttributeIds)) {
			return;
		}
		
		//get derived attributes
		Map<Long, List<Long>> derivedAttributeMap = getDerivedAttributesMap(attributes, profileAttributeIds);
		
		// The relation flags depend on the caller, so indirect reporters are loaded once for the
		// whole page.
		List<Long> indirectReporters = dao.getIndirectReporters(companyId, loggedInUser.getId());
		List<Long> userIds = users.stream().map(User::getId).collect(Collectors.toList());
		UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
		userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
		userProfileAttributeConverterConfig.setUserConverterConfig(new UserConverterConfig());
		//get user profile attributes from db for user ids and profile attributes (users by attribute)
		List<UserProfileAttribute> allUserProfileAttribute = userProfileAttribute.findAllByAttributeAndUserIds(companyId, profileAttributeIds, userIds, userProfileAttributeConverterConfig);
		
		// Resolves option ids found in select-list values to option labels once for all users.
		Map<Long, ProfileAttributeOption> proAttrOptionMap = getProfileAttributeOptionMap(companyId, allUserProfileAttribute);
		
		//set user profile attributes on user objects
		for(User user : users) {
			boolean isSelf = user.getId().equals(loggedInUser.getId());
			boolean isManager = checkIsManager(user, loggedInUser.getId());
			boolean isIndirectManager = indirectReporters.contains(user.getId());
			//set attribute user is involve in.
			List<SelectedAttributesVo> attrList = new ArrayList<>();
			
			//get user profile attributes for current user from fetched list (users by user)
			List<UserProfileAttribute> thisUserProfileAttributes = allUserProfileAttribute.stream()
					.filter(attr -> user.getId().equals(attr.getUser().getId()))
					.collect(Collectors.toList());
			
			for(SelectedAttributesVo col : selectedColumns.stream()
					.filter(col -> col.getType().intValue() != 0)
					.collect(Collectors.toList())) {
				
				ProfileAttribute attr = attributesMap.get(col.getId());
				
				//if attr is not null
				if(attr != null) {
					//get involved users/attributes of selected attribute 
					List<UserProfileAttribute> userProfileAttributes = getUserProfileAttributesByAttribute(attr, thisUserProfileAttributes, derivedAttributeMap);
					
					//remove extra properties of ProfileAttributes.
					attr.setUserProfileAttrValue(null);
					attr.setUser(null);
					attr.setUsers(null);
					attr.setMappedByUsers(null);
					
					SelectedAttributesVo selectedAttr = new SelectedAttributesVo();
					
					// Column isMappedBy true makes populateAtrribute load the users whose picker
					// attribute points at this user instead of this user's own selection.
					populateAtrribute(companyId, user.getId(), attr, userProfileAttributes, proAttrOptionMap, col.getIsMappedBy());
					
					selectedAttr.setId(attr.getId());
					// A mapped-by column is labelled with the attribute's mappedBy name, a normal
					// one with its name.
					selectedAttr.setName(col.getIsMappedBy() ? attr.getMappedBy() : attr.getName());
					selectedAttr.setType(attr.getType());
					selectedAttr.setIsMappedBy(col.getIsMappedBy());
					
					// Copies the value only if the attribute is active and visible to the caller;
					// otherwise selectedAttr keeps id, name and type but no value.
					setAttributeValue(attr, selectedAttr, loggedInUser, isSelf, isManager, isIndirectManager);
					
					attrList.add(selectedAttr);
				}
			}
			user.setSelectedAttributes(attrList);
		}
	}

    /**
     * Collects the integer values of single- and multi-select rows, which hold option ids, and
     * loads those options in one query keyed by option id. Rows without an integer value are
     * skipped. The rows must carry their ProfileAttribute, since its type is read here.
     */
    private Map<Long, ProfileAttributeOption> getProfileAttributeOptionMap(Long companyId,
                                                                           List<UserProfileAttribute> allUserProfileAttribute) {
        List<Long> proAttrOptionIds = allUserProfileAttribute.stream()
                .filter(attr -> Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value()).equals(attr.getProfileAttribute().getType())
                        || Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value()).equals(attr.getProfileAttribute().getType())
                )
                .filter(attr -> Objects.nonNull(attr.getIntegerValue()))
                .map(UserProfileAttribute::getIntegerValue)
                .map(Integer::longValue)
                .collect(Collectors.toList());

        List<ProfileAttributeOption> proAttrOptions = profileAttributeDao.findOptionsByOptionIds(companyId, proAttrOptionIds);
        return proAttrOptions.stream().collect(Collectors.toMap(ProfileAttributeOption::getId, Function.identity()));
    }

	/**
	 * For a derived attribute, returns the user's rows for the attributes its formula references
	 * (looked up in derivedAttributeMap); for any other type, the rows whose attribute id equals
	 * the attribute's own id.
	 */
	private List<UserProfileAttribute> getUserProfileAttributesByAttribute(ProfileAttribute attr, List<UserProfileAttribute> thisUserProfileAttributes, Map<Long, List<Long>> derivedAttributeMap) {
        if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(attr.getType())){
            return thisUserProfileAttributes.stream()
                    .filter(attribute -> derivedAttributeMap.getOrDefault(attr.getId(), Collections.emptyList())
                            .contains(attribute.getProfileAttribute().getId())
                    ).collect(Collectors.toList());
        }
        return thisUserProfileAttributes.stream()
                .filter(attribute -> attr.getId().equals(attribute.getProfileAttribute().getId()))
                .collect(Collectors.toList());
    }

	/**
	 * Builds derived-attribute id → referenced attribute ids for the derived attributes in the
	 * list. It also appends every referenced id to profileAttributeIds in place, which is how
	 * callers learn which extra attributes to fetch. Ids can appear twice when a referenced
	 * attribute was already in the list.
	 */
	private Map<Long, List<Long>> getDerivedAttributesMap(List<ProfileAttribute> attributes, List<Long> profileAttributeIds) {
        List<ProfileAttribute> derivedAttributes = new ArrayList<>();
        for (ProfileAttribute attr : attributes) {
            if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(attr.getType()))
                derivedAttributes.add(attr);
        }

        Map<Long, List<Long>> idMap = new HashMap<>();
        for (ProfileAttribute attr : derivedAttributes)
            addAssociatedAttributeIds(attr, idMap);

        List<Long> associatedDerivedAttributeIds = idMap.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toList());
        profileAttributeIds.addAll(associatedDerivedAttributeIds);

        return idMap;
    }

    /**
     * Handles only formulas starting with the DAYSDIFF name, ignoring case. Only the first two
     * comma-separated parts are read, so the formula must contain a comma. If derived attribute 30
     * has att(11) in its first part and att(12) in its second, the map gets 30 → [11, 12]. A part
     * without a numeric id between "att(" and ")" contributes 0 through NumberUtils.toLong.
     */
    private void addAssociatedAttributeIds(ProfileAttribute attr, Map<Long, List<Long>> idMap) {
        if (StringUtils.isNotEmpty(attr.getFormula()) &&
                attr.getFormula().toUpperCase().startsWith(ProfileAttribute.ProfileAttributeFormulas.DAYSDIFF.value())) {
            if (!idMap.containsKey(attr.getId())) {
                idMap.put(attr.getId(), new ArrayList<>());
            }

            String[] array1 = attr.getFormula().split(",");
            if (array1[0].toLowerCase().indexOf("att(") != -1) {
                String profileAttributeId = StringUtils.substringBetween(array1[0], "att(", ")");
                idMap.get(attr.getId()).add(NumberUtils.toLong(profileAttributeId));
            }

            if (array1[1].toLowerCase().indexOf("att(") != -1) {
                String profileAttributeId = StringUtils.substringBetween(array1[1], "att(", ")");
                idMap.get(attr.getId()).add(NumberUtils.toLong(profileAttributeId));
            }
        }
    }

	/**
	 * Copies the populated value of an active, visible attribute onto the column object.
	 * Multi-line text is converted from its stored JSON to plain text, mapped-by columns get the
	 * users pointing at this user, single pickers a one-element list (which may hold null), multi
	 * pickers the user list, and other types the string value. An inactive or hidden attribute
	 * leaves the column empty.
	 */
	private void setAttributeValue(ProfileAttribute attr, SelectedAttributesVo selectedAttr,
			User loggedInUser, boolean isSelf, boolean isManager, boolean isIndirectManager) {

		if (Boolean.TRUE.equals(attr.getActive())) {
			boolean isViewPermission = this.isViewPermission(loggedInUser, attr, isSelf, isManager, isIndirectManager);
			if (isViewPermission) {
				if (ProfileAttributeType.MULTI_LINE_TEXT.value() == attr.getType()) {
					selectedAttr.setValue(adfRenderService.jsonToText(attr.getUserProfileAttrValue()));
				} else {
				    if (selectedAttr.getIsMappedBy()) {
                        selectedAttr.setUsers(attr.getMappedByUsers());
                    } else if (ProfileAttributeType.SINGLE_USER_PICKER.value() == attr.getType()) {
					    selectedAttr.setUsers(Arrays.asList(attr.getUser()));
					} else if (ProfileAttributeType.MULTI_USER_PICKER.value() == attr.getType()) {
					    selectedAttr.setUsers(attr.getUsers());
					} else {
                        selectedAttr.setValue(attr.getUserProfileAttrValue());
					}
				}
			}
		}
	}

	/**
	 * True only for the direct manager; indirect managers are found separately through the DAO.
	 */
	private boolean checkIsManager(User user, Long loggedInUserId) {
		return user != null && user.getManager() != null && user.getManager().getId().equals(loggedInUserId);
	}

	/**
	 * Builds one user's profile page. Callers without the view-user permission may only open their
	 * own profile, and callers limited to active users cannot open inactive or deleted users other
	 * than themselves. The user comes with role, designation, manager and labelled teams, plus
	 * leave data when enabled, all direct reports and the attribute sections the caller may view.
	 */
	@Override
	@Transactional
	public ServiceResponse<UserProfileVo> getUserProfile(final Long companyId, final User loggedInUser,
			final Long id) {
		ServiceResponse<UserProfileVo> response = ServiceResponse.createInstance();
		// check if it is self profile
		if (!DirectoryPermission.hasViewUser(loggedInUser) && !loggedInUser.getId().equals(id)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			return response;
		}
		final UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		final TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		userConverterConfig.setTeamConverterConfig(teamConverterConfig);
		final Optional<User> userOption = dao.findById(companyId, id, userConverterConfig);
		if (!userOption.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			return response;
		}
		UserProfileVo userProfileVo = new UserProfileVo();
		User user = userOption.get();

		if (!DirectoryPermission.hasViewAllUser(loggedInUser)
				&& DirectoryPermission.hasViewOnlyAtiveUser(loggedInUser) && !loggedInUser.getId().equals(id)
				&& (user.getStatus().equals(User.INACTIVE) || user.getStatus().equals(User.DELETED))) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			return response;
		}

		user.setCanEdit(DirectoryPermission.validateEditUser(user, loggedInUser));
		user.setCanEditRole(DirectoryPermission.hasEditUserRole(loggedInUser));

		Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId,
				SettingsEnum.LEAVE_ENABLED.getSetting());
		if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {
			Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
			Collection<UserLeaveDataService> services = beans.values();
			for (UserLeaveDataService userLeaveDataService : services) {
				userLeaveDataService.setUserLeaveData(companyId, user);
			}
		}
		userProfileVo.setUser(user);

		// The manager filter takes the id as a string; the page is unbounded so every direct
		// report is returned.
		UserFilter filter = UserFilter.init().managerIds(String.valueOf(id)).build();
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
		Page<User> directReports = dao.findAll(companyId, filter, pageable, userConverterConfig);
		userProfileVo.setDirectReports(directReports.getContent());

		// Add custom attributes
		setCustomAttributes(companyId, id, userProfileVo, loggedInUser, false);
		response.setInstance(userProfileVo);
		return response;
	}

	/**
	 * Returns a user with edit flags and attribute sections but without the permission checks of
	 * getUserProfile. fetchEditable true limits non-admins to sections they can edit. An unknown
	 * id yields an empty Optional.
	 */
	@Override
    public Optional<UserProfileVo> getUserDetails(Long companyId, Long id, User loggedInUser) {
        UserProfileVo userProfileVo = null;
        final UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
        		new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
        final Optional<User> userOption = dao.findById(companyId, id, userConverterConfig);
        if (userOption.isPresent()) {
            userProfileVo = new UserProfileVo();
            User user = userOption.get();
            user.setCanEdit(DirectoryPermission.validateEditUser(user, loggedInUser));
            user.setCanEditRole(DirectoryPermission.hasEditUserRole(loggedInUser));
            userProfileVo.setUser(user);
            setCustomAttributes(companyId, id, userProfileVo, loggedInUser, true);
        }
        return Optional.ofNullable(userProfileVo);
    }

	 /**
	  * Fills userProfileVo with the attribute sections the caller may view, each attribute
	  * carrying this user's value and edit/view flags. The user must already be set on
	  * userProfileVo because the manager relation is read from it. Values are fetched once for all
	  * attributes, including those referenced by derived formulas, and sections left with no
	  * visible attribute are dropped.
	  */
	 private UserProfileVo setCustomAttributes(Long companyId, Long userId, UserProfileVo userProfileVo, User loggedInUser, boolean fetchEditable) {
	        boolean isSelf = loggedInUser.getId().equals(userId);
			boolean isManager = checkIsManager(userProfileVo.getUser(), loggedInUser.getId());
			boolean isIndirectManager = dao.isIndirectManager(companyId, userId, loggedInUser.getId());
			ProfileAttributeConverterConfig profileAttributeConverterConfig = new ProfileAttributeConverterConfig(new ProfileAttributeOptionConverterConfig(true), true);
			ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig = new ProfileAttributeSectionConverterConfig(profileAttributeConverterConfig);
	        List<ProfileAttributeSection> profileAttributeSections;
	        // Non-admins asking for editable data only get sections containing attributes they may
	        // edit given their relation to the user; admins and profile views get every section.
	        if(fetchEditable && !loggedInUser.isAdmin()) {
                profileAttributeSections = this.profileAttributeDao.findEditableSections(companyId, loggedInUser.getId().equals(userId), isManager, isIndirectManager, profileAttributeSectionConverterConfig);
            } else {
                profileAttributeSections = this.profileAttributeDao.findAllSections(companyId, profileAttributeSectionConverterConfig);
            }
	        List<ProfileAttributeSection> visibleSections = new ArrayList<>();
	        List<ProfileAttribute> attributes = getProfileAttributesFromSections(profileAttributeSections);
            List<Long> profileAttributeIds = attributes.stream().map(ProfileAttribute::getId).collect(Collectors.toList());
            // to get associated derived attribute ids
            Map<Long, List<Long>> derivedAttributeMap = getDerivedAttributesMap(attributes, profileAttributeIds);

            UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
            userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());

            List<UserProfileAttribute> allUserProfileAttribute = userProfileAttribute.findAllByAttributeAndUserIds(companyId,
                    profileAttributeIds, Arrays.asList(userId), userProfileAttributeConverterConfig);

            Map<Long, ProfileAttributeOption> proAttrOptionMap = getProfileAttributeOptionMap(companyId, allUserProfileAttribute);

            for(ProfileAttributeSection section : Optional.ofNullable(profileAttributeSections).orElse(Collections.emptyList())) {
                List<ProfileAttribute> visibleAttributes = new ArrayList<>();
	            for(ProfileAttribute profileAttr : section.getProfileAttributes()){
                    boolean isViewPermission = this.isViewPermission(loggedInUser, profileAttr, isSelf,
							isManager, isIndirectManager);
                    if (isViewPermission) {
                        List<UserProfileAttribute> userProfileAttrList = getUserProfileAttributesByAttribute(profileAttr,
							allUserProfileAttribute, derivedAttributeMap);

                        populateAtrribute(companyId, userId, profileAttr, userProfileAttrList, proAttrOptionMap,false);

                        // Edit and view flags are set only for active attributes; inactive ones
                        // are still listed with their value but keep default flags.
                        if (Boolean.TRUE.equals(profileAttr.getActive())) {
                            boolean isEditPermission = this.isEditPermission(loggedInUser, profileAttr, isSelf,
									isManager, isIndirectManager);
                            profileAttr.setIsEdit(isEditPermission);
							profileAttr.setIsView(isViewPermission);
                        }
                        visibleAttributes.add(profileAttr);

                        // For picker attributes a second populate call loads the users who point
                        // at this user; it sets mappedByUsers without touching the user or users
                        // already filled above.
                        checkAndSetMappedByUsers(companyId, userId, profileAttr, userProfileAttrList,proAttrOptionMap);
                    }
				}
	            if (!visibleAttributes.isEmpty()) {
                    // Replaces the section's attribute list in place with only the visible ones.
                    section.setProfileAttributes(visibleAttributes);
                    visibleSections.add(section);
                }
			}
            userProfileVo.setProfileAttributeSections(visibleSections);
	        return userProfileVo;
	    }

    private void checkAndSetMappedByUsers(Long companyId, Long userId, ProfileAttribute profileAttr,
                                          List<UserProfileAttribute> userProfileAttrList, Map<Long, ProfileAttributeOption> proAttrOptionMap) {
        if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value()).equals(profileAttr.getType())
                || Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value()).equals(profileAttr.getType())) {

            populateAtrribute(companyId, userId, profileAttr, userProfileAttrList, proAttrOptionMap, true);
        }
    }

    private List<ProfileAttribute> getProfileAttributesFromSections(List<ProfileAttributeSection> profileAttributeSections) {
        List<ProfileAttribute> attributes = new ArrayList<>();
        for (ProfileAttributeSection section : Optional.ofNullable(profileAttributeSections).orElse(Collections.emptyList())) {
            attributes.addAll(section.getProfileAttributes());
        }
        return attributes;
    }

    /**
     * Writes the display value of one attribute from the user's stored rows onto the
     * ProfileAttribute itself. Without rows it returns unless isMappedBy is set, since the
     * mapped-by lookup needs no rows of its own; an unknown type also leaves the attribute
     * untouched. Single-valued types read the first row only.
     */
    private void populateAtrribute(Long companyId, Long userId, ProfileAttribute profileAttr, List<UserProfileAttribute> userProfileAttr,
                                   Map<Long, ProfileAttributeOption> proAttrOptionMap, boolean isMappedBy) {
        if(!isMappedBy && CollectionUtils.isEmpty(userProfileAttr)) {
            return;
        }
        ProfileAttributeType type = ProfileAttributeType.getByValue(profileAttr.getType());
        if (type == null) {
            return;
        }
        switch(type) {
            case SINGLE_LINE_TEXT:
            case MULTI_LINE_TEXT:
                profileAttr.setUserProfileAttrValue(userProfileAttr.get(0).getStringValue());
                break;
            // A stored option id missing from the option map, for example a deleted option, leaves
            // the value unset.
            case SINGLE_SELECT_LIST:
                Optional<ProfileAttributeOption> profileAttributeOption = getProfileAttributeOption(userProfileAttr.get(0).getIntegerValue(),
                                proAttrOptionMap);
                if(profileAttributeOption.isPresent()) {
                    profileAttr.setUserProfileAttrValue(profileAttributeOption.get().getValue());
                    profileAttr.setUserProfileAttr(profileAttributeOption.get());
                }
                break;
            case MULTI_SELECT_LIST:
                List<String> arrayListOptions = new ArrayList<>();
                List<ProfileAttributeOption> profileAttributeOptionList = new ArrayList<>();
                for(UserProfileAttribute userProAttr : userProfileAttr) {
                    Optional<ProfileAttributeOption> profileAttributeOption1 = getProfileAttributeOption(userProAttr.getIntegerValue(),
                            proAttrOptionMap);
                    if(profileAttributeOption1.isPresent()) {
                        arrayListOptions.add(profileAttributeOption1.get().getValue());
                        profileAttributeOptionList.add(profileAttributeOption1.get());
                    }
                }
                // Options are joined in row order, e.g. "Red" and "Blue" become "Red, Blue";
                // option ids that did not resolve are skipped.
                profileAttr.setUserProfileAttrValue(String.join(", ", arrayListOptions));
                profileAttr.setUserProfileAttrList(profileAttributeOptionList);
                break;
            case DATE_PICKER:
                profileAttr.setUserProfileAttrValue(DateFormatter.formatDate(userProfileAttr.get(0).getDatetimeValue(),
                        false));
                profileAttr.setUserProfileAttrDateValue(userProfileAttr.get(0).getDatetimeValue());
                break;
				case NUMBER:
					// The raw double is kept for editing and a trimmed decimal string for display,
					// e.g. 2.50 shows as "2.5".
					Double data = userProfileAttr.get(0).getDoubleValue();
					profileAttr.setUserProfileAttrValue(doubleToString(data));
					profileAttr.setUserProfileAttrNumberValue(data);
					break;
            case DERIVED:
                // Derived values are computed now from the referenced attributes' rows, not read
                // from storage.
                profileAttr.setUserProfileAttrValue(getDerivedValue(profileAttr.getFormula(), userProfileAttr));
                break;
            case SINGLE_USER_PICKER:
                populateUserPickerTypeAttribute(companyId, profileAttr, userProfileAttr, isMappedBy, userId);
                break;
            case MULTI_USER_PICKER:
                populateUserPickerTypeAttribute(companyId, profileAttr, userProfileAttr, isMappedBy, userId);
                break;
            default:
                break;
        }
    }

    /**
     * In mapped-by mode it loads, through getMappedByUsers, the users linked to this user by the
     * attribute. Otherwise each row's long value is a selected user id and those users are loaded;
     * a single picker keeps the first loaded user or null, a multi picker the whole list.
     */
    private void populateUserPickerTypeAttribute(Long companyId, ProfileAttribute profileAttr, List<UserProfileAttribute> userProfileAttr,
                                                 boolean isMappedBy, Long profileAttributeUserId) {
        if (isMappedBy) {
            List<User> users = dao.getMappedByUsers(companyId, profileAttr.getId(), profileAttributeUserId, new UserConverterConfig());
            profileAttr.setMappedByUsers(users);
        } else {
            List<Long> userIds = userProfileAttr.stream().map(UserProfileAttribute::getLongValue).collect(Collectors.toList());
            List<User> users = dao.getByIds(companyId, userIds, new UserConverterConfig());
            if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value()).equals(profileAttr.getType())) {
                User user = CollectionUtils.isEmpty(users) ? null : users.get(0);
                profileAttr.setUser(user);
            } else {
                profileAttr.setUsers(users);
            }
        }
    }

    /**
     * The map is keyed by Long while stored option ids are Integer, so the id is widened before
     * lookup; a null id yields empty.
     */
    private Optional<ProfileAttributeOption> getProfileAttributeOption(Integer optionId, Map<Long, ProfileAttributeOption> proAttrOptionMap) {
        if (optionId != null) {
            return Optional.ofNullable(proAttrOptionMap.get(optionId.longValue()));
        }
        return Optional.empty();
    }

	/**
	 * Formats a double for display without exponent or trailing zeros: 3.50 → "3.5", 1.0E10 →
	 * "10000000000". NaN and infinities return their toString form because BigDecimal cannot
	 * represent them, and both 0.0 and -0.0 return "0".
	 */
	private static String doubleToString(Double d) {
		if (d == null)
			return null;

		if (d.isNaN() || d.isInfinite())
			return d.toString();

		if (d.doubleValue() == 0.0)
			return "0";
		// Building from d.toString() keeps the shortest decimal form, so 0.1 stays "0.1" instead
		// of the long binary expansion new BigDecimal(0.1) would give.
		BigDecimal bigdecimal = new BigDecimal(d.toString());
		return bigdecimal.stripTrailingZeros().toPlainString();
	}

	/**
	 * Only DAYSDIFF formulas, matched ignoring case, produce a value; any other formula yields an
	 * empty string.
	 */
	private String getDerivedValue(String formula, List<UserProfileAttribute> userProfileAttributes) {
        String value = "";

        if (formula.toUpperCase().startsWith(ProfileAttribute.ProfileAttributeFormulas.DAYSDIFF.value()))
            value = parseAndGetDaysDiff(formula, userProfileAttributes);
        return value;
    }

    /**
     * Resolves the two dates of a DAYSDIFF formula. Each of the first two comma-separated parts is
     * either the CURRENT_DATE variable (matched ignoring case), meaning now, or att(id), meaning
     * this user's stored date for that attribute. The result stays empty when there are fewer than
     * two parts or either date cannot be resolved.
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
     * Returns the date of the first row belonging to the given attribute id, or null; a
     * non-numeric id becomes 0 through NumberUtils.toLong.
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
     * Reads day, month and year of each date by formatting in the default time zone, then
     * subtracts the second date from the first field by field. For from = 15 Mar 2024 and to = 20
     * Jan 2020: 15 < 20 gives d = 45 and m = 2; 2 ≥ 1 needs no year borrow; the result is "4
     * years, 1 months, and 25 days".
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

    /**
     * The finder methods below are thin transactional delegates to the DAO, differing only in the
     * lookup key and the converter config passed through.
     */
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

	/**
	 * Passes the role-name list ["NO_ACCESS"] to the DAO picker query along with unit and
	 * inclusion options. With addDirectReports, each returned user gets all direct reports through
	 * one extra unbounded query per user.
	 */
	@Override
	@Transactional
   public List<User> searchUsersForPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable, boolean addDirectReports, List<Long> units, boolean checkUnit, boolean includeManager, boolean includeRole,
											 List<Long> mustIncludeUsers) {
		List<String> roleList = new ArrayList<>();
		roleList.add("NO_ACCESS");
		List<User> users = dao.searchUsersForPicker(companyId, query, statusIds, pageable, roleList, units, checkUnit, includeManager, includeRole, mustIncludeUsers);
		if (addDirectReports) {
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
	 * Returns approver candidates for a leave request. When a manager id above 0 is given, the
	 * manager's own managers are passed to the DAO query. With an empty query, a manager missing
	 * from the results is appended if active and holding any of the three leave approve/reject
	 * options. A new list is built for that so the DAO's list is not modified. managerId must not
	 * be null.
	 */
	@Override
	@Transactional
	public List<User> getApprovers(Long companyId, String query, List<Integer> statusIds, Pageable pageable, Long managerId, Long requestForUserId) {
		List<Long> indirectManagers = new ArrayList<>();
		if (managerId > 0L) {
			indirectManagers =  dao.getIndirectManagers(companyId, managerId);
		}

		List<User> users = dao.getUsersForApproverPicker(companyId, query, statusIds, pageable, managerId, requestForUserId, indirectManagers);
		if ((managerId > 0L) && StringUtils.isEmpty(query)) {
			boolean isExist = isManagerExist(users, managerId);
			if (Boolean.FALSE.equals(isExist)) {
				Optional<User> userOpt = findActiveById(companyId, managerId, UserConverterConfig.getLoggedInUserPermConverterConfig());
				if (userOpt.isPresent()) {
					User managerUser = userOpt.get();
					if (hasApprovePermission(managerUser)) {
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
	 * True when the user holds the leave approve/reject permission with any of its three scopes:
	 * any user, current approver or direct reports.
	 */
	private boolean hasApprovePermission(User managerUser) {
		return PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_any_user")
				|| PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_current_approver")
				|| PermissionUtils.hasPermission(managerUser, "prm_leave_approve_reject_req",
				"prm_leave_approve_reject_req_for_direct_reports");
	}

    /**
     * Requires the add-user permission before running the shared create flow with this caller.
     */
    @Override
	@Transactional
	public ServiceResponse<User> create(Long companyId, User loggedInUser, UserVo userVo) {
		ServiceResponse<User> response = new ServiceResponse<>();

		if (!DirectoryPermission.hasAddUser(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.create.user.permission.error"));
			return response;
		}
		return create(companyId, loggedInUser, userVo, response);
	}

	/**
	 * Creates without a caller, so every check guarded by a non-null logged-in user (team
	 * permissions, role-change rules) is skipped.
	 */
	@Override
    @Transactional
    public ServiceResponse<User> create(Long companyId, UserVo userVo) {
        ServiceResponse<User> response = new ServiceResponse<>();
        return create(companyId, null, userVo, response);
    }

	/**
	 * Runs the validations in a fixed order: form (account, role, manager, names, leave,
	 * attributes), designation, teams, then Jira status. Designation and team validation return at
	 * once when errors already exist, so no designation or team is created for a form that already
	 * failed. The map carries company, caller and edit right.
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
	 * Deletes what validation created: at most one designation (a user has one) and every created
	 * team that received an id.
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
	 * designations and teams that validation created. An exception is logged and returned as the
	 * response's error message.
	 */
	private ServiceResponse<User> create(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response) {
		Map<String, Object> argMap = new HashMap<>();
		Set<Designation> createDes = new HashSet<>();
		Set<Team> createTeams = new HashSet<>();
		
		argMap.put("COMPANY_ID", companyId);
		argMap.put("LOGGED_IN_USER", loggedInUser);
		// A new user is always fully editable by the creator.
		argMap.put("CAN_EDIT", true);
		
		try {
			validateUser(argMap, userVo, null, response, createDes, createTeams);
			if (response.hasAnyErrors()) {
				deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
				return response;
			}
	
			// A user created without a status starts ACTIVE.
			if (userVo.getStatus() == null) {
				userVo.setStatus(User.ACTIVE);
			}
			User user = dao.create(companyId, userVo);
			// The new id is copied back so the leave services below can attach leave data to it.
			userVo.setId(user.getId());
			
			// if a leave policy, holiday scheme or work week scheme is set, create or update the user's leave data
			if (userVo.getLeavePolicyId() != null || userVo.getHolidaySchemeId() != null || userVo.getWorkWeekSchemeId() != null ) {
				Optional<Setting> leaveEnabledOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
				// if leave enabled
				if (leaveEnabledOpt.map(Setting :: getValue).map(Boolean::parseBoolean).orElse(false)) {
					Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
					Collection<UserLeaveDataService> services = beans.values();
					
					for (UserLeaveDataService userLeaveDataService : services) {
						userLeaveDataService.createOrUpdateLeaveData(companyId, loggedInUser, userVo);
					}
				}
			}
			
			response.setInstance(user);
			// A null old user makes every non-empty role, designation, manager and teams value
			// count as a change for the notification.
			sendProfileEditedNotification(companyId, null, user, Collections.emptyList(), loggedInUser);
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			// The role-updated event is published before the created event for a new user.
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
			UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(eventSource);
			eventPublisherService.publishEvent(defaultSchemesToUserEvent);
		} catch (Exception e) {
			logger.error("Error while creating user", e);
			deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
			response.addErrorMessage(e.toString());
		}
		return response;
	}

    /**
     * Makes a user SUPER_ADMIN or HR_ADMIN. Only a Jira admin of the company may do this. An
     * unknown account is created with that role; an existing non-admin has only its role changed.
     * validateAddAdmin places the role on userVo, so it must run before either write.
     */
    @Override
	@Transactional
	public ServiceResponse<User> addAdmin(Long companyId, UserVo userVo, boolean isSuperAdmin) {
		ServiceResponse<User> response = ServiceResponse.createInstance();

		if (!jiraService.isJiraAdmin(companyId)) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.not.valid.user"));
		}

        UserConverterConfig convConfig = new UserConverterConfig();
        convConfig.setRoleConverterConfig(new RoleConverterConfig());
		User dbUser = dao.findByAccountId(companyId, userVo.getAccountId(), convConfig);
		validateAddAdmin(companyId, userVo, dbUser, isSuperAdmin, response);

		if (response.hasAnyErrors()) {
			return response;
		}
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

	/**
	 * Copies the Jira time zone and stamps the Jira-info modification time; a null Jira user
	 * changes nothing.
	 */
	private void setJiraInfo(UserVo userVo, User jiraUser) {
		if (jiraUser != null) {
			userVo.setTimeZone(jiraUser.getTimeZone());
			userVo.setJiraInfoModified(DateFormatter.getCurrentDate());
		}
	}

	/**
	 * Checks in order, stopping at the first failure: account id present, target role exists,
	 * account has application access, user not already an admin, group-based access when that mode
	 * is set, then Jira status. A non-numeric UPRAISE_ACCESS value makes Integer.parseInt throw; a
	 * missing one defaults to user-based access.
	 */
	private void validateAddAdmin(Long companyId, UserVo userVo, User dbUser, boolean isSuperAdmin, ServiceResponse<User> response) {
		// accountId is required
		if (StringUtils.isBlank(userVo.getAccountId())) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.field.is.required"));
			return;
		}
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
		userVo.setRole(RoleVo.populate(role));
		if ((dbUser != null) && dbUser.isAdmin()) {
			response.addError("user", i18n.getText("com.lantetia.apps.core.already.admin", dbUser.getRoleLabel()));
			return;
		}

		Optional<Setting> userAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		Integer userAccess =  userAccessOpt.map(Setting::getValue).map(Integer::parseInt).orElse(Constants.USER_BASED_ACCESS);
		if (Constants.JIRA_GROUP_BASED_ACCESS.equals(userAccess)) {
			if (!isGroupBasedAccess(companyId, userVo)) {
				response.addError("user", i18n.getText("com.lantetia.apps.core.no.access.msg"));
			}
		}
		validateUserStatusAndSetJiraInfo(companyId, userVo, dbUser, response);
	}

	/**
	 * For a new user the Jira account must be ACTIVE before its Jira info is copied. Existing
	 * users get refreshed Jira info unless their display name is "Opted out user".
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

	/**
	 * Lets the subclass adjust team membership for Jira-group synced teams; validateTeams passes
	 * overrideAvailable true only when creating a user.
	 */
	protected abstract void setJiraGroupSyncedTeams(Long companyId, UserVo userVo, boolean overrideAvailable);

	@Override
	@Transactional
	public List<User> searchAdminSAUsersPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable) {
		// Passes the role names ["NO_ACCESS", "USER"] to the picker query for the admin picker.
		List<String> roleList = new ArrayList<>();
		roleList.add("NO_ACCESS");
		roleList.add("USER");
		return dao.searchUsersForPicker(companyId, query, statusIds, pageable, roleList, null, false, false, false, null);
	}

	/**
	 * Loads the stored user with designation, teams (with parent team, lead, labels and unit),
	 * role and manager, decides whether the caller may edit it, and runs the shared update flow.
	 */
	@Override
	@Transactional
	public ServiceResponse<User> update(Long companyId, User loggedInUser, UserVo userVo) {
		ServiceResponse<User> response = new ServiceResponse<>();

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

		boolean canEdit = DirectoryPermission.validateEditUser(dbUser, loggedInUser);
		return update(companyId, loggedInUser, userVo, dbUser, response, canEdit);
	}

	/**
	 * Update without a caller: full edit rights, and the user is loaded without a converter
	 * config.
	 */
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
		return update(companyId, null, userVo, dbUser, response, true);
	}

    /**
     * Changes the role only when it differs from the stored one and is not NO_ACCESS under
     * all-users access. Events fire only for users not DELETED. When nothing changes, the response
     * has neither an instance nor an error.
     */
    @Override
    @Transactional
    public ServiceResponse<User> updateUserRole(Long companyId, Long userId, Role role) {
        ServiceResponse<User> response = new ServiceResponse<>();
        UserConverterConfig convConfig = new UserConverterConfig();
        convConfig.setRoleConverterConfig(new RoleConverterConfig());
        Optional<User> userOption = dao.findById(companyId, userId, convConfig);
        if (!userOption.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return response;
        }
        User dbUser = userOption.get();
        boolean isRoleChanged = !dbUser.getRole().getId().equals(role.getId());
        if (isRoleChanged && !inValidRoleForAllUsersAccess(companyId, role)) {
            User user = this.dao.updateUserRole(companyId, userId, role);
            response.setInstance(user);
            if (user != null && !User.DELETED.equals(user.getStatus())) {
                publishRoleChangedEvent(companyId, user);
                sendProfileEditedNotification(companyId, dbUser, user, new ArrayList<>(), null);
            }
        }
        return response;
    }

    /**
     * Writes Jira-side details without validation; events are published with no caller and no
     * attribute history, so only role, designation, manager and team differences are reported.
     */
    @Override
    @Transactional
    public ServiceResponse<User> updateJiraUserDetails(Long companyId, UserVo userVo) {
        ServiceResponse<User> response = new ServiceResponse<>();

        //fetch user
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        Optional<User> userOption = this.dao.findById(companyId, userVo.getId(), userConverterConfig);
        if (!userOption.isPresent()) {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            return response;
        }
        User oldUserData = userOption.get();
        User saved = this.dao.updateJiraUserDetails(companyId, userVo);

        // publish update event
        publishUserUpdateEvents(companyId, null, oldUserData, saved, null);
        response.setInstance(saved);
        return response;
    }

    /**
     * For each stored team the user is leaving (absent from the new team ids) where the user is
     * lead, clears the lead and saves the team with no caller.
     */
    private void updateDBUserTeamLead(Long companyId, UserVo userVo, User dbUser) {
        Set<? extends Team> newTeams = userVo.getTeams();
        List<Long> newTeamIds = new ArrayList<>();
        for (Team team : newTeams) {
            if (team != null && team.getId() != null) {
                newTeamIds.add(team.getId());
            }
        }

        for (Team team : dbUser.getTeams()) {
            if (!newTeamIds.contains(team.getId()) && team.getLead() != null && team.getLead().getId().equals(userVo.getId())) {
                team.setLead(null);
                TeamVo teamVo = TeamVo.populate(team);
                teamService.update(companyId, null, teamVo);
            }
        }
    }

    /**
     * When either the new or the stored team list is empty, every company team is scanned and the
     * user's lead role is cleared wherever found, including teams in the new list.
     */
    private void updateTeamLeads(Long companyId, UserVo userVo, User dbUser) {
        if (CollectionUtils.isNotEmpty(userVo.getTeams()) && CollectionUtils.isNotEmpty(dbUser.getTeams())) {
            updateDBUserTeamLead(companyId, userVo, dbUser);
        } else {
            TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(), new UserConverterConfig(), new LabelConverterConfig(), null, new UnitConverterConfig());
            List<Team> teams = teamService.findAllTeams(companyId, teamConverterConfig);
            for (Team team : teams) {
                if (team.getLead() != null && team.getLead().getId().equals(userVo.getId())) {
                    team.setLead(null);
                    TeamVo teamVo = TeamVo.populate(team);
                    teamService.update(companyId, null, teamVo);
                }
            }
        }
    }

    /**
     * Shared update flow: validate, clear lead roles, save the user, save submitted attribute
     * values with history, update leave data, then publish events. The stored account id is forced
     * onto the input so the account cannot change. An exception is logged and created designations
     * and teams are deleted; the response then carries whatever was set before the failure.
     */
    private ServiceResponse<User> update(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        Map<String, Object> argMap = new HashMap<>();
        Set<Designation> createDes = new HashSet<>();
        Set<Team> createTeams = new HashSet<>();
        argMap.put("COMPANY_ID", companyId);
        argMap.put("LOGGED_IN_USER", loggedInUser);
        argMap.put("CAN_EDIT", canEdit);

        try {
            userVo.setAccountId(dbUser.getAccountId());
            validateUser(argMap, userVo, dbUser, response, createDes, createTeams);
            // save updated data
            if (response.hasAnyErrors()) {
                deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
                return response;
            }
            if (userVo.getAccountId() == null) {
                userVo.setAccountId(dbUser.getAccountId());
            }

            // Lead roles are cleared before the user row changes, while dbUser still holds the old
            // team list.
            updateTeamLeads(companyId, userVo, dbUser);
            User user = this.dao.update(companyId, userVo);
            List<UserProfileAttributeHistory> userProfileAttributeHistories = new ArrayList<>();
            // Attribute values are only saved with a known caller, because history entries record
            // who made the change.
            if (CollectionUtils.isNotEmpty(userVo.getProfileAttributeSections()) && loggedInUser != null) {
                List<ProfileAttributeSectionVo> profileAttributeSection = userVo.getProfileAttributeSections();
                profileAttributeSection.forEach(section -> saveUserProfileAttribute(companyId, section.getProfileAttributes(), user, loggedInUser, userProfileAttributeHistories));
            }

            if (userVo.getLeavePolicyId() != null || userVo.getHolidaySchemeId() != null || userVo.getWorkWeekSchemeId() != null) {
                Optional<Setting> leaveEnabledOpt = this.settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
                if (leaveEnabledOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {
                    Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
                    Collection<UserLeaveDataService> services = beans.values();
                    for (UserLeaveDataService userLeaveDataService : services) {
                        userLeaveDataService.createOrUpdateLeaveData(companyId, loggedInUser, userVo);
                    }
                }
            }

            response.setInstance(user);

            // dbUser still holds the pre-update state, so events and history compare old and new
            // values.
            publishUserUpdateEvents(companyId, loggedInUser, dbUser, user, userProfileAttributeHistories);
        } catch (Exception e) {
            logger.error("Error while updating user", e);
            deleteCreatedDesiTeams(companyId, loggedInUser, createDes, createTeams);
        }
        return response;
    }

    /**
     * Publishes nothing for a missing or DELETED user. Otherwise a role event when both role ids
     * exist and differ, a profile-edited notification, and a time-zone event when the zone text
     * changed, with null treated as "" so null → "UTC" counts as a change.
     */
    private void publishUserUpdateEvents(Long companyId, User loggedInUser, User oldUser, User updated, List<UserProfileAttributeHistory> userProfileAttributeHistories) {
        if (updated != null && !User.DELETED.equals(updated.getStatus())) {
            boolean isRoleChanged = oldUser.getRole() != null && updated.getRole() != null && !oldUser.getRole().getId().equals(updated.getRole().getId());
            if (isRoleChanged) {
                publishRoleChangedEvent(companyId, updated);
            }

            sendProfileEditedNotification(companyId, oldUser, updated, userProfileAttributeHistories, loggedInUser);


            String oldTz = oldUser.getTimeZone() != null ? oldUser.getTimeZone() : "";
            String newTz = updated.getTimeZone() != null ? updated.getTimeZone() : "";
            if (!oldTz.equals(newTz)) {
                UserTimezoneUpdatedEvent userTZUpdatedEvent = new UserTimezoneUpdatedEvent(updated);
                eventPublisherService.publishEvent(userTZUpdatedEvent);
            }
        }
    }

    private void publishRoleChangedEvent(Long companyId, User user) {
        UserVo eventSource = UserVo.populate(user);
        eventSource.setCompanyId(companyId);
        UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
        eventPublisherService.publishEvent(roleUpdateEvent);
    }

    /**
     * Combines the role/designation/manager/teams differences with the attribute histories passed
     * in and keeps entries with an attribute whose old and new values differ. It publishes one
     * UserProfileEditedEvent only when something changed, the edited user is not the editor, and
     * the user had or now has access. Multi-line values are converted to plain text first. Every
     * exception is logged and swallowed, so a notification failure never reaches the caller.
     */
    private void sendProfileEditedNotification(Long companyId, User oldUser, User updatedUser, List<UserProfileAttributeHistory> userProfileAttributeHistories, User loggedInUser) {
        try {
            Long loggedInUserId = loggedInUser != null ? loggedInUser.getId() : null;
            List<UserProfileAttributeHistory> userProfileAttributeHistory = buildUserProfileAttributeHistoryList(companyId, loggedInUser, oldUser, updatedUser);
            if (userProfileAttributeHistories != null) {
                userProfileAttributeHistory.addAll(userProfileAttributeHistories);
            }
            // Entries built in buildUserProfileAttributeHistoryList carry a ProfileAttributeVo
            // with just a name, so they pass the attribute check here.
            List<UserProfileAttributeHistory> filtered = userProfileAttributeHistory.stream().filter(il -> il.getProfileAttribute() != null && !StringUtils.equals(il.getOldValue(), il.getNewValue())).collect(Collectors.toList());
            boolean hasUserAccess = Optional.ofNullable(oldUser).map(User::hasAccess).orElse(false) || updatedUser.hasAccess();
            if(!filtered.isEmpty() && !updatedUser.getId().equals(loggedInUserId) && hasUserAccess) {
                if (logger.isDebugEnabled()) {
                    String stackTrace = ExceptionUtils.getStackTrace(new Throwable("sendProfileEditedNotification: Logging stack trace to debug user update history"));
                    logger.debug(stackTrace);
                }
                for (UserProfileAttributeHistory filter : filtered) {
                    String oldValue = filter.getOldValue();
                    String newValue = filter.getNewValue();
                    if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value()).equals(filter.getProfileAttribute().getType())) {
                        oldValue = adfRenderService.jsonToText(filter.getOldValue());
                        newValue = adfRenderService.jsonToText(filter.getNewValue());
                    }
                    filter.setOldValue(Optional.ofNullable(oldValue).orElse(""));
                    filter.setNewValue(Optional.ofNullable(newValue).orElse(""));
                }
                UserEvent userEvent = new UserProfileEditedEvent(updatedUser, filtered, loggedInUserId, companyId);
                eventPublisherService.publishEvent(userEvent);
            }
        }catch (IllegalStateException e) {
            logger.error("UserServiceImpl [private void sendProfileEditedNotification(User, User)] : ", e);
        } catch (Exception e) {
            logger.error("Exception in sendProfileEditedNotification ", e);
        }
    }

    /**
     * Validates role and manager, then first and last name when login data and a non-empty email
     * are supplied: both are required and cannot differ from the stored names on update. Leave
     * fields are validated last. Errors accumulate on the response under field keys.
     */
    protected void validateCommonFields(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        this.validateRole(companyId, userVo, dbUser, loggedInUser, response);
        this.validateManager(companyId, userVo, dbUser, response, canEdit);

        if ((userVo.getUserLogin() != null) && (userVo.getEmail() != null) && (!userVo.getEmail().isEmpty())) {
            if (StringUtils.isBlank(userVo.getUserLogin().getFirstName())) {
                response.addError("firstName", i18n.getText(("com.lantetia.apps.core.field.is.required")));
            } else if (dbUser != null && !dbUser.getFirstName().equals(userVo.getUserLogin().getFirstName())) {
                response.addError("firstName", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            }

            if (StringUtils.isBlank(userVo.getUserLogin().getLastName())) {
                response.addError("lastName", i18n.getText(("com.lantetia.apps.core.field.is.required")));
            } else if (dbUser != null && !dbUser.getLastName().equals(userVo.getUserLogin().getLastName())) {
                response.addError("lastName", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            }
        }
        validateLeavesData(companyId, loggedInUser, userVo, response);
    }

    /**
     * Reports a permission error without manage-leave rights. A non-zero policy id that differs
     * from the user's current policy must also exist, so keeping the current policy passes even if
     * it no longer exists.
     */
    private void validateLeavesPolicy(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("leavePolicy", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        if (!userVo.getLeavePolicyId().equals(0L) && !userVo.getLeavePolicyId().equals(userLeaveDataService.getExistingPolicyId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isPolicyPresent(companyId, userVo.getLeavePolicyId()))) {
            response.addError("leavePolicy", i18n.getText(("com.lantetia.apps.core.leave.policy.not.available")));
        }
    }

    /**
     * Same rules as the leave policy check, applied to the holiday scheme id.
     */
    private void validateHolidayScheme(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("holidayScheme", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        if (!userVo.getHolidaySchemeId().equals(0L) && !userVo.getHolidaySchemeId().equals(userLeaveDataService.getExistingHolidaySchemeId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isHolidaySchemePresent(companyId, userVo.getHolidaySchemeId()))) {
            response.addError("holidayScheme", i18n.getText(("com.lantetia.apps.core.holiday.scheme.not.available")));
        }
    }

    /**
     * Same rules as the leave policy check, applied to the work-week scheme id.
     */
    private void validateWorkweekScheme(Long companyId, boolean hasManageLeavePermission, UserVo userVo, ServiceResponse<User> response, UserLeaveDataService userLeaveDataService) {
        if (!hasManageLeavePermission) {
            response.addError("workWeek", i18n.getText(("com.lantetia.apps.core.permission.error")));
        }
        if (!userVo.getWorkWeekSchemeId().equals(0L) && !userVo.getWorkWeekSchemeId().equals(userLeaveDataService.getExistingWorkWeekSchemeId(companyId, userVo.getId())) && Boolean.FALSE.equals(userLeaveDataService.isWorkWeekSchemePresent(companyId, userVo.getWorkWeekSchemeId()))) {
            response.addError("workWeek", i18n.getText(("com.lantetia.apps.core.work.week.not.available")));
        }
    }

    /**
     * Runs only when leave is enabled. Each non-null leave field is checked against every
     * UserLeaveDataService bean, and the manage-leave permission is checked once for the caller.
     */
    private void validateLeavesData(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response) {
        Optional<Setting> leaveOpt = this.settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
        boolean leaveEnabled = leaveOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        if (leaveEnabled) {
            Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
            Collection<UserLeaveDataService> services = beans.values();
            boolean hasManageLeavePermission = PermissionUtils.hasPermission(loggedInUser, "prm_leaves_manage");
            for (UserLeaveDataService userLeaveDataService : services) {
                if (userVo.getLeavePolicyId() != null) {
                    validateLeavesPolicy(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }

                if (userVo.getHolidaySchemeId() != null) {
                    validateHolidayScheme(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }

                if (userVo.getWorkWeekSchemeId() != null) {
                    validateWorkweekScheme(companyId, hasManageLeavePermission, userVo, response, userLeaveDataService);
                }
            }
        }
    }

    /**
     * Without edit rights the manager may not change. A given manager must exist and not be
     * INACTIVE, and on update must not sit below this user in the manager chain, checked by
     * isValidManager. A null manager is accepted.
     */
    private void validateManager(Long companyId, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit) {
        // check if manager not changed
        if (dbUser != null && !canEdit && isManagerChanged(userVo, dbUser)) {
            response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
            return;
        }

        // check if manager exists
        if (userVo.getManager() != null && userVo.getManager().getId() != null) {

            Optional<User> managerOpt = this.dao.findById(companyId, userVo.getManager().getId(), new UserConverterConfig());
            if (!managerOpt.isPresent()) {
                response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            } else if (managerOpt.get().getStatus().equals(User.INACTIVE)) {
                response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
            } else if (dbUser != null) {
                boolean managerValid = isValidManager(companyId, userVo.getId(), userVo.getManager().getId());
                if (!managerValid) {
                    response.addError("manager", i18n.getText("com.lantetia.apps.core.service.directory.user.manager.invalid", managerOpt.get().getDisplayName(), dbUser.getDisplayName()));
                }
            }
        }
    }

    private boolean isManagerChanged(UserVo userVo, User dbUser) {
        Long voId = userVo.getManager() != null && userVo.getManager().getId() != null ? userVo.getManager().getId() : null;
        Long dbId = dbUser.getManager() != null && dbUser.getManager().getId() != null ? dbUser.getManager().getId() : null;
        return isIdChanged(voId, dbId);
    }

    /**
     * Compares nullable ids: (5, null) and (null, 5) are changes, (5, 5) and (null, null) are not.
     */
    private boolean isIdChanged(Long voId, Long dbId) {
        return (voId != null && dbId == null) || (voId == null && dbId != null) || (voId != null && !voId.equals(dbId));
    }

    /**
     * Skipped when errors already exist. Without edit rights the designation may not change. A
     * designation id of 0 or below asks for a new designation, which is created now and recorded
     * in createDes so a later failure can delete it; a positive id must exist.
     */
    private void validateDesignation(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, boolean canEdit, Set<Designation> createDes) {
        if (!response.hasAnyErrors()) {
            // check if Designation not changed
            if (dbUser != null && !canEdit && isDesignationChanged(userVo, dbUser)) {
                response.addError("designation",
                        i18n.getText("com.lantetia.apps.core.service.directory.field.not.editable.error"));
                return;
            }

            // if no designation assigned
            if (userVo.getDesignation() == null || userVo.getDesignation().getId() == null) {
                return;
            }

            // create a new designation
            if (userVo.getDesignation().getId().intValue() <= 0) {
                userVo.getDesignation().setCompanyId(companyId);
                ServiceResponse<Designation> desRes = desService.create(companyId, loggedInUser, userVo.getDesignation());
                if (!desRes.hasAnyErrors()) {
                    userVo.setDesignation(desRes.getInstance());
                createDes.add(desRes.getInstance());
                } else {
                    addErrors(response, desRes, "designation");
                }
            } else {
                Designation d = this.desService.findById(companyId, userVo.getDesignation().getId());
                if (d == null) {
                    response.addError("designation", i18n.getText("com.lantetia.apps.core.service.directory.designation.invalid"));
                }
            }
        }
    }

    private boolean isDesignationChanged(UserVo userVo, User dbUser) {
        Long voId = userVo.getDesignation() != null && userVo.getDesignation().getId() != null ? userVo.getDesignation().getId() : null;
        Long dbId = dbUser.getDesignation() != null && dbUser.getDesignation().getId() != null ? dbUser.getDesignation().getId() : null;
        return isIdChanged(voId, dbId);
    }

    /**
     * Skipped when errors already exist. Every requested team is resolved or created, and teams
     * the user is leaving must be removable. On success userVo gets the resolved teams and the
     * subclass hook runs. The stored teams are copied first, so the removals below do not alter
     * dbUser's own set.
     */
    private void validateTeams(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response, Set<Team> createTeams) {
        if (!response.hasAnyErrors()) {
            Set<? extends Team> oldTeams = Optional.ofNullable(dbUser).map(User::getTeams).map(HashSet::new).orElse(new HashSet<>());
            Set<Team> newTeams = new HashSet<>();

            // check if new Teams to be added exists and add them to the list
            boolean hasError = validateNewTeams(companyId, loggedInUser, userVo, response, oldTeams, newTeams, createTeams);
            if (hasError) {
                return;
            }

            // find the old teams to be deleted from the db
            Iterator<? extends Team> itr = oldTeams.iterator();
            while (itr.hasNext()) {
                Team team = itr.next();
                if (newTeams.stream()
                        .anyMatch(ti -> ti.getId().equals(team.getId()))) {
                    itr.remove();
                }
            }

            // validate old teams
            for (Team t : oldTeams) {
                Boolean oldTeamValidation = validateOldTeams(t, response, loggedInUser);
                if (Boolean.FALSE.equals(oldTeamValidation)) {
                    return;
                }
            }
            userVo.setTeams(newTeams);
            setJiraGroupSyncedTeams(companyId, userVo, dbUser == null);
        }
    }

	/**
	 * A team the user leaves must be active, editable by the caller and not synced from Jira
	 * groups; the last two checks apply only when there is a caller. The stored group names are
	 * comma-separated Base64 values, decoded only for the message.
	 */
	private boolean validateOldTeams(Team t, ServiceResponse<User> response, User loggedInUser) {
		if (Boolean.FALSE.equals(t.getIsActive())) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.team.status.user.remove.error",
					t.getName()));
			return false;
		}
		if (loggedInUser != null && !DirectoryPermission.validateEditTeam(t, loggedInUser)) {
			response.addError("teams", i18n.getText("com.lantetia.apps.core.user.team.permission.error", t.getName()));
			return false;
		}
		
		if (loggedInUser != null && StringUtils.isNotBlank(t.getJiraGroups())) {
			List<String> decodedGrps = Arrays.stream(t.getJiraGroups().split(",")).map(jg ->
				new String(Base64.getDecoder().decode(jg.getBytes()))
			).collect(Collectors.toList());
			response.addError("teams", i18n.getText("com.lantetia.apps.core.service.directory.user.team.auto.sync.jira.group.enabled", t.getName(), decodedGrps.toString()));
			return false;
		}
		return true;
	}

	/**
	 * Validates requested teams in order and stops at the first failing one; a null team set
	 * counts as empty.
	 */
	private boolean validateNewTeams(Long companyId, User loggedInUser, UserVo userVo, ServiceResponse<User> response,
			Set<? extends Team> oldTeams, Set<Team> newTeams, Set<Team> createTeams) {
		for (Team t: Optional.ofNullable(userVo.getTeams()).orElse(Collections.emptySet())) {
			boolean hasError = validateNewTeam(companyId, loggedInUser, response, oldTeams, t, newTeams, createTeams);
			if (hasError) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A positive id must name an existing team; any other id creates a team now and records it in
	 * createTeams for cleanup. Teams the user already belongs to skip the permission, active and
	 * Jira-group checks, so a user can stay in a team that was later deactivated.
	 */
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
			ServiceResponse<Team> teamRes = teamService.create(companyId, loggedInUser, TeamVo.populate(t));
			if (teamRes.hasAnyErrors()) {
				addErrors(response, teamRes, "teams");
				return true;
			} else {
				team = teamRes.getInstance();
				createTeams.add(team);
			}
		}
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
	 * Moves the first general message and the first field error of another response onto this
	 * response under one UI key.
	 */
	private void addErrors(ServiceResponse<User> response, ServiceResponse<?> fromResponse, String uiParamKey) {
		if (!fromResponse.getErrorMessages().isEmpty()) {
			response.addError(uiParamKey, fromResponse.getErrorMessages().iterator().next());
		}
		if (!fromResponse.getErrors().isEmpty()) {
			response.addError(uiParamKey, fromResponse.getErrors().values().iterator().next());
		}
	}

	/**
	 * On create the account id is required, must have application access and must not already
	 * exist in the company; updates skip these checks. Common fields and profile attributes are
	 * validated for both.
	 */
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
			User usr = dao.findByAccountId(companyId, userVo.getAccountId(), new UserConverterConfig());
			if (usr != null) {
				response.addError("key", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
		
		validateCommonFields(companyId, loggedInUser, userVo, dbUser, response, canEdit);
		validateProfileAttributes(companyId, loggedInUser, userVo, dbUser, response);
	}

	/**
	 * Validates submitted attribute values only on update with a known caller. Self, manager and
	 * indirect-manager flags are computed once and shared through argMap. The resulting error list
	 * parallels the sections: for two sections where only the second has a problem it is [null,
	 * {"profileAttributes": [...]}]. The error is added only when some section has an error.
	 */
	private void validateProfileAttributes(Long companyId, User loggedInUser, UserVo userVo, User dbUser, ServiceResponse<User> response) {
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
				// A section whose error entries are all null counts as error-free.
				attributeSectionErrors.add(!attributeErrors.isEmpty() && !attributeErrors.stream().allMatch(Objects::isNull) ?
						Collections.singletonMap("profileAttributes", attributeErrors) : null);
			}
			if (!attributeSectionErrors.isEmpty() && attributeSectionErrors.stream().anyMatch(Objects::nonNull)) {
				response.addError("attributeSections", attributeSectionErrors);
			}
		}
	}

	/**
	 * A role is required and must exist. Keeping the stored role passes at once; otherwise the
	 * checks run in order: edit-role right, NO_ACCESS under all-users access, NO_ACCESS
	 * transitions under group access, then super-admin rules.
	 */
	private void validateRole(Long companyId, UserVo userVo, User dbUser, User loggedInUser, ServiceResponse<User> response) {
		if (userVo.getRole() != null && userVo.getRole().getId() != null) {
			Optional<Role> roleOpt = roleDao.findById(companyId, userVo.getRole().getId(), new RoleConverterConfig());
			if (!roleOpt.isPresent()) {
				response.addError("role", i18n.getText("com.lantetia.apps.core.service.directory.role.invalid"));
				return;
			} else {
				Role role = roleOpt.get();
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

	/**
	 * A caller may not give themselves NO_ACCESS. A caller who is not SUPER_ADMIN may neither
	 * demote a SUPER_ADMIN nor grant SUPER_ADMIN while any super admin exists. For example, an
	 * HR_ADMIN moving a SUPER_ADMIN to HR_ADMIN gets the super-admin error. Only the first
	 * applicable error is added.
	 */
	private void validateRoleChanges(UserVo userVo, User loggedInUser, Role role, User dbUser, ServiceResponse<User> response) {
		String error = null;
		if (dbUser != null && userVo.getId() != null && loggedInUser != null && userVo.getId().equals(loggedInUser.getId())
				&& !role.getId().equals(dbUser.getRole().getId())
				&& "NO_ACCESS".equals(role.getName())) {
			error = i18n.getText("com.lantetia.apps.core.service.directory.role.change.own");
		}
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

	/**
	 * NO_ACCESS is rejected when UPRAISE_ACCESS equals ALL_USERS_ACCESS; a missing setting allows
	 * it, and a non-numeric one becomes 0 through NumberUtils.toInt.
	 */
	private boolean inValidRoleForAllUsersAccess(Long companyId, Role role) {
		if (!"NO_ACCESS".equals(role.getName())) {
			return false;
		}
		Optional<Setting> upraiseAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		return upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).map(Constants.ALL_USERS_ACCESS::equals).orElse(false);
	}

	/**
	 * True when an existing user's role would change and the caller lacks the edit-role
	 * permission.
	 */
	private boolean inValidEditRolePermission(User loggedInUser, Role role, User dbUser) {
		return loggedInUser != null && dbUser != null && !DirectoryPermission.hasEditUserRole(loggedInUser) 
				&& !role.getId().equals(dbUser.getRole().getId());
	}

	/**
	 * Under Jira group-based access, an existing user's role may not move to or from NO_ACCESS,
	 * since access there comes from groups.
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
	 * Walks up from the proposed manager through each manager's manager and returns false if the
	 * user appears, because the assignment would close a loop. With user 1, proposed manager 2, 2
	 * managed by 3 and 3 managed by 1, the walk reaches 1 and returns false. A chain that ends, or
	 * an id that does not load, returns true.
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

	/**
	 * Gives each account the HR_ADMIN role. Unknown accounts are created from their Jira details
	 * (time zone defaulting to "UTC") only when Jira returns the user; known ones are updated. A
	 * role event is published for every created or updated user after the loop. If the HR_ADMIN
	 * role is missing, users are written with a null role.
	 */
	@Override
	@Transactional
	public ServiceResponse<List<User>> createAdminUsers(Long companyId, List<UserVo> usersVo) {
		ServiceResponse<List<User>> response = new ServiceResponse<>();
		List<User> users = new ArrayList<User>();
		Optional<Role> adminRole = roleDao.findByName(companyId, "HR_ADMIN");
		RoleVo adminRoleVo = null;
		if(adminRole.isPresent()) {
			adminRoleVo = new RoleVo(adminRole.get().getId(), adminRole.get().getName());
		}
		for (UserVo userVo : usersVo) {
			User dbUser = findByAccountId(companyId, userVo.getAccountId());
			
			if (dbUser == null) {
				userVo.setRole(adminRoleVo);
				User jiraUser = jiraService.getUser(companyId, userVo.getAccountId(), false);
				if (jiraUser != null) {
					userVo.setDisplayName(jiraUser.getDisplayName());
					userVo.setUsername(jiraUser.getUsername());
					userVo.setKey(jiraUser.getKey());
					String tz = jiraUser.getTimeZone();
					if(StringUtils.isBlank(tz)) {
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

	/**
	 * Builds an in-memory placeholder named "System"; nothing is read or stored.
	 */
	@Override
	public ServiceResponse<UserVo> getSystemUser(Long companyId) {
		ServiceResponse<UserVo> response = ServiceResponse.createInstance();
		UserVo user = new UserVo(companyId, "System", "account_id", "System", "System");
		response.setInstance(user);
		return response;
	}

	/**
	 * Saves the submitted values of active, non-derived attributes for the user and collects
	 * history. Text, date and number values are upserted as one row; list and picker types use
	 * dedicated savers. Each history entry is built from the stored row before the write
	 * overwrites it, then passed to saveUserProfileHistory.
	 */
	private void saveUserProfileAttribute(Long companyId, List<ProfileAttributeVo> profileAttributeVo, User user, User loggedInUser,
			List<UserProfileAttributeHistory> userProfileAttributeHistories) {
		Long userId = user.getId();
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

	/**
	 * Brings the stored rows in line with the selected users: a user already stored is updated, a
	 * new one is created, and rows left over are deleted. Stored [A, B] and selected [B, C] update
	 * B, create C and delete A. opt.users is narrowed to one user per call so the DAO writes one
	 * row at a time, and afterwards holds only the last user.
	 */
	private UserProfileAttributeHistoryVo saveMultiUserPickerAttr(Long companyId, ProfileAttributeVo opt,
            User updatedUser, User loggedInUser) {
        List<UserProfileAttribute> userProfileAttr = userProfileAttribute
                .findAll(companyId, opt.getId(), updatedUser.getId(), new UserProfileAttributeConverterConfig());
        UserProfileAttributeHistoryVo userProfileAttributeHistory = createUserProfileAttributeHistory(
                companyId, updatedUser, loggedInUser, opt, null, userProfileAttr);
        if (CollectionUtils.isNotEmpty(opt.getUsers())) {
            for (User user : opt.getUsers()) {
                Optional<UserProfileAttribute> upa = userProfileAttr.stream()
                        .filter(a -> user.getId().equals(a.getLongValue())).findFirst();
                opt.setUsers(Arrays.asList(user));
                if (upa.isPresent()) {
                    userProfileAttr.remove(upa.get());
                    userProfileAttribute.update(companyId, opt, updatedUser.getId(), null);
                } else {
                	userProfileAttribute.create(companyId, opt, updatedUser.getId(), null);
                }
            }
        }
        for (UserProfileAttribute userProAttr : userProfileAttr) {
          userProfileAttribute.delete(companyId, userProAttr.getId());
        }
        return userProfileAttributeHistory;
    }

	/**
	 * Updates an existing row even when the new selection is empty; creates a row only when a user
	 * is selected.
	 */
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


	/**
	 * Updates an existing row; creates one only when an option is selected, so clearing an unset
	 * attribute writes nothing.
	 */
	private UserProfileAttributeHistoryVo saveSingleSelectListAttr(Long companyId, ProfileAttributeVo opt, User user,
			User loggedInUser) {
		UserProfileAttributeHistoryVo userProfileAttributeHistory = null;
		Optional<UserProfileAttribute> upa = userProfileAttribute.findByUserId(companyId, opt.getId(), user.getId(),
				new UserProfileAttributeConverterConfig());

		userProfileAttributeHistory = createUserProfileAttributeHistory(companyId, user, loggedInUser, opt,
				upa.orElse(null), null);
		if (upa.isPresent()) {
			userProfileAttribute.update(companyId, opt, user.getId(), null);
		} else if ((opt.getSelectedOptions() != null) && CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {
			userProfileAttribute.create(companyId, opt, user.getId(), null);
		}
		return userProfileAttributeHistory;
	}

	/**
	 * With selections, first deletes rows for this attribute's options that are not selected, then
	 * upserts each selected option one at a time. That is why opt.selectedOptions is narrowed to
	 * one id per call and ends holding only the last one. With no selection every stored row is
	 * deleted. History is built before any change.
	 */
	private UserProfileAttributeHistoryVo saveMultiSelectListAttr(Long companyId, ProfileAttributeVo opt, User user,
			User loggedInUser) {
		List<UserProfileAttribute> userProfileAttr = userProfileAttribute.findAll(companyId, opt.getId(), user.getId(),
				new UserProfileAttributeConverterConfig());
		UserProfileAttributeHistoryVo userProfileAttributeHistory = createUserProfileAttributeHistory(companyId, user,
				loggedInUser, opt, null, userProfileAttr);

		if (CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {

			deleteProfileAttrOption(companyId, opt, user.getId());
			List<Integer> secondList = opt.getSelectedOptions();
			for (Integer selectedOption : secondList) {
				Optional<UserProfileAttribute> upa = userProfileAttribute.findByOptionId(companyId, selectedOption,
						opt.getId(), user.getId(), new UserProfileAttributeConverterConfig());
				List<Integer> finalList = new ArrayList<>();
				finalList.add(selectedOption);
				opt.setSelectedOptions(finalList);
				if (upa.isPresent()) {
					userProfileAttribute.update(companyId, opt, user.getId(), null);
				} else {
					userProfileAttribute.create(companyId, opt, user.getId(), null);
				}
			}
		} else {
			if ((userProfileAttr != null) && !userProfileAttr.isEmpty()) {
				for (UserProfileAttribute userProAttr : userProfileAttr) {
					userProfileAttribute.delete(companyId, userProAttr.getId());
				}
			}
		}
		return userProfileAttributeHistory;
	}

	/**
	 * Deletes the user's row for every option of the attribute that is not among the selected
	 * option ids.
	 */
	private void deleteProfileAttrOption(Long companyId, ProfileAttributeVo opt, Long userId) {
		List<ProfileAttributeOption> profileAttributeOption = profileAttributeDao
				.findAllByProfileAttributeId(companyId, opt.getId());

		for (ProfileAttributeOption option : profileAttributeOption) {
			Boolean flag = false;
			for (Integer selectedOption : opt.getSelectedOptions()) {
				if (selectedOption.intValue() == option.getId().intValue()) {
					flag = true;
					break;
				}
			}
			if (Boolean.FALSE.equals(flag)) {
				Optional<UserProfileAttribute> upAttribute = userProfileAttribute.findByOptionId(companyId,
						option.getId().intValue(), opt.getId(), userId, new UserProfileAttributeConverterConfig());
				if (upAttribute.isPresent()) {
					userProfileAttribute.delete(companyId, upAttribute.get().getId());
				}
			}
		}
	}

	/**
	 * Persists a history entry only when a change was detected, tied to the current history
	 * revision. When someone else made the edit and the edited user could view or edit the
	 * attribute on their own profile, a trimmed copy is added to the notification list. The caller
	 * is non-null here because saveUserProfileAttribute is only reached with one.
	 */
	private void saveUserProfileHistory(Long companyId, UserProfileAttributeHistoryVo userProfileAttributeHistory,
			User loggedInUser, User user, List<UserProfileAttributeHistory> userProfileAttributeHistories) {
		if ((userProfileAttributeHistory != null) && Boolean.TRUE.equals(userProfileAttributeHistory.getIsSave())) {
			HistoryRevisionContext historyRevisionContext = HistoryRevisionContext.getInstance();
			HistoryRevision historyRevision = historyRevisionContext.getHistoryRevision(companyId);
			userProfileAttributeHistory.setHistoryRevision(historyRevision);
			UserProfileAttributeHistory savedHist = userProfileAttributeHistoryDao.create(companyId,
					userProfileAttributeHistory);

			if (!loggedInUser.getId().equals(user.getId())) {
				String oldValue = savedHist.getOldValue() != null ? savedHist.getOldValue().trim() : "";
				String newValue = savedHist.getNewValue() != null ? savedHist.getNewValue().trim() : "";
				ProfileAttribute profileAttr = savedHist.getProfileAttribute();
				boolean isViewPermission = isEditPermission(user, profileAttr, true, false, false)
						|| isViewPermission(user, profileAttr, true, false, false);
				if (isViewPermission) {
					UserProfileAttributeHistory updated = UserProfileAttributeHistoryVo.populate(savedHist);
					updated.setOldValue(oldValue);
					updated.setNewValue(newValue);
					CommonUtils.formatUserPickerHistory(updated, savedHist.getProfileAttribute().getType());
					userProfileAttributeHistories.add(updated);
				}
			}
		}
	}

	/**
	 * Validates each submitted attribute, appending its errors in submission order. Select and
	 * picker types report under "selectedValue", the rest under "userProfileAttrValue". An
	 * attribute id that no longer exists adds an error and moves on.
	 */
	private void validateUserProfileAttributes(List<ProfileAttributeVo> profileAttributeVo,
			List<Map<String, String>> attributeErrors, Long userId, User loggedInUser, Long companyId,
			Map<String, Object> argMap) {
		for (ProfileAttributeVo opt : profileAttributeVo) {
			String errorKey = (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() != opt.getType().intValue())
					&& (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() != opt.getType().intValue())
					? "userProfileAttrValue"
					: "selectedValue";
			argMap.put("ERROR_KEY", errorKey);
			Optional<ProfileAttribute> profileAttributeOpt = profileAttributeDao.findById(companyId, opt.getId(),
					new ProfileAttributeConverterConfig());
			if (!profileAttributeOpt.isPresent()) {
				attributeErrors.add(Collections.singletonMap(errorKey,
						i18n.getText("com.lantetia.apps.employee.garrison.settings.profileattribute.invalid")));
				continue;
			}

			ProfileAttribute profileAttribute = profileAttributeOpt.get();
			validateUserProfileAttribute(companyId, loggedInUser, userId, opt, argMap, attributeErrors,
					profileAttribute);
		}
	}

	/**
	 * Loads the user's current stored value, using the referenced attributes' rows for a derived
	 * attribute, and renders it as populateAtrribute would. If a non-picker value is unchanged, it
	 * passes without further checks. Otherwise it rejects inactive or derived attributes, lets
	 * DEFAULT ones through, requires edit permission, skips content checks for multi-line text and
	 * runs the type validators.
	 */
	private void validateUserProfileAttribute(Long companyId, User loggedInUser, Long userId, ProfileAttributeVo opt,
			Map<String, Object> argMap, List<Map<String, String>> attributeErrors, ProfileAttribute profileAttribute) {
		boolean isSelf = (Boolean) argMap.get("IS_SELF");
		boolean isManager = (Boolean) argMap.get("IS_MANAGER");
		boolean isIndirectManager = (Boolean) argMap.get("IS_INDIRECT_MANAGER");
		String errorKey = (String) argMap.get("ERROR_KEY");
		List<UserProfileAttribute> userProfileAttr;

		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value()).equals(profileAttribute.getType())) {
			Map<Long, List<Long>> map = getDerivedAttributesMap(Arrays.asList(profileAttribute), new ArrayList<>());
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
			userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
			userProfileAttr = userProfileAttribute.findAllByAttributeAndUserIds(companyId,
					map.get(profileAttribute.getId()), Arrays.asList(userId), userProfileAttributeConverterConfig);
		} else {
			userProfileAttr = userProfileAttribute.findAll(companyId, profileAttribute.getId(), userId,
					new UserProfileAttributeConverterConfig());
			// The rows are loaded without their attribute, so it is attached here for
			// getProfileAttributeOptionMap to read the type.
			userProfileAttr.forEach(upa -> upa.setProfileAttribute(profileAttribute));
		}

		final Map<Long, ProfileAttributeOption> proAttrOptionMap = getProfileAttributeOptionMap(companyId,
				userProfileAttr);

		populateAtrribute(companyId, userId, profileAttribute, userProfileAttr, proAttrOptionMap, false);
		String dbProfileAttrValue = profileAttribute.getUserProfileAttrValue();
		// Dates are compared in yyyy-MM-dd, the same format validateDateField parses, so an
		// unchanged date is recognised.
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value())
				.equals(profileAttribute.getType())) {
			dbProfileAttrValue = DateFormatter.formatDate(profileAttribute.getUserProfileAttrDateValue(), "yyyy-MM-dd",
					false);
		}

		// Equal strings, or blank on both sides, count as unchanged. Pickers always go on, since
		// their selection lives in user objects, not the string value.
		if (!Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
				.equals(profileAttribute.getType())
				&& !Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
						.equals(profileAttribute.getType())
				&& (StringUtils.equals(opt.getUserProfileAttrValue(), dbProfileAttrValue)
						|| ((StringUtils.isBlank(opt.getUserProfileAttrValue()) && StringUtils.isBlank(dbProfileAttrValue))))) {
			attributeErrors.add(null);
			return;
		}

		if (isAttributeInactive(profileAttribute, opt)
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value())
						.equals(profileAttribute.getType())) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.inactive.derived",
					profileAttribute.getName())));
			return;
		}

		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DERIVED.value())
				.equals(profileAttribute.getType())
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value())
						.equals(profileAttribute.getType())) {
			attributeErrors.add(null);
			return;
		}
		boolean isEditPermission = isEditPermission(loggedInUser, profileAttribute, isSelf, isManager,
				isIndirectManager);
		if (!isEditPermission) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.update",
					profileAttribute.getName())));
			return;
		}
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value())
				.equals(profileAttribute.getType())) {
			attributeErrors.add(null);
			return;
		}

		validateNumberField(opt, profileAttribute, errorKey, attributeErrors);
		validateDateField(opt, profileAttribute, errorKey, attributeErrors);
		validateSingleLineTextField(opt, profileAttribute, errorKey, attributeErrors);
		validateSelectField(companyId, opt, profileAttribute, errorKey, attributeErrors);
		validateUserPickerField(companyId, opt, profileAttribute, errorKey, attributeErrors, userId);
	}

	/**
	 * An inactive attribute only counts as blocking when the submission changes it; for pickers
	 * the selected users are compared. Single picker stored user 8 and submitted user 8 is not
	 * blocking, and null on both sides compares 0 with 0.
	 */
	private boolean isAttributeInactive(ProfileAttribute profileAttribute, ProfileAttributeVo opt) {
		boolean inActive = Boolean.FALSE.equals(profileAttribute.getActive());
		if (inActive) {
			if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
					.equals(profileAttribute.getType())) {
				inActive = !(Optional.ofNullable(profileAttribute.getUser())
						.map(User::getId).orElse(0L))
								.equals(Optional.ofNullable(opt.getUser()).map(User::getId).orElse(0L));
			} else if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
					.equals(profileAttribute.getType())) {
				inActive = checkUsersChanged(profileAttribute.getUsers(), opt.getUsers());
			}
		}
		return inActive;
	}

	/**
	 * Compares the id sets regardless of order, ignoring null users. [1, 2] against [2, 1] is
	 * unchanged; [1, 2] against [1, 3] is changed because the sizes match but the contents differ.
	 */
	private boolean checkUsersChanged(List<User> oldUsers, List<User> newUsers) {
		List<Long> oldIds = Optional.ofNullable(oldUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull)
				.map(User::getId).collect(Collectors.toList());
		List<Long> newIds = Optional.ofNullable(newUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull)
				.map(User::getId).collect(Collectors.toList());
		boolean flag = oldIds.size() != newIds.size();
		if (!flag) {
			flag = !oldIds.containsAll(newIds) || !newIds.containsAll(oldIds);
		}
		return flag;
	}

	/**
	 * A null value passes. Anything else must be accepted by NumberUtils.isCreatable, which allows
	 * forms like "12.5", "-3" or "1e3" but rejects "".
	 */
	private void validateNumberField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value())
				.equals(profileAttribute.getType())) {
			if (opt.getUserProfileAttrValue() != null && !NumberUtils.isCreatable(opt.getUserProfileAttrValue())) {
				attributeErrors.add(Collections.singletonMap(errorKey,
						i18n.getText("com.lantetia.apps.core.service.directory.user.profile.attribute.invalid.number")));
			} else {
				attributeErrors.add(null);
			}
		}
	}

	/**
	 * The parsed date is stored back on the submission so the later save writes the date value;
	 * blank input passes as a clear.
	 */
	private void validateDateField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value())
				.equals(profileAttribute.getType())) {
			if (StringUtils.isNotBlank(opt.getUserProfileAttrValue())) {
				try {
					Date date = DateFormatter.parse(opt.getUserProfileAttrValue(), "yyyy-MM-dd");
					opt.setUserProfileAttrDateValue(date);
					attributeErrors.add(null);
				} catch (Exception e) {
					attributeErrors.add(Collections.singletonMap(errorKey,
							i18n.getText("com.lantetia.apps.core.service.directory.user.profile.attribute.invalid.date")));
				}
			} else {
				attributeErrors.add(null);
			}
		}
	}

	/**
	 * Trims the value in place, so "  abc  " is saved as "abc"; more than 255 characters after
	 * trimming is an error.
	 */
	private void validateSingleLineTextField(ProfileAttributeVo opt, ProfileAttribute profileAttribute, String errorKey,
			List<Map<String, String>> attributeErrors) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value())
				.equals(profileAttribute.getType())) {
			opt.setUserProfileAttrValue(StringUtils.trim(opt.getUserProfileAttrValue()));
			if (StringUtils.length(opt.getUserProfileAttrValue()) > 255) {
				attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
						"com.lantetia.apps.core.service.directory.user.profile.attribute.cannot.empty.greater.than.255",
						profileAttribute.getName())));
			} else {
				attributeErrors.add(null);
			}
		}
	}

	/**
	 * Each selected option id must exist; the first unknown id adds one error and stops. An empty
	 * selection adds no entry.
	 */
	private void validateSelectField(Long companyId, ProfileAttributeVo opt, ProfileAttribute profileAttribute,
			String errorKey, List<Map<String, String>> attributeErrors) {
		if ((Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value())
				.equals(profileAttribute.getType())
				|| Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value())
						.equals(profileAttribute.getType()))
				&& CollectionUtils.isNotEmpty(opt.getSelectedOptions())) {
			for (Integer selectedOption : opt.getSelectedOptions()) {
				Optional<ProfileAttributeOption> profileAttributeOption = profileAttributeDao
						.findProfileAttributeOptionById(companyId, selectedOption.longValue());
				if (!profileAttributeOption.isPresent()) {
					attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
							"com.lantetia.apps.core.service.directory.user.profile.attribute.option.invalid",
							profileAttribute.getName())));
					return;
				}
			}
			attributeErrors.add(null);
		}

	}

	/**
	 * A single picker validates its one user if set. A multi picker validates each user and stops
	 * at the first error, since validateSelectedUser adds that error itself. Success adds one null
	 * entry.
	 */
	private void validateUserPickerField(Long companyId, ProfileAttributeVo opt, ProfileAttribute profileAttribute,
			String errorKey, List<Map<String, String>> attributeErrors, Long userId) {
		if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value())
				.equals(profileAttribute.getType())) {
			boolean isError = opt.getUser() != null && validateSelectedUser(companyId, opt.getUser(), attributeErrors,
					errorKey, userId, profileAttribute);

			if (!isError) {
				attributeErrors.add(null);
			}
		} else if (Integer.valueOf(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value())
				.equals(profileAttribute.getType())) {
			if (CollectionUtils.isNotEmpty(opt.getUsers())) {
				for (User user : opt.getUsers()) {
					boolean isError = validateSelectedUser(companyId, user, attributeErrors, errorKey, userId,
							profileAttribute);

					if (isError) {
						return;
					}
				}
			}
			attributeErrors.add(null);
		}
	}

	/**
	 * The selected user may not be the edited user, must exist and must be active. It must also
	 * not lead back to the edited user through this same attribute. The message names the selected
	 * user.
	 */
	private boolean validateSelectedUser(Long companyId, User user, List<Map<String, String>> attributeErrors,
			String errorKey, Long userId, ProfileAttribute profileAttribute) {
		String errorMsg = null;
		if (userId.equals(user.getId())) {
			errorMsg = "com.lantetia.apps.core.service.directory.invalid.user.error";
		} else {
			Optional<User> userOpt = dao.findById(companyId, user.getId(), new UserConverterConfig());
			if (!userOpt.isPresent()) {
				errorMsg = "com.lantetia.apps.core.user.provided.user.does.not.exist";
			} else if (!userOpt.get().isActive()) {
				errorMsg = "com.lantetia.apps.core.user.provided.user.disabled.error";
			}
		}

		if (errorMsg != null) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(errorMsg, user.getDisplayName())));
			return true;
		}

		if (checkCircularDependency(companyId, userId, user.getId(), profileAttribute)) {
			attributeErrors.add(Collections.singletonMap(errorKey, i18n.getText(
					"com.lantetia.apps.core.service.directory.user.profile.attribute.user.invalid",
					user.getDisplayName())));
			return true;
		}
		return false;
	}

	/**
	 * Follows this attribute's picker values from the selected user onward and reports true if the
	 * chain reaches the edited user. Editing user 1 to point at 2, where 2 points at 3 and 3
	 * points at 1, returns true.
	 */
	private boolean checkCircularDependency(Long companyId, Long userId, Long selectedUserId,
			ProfileAttribute profileAttribute) {
		List<UserProfileAttribute> upas = userProfileAttribute.findAll(companyId, profileAttribute.getId(),
				selectedUserId, new UserProfileAttributeConverterConfig());
		for (UserProfileAttribute upa : upas) {
			if (userId.equals(upa.getLongValue())) {
				return true;
			} else if (upa.getLongValue() != null
					&& checkCircularDependency(companyId, userId, upa.getLongValue(), profileAttribute)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keys all users with the given usernames by username; with duplicate usernames the later user
	 * in the result wins.
	 */
	@Transactional
	@Override
	public Map<String, User> findMapByUserNames(Long companyId, List<String> userNames) {
		Map<String, User> userNamesMap = new HashMap<>();
		UserFilter filter = UserFilter.init().usernames(userNames).build();
		List<User> users = findAll(companyId, filter, PageRequest.of(0, Integer.MAX_VALUE), null).getContent();
		for (User user : users) {
			userNamesMap.put(user.getUsername(), user);
		}
		return userNamesMap;
	}

	/**
	 * Users may read their own history; admins may read anyone's.
	 */
	@Transactional
	@Override
	public ServiceResponse<Page<UserHistoryVo>> getHistory(Long companyId, Long userId, Pageable pageable,
			User loggedinUser) {
		ServiceResponse<Page<UserHistoryVo>> response = ServiceResponse.createInstance();
		if (!userId.equals(loggedinUser.getId()) && !loggedinUser.isAdmin()) {
			return response
					.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}

		return response.setInstance(
				userProfileAttributeHistoryDao.getHistory(companyId, userId, loggedinUser.getId(), pageable));
	}

	@Override
	@Transactional
	public Set<String> getUserTimeZones() {
		return dao.getUserTimeZones();
	}

	@Override
	public Optional<User> getSystemUser() {
		
		return dao.getSystemUser();
	}

	/**
	 * Returns a JSON string {"mentions": [...]} with each user's id as a string, display name and,
	 * when the bulk Jira lookup returns avatars for that account, its 24-pixel avatar URL. Users
	 * without a match simply have no avatarUrl property.
	 */
	@Override
	@Transactional
	public String getMentionPicker(Long companyId, String query, List<Integer> statusIds, List<Long> units,boolean checkUnit, Pageable pageable){
		List<String> roleList= new ArrayList<>();
		roleList.add("NO_ACCESS");
		List<User> users=  dao.searchUsersForPicker(companyId, query, statusIds,
				pageable, roleList, units,checkUnit,false,false,null);
		Set<String> userAccountIds = users.stream().map(User::getAccountId).collect(Collectors.toSet());
		JsonObject resultObject = new JsonObject();
		JsonArray usersArray = new JsonArray();
		//fetch user from jira and set the avatar url for each user
		Set<User> bulkUsers = jiraService.getUsers(companyId, userAccountIds);
		for (User user : users) {
			JsonObject userObject = new JsonObject();

			if(bulkUsers!= null && !bulkUsers.isEmpty()){
				bulkUsers.forEach(ele ->{
					if(ele.getAvatarUrls() != null && user.getAccountId().equals(ele.getAccountId())){
						String userAvatarUrl = ele.getAvatarUrls().getSize24();
						userObject.addProperty("avatarUrl", userAvatarUrl);
					}
				});
			}
			userObject.addProperty("id", "" + user.getId());
			userObject.addProperty("name", user.getDisplayName());

			usersArray.add(userObject);
		}
		resultObject.add("mentions", usersArray);
		return resultObject.toString();
	}

	@Override
	public List<UserProfileAttribute> findDatePickerByAttributeIdAndUserIds(Long companyId, Long profileAttributeId,
			List<Long> userIds, Date startDate, Date endDate,List<Integer> userStatus, List<Long> teamIds,boolean isSelectAll) {

		return userProfileAttribute.findDatePickerByAttributeIdAndUserIds(companyId,profileAttributeId,userIds,
				startDate,endDate,userStatus,teamIds,isSelectAll);
	}

	/**
	 * Admins may edit every attribute; others are judged by the attribute's editable-to
	 * permissions against their relation to the user.
	 */
	@Override
	public boolean isEditPermission(User loggedinUser, ProfileAttribute attr, boolean isSelf, boolean isManager,
			boolean isIndirectManager) {

		boolean isEditPermission = loggedinUser.isAdmin();

		if(!isEditPermission) {

			isEditPermission = CommonUtils.getEditViewPermission(attr.getEditableToPermissions(),
					false, attr.getType(), isSelf, isManager, isIndirectManager);

		}

		return isEditPermission;

	}

	/**
	 * Same rule as isEditPermission, but using the visible-to permissions and the view flag.
	 */
	@Override
	public boolean isViewPermission(User loggedinUser, ProfileAttribute attr, boolean isSelf, boolean isManager,
			boolean isIndirectManager) {

		boolean isViewPermission = loggedinUser.isAdmin();

		if(!isViewPermission) {

			isViewPermission = CommonUtils.getEditViewPermission(attr.getVisibleToPermissions(),
					true, attr.getType(), isSelf, isManager, isIndirectManager);

		}

		return isViewPermission;

	}

	@Override
	public Map<Long, Long> getUserManagerMap(Long companyId) {
		return dao.getUserManagerMap(companyId);
	}

	@Override
	public Long findCountByStatus(Long companyId, Set<Integer>userStatuses) {
		return dao.findCountByStatus(companyId,userStatuses);
	}

	/**Will compare user old values with new values and create audit logs if values differ
	 * @param companyId
	 * @param loggedInUser
	 * @param oldUser
	 * @param updatedUser
	 * @return
	 */
	private List<UserProfileAttributeHistory> buildUserProfileAttributeHistoryList(Long companyId,User loggedInUser, User oldUser, User updatedUser) {
		// A null old user (creation) compares against empty strings, so every non-empty new value
		// produces an entry. Each changed field gets a history entry named "Role", "Designation",
		// "Manager" or "Teams".
		List<UserProfileAttributeHistory> historyList = new ArrayList<>();
		Optional<User> old = Optional.ofNullable(oldUser);
		String oldRoleName = old.map(User::getRoleLabel).orElse("");
		String oldDesignationName = old.map(User::getDesignation).map(Designation::getName).orElse("");
		String oldManagerName = old.map(User::getManager).map(User::getDisplayName).orElse("");
		String oldTeamsName = old.map(User::getTeams).map(teams -> teams.stream().map(Team::getName)
				.sorted().collect(Collectors.toSet())).map(teams -> String.join(", ", teams)).orElse("");

		String newTeamsName = Optional.ofNullable(updatedUser.getTeams()).map(teams -> teams.stream()
				.map(Team::getName).sorted().collect(Collectors.toSet())).map(teams -> String.join(", ", teams)).orElse("");

		String newRoleName = updatedUser.getRoleLabel();
		String newDesignationName = updatedUser.getDesignation()!=null?updatedUser.getDesignation().getName():"";
		String newManagerName = updatedUser.getManager()!=null?updatedUser.getManager().getDisplayName():"";
		UserProfileAttributeHistoryVo history = null;

		if (!oldRoleName.equals(newRoleName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldRoleName, newRoleName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Role"));
			historyList.add(history);
		}

		if (!oldDesignationName.equals(newDesignationName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldDesignationName, newDesignationName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Designation"));
			historyList.add(history);
		}

		if (!oldManagerName.equals(newManagerName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldManagerName, newManagerName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Manager"));
			historyList.add(history);
		}

		if (!oldTeamsName.equals(newTeamsName)) {
			history = new UserProfileAttributeHistoryVo();
			populate(history, oldTeamsName, newTeamsName, updatedUser, loggedInUser, null);
			history.setProfileAttribute(new ProfileAttributeVo(companyId, "Teams"));
			historyList.add(history);
		}

		return historyList;
	}

	/**
	 * Detects whether the submitted value of one attribute differs from the stored row or rows
	 * and, if so, fills the entry with old and new text. isSave tells saveUserProfileHistory
	 * whether to persist it. Single select is only compared when an option is selected, so
	 * clearing one records no history.
	 */
	private UserProfileAttributeHistoryVo createUserProfileAttributeHistory(Long companyId, User updatedUser, User loggedInUser,
			ProfileAttributeVo pa, UserProfileAttribute uAttr, List<UserProfileAttribute> uAttrs) {
		UserProfileAttributeHistoryVo uAttrHistory = new UserProfileAttributeHistoryVo();
		Boolean isSave = false;
		if (ProfileAttribute.ProfileAttributeType.SINGLE_LINE_TEXT.value() == pa.getType().intValue()
				|| ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == pa.getType().intValue()
				|| ProfileAttribute.ProfileAttributeType.NUMBER.value() == pa.getType().intValue()) {
			isSave = createSingleMultiLineTextAndNumberAttrHistory(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		}

		if (ProfileAttribute.ProfileAttributeType.SINGLE_SELECT_LIST.value() == pa.getType().intValue() && CollectionUtils.isNotEmpty(pa.getSelectedOptions())) {
			isSave = createSingleSelectListAttrHistory(companyId, pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);

		}

		if (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == pa.getType().intValue()) {
			isSave = createMultiSelectListAttrHistory(companyId, uAttrs, pa, uAttrHistory, loggedInUser, updatedUser, isSave);

		}

		if (ProfileAttribute.ProfileAttributeType.DATE_PICKER.value() == pa.getType().intValue()) {
			isSave = createDatePickerAttrHistory(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		}
		//for SINGLE_USER_PICKER
		if (ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value() == pa.getType().intValue()) {
			// Arrays.asList of a possibly null row is fine; createUserPickerAttrHistory drops null
			// rows.
			isSave = createUserPickerAttrHistory(companyId, pa, uAttrHistory, Arrays.asList(uAttr), loggedInUser, updatedUser, isSave);
		}
		//for MULTI_USER_PICKER
		if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType().intValue()) {
			isSave = createUserPickerAttrHistory(companyId, pa, uAttrHistory, uAttrs, loggedInUser, updatedUser, isSave);
		}

		uAttrHistory.setIsSave(isSave);
		return uAttrHistory;
	}

	/**
	 * Loads the previously selected users from the stored rows and compares them by id with the
	 * submitted ones. When they differ, both sides are written as JSON arrays of each user's
	 * history form, an empty side becoming null.
	 */
	private Boolean createUserPickerAttrHistory(Long companyId, ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory, List<UserProfileAttribute> uAttrs, User loggedInUser, User updatedUser, Boolean isSave) {
		List<Long> oldUserIds = Optional.ofNullable(uAttrs).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(UserProfileAttribute::getLongValue).collect(Collectors.toList());
		List<User> newUsers;
		if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType().intValue())
			newUsers = pa.getUsers();
		else
			newUsers = Arrays.asList(pa.getUser());
		List<User> oldUsers = dao.getByIds(companyId, oldUserIds, new UserConverterConfig());
		boolean shouldSave = checkUsersChanged(oldUsers, newUsers);
		if (shouldSave) {
			List<JsonObject> oldValue = Optional.ofNullable(oldUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(User::toJsonForHistory).collect(Collectors.toList());
			List<JsonObject> newValue = Optional.ofNullable(newUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).map(User::toJsonForHistory).collect(Collectors.toList());
			String oldVal = oldValue.isEmpty() ? null : oldValue.toString();
			String newVal = newValue.isEmpty() ? null : newValue.toString();
			populate(uAttrHistory, oldVal, newVal, updatedUser, loggedInUser, pa);
			isSave = true;
		}
		return isSave;
	}

	/**
	 * Old values come from the stored double for NUMBER and the trimmed string otherwise. NUMBER
	 * values are compared numerically, so stored 5.0 and submitted "5" are unchanged, and a
	 * missing side counts as 0.
	 */
	private Boolean createSingleMultiLineTextAndNumberAttrHistory(ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		String oldValue = null,newValue  = null;
		newValue = Optional.ofNullable(pa.getUserProfileAttrValue()).map(String::trim).orElse(null);
		if (uAttr != null) {
			oldValue = Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value()).equals(pa.getType()) ? Optional.ofNullable(uAttr.getDoubleValue()).map(Double::doubleValue).map(String::valueOf).orElse(null) : Optional.ofNullable(uAttr.getStringValue()).map(String::trim).orElse(null);
		}
		boolean valueChanged = Integer.valueOf(ProfileAttribute.ProfileAttributeType.NUMBER.value()).equals(pa.getType()) ? checkDoubleValueChanged(oldValue, newValue) : !StringUtils.equals(oldValue, newValue);
		if (valueChanged) {
			isSave = true;
			populate(uAttrHistory, oldValue, newValue, updatedUser, loggedInUser, pa);
		}
		return isSave;
	}

	private boolean checkDoubleValueChanged(String oldValue, String newValue) {
		double oldVal = NumberUtils.toDouble(oldValue);
		double newVal = NumberUtils.toDouble(newValue);
		return oldVal != newVal;
	}

	/**
	 * A non-null submission is handled in createHistoryForNotNullAttrValue. A null submission
	 * records old → null when a stored date exists. When there is no stored row at all, an entry
	 * with both values null is marked for saving.
	 */
	private Boolean createDatePickerAttrHistory(ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory,
			UserProfileAttribute uAttr, User loggedInUser, User updatedUser, Boolean isSave) {
		if (pa.getUserProfileAttrValue() != null) {
			isSave = createHistoryForNotNullAttrValue(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);

		} else {
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() != null) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false), null, updatedUser,
							loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, null, updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	/**
	 * A non-empty value is compared as a date. An empty string is treated like a cleared date,
	 * with the same branches as a null submission.
	 */
	private Boolean createHistoryForNotNullAttrValue(ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		if (!pa.getUserProfileAttrValue().equals("")) {
			isSave = setDatePickerAttrValue(pa, uAttrHistory, uAttr, loggedInUser, updatedUser, isSave);
		} else {
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() != null) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false), null, updatedUser,
							loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, null, updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	/**
	 * Parses the yyyy-MM-dd input and compares the formatted stored and new dates, recording
	 * new-only, changed, or new-row entries. An unparseable value is logged and leaves isSave
	 * unchanged.
	 */
	private Boolean setDatePickerAttrValue(ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory,
			UserProfileAttribute uAttr, User loggedInUser, User updatedUser, Boolean isSave) {
		Date date1 = new Date();
		try {
			date1 = new SimpleDateFormat("yyyy-MM-dd").parse(pa.getUserProfileAttrValue());
			if (uAttr != null && uAttr.getId() != null) {
				if (uAttr.getDatetimeValue() == null) {
					isSave = true;
					populate(uAttrHistory, null, DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
				} else if (!(DateFormatter.formatDate(uAttr.getDatetimeValue(), false))
						.equals(DateFormatter.formatDate(date1, false))) {
					isSave = true;
					populate(uAttrHistory, DateFormatter.formatDate(uAttr.getDatetimeValue(), false),
							DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, DateFormatter.formatDate(date1, false), updatedUser, loggedInUser, pa);
			}
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		return isSave;
	}

	/**
	 * Resolves the selected option ids to labels. With no stored rows, any resolved selection is
	 * recorded as new; otherwise the stored rows are compared with the selection.
	 */
	private Boolean createMultiSelectListAttrHistory(Long companyId, List<UserProfileAttribute> uAttrs,
			ProfileAttributeVo pa, UserProfileAttributeHistoryVo uAttrHistory, User loggedInUser, User updatedUser,
			Boolean isSave) {
		List<Integer> secondList = pa.getSelectedOptions();
		List<String> arrayListOptions = new ArrayList<>();
		getAttrSelectOptions(companyId, secondList, arrayListOptions);
		if (CollectionUtils.isEmpty(uAttrs)) {
			if (CollectionUtils.isNotEmpty(arrayListOptions)) {
				isSave = true;
				populate(uAttrHistory, null, String.join(", ", arrayListOptions), updatedUser, loggedInUser, pa);
			}
		} else {
			Map<String , Object> dataMap = new HashMap<>();
			dataMap.put("loggedInUserOpt", loggedInUser);
			dataMap.put("updatedUser", updatedUser);
			isSave = checkChangeAndCreateMultiSelectListAttrHistory(companyId, pa, uAttrHistory, isSave, arrayListOptions,
					uAttrs, dataMap);
		}
		return isSave;
	}

	/**
	 * Changed when the counts differ, or when equal counts still leave stored option ids missing
	 * from the selection. Stored {1, 2} and selected [2, 3] leave {1}, which counts as a change.
	 * Old labels are then loaded one option at a time.
	 */
	private Boolean checkChangeAndCreateMultiSelectListAttrHistory(Long companyId, ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, Boolean isSave, List<String> arrayListOptions,
			List<UserProfileAttribute> uAttrList,Map<String , Object> dataMap) {
		User loggedInUserOpt = (User) dataMap.get("loggedInUserOpt");
		User updatedUser = (User) dataMap.get("updatedUser");

		List<Integer> secondList=Optional.ofNullable(pa.getSelectedOptions()).orElse(Collections.emptyList());

		//checks the size of 'selected options' and 'values of user profile attributes'... if sizes are same then further processing
		Boolean isChanged =uAttrList.size()!=secondList.size();
		if(Boolean.FALSE.equals(isChanged)){
			//if sizes are same then further processing to find whether the values are identical or not
			Set<Integer> oldUserProfileAttributes =uAttrList.stream().map(UserProfileAttribute::getIntegerValue).collect(Collectors.toSet());
			oldUserProfileAttributes.removeAll(secondList);
			isChanged= CollectionUtils.isNotEmpty(oldUserProfileAttributes);
		}

		if(Boolean.TRUE.equals(isChanged)){
			List<String> arrayListOptions1 = new ArrayList<>();
			for (UserProfileAttribute oldUserProfileAttribute : uAttrList) {
				Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(companyId,
						oldUserProfileAttribute.getIntegerValue().longValue());
				ProfileAttributeOption pAttrOption = paOption.isPresent() ? paOption.get() : null;
				if (pAttrOption != null) {
					arrayListOptions1.add(pAttrOption.getValue());
				}
			}
			isSave = true;
			populate(uAttrHistory, String.join(", ", arrayListOptions1), String.join(", ", arrayListOptions), updatedUser,
					loggedInUserOpt, pa);
		}
		return isSave;
	}

	/**
	 * Appends the label of each selected option id in selection order, skipping ids with no
	 * option.
	 */
	private void getAttrSelectOptions(Long companyId, List<Integer> secondList, List<String> arrayListOptions) {
		if(secondList != null){
			for(Integer selectedOption : secondList){
				Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(
						companyId, selectedOption.longValue());
				ProfileAttributeOption pAttrOption = paOption.isPresent() ? paOption.get() : null;
				if(pAttrOption!=null){
					arrayListOptions.add(pAttrOption.getValue());
				}
			}
		}
	}

	/**
	 * Compares the first selected option with the stored option id. A new row records only the new
	 * label; a change records both labels, but only if the old option still resolves.
	 */
	private Boolean createSingleSelectListAttrHistory(Long companyId, ProfileAttributeVo pa,
			UserProfileAttributeHistoryVo uAttrHistory, UserProfileAttribute uAttr, User loggedInUser, User updatedUser,
			Boolean isSave) {
		Optional<ProfileAttributeOption> paOption = profileAttributeDao.findProfileAttributeOptionById(companyId,
				pa.getSelectedOptions().get(0).longValue());
		if (paOption.isPresent()) {
			ProfileAttributeOption pAttrOption = paOption.get();
			if (uAttr != null && uAttr.getId() != null) {
				if (!uAttr.getIntegerValue().equals(pa.getSelectedOptions().get(0))) {
					Optional<ProfileAttributeOption> paOption1 = profileAttributeDao.findProfileAttributeOptionById(companyId,
							uAttr.getIntegerValue().longValue());
					ProfileAttributeOption pAttrOption1 = paOption1.isPresent() ? paOption1.get() : null;
					if (pAttrOption1 != null) {
						isSave = true;
						populate(uAttrHistory, pAttrOption1.getValue(), pAttrOption.getValue(), updatedUser, loggedInUser,
								pa);
					}
				}
			} else {
				isSave = true;
				populate(uAttrHistory, null, pAttrOption.getValue(), updatedUser, loggedInUser, pa);
			}
		}
		return isSave;
	}

	/**
	 * Null arguments leave the target field as it was; values are trimmed; the entry's creation
	 * time is the updated user's modification time when that is known.
	 */
	private void populate(UserProfileAttributeHistoryVo to, String oldValue, String newValue, User updatedUser,
						  User loggedInUser, ProfileAttributeVo profileAttribute) {
		if (oldValue != null)
			to.setOldValue(oldValue.trim());

		if (newValue != null)
			to.setNewValue(newValue.trim());

		if (updatedUser != null)
			to.setUser(updatedUser);

		if (loggedInUser != null)
			to.setCreatedBy(loggedInUser);

		if (profileAttribute != null)
			to.setProfileAttribute(profileAttribute);
		if(updatedUser!=null&& updatedUser.getModified()!=null){
			to.setCreated(updatedUser.getModified());
		}
	}

	@Override
	public List<User> getManagers(Long companyId) {
		return dao.getManagers(companyId);
	}

	/**
	 * An empty or null id list returns an empty list without querying; otherwise every matching
	 * user comes back on one page sorted by display name.
	 */
	@Override
	public List<User> findByIds(Long companyId, List<Long> ids) {

		if(CollectionUtils.isNotEmpty(ids)){
			UserFilter filter = UserFilter.init().ids(ids).build();
			Sort sort = Sort.by(Sort.Direction.ASC, "display_name");
			PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
			UserConverterConfig userConverterConfig = new UserConverterConfig();
			userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
			userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
			userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
			userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
			Page<User> users = dao.findAll(companyId, filter, req, userConverterConfig);
			return users.getContent();
		}
		return Collections.emptyList();
	}

	@Override
	public List<User> findByTimeZones(Set<String> timeZones, Set<Integer> statusIds) {
		return dao.findByTimeZones(timeZones, statusIds);
	}

	/**
	 * Returns every user of the company on one page sorted by display name, with role,
	 * designation, manager and teams.
	 */
	@Override
	public List<User> findByCompanyId(Long companyId) {
		UserFilter filter = UserFilter.init().build();
		Sort sort = Sort.by(Sort.Direction.ASC, "display_name");
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		userConverterConfig.setDesignationConverterConfig(new DesignationConverterConfig());
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
		Page<User> users = dao.findAll(companyId, filter, req, userConverterConfig);
		return users.getContent();
	}

	@Override
	public boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId) {
		return dao.isJiraGroupSyncedTeamsMember(companyId, userId);
	}

	/**
	 * A caller without access counts no users.
	 */
	@Override
	public long countAccessibleUsers(Long companyId, User loggedInUser) {
		if(!loggedInUser.hasAccess()) return 0;
		return dao.countAccessibleUsers(companyId);
	}

	@Override
	@Transactional
	public List<User> findByAccountIds(Long companyId, Set<String> accountIds) {
		return dao.findByAccountIds(companyId, accountIds);
	}

	@Deprecated // You should not use this in future
	@Override
	public List<User> findByRoleName(Long companyId, String roleName) {
		return dao.findByRoleName(companyId, roleName);
	}

	/**
	 * Returns the active-status list prepared locally and the users of the given user's teams; a
	 * user with no teams passes null team ids. When the lookup finds nobody, a list holding only
	 * the user is returned.
	 */
	@Override
	public List<User> findUserTeamMates(UserVo user) {
		Set<? extends Team> teams = user.getTeams();
		List<Long> teamIds = null;
		if(CollectionUtils.isNotEmpty(teams)) {
			teamIds =  teams.stream().map(Team::getId).collect(Collectors.toList());
		}
		List<Integer> statusIds=new ArrayList<>();
		statusIds.add(User.ACTIVE);

		List<User> users = teamService.findUsers(user.getCompanyId(), teamIds);
		if(CollectionUtils.isEmpty(users)) {
			users = users == null ? new ArrayList<>() : users;
			users.add(user);
		}
		return users;
	}

	@Override
	public boolean isIndirectManager(Long companyId, Long userId, Long managerId) {
		return dao.isIndirectManager(companyId, userId, managerId);
	}

	/**
	 * Admin-only. Returns TRUE at once while the export runs on the executor: build the workbook,
	 * store it as an "export_directory" attachment named exported_data_<yyyy-MM-dd_HH-mm-ss>.xls,
	 * create a file URL valid for 24 hours and publish a UserExportEvent with it. Failures of the
	 * asynchronous part are only logged by the exceptionally handler.
	 */
	@Override
	public ServiceResponse<Boolean> exportUserToExcel(Long companyId, User loggedIn, String path ,SearchRequestVo requestParams){
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if(!loggedIn.isAdmin()){
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
		}
		AsynchUtils.runAsync(() ->{
			HSSFWorkbook workbook = userExportService.exportUsers(companyId, null, requestParams, loggedIn);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			try {
				workbook.write(bos);
			} catch (IOException e) {
				logger.error("Error writing workbook data to output stream", e);
			}
			byte[] barray = bos.toByteArray();
			ByteArrayResource resource = new ByteArrayResource(barray);
			Attachment attachment = null;
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String name = "exported_data_" + dateFormat.format(date) + ".xls";
			name = StringUtils.replace(name, " " , "_");
			name = StringUtils.replace(name, "," , "_");

			Optional<User> user = dao.findById(companyId, loggedIn.getId(), new UserConverterConfig());

			try {
				attachment = new AttachmentVo(companyId, null, "export_directory", user.get().getId(), name, Long.valueOf(barray.length) ,"application/vnd.ms-excel", resource.getInputStream());
			} catch (IOException e) {
				logger.error("Error getting input stream from ByteArrayResource", e);
			}
			fileStore.create(attachment);
			Calendar cal = Calendar.getInstance();
			// The cloud file URL expires 24 hours after the export finishes.
			cal.add(Calendar.HOUR_OF_DAY, 24);
			String cloudUrl = fileStore.getFileUrl(attachment,cal.getTime(),path);

			// The server URL points to the directory page with the attachment keyed by the
			// exporting user's id and the file name.
			String serverUrl = BeanCreator.getBean(RouteHelper.class).getRouteWithoutContext(companyId) + "?page=directory"
					+ "&ac.attachmentid="+ user.get().getId() + "&ac.filename="
					+ attachment.getName();

			String fileUrl = dao.getUsetAttachmentFileUrl(cloudUrl,	serverUrl);
			UserExportEvent event = new UserExportEvent(loggedIn.getId(),EventEnum.USER_EXPORT.getId(),companyId,fileUrl);
			eventPublisherService.publishEvent(event);
		}, executor).exceptionally(ex -> {
			logger.error("Something went wrong : ", ex);
			return null;
		});
		response.setInstance(Boolean.TRUE);
		return response;
	}

    /**
     * Cleans a column selection: DEFAULT columns are kept as they are; other columns are kept only
     * when their attribute (looked up by absolute id) exists and is active, with the name
     * refreshed from it (the mappedBy name for mapped columns). Input order is kept and a null
     * list gives an empty result.
     */
    @Override
    public List<SelectedAttributesVo> updateSelectedColumns(Long companyId, List<SelectedAttributesVo> selectedAttributes) {
    	List<SelectedAttributesVo> resultAttrs = new ArrayList<SelectedAttributesVo>();
    	List<Long> attributeIds = Optional.ofNullable(selectedAttributes).orElse(Collections.emptyList()).stream()
    	.filter(attribute -> !Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attribute.getType()))
    	.map(SelectedAttributesVo::getId)
    			.map(Math::abs)
    			.collect(Collectors.toList());
    	Map<Long,ProfileAttribute> attributeMap = profileAttributeDao.findByIds(companyId, attributeIds, new ProfileAttributeConverterConfig());
    	for(SelectedAttributesVo attr : Optional.ofNullable(selectedAttributes).orElse(Collections.emptyList())) {
    		if(!Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attr.getType()) && attributeMap.containsKey(Math.abs(attr.getId().longValue()))) {
    			ProfileAttribute dbAttr = attributeMap.get(Math.abs(attr.getId().longValue()));
    			if(Boolean.TRUE.equals(dbAttr.getActive())) {
    				attr.setName(attr.getIsMappedBy() ? dbAttr.getMappedBy() : dbAttr.getName());
    				resultAttrs.add(attr);
    			}
    		} else if(Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attr.getType())) {
    			resultAttrs.add(attr);
    		}
    	}
    	return resultAttrs;
    }

    @Override
	public ServiceResponse<String> getAttachmentUrl(Long id, String fileName,String attachmentType,String contextPath) {
		ServiceResponse<String> response = new ServiceResponse<String>();
		// Rebuilds an attachment reference from the owner id and file name only, matching the
		// "export_directory" type used by the export.
		AttachmentVo attachment = new AttachmentVo(null, null, "export_directory", id, fileName, null, null, null);
		String fileUrl = fileStore.getFileUrl(attachment,
				dao.getUsetAttachmentFileUrl(contextPath,
						BeanCreator.getBean(RouteHelper.class).getBaseUrl(null)));
		return response.setInstance(fileUrl);
	}

	@Override
	public List<Long> getIndirectReporters(Long companyId, Long managerId) {
		return dao.getIndirectReporters(companyId, managerId);
	}

	@Override
	@Transactional
	public Optional<User> findByUsename(Long companyId, String userName) {
		return dao.findByUsename(companyId, userName);
	}

	@Override
	public boolean isUserInUnit(Long companyId, Long userId, Long unitId) {
		return dao.isUserInUnit(companyId, userId, unitId);
	}

	/**
	 * Creates a user without any validation and publishes the role-updated and user-created
	 * events; used by the hrms sync.
	 */
	@Override
	public User hrmsCreateUser(Long companyId, UserVo userVo) {
		User user = dao.create(companyId, userVo);
		UserVo eventSource = UserVo.populate(user);
		eventSource.setCompanyId(companyId);
		UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
		eventPublisherService.publishEvent(roleUpdateEvent);

		UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(eventSource);
		eventPublisherService.publishEvent(defaultSchemesToUserEvent);
		return user;
	}

	/**
	 * Updates a user for the hrms sync without validation. It clears the user's lead role on teams
	 * being left, or on every team when either team list is empty, writes the user and publishes a
	 * role event when the role name changed and the new status is not DELETED.
	 */
	public User hrmsUpdateUser(Long companyId, UserVo userVo) {

		Optional<User> userOption = dao.findById(companyId, userVo.getId());
		User dbUser = userOption.isPresent() ? userOption.get() : null;
		String oldRoleName = dbUser.getRoleName();

		if(CollectionUtils.isNotEmpty(userVo.getTeams()) && CollectionUtils.isNotEmpty(dbUser.getTeams())) {
			Set<? extends Team> newTeams = userVo.getTeams();
			List<Long> newTeamIds = new ArrayList<>();
			for(Team team : newTeams) {
				if(team != null && team.getId() != null) {
					newTeamIds.add(team.getId());
				}
			}
			for(Team team : dbUser.getTeams()) {

				if(!newTeamIds.contains(team.getId())) {
					if(team.getLead() != null && team.getLead().getId().equals(userVo.getId())){
						team.setLead(null);
						TeamVo teamVo = TeamVo.populate(team);
						teamService.update(companyId, null, teamVo);
					}
				}
			}
		}else {
			TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(),
					new UserConverterConfig(), new LabelConverterConfig(), new UserConverterConfig(),
					new UnitConverterConfig());
			List<Team> teams = teamService.findAllTeams(companyId, teamConverterConfig);
			for(Team team : teams) {
				if(team.getLead() != null && team.getLead().getId().equals(userVo.getId())){
					team.setLead(null);
					TeamVo teamVo = TeamVo.populate(team);
					teamService.update(companyId, null, teamVo);
				}
			}
		}


		User user =  dao.update(companyId, userVo);
		if(user != null && !User.DELETED.equals(userVo.getStatus()) && oldRoleName != null &&	 !oldRoleName.equals(user.getRoleName()) ) {
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
		}

		return user;
	}

	/**
	 * Processes a JSON object {"users": [...]}. Each item needs "id" (the external id) and the
	 * field named by dao.hrmsGetUserField(). Results are written into the same item objects as
	 * "action", "status", "reason", "extrainfo" and "stacktrace". Managers are applied in a second
	 * pass, so a manager created later in the same batch can still be found. Any exception outside
	 * the per-user handlers replaces the result with a top-level failure and stack trace.
	 */
	@Override
	public JsonObject hrmsSyncUserData(Long companyId, JsonObject usersJson) {
		JsonObject result = new JsonObject();
		try {
			JsonArray userArray = usersJson.get("users").getAsJsonArray();
			for(JsonElement userEle : userArray) {
				// This boolean is passed by value; the per-user failure state really travels in
				// dataMap under "statusFail".
				boolean statusFail = false;
				JsonObject userObj = userEle.getAsJsonObject();
				String externalId = userObj.has("id") ? userObj.get("id").getAsString() : null;
				String userField = dao.hrmsGetUserField();
				String fieldVal = userObj.has(userField) ? userObj.get(userField).getAsString() : null;
				if(StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(fieldVal)){
					User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
					if(ju != null) {
						hrmsSyncValidJiraUser(companyId, statusFail, userObj, externalId, userField, ju);
					} else {
						userObj.addProperty("status", "fail");
						userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.not.exists.in.jira.error"));
					}
				} else {
					userObj.addProperty("status", "fail");
					userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.missing",userField) );
				}
			}
			hrmsSyncRecheckForManagerUsers(companyId, userArray);
			result.add("users", userArray);
		} catch (Exception e) {
			result.addProperty("status", "fail");
			result.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
		}
		return result;
	}

	/**
	 * Finds the stored user by external id, or by the Jira user's field when no external id
	 * matches. When both lookups find someone they must be the same user, otherwise the item fails
	 * with a mismatch. A new user needs application access and an ACTIVE Jira status.
	 */
	private void hrmsSyncValidJiraUser(Long companyId, boolean statusFail, JsonObject userObj, String externalId,
			String userField, User ju) {
		boolean flag = true;
		User user = dao.findByExternalId(companyId, externalId);
		if(user == null) {
			user = dao.findByUserField(companyId, ju);
		} else {
			User userByField = dao.findByUserField(companyId, ju);
			if(userByField != null && (user.getId().equals(userByField.getId()))){
				flag = true;
			}else{
				flag = false;
			}
		}

		boolean hasAccess = true;
		if(user == null) {
			UserVo userVo = UserVo.populate(ju);
			hasAccess = jiraService.hasApplicationAccess(companyId, userVo.getAccountId()) && User.ACTIVE.equals(ju.getStatus());
		}

		if(hasAccess) {
			if(flag) {
				hrmsSyncUserHavingAppAccessAndValidId(companyId, statusFail,  userObj,  externalId,  ju, user);

			} else {
				userObj.addProperty("status", "fail");
				userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.mismatch.error",userField));
			}
		} else { //not having app access
			userObj.addProperty("status", "fail");
			userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.invalid.user.error"));
		}
	}

	/**
	 * Order matters: team editability is decided first, teams are resolved (possibly creating
	 * teams), the role is chosen and recorded in dataMap, then the user is created or updated.
	 */
	private void hrmsSyncUserHavingAppAccessAndValidId(Long companyId, boolean statusFail, JsonObject userObj, String externalId, User ju,User user) {
		Map<String,Object> dataMap = new HashMap<>();
		boolean  canEditTeams = hrmsSyncCheckCanEditTeams(user);
		List<Team> teams = getTeams(companyId, userObj, ju, canEditTeams,user);
		Set<Role> roles = new HashSet<>();
		dataMap.put("validUserRole", true);
		dataMap.put("statusFail", statusFail);
		hrmsSyncGetUserRole(companyId, userObj, roles, ju, user, dataMap);
		dataMap.put("COMPANY_ID", companyId);
		dataMap.put("externalId", externalId);
		dataMap.put("canEditTeams", canEditTeams);
		hrmsSyncAddUpdateUser(userObj, ju, user,teams,roles,dataMap);
	}

	/**
	 * Chooses the role by the UPRAISE_ACCESS mode: group-based, all-users or, by default,
	 * user-based. An invalid role name in the file marks the item failed in dataMap. A non-numeric
	 * setting value makes Integer.valueOf throw, which fails the whole batch.
	 */
	private void hrmsSyncGetUserRole(Long companyId, JsonObject userObj, Set<Role> roles, User ju, User user,
			Map<String, Object> dataMap) {
		Role dbUserRole = roleDao.findByName(companyId, "USER").orElse(null);
		Role dbNoAccessRole =   roleDao.findByName(companyId, "NO_ACCESS").orElse(null);
		boolean isCreateUser = user == null;

		Role role = validateUserRoleFromJsonFile(companyId, userObj, dataMap);
		Integer upraiseAccessValue = null;
		Optional<Setting> userAccessOpt = settingService.findByKey(companyId,SettingsEnum.UPRAISE_ACCESS.getSetting());
		if(userAccessOpt.isPresent()) {
			upraiseAccessValue = Integer.valueOf(userAccessOpt.get().getValue());
		}
		if(Constants.JIRA_GROUP_BASED_ACCESS.equals(upraiseAccessValue)) {
			getRoleForGroupBasedAccess(companyId, roles, ju, dbUserRole, dbNoAccessRole, isCreateUser, role);
		} else if(Constants.ALL_USERS_ACCESS.equals(upraiseAccessValue)){
			getRoleForAllUsersAccess(roles, dbUserRole, isCreateUser, role);
		} else {
			getRoleForUserBasedAccess(roles, dbUserRole, isCreateUser, role);
		}
        
	}

	/**
	 * Uses the file's role when valid. A new user without one gets USER; an existing user without
	 * one gets no role, so the stored role stays.
	 */
	private void getRoleForUserBasedAccess(Set<Role> roles, Role dbUserRole, boolean isCreateUser, Role role) {
		if(role != null) {
			roles.add(role);
		}else if(isCreateUser) {                                             //is create user and the role is not set in the json file
			roles.add(dbUserRole);
		}
	}

	/**
	 * NO_ACCESS from the file is ignored under all-users access; a new user then gets USER and an
	 * existing user keeps the stored role.
	 */
	private void getRoleForAllUsersAccess(Set<Role> roles, Role dbUserRole, boolean isCreateUser, Role role) {
		if(role == null || "NO_ACCESS".equals(role.getName())) {
			if(isCreateUser) {
				roles.add(dbUserRole);
			}
		}else {
			roles.add(role);
		}
	}

	/**
	 * Users outside the groups that grant access get NO_ACCESS regardless of the file; users
	 * inside follow the user-based rules.
	 */
	private void getRoleForGroupBasedAccess(Long companyId, Set<Role> roles, User ju, Role dbUserRole,
			Role dbNoAccessRole, boolean isCreateUser, Role role) {
		boolean isAccess = isGroupBasedAccess(companyId, ju); //check user is part of any group based on access
		if(isAccess) {
			getRoleForUserBasedAccess(roles, dbUserRole, isCreateUser, role);
		} else{ // no access
			roles.add(dbNoAccessRole);
		}
	}

	/**
	 * Reads "userrole": absent or blank gives no role and no error; JSON null or an unknown role
	 * name marks the item failed. HR_ADMIN and SUPER_ADMIN are ignored without error, so the sync
	 * cannot grant admin roles.
	 */
	private Role validateUserRoleFromJsonFile(Long companyId, JsonObject userObj, Map<String, Object> dataMap) {
		Role role = null;
		boolean isInvalidRole = false;
		if(userObj.has("userrole") && !userObj.get("userrole").isJsonNull() && StringUtils.isNotBlank(userObj.get("userrole").getAsString())){
			String userRole = userObj.get("userrole").getAsString();
			Role dbRole = roleDao.findByName(companyId, userRole).orElse(null);
			if(dbRole != null && !"HR_ADMIN".equals(dbRole.getName()) && !"SUPER_ADMIN".equals(dbRole.getName())) {
				role = dbRole;
			} else {
				if(dbRole == null) {
					isInvalidRole = true;
				}
			}
		} else {
			if(userObj.has("userrole") && userObj.get("userrole").isJsonNull()) {
				isInvalidRole = true;
			}
		}

		if(isInvalidRole){
			userObj.addProperty("status", "fail");
			userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.user.role.invalid"));
			dataMap.put("validUserRole", false);
			dataMap.put("statusFail",true);
		}
		return role;
	}

	/**
	 * Marks the item "success" unless some step set statusFail; steps that only add "extrainfo"
	 * reset statusFail to false first.
	 */
	private void hrmsSyncAddUpdateUser(JsonObject userObj, User ju, User user, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		if (user == null) {
			hrmsSyncCreateUser(userObj, ju, teams, roles, dataMap);
		} else {
			hrmsSyncUpdateUser(userObj, user, teams, roles, dataMap);
		}
		boolean statusFail = (boolean) dataMap.get("statusFail");
		if (!statusFail) {
			userObj.addProperty("status", "success");
		}
	}

	/**
	 * Updates an existing user from its item. Team checks run first and stop the update on an
	 * inactive-team error. The designation is replaced by the one in the item, or cleared when it
	 * is absent or unresolved. The manager is cleared only when the item has no "manager" key,
	 * since a given manager is applied in the second pass.
	 */
	private void hrmsSyncUpdateUser(JsonObject userObj, User user, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		Long companyId = (Long) dataMap.get("COMPANY_ID");
		String externalId = (String) dataMap.get("externalId");
		userObj.addProperty("action", "update");
		UserVo userVo = UserVo.populate(user);
		userVo.setExternalId(externalId);
			
		boolean inactiveTeamError = false;
		dataMap.put("inactiveTeamError", inactiveTeamError);
		hrmsSyncValidateAndSetTeams(userObj, user, teams, userVo, dataMap);
		inactiveTeamError = (boolean) dataMap.get("inactiveTeamError");
		if (!inactiveTeamError) {
			try {
				hrmsSyncUpdateUserSetRole(userObj, user, roles, userVo, dataMap);
				Designation des = getDesignation(companyId, userObj);
				if (des != null) {
					userVo.setDesignation(des);
				} else {
					userVo.setDesignation(null);
				}
				if (!userObj.has("manager")) {			
					userVo.setManager(null);
				}	
				hrmsUpdateUser(companyId, userVo);

			} catch (Exception e) {
				userObj.addProperty("status", "fail");
				userObj.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
				userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.update.failed"));
				dataMap.put("statusFail", true);
			}
		}
	}

	/**
	 * Admins keep their role; a role in the file for an admin adds a note instead. A non-admin
	 * gets the first chosen role; an invalid file role still lets the update run without a role
	 * change, with a note.
	 */
	private void hrmsSyncUpdateUserSetRole(JsonObject userObj, User user, Set<Role> roles, UserVo userVo, Map<String, Object> dataMap) {
		boolean validUserRole = (boolean) dataMap.get("validUserRole");
		if (!user.isAdmin()) {
			if (validUserRole) {
				if (!roles.isEmpty()) {
					userVo.setRole(RoleVo.populate(roles.iterator().next()));
				}
			} else {
				dataMap.put("statusFail", false);
				userObj.addProperty("extrainfo", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.updated.without.role.update.error"));
			}
		} else {
			if (!roles.isEmpty()) {
				dataMap.put("statusFail", false);
				userObj.addProperty("extrainfo", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.admin.updated.without.role.error"));
			}
		}
	}

	/**
	 * Creates a new user from the Jira user's identity, the external id, the first chosen role and
	 * the resolved teams. A new user always receives a role from the role-selection step. Creation
	 * is skipped when the file role was invalid; that failure was already recorded on the item.
	 */
	private void hrmsSyncCreateUser(JsonObject userObj, User ju, List<Team> teams, Set<Role> roles, Map<String, Object> dataMap) {
		Long companyId = (Long) dataMap.get("COMPANY_ID");
		String externalId = (String) dataMap.get("externalId");
		boolean validUserRole = (boolean) dataMap.get("validUserRole");
		userObj.addProperty("action", "add");
		UserVo userVo = new UserVo();
		userVo.setAccountId(ju.getAccountId());
		userVo.setKey(ju.getKey());
		userVo.setUsername(ju.getUsername());
		userVo.setExternalId(externalId);
		userVo.setDisplayName(ju.getDisplayName());
		userVo.setStatus(User.ACTIVE);
		userVo.setTimeZone(ju.getTimeZone());
		userVo.setJiraInfoModified(DateFormatter.getCurrentDate());
		userVo.setRole(RoleVo.populate(roles.iterator().next()));
		if (!teams.isEmpty()) {
			userVo.setTeams(new HashSet<>(teams));
		}
		try {
			if (validUserRole) {
				Designation des = getDesignation(companyId, userObj);
				if (des != null) {
					userVo.setDesignation(des);
				}
				hrmsCreateUser(companyId, userVo);
			}
		} catch (Exception e) {
			userObj.addProperty("status", "fail");
			userObj.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
			userObj.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.create.failed"));
			dataMap.put("statusFail", true);
		}
	}

	/**
	 * Runs only when the user's teams are not synced from Jira groups. Teams in the file are
	 * checked and set first; then the teams being left (current minus file) must all be active.
	 */
	private void hrmsSyncValidateAndSetTeams(JsonObject userObj,User user, List<Team> teams, UserVo userVo, Map<String, Object> dataMap) {
		boolean canEditTeams = (boolean) dataMap.get("canEditTeams");
		if (canEditTeams) {
			List<Team> t = user.getTeams() != null ? new ArrayList<Team>(user.getTeams()) : null;
			hrmsSyncValidateAndSetNewTeams(userObj, teams, userVo, t, dataMap);
			boolean inactiveTeamError = (boolean) dataMap.get("inactiveTeamError");
			if (!inactiveTeamError && CollectionUtils.isNotEmpty(t) && teams != null) {
				// teams the user is being removed from
				t.removeAll(teams);
				for (Team team : t) {
					if (Boolean.FALSE.equals(team.getIsActive())) {
						dataMap.put("inactiveTeamError", true);
						dataMap.put("statusFail", true);
						userObj.addProperty("status", "fail");
						userObj.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.inactive.team.remove.user.error", team.getName()));
						break;
					}
				}
			}
			
		}
	}

	/**
	 * An inactive team in the file fails the item when the user has no team set, or has teams that
	 * do not include it. An empty file list sets teams to null, so an existing user's team set is
	 * left to the DAO's handling of null.
	 */
	private void hrmsSyncValidateAndSetNewTeams(JsonObject userObj, List<Team> teams, UserVo userVo,
			List<Team> t, Map<String, Object> dataMap) {
		if (CollectionUtils.isNotEmpty(teams)) {
			for (Team team : teams) {
				if (Boolean.FALSE.equals(team.getIsActive()) && (t == null || (CollectionUtils.isNotEmpty(t) && !t.contains(team)))) {
					dataMap.put("inactiveTeamError", true);
					dataMap.put("statusFail", true);
					userObj.addProperty("status", "fail");
					userObj.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.inactive.team.add.user.error", team.getName()));
					break;
				}
			}
			userVo.setTeams(new HashSet<>(teams));
		} else {
			userVo.setTeams(null);
		}
	}

	/**
	 * A user in any team synced from Jira groups gets no team changes from the file; new users can
	 * always have teams set.
	 */
	private boolean hrmsSyncCheckCanEditTeams(User user) {
		boolean canEditTeams = true;
		if (user != null && CollectionUtils.isNotEmpty(user.getTeams())) {
			for (Team team : user.getTeams()) {
				if (StringUtils.isNotBlank(team.getJiraGroups())) {
					canEditTeams = false;
					break;
				}
			}
		}
		return canEditTeams;
	}

	/**
	 * Second pass: only items that ended with "success" and carry a "manager" object get the
	 * manager resolved and applied.
	 */
	private void hrmsSyncRecheckForManagerUsers(Long companyId, JsonArray userArray) {		
		for (JsonElement userEle : userArray) {
			JsonObject userObj = userEle.getAsJsonObject();
			String userStatus = userObj.has("status") ? 
					userObj.get("status").getAsString() : null;
			if ("success".equals(userStatus) && userObj.has("manager")) {
				JsonObject managerObject = userObj.get("manager").getAsJsonObject();
				User usrManager = getManager(companyId, userObj);			
				if (usrManager != null) {
					hrmsSyncSetManager(companyId, userObj, managerObject, usrManager);
				}
			}
		}
	}

	/**
	 * Resolves the user again the same way as the first pass, then applies the manager only when
	 * that does not create a loop; otherwise the manager object is marked failed with both field
	 * values in the reason.
	 */
	private void hrmsSyncSetManager(Long companyId, JsonObject userObj, JsonObject managerObject, User usrManager) {
		String externalId = userObj.has("id") ? 
				userObj.get("id").getAsString() : null;
		String userField = dao.hrmsGetUserField();
		String fieldVal = userObj.has(userField) ? userObj.get(userField).getAsString() : null;
		User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
		User user = dao.findByExternalId(companyId, externalId);
		if (user == null) {
			user = dao.findByUserField(companyId, ju);
		}			
		if (user != null && usrManager != null) {
			UserVo userVo = UserVo.populate(user);
			userVo.setManager(usrManager);
			if (isValidManager(companyId, user.getId(), usrManager.getId())) {
				hrmsUpdateUser(companyId, userVo);
			} else {
				managerObject.addProperty("status", "fail");
				managerObject.addProperty("reason", i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.manager.invalid", 
						managerObject.get(userField).getAsString(),userObj.get(userField).getAsString()));
			}
		}
	}

	/**
	 * Resolves the item's designation by external id, then by name, and creates it when neither
	 * matches. A found designation is renamed when the name differs ignoring case and no other
	 * designation has that name, and gets the external id when it differs. Outcomes are written
	 * into the designation object. Missing id or name returns null, and any exception is logged
	 * and returns what was resolved so far.
	 */
	private Designation getDesignation(Long companyId, JsonObject userObject) {
		Designation designation = null;
		try {
			if (userObject.has("designation")) {
				JsonObject designationObject = userObject.get("designation").getAsJsonObject();
				String externalId = designationObject.has("id") ?
						designationObject.get("id").getAsString() : null;
				String designationName = designationObject.has("name") ?
						designationObject.get("name").getAsString() : null;
				if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(designationName)) {
					designation = desService.findByExternalId(companyId, externalId);
					if (designation == null) {
						designation = desService.findByName(companyId, designationName);
					}
					if (designation == null) {
						DesignationVo desVo = new DesignationVo(companyId, designationName, Boolean.FALSE);
						desVo.setExternalId(externalId);
						designation = desService.hrmsCreateDesignation(companyId, desVo);
						designationObject.addProperty("action", "add");
						designationObject.addProperty("status", "success");
					} else {
						if (!designation.getName().equalsIgnoreCase(designationName)) {
							boolean exists = desService.checkDuplicateByName(companyId, designation.getId(), designationName);
							if (exists) {
								designationObject.addProperty("status", 
										"fail");
								designationObject.addProperty("reason", 
										i18n.getText("com.lantetia.apps.core.name.already.exists"));
							} else {
								DesignationVo desVo = DesignationVo.populate(designation);
								desVo.setName(designationName);
								designation = desService.hrmsUpdateDesignation(companyId, desVo);
								designationObject.addProperty("action", 
										"update");
								designationObject.addProperty("status", 
										"success");
							}
						}
						if (!externalId.equals(designation.getExternalId())) {
							DesignationVo desVo = DesignationVo.populate(designation);
							desVo.setExternalId(externalId);
							designation = desService.hrmsUpdateDesignation(companyId, desVo);
							designationObject.addProperty("action", "update");
							designationObject.addProperty("status", 
									"success");
						}
					}
				} else {
					designationObject.addProperty("status", "fail");
					designationObject.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
				}
				userObject.add("designation", designationObject);
			}
		} catch (Exception e) {
			logger.error("Exception while setting designation from json", e);
		}
		return designation;
	} 

	/**
	 * Resolves the item's manager. Both the external id and the user field are required, and the
	 * Jira user must exist and be ACTIVE. When the external id matches a stored user, the user
	 * field must resolve to the same one. Outcomes are written into the manager object, and the
	 * manager is returned even when that consistency check failed.
	 */
	private User getManager(Long companyId, JsonObject userObject) {
		User manager = null;
		try {			
			if (userObject.has("manager")) {
				JsonObject managerObject = userObject.get("manager").getAsJsonObject();
				String externalId = managerObject.has("id") ?
						managerObject.get("id").getAsString() : null;				
				String userField = dao.hrmsGetUserField();
				String fieldVal = managerObject.has(userField) ? 
						managerObject.get(userField).getAsString() : null;
				if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(fieldVal)) {
					User ju = jiraService.hrmsGetUserByField(companyId, fieldVal);
					if (ju != null) {
						if (User.ACTIVE.equals(ju.getStatus())) {
							// the external id and the user field must point to the same user
							boolean flag = true;
							manager = dao.findByExternalId(companyId, externalId);
							if (manager == null) {
								manager = dao.findByUserField(companyId, ju);
							} else {
								User userByField = dao.findByUserField(companyId, ju);
								if (userByField == null || !manager.getId().equals(userByField.getId())) {
									flag =  false;
								}
							}
							if (flag) {
								if (manager != null) {
									managerObject.addProperty("action", "update");
									managerObject.addProperty("status", 
											"success");
								} else {
									managerObject.addProperty("status", "fail");
									managerObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.manager.not.found.error"));
								}
							} else {
								managerObject.addProperty("status", "fail");
								managerObject.addProperty("reason", 
										i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.mismatch.error", userField));								
							}
						} else {
							managerObject.addProperty("status", "fail");
							managerObject.addProperty("reason", 
									i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.inactive.in.jira.error"));
						}
					} else {
						managerObject.addProperty("status", "fail");
						managerObject.addProperty("reason", 
								i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.not.exists.in.jira.error"));
					}
				} else {
					managerObject.addProperty("status", "fail");
					managerObject.addProperty("reason", 
							i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.user.id.user.missing", userField));
				}
				userObject.add("manager", managerObject);
			}
		} catch (Exception e) {
			logger.error("Exception while setting manager from json", e);
		}		
		return manager;
	} 

	/**
	 * Resolves every team entry of the item to a stored team, creating missing ones when teams are
	 * editable. A team synced from Jira groups is accepted only when the user is in one of its
	 * groups. External id and name are updated to match the file, a rename only when the new name
	 * is unused. Inactive teams are kept only for existing users. Each entry gets its own status
	 * fields.
	 */
	private List<Team> getTeams(Long companyId, JsonObject userObject, User ju, boolean canEditTeams, User user) {
		List<Team> userTeams = new ArrayList<Team>();
		try {
			if (userObject.has("teams")) {
				JsonArray userTeamsArray = userObject.get("teams").getAsJsonArray();				
				int teamIndex = 0;
				for (JsonElement teamEle : userTeamsArray) {
					JsonObject userTeamObject = teamEle.getAsJsonObject();
					String externalId = userTeamObject.has("id") ?
							userTeamObject.get("id").getAsString() : null;
					String userTeamName = userTeamObject.has("name") ?
							userTeamObject.get("name").getAsString() : null;
					if (StringUtils.isNotBlank(externalId) && StringUtils.isNotBlank(userTeamName)) {
						if (canEditTeams) {
							Team team = teamService.findByExternalId(companyId, externalId);
							if (team == null) {
								team = teamService.findByName(companyId, userTeamName);
							}
							if (team == null) {
								TeamVo teamVo = new TeamVo();
								teamVo.setName(userTeamName);
								teamVo.setExternalId(externalId);
								try {
									team = teamService.hrmsCreateTeam(companyId, teamVo);
									userTeams.add(team);
									userTeamObject.addProperty("action", "add");
									userTeamObject.addProperty("status", 
											"success");
								} catch (Exception e) {
									userTeamObject.addProperty("action", 
											"add");
									userTeamObject.addProperty("status", 
											"fail");
									userTeamObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.create.error"));
								}
							} else if (team != null) {
								// a team synced with Jira groups can only be kept when the user is in one of them
								boolean flag = StringUtils.isNotBlank(team.getJiraGroups());
								List<String> decodedGrps = new ArrayList<>();
								if (flag) {
									decodedGrps = Arrays.stream(team.getJiraGroups().split(",")).map(jg -> 
										new String(Base64.getDecoder().decode(jg.getBytes()))).collect(Collectors.toList());
									for (String group : decodedGrps) {
										boolean found = jiraService.isUserInGroupWithoutContext(companyId, ju.getAccountId(), group);
										if (found) {
											flag = false;
											break;
										}
									}
								}
								if (flag) {
									userTeamObject.addProperty("action", "update");
									userTeamObject.addProperty("status", 
											"fail");
									userTeamObject.addProperty("reason", 
											i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.auto.sync.jira.group.enabled.error", 
													team.getName(), String.join(", ", decodedGrps)));
								} else {
									if (!externalId.equals(team.getExternalId())) {
										TeamVo teamVo = TeamVo.populate(team);
										teamVo.setExternalId(externalId);
										team = teamService.hrmsUpdateTeam(companyId, teamVo);
										userTeamObject.addProperty("action", 
												"update");
										userTeamObject.addProperty("status", 
												"success");
									}	
									if (StringUtils.isNotBlank(userTeamName) && !userTeamName.equalsIgnoreCase(team.getName())) {
										Team uniqueTeamName = teamService.findByName(companyId, userTeamName);
										if (uniqueTeamName == null) {
											TeamVo teamVo = TeamVo.populate(team);
											teamVo.setName(userTeamName);
											team = teamService.hrmsUpdateTeam(companyId, teamVo);
											userTeamObject.addProperty("action", 
													"update");
											userTeamObject.addProperty("status", 
													"success");																
										} else {
											userTeamObject.addProperty("action", 
													"update");
											userTeamObject.addProperty("status", 
													"fail");
											userTeamObject.addProperty("reason", 
													i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.name.unique.error"));
										}
									}							
									if (user != null || team.getIsActive()) {
										userTeams.add(team);
									}
								}
							}
						} else {
							userTeamObject.addProperty("status", "fail");
							userTeamObject.addProperty("reason", 
									i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.team.edit.synced.with.jira.group.error"));
						}
					} else {
						userTeamObject.addProperty("status", "fail");
						userTeamObject.addProperty("reason", 
								i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.id.name.missing"));
					}	
					userTeamsArray.set(teamIndex, userTeamObject);
					teamIndex = teamIndex+1;
				}
				userObject.add("teams", userTeamsArray);			
			}		
		} catch (Exception e) {
			logger.error("Exception while setting teams from json", e);
		}
		// drop teams with duplicate names, keeping the order
		if (!userTeams.isEmpty()) {
			Map<String,Team> map = new LinkedHashMap<>();
		    for ( Team t: userTeams ) {
		            map.put( t.getName(), t);
		    }
		    userTeams.clear();
		    userTeams.addAll(map.values());
		}		
		return userTeams;
	}

	/**
	 * Reads the default-access flag and the comma-separated list of exception groups, then checks
	 * whether any of the user's Jira groups is in that list, with exact, untrimmed names. It
	 * returns true when membership equals the default: default true and in a listed group gives
	 * true; default true and in none gives false; default false and in none gives true.
	 */
	private boolean isGroupBasedAccess(Long companyId, User user) {
		Optional<Setting> groupAccessOpt = settingService.findByKey(companyId, 
				SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
		Optional<Setting> jiraGroupsOpt = settingService.findByKey(companyId, 
				SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
		boolean defaultGrpAccess = false;
		String jiraGroupsValue = "";
		if (groupAccessOpt.isPresent()) {
			defaultGrpAccess = Boolean.parseBoolean(groupAccessOpt.get().getValue());
		}
		if (jiraGroupsOpt.isPresent()) {
			jiraGroupsValue = jiraGroupsOpt.get().getValue();
		}
		List<String> groupList = new ArrayList<>();
		if (!StringUtils.isBlank(jiraGroupsValue)) {
			groupList = Arrays.asList(jiraGroupsValue.split(","));
		}
		List<String> groupNamesForUser = jiraService.getGroupNamesForUserWithoutContext(
				companyId, user.getAccountId(), user.getUsername());
		Set<String> result = groupNamesForUser
                .stream()
                .distinct()
                .filter(groupList::contains)
                .collect(Collectors.toSet());
		// membership in an exception group inverts the default access
		return (!result.isEmpty() && defaultGrpAccess) || 
				(result.isEmpty() && !defaultGrpAccess);		
	}

	/**
	 * Wraps the Jira application-access check in a ServiceResponse.
	 */
	@Override
	public ServiceResponse<Boolean> hasApplicationAccess(Long companyId, String accountId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean hasAccess = jiraService.hasApplicationAccess(companyId, accountId);
		return response.setInstance(hasAccess);
	}

}
