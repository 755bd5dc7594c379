/*
 * Describes a participant of an Event, with an integer participant type and a description, and
 * uses constants to name the up_event_part table and its columns.
 */
package com.lantetia.apps.persistence.entity.notification;

import java.io.Serializable;

public interface EventParticipant extends Serializable {

    String ENTITY_NAME = "up_event_part";

    String ID = "id";

    String PARTICIPANT_TYPE = "participant_type";

    String DESCRIPTION = "description";

    String EVENT_ID = "event_id";

    Long getId();

    void setId(Long id);

    /**
     * ParticipantTypeEnum.getLabel turns this code into a label and returns null when no constant
     * matches the code.
     */
    Integer getParticipantType();

    void setParticipantType(Integer participantType);

    String getDescription();

    void setDescription(String description);

    Event getEvent();

    void setEvent(Event event);
}
