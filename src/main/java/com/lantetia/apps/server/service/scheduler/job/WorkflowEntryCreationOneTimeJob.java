/*
 * One-time scheduler job that reads a distribution id and a user id from its job parameters and
 * asks DistributionInstanceLevelJobHandler to create the workflow entries for that distribution.
 * The job reports success when the handler returns, and failure when anything throws. The runner
 * key is built from the plug-in key and this class name, so whoever schedules the job and whoever
 * registers the runner must both use getJobRunnerKey.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.DistributionInstanceLevelJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * One-time runner that starts the review workflow of every user of a distribution, as the user
 * who distributed it.
 */
@Component
public class WorkflowEntryCreationOneTimeJob extends BaseAppJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowEntryCreationOneTimeJob.class);

    //Input parameters
    public static final String DIST_ID = "distId";
    /**
     * Both parameters must be stored as Long in the job config; processJob casts them, and a value
     * of another type fails the run.
     */
    public static final String USER_ID = "userId";

    private final DistributionInstanceLevelJobHandler handler;

    @Inject
    public WorkflowEntryCreationOneTimeJob(final DistributionInstanceLevelJobHandler jobHandler) {
        this.handler = jobHandler;
    }

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        try {
            Map<String, Serializable> dataMap = request.getJobConfig().getParameters();
            Long distId = (Long) dataMap.get(DIST_ID);
            Long userId = (Long) dataMap.get(USER_ID);
            handler.createWorkflowEntries(null, distId, userId);
        } catch (Exception e) {
            logger.error("Exception in WorkflowEntryCreationOneTimeJob", e);
            // Any exception, including a missing or wrongly typed parameter, is logged and turned
            // into a failed response carrying that exception, instead of propagating to the
            // scheduler.
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Example: with plug-in key K the key is "K:" followed by this class's fully qualified name.
     * CommonUtils is fetched through BeanCreator because this method is static and cannot use
     * injected fields.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + WorkflowEntryCreationOneTimeJob.class.getName());
    }
}
