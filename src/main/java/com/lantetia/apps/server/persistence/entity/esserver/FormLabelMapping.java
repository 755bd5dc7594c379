package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Join row between a form and a label.
 */
@Preload
@Table("FORM_LABEL")
public interface FormLabelMapping extends Entity {

    /**
     * Both references are nullable, and pair uniqueness is not enforced here.
     */
    public FormMapping getForm();
    public void setForm(FormMapping form);

    public LabelMapping getLabel();
    public void setLabel(LabelMapping label);
}
