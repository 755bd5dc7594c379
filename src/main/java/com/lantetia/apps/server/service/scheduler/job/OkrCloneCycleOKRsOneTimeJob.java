/*
 * Scheduler job runner for copying OKRs from one cycle into another. It lifts a user id and seven
 * clone options out of the job parameters, repackages the options into a map, and hands both to
 * OkrCloneCycleOKRsJobHandler. Its runner key is the plugin key joined to this class's name.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.OkrCloneCycleOKRsJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrCloneCycleOKRsOneTimeJob extends BaseAppJobRunner {

    @Inject
    OkrCloneCycleOKRsJobHandler okrCloneCycleOKRsJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The user id must be stored as a Long, or this cast throws ClassCastException.
        Long loggedInUserId = (Long) request.getJobConfig().getParameters().get("loggedInUserId");

        // Each of the seven options is copied across under the same name it had in the parameters.
        // HashMap accepts null values, so a missing option becomes a null entry rather than an
        // absent key.
        Map<String, Object> cloneOKRsMap = new HashMap<>();
        cloneOKRsMap.put("cloneIntoCycle", request.getJobConfig().getParameters().get("cloneIntoCycle"));
        cloneOKRsMap.put("cloneFromCycle", request.getJobConfig().getParameters().get("cloneFromCycle"));
        cloneOKRsMap.put("alignments", request.getJobConfig().getParameters().get("alignments"));
        cloneOKRsMap.put("comments", request.getJobConfig().getParameters().get("comments"));
        cloneOKRsMap.put("keyResults", request.getJobConfig().getParameters().get("keyResults"));
        cloneOKRsMap.put("keyResultActions", request.getJobConfig().getParameters().get("keyResultActions"));
        cloneOKRsMap.put("keyResultCalculations", request.getJobConfig().getParameters().get("keyResultCalculations"));

        // The job reports success whenever the handler returns without throwing.
        okrCloneCycleOKRsJobHandler.runCloneCycleOKRsJob(null, loggedInUserId, cloneOKRsMap);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrCloneCycleOKRsOneTimeJob.class.getName());
    }

}
