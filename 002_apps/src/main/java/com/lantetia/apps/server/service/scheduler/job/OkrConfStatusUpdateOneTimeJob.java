/*
 * Runs the OKR configuration status update once, passing on whether the change was a range change
 * as read from the job parameters.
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

    public static final String IS_RANGE_CHANGE = "isRangeChange";

    @Inject
    OkrConfStatusUpdateJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // The flag is kept as a boxed Boolean, so a missing flag reaches the handler as null
        // instead of throwing here; a non-Boolean value fails the cast.
        Boolean isRangeChange = (Boolean) request.getJobConfig().getParameters().get(IS_RANGE_CHANGE);
        jobHandler.runOkrConfStatusUpdateJob(null, isRangeChange);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrConfStatusUpdateOneTimeJob.class.getName());
    }

}
