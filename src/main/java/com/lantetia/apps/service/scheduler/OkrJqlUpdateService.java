/*
 * Contract for scheduling jobs per time zone or per cloud id, and for adding a company's jobs on
 * install.
 */
package com.lantetia.apps.service.scheduler;

public interface OkrJqlUpdateService {
	void createTimeZoneBasedJobs();
	
	void createTimeZoneBasedJob(String timeZone, String jobName, Long companyId);
	
	void createJiraIsueJob(String jobName, String cloudId, Long companyId);
	
	void addJobsFromOnInstall(Long companyId, String cloudId);
}
