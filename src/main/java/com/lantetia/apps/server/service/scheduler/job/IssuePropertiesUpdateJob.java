/*
 * Scheduler job runner that reads a user account id from its job parameters and passes it to
 * IssuePropertiesEventHandler, then reports success. Its runner key is the plugin key joined to
 * this class's name.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.event.handler.IssuePropertiesEventHandler;
import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class IssuePropertiesUpdateJob extends BaseAppJobRunner {

    @Inject
    IssuePropertiesEventHandler issuePropertiesEventHandler;

    /**
     * Whoever schedules this job must store the account id under this key, as a String.
     */
    public static final String LOGGED_IN_USER_ACCOUNT_ID = "loggedInUserAccountId";

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        // A missing parameter arrives as null and is passed on unchanged. A value that is not a
        // String makes this cast throw ClassCastException.
        String loggedInUserAccountId = (String) request.getJobConfig().getParameters().get(LOGGED_IN_USER_ACCOUNT_ID);
        issuePropertiesEventHandler.runIssuePropertiesUpdateJob(null, loggedInUserAccountId);
        return JobRunnerResponse.success("Job ran successfully");
    }

    /**
     * Being static, this method cannot use injection, so it fetches CommonUtils through
     * BeanCreator. The key has the form "pluginKey:fully.qualified.ClassName".
     */
    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + IssuePropertiesUpdateJob.class.getName());
    }

}
