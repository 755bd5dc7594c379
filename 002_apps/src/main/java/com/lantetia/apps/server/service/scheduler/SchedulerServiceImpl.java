/*
 * Schedules a team-group sync as a one-time job that runs as soon as the Atlassian scheduler
 * allows. The team id is passed as a job parameter and is also built into the job ID. As a result,
 * syncs for different teams are separate jobs, and a repeat call for the same team replaces the
 * pending one.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.TeamGroupSyncOneTimeJob;
import com.lantetia.apps.service.scheduler.SchedulerService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SchedulerServiceImpl implements SchedulerService {

    private static Logger logger = LoggerFactory.getLogger(SchedulerServiceImpl.class);

    /**
     * Written with its full name because this class implements a plugin interface that is also
     * named SchedulerService.
     */
    private final com.atlassian.scheduler.SchedulerService atlsSchedulerService;

    private final CommonUtils commonUtils;
    
    @Inject
    private TeamGroupSyncOneTimeJob teamGruoupSyncOneTimeJob;

    @Inject
    public SchedulerServiceImpl(@ComponentImport com.atlassian.scheduler.SchedulerService atlsSchedulerService,
                                CommonUtils commonUtils) {
        this.atlsSchedulerService = atlsSchedulerService;
        this.commonUtils = commonUtils;
    }

	@Override
	public void createTimeZoneUpdateJob() {
		
	}

	@Override
	public void createGroupSyncTimeZoneBasedDailyJobs() {
		
	}

	@Override
	public void createGroupAccessSyncDailyJobs() {
		
	}

	@Override
	public void teamGroupSyncOneTimeJob(Long companyId, Long teamId) {
		 final String jobIdSuffix = "team-group-sync-one-time-job";
	     // Example: teamId 42 gives "<pluginKey>-team-group-sync-one-time-job-42".
	     JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix + "-" + teamId);
	     RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
	     // ImmutableMap.of rejects nulls, so a null teamId fails here with NullPointerException.
	     Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId,  "teamId", teamId);
	     // With no withSchedule call, the default schedule applies, which runs the job once as
	     // soon as possible.
	     JobConfig jobConfig = JobConfig.forJobRunnerKey(TeamGroupSyncOneTimeJob.getJobRunnerKey())
	                .withRunMode(runMode).withParameters(parameters);

	     		try {
	            // The runner is registered before scheduleJob, so a run that starts at once finds it.
	            atlsSchedulerService.registerJobRunner(TeamGroupSyncOneTimeJob.getJobRunnerKey(), teamGruoupSyncOneTimeJob);
	            atlsSchedulerService.scheduleJob(jobId, jobConfig);
	            logger.info("Successfully scheduled jobId = {}", jobId);
	        } catch (SchedulerServiceException e) {
	            // The failure is only logged; the caller gets no signal.
	            logger.error("Failed to schedule job for id = {}", jobId, e);
	        }
		
	}

	@Override
	public void createPersonalDataReportingJob() {
		
	}

	@Override
	public void deleteJob(String jobName, String jobGroup) {
		
	}

	@Override
	public void deleteTrigger(String triggerName) {
		
	}

	@Override
	public void addTriggers(Long companyId, String timeZone) {
		
	}

}
