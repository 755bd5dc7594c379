package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.WorkLogReconcilationJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.time.LocalDate;
import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Daily runner that reconciles the work logs of the users in the time zone named in the job
 * parameters, for the day before and the day of the run.
 */
@Component
public class WorkLogReconcilationJob extends BaseAppJobRunner {

    public static final String TIMEZONE_PARAM_NAME = "timezone";
    @Inject
    WorkLogReconcilationJobHandler jobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        String tzId = (String) request.getJobConfig().getParameters().get(TIMEZONE_PARAM_NAME);
        // TimeZone.getTimeZone falls back to GMT for an unknown id, so a mistyped zone still runs,
        // but on GMT dates.
        LocalDate today = LocalDate.now(TimeZone.getTimeZone(tzId).toZoneId());
        // LocalDate.toString gives ISO yyyy-MM-dd, and minusDays crosses month and year ends. The
        // two days are taken from that zone's calendar, not the server's.
        jobHandler.reconcileUserData(tzId, today.minusDays(1).toString(), today.toString());
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + WorkLogReconcilationJob.class.getName());
    }
}
