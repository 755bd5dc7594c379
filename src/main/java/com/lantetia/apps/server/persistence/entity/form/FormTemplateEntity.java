/*
 * Maps up_frm_templates rows, each holding a required internal name and a required integer
 * template type. It also stores free-form settings text and an optional responder type, with audit
 * columns from AuditableEntity and all columns preloaded.
 */
package com.lantetia.apps.server.persistence.entity.form;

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

@Table("up_frm_templates")
@Preload
public interface FormTemplateEntity extends RawEntity<Long>, AuditableEntity {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    public Long getId();

    @Accessor("internal_name")
    @NotNull
    public String getInternalName();

    @Mutator("internal_name")
    public void setInternalName(String name);

    /**
     * Unlimited length, so large settings content fits; its format is not checked by the schema.
     */
    @Accessor("settings")
    @StringLength(-1)
    public String getSettings();
    @Mutator("settings")
    public void setSettings(String value);


    /**
     * Here responder_type is stored as a String, whereas the distribution-user table holds a Long
     * under the same column name.
     */
    @Mutator("responder_type")
    public void setResponderType(String value);

    @Accessor("responder_type")
    public String getResponderType();


    @Mutator("template_type")
    public void setTemplateType(Integer value);

    /**
     * Required and without a default, so every insert must supply a template type or the database
     * rejects it.
     */
    @Accessor("template_type")
    @NotNull
    public Integer getTemplateType();
}
