/*
 * Handles scheduler jobs at the app's lifecycle hooks through the injected Atlassian
 * SchedulerService. Of the three hooks, only uninstall has a body; the startup and install hooks
 * return without doing anything. On uninstall it looks up the jobs registered under each known job
 * runner key, covering sync, setup, distribution, form and OKR work. It then unschedules each of
 * those jobs by its job id.
 */
package com.lantetia.apps.employeesuccess.server.service.common;

import com.lantetia.apps.server.service.scheduler.job.DistUsersOpenCloseOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyInstanceLevelJob;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyJob;
import com.lantetia.apps.server.service.scheduler.job.FormReminderJob;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.InitSetupJob;
import com.lantetia.apps.server.service.scheduler.job.OkrCloneCycleOKRsOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrConfStatusUpdateOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrIssueCacheJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueDailyUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJqlUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrReminderJob;
import com.lantetia.apps.server.service.scheduler.job.OkrsDailyJob;
import com.lantetia.apps.server.service.scheduler.job.TeamGroupSyncOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.UnitDataUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.UserGroupAccessUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.UserRoleUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.WorkLogReconcilationJob;
import com.lantetia.apps.server.service.scheduler.job.WorkflowEntryCreationOneTimeJob;
import com.lantetia.apps.service.common.StartupService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartupServiceImpl implements StartupService {

	private static final Logger logger = LoggerFactory.getLogger(StartupServiceImpl.class);
	/**
	 * The only dependency; it is used both to list jobs by runner key and to unschedule them.
	 */
	private final SchedulerService schedulerService;

	@Inject
	public StartupServiceImpl(SchedulerService schedulerService) {
		this.schedulerService = schedulerService;
	
	}
	
	
	@Override
	public void scheduleAllJobsOnStartup() {
		
	}
	
	@Override
	public void addJobTriggersOnInstalled(Long companyId, String timeZone) {
	}
	/**
	 * The companyId argument is not used: every job found under each runner key is unscheduled,
	 * whatever company it belongs to. One try block wraps all lookups, so the first exception
	 * stops the remaining runner keys from being processed. That exception is only logged, and the
	 * caller is not told.
	 */
	@Override
	public void deleteAllJobsOnUnInstalled(Long companyId) {
		try {

			// Each runner key is looked up and its jobs removed before the next key. The order of
			// these calls therefore decides which jobs are already gone if a later lookup fails.
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(HrmsSyncJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(HrmsSyncOneTimeJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(InitSetupJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(TeamGroupSyncOneTimeJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(UnitDataUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(UserGroupAccessUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(UserRoleUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(WorkLogReconcilationJob.getJobRunnerKey()));
			
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(DistributionDailyInstanceLevelJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(DistributionDailyJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(DistUsersOpenCloseOneTimeJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(FormReminderJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(WorkflowEntryCreationOneTimeJob.getJobRunnerKey()));
			
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrCloneCycleOKRsOneTimeJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrConfStatusUpdateOneTimeJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrIssueCacheJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrJiraIssueDailyUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrJiraIssueUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrJqlUpdateJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrReminderJob.getJobRunnerKey()));
			unScheduledJOb(schedulerService.getJobsByJobRunnerKey(OkrsDailyJob.getJobRunnerKey()));
			
		}catch(Exception e) {
			logger.error("Exception while deleting a job on unintallApp",e);
		}
	}

	/**
	 * A null or empty list is skipped by CollectionUtils.isNotEmpty. Jobs are unscheduled one at a
	 * time by id. An exception from unscheduleJob propagates to the caller's catch and leaves the
	 * rest of the list scheduled.
	 */
	private void unScheduledJOb(List<JobDetails> listJobs) {
		if (CollectionUtils.isNotEmpty(listJobs)) {
			for (JobDetails j : listJobs) {
				schedulerService.unscheduleJob(j.getJobId());
			}
		}
	}



}
