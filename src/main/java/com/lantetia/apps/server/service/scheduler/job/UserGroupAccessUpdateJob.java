/*
 * Runs the group access update through the role update handler; this is the runner the scheduling
 * service registers for its group access job.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.UserRoleUpdateJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class UserGroupAccessUpdateJob extends BaseAppJobRunner {
    @Inject
    UserRoleUpdateJobHandler userRoleUpdateJobHandler;


    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // No job parameters are read; the handler gets only a null argument.
        userRoleUpdateJobHandler.runUserGroupAccessUpdateJob(null);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Must produce the same key the scheduling service passes to both registerJobRunner and
     * JobConfig for this job.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + UserGroupAccessUpdateJob.class.getName());
    }
}
