/*
 * Maps up_frm_labels rows, each pairing one form with one label to tag it. Both links are required
 * and all columns preload.
 */
package com.lantetia.apps.server.persistence.entity.form;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Entity for label used to tag form
 */
@Table("up_frm_labels")
@Preload
public interface FormLabelEntity extends EntityLong {

    /**
     * The form foreign key is indexed, so looking up the labels of a given form uses an index
     * rather than a table scan.
     */
    @NotNull

    @Indexed
    public FormEntity getForm();
    public void setForm(FormEntity form);

    @NotNull
    public LabelEntity getLabel();
    public void setLabel(LabelEntity label);

}
