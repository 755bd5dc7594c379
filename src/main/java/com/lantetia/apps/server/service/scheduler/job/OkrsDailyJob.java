/*
 * Runner for the daily job that OkrSchedulerServiceImpl schedules for 00:01 in the Jira default
 * time zone. It reads that zone's ID back from the parameters and passes it to OkrJobHandler.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrsDailyJob extends BaseAppJobRunner {

    /**
     * Must equal OkrSchedulerServiceImpl.TIMEZONE_PARAM_NAME, since that class stores the zone ID
     * under it.
     */
    public static final String TIMEZONE_PARAM_NAME = "timezone";
    @Inject
    OkrJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
        // An unknown ID makes TimeZone.getTimeZone return GMT, so the handler would run against
        // GMT.
        TimeZone timezone = TimeZone.getTimeZone(tzId);
        jobHandler.runOkrJob(null, timezone);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * OkrSchedulerServiceImpl also looks up existing jobs by this key before it schedules a new
     * daily job.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrsDailyJob.class.getName());
    }

}
