/*
 * Active Objects entity mapped to the OS_WF_ENTRY table, holding a named entry with integer
 * initialized and state columns plus creator and modifier names and timestamps. No column is
 * marked NotNull; initialized and state are primitive ints, and the rest are object types.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * The workflowEntryMapping class stores the information about the state of the workflow.
 *
 */

@Preload
@Table("OS_WF_ENTRY")
public interface WorkflowEntryMapping extends EntityLong {

    String getName();

    void setName(String name);

    int getInitialized();

    void setInitialized(int value);

    int getState();

    void setState(int value);

    String getCreatedBy();

    void setCreatedBy(String value);

    Timestamp getCreated();

    void setCreated(Timestamp value);

    String getModifiedBy();

    void setModifiedBy(String value);

    Timestamp getModified();

    void setModified(Timestamp value);

    String getOldName();

    void setOldName(String value);
}
