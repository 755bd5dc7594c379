/*
 * Scheduler job runner that rebuilds a TimeZone from the "timezone" parameter and passes it to
 * OkrReminderJobHandler. Its runner key is the plugin key joined to this class's name.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrReminderJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrReminderJob extends BaseAppJobRunner {

    public static final String TIMEZONE_PARAM_NAME = "timezone";
    @Inject
    OkrReminderJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The scheduler must have stored the time zone as an ID string under this key.
        String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad ID runs the
        // reminders in GMT instead of failing.
        TimeZone timezone = TimeZone.getTimeZone(tzId);
        jobHandler.runOkrReminderJob(timezone);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrReminderJob.class.getName());
    }

}
