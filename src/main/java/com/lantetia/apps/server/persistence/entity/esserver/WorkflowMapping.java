/*
 * Active Objects entity for WORKFLOWS, storing a workflow's name, display name, descriptor text
 * and image URL, along with audit names and timestamps and old name, creator and modifier columns.
 * The audit columns and the image URL carry javax Nullable, which marks those getters as able to
 * return null.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;

import javax.annotation.Nullable;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The WorkflowMapping class stores the information about config of the workflow.
 *
 */

@Preload
@Table("WORKFLOWS")
public interface WorkflowMapping extends EntityLong {

    String getName();

    void setName(String name);

    /**
     * Unlimited length so a descriptor of any size fits in one column.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescriptor();

    void setDescriptor(String value);

    @Nullable
    String getCreatedBy();

    void setCreatedBy(String value);

    @Nullable
    Timestamp getCreated();

    void setCreated(Timestamp value);

    @Nullable
    String getModifiedBy();

    void setModifiedBy(String value);

    @Nullable
    Timestamp getModified();

    void setModified(Timestamp value);

    @Nullable
    String getImageUrl();

    void setImageUrl(String value);

    String getDisplayName();

    void setDisplayName(String displayName);

    /**
     * Old name, creator and modifier sit beside the current ones as separate columns.
     */
    String getOldName();

    void setOldName(String oldName);

    String getOldCreatedBy();

    void setOldCreatedBy(String oldCreatedBy);

    String getOldModifiedBy();

    void setOldModifiedBy(String oldModifiedBy);
}
