/*
 * Scheduler job runner that primes the issue-objectives cache through ObjectiveDaoImpl and reports
 * success. Its runner key is the plugin key joined to this class's name.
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

        // No parameters are read. The run depends only on the state of the DAO.
        objectiveDao.primeIssueObjectivesCache();
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + OkrIssueCacheJob.class.getName());
    }

}
