/*
 * Reacts to team deletion by removing that team's sharing from feedback. The listener unwraps the
 * event's TeamEventSource and passes its company id and team id to
 * FeedbackService.removeTeamSharing.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.TeamDeleteEvent;
import com.lantetia.apps.event.TeamEventSource;
import com.lantetia.apps.service.FeedbackService;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/*
 * Handler for removing team sharing from Feedback when a Team is deleted
 */
@Component
public class FeedbackTeamDeleteHandler {

    private final FeedbackService feedbackService;

    @Inject
    public FeedbackTeamDeleteHandler(FeedbackService feedbackService) {
        this.feedbackService = feedbackService;
    }

    @EventListener(TeamDeleteEvent.class)
    public void deleteTeamListener(TeamDeleteEvent event) {
        removeFeebackTeamSharing(event.getTeamEventSource());
    }

    private void removeFeebackTeamSharing(TeamEventSource eventSource) {
        final Long companyId = eventSource.getCompanyId();
        final Long teamId = eventSource.getTeamId();

        feedbackService.removeTeamSharing(companyId, teamId);
    }
}
