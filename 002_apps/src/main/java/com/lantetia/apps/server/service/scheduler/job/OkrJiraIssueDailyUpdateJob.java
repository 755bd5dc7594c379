/*
 * Runs the daily OKR Jira issue update. It calls the same handler method that
 * OkrJiraIssueUpdateJob calls, but without the JQL step that job adds.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrJiraIssueUpdateHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrJiraIssueDailyUpdateJob extends BaseAppJobRunner {

    public static final String TIMEZONE_PARAM_NAME = "timezone";

    @Inject OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The handler gets null as its only argument, and success is returned whenever this call
        // returns normally.
        okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(null);

        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * The key is the plugin key, a colon and this class's full name.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJiraIssueDailyUpdateJob.class.getName());
    }
}
