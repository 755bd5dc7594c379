/*
 * Scheduler job runner that calls OkrJiraIssueUpdateHandler's issue update with a null argument
 * and reports success. It reads no job parameters, and its runner key is the plugin key joined to
 * this class's name.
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
    @Inject
    OkrJiraIssueUpdateHandler okrJiraIssueUpdateHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // The call passes null. Success is reported whenever the handler returns without throwing.
        okrJiraIssueUpdateHandler.runOkrJiraIsseUpdateJob(null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJiraIssueDailyUpdateJob.class.getName());
    }

}
