/*
 * Describes a user unsubscribed from events within a company, and uses constants to name the
 * up_event_unsub table and its user, event and notification type columns.
 */
package com.lantetia.apps.persistence.entity.notification;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

public interface EventUnsubscriber extends Auditable {

    String ENTITY_NAME = "up_event_unsub";

    String ID = "id";

    String USER_ID = "user_id";

    String EVENT_ID = "event_id";

    String NOTIFICATION_TYPE = "notification_type";

    String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    /**
     * The id, service and user are read-only through this interface; only the company id has a
     * setter.
     */
    Long getId();

    Integer getService();

    User getUser();
}
