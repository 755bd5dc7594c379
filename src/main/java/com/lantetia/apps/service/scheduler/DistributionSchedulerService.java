package com.lantetia.apps.service.scheduler;

import java.util.Date;

public interface DistributionSchedulerService {
	
	/**
	 * Job name constants; scheduling code looks jobs up by these strings, so renaming one changes
	 * which existing jobs are recognised.
	 */
	public static final String DIST_JOB_NAME = "distribution-job";
	
	public static final String DIST_INSTANCE_JOB_NAME = "distribution-instance-job";
	
	public static final String FORM_REMINDER_JOB_NAME = "form-reminder-job";
	
	public static final String ONETIME_WORKFLOW_ENTRY_CREATION_JOB_NAME = "workflow-entry-creation-onetime-job";
	
	public static final String DIST_USER_OPEN_CLOSE_ONETIME_JOB_NAME = "distribution-user-open-close-onetime-job";

	//create timeZone based job if it doesn't exist
	public void createTimeZoneBasedDailyJob(String timeZone);
	
	/**
	 * Creates the daily job for each time zone rather than for one given zone.
	 */
	public void createTimeZoneBasedDailyJobs();
	
	public void createInstanceLevelTZBasedJobs();
	
	//create timeZone based job if there is no DistributionJob created for that timeZone
	public void createInstanceTimeZoneBasedJob(String timeZone,String jobName, Long companyId);
	
	//if there is no createFormReminderJobs, create
	public void createFormReminderJobs();
	
	/**
	 * Schedules a single run that creates workflow entries for a distribution on behalf of the
	 * given user.
	 */
	public void workflowEntryCreationOneTimeJob(Long companyId, Long distId, Long userId);
	
	/**
	 * Schedules a single run that reopens a distribution's users until openTill.
	 */
	public void openDistributionUsersOneTimeJob(Long companyId, Long distId, Date openTill, String accountId);
	
	public void closeDistributionUsersOneTimeJob(Long companyId, Long distId, String accountId);
	
	public void addDistributionInstanceJobFromOnInstall(Long companyId, String timeZone);
	
	
}
