/*
 * Declares a named event stored in up_events, with constants for the table and its columns and
 * accessors for id and name.
 */
package com.lantetia.apps.persistence.entity.notification;

import java.io.Serializable;

public interface Event extends Serializable {

    String ENTITY_NAME = "up_events";

    String ID = "id";

    String NAME = "name";

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);
}
