/*
 * Runs a single HRMS sync whose file name and sync type come from the job's parameter map. They
 * are read under the two key constants, so the code that schedules the job has to store them under
 * those same keys.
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

    public static final String FILE_NAME = "fileName";

    public static final String HRMS_SYNC_TYPE = "hrmsSyncType";

    @Inject HrmsSyncJobHandler hrmsSyncJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // A missing parameter yields null, which is passed on unchanged; a value of another type
        // throws ClassCastException at the cast.
        String fileName = (String) request.getJobConfig().getParameters().get(FILE_NAME);
        // The sync type has to be stored as an Integer, because a Long or String value here fails
        // the cast.
        Integer hrmsSyncType = (Integer) request.getJobConfig().getParameters().get(HRMS_SYNC_TYPE);
        hrmsSyncJobHandler.runHrmsSyncOneTimeJob(null, fileName, hrmsSyncType);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + HrmsSyncOneTimeJob.class.getName());
    }
}
