/*
 * Wraps the designation DAO with permission checks, name validation and soft deletion, always
 * scoped to one company id. The permission-checked methods build a ServiceResponse, record
 * failures as i18n message keys and return before the DAO is touched. Plain lookups and the two
 * hrms methods pass straight through to DesignationDao with no checks. create and update require a
 * non-blank name of at most 255 characters and reject duplicates through checkDuplicateByName.
 * delete asks UserDao whether any user still holds the designation; if none does, it only flags
 * the record as deleted.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.DesignationDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.UserFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DesignationServiceImpl implements DesignationService {

	private final I18n i18n;
	private final DesignationDao<Designation> dao;
	private final UserDao<User> userDao;

	@Inject
	public DesignationServiceImpl(DesignationDao<Designation> dao, UserDao<User> userDao, I18n i18n) {
		super();
		this.dao = dao;
		this.userDao = userDao;
		this.i18n = i18n;
	}

	@Override
	@Transactional
	public ServiceResponse<Page<Designation>> findAll(Long companyId, Pageable pageable, User loggedInUser) {
		ServiceResponse<Page<Designation>> response = ServiceResponse.createInstance();
			
		// A missing permission only records an error here; the hasAnyErrors check below is what
		// stops the query from running.
		if(!DirectoryPermission.hasManageDesignation(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.designations.permission.error"));
		}
		
		if(response.hasAnyErrors()) {
			return response;
		}			

		response.setInstance(dao.findAll(companyId, pageable));

		return response;
	}

	@Override
	@Transactional
	public Page<Designation> findAll(Long companyId, Pageable pageable,Set<Integer> userStatuses) {
		return dao.findAll(companyId, pageable ,userStatuses);
	}
	
	@Override
	@Transactional	
	public Designation findById(Long companyId, Long id) {
		return dao.findById(companyId, id).orElse(null);
	}

	@Override
	public Designation findByExternalId(Long companyId, String externalId) {
		return dao.findByExternalId(companyId, externalId);
	}

	@Override
	public Designation findByName(Long companyId, String name) {
		return dao.findByName(companyId, name);
	}

	@Override
	public ServiceResponse<Page<User>> findUsers(Long companyId, Long id, Pageable pageable, User loggedInUser) {
		ServiceResponse<Page<User>> response = ServiceResponse.createInstance();
		
		// Unlike findAll, this returns at once, so no user query runs without view permission.
		if(!DirectoryPermission.hasViewUser(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			return response;
		}
		
		// Active users are always listed, and INACTIVE is added only with view-all permission, so
		// a viewer without it gets the status list [ACTIVE] alone.
		ArrayList<Integer> statusId = new ArrayList<Integer>();
		statusId.add(User.ACTIVE);
		if(DirectoryPermission.hasViewAllUser(loggedInUser)) {
			statusId.add(User.INACTIVE);
		}
		response.setInstance(dao.findUsers(companyId, id, pageable,statusId));
		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<Designation> create(Long companyId, User loggedInUser, Designation desVo) {

		ServiceResponse<Designation> response = ServiceResponse.createInstance();		
		validatePrmission(response,loggedInUser);
		if(response.hasAnyErrors()) {
			return response;
		}
		// Trimming first means "  Sales  " is stored as "Sales" and a name of only spaces counts
		// as blank; the 255 limit applies to the trimmed length.
		desVo.setName(StringUtils.trim(desVo.getName()));
		if (StringUtils.isBlank(desVo.getName()) || StringUtils.length(desVo.getName()) > 255) {			
			response.addError("name".toLowerCase(), i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		}
		else {
			// The incoming id is passed with the name, the same way update scopes its duplicate
			// check.
			boolean exists = dao.checkDuplicateByName(companyId, desVo.getId(), desVo.getName());
			if(exists) {			
				response.addError("name".toLowerCase(), i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}			
		if(!response.hasAnyErrors()) {
			// New records are explicitly marked not deleted before insertion.
			desVo.setDeleted(Boolean.FALSE);
			Designation des=dao.create(companyId, desVo);
			response.setInstance(des);
		}	
				
		return response;
	}
	
	/**
	 * Adds a general, non-field error when manage-designation permission is missing; callers must
	 * check hasAnyErrors themselves.
	 */
	private void validatePrmission(ServiceResponse<?> response,User loggedInUser) {
		if(!DirectoryPermission.hasManageDesignation(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.designations.permission.error"));
		}
	}

	@Override
	@Transactional	
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();	
		validatePrmission(response,loggedInUser);
		if(response.hasAnyErrors()) {
			return response;
		}	
		// Both the designation lookup and the user lookup run before either result is examined.
		Designation des = dao.findById(companyId, id).orElse(null);
		List<Long> designationIds =new ArrayList<>();
		designationIds.add(id);
		UserFilter userFilter = UserFilter.init().designationIds(designationIds).build();				
		// Only whether any user exists matters, so a single-row first page is enough.
		List<User>desiUsers = userDao.findAll(companyId, userFilter, PageRequest.of(0, 1), new UserConverterConfig()).getContent();
		// A missing designation gives FALSE with no message, assigned users give an error and no
		// instance, and otherwise the record is soft-deleted by setting the flag and updating
		// rather than removing it.
		if (des == null) {
			response.setInstance(Boolean.FALSE);
		} else if(!desiUsers.isEmpty()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.directory.designation.cannot.delete"));
		} else {
			des.setDeleted(true);
			dao.update(companyId, des);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<Designation> update(Long companyId, User loggedInUser, Designation designationVo) {
		ServiceResponse<Designation> response = ServiceResponse.createInstance();
		
		validatePrmission(response,loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		
		// Goes through this class's findById, so a missing record arrives as null and is reported
		// against the name field.
		Designation designation = findById(companyId, designationVo.getId());
		if (designation == null) {
			response.addError("name", i18n.getText("com.lantetia.apps.core.service.directory.designation.invalid"));
			return response;
		}
		// Unlike create, the incoming name is not trimmed here, so surrounding spaces count toward
		// the 255 limit and are saved as given.
		if (StringUtils.isBlank(designationVo.getName()) || StringUtils.length(designationVo.getName()) > 255) {
			response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		}
		else {
			boolean exists = dao.checkDuplicateByName(companyId, designationVo.getId(), designationVo.getName());		
			if(exists) {			
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}
		}
		
		if (!response.hasAnyErrors()) {
			// Only the name is copied onto the loaded entity; every other field of designationVo
			// is ignored.
			designation.setName(designationVo.getName());
			Designation des=dao.update(companyId, designation);
			response.setInstance(des);
		}
		return response;
	}

	@Override
	public List<Designation> searchForPicker(Long companyId, String query, Pageable pageable) {
		return dao.searchForPicker(companyId, query, pageable);
	}

	@Override
	public boolean checkDuplicateByName(Long companyId,Long id, String name) {
		return dao.checkDuplicateByName(companyId, id, name);
	}

	@Override
	@Transactional
	public Designation hrmsCreateDesignation(Long companyId, DesignationVo desVo) {
		// Inserts without the permission check, name validation or deleted flag that create
		// applies.
		return dao.create(companyId, desVo);
	}

	@Override
	@Transactional
	public Designation hrmsUpdateDesignation(Long companyId, DesignationVo desVo) {
		// Stays null, and is returned as null, when no designation matches the id.
		Designation resultDesi = null;
		Designation designation = findById(companyId, desVo.getId());
		if (designation != null) {
			// Blank values leave the stored name or external id unchanged, so only non-blank
			// fields overwrite.
			if (StringUtils.isNotBlank(desVo.getName())) {
				designation.setName(desVo.getName());
			}
			if (StringUtils.isNotBlank(desVo.getExternalId())) {
				designation.setExternalId(desVo.getExternalId());
			}
			resultDesi = dao.update(companyId, designation);
		}
		return resultDesi;

	}

	@Override
	public List<Designation> findByIds(Long companyId, List<Long> designationIds,
			DesignationConverterConfig designationConverterConfig) {
		return dao.findByIds(companyId, designationIds, designationConverterConfig);
	}
	
}
