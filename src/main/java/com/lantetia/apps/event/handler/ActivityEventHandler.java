/*
 * Spring component that listens for ActivityEvent publications and stores each one through
 * ActivityService, under the company carried on the event's activity source.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.service.activity.ActivityService;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ActivityEventHandler {

	private final ActivityService activityService;

	@Inject
	public ActivityEventHandler(ActivityService activityService) {
		this.activityService = activityService;
	}

	/**
	 * 
	 * This event will get registered as soon as ActivityEvent is triggered
	 * 
	 * @param event
	 */
	@EventListener(ActivityEvent.class)
	public void createActivityListener(ActivityEvent event) {
		// The company id and the record both come from the same activity source, so the activity
		// is created under the company it belongs to.
		activityService.create(event.getActivitySource().getCompanyId(), event.getActivitySource());
	}
}
