/*
 * Scheduler job runner that reads the isRangeChange flag from its parameters and passes it to
 * OkrConfStatusUpdateJobHandler. OkrSchedulerServiceImpl schedules it to run once.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrConfStatusUpdateJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrConfStatusUpdateOneTimeJob extends BaseAppJobRunner {

    /**
     * Parameter key shared with OkrSchedulerServiceImpl, which stores a Boolean under it.
     */
    public static final String IS_RANGE_CHANGE = "isRangeChange";
    @Inject
    OkrConfStatusUpdateJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The value is cast straight to Boolean, so it must have been stored as one.
        Boolean isRangeChange = (Boolean) request.getJobConfig().getParameters().get(IS_RANGE_CHANGE);
        jobHandler.runOkrConfStatusUpdateJob(null, isRangeChange);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrConfStatusUpdateOneTimeJob.class.getName());
    }

}
