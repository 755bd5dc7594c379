/*
 * Scheduler job runner that runs the JQL update and then recomputes all metric progress, both
 * through OkrJqlUpdateJobHandler. It reads no job parameters.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrJqlUpdateJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrJqlUpdateJob extends BaseAppJobRunner {

    public static final String TIMEZONE_PARAM_NAME = "timezone";
    @Inject
    OkrJqlUpdateJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // Runs before the metric progress recompute. If this call throws, the recompute does not
        // run.
        jobHandler.runOkrJqlUpdateJob(null);
        // Both arguments are null here.
        jobHandler.runUpdateAllMetricProgressJob(null, null);
        
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJqlUpdateJob.class.getName());
    }

}
