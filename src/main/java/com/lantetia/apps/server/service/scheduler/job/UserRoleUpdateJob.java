/*
 * Runs the user role update, passing the "settingValue" flag that the scheduling service stored in
 * the job parameters on to the handler.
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
public class UserRoleUpdateJob extends BaseAppJobRunner {
    @Inject
    UserRoleUpdateJobHandler userRoleUpdateJobHandler;

    public static final String COMPANY_ID = "companyId";
    /**
     * Same key string the scheduling service uses when it builds this job's parameters.
     */
    public static final String SETTING_VALUE = "settingValue";


    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // Kept as a boxed Boolean, so an absent value is passed to the handler as null instead of
        // failing on unboxing.
        Boolean settingValue = (Boolean) request.getJobConfig().getParameters().get(SETTING_VALUE);

        userRoleUpdateJobHandler.runUserRoleUpdateJob(null, settingValue);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Key is plugin key, ":" and the fully qualified class name; the scheduling service uses it
     * both to register this runner and to build the job config.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + UserRoleUpdateJob.class.getName());
    }
}
