/*
 * Common runner for the plugin's scheduled jobs. It wraps each run in a thread-local history
 * revision context and turns any exception into a failed response. Subclasses supply the work by
 * overriding processJob.
 */
package com.lantetia.apps.server.service.scheduler.impl;

import com.lantetia.apps.server.service.scheduler.AppJobRunner;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all scheduled jobs.
 */

public class BaseAppJobRunner implements AppJobRunner {
    private final static Logger logger = LoggerFactory.getLogger(BaseAppJobRunner.class);

    /**
     * The scheduler calls this method. The context is set before the try block and removed in
     * finally, so it is cleared whether processJob returns or throws.
     */
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        JobRunnerResponse response = null;
        HistoryRevisionContext.setHistoryRevThreadLocalContext();
        try {
            // The cast yields null when the parameter is absent. A value of another type throws
            // ClassCastException, which the catch below reports as a failed run.
            JobId upraiseJobId = (JobId) request.getJobConfig().getParameters().get("upraiseJobId");
            logger.info("Running job for job Id = {}", upraiseJobId);
            response = processJob(request);
        } catch(Exception e) {
            logger.error("Exception in BaseAppJobRunner", e);
            response = JobRunnerResponse.failed(e);
        } finally {
            HistoryRevisionContext.removeHistoryRevThreadLocalContext();
        }
        return response;
    }

    /**
     * Fallback used when a subclass does not override processJob: the run is reported as failed
     * and nothing is processed.
     */
    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        JobId upraiseJobId = (JobId) request.getJobConfig().getParameters().get("upraiseJobId");
        logger.error("Could not find proper implementation for processJob for job Id={}", upraiseJobId);
        return JobRunnerResponse.failed("Could not find proper implementation for processJob for job Id=" + upraiseJobId);
    }
}
