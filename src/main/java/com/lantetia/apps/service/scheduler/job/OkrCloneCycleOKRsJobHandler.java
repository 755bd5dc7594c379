/*
 * Runs the clone-cycle OKRs job by passing the company id, user id and clone map unchanged to
 * ObjectiveService.cloneCycleOkrs. The public string constants are fixed names for this job's
 * data, such as source and target cycles, alignments, comments and key result parts; this handler
 * reads none of them itself.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.ObjectiveService;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrCloneCycleOKRsJobHandler {
	
	@Inject
	ObjectiveService objectiveService;
	
	public static final String COMPANY_ID = "companyId";
	public static final String LOGGED_IN_USER_ID = "loggedInUserId";
	
	public static final String CLONE_INTO_CYCLE = "cloneIntoCycle";
	public static final String CLONE_FROM_CYCLE = "cloneFromCycle";
	
	public static final String ALIGNMENTS = "alignments";
	public static final String COMMENTS = "comments";
	public static final String KEY_RESULTS = "keyResults";
	public static final String KEY_RESULT_ACTIONS = "keyResultActions";
	public static final String KEY_RESULT_CALCULATIONS = "keyResultCalculations";
	public static final String CLONE_CYCLE_OKRS = "cloneCycleOkrs";
	public static final String CLONE_OKRS_MAP_LIST = "cloneOkrsMapList";
	
	@Transactional
	public void runCloneCycleOKRsJob(Long companyId, Long loggedInUserId, Map<String, Object> cloneOKRsMap) {
		objectiveService.cloneCycleOkrs(companyId, loggedInUserId, cloneOKRsMap);
	}
}
