package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.SegmentColumns;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractUserServiceImpl implements UserService {
	
	protected Logger logger = LoggerFactory.getLogger(AbstractUserServiceImpl.class);
	
	protected final AuthenticationContext authenticationContext;
	protected final UserDao<User> dao;
	protected final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
	protected final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	
	private final SettingDao<Setting> settingService;
	private final ViewDao<View> viewDao;
	
	@Transactional
	@Override
	public ServiceResponse<UserViewVo> updateFilterView(Long companyId, User loggedInUser, UserFilterVo filter) {
		ViewConverterConfig viewConverterConfig = new ViewConverterConfig();
		viewConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		
		Optional<View> vOpt = viewDao.findFilterView(companyId, loggedInUser.getId(), 8, viewConverterConfig);
		
		View v = null;
		if(vOpt.isPresent()) {
			v = vOpt.get();
			UserViewVo userView = toUserViewVo(v, loggedInUser.getId());
			userView.setFilters(filter);
			
			userView.setCompanyId(v.getCompanyId());
			userView.setType(v.getType());
			
			return saveView(companyId, userView);
		}else {
			return createFilterView(companyId, loggedInUser.getId());
		}
	}
	
	@Transactional
	@Override
	public Page<User> search(Long companyId, User loggedInUser, SearchRequestVo requestParams, UserConverterConfig userConverterConfig) {
		UserViewVo view = getSelectedView(companyId, loggedInUser, requestParams);
		return search(companyId, loggedInUser, requestParams, view, userConverterConfig);
	}
	
	@Transactional
	@Override
	public Page<User> search(Long companyId, User loggedInUser, SearchRequestVo requestParams, UserViewVo view, UserConverterConfig userConverterConfig) {
		Integer pageNum = (Integer) Optional.ofNullable(requestParams.getPageNumber()).map(s -> s).orElse(0);
		Integer pageSize = (Integer) Optional.ofNullable(requestParams.getPageSize()).map(s -> s > 0 ? s : 10).orElse(10);
		String orderBy = StringUtils.isNotBlank(requestParams.getSortBy()) ? requestParams.getSortBy() : "display_name";
		Sort.Direction sortDirection = Sort.Direction.ASC;
		try {
			sortDirection = Sort.Direction.fromString(requestParams.getSortDirection());
		}catch(IllegalArgumentException e) {}
		
		Sort sort = Sort.by(sortDirection, orderBy);
		
		Pageable req = PageRequest.of(pageNum, pageSize, sort);
		
		if(!DirectoryPermission.hasViewUser(loggedInUser)) {
			return new PageImpl<User>(Collections.emptyList(), req, 0);
		}
		
		List<SelectedAttributesVo> selectedColumns = getSelectedColumns(view);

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
	
	private void setDirectReports(Long companyId, Page<User> users) {
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		
		List<Long> userIds = users.getContent().stream().map(User::getId).collect(Collectors.toList());
		UserFilter userFilter = UserFilter.init().managerIds(userIds).build();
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
	
	private void setAttributeFilterData(Long companyId, User loggedInUser, UserViewVo view) {
		//two users attribute filter and content filters
		if(view == null)
			return;
		Set<Long> allprofileAttributeIds = new HashSet<>();
		Set<Long> profileAttributeIds = (Set<Long>)  Optional.ofNullable(view)
				.map(UserViewVo::getFilters)
				.map(UserFilterVo::getProfileAttributeFilters)
				.map(Map::keySet)
				.map(filter -> filter.stream().map(Math::abs).collect(Collectors.toSet()))
				.orElse(Collections.emptySet());
		
		
		Set<Long> selectedAttributeId = (Set<Long>) Optional.ofNullable(view)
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
			
			if(view == null) {
				//find last view
				view = viewDao.getLastView(companyId, loggedInUser.getId(), 9);
				if(view == null)
					return null;
			}
			
			selectedView = toUserViewVo(view, loggedInUser.getId());
			
			View subFiltersView = viewDao.findFilterView(companyId, loggedInUser.getId(), 8, new ViewConverterConfig()).orElse(null);
				
			selectedView.setSubFilters((UserFilterVo) Optional.ofNullable(subFiltersView)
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
		
		setUserAttributesData(companyId, loggedInUser, users.getContent(), selectedColumns);
		
		setPermissions(companyId, users, loggedInUser);
		
		return users;
	}
	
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
	
	private void setPermissions(Long companyId, Page<User> users, User loggedInUser) {
		if(users.hasContent() && loggedInUser != null && loggedInUser.getId() != null) {
			Optional<Setting> leaveOpt = settingService.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
			boolean leaveEnabled = leaveOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
			
			boolean canEditRole = DirectoryPermission.hasEditUserRole(loggedInUser);
			boolean isAdmin = loggedInUser.isAdmin();
			
			List<Long> indirectReporters = dao.getIndirectReporters(companyId, loggedInUser.getId());
			for(User user : users) {
				boolean canEdit = DirectoryPermission.validateEditUser(user, loggedInUser);
				boolean isManager = checkIsManager(user, loggedInUser.getId());
				boolean isIndirectManager = indirectReporters.contains(user.getId());
				boolean canEditOneOfAttribute = isAdmin || profileAttributeDao.canEditOneOfAttribute(companyId, loggedInUser.getId().equals(user.getId()), isManager, isIndirectManager);
				user.setCanEdit(canEdit);
				user.setCanEditRole(canEditRole);
				user.setShowEditButton(canEdit || (canEditRole || (canEditOneOfAttribute || (leaveEnabled && validateManageLeaveSettings(loggedInUser)) )));
			}
		}
	}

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
		
		if(CollectionUtils.isEmpty(profileAttributeIds)) {
			return;
		}
		
		//get derived attributes
		Map<Long, List<Long>> derivedAttributeMap = getDerivedAttributesMap(attributes, profileAttributeIds);
		
		List<Long> indirectReporters = dao.getIndirectReporters(companyId, loggedInUser.getId());
		List<Long> userIds = users.stream().map(User::getId).collect(Collectors.toList());
		UserProfileAttributeConverterConfig userProfileAttributeConverterConfig = new UserProfileAttributeConverterConfig();
		userProfileAttributeConverterConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
		userProfileAttributeConverterConfig.setUserConverterConfig(new UserConverterConfig());
		//get user profile attributes from db for user ids and profile attributes (users by attribute)
		List<UserProfileAttribute> allUserProfileAttribute = userProfileAttribute.findAllByAttributeAndUserIds(companyId, profileAttributeIds, userIds, userProfileAttributeConverterConfig);
		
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
					
					populateAtrribute(companyId, user.getId(), attr, userProfileAttributes, proAttrOptionMap, col.getIsMappedBy());
					
					selectedAttr.setId(attr.getId());
					selectedAttr.setName(col.getIsMappedBy() ? attr.getMappedBy() : attr.getName());
					selectedAttr.setType(attr.getType());
					selectedAttr.setIsMappedBy(col.getIsMappedBy());
					
					setAttributeValue(attr, selectedAttr, loggedInUser, isSelf, isManager, isIndirectManager);
					
					attrList.add(selectedAttr);
				}
			}
			user.setSelectedAttributes(attrList);
		}
	}

}
