package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Holds one custom-field value for an objective and, optionally, a key result, in one of several
 * typed columns.
 */
@Preload
@Table("up_obj_okr_cust_fld")
public interface OkrCustomFieldEntity extends RawEntity<Long>, AuditableEntity {

    /**
     * Database-generated key; leave it null when creating a row.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * Retrieves the custom field attached to the objective
     *
     * @return A mapped {@link CustomFieldEntity}.
     */
    @NotNull
    CustomFieldEntity getCustomField();

    void setCustomField(CustomFieldEntity customField);

    /**
     * Retrieves the objective
     *
     * @return A mapped {@link ObjectiveEntity}.
     */
    @NotNull
    ObjectiveEntity getObjective();

    void setObjective(ObjectiveEntity objective);

    /**
     * Retrieves the key result
     *
     * @return A mapped {@link KeyResultEntity}.
     */
    KeyResultEntity getKeyResult();

    /**
     * Key result is nullable, so a null value means the field value belongs to the objective
     * itself.
     */
    void setKeyResult(KeyResultEntity keyResult);

    /**
     * Get Datetime value
     *
     * @return The datetime value
     */
    @Accessor("datetime_value")
    Date getDatetimeValue();

    /**
     * Each value type has its own nullable column; readers must pick the column that matches the
     * field's type.
     */
    @Mutator("datetime_value")
    void setDatetimeValue(Date datetimeValue);

    /**
     * Get long value
     *
     * @return The long value
     */
    @Accessor("long_value")
    Long getLongValue();

    @Mutator("long_value")
    void setLongValue(Long longValue);

    /**
     * Get String value
     *
     * @return the String value
     */
    @Accessor("string_value")
    @StringLength(StringLength.UNLIMITED)
    String getStringValue();

    @Mutator("string_value")
    void setStringValue(String stringValue);


    /**
     * Get the double value
     *
     * @return the double value
     */
    @Accessor("double_value")
    Double getDoubleValue();

    @Mutator("double_value")
    void setDoubleValue(Double doubleValue);

    /**
     * Unlike the link entity, this flag has no default and no NotNull, so it may read back as
     * null.
     */
    @Accessor("is_deleted")
    Boolean getIsDeleted();

    @Mutator("is_deleted")
    void setIsDeleted(Boolean isDeleted);

}
