/*
 * Declares the contract for a watcher record that ties a User to an entity id with an integer
 * type, scoped by company id and extending Auditable, along with string names for its stored
 * attributes.
 */
package com.lantetia.apps.persistence.entity.watcher;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

/**
 * Watcher entity
 */
public interface Watcher extends Auditable{

    public static final String ENTITY_NAME = "up_watcher";

    /**
     * Attribute names are snake_case strings; the user is exposed as a User object through
     * getUser, not as a Long like user_id suggests.
     */
    public static final String ID = "id";
    public static final String ENTITY_ID = "entity_id";
    public static final String USER_ID = "user_id";
    public static final String TYPE = "type";
    public static final String COMPANY_ID = "company_id";

    public Long getCompanyId();
    public void setCompanyId(Long companyId);

    public Long getId();
    public void setId(Long id);

    public Long getEntityId();
    public void setEntityId(Long entityId);

    public User getUser();
    public void setUser(User user);

    public Integer getType();
    public void setType(Integer type);
}
