/*
 * Answers scheduler-status queries for the app and builds plugin-scoped job names. isJobRunning
 * checks that a job is stored and runnable, meaning its runner is registered and its parameters
 * can be read back. It does not check whether the job is executing at that moment, and any lookup
 * error yields false.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * Job Service implementation
 *
 */
@Component
public class JobServiceImpl implements JobService {

	private static Logger logger = LoggerFactory.getLogger(JobServiceImpl.class);
	
	private final SchedulerService schedulerService;
	
	private final CommonUtils commonUtils;
	
	@Inject
	public JobServiceImpl(@ComponentImport SchedulerService schedulerService, final CommonUtils commonUtils) {
		super();
		this.schedulerService = schedulerService;
		this.commonUtils = commonUtils;
	}

	@Override
	public boolean isJobRunning(String jobName, String groupName) {
		
		// jobName is used as the complete job id, such as one built by getJobName.
		JobId jobId = JobId.of(jobName);
        JobDetails jobDetails;
        boolean jobRunning = false;
        try {
	        jobDetails = schedulerService.getJobDetails(jobId);
	        // A job with no stored details, or one whose runner is not registered, reports false.
	        if(jobDetails !=null &&  jobDetails.isRunnable()) {
	        	jobRunning = true;
            }
        } catch (Exception e) {
        	// Errors are logged and the false default is returned.
        	logger.error("Exception in isJobRunning",e);
        }
        
        return jobRunning;
	}

	@Override
    public String getJobName(Long companyId, String name) {    	    	
        // Example: the name "sync" gives "<pluginKey>-sync", the same key-dash-name pattern the
        // schedulers use for job ids.
        return commonUtils.getPluginKey() + "-" + name;
    }

}
