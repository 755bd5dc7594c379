/*
 * When a team is deleted, this handler removes that team's objective sharing for the team's
 * company. The listener opens a history revision context on the current thread, delegates to
 * ObjectiveService using the company and team ids from the event source, and always clears the
 * context afterwards.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.TeamDeleteEvent;
import com.lantetia.apps.event.TeamEventSource;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.util.history.HistoryRevisionContext;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * It removes the sharing of objectives with a particular deleted team.
 * Threadlocal is used for history tracking.
 *
 */
@Component
public class ObjectiveTeamDeleteHandler {

    private static Logger logger = LoggerFactory.getLogger(ObjectiveTeamDeleteHandler.class);

    private final ObjectiveService objectiveService;

    @Inject
    public ObjectiveTeamDeleteHandler(ObjectiveService objectiveService) {
        this.objectiveService = objectiveService;
    }

    @EventListener(TeamDeleteEvent.class)
    public void deleteTeamListener(TeamDeleteEvent event) {
        // The context is set before the service call so the removal runs inside it. Clearing it in
        // finally keeps it from staying on a reused thread, even when the removal throws.
        HistoryRevisionContext.setHistoryRevThreadLocalContext();
        try {
            removeObjectiveTeamSharing(event.getTeamEventSource());
        } catch (Exception e) {
            logger.error("Exception in TeamDeleteEvent", e);
        } finally {
            HistoryRevisionContext.removeHistoryRevThreadLocalContext();
        }
    }

    private void removeObjectiveTeamSharing(TeamEventSource eventSource){
        Long companyId = eventSource.getCompanyId();
        Long teamId = eventSource.getTeamId();
        objectiveService.removeTeamSharing(companyId, teamId);
    }
}
