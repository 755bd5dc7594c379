/*
 * Reads the event participants whose configuration row is disabled, for one event and a set of
 * participant types, in a single joined Active Objects query. TransformUtils converts the
 * resulting entities into EventParticipant objects.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.persistence.dao.notification.EventParticipantDao;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantConfigEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link EventParticipantDao}.
 *
 */
@Component
public class EventParticipantDaoImpl implements EventParticipantDao<EventParticipant> {

    private final ActiveObjects ao;

    /**
     * Sole constructor.
     *
     * @param ao
     *            ActiveObjects
     */
    @Inject
    public EventParticipantDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<EventParticipant> findDisabledByEventIdAndParticipantTypes(
            Long companyId,
            Long eventId,
            List<Integer> participantTypes) {
        // Builds one ? per participant type for the IN list; for types [1, 2] the list is "?, ?"
        // and params become eventId, 1, 2.
        String partCsvPlaceHolder = "";
        final List<Object> params = new ArrayList<>();
        params.add(eventId);
        // With null or empty types the placeholder stays empty, no query runs, and entities is
        // still null when it is handed to TransformUtils.
        if (participantTypes != null && participantTypes.size() > 0) {
            partCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(participantTypes, Functions.constant("?")));
            params.addAll(participantTypes);
        }

        // Join the participants with their config to filter on the enabled flag in one query.
        EventParticipantEntity[] entities = null;
        if (StringUtils.isNotBlank(partCsvPlaceHolder)) {
            // Added last because the enabled placeholder is the last ? in the where clause.
            // Parameters must match the clause left to right, giving eventId, 1, 2, false in the
            // example above.
            params.add(Boolean.FALSE);
            // The join matches each participant id to the config's event participant id, and the
            // filter keeps only rows whose enabled flag equals the false bound above.
            final Query query = Query.select()
                    .alias(EventParticipantConfigEntity.class, "ec")
                    .alias(EventParticipantEntity.class, "ep")
                    .join(
                            EventParticipantConfigEntity.class,
                            "ep." + "id".toUpperCase() + " = ec."
                                    + "event_participant_id".toUpperCase())
                    .where("ep." + "event_id".toUpperCase() + " = ? AND ep."
                            + "participant_type".toUpperCase() + " IN (" + partCsvPlaceHolder
                            + ") AND ec." + "enabled".toUpperCase() + " = ?",
                            params.toArray());
            entities = ao.find(EventParticipantEntity.class, query);
        }
        return TransformUtils.toEventParticipantImplCollection(entities);
    }

}
