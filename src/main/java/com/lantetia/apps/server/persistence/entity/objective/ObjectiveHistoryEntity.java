package com.lantetia.apps.server.persistence.entity.objective;

import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Row in table up_obj_his recording one change; it references a revision and an objective, key
 * result or custom field, all of which except the revision may be null.
 */
@Preload
@Table("up_obj_his")
public interface ObjectiveHistoryEntity extends RawEntity<Long> {

    /**
     * Database-generated key; leave it null when creating a row.
     */
    @AutoIncrement
    @NotNull
    @PrimaryKey("id")
    Long getId();

    /**
     * Retrieves the history revision.
     *
     * @return The {@link HistoryRevisionEntity}.
     */
    @NotNull
    @Accessor("rev")
    HistoryRevisionEntity getHistoryRevision();

    /**
     * Writes column rev; the getter is NotNull, so every row needs a revision before it is saved.
     */
    @Mutator("rev")
    void setHistoryRevision(HistoryRevisionEntity historyRevision);

    /**
     * Retrieves the objective concerned.
     *
     * @return The {@link ObjectiveEntity}.
     */
    @JsonIgnore
    @Accessor("obj")
    ObjectiveEntity getObjective();

    /**
     * Column obj is nullable here, so a row may concern only a key result or a custom field.
     */
    @Mutator("obj")
    void setObjective(ObjectiveEntity objective);

    /**
     * Retrieves the key result concerned.
     *
     * @return The {@link KeyResultEntity}.
     */
    @JsonIgnore
    @Accessor("kr")
    KeyResultEntity getKeyResult();

    @Mutator("kr")
    void setKeyResult(KeyResultEntity keyResult);

    /**
     * Retrieves the custom field concerned.
     *
     * @return A mapped {@link CustomFieldEntity}.
     */
    @JsonIgnore
    CustomFieldEntity getCustomField();

    /**
     * No Accessor or Mutator is given, so the column name comes from the default naming of this
     * method pair.
     */
    void setCustomField(CustomFieldEntity customField);

    /**
     * Retrieves the value of field.
     *
     * @return The value of field.
     */
    @Accessor("value")
    @StringLength(StringLength.UNLIMITED)
    String getValue();

    /**
     * Value is stored as unlimited-length text, so numbers and dates arrive as strings and callers
     * must parse them.
     */
    @Mutator("value")
    void setValue(String value);

    /**
     * Retrieves the action done.
     *
     * @return The action.
     */
    @Accessor("action")
    @StringLength(StringLength.UNLIMITED)
    String getAction();

    @Mutator("action")
    void setAction(String action);

    /**
     * Retrieves the type.
     *
     * @return The type.
     */
    @Accessor("type")
    Long getType();

    /**
     * Type is a nullable Long; null is kept as null, not as zero.
     */
    @Mutator("type")
    void setType(Long type);
}
