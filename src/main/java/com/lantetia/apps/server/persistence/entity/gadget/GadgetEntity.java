/*
 * Maps one row of the up_gadgets table through Active Objects: a gadget key, a configuration text
 * of any size and an integer sequence, tied to a dashboard by a plain numeric id. The database
 * generates the id on insert, and @Preload loads every column when the entity is fetched.
 */
package com.lantetia.apps.server.persistence.entity.gadget;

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
@Table("up_gadgets")
public interface GadgetEntity extends AuditableEntity, RawEntity<Long> {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    Long getId();

    /**
     * A length of -1 removes the usual string cap, so configuration can hold text of any size.
     */
    @StringLength(-1)
    @Accessor(value = "configuration")
    String getConfiguration();

    @Mutator(value = "configuration")
    void setConfiguration(String configuration);

    @NotNull
    @StringLength(255)
    @Accessor(value = "gadget_key")
    String getGadgetKey();

    @Mutator(value = "gadget_key")
    void setGadgetKey(String app_name);

    @NotNull
    @Accessor(value = "sequence")
    Integer getSequence();

    @Mutator(value = "sequence")
    void setSequence(Integer configNumber);

    /**
     * The dashboard is held as a bare Long column rather than an entity link, so no foreign key
     * ties it to a dashboard row.
     */
    @NotNull
    @Accessor(value = "dashboard_id")
    Long getDashboardId();

    @Mutator(value = "dashboard_id")
    void setDashboardId(Long dashboardId);
}
