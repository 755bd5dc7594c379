/*
 * Carries out the OKR-side checks and bulk changes tied to organisational units. The validators
 * block deleting a unit that still has objectives and adding a team whose hierarchy has team
 * objectives. They also block turning units off while the OKR default-visibility setting uses unit
 * as the default. Validators only add a translated error to the caller's response; the caller
 * decides whether to go ahead. The clear and move calls hand bulk objective updates to the DAO
 * inside a transaction.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UnitDataService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Qualifier("okrUnitDataServiceImpl")
public class OkrUnitDataServiceImpl implements UnitDataService {

	private final ObjectiveDao<Objective> objectiveDao;

	private final I18n i18n;

	private final SettingService settingService;

	@Inject
	public OkrUnitDataServiceImpl(ObjectiveDao<Objective> objectiveDao, I18n i18n, SettingService settingService) {
		this.objectiveDao = objectiveDao;
		this.i18n = i18n;
		this.settingService = settingService;
	}

	@Override
	public void validateDeleteUnit(Long companyId, Long unitId, ServiceResponse<Boolean> response) {
		// Any count above zero blocks the deletion.
		int count = this.objectiveDao.countUnitObjectives(companyId, unitId);
		if (count > 0) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okrs.delete.unit.obj.exists.error"));
		}
	}

	@Override
	@Transactional
	public void clearUnitData(Long companyId) {
		// Runs in a transaction, so the DAO's bulk change is applied or rolled back as a whole.
		this.objectiveDao.clearUnitData(companyId);
	}

	@Override
	@Transactional
	public void moveAllToUnit(Long companyId, Long unitId) {
		// Moving every objective to the unit happens in a single transaction.
		this.objectiveDao.moveAllToUnit(companyId, unitId);
	}

	@Override
	public void validateAddTeamToUnit(Long companyId, Long teamId, ServiceResponse<Team> response) {
		if (this.objectiveDao.teamObjExistsForTeamHierarchy(companyId, teamId)) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okrs.add.to.unit.team.obj.exists.error"));
		}
	}

	@Override
	public void validateUnitVisibility(Long companyId, boolean enabled, ServiceResponse<Setting> response) {
		// The visibility setting is only inspected when units are being turned off; turning them
		// on is never blocked.
		Optional<Setting> okrVisOpt = this.settingService.findByKey(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting());

		if (okrVisOpt.isPresent() && !enabled) {
			DefaultVisibilityVo visibility = okrVisOpt.map(setting -> CustomObjectMapper.getObject(setting.getValue(), DefaultVisibilityVo.class)).orElse(null);
			// Disabling is allowed when the setting maps to null, has no unit entry, or the unit
			// is not the default; for example, a unit marked default combined with enabled = false
			// gives the error.
			boolean allowDisable = visibility == null || visibility.getUnit() == null || !visibility.getUnit().isDefault();
			if (!allowDisable) {
				response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okrs.default.visibility.unit.error"));
			}
		}
	}

}
