package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.event.user.UserExportEvent;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserExportService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService{

	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);


	protected final UserDao<User> dao;
	protected final RoleDao<Role> roleDao;
	protected final I18n i18n;
	protected final JiraService jiraService;
	protected final EventPublisherService eventPublisherService;
	protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
	protected final TeamService teamService;
	protected Executor executor;
	protected final UserExportService userExportService;
	private final FileStoreService fileStore;
	private final SettingDao<Setting> settingService;

	@Override
	public List<User> findByIds(Long companyId, List<Long> ids) {

		if(CollectionUtils.isNotEmpty(ids)){
			UserFilter filter = UserFilter.init().ids(ids).build();
			Sort sort = Sort.by(Sort.Direction.ASC, "display_name");
			// All matches are fetched in one page sorted by display name; an empty or null id list
			// returns empty without a query.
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

	@Override
	public long countAccessibleUsers(Long companyId, User loggedInUser) {
		// Users without access see a count of zero, and no query is made.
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
			// When no team mates are found, including when the user has no teams, the result
			// contains the user alone.
			users = users == null ? new ArrayList<>() : users;
			users.add(user);
		}
		return users;
	}

	@Override
	public boolean isIndirectManager(Long companyId, Long userId, Long managerId) {
		return dao.isIndirectManager(companyId, userId, managerId);
	}

	@Override
	public ServiceResponse<Boolean> exportUserToExcel(Long companyId, User loggedIn, String path ,SearchRequestVo requestParams){
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if(!loggedIn.isAdmin()){
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
		}
		// Returns as soon as the task is queued, so the response is TRUE even when the export
		// later fails; failures inside the task reach only the exceptionally handler, which logs
		// them.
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
				// The exporting user's own id serves as the attachment owner and is also used as
				// attachmentid in the server route.
				attachment = new AttachmentVo(companyId, null, "export_directory", user.get().getId(), name, Long.valueOf(barray.length) ,"application/vnd.ms-excel", resource.getInputStream());
			} catch (IOException e) {
				logger.error("Error getting input stream from ByteArrayResource", e);
			}
			fileStore.create(attachment);
			Calendar cal = Calendar.getInstance();
			// The file link stays valid for 24 hours from generation.
			cal.add(Calendar.HOUR_OF_DAY, 24);
			String cloudUrl = fileStore.getFileUrl(attachment,cal.getTime(),path);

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
	
    @Override
    public List<SelectedAttributesVo> updateSelectedColumns(Long companyId, List<SelectedAttributesVo> selectedAttributes) {
    	List<SelectedAttributesVo> resultAttrs = new ArrayList<SelectedAttributesVo>();
    	// Non-default attribute ids may arrive negative, so the absolute value is the key looked
    	// up in the map, and the same Math.abs is applied when reading it back below.
    	List<Long> attributeIds = Optional.ofNullable(selectedAttributes).orElse(Collections.emptyList()).stream()
    	.filter(attribute -> !Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attribute.getType()))
    	.map(SelectedAttributesVo::getId)
    			.map(Math::abs)
    			.collect(Collectors.toList());
    	Map<Long,ProfileAttribute> attributeMap = profileAttributeDao.findByIds(companyId, attributeIds, new ProfileAttributeConverterConfig());
    	// Input order is kept. A non-default attribute is dropped when it has no stored match or
    	// its stored attribute is not active, and default-type attributes are always kept as
    	// given.
    	for(SelectedAttributesVo attr : Optional.ofNullable(selectedAttributes).orElse(Collections.emptyList())) {
    		if(!Integer.valueOf(ProfileAttribute.ProfileAttributeType.DEFAULT.value()).equals(attr.getType()) && attributeMap.containsKey(Math.abs(attr.getId().longValue()))) {
    			ProfileAttribute dbAttr = attributeMap.get(Math.abs(attr.getId().longValue()));
    			if(Boolean.TRUE.equals(dbAttr.getActive())) {
    				// The display name is refreshed from storage, using the mapped-by label when
    				// the caller asked for it.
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

	public User hrmsUpdateUser(Long companyId, UserVo userVo) {

		Optional<User> userOption = dao.findById(companyId, userVo.getId());
		User dbUser = userOption.isPresent() ? userOption.get() : null;
		// The user must already exist; an unknown id leaves dbUser null and this call fails.
		String oldRoleName = dbUser.getRoleName();

		// When both the new and stored team sets are non-empty, the lead is cleared only on teams
		// the user is leaving. Otherwise every team in the company is scanned and the user is
		// removed as lead wherever found.
		if(CollectionUtils.isNotEmpty(userVo.getTeams()) && CollectionUtils.isNotEmpty(dbUser.getTeams())) {
			Set<? extends Team> newTeams = userVo.getTeams();
			List<Long> newTeamIds = new ArrayList<>();
			for(Team team : newTeams) {
				if(team != null && team.getId() != null) {
					newTeamIds.add(team.getId());
				}
			}
			// Teams whose id is still in newTeamIds are left untouched; null teams or ids in the
			// request never count as kept.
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


		// Team leads are updated before the user record itself, so an update failure here leaves
		// those lead changes applied.
		User user =  dao.update(companyId, userVo);
		// The role event fires only when the stored role name changed and the user is not being
		// deleted. With no earlier role name, no event is sent.
		if(user != null && !User.DELETED.equals(userVo.getStatus()) && oldRoleName != null &&	 !oldRoleName.equals(user.getRoleName()) ) {
			UserVo eventSource = UserVo.populate(user);
			eventSource.setCompanyId(companyId);
			UserRoleUpdatedEvent roleUpdateEvent = new UserRoleUpdatedEvent(eventSource);
			eventPublisherService.publishEvent(roleUpdateEvent);
		}

		return user;
	}

	@Override
	public JsonObject hrmsSyncUserData(Long companyId, JsonObject usersJson) {
		// Each entry in the input "users" array is annotated in place with status and reason on
		// failure, and the same array is returned. Any exception instead replaces the whole result
		// with a fail status and stack trace.
		JsonObject result = new JsonObject();
		try {
			JsonArray userArray = usersJson.get("users").getAsJsonArray();
			for(JsonElement userEle : userArray) {
				boolean statusFail = false;
				JsonObject userObj = userEle.getAsJsonObject();
				String externalId = userObj.has("id") ? userObj.get("id").getAsString() : null;
				// The matching field name comes from storage; an entry needs both an "id" and a
				// non-blank value for that field to be synced.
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
			// The recheck runs after all entries, so it sees users created earlier in the same
			// batch.
			hrmsSyncRecheckForManagerUsers(companyId, userArray);
			result.add("users", userArray);
		} catch (Exception e) {
			result.addProperty("status", "fail");
			result.addProperty("stacktrace", CommonUtils.getStackTraceString(e));
		}
		return result;
	}

	private void hrmsSyncValidJiraUser(Long companyId, boolean statusFail, JsonObject userObj, String externalId,
			String userField, User ju) {
		// flag becomes false when the external id already belongs to a user but the Jira-matched
		// user resolves to no stored user or to a different one; that entry then fails with a
		// mismatch.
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
		// Only new users are checked for application access and active Jira status; existing users
		// keep hasAccess true.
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

	private void hrmsSyncUserHavingAppAccessAndValidId(Long companyId, boolean statusFail, JsonObject userObj, String externalId, User ju,User user) {
		Map<String,Object> dataMap = new HashMap<>();
		boolean  canEditTeams = hrmsSyncCheckCanEditTeams(user);
		List<Team> teams = getTeams(companyId, userObj, ju, canEditTeams,user);
		Set<Role> roles = new HashSet<>();
		// validUserRole and statusFail start as given, and role validation may flip them to false
		// and true before add/update reads them.
		dataMap.put("validUserRole", true);
		dataMap.put("statusFail", statusFail);
		hrmsSyncGetUserRole(companyId, userObj, roles, ju, user, dataMap);
		dataMap.put("COMPANY_ID", companyId);
		dataMap.put("externalId", externalId);
		dataMap.put("canEditTeams", canEditTeams);
		hrmsSyncAddUpdateUser(userObj, ju, user,teams,roles,dataMap);
	}

	private void hrmsSyncGetUserRole(Long companyId, JsonObject userObj, Set<Role> roles, User ju, User user,
			Map<String, Object> dataMap) {
		// The USER and NO_ACCESS defaults may be absent, in which case null can be added to roles.
		Role dbUserRole = roleDao.findByName(companyId, "USER").orElse(null);
		Role dbNoAccessRole =   roleDao.findByName(companyId, "NO_ACCESS").orElse(null);
		boolean isCreateUser = user == null;

		Role role = validateUserRoleFromJsonFile(companyId, userObj, dataMap);
		Integer upraiseAccessValue = null;
		// A missing setting leaves the value null, which falls through to user-based access. A
		// non-numeric value throws and fails the whole batch.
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
	 * An explicit valid role always wins. Without one, only new users get USER, and existing users
	 * keep an empty set.
	 */
	private void getRoleForUserBasedAccess(Set<Role> roles, Role dbUserRole, boolean isCreateUser, Role role) {
		if(role != null) {
			roles.add(role);
		}else if(isCreateUser) {                                             //is create user and the role is not set in the json file
			roles.add(dbUserRole);
		}
	}
	
	/**
	 * NO_ACCESS from the file is ignored under all-users access, and it is treated like no role.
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

	private void getRoleForGroupBasedAccess(Long companyId, Set<Role> roles, User ju, Role dbUserRole,
			Role dbNoAccessRole, boolean isCreateUser, Role role) {
		// Outside the access groups, NO_ACCESS is forced even when the file names a role.
		boolean isAccess = isGroupBasedAccess(companyId, ju); //check user is part of any group based on access
		if(isAccess) {
			getRoleForUserBasedAccess(roles, dbUserRole, isCreateUser, role);
		} else{ // no access
			roles.add(dbNoAccessRole);
		}
	}

	private Role validateUserRoleFromJsonFile(Long companyId, JsonObject userObj, Map<String, Object> dataMap) {
		Role role = null;
		boolean isInvalidRole = false;
		// A role named in the file is accepted only if it exists and is neither HR_ADMIN nor
		// SUPER_ADMIN. Those two are silently ignored rather than marked invalid.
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
			// An explicit JSON null marks the role invalid, while a missing key or a blank string
			// just means no role.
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

	
	
}
