/*
 * Contract for creating the daily status update jobs per time zone, queuing one-time Jira issue
 * and conf status update jobs for a company, and adding a company's triggers by cloud id. The
 * constants hold the job names.
 */
package com.lantetia.apps.service.scheduler;

public interface OkrSchedulerService {

	String JOB_NAME = "okr-status-update-job";
	
	String ONETIME_JIRA_ISSUE_UPDATE_JOB_NAME = "okr-jira-issue-update-onetime-job";
	String ONETIME_OKR_CONF_STATUS_UPDATE_JOB_NAME = "okr-conf-status-update-onetime-job";
	String ONETIME_OKR_CONCAT_UPDATE_JOB_NAME = "okr-concat-update-onetime-job";

	void createTimeZoneBasedDailyJobs();
	
	void okrJiraIsseUpdateOneTimeJob(Long companyId);
	
	void createTimeZoneBasedJob(String jobName, Long companyId);
	
	void okrConfStatusUpdateOneTimeJob(Long companyId, Boolean isRangeChange);
	
	void addTriggers(Long companyId, String cloudId);
}
