/*
 * Maps a row of up_attachments that describes one file attached to another record. That record is
 * identified by a type string and a numeric id, not by a relationship. A deleted flag is stored
 * next to the file's name, size and content type.
 */
package com.lantetia.apps.server.persistence.entity.attachment;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_attachments")
public interface AttachmentEntity extends RawEntity<Long>, AuditableEntity {
    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    @NotNull
    @Accessor("entity_type")
    String getEntity_Type();

    @Mutator("entity_type")
    void setEntity_Type(String entityType);

    @NotNull
    @Accessor("entity_id")
    Long getEntityId();

    @Mutator("entity_id")
    void setEntityId(Long entityId);

    @NotNull
    @Accessor("name")
    String getName();

    @Mutator("name")
    void setName(String name);

    /**
     * Size and content type are optional, and only the entity type, entity id and name are
     * NotNull.
     */
    @Accessor("size")
    Long getSize();

    @Mutator("size")
    void setSize(Long size);

    @Accessor("content_type")
    String getContentType();

    @Mutator("content_type")
    void setContentType(String contentType);

    /**
     * With no NotNull here, the flag may be null as well as true or false.
     */
    @Accessor("deleted")
    Boolean getDeleted();

    @Mutator("deleted")
    void setDeleted(Boolean deleted);

}
