/*
 * Declares the company settings operations: reading settings as string maps, saving single or
 * batched settings, and feature, date, leave, access, role and HRMS sync operations. Most calls
 * are keyed by a company or account id, and many that change data also take the logged-in user.
 * Several of those return a ServiceResponse wrapper; the rest return plain values, maps or
 * nothing.
 */
package com.lantetia.apps.service.settings;

import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.v1.settings.InitialSetupRequest;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.settings.LeaveSettingVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.settings.SftpSettingsVo;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface SettingService {

    /**
     * Settings come back as a map from string keys to string values.
     */
    Map<String, String> findAll(Long companyId);

    Map<String, String> findAll(Long companyId, User loggedInUser);

    ServiceResponse<Setting> save(Long companyId, Setting setting);

    ServiceResponse<Setting> save(Long accountId, User loggedInUser, Setting setting);

    ServiceResponse<Map<String, String>> updateFeatureSettings(Long accountId, User loggedInUser, List<Setting> settings);

    ServiceResponse<Map<String, String>> updateSettings(Long companyId, List<Setting> settings);

    Optional<Setting> findByKey(Long accountId, String key);

    /**
     * Takes a set of time zone values and returns a set of company ids, so a company listed twice
     * appears only once.
     */
    Set<Long> findAllCompaniesByTimeZone(Set<String> timeZone);

    Map<String, String> findDateSettings(Long companyId);

    /**
     * Returns at most one setting per company id, keyed by that id.
     */
    Map<Long, Setting> findByKeyAndCompanyIds(List<Long> companyIds, String defaultTimeZone);

    ServiceResponse<LeaveSettingVo> updateLeaveSetting(Long companyId, User loggedInUser, LeaveSettingVo vo);

    ServiceResponse<LeaveSettingVo> getLeaveSettings(Long companyId);

    void updateUserRole(Long companyId, Boolean val);

    /**
     * Gives a plain boolean per company and feature code; UserSettingsServiceImpl calls it with
     * the code okr_enabled to gate OKR setting types.
     */
    boolean isFeatureEnable(Long companyId, String featureCode);

    void updateGroupBasedAccess(Long companyId, boolean enable, List<String> groups);

    ServiceResponse<Boolean> updateUserAccess(Long companyId, User loggedInUser, int accessType, boolean groupBased, List<String> groups);

    void updateGroupRole(Long companyId, Boolean val, String group);

    String getSettingLeaveName(Long companyId);

    ServiceResponse<Boolean> triggerUserSyncData(Long companyId, User loggedInUser, List<String> userEmails);

    void bulkUpdateUsers(Long companyId, List<User> users);

    ServiceResponse<Map<String, String>> updateDateSettings(Long companyId, User loggedInUser, List<Setting> settings);

    /**
     * The response wraps an Integer, not the saved settings.
     */
    ServiceResponse<Integer> updateInitialSetup(Long companyId, InitialSetupRequest initialSetupRequest);

    ServiceResponse<Boolean> saveSftpSettings(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo);

    ServiceResponse<JsonObject> getHrmsSyncData(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo);

    ServiceResponse<Boolean> hrmsSyncTrigger(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo);

    void hrmsSyncData(Long companyId, String scheduler, Integer monthlyCount);

    void hrmsSyncAutoRun(Long companyId, String data);

    /**
     * Sync logs are read one page at a time, using the caller's Pageable.
     */
    Page<HrmsSyncLog> getHrmsSyncLogs(Long companyId, Pageable pageable);

    Map<String, String> getUserAccessSettings(Long accountId);

    void userDataSync(Long companyId, List<String> users);

    void saveJiraDefaultTz(Long accountId, SettingVo timeZone);

    boolean healthCheck();

    void delete(Long accountId, String key);
}
