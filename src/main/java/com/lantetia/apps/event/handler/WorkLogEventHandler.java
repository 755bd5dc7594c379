package com.lantetia.apps.event.handler;

import com.lantetia.apps.service.worklog.WorkLogService;
import com.lantetia.apps.vo.jira.worklogevents.WorkLogCreatedEvent;
import com.lantetia.apps.vo.jira.worklogevents.WorkLogDeletedEvent;
import com.lantetia.apps.vo.jira.worklogevents.WorkLogUpdatedEvent;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class WorkLogEventHandler {
	private final WorkLogService workLogService;

	@Inject
	public WorkLogEventHandler(WorkLogService workLogService) {
		this.workLogService = workLogService;
	}

	/**
	 * 
	 * This event will get registered as soon as WorkLogCreatedEvent is triggered
	 * 
	 * @param createdEvent
	 */
	@EventListener(WorkLogCreatedEvent.class)
	public void createEventListener(WorkLogCreatedEvent createdEvent) {
		// The work log is stored under its own company id; a null work log fails here.
		workLogService.create(createdEvent.getWorkLog().getCompanyId(), createdEvent.getWorkLog());
	}

	/**
	 * 
	 * This event will get registered as soon as WorkLogUpdatedEvent is triggered
	 * 
	 * @param updatedEvent
	 */
	@EventListener(WorkLogUpdatedEvent.class)
	public void updateEventListener(WorkLogUpdatedEvent updatedEvent) {
		workLogService.update(updatedEvent.getWorkLog().getCompanyId(), updatedEvent.getWorkLog());
	}

	/**
	 * 
	 * This event will get registered as soon as WorkLogDeletedEvent is triggered
	 * 
	 * @param deletedEvent
	 */
	@EventListener(WorkLogDeletedEvent.class)
	public void updateEventListener(WorkLogDeletedEvent deletedEvent) {
		// This handles deletion even though it shares the update method name; Java resolves it by
		// the parameter type.
		workLogService.delete(deletedEvent.getWorkLog().getCompanyId(), deletedEvent.getWorkLog());
	}
}
