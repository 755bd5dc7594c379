/*
 * Copies Jira worklog create, update and delete events into the app's worklog service. The bean
 * registers with Jira's event publisher on setup and unregisters on destroy. Each handler looks up
 * the author by passing the worklog's author key to findByAccountId, then picks a date pattern. It
 * builds a WorkLogVo with getWorkLog and hands it to create, update or delete. Every handler
 * catches Throwable and logs it, so no failure reaches the publisher.
 */
package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.worklog.WorkLogService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.jira.WorkLogVo;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.worklog.WorklogCreatedEvent;
import com.atlassian.jira.event.worklog.WorklogDeletedEvent;
import com.atlassian.jira.event.worklog.WorklogUpdatedEvent;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class WorkLogEventListener implements InitializingBean, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(WorkLogEventListener.class);

    private final EventPublisher eventPublisher;
    private final WorkLogService workLogService;
    private final UserService userService;

    @Inject
    public WorkLogEventListener(@ComponentImport EventPublisher eventPublisher,
    		WorkLogService workLogService, UserService userService) {
        this.eventPublisher = eventPublisher;
        this.workLogService = workLogService;
        this.userService = userService;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @EventListener
    public void workLogCreatedListener(WorklogCreatedEvent event) {
    	try {
    		if (event.getWorklog() != null) {
        		Worklog worklog = event.getWorklog();
        		
        		// If no user is found, getWorkLog fails at user.getTimeZone(); the Throwable
        		// handler logs that and no worklog is created.
        		User user = userService.findByAccountId(null, worklog.getAuthorKey());
        		// The pattern comes from the DATE_TIME_FORMAT setting, with "d/MMM/yy" passed
        		// alongside the key.
        		String pattern = DateFormatter.getSetting(null, SettingsEnum.DATE_TIME_FORMAT.getSetting(), "d/MMM/yy");
        		
        		WorkLogVo workLogVo = getWorkLog(worklog, user, pattern);
        		
        		workLogService.create(null, workLogVo);
        	}
    	} catch (Throwable e) {
    		logger.error("Exception in worklog created listener", e);
    	}
    	
    }

    @EventListener
    public void workLogUpdatedListener(WorklogUpdatedEvent event) {
    	try {
    		if (event.getWorklog() != null) {
        		Worklog worklog = event.getWorklog();
        		
        		User user = userService.findByAccountId(null, worklog.getAuthorKey());
        		// The update path always uses this fixed pattern rather than the configured one. Z
        		// renders the zone offset, giving text such as "...T09:30:00.000+0100", while
        		// create and delete follow the setting.
        		String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        		
        		WorkLogVo workLogVo = getWorkLog(worklog, user, pattern);
        		
        		workLogService.update(null, workLogVo);
        	}
    	} catch (Throwable e) {
    		logger.error("Exception in worklog updated listener", e);
    	}
    }

    @EventListener
    public void workLogDeletedListener(WorklogDeletedEvent event) {
    	try {
    		// Unlike the create and update handlers, this one does not check for a null worklog; a
    		// null value throws on the next line and is logged.
    		Worklog worklog = event.getWorklog();

    		User user = userService.findByAccountId(null, worklog.getAuthorKey());
    		String pattern = DateFormatter.getSetting(null, SettingsEnum.DATE_TIME_FORMAT.getSetting(), "d/MMM/yy");
    		
    		WorkLogVo workLogVo = getWorkLog(worklog, user, pattern);
    		
    		// delete takes only the VO, with no leading null argument as create and update have.
    		workLogService.delete(workLogVo);
    	} catch (Throwable e) {
    		logger.error("Exception in worklog deleted listener", e);
    	}
    }

	/**
	 * started and created are text formatted with the given pattern in the author's time zone,
	 * while dateStarted keeps the raw start Date. companyId is always set to null here.
	 */
	private WorkLogVo getWorkLog(Worklog worklog, User user, String pattern) {
		WorkLogVo workLogVo = new WorkLogVo();
		workLogVo.setWorkLogAuthor(worklog.getAuthorKey());
		workLogVo.setComment(worklog.getComment());
		workLogVo.setCompanyId(null);
		workLogVo.setStarted(DateFormatter.formatDate(worklog.getStartDate(), pattern, user.getTimeZone()));
		workLogVo.setDateStarted(worklog.getStartDate());
		workLogVo.setIssueId(worklog.getIssue().getId());
		workLogVo.setTimeSpentSeconds(worklog.getTimeSpent());
		workLogVo.setWorkLogId(worklog.getId());
		workLogVo.setWorkLogUpdateAuthor(worklog.getUpdateAuthorKey());
		workLogVo.setCreated(DateFormatter.formatDate(worklog.getCreated(), pattern, user.getTimeZone()));
		
		return workLogVo;
	}
}
