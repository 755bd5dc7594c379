/*
 * Clones a cycle's OKRs in one run. It copies seven named entries from the job parameters into a
 * fresh map, then hands that map and the requesting user's id to the clone handler.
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

    @Inject OkrCloneCycleOKRsJobHandler okrCloneCycleOKRsJobHandler;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // The user id has to be stored as a Long; an Integer value fails the cast, and a missing
        // one passes null.
        Long loggedInUserId = (Long) request.getJobConfig().getParameters().get("loggedInUserId");
        // A new HashMap is built on each run, so nothing carries over between runs. Keys missing
        // from the parameters are still put with null values, so the handler always sees all seven
        // keys.
        Map<String, Object> cloneOKRsMap = new HashMap<>();
        // Values are copied without a cast, so each keeps whatever Serializable type the
        // scheduling code stored.
        cloneOKRsMap.put("cloneIntoCycle",request.getJobConfig().getParameters().get("cloneIntoCycle"));
        cloneOKRsMap.put("cloneFromCycle",request.getJobConfig().getParameters().get("cloneFromCycle"));
        cloneOKRsMap.put("alignments",request.getJobConfig().getParameters().get("alignments"));
        cloneOKRsMap.put("comments",request.getJobConfig().getParameters().get("comments"));
        cloneOKRsMap.put("keyResults",request.getJobConfig().getParameters().get("keyResults"));
        cloneOKRsMap.put("keyResultActions",request.getJobConfig().getParameters().get("keyResultActions"));
        cloneOKRsMap.put("keyResultCalculations",request.getJobConfig().getParameters().get("keyResultCalculations"));
        okrCloneCycleOKRsJobHandler.runCloneCycleOKRsJob(null, loggedInUserId, cloneOKRsMap);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrCloneCycleOKRsOneTimeJob.class.getName());
    }

}
