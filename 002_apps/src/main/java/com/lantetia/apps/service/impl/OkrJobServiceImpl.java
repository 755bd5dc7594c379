/*
 * Starts OKR maintenance jobs on behalf of a user and reports through a ServiceResponse whether
 * the job was started. The cycle status job checks the manage-settings permission and loads the
 * cycle. Depending on the cycle's status, it hands the matching handler method to the injected
 * executor so the work runs in the background. The issue progress job checks for an admin and runs
 * its handler on the calling thread. Each method starts the response at false and sets it to true
 * only once its job has been started.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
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
     * Executor for the background cycle jobs, injected under the forkJoinExecutor qualifier.
     */
    protected Executor executor;

    @Inject
    public OkrJobServiceImpl(SettingService settingService, OkrJobHandler okrJobHandler, I18n i18n,
                             OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler,
                             @Qualifier(value = "forkJoinExecutor")Executor executor) {

        this.i18n = i18n;
        this.okrJobHandler = okrJobHandler;
        this.okrJiraIssueUpdateHandler = okrJiraIssueUpdateHandler;
        this.executor = executor;
    }

    @Override
    public ServiceResponse<Boolean> runCycleStatusUpdateJob(Long companyId, User loggedInUser, Long cycleId) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        response.setInstance(false);
        // check the loggedin user.
        if (!OkrPermission.hasManageSettings(loggedInUser)) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        // fetch the cycle detail and check the state
        ObjectiveCycleService objectiveCycleService = BeanCreator.getBean(ObjectiveCycleService.class);
        Optional<ObjectiveCycle> cycleOpt = objectiveCycleService.findById(companyId, cycleId);
        if (!cycleOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.objective.cycle.invalid"));
        }
        //check whether cycle start date is after current date;
        Date currentDate = DateFormatter.getFromDate(new Date());
        Date cycleStartDate = DateFormatter.getFromDate((cycleOpt.get().getStartDate()));
        boolean startBefore = currentDate.before(cycleStartDate);
        // A cycle whose status matches the scheduled value and whose start date is still ahead is
        // refused; once the start date is reached, the scheduled job below may run.
        if (ObjectiveStatusEnum.SCHEDULED.getStatus().equals(cycleOpt.get().getStatus()) && startBefore) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.view.objective.cycle.status.error"));
        }
        if (ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(cycleOpt.get().getStatus())) {
            // The job runs asynchronously and the method returns true without waiting, so a
            // failure in the handler is only logged and never reaches the caller's response.
            AsynchUtils.runAsync(() -> okrJobHandler.runActiveCycleStatusUpdateJob(companyId, cycleOpt.get()), executor)
                    .exceptionally(ex -> {logger.error("Something went wrong in update active cycle status : ", ex); return null;});
        }

        // Status values other than the active and scheduled ones start no job, yet the response
        // still reports true.
        if (ObjectiveStatusEnum.SCHEDULED.getStatus().equals(cycleOpt.get().getStatus())) {
            // need to update the status of cycle and okr in bulk
            AsynchUtils.runAsync(() -> okrJobHandler.runCycleStatusUpdateJob(companyId, cycleOpt.get()), executor)
                    .exceptionally(ex -> {logger.error("Something went wrong in update scheduled cycle status : ", ex); return null;});
        }
        return response.setInstance(true);
    }

    @Override
    public ServiceResponse<Boolean> runIssueProgressUpdateJob(Long companyId, User loggedInUser) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        response.setInstance(false);
        // check the loggedin user.
        if (!Boolean.TRUE.equals(loggedInUser.isAdmin())) {
            return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
        }
        // This runs synchronously, so the response is returned only after the update handler
        // finishes, and an exception from the handler propagates to the caller.
        okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(companyId);

        return response.setInstance(true);
    }

}
