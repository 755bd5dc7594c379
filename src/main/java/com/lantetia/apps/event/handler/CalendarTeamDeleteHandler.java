/*
 * Spring component that handles a TeamDeleteEvent by removing the deleted team from calendar
 * sharing. The listener unpacks the event's TeamEventSource into a company id and a team id and
 * passes both to CalendarService.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.TeamDeleteEvent;
import com.lantetia.apps.event.TeamEventSource;
import com.lantetia.apps.service.calendar.CalendarService;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class CalendarTeamDeleteHandler {
	
	private final CalendarService calendarService;
	
	@Inject
	public CalendarTeamDeleteHandler(CalendarService calendarService) {
		this.calendarService = calendarService;
	}
	
	@EventListener(TeamDeleteEvent.class)
	public void deleteTeamListener(TeamDeleteEvent event) {
		removeCalendarTeamSharing(event.getTeamEventSource());		
	}
	
	/**
	 * The deletion is keyed by both company id and team id, taken as they are from the event
	 * source.
	 */
	private void removeCalendarTeamSharing(TeamEventSource teamEventSource) {
		Long companyId = teamEventSource.getCompanyId();
		Long teamId = teamEventSource.getTeamId();
		calendarService.deleteSharingTeam(companyId, teamId);
	}

}
