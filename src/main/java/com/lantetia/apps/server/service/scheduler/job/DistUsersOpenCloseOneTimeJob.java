/*
 * Opens or closes a distribution's users in one run, chosen by the isClose flag in the job
 * parameters. Closing needs only the distribution and account ids, while opening also takes an end
 * date. The handler arrives through the constructor. Any exception from reading the parameters or
 * from the handler is logged and returned as a failed response.
 */
package com.lantetia.apps.server.service.scheduler.job;

import com.lantetia.apps.server.service.scheduler.impl.BaseAppJobRunner;
import com.lantetia.apps.service.scheduler.job.DistributionJobHandler;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistUsersOpenCloseOneTimeJob extends BaseAppJobRunner {

    private static final Logger logger = LoggerFactory.getLogger(DistUsersOpenCloseOneTimeJob.class);

    //Input parameters
    public static final String IS_CLOSE = "isClose";
    public static final String ACCOUNT_ID = "accountId";
    public static final String DIST_ID = "distId";
    public static final String OPEN_TILL = "openTill";

    private final DistributionJobHandler handler;

    /**
     * Constructor injection lets the handler field stay final, set once when the bean is built.
     */
    @Inject
    public DistUsersOpenCloseOneTimeJob (final DistributionJobHandler jobHandler) {
        this.handler = jobHandler;
    }

    @Override
    public JobRunnerResponse processJob(JobRunnerRequest request) {
        try {
            Map<String, Serializable> dataMap = request.getJobConfig().getParameters();
            Long distId = (Long) dataMap.get(DIST_ID);
            String accountId = (String) dataMap.get(ACCOUNT_ID);
            // The flag is unboxed to a primitive, so a missing flag throws NullPointerException,
            // which the catch below turns into a failed response.
            boolean isClose = (boolean) dataMap.get(IS_CLOSE);

            if(isClose) {
                handler.closeDistributionUsers(null, distId, accountId);
            } else {
                // Read only on the open path; a missing value passes null as the end date.
                Date openTill = (Date) dataMap.get(OPEN_TILL);
                handler.openDistributionUsers(null, distId, accountId, openTill);
            }

        } catch (Exception e) {
            logger.error("Exception in DistUsersOpenCloseOneTimeJob", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success("Job ran successfully");
    }

    public static JobRunnerKey getJobRunnerKey() {
        CommonUtils commonUtils = BeanCreator.getBean(CommonUtils.class);
        // The key is the plugin key, a colon and this class's full name.
        return JobRunnerKey.of(commonUtils.getPluginKey() + ":" + DistUsersOpenCloseOneTimeJob.class.getName());
    }
}
