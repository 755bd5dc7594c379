/*
 * Runs the notification setup and then the initial setup as one scheduled job, reporting success
 * only if both finish.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.notification.NotificationsInitialSetup;
import com.lantetia.apps.service.settings.InitialSetupService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InitSetupJob extends BaseAppJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(InitSetupJob.class);

    @Inject
    private InitialSetupService initService;

    @Inject
    private NotificationsInitialSetup notificationsSetup;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        JobRunnerResponse response = null;
        try {
            // Notifications are set up first; if this call throws, initSetup is skipped and the
            // run is reported as failed.
            notificationsSetup.initNotifications(null);
            initService.initSetup(null);
            response = JobRunnerResponse.success("Job ran successfully");
        } catch (Exception e) {
            logger.error("Exception in DailyJob.processJob", e);
            response = JobRunnerResponse.failed(e);
        }
        return response;
    }

    /**
     * Key is plugin key, ":" and this class's fully qualified name, matching how the other jobs
     * build their runner keys.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + InitSetupJob.class.getName());
    }
}
