/*
 * Supplies OKR-specific rules and data changes for organisational units. The validators add a
 * localized error to the caller's `ServiceResponse` instead of throwing, so the caller decides
 * what to do after checking it. The bulk methods clear or reassign unit data on objectives through
 * `ObjectiveDao` inside a transaction.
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
    // A unit that still has at least one objective cannot be deleted, and any count above 0 adds
    // the error.
    int count = objectiveDao.countUnitObjectives(companyId, unitId);
    if (count > 0) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.delete.unit.obj.exists.error"));
    }
  }

  @Override
  @Transactional
  public void clearUnitData(Long companyId) {
    // The whole company's objective unit data is changed in one transactional DAO call.
    objectiveDao.clearUnitData(companyId);
  }

  @Override
  @Transactional
  public void moveAllToUnit(Long companyId, Long unitId) {
    objectiveDao.moveAllToUnit(companyId, unitId);
  }

  @Override
  public void validateAddTeamToUnit(Long companyId, Long teamId, ServiceResponse<Team> response) {
    // A team cannot be added to a unit while team objectives exist in its team hierarchy.
    if (objectiveDao.teamObjExistsForTeamHierarchy(companyId, teamId)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.add.to.unit.team.obj.exists.error"));
    }
  }

  @Override
  public void validateUnitVisibility(Long companyId, boolean enabled, ServiceResponse<Setting> response) {
    Optional<Setting> okrVisOpt = settingService.findByKey(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting());
    // The check runs only when units are being disabled and the company has a stored
    // default-visibility setting. Enabling units is never blocked here.
    if (okrVisOpt.isPresent() && !enabled) {
      // The setting value is converted to `DefaultVisibilityVo`. A null result or a missing unit
      // entry skips the error.
      DefaultVisibilityVo visibility = okrVisOpt.map(setting -> CustomObjectMapper.getObject(setting.getValue(), DefaultVisibilityVo.class)).orElse(null);
      // Units cannot be disabled while unit visibility is marked as the default for OKRs.
      if (visibility != null && visibility.getUnit() != null && visibility.getUnit().isDefault()) {
        response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.default.visibility.unit.error"));
      }
    }
  }
}
