package com.lantetia.apps.persistence.dao.notification;

import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.List;

/**
 * Contains functions related to Event template related data.
 * @param <T>
 */
public interface EventTemplateDao<T extends EventTemplate> {

    /**
     * fetches list of all templates for a certain event.
     * @param companyId
     * @param eventId
     * @param participants List of participant type IDs
     * @param eventType
     * @return List of all templates that belong to provided eventId
     */
    List<T> findByEventIdAndParticipantTypes(final Long companyId, final Long eventId, final List<Integer> participants, final Integer eventType);

    /**
     * Unlike findByEventIdAndParticipantTypes, this takes no company ID, so the query spans every
     * company.
     */
    List<EventTemplate> findAll();

    /**
     * Returns the base EventTemplate type, not the generic T.
     */
    EventTemplate update(EventTemplateVo eventTemplateVo);
}
