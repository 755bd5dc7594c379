/*
 * Manages a company's roles. It keeps them through RoleDao and wraps the results of changes in a
 * ServiceResponse that carries either errors or the resulting entity. The list methods pass what
 * the DAO returns through one filter, which hides the role named NO_ACCESS unless the company's
 * upraise-access setting selects one of two access modes. The create, update and delete methods
 * that take a user first check the manage-roles permission, then validate, and call the DAO only
 * when no error was recorded. Create and update share one validation routine, which tells them
 * apart by whether the submitted id is positive.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RoleServiceImpl implements RoleService{

	
	/**
	 * Both keys are message keys that are resolved through i18n before they go into a response.
	 */
	private static final String MANAGE_ROLES_PERMISSION_ERROR = "com.lantetia.apps.core.manage.roles.permission.error";
	private static final String ROLE_INVALID_ERROR = "com.lantetia.apps.core.service.directory.role.invalid";
	
	
	private final RoleDao<Role> dao;
	private final SettingService settingService;
	private final I18n i18n;
	
	@Inject
	public RoleServiceImpl(RoleDao<Role> dao, SettingService settingService, I18n i18n) {
		this.dao = dao;
		this.settingService=settingService;
		this.i18n = i18n;
	}
	
	@Override
	@Transactional
	public List<Role> findAll(Long companyId) {
		List<Role> roles = dao.findAll(companyId);
		return checkUpRaiseAccessSetting(companyId, roles);
	}
	
	/**
	 * Reads the setting as an int: a missing setting or a non-numeric value becomes 0 through
	 * NumberUtils.toInt. The NO_ACCESS role is kept only when that int equals one of the two
	 * access constants. Every other role always passes, and the result is a new list in DAO order.
	 */
	private List<Role> checkUpRaiseAccessSetting(Long companyId, List<Role> roles){
		
		Optional<Setting> upraiseAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		int upraiseAccess = upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
		boolean getNoAccessRole = Constants.JIRA_GROUP_BASED_ACCESS.equals(upraiseAccess) || Constants.USER_BASED_ACCESS.equals(upraiseAccess);
		return roles.stream().filter(role -> getNoAccessRole || !"NO_ACCESS".equals(role.getName())).collect(Collectors.toList());
		
	}
	
	@Override
	@Transactional
	public List<Role> findAllWithUserCount(Long companyId, Set<Integer> userStatuses) {
		List<Role> roles = dao.findAllWithUserCount(companyId,userStatuses);
		return checkUpRaiseAccessSetting(companyId, roles);
	}
	
	@Override
	@Transactional
	public ServiceResponse<Role> create(Long companyId, RoleVo roleVo) {
		// Unlike the overload below, this one performs no permission check or validation and
		// stores the DAO result directly.
		ServiceResponse<Role> response = new ServiceResponse<>();
		response.setInstance(dao.create(companyId, roleVo));
		return response;
	}
	

	/**
	 * If canEditPermission and isDefault are not required to be set
	 * by UI then those should be set explicitly here.
	 */
	@Override
	@Transactional
	public ServiceResponse<Role> create(Long companyId, User loggedInUser, RoleVo roleVo) {
		ServiceResponse<Role> response = new ServiceResponse<>();
		
		// Permission is checked before validation, so a caller without the permission gets a
		// single error and triggers no role lookups.
		if(!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
			return response.addErrorMessage(i18n.getText(MANAGE_ROLES_PERMISSION_ERROR));
		}
		validateForm(companyId, response, roleVo);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		// These values are set after validation, so any system, default, deleted or
		// edit-permission values sent by the client are ignored. The name is fixed to the constant
		// "CUSTOM_ROLE_", which leaves the label as the only text the user chooses.
		roleVo.setIsSystem(false);
		roleVo.setIsDefault(false);
		roleVo.setDeleted(false);
		roleVo.setCanEditPermissions(true);
		roleVo.setName("CUSTOM_ROLE_");
		response.setInstance(dao.create(companyId, roleVo));
		
		return response;
	}

	
	private void validateForm(Long companyId, ServiceResponse<Role> response, RoleVo roleVo) {
		
		// A null, zero or negative id means create. For example, an id of 7 takes the edit path.
		boolean isEdit = roleVo.getId()!=null && roleVo.getId() > 0;
		
		Role dbRole = null;
		if(isEdit) {
			Optional<Role> roleOpt = dao.findById(companyId, roleVo.getId(), new RoleConverterConfig());
			
			// A missing role and a system role get the same error. Returning here skips the label
			// and copy checks, so an invalid edit target reports only this one error.
			if(!roleOpt.isPresent() || Boolean.TRUE.equals(roleOpt.get().getIsSystem())) {
				response.addErrorMessage(i18n.getText(ROLE_INVALID_ERROR));
				return;
			}
			dbRole = roleOpt.get();
			// The stored flags overwrite the client's flags, so an update can never change whether
			// a role is a system role or whether its permissions can be edited.
			roleVo.setCanEditPermissions(dbRole.getCanEditPermissions());
			roleVo.setIsSystem(dbRole.getIsSystem());
		}
		
		// The duplicate lookup runs only for a label that is non-blank and at most 255 characters,
		// so the label field gets at most one error.
		if(StringUtils.isBlank(roleVo.getLabel()) || StringUtils.length(roleVo.getLabel()) > 255) {
			response.addError("label", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			validateDuplicateName(companyId, response, roleVo);
		}
		
		if(!isEdit) {
			// A new role must name an existing role to copy permissions from. Edits skip this
			// check.
			if(roleVo.getCopyPermRoleId()==null) {
				response.addError("copyPermRoleId", i18n.getText("com.lantetia.apps.core.field.is.required"));
			} else {
				Optional<Role> copyPermRole = dao.findById(companyId, roleVo.getCopyPermRoleId(), new RoleConverterConfig());
				if(!copyPermRole.isPresent()) {
					response.addError("copyPermRoleId", i18n.getText(ROLE_INVALID_ERROR));
				} 
			}
		} 
		
	}

	private void validateDuplicateName(Long companyId, ServiceResponse<Role> response, RoleVo roleVo) {
		// The whole form is passed, so the DAO has both the label and the id.
		boolean exists = dao.checkDuplicateByLabel(companyId, roleVo);
		if(exists) {
			response.addError("label", i18n.getText("com.lantetia.apps.core.name.already.exists"));
		}
	}

	@Override
	public Optional<Role> findDefault(Long companyId) {
		return dao.findDefault(companyId);
	}

	@Override
	public Optional<Role> findByName(Long companyId, String roleName) {
		return dao.findByName(companyId, roleName);
	}

	@Override
	public void setDefault(Long companyId, Role role) {
		dao.setDefault(companyId, role);
	}

	@Override
	@Transactional
	public ServiceResponse<Role> update(Long companyId, Role role) {
		// Performs no permission check or validation, and passes the entity straight to the DAO.
		ServiceResponse<Role> response = ServiceResponse.createInstance();
		response.setInstance(dao.update(companyId, role));
		return response;
	}
	
	@Override
	@Transactional
	public ServiceResponse<Role> update(Long companyId, User loggedInUser, RoleVo roleVo) {
		ServiceResponse<Role> response = ServiceResponse.createInstance();
		if(!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
			return response.addErrorMessage(i18n.getText(MANAGE_ROLES_PERMISSION_ERROR));
		}
		
		validateForm(companyId, response, roleVo);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		// The form reaching the DAO has already had its system and edit-permission flags restored
		// from the stored role by validateForm.
		response.setInstance(dao.update(companyId, roleVo));
		return response;
	}
	
	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long roleId) {
		
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		
		if(!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
			return response.addErrorMessage(i18n.getText(MANAGE_ROLES_PERMISSION_ERROR));
		}
		
		// Deletion is refused for a missing role, for a system role, and for a role that still has
		// any assigned users. Only then does the DAO's boolean become the response instance.
		Optional<Role> roleOpt = dao.findById(companyId, roleId, new RoleConverterConfig());
		if(!roleOpt.isPresent() || Boolean.TRUE.equals(roleOpt.get().getIsSystem())) {
			return response.addErrorMessage(i18n.getText(ROLE_INVALID_ERROR));
		}
		
		long userCount = dao.getUserCount(companyId, roleId);
		
		if(userCount > 0) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.delete.error"));
		}
		
		response.setInstance(dao.delete(companyId, roleId));
		
		return response;
	}

	
	@Override
	public ServiceResponse<List<Role>> getRolesWithPermissions(Long companyId, User loggedInUser) {
		ServiceResponse<List<Role>> response = ServiceResponse.createInstance();
		
		if(!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
			response.addErrorMessage(i18n.getText(MANAGE_ROLES_PERMISSION_ERROR));
		}
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		List<Role> roles = dao.getRolesWithPermissions(companyId);
		
		// Built-in names get fixed positions. Any other name is appended the first time it is
		// seen. For example, DAO order [USER, CUSTOM_ROLE_, SUPER_ADMIN] gives indexes 4, 5 and 0
		// and sorts to SUPER_ADMIN, USER, CUSTOM_ROLE_. Roles with the same name compare equal and
		// keep their DAO order, because Collections.sort is stable.
		List<String> roleOrder = new ArrayList<>(Arrays.asList("SUPER_ADMIN", "HR_ADMIN", "NO_ACCESS", "COMPANY_OKR", "USER"));

		for(Role role : roles) {
			
			// This runs one user-count query per role.
			role.setUserCount(dao.getUserCount(companyId, role.getId()));
			
			if(!roleOrder.contains(role.getName())) {
				roleOrder.add(role.getName());
			}
		}
		
		Collections.sort(roles,(role1, role2) -> 
		     Integer.compare(roleOrder.indexOf(role1.getName()), roleOrder.indexOf(role2.getName())));
		
		response.setInstance(roles);
		
		return response;
	}

}
