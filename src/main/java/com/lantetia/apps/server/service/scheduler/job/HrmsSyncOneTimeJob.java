/*
 * Runs a one-off HRMS sync, taking a file name and a sync type from the job parameters and passing
 * both to the handler.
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
public class HrmsSyncOneTimeJob extends BaseAppJobRunner {

    /**
     * Parameter keys that whoever schedules this job must use when filling the JobConfig
     * parameters.
     */
    public static final String FILE_NAME = "fileName";
    public static final String HRMS_SYNC_TYPE = "hrmsSyncType";

    @Inject
    HrmsSyncJobHandler hrmsSyncJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // An absent key gives null, which is passed on to the handler unchanged.
        String fileName = (String) request.getJobConfig().getParameters().get(FILE_NAME);
        // The value must be stored as an Integer; any other type throws ClassCastException, which
        // runJob turns into a failed response.
        Integer hrmsSyncType = (Integer) request.getJobConfig().getParameters().get(HRMS_SYNC_TYPE);
        hrmsSyncJobHandler.runHrmsSyncOneTimeJob(null, fileName, hrmsSyncType);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + HrmsSyncOneTimeJob.class.getName());
    }
}
