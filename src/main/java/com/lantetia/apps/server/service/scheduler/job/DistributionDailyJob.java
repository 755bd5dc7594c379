/*
 * Runs the daily distribution user close step for the timezone named in the job parameters. Any
 * exception is logged and returned as a failed response instead of escaping.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.DistributionJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistributionDailyJob extends BaseAppJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(DistributionDailyJob.class);

    public static final String TIMEZONE_PARAM_NAME = "timezone";

    @Inject DistributionJobHandler distributionJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        try {
            String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
            // An unknown timezone id gives GMT, so the close step then runs against GMT instead of
            // failing.
            TimeZone timezone = TimeZone.getTimeZone(tzId);

            // This is the only work the job does, and it uses the same DistributionJobHandler as
            // DistUsersOpenCloseOneTimeJob.
            distributionJobHandler.distUserCloseJob(timezone);

        } catch (Exception e) {
            logger.error("Exception in DistributionDailyJob", e);
            // A failed cast of the timezone parameter also ends up here, because the read happens
            // inside the try block.
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + DistributionDailyJob.class.getName());
    }
}
