/*
 * Runs a unit data update, reading three boolean flags and a unit name from the job parameters and
 * passing them all to the handler.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.UnitDataUpdateJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class UnitDataUpdateJob extends BaseAppJobRunner {

    @Inject
    UnitDataUpdateJobHandler unitDataUpdateJobHandler;

    /**
     * Keys the JobConfig parameters must use; the three flag values must be stored as Boolean and
     * the unit name as a String.
     */
    public static final String OLD_ENABLED = "oldEnabled";
    public static final String SUPPORT_MULTI_UNITS = "supportMultiUnits";
    public static final String IS_SKIP = "isSkip";
    public static final String UNIT_NAME = "unitName";



    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // Unboxing into a primitive boolean means a missing flag throws NullPointerException.
        // runJob catches it and reports the run as failed, so all three flags are required.
        boolean oldEnabled = (Boolean) request.getJobConfig().getParameters().get(OLD_ENABLED);
        boolean supportMultiUnits = (Boolean) request.getJobConfig().getParameters().get(SUPPORT_MULTI_UNITS);
        boolean isSkip = (Boolean) request.getJobConfig().getParameters().get(IS_SKIP);
        // Unlike the flags, the unit name may be absent; in that case null is passed on.
        String unitName = (String) request.getJobConfig().getParameters().get(UNIT_NAME);


        unitDataUpdateJobHandler.runUnitDataUpdateJob(null, oldEnabled, supportMultiUnits, isSkip, unitName);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Key is plugin key, ":" and the fully qualified class name.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + UnitDataUpdateJob.class.getName());
    }
}
