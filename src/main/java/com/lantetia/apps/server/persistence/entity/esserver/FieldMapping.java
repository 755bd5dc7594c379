/*
 * Active Objects entity for the FIELD table, keyed by a long id through EntityLong, holding one
 * field of a form. Section is a nullable Integer, sequenceNo is a primitive int that orders
 * fields, and settings is unlimited-length text.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A field of a form, in its section and sequence, with its settings as JSON text.
 */
@Preload
@Table("FIELD")
public interface FieldMapping extends EntityLong {

    public FormMapping getForm();
    public void setForm(FormMapping form);

    public String getName();
    public void setName(String name);

    public String getType();
    public void setType(String type);

    public Integer getSection();
    public void setSection(Integer section);

    public int getSequenceNo();
    public void setSequenceNo(int sequenceNo);

    @StringLength(StringLength.UNLIMITED)
    public String getSettings();
    public void setSettings(String settings);
}
