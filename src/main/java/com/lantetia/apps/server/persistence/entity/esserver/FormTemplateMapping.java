package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A form template of the old tables, found by its internal name.
 */
@Preload
@Table("FORM_TEMPLATE")
public interface FormTemplateMapping extends EntityLong {

    public String getName();
    public void setName(String name);

    /**
     * No unique constraint here, so a lookup by internal name may match several rows.
     */
    public String getInternalName();
    public void setInternalName(String internalName);
}
