/*
 * Sends reminder mails for due distribution reminders, for every company whose time zone is
 * related to tz. sendFormReminder finds those companies and computes today's midnight. It then
 * loads each company's reminders due by then, mails the pending users of active, non-deleted
 * distributions, and marks every loaded reminder as sent. sendReminderMails picks the recipients
 * from the workflow name: one-on-one review, self-and-manager parallel review, or the assigned-to
 * user for anything else. Each per-user sender catches and logs its own exceptions, so one failing
 * mail does not stop the rest.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.DateFormatter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormReminderJobHandler {

	public static final Logger logger = LoggerFactory.getLogger(FormReminderJobHandler.class);

	@Inject
	SettingService settingService;

	@Inject
	DistributionService distService;

	@Inject
	DistributionUserService distUserService;

	@Inject
	WorkflowService workflowService;

	@Inject
	UserService userService;

	@Inject
	ResponseService responseService;

	/**
	 * When called through the Spring proxy, the whole sweep over all companies runs in one
	 * transaction. An exception that escapes, for example from updateReminder, ends the loop.
	 */
	@Transactional
	public void sendFormReminder(TimeZone tz) {

		Set<String> timeZones = DateFormatter.getRelatedTimeZones(tz);
		
		Set<Long> companyIds = settingService.findAllCompaniesByTimeZone(timeZones);
		// An empty company set does nothing, not even the date computation.
		if (!companyIds.isEmpty()) {
			LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
			// Same conversion as the instance-level handler: today's date in tz, at 00:00 in the
			// server's default zone.
			Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
			
			for (Long companyId : companyIds) {
				DistributionReminderConverterConfig distributionReminderConverterConfig = new DistributionReminderConverterConfig();
				DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
				distributionConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
				// A new config is built for each company. The nesting asks for each reminder's
				// distribution together with its workflow, which sendReminderMails reads through
				// getWorkflow.
				distributionReminderConverterConfig.setDistributionConverterConfig(distributionConverterConfig);
				
				List<DistributionReminder> reminders = distService.getExpiredReminders(companyId,DateFormatter.getToDate(currentDate),distributionReminderConverterConfig);
				for (DistributionReminder distRem : reminders) {
					Distribution distribution = distRem.getDistribution();
					// Mail goes out only for distributions that are not deleted and are active.
					if (!distribution.isDeleted() && DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus().equals(distribution.getStatus())) {
						sendReminderMails(companyId,distribution);
					}
					// The reminder is marked sent even when no mail went out. A reminder on a
					// closed or deleted distribution is therefore used up and not tried again.
					distRem.setReminderSent(Boolean.TRUE);
					distService.updateReminder(companyId,distRem);
				}
			}
			
			
		}
	}

	private void sendReminderMails(Long companyId, Distribution distribution) {

		List<DistributionUser> resultList = distUserService.getPendingDistUsers(companyId,distribution.getId());

		Workflow wf = distribution.getWorkflow();

		// A null workflow, or any other name, falls through to the assigned-to-user branch.
		if (wf != null && WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey().equals(wf.getName())) {
			for (DistributionUser distUser : resultList) {
				sendOneOnOneWfReminderMails(companyId, distUser, distribution);
			}
		} else if (wf != null && WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey().equals(wf.getName())) {
			for (DistributionUser distUser : resultList) {
				sendParallelWfReminderMails(companyId, distUser, distribution);
			}
		} else {
			for (DistributionUser distUser : resultList) {
				sendAssignedToUserMails(companyId, distUser, distribution);
			}
		}
	}

	private void sendAssignedToUserMails(Long companyId, DistributionUser distUser, Distribution distribution) {
		try {
			// Here closed must be exactly Boolean.FALSE, so a null closed flag sends nothing. The
			// two workflow senders below test !TRUE, so there a null flag counts as open.
			if (!distUser.isDeleted() && Boolean.FALSE.equals(distUser.isClosed()) ) {
				User user = distUser.getAssignedToUser();
				responseService.sendFormReminder(distUser,distribution,companyId,user);
			}
		} catch (Exception e) {
			logger.error("error in sendAssignedToUserMails mail for distribution user {}", distUser.getId());
			logger.error("Exception sendAssignedToUserMails ", e);
		}
	}

	private void sendOneOnOneWfReminderMails(Long companyId, DistributionUser distUser, Distribution distribution) {
		try {
			if ( !distUser.isDeleted() && !Boolean.TRUE.equals(distUser.isClosed()) ) {
				// The HashSet drops a duplicate recipient, so when the user and reviewer are
				// equal, only one mail is sent.
				Set<User> toUsers = new HashSet<>();
				if (DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus().equals(distUser.getStatus())
						) {
					// In these in-progress or awaiting-sign-off statuses, both the user and the
					// reviewer are reminded.
					toUsers.add(distUser.getUser());
					toUsers.add(distUser.getReviewer());
				}else if ( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus().equals(distUser.getStatus()) ) {
					// After the reviewer signs off, only the user is still pending.
					toUsers.add(distUser.getUser());
				} else if ( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus().equals(distUser.getStatus()) ||
						DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus().equals(distUser.getStatus()) ) {
					// After the about sign-off or in the objective-import status, only the
					// reviewer is reminded.
					toUsers.add(distUser.getReviewer());
				}
				// Any status outside the three groups leaves toUsers empty, so no mail is sent.
				toUsers.stream().forEach(toUser -> responseService.sendFormReminder(distUser,distribution,companyId,toUser));
			}
		} catch (Exception e) {
			logger.error("error in sendOneOnOneWfReminderMails mail for distribution user {}", distUser.getId());
			logger.error("Exception sendOneOnOneWfReminderMails", e);
		}
	}

	private void sendParallelWfReminderMails(Long companyId, DistributionUser distUser, Distribution distribution) {
		try {
			if ( !distUser.isDeleted() && !Boolean.TRUE.equals(distUser.isClosed()) ) {
				Set<User> toUsers = new HashSet<>();
				// Compared with one-on-one, only these early statuses remind both parties. The
				// submitted and awaiting-sign-off statuses are split between the branches below.
				if (DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus().equals(distUser.getStatus())
						|| DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus().equals(distUser.getStatus())
						) {
					toUsers.add(distUser.getUser());
					toUsers.add(distUser.getReviewer());
				}else if ( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus().equals(distUser.getStatus()) ||
						   DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus().equals(distUser.getStatus()) ) {
					// After the reviewer submits, or while sign-off is awaited, only the user is
					// reminded.
					toUsers.add(distUser.getUser());
				} else if ( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus().equals(distUser.getStatus()) ||
						 	DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus().equals(distUser.getStatus()) ||
						 	DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus().equals(distUser.getStatus()) ) {
					// After the about submission, the about sign-off or the objective import, only
					// the reviewer is reminded.
					toUsers.add(distUser.getReviewer());
				} else {
					// Unlike one-on-one, an unmatched status still sends a mail, to the
					// assigned-to user.
					toUsers.add(distUser.getAssignedToUser());
				}
				
				toUsers.stream().forEach(toUser -> responseService.sendFormReminder(distUser,distribution,companyId,toUser));
			}
		} catch (Exception e) {
			// The user id is logged on its own line before the exception, then processing
			// continues with the next user.
			logger.error("error in sendParallelWfReminderMails mail for distribution user {}", distUser.getId());
			logger.error("Exception sendParallelWfReminderMails", e);
		}
	}
	
	
}
