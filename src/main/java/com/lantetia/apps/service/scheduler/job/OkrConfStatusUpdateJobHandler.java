/*
 * Wraps ObjectiveService.okrsConfStatusAndScoreUpdate in a Spring transaction, so a company's conf
 * status and score update commits or rolls back as one unit. The isRangeChange flag is passed
 * through unchanged.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.ObjectiveService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrConfStatusUpdateJobHandler {

	public static final Logger logger = LoggerFactory.getLogger(OkrConfStatusUpdateJobHandler.class);
	
	@Inject
	ObjectiveService objectiveService;
	
	
	@Transactional
	public void runOkrConfStatusUpdateJob(Long companyId, Boolean isRangeChange) {
		objectiveService.okrsConfStatusAndScoreUpdate(companyId, isRangeChange);
	}
	
}
