/*
 * Runs the instance-level distribution work for one timezone: scheduled distributions are sent
 * first, then the close job runs. Both use the timezone named in the job parameters. Any exception
 * is logged and returned as a failed response.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.DistributionInstanceLevelJobHandler;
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
public class DistributionDailyInstanceLevelJob extends BaseAppJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(DistributionDailyInstanceLevelJob.class);

    public static final String TIMEZONE_PARAM_NAME = "timezone";

    Long distId;
    Long userId;

    @Inject DistributionInstanceLevelJobHandler distHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        try {
            String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
            // An unrecognised id such as "Mars/Base" yields GMT instead of failing, so a bad
            // parameter makes both steps run in GMT.
            TimeZone timezone = TimeZone.getTimeZone(tzId);

            distHandler.distributeScheduledDistJob(timezone, null);
            // Skipped when distributeScheduledDistJob throws, because control jumps straight to
            // the catch block.
            distHandler.runDistributionCloseJob(timezone, null);

        } catch (Exception e) {
            // The exception is logged before it is wrapped, so the stack trace is kept in the log
            // as well as in the response.
            logger.error("Exception in DistributionDailyInstanceLevelJob", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + DistributionDailyInstanceLevelJob.class.getName());
    }
}
