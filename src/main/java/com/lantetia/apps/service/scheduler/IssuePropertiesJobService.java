/*
 * Contract for a one-time issue properties update job, per company and job name.
 */
package com.lantetia.apps.service.scheduler;

public interface IssuePropertiesJobService {
	void issuePropertiesUpdateOneTimeJob(Long companyId, String jobName);
}
