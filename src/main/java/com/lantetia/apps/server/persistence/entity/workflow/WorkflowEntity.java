/*
 * Maps table up_frm_workflows through Active Objects. Each row holds a workflow name, a display
 * name and an unlimited-length descriptor text, plus the audit columns of AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.workflow;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_frm_workflows")
public interface WorkflowEntity extends RawEntity<Long>, AuditableEntity {

    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    @Accessor("name")
    String getName();

    @Mutator("name")
    void setName(String name);

    @Accessor("display_name")
    String getDisplayName();

    @Mutator("display_name")
    void setDesplayName(String displayName);

    @StringLength(StringLength.UNLIMITED)
    @Accessor("descriptor")
    String getDescriptor();

    @Mutator("descriptor")
    void setDescriptor(String descriptor);
}
