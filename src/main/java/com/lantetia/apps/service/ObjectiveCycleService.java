package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * The Interface ObjectiveCycleService.
 */
public interface ObjectiveCycleService {
	/**
	 * @param companyId
	 * @param user
	 * @param name
	 * @param enabled
	 * @param fetchArchived
	 * @return
	 */
	List<ObjectiveCycle> searchObjectiveCyclesPicker(Long companyId, User user, String name, Boolean enabled, Boolean fetchArchived);

	/**
	 * @param companyId
	 * @param user
	 * @param objectiveCycleVo
	 * @return
	 */
	ServiceResponse<ObjectiveCycle> add(Long companyId, User user, ObjectiveCycleVo objectiveCycleVo);

	/**
	 * @param companyId
	 * @param user
	 * @param objectiveCycleVo
	 * @return
	 */
	ServiceResponse<ObjectiveCycle> update(Long companyId, User user, ObjectiveCycleVo objectiveCycleVo);

	/**
	 * Find all.
	 *
	 * @param companyId the company id
	 * @param user
	 * @param pageable  the pageable
	 * @param filter 
	 * @return the page
	 */
	Page<ObjectiveCycle> findAll(Long companyId, User user, PageRequest pageable, ObjectiveCycleFilter filter);

	/**
	 * @param companyId
	 * @param cycleid
	 * @return
	 */
	Optional<ObjectiveCycle> findById(Long companyId, Long cycleid);

	/**
	 * @param companyId
	 * @param user
	 * @param cyclePeriodId
	 * @return
	 */
	ServiceResponse<ObjectiveCycle> findById(Long companyId, User user, Long cyclePeriodId);

	/**
	 * @param companyId
	 * @param user
	 * @param cyclePeriodId
	 * @return
	 */
	ServiceResponse<Boolean> delete(Long companyId, User user, Long cyclePeriodId);

	/**
	 * Find all by companies.
	 *
	 * @param companyIds the company ids
	 * @return the list
	 */
	List<ObjectiveCycle> findAllByCompanies(Set<Long> companyIds);

	/**
	 * @param companyId
	 * @param cycleId
	 * @return
	 */
	ServiceResponse<Boolean> checkActionAllowedInCycle(Long companyId, Long cycleId);

	/**
	 * Find by ids.
	 *
	 * @param companyId the company id
	 * @param cycleIdSet the cycle ids
	 * @return the list
	 */
	List<ObjectiveCycle> findByIds(Long companyId, List<Long> cycleIdSet);

	/**
	 * Close objective cycle.
	 *
	 * @param companyId the company id
	 * @param user the user
	 * @param cycleId the cycle id
	 * @return objective cycle info and status
	 */
	ServiceResponse<ObjectiveCycle> closeObjectiveCycle(Long companyId, User user, Long cycleId);

	/**
	 * @param companyId
	 * @return
	 */
	ObjectiveCycle getActiveCycle(Long companyId);

	/**
	 * Add default OKR cycle for new company
	 * @param companyId
	 * @param objectiveCycleVo
	 */
	void add(Long companyId, ObjectiveCycleVo objectiveCycleVo);

	/**
	 * Get active cycle for validation
	 * @param companyId
	 * @param user
	 * @return
	 */
	ServiceResponse<ObjectiveCycle> getActiveCycle(Long companyId, User user);

	/**
	 * Update cycle status from daily job
	 * @param companyId
	 * @param objectiveCycleVo
	 */
	void updateFromDailyJob(Long companyId, ObjectiveCycleVo objectiveCycleVo);

	/**
	 * @param companyId
	 * @param user
	 * @param cycleId
	 * @param isArchive
	 * @return
	 */
	ServiceResponse<ObjectiveCycle> archiveRestoreObjectiveCycle(Long companyId, User user, Long cycleId, boolean isArchive);
}
