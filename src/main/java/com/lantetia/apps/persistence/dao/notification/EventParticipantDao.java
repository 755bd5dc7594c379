package com.lantetia.apps.persistence.dao.notification;

import com.lantetia.apps.persistence.entity.notification.EventParticipant;

import java.util.List;

/**
 * Contains functions related to event participant's related data.
 * @param <T>
 */
public interface EventParticipantDao<T extends EventParticipant> {

    /**
     * Fetches list of all disabled participants for provided participant type under a certain event.
     * @param companyId
     * @param eventId
     * @param participants List of participant type IDs
     * @return List of all disabled participants
     */
    List<T> findDisabledByEventIdAndParticipantTypes(Long companyId, Long eventId, List<Integer> participants);
}
