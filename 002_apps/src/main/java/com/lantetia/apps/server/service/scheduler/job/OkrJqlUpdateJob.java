/*
 * Runs the JQL update and then recalculates all metric progress through the same handler, in that
 * order, passing null for every argument.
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

    @Inject OkrJqlUpdateJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        jobHandler.runOkrJqlUpdateJob(null);
        // Reached only if runOkrJqlUpdateJob returned normally; an exception there skips this step
        // and leaves processJob.
        jobHandler.runUpdateAllMetricProgressJob(null, null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * The key is the plugin key, a colon and this class's full name.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrJqlUpdateJob.class.getName());
    }

}
