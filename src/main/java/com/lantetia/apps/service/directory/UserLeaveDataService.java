/*
 * Declares leave operations on users, each scoped by company id. They attach policy, holiday
 * scheme and work week data to users, create or update that data from submitted user values, and
 * check that a referenced policy or scheme exists. They also read a user's current ids and add
 * leave conditions to user filters.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface UserLeaveDataService {

    void setUsersLeaveData(Long companyId, List<User> users, List<SelectedAttributesVo> selectedAttributes);

    void setUserLeaveData(Long companyId, User user);

    void createOrUpdateLeaveData(Long companyId, User user, UserVo userVo);

    Boolean isPolicyPresent(Long companyId, Long policyId);

    Boolean isHolidaySchemePresent(Long companyId, Long holidaySchemeId);

    Boolean isWorkWeekSchemePresent(Long companyId, Long workWeekSchemeId);

    Long getExistingPolicyId(Long companyId, Long userId);

    Long getExistingHolidaySchemeId(Long companyId, Long userId);

    Long getExistingWorkWeekSchemeId(Long companyId, Long userId);

    void setUserLeaveFilterData(Long companyId, UserFilterVo userFilterVo);

    /**
     * Adds leave filter conditions to the caller's query builder and fills the parameter map and
     * argument list, using the caller's connection.
     */
    void buildUserLeaveFilter(Long companyId, StringBuilder query, Map<String, Object> parameters, UserFilterVo userFilterVo, List<Object> args, Connection connection);
}
