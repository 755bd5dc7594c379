package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The UpraiseJobMapping class stores the job name.
 *
 */

@Preload
@Table("UPRAISE_JOB")
public interface UpraiseJobMapping extends Entity {

    /**
     * Job name, which may be null.
     */
    String getName();

    void setName(String name);
}
