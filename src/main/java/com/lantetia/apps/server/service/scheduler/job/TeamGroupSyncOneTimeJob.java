/*
 * Runs a one-off team group sync for a single team whose id is taken from the job parameters.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.TeamGroupSyncOneTimeJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class TeamGroupSyncOneTimeJob extends BaseAppJobRunner {

    @Inject
    TeamGroupSyncOneTimeJobHandler teamGroupSyncOneTimeJobHandler;

    /**
     * Parameter key under which the scheduler config must store the team id, as a Long.
     */
    public static final String TEAM_ID = "teamId";

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        // A missing key yields a null teamId that is still passed to the handler; a non-Long value
        // throws ClassCastException and fails the run.
        Long teamId = (Long) request.getJobConfig().getParameters().get(TEAM_ID);

        teamGroupSyncOneTimeJobHandler.runTeamGroupSyncOneTimeJob(null, teamId);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + TeamGroupSyncOneTimeJob.class.getName());
    }
}
