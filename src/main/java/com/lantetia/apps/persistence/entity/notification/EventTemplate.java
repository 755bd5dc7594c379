/*
 * Stores a notification subject and body for one EventParticipant, notification type and company,
 * along with audit fields, and uses constants to name the up_event_templates table and its
 * columns.
 */
package com.lantetia.apps.persistence.entity.notification;

import com.lantetia.apps.persistence.entity.Auditable;

public interface EventTemplate extends Auditable {

    String ENTITY_NAME = "up_event_templates";

    String ID = "id";

    String NOTIFICATION_TYPE = "notification_type";

    String EVENT_PARTICIPANT_ID = "event_participant_id";

    String SUBJECT = "subject";

    String BODY = "body";

    String COMPANY_ID = "company_id";

    Long getId();

    void setId(Long id);

    /**
     * NotificationTypeEnum.getLabel turns this code into a label; for example 1 gives email and 2
     * gives slack.
     */
    Integer getNotificationType();

    void setNotificationType(Integer notificationType);

    EventParticipant getEventParticipant();

    void setEventParticipant(EventParticipant eventParticipant);

    String getSubject();

    void setSubject(String subject);

    String getBody();

    void setBody(String body);

    Long getCompanyId();

    void setCompanyId(Long companyId);
}
