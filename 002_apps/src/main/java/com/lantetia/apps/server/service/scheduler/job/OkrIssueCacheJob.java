/*
 * Fills the issue-to-objectives cache by calling the DAO's priming method. The job reads no
 * parameters and reports success once priming returns.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.persistence.dao.objective.ObjectiveDaoImpl;
import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrIssueCacheJob extends BaseAppJobRunner {

    public static final String JOB_NAME = "okr-issue-cache-job";

    @Inject
    private ObjectiveDaoImpl objectiveDao;

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // An exception from priming escapes this method, because nothing here catches it.
        objectiveDao.primeIssueObjectivesCache();
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * The key is the plugin key, a colon and this class's full name, for example
     * k:com.lantetia.apps.server.service.scheduler.job.OkrIssueCacheJob for plugin key k.
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrIssueCacheJob.class.getName());
    }
}
