/*
 * Looks up, per company, the disabled participants of an event for the given participant types.
 */
package com.lantetia.apps.service.notification;

import com.lantetia.apps.persistence.entity.notification.EventParticipant;

import java.util.List;

public interface EventParticipantService {

    List<EventParticipant> findDisabledByEventAndType(Long companyId, Long event, List<Integer> participantTypes);
}
