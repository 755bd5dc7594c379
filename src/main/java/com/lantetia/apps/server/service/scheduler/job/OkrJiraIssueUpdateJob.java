/*
 * Scheduler job runner that runs the OKR Jira issue update and then the JQL update, each through
 * its own handler. OkrSchedulerServiceImpl schedules it to run once and registers it as the
 * runner.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrJiraIssueUpdateHandler;
import com.lantetia.apps.service.scheduler.job.OkrJqlUpdateJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrJiraIssueUpdateJob extends BaseAppJobRunner {

    public static final String COMPANY_ID = "companyId";

    @Inject
    OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler;

    @Inject
    OkrJqlUpdateJobHandler okrJqlUpdateJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The calls run in sequence: if the issue update throws, the JQL update is not reached and
        // no success response is returned.
        okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(null);
        okrJqlUpdateJobHandler.runOkrJqlUpdateJob(null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * This key must match the one passed to registerJobRunner in OkrSchedulerServiceImpl, or the
     * scheduled job finds no runner.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJiraIssueUpdateJob.class.getName());
    }

}
