/*
 * Runs the HRMS sync on a schedule by calling the injected handler with no arguments and reporting
 * success once that call returns.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.HrmsSyncJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class HrmsSyncJob extends BaseAppJobRunner {

    @Inject HrmsSyncJobHandler hrmsSyncJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // Nothing catches an exception from the handler here, so it propagates out of processJob
        // instead of becoming a failed response.
        hrmsSyncJobHandler.runHrmsSyncJob(null, null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * The key is the plugin key, a colon and this class's full name, so plugin key k gives
     * k:com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + HrmsSyncJob.class.getName());
    }
}
