/*
 * Unit-related hooks keyed by company id. The three validate methods return void and take the
 * caller's ServiceResponse, so the caller creates it first and reads it after the call.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ServiceResponse;

public interface UnitDataService {
    void validateDeleteUnit(Long companyId, Long unitId, ServiceResponse<Boolean> response);
    void clearUnitData(Long companyId);
    void moveAllToUnit(Long companyId, Long unitId);
    void validateAddTeamToUnit(Long companyId, Long unitId, ServiceResponse<Team> response);
    void validateUnitVisibility(Long companyId, boolean isVisible, ServiceResponse<Setting> response);
}
