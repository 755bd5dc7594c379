/*
 * Manages a company's units. Create, update and delete go through UnitDao after permission,
 * existence and name checks, and results are wrapped in ServiceResponse. An optional OKR unit data
 * service is looked up by bean name. Any failure to obtain or call it is caught, so unit
 * operations continue without it. Deleting a unit removes the row, then removes its teams
 * asynchronously on the injected executor. Toggling the multiple-units setting saves the setting
 * and then starts a one-time job. updateUnitData clears unit data, or moves data into a named
 * unit, for the same on/off transitions that start that job.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.persistence.dao.directory.UnitDao;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitDataService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.service.scheduler.UnitJobService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.UnitSupportVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UnitServiceImpl implements UnitService {

	private Logger logger = LoggerFactory.getLogger(UnitServiceImpl.class);
	
	private final SettingService settingService;
	private final UnitDao<Unit> dao;
	private final I18n i18n;
	private final TeamService teamService;
	/**
	 * This executor is used only to remove teams from a deleted unit.
	 */
	private final Executor executor;
	
	@Inject
	public UnitServiceImpl(SettingService settingService, UnitDao<Unit> unitDao, I18n i18n, 
			TeamService teamService, @Qualifier("forkJoinExecutor") Executor executor) {
		this.settingService = settingService;
		this.dao = unitDao;
		this.i18n = i18n;
		this.teamService = teamService;
		this.executor = executor;
	}

	@Override
	public List<Unit> findAll(Long companyId, String searchBy) {
		return dao.findAll(companyId, searchBy);
	}

	@Override
	@Transactional // uses default isolation level of DB and REQUIRED propagation level.
	public ServiceResponse<Unit> create(Long companyId, User loggedInUser, UnitVo unit) {
		ServiceResponse<Unit> response = ServiceResponse.createInstance();
		
		validate(companyId, loggedInUser, unit, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		// A new unit is always stored as not deleted, whatever the client sent.
		unit.setIsDeleted(Boolean.FALSE);
		Unit u = dao.create(companyId, unit);
		return response.setInstance(u);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Unit createUnit(Long companyId, UnitVo unit) {
		// REQUIRES_NEW commits the unit in its own transaction, independent of the caller's
		// transaction.
		return dao.create(companyId, unit);
	}
	
	private void validate(Long companyId, User loggedInUser, UnitVo unit, ServiceResponse<Unit> response) {
		
		validatePermission(loggedInUser, response);
		
		if(response.hasAnyErrors()) {
			return;
		}
		
		// Any non-null id, even 0, is treated as an update and must match an existing unit.
		if(unit.getId()!=null) {
			validateUnitExists(companyId, unit.getId(), response);
			if(response.hasAnyErrors()) {
				return;
			}
		}
		
		// The name must be non-blank and at most 255 characters. The id is passed to the duplicate
		// check together with the name.
		if(StringUtils.isBlank(unit.getName()) || StringUtils.length(unit.getName()) > 255) {
			response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		} else {
			boolean exists = dao.checkDuplicateByName(companyId, unit.getId(), unit.getName());
			if(exists) {
				response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
			}	
		}
	}

	
	private void validatePermission(User loggedInUser, ServiceResponse<?> response ) {
		if(!DirectoryPermission.hasManageUnits(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.unit.permission.error"));
		}
	}
	
	private void validateUnitExists(Long companyId, Long unitId, ServiceResponse<?> response ) {
		Optional<Unit> unitOpt = dao.findById(companyId, unitId);
		if(!unitOpt.isPresent()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.unit.invalid"));
		}
	}

	@Override
	@Transactional
	public ServiceResponse<Unit> update(Long companyId, User loggedInUser, UnitVo unit) {
		ServiceResponse<Unit> response = ServiceResponse.createInstance();
		
		validate(companyId, loggedInUser, unit, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		Unit u = dao.update(companyId, unit);
		return response.setInstance(u);
	}

	@Override
	@Transactional 
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long unitId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		
		validateDelete(companyId, loggedInUser, unitId, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		dao.delete(companyId, unitId);
		// Team removal starts only after the DAO delete. The response is TRUE without waiting for
		// it.
		clearUnitData(companyId, unitId);
		return response.setInstance(Boolean.TRUE);
	}

	private void clearUnitData(Long companyId, Long unitId) {
		AsynchUtils.runAsync(() -> teamService.removeAllFromUnit(companyId, unitId), 
				executor).exceptionally(ex -> {
			logger.error("Error in future while removing teams from unit : ", ex);
			return null;
		});
	}

	private void validateDelete(Long companyId, User loggedInUser, Long unitId, ServiceResponse<Boolean> response) {
		
		validatePermission(loggedInUser, response);
		if(response.hasAnyErrors()) {
			return;
		}
		validateUnitExists(companyId, unitId, response);
		if(response.hasAnyErrors()) {
			return;
		}
		// If the OKR validator bean is missing or throws, the exception is swallowed silently. Any
		// errors it recorded before throwing stay in the response.
		try {
			UnitDataService service = BeanCreator.getBean("okrUnitDataServiceImpl", UnitDataService.class);			
			service.validateDeleteUnit(companyId, unitId, response);
			if(response.hasAnyErrors()) {
				return;
			}
		} catch(Exception e) {
			
		}
		
		validateUnitJobRunnig(companyId, response);
		
	}

	private void validateUnitJobRunnig(Long companyId, ServiceResponse<?> response) {
		JobService jobService = BeanCreator.getBean(JobService.class);
		// While the company's one-time unit-data job is running, delete and support changes are
		// refused. The message depends on the current setting: "move" when multiple units are
		// enabled, "clear" when they are not.
		boolean jobRunning = jobService.isJobRunning(jobService.getJobName(companyId, "unit-data-update-one-time-job"), "one-time-job");
		if(jobRunning) {
			boolean enabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			response.addErrorMessage(i18n.getText(enabled? "com.lantetia.apps.core.unit.data.move.job.running.msg"
					: "com.lantetia.apps.core.unit.data.clear.job.running.msg"));
		}
	}

	@Override
	public ServiceResponse<Setting> updateSupport(Long companyId, User loggedInUser, UnitSupportVo vo) {
		ServiceResponse<Setting> response = ServiceResponse.createInstance();
		
		validateUpdateSupport(companyId, loggedInUser, vo, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		// The old value is read before saving so the transition can be detected afterwards.
		boolean oldEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		
		SettingVo settingVo = new SettingVo(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), String.valueOf(vo.isEnabled()));		
		ServiceResponse<Setting> res = settingService.save(companyId, settingVo);
		
		if(res.hasAnyErrors()) {
			return res;
		}
		
		// The job runs only when support is turned off, or turned on without skip. For example,
		// false→true with skip, or true→true, runs no job.
		if((oldEnabled && !vo.isEnabled()) || 
				(!oldEnabled && vo.isEnabled() && !vo.isSkip())) {
			UnitJobService unitJobService = BeanCreator.getBean(UnitJobService.class);
			unitJobService.unitDataUpdateOneTimeJob(companyId, oldEnabled, vo.isEnabled(), vo.isSkip(), vo.getUnit());
		}
		
		response.setInstance(res.getInstance());
		return response;
	}

	private void validateUpdateSupport(Long companyId, User loggedInUser, UnitSupportVo vo,
			ServiceResponse<Setting> response) {
		
		validatePermission(loggedInUser, response);
		
		if(response.hasAnyErrors()) {
			return;
		}
		
		try {
			UnitDataService dataService = BeanCreator.getBean("okrUnitDataServiceImpl", UnitDataService.class);
			// Errors from the OKR validator go into the response. An exception is only logged, and
			// validation continues.
			dataService.validateUnitVisibility(companyId, vo.isEnabled(), response);
		} catch(Exception e) {
			logger.error("Error validating okr unit visibility - {}", e.getMessage());
		}
		// A unit name is required only when enabling without skip. This error returns before the
		// job check.
		if(vo.isEnabled() && !vo.isSkip() && (StringUtils.isBlank(vo.getUnit()) || StringUtils.length(vo.getUnit()) > 255)) {
			response.addError("unit", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
			return;
		}
		
		validateUnitJobRunnig(companyId, response);
	}

	

	@Override
	public void updateUnitData(Long companyId, boolean oldEnabled, boolean supportMultiUnits, boolean isSkip,
			String unitName) {
		// The two branches need opposite oldEnabled values, so at most one of them runs.
		if((oldEnabled && !supportMultiUnits)) { // Clearing data
			clearAllUnitData(companyId);
		}
		
		if(!oldEnabled && supportMultiUnits && !isSkip) {
			moveDataToUnit(companyId, unitName);
		}
		
	}

	private void clearAllUnitData(Long companyId) {
		teamService.clearUnitData(companyId);
		try {
			UnitDataService service = BeanCreator.getBean("okrUnitDataServiceImpl", UnitDataService.class);
			service.clearUnitData(companyId);
		} catch(Exception e) {
			logger.error("Error while clearing okr data - {}", e.getMessage());
		}
	}

	private void moveDataToUnit(Long companyId, String unitName) {
		
		// An existing unit with this name is reused. Otherwise a new one is created from a form
		// with a null id.
		Unit unit = dao.findByName(companyId, unitName).orElse(null);
		if(unit==null) {
			UnitVo unitVo = new UnitVo(null, companyId, unitName, false, 0);	
			// Calling through the Spring bean, not this, lets the proxy apply createUnit's
			// REQUIRES_NEW transaction.
			UnitService unitService  = BeanCreator.getBean(UnitService.class);
			unit = unitService.createUnit(companyId, unitVo);
		}
		
		// Teams and OKR data are moved only when a unit with an id exists. An OKR failure is
		// logged and does not undo the team move.
		if(unit != null && unit.getId() != null) {
			teamService.moveAllToUnit(companyId, unit.getId());
			try {
				UnitDataService service = BeanCreator.getBean("okrUnitDataServiceImpl", UnitDataService.class);
				service.moveAllToUnit(companyId, unit.getId());
			} catch(Exception e) {
				logger.error("Error while moving okr data - {}", e.getMessage());
			}
		}
	}

	@Override
	public Optional<Unit> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

	@Override
	public List<Unit> getUsersUnits(Long companyId, Long userId) {
		return dao.getUsersUnits(companyId, userId);
	}

}
