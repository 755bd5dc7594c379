/*
 * Runs a user data sync, optionally limited to groups named in one string parameter that is split
 * into a list.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.DataSyncJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.StringSplitter;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserDataSyncJob extends BaseAppJobRunner {

    @Inject
    DataSyncJobHandler dataSyncJobHandler;

    /**
     * Parameter key holding the groups as a single string, to be split by StringSplitter.
     */
    public static final String GROUP_LIST = "groupList";

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {

        String groupString = (String) request.getJobConfig().getParameters().get(GROUP_LIST);
        // A null, empty or whitespace-only string such as "   " becomes null rather than an empty
        // list, so the handler receives null in those cases.
        List<String> groups = StringUtils.isNotBlank(groupString) ? StringSplitter.splitToList(groupString) : null;

        // The first handler argument is always null. The run is reported as a success whenever the
        // handler returns without throwing.
        dataSyncJobHandler.runUserDataSync(null, groups);
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + UserDataSyncJob.class.getName());
    }
}
