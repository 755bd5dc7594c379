/*
 * Runs two updates in sequence: first the OKR Jira issue update, then the JQL update, calling each
 * handler with null.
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

    @Inject OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler;

    @Inject OkrJqlUpdateJobHandler okrJqlUpdateJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // This runs first; if it throws, the JQL update below does not run and the exception
        // leaves processJob.
        okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(null);

        // This is the same handler method that OkrJqlUpdateJob calls, but here it runs without the
        // metric progress step.
        okrJqlUpdateJobHandler.runOkrJqlUpdateJob(null);

        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * The key is the plugin key, a colon and this class's full name.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJiraIssueUpdateJob.class.getName());
    }
}
