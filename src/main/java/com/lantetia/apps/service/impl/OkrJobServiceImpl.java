/*
 * Lets an administrator start OKR background jobs by hand. runCycleStatusUpdateJob checks that the
 * user may manage settings and that the cycle exists, then rejects a scheduled cycle whose start
 * date is still ahead. Otherwise it starts the active-cycle or scheduled-cycle handler on the
 * injected executor and returns at once. runIssueProgressUpdateJob checks that the user is an
 * admin and runs the issue progress update on the calling thread. Both methods report the outcome
 * in a ServiceResponse holding a Boolean.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.OkrJobService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.scheduler.job.OkrJiraIssueUpdateHandler;
import com.lantetia.apps.service.scheduler.job.OkrJobHandler;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OkrJobServiceImpl implements OkrJobService {

    private static Logger logger = LoggerFactory.getLogger(OkrJobServiceImpl.class);
    private final I18n i18n;
    private final OkrJobHandler okrJobHandler;
    private final OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler;
    /**
     * This is the executor bean qualified "forkJoinExecutor". Both cycle jobs run on it, so the
     * request thread does not wait for them.
     */
    protected Executor executor;

    @Inject
    public OkrJobServiceImpl(SettingService settingService, OkrJobHandler okrJobHandler, I18n i18n, OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler,
	    @Qualifier("forkJoinExecutor") Executor executor) {
	this.i18n = i18n;
	this.okrJobHandler = okrJobHandler;
	this.okrJiraIssueUpdateHandler = okrJiraIssueUpdateHandler;
	this.executor = executor;
    }

    /**
     * Run the okr job
     */
    @Override
    public ServiceResponse<Boolean> runCycleStatusUpdateJob(Long companyId, User loggedInUser, Long cycleId) {

	// The response starts as false, so each early error return carries false with its message.
	// Only the final line sets it to true.
	ServiceResponse<Boolean> response = ServiceResponse.createInstance();
	response.setInstance(false);

	/* check permission */
	if (!OkrPermission.hasManageSettings(loggedInUser)) {
	    return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
	}

	/* check cycle is valid */
	ObjectiveCycleService objectiveCycleService = BeanCreator.getBean(ObjectiveCycleService.class);
	Optional<ObjectiveCycle> cycleOpt = objectiveCycleService.findById(companyId, cycleId);
	if (!cycleOpt.isPresent()) {
	    return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.objective.cycle.invalid"));
	}

	// Both dates go through the same DateFormatter.getFromDate before Date.before compares them. A
	// start date strictly later than the current date gives startBefore true. An equal or earlier
	// start date gives false.
	Date currentDate = DateFormatter.getFromDate(new Date());
	Date cycleStartDate = DateFormatter.getFromDate(cycleOpt.get().getStartDate());
	boolean startBefore = (currentDate.before(cycleStartDate) ? true : false);
	/*
	 * If cycle is scheduled and start date is after the current date, return
	 * error.
	 */
	if (ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(cycleOpt.get().getStatus()) && startBefore) {
	    return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.view.objective.cycle.status.error"));
	}

	// The active and scheduled checks compare the same status value, so at most one job starts. A
	// cycle in any other status still reaches the final line and returns true without running a
	// job.
	if (ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(cycleOpt.get().getStatus())) {
	    /*
	     * If cycle is active , go to active cycle status update job.
	     */
	    AsynchUtils
		    .runAsync(() -> okrJobHandler.runActiveCycleStatusUpdateJob(companyId, cycleOpt.get()), executor)
		    .exceptionally(ex -> {
			logger.error("Something went wrong in update active cycle status : ", ex);
			return null;
		    });
	}

	if (ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(cycleOpt.get().getStatus())) {
	    /*
	     * If cycle is scheduled and its start date is on or before the current date,
	     * go to scheduled cycle update job.
	     */
	    AsynchUtils.runAsync(() -> {
		okrJobHandler.runCycleStatusUpdateJob(companyId, cycleOpt.get());
	    }

		    , executor).exceptionally(ex -> {
			logger.error("Something went wrong in update scheduled cycle status : ", ex);
			return null;
		    });
	}

	return response.setInstance(true);
    }

    @Override
    public ServiceResponse<Boolean> runIssueProgressUpdateJob(Long companyId, User loggedInUser) {

	ServiceResponse<Boolean> response = ServiceResponse.createInstance();
	response.setInstance(false);

	/* check permission */
	if (!Boolean.TRUE.equals(loggedInUser.isAdmin())) {
	    return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
	}

	/* update JIRA Issue progress */
	okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(companyId);

	return response.setInstance(true);

    }

}
