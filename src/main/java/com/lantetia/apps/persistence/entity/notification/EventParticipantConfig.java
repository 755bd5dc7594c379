/*
 * Holds a per-company enabled flag for one EventParticipant, with audit fields from Auditable and
 * constants naming the up_event_part_conf table and its columns.
 */
package com.lantetia.apps.persistence.entity.notification;

import com.lantetia.apps.persistence.entity.Auditable;

public interface EventParticipantConfig extends Auditable {

    String ENTITY_NAME = "up_event_part_conf";

    String ID = "id";

    String COMPANY_ID = "company_id";

    String EVENT_PARTICIPANT_ID = "event_participant_id";

    String ENABLED = "enabled";


    Long getId();

    void setId(Long id);

    EventParticipant getEventParticipant();

    void setEventParticipant(EventParticipant eventParticipant);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    /**
     * The flag is a boxed Boolean, so besides true and false it can also be null.
     */
    Boolean getEnabled();

    void setEnabled(Boolean enabled);
}
