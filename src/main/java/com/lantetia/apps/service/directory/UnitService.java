/*
 * Contract for company-scoped units: listing with a query string, lookup by id or by user, and
 * create, update and delete, which take the acting user and return a ServiceResponse. Support
 * settings go through updateSupport, which yields a Setting rather than a Unit.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.directory.UnitSupportVo;
import com.lantetia.apps.vo.directory.UnitVo;

import java.util.List;
import java.util.Optional;

public interface UnitService {
    List<Unit> findAll(Long companyId, String query);

    ServiceResponse<Unit> create(Long companyId, User loggedInUser, UnitVo unit);

    ServiceResponse<Unit> update(Long companyId, User loggedInUser, UnitVo unit);

    ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long unitId);

    ServiceResponse<Setting> updateSupport(Long companyId, User loggedInUser, UnitSupportVo unit);

    Optional<Unit> findById(Long companyId, Long id);

    List<Unit> getUsersUnits(Long companyId, Long userId);

    /**
     * Takes three enabled flags and a support label for the company, and returns nothing.
     */
    void updateUnitData(Long companyId, boolean usersEnabled, boolean teamsEnabled, boolean supportEnabled,
            String supportLabel);

	/**
	 * Takes no acting user and returns the Unit directly, without a ServiceResponse.
	 */
	Unit createUnit(Long companyId, UnitVo unitVo);
}
