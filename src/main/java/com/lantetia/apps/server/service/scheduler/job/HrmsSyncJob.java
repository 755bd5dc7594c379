/*
 * Runs the HRMS sync handler as a scheduled job, ignoring any job parameters.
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

    @Inject
    HrmsSyncJobHandler hrmsSyncJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // Both handler arguments are null, and the result is success whenever the handler returns
        // without throwing.
        hrmsSyncJobHandler.runHrmsSyncJob(null, null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Key is plugin key, ":" and the fully qualified class name. The CommonUtils bean is looked up
     * at call time, so the bean context must already be available.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + HrmsSyncJob.class.getName());
    }
}
