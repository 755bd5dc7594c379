/*
 * Declares the persistence contract for distributions and their reminders. Every method takes the
 * company id first, so each query and write is scoped to one company. Read methods accept
 * converter configs that shape how results are converted, and findById keeps a deprecated overload
 * without one. Beyond lookup, create and update, the contract covers counts, manager checks,
 * reminder creation and expiry, status and end-date updates, deletion and user search for reports.
 */
package com.lantetia.apps.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.DistributionVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DistributionDao<T extends Distribution> {

    Page<Distribution> findAll(Long companyId, Pageable pageRequest, DistributionFilter distributionFilter,
            DistributionConverterConfig distributionConverterConfig);

    Distribution create(Long companyId, DistributionVo distributionVo,
            DistributionConverterConfig distributionConverterConfig);

    Distribution update(Long companyId, DistributionVo distributionVo,
            DistributionConverterConfig distributionConverterConfig);

    Distribution findByDistUserId(Long companyId, Long distUserId);

    Distribution findByDistUserId(Long companyId, Long distUserId, DistributionConverterConfig distributionConverterConfig);

    List<Distribution> findAllByFormId(Long companyId, Long formId);

    long getDistributionCount(Long companyId, Long formId);

    boolean isUserManagerInDistribution(Long companyId, Long distributionId, Long ownerId);

    /**
     * Deprecated in favour of the overload below, which also takes a DistributionConverterConfig.
     */
    @Deprecated
    Distribution findById(Long companyId, Long distributionId, boolean includeDeleted);

    Distribution findById(Long companyId, Long distributionId, boolean includeDeleted,
                          DistributionConverterConfig converterConfig);

    List<DistributionReminder> findDistReminderById(Long companyId, Long distributionId,
                                                    DistributionReminderConverterConfig converterConfig);

    /**
     * Takes the current and the previous distribution together, so reminder creation has both
     * states to work from.
     */
    void createDistributionReminders(Long companyId, Distribution distribution, Distribution oldDistribution);

    void updateDistributionStatus(Long companyId, Long distributionId, Long statusId);

    /**
     * Unlike the other writes, delete reports its outcome through a ServiceResponse wrapping a
     * Boolean, not an entity or void.
     */
    ServiceResponse<Boolean> delete(Long companyId, Long distributionId);

    /**
     * Selects by schedule type and a cutoff date. With getExpiredReminders, these are the two
     * cutoff-date queries in this contract.
     */
    List<Distribution> getPastDatedDistributions(Long companyId, Long scheduleType, Date cutoffDate);

    void updateDistribution(Long companyId, Distribution distribution);

    Distribution updateEndDate(Long companyId, Long id, Date date);

    List<DistributionReminder> getExpiredReminders(Long companyId, Date cutOffDate,
                                                    DistributionReminderConverterConfig converterConfig);

    void updateReminder(Long companyId, DistributionReminder distributionReminder);

    boolean isUserManagerInDistributionUser(Long companyId, Long userId, Long distributionId, Long distUserId);

    List<User> searchUsersForReports(Long companyId, String searchQuery, List<Long> selectedDistIdList, Integer
            maxResults);

    List<Distribution> findAllByDistribution(Long companyId,
                                             DistributionConverterConfig distributionConverterConfig);

    Long countDistributions(Long companyId);

    /**
     * Batch form of findDistReminderById: it takes a list of ids, has no converter config, and
     * returns reminders grouped in a map keyed by Long.
     */
    Map<Long, List<DistributionReminder>> findDistReminderByIds(Long companyId, List<Long> ids);

    boolean isHistoryPresentInActivityLogs(Long companyId, Long distributionId);

    boolean hasDistributions(Long companyId, Long formId);

    /**
     * The second parameter is named distribution but is a Long, so it carries an id, not an
     * entity.
     */
    boolean checkDistributed(Long companyId, Long distribution);
}
