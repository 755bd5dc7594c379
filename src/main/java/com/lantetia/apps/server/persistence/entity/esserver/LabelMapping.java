package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A label of the old tables, shared by objectives, teams, forms and feedback.
 */
@Preload
@Table("LABEL")
public interface LabelMapping extends Entity {

    public String getName();
    public void setName(String name);

    /**
     * Boxed Integer, so a label without a type reads null, not 0.
     */
    public Integer getType();
    public void setType(Integer type);
}
