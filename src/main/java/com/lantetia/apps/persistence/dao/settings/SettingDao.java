/*
 * Declares per-company settings storage addressed by String keys. It offers a key-to-value map of
 * all settings, lookups across companies by time zone or by key, recording and paged retrieval of
 * HRMS sync logs, and a boolean healthCheck. Settings can be deleted one key at a time or, through
 * deleteJobRunningSettings, as a group.
 */
package com.lantetia.apps.persistence.dao.settings;

import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface SettingDao<T extends Setting> {

    Map<String, String> findAllSettings(Long companyId);

    List<T> findAll(Long companyId);

    T save(Long companyId, Setting setting);

    Optional<Setting> findByKey(Long companyId, String key);

    Set<Long> findAllCompaniesByTimeZone(Set<String> timeZones);

    List<Setting> findByKeyAndCompanyIds(List<Long> companies, String key);

    boolean healthCheck();

    HrmsSyncLog saveHrmsSyncLog(Long companyId, HrmsSyncLogVo hrmsSyncLogVo);

    Page<HrmsSyncLog> getHrmsSyncLogs(Long companyId, Pageable pageable);

    void delete(Long companyId, String key);

    void deleteJobRunningSettings(Long companyId);
}
