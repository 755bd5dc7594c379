/*
 * Sends form reminders for the timezone given in the job parameters by passing the parsed TimeZone
 * to the reminder handler.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.FormReminderJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class FormReminderJob extends BaseAppJobRunner {

    public static final String TIMEZONE_PARAM_NAME = "timezone";

    @Inject FormReminderJobHandler formReminderJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
            // Unlike the distribution jobs, there is no try/catch here, so a failed cast or a
            // handler exception leaves processJob instead of becoming a failed response.
            String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
            // An unrecognised id falls back to GMT.
            TimeZone timezone = TimeZone.getTimeZone(tzId);
            formReminderJobHandler.sendFormReminder(timezone);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + FormReminderJob.class.getName());
    }
}
