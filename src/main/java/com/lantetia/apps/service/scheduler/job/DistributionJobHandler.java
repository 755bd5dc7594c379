/*
 * Opens and closes the workflows of distribution users. distUserCloseJob sweeps the users of every
 * company stored under zones related to tz and closes, as "SYSTEM", each one whose openTill has
 * passed. closeDistributionUsers and openDistributionUsers act on all users of one distribution on
 * behalf of a given account.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistributionJobHandler {
	
	public static final Logger logger = LoggerFactory.getLogger(DistributionJobHandler.class);
	
	@Inject
	DistributionUserService distUserService;
	
	public void distUserCloseJob(TimeZone tz) {

		Set<String> relatedTimeZones = DateFormatter.getRelatedTimeZones(tz);
		
		// Users are matched by the related zone set rather than by company, so one call can span
		// many companies.
		List<DistributionUser> distUsers = distUserService.findAllDistUsersByTz(relatedTimeZones);
		
		if (CollectionUtils.isNotEmpty(distUsers)) {
			for (DistributionUser distUser : distUsers) {
				
				// The stored openTill is converted in tz, as in the instance-level job.
				Date openTill = DateFormatter.getToDate(distUser.getOpenTill(), tz);
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(tz);
				Date currDate = new Date();
				cal.setTime(currDate);
				
				// Holds the same instant as currDate, because setting a zone on a Calendar does
				// not shift the Date it returns.
				Date currTime = cal.getTime();
				
				if (openTill.before(currTime)) {
					// The company id comes from each user, since the users in this list can belong
					// to different companies.
					distUserService.closeDistributionUserWF(distUser.getCompanyId(), distUser.getId(), distUser.getWorkflowEntryId(),"SYSTEM");
				}
			}
		}
	}
	
	public void closeDistributionUsers(Long companyId, Long distId, String accountId) {
		
		DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
		distributionUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		// Same lookup and config as closeDistribution in the instance-level handler. An empty or
		// null result closes nothing.
		List<DistributionUser> distUsers = distUserService.findByDistributionId(companyId, distId, distributionUserConverterConfig);
		
		if (CollectionUtils.isNotEmpty(distUsers)) {
			for (DistributionUser du : distUsers) {
				// The given accountId is passed to every close, unlike the scheduled sweep, which
				// uses "SYSTEM".
				distUserService.closeDistributionUserWF(companyId, du.getId(), du.getWorkflowEntryId(), accountId);
			}
		}
	}

	public void openDistributionUsers(Long companyId, Long distId, String accountId, Date openTill) {
		DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
		distributionUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		List<DistributionUser> distUsers = distUserService.findByDistributionId(companyId, distId, distributionUserConverterConfig);
		if (CollectionUtils.isNotEmpty(distUsers)) {
			for (DistributionUser du : distUsers) {
				// Every user of the distribution is reopened with the same openTill.
				distUserService.openDistributionUserWF(companyId, du.getId(), du.getWorkflowEntryId(), accountId, openTill);
			}
		}
	}
}
