/*
 * Scheduled work for one company in one time zone: it closes active distributions whose due date
 * has passed, activates scheduled distributions whose start day has come, and builds workflow
 * entries for a distribution's users. runDistributionCloseJob loads every active distribution and
 * hands each one to closeDistribution. That method closes the distribution users' workflows first,
 * then marks the distribution closed and publishes an activity event. distributeScheduledDistJob
 * moves scheduled distributions to active, which makes them candidates for the close job on later
 * runs.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class DistributionInstanceLevelJobHandler {
	
	public static final Logger logger = LoggerFactory.getLogger(DistributionInstanceLevelJobHandler.class);

	@Inject
	SettingService settingService;
	
	@Inject
	DistributionService distService;
	
	@Inject
	DistributionUserService distUserService;
	
	@Inject
	FormService formService;
	
	@Inject
	UserService userService;
	
    @Inject
    ApplicationEventPublisher eventPublisher;
	
	public void runDistributionCloseJob(TimeZone tz, Long companyId) {
		
		// Computed once, before the loop, so every distribution in this run is compared against
		// the same instant.
		Date currTime = DateFormatter.getFromDate(new Date(), tz);
		
		DistributionFilter filter = new DistributionFilter();
		try {
			List<Integer> status = new ArrayList<>();
			status.add(DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus().intValue());
			// Only active distributions are fetched. Page 0 with size Integer.MAX_VALUE makes the
			// single page hold every match.
			filter.setStatusIds(status);
			
			// populate for all
			Page<Distribution> distributions = distService.findAll(companyId, PageRequest.of(0, Integer.MAX_VALUE), filter);
			
			logger.info("Distribution instance level job started");
			
			for(Distribution distribution:distributions.getContent()) {
				
				closeDistribution(companyId, distribution, currTime, tz);
			}
			
			logger.info("Distribution instance level job ended");
		} catch (ParseException e) {
			// A ParseException ends the whole run and is only logged. Errors for single
			// distributions are caught inside closeDistribution instead, so one bad distribution
			// does not stop the loop.
			logger.error("error in distribution instance level job handler while closing distibution", e);
		}
		
	}
	
	private void closeDistribution(Long companyId, Distribution distribution, Date currTime, TimeZone tz) {
		
		try {
			// openTill takes precedence over endDate. When both are null, the distribution is
			// never closed here.
			Date dueDate = distribution.getOpenTill() != null ? distribution.getOpenTill() : distribution.getEndDate(); 
			if (dueDate != null) {
				Date openTill = DateFormatter.getToDate(dueDate, tz);
				// Status is checked again because the loaded entity may differ from the filter.
				// Closing happens only when the converted due time is strictly before currTime.
				if (DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus().equals(distribution.getStatus()) && openTill.before(currTime)) {
					DistributionUserConverterConfig config = new DistributionUserConverterConfig();
					config.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
					List<DistributionUser> distributionUsers = distUserService.findByDistributionId(companyId, distribution.getId(), config);
					
					// Closing the distribution users before closing the distribution
					if(CollectionUtils.isNotEmpty(distributionUsers)) {
						for(DistributionUser du: distributionUsers) {
							// Users are closed under the fixed account "SYSTEM" because no caller
							// account exists in a scheduled run.
							distUserService.closeDistributionUserWF(companyId, du.getId(), du.getWorkflowEntryId(),"SYSTEM");
						}
					}
					
					// Runs only after every user close succeeds. If any close throws, the catch
					// below skips both the status change and the activity event.
					distService.updateDistributionStatus(companyId, distribution.getId(), DistributionStatusEnum.DISTRIBUTION_CLOSE.getStatus());
					createActivity(companyId, distribution.getId(), EntityTypeEnum.DISTRIBUTION, ActivityTypeEnum.DISTRIBUTION_CLOSE);
				}
			}
		} catch (Exception e) {
			// The error is swallowed so the caller's loop moves on to the next distribution.
			logger.error("Error while closing distribution", e);
		}
	}
	
	private void createActivity(Long companyId, Long entityId, EntityTypeEnum entityType, ActivityTypeEnum activity) {
		
		// The two null arguments are left unset, so the event carries only the company, entity id,
		// entity type code and activity type code.
		ActivityVo activityVo = new ActivityVo(companyId, null, entityId, entityType.getType(), null, activity.getType());
		ActivityEvent event = new ActivityEvent(activityVo);
		eventPublisher.publishEvent(event);
	}
	
	public void distributeScheduledDistJob(TimeZone tz, Long companyId) {

		// Takes today's calendar date as seen in tz and turns it into midnight in the server's
		// default zone. For example, if tz is already on the next day, currentDate is that next
		// day at 00:00 server time.
		LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
		Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		logger.debug("current date = {}", currentDate);
		// A null result is treated as an empty list in the loop below.
		List<Distribution> distributions = distService.getPastDatedDistributions(companyId, DistributionStatusEnum.DISTRIBUTION_SCHEDULE.getStatus(), currentDate);
		for (Distribution distribution : Optional.ofNullable(distributions).orElse(Collections.emptyList())) {
			// Each distribution is loaded again by id and skipped if it is no longer found.
			Optional<Distribution> dist = distService.findById(companyId, distribution.getId(), true);
			if (dist.isPresent()) {
				Distribution distUpdate = dist.get();
				// The start date becomes today's midnight, whatever start was originally
				// scheduled.
				distUpdate.setStartDate(currentDate);
				// A null auto-close flag counts as false. When it is true, the end date of the
				// listed entity becomes openTill, which runDistributionCloseJob later checks
				// before endDate.
				if((distUpdate.getIsAutoClose() != null) && (distUpdate.getIsAutoClose())) {
					distUpdate.setOpenTill(distribution.getEndDate());
				}
				if (distUpdate.getId() != null) {
					distUpdate.setModifiedBy(distUpdate.getCreatedBy());
				}
				// Switching to active lets runDistributionCloseJob pick this distribution up in
				// later runs.
				distUpdate.setStatus(DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus());
				distService.updateDistribution(companyId, distUpdate);
			}
		}
	}

	/**
	 * Expects both the distribution and the user to exist, because Optional.get throws
	 * NoSuchElementException when either is empty.
	 */
	public void createWorkflowEntries(Long companyId, Long distId, Long userId) {
		Optional<Distribution> distOptional = distService.findById(companyId, distId, true);
		Optional<User> userOptional = userService.findById(companyId, userId);
		UserVo userVo = UserVo.populate(userOptional.get());
		List<DistributionUser> dUsers = distOptional.get().getDistributionUsers();
		distService.createWorkflowEntries(dUsers,distOptional.get(),userVo);
		
	}

}
