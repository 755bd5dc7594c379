package com.lantetia.apps.persistence.dao.objective;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Every method takes the company id first, or a set of company ids, as part of each lookup or
 * change.
 */
public interface ObjectiveCycleDao <T extends ObjectiveCycle> {


    /**
     * The Boolean flags are boxed, so callers can pass null as well as true or false.
     */
    List<ObjectiveCycle> searchObjectiveCyclesPicker(Long companyId, String search, Boolean isArchived, Boolean objectiveAlignmentView);


    /**
     * Add objective cycle object details to database.
     *
     * @param companyId
     * @param objectivecycle objective cycle to be added in database table
     * @return added objective cycle
     */
    ObjectiveCycle add(Long companyId, ObjectiveCycleVo objectivecycle);

    /**
     * Update Objective cycle in database
     * @param objectiveCycle Objective cycle to be updated
     * @param companyId
     * @return Objective cycle that has been updated
     */
    ObjectiveCycle update(Long companyId, ObjectiveCycleVo objectiveCycle);

    /**
     * Retrieve objective cycles based on the page, size and sorting parameters
     *
     * @param companyId companyId
     * @param pageRequest pagination
     * @return Page<ObjectiveCycle>
     */
    Page<ObjectiveCycle> findAll(Long companyId, PageRequest pageRequest, ObjectiveCycleFilter filter);

    /**
     * Retrieve Objective cycle from the Objective cycle ID
     *
     * @param companyId Company id
     * @param objectiveCycleId Id of the Objective cycle to be retrieved
     * @return Objective cycle for the given ID
     */
    Optional<ObjectiveCycle> findById(Long companyId, Long objectiveCycleId);

    /**
     * Delete objective Cycle from the database
     * @param companyId
     * @param objctCycleId id of the objective cycle to be deleted
     */
    void delete(Long companyId, Long objctCycleId);

    	
	/**
	 * Takes a Set, so a company id passed twice is counted once, and cycles from several companies
	 * come back in one list.
	 */
	List<ObjectiveCycle> findAllByCompanies(Set<Long> companyId);

    /**
     * Returns a List rather than a map keyed by id, so callers must read each cycle's own id to
     * match results to the requested ids.
     */
    List<ObjectiveCycle> findByIds(Long companyId, List<Long> cycleIds);
}
