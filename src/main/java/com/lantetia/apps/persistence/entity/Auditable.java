/*
 * Builds a JSON change record for an entity by reflecting over its own fields that carry
 * HistoryAudited and comparing each with the same field on the old state. Implementers supply the
 * audit columns through the getters and setters, and may override getOldState and
 * toJsonForHistory. getHistoryJson depends on both: without an old state every old value reads as
 * null, and nested entities render through toJsonForHistory.
 */
package com.lantetia.apps.persistence.entity;

import com.lantetia.apps.persistence.dao.history.DefaultValueTransformer;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.dao.history.ValueTransformer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * JPA Entities can implement this interface to have auditing done automatically.
 *
 */
public interface Auditable extends Serializable {

  /**
   * Interface fields are implicitly public static final. CREATED and CREATED_BY hold the same
   * strings as the EntityConstants entries of the same names.
   */
  static final String CREATED_BY = "created_by";

  static final String CREATED = "created";
  static final String MODIFIED_BY = "modified_by";
  static final String MODIFIED = "modified";

  String getCreatedBy();

  void setCreatedBy(String createdBy);

  Date getCreated();

  void setCreated(Date createdDate);

  String getModifiedBy();

  void setModifiedBy(String lastModifiedBy);

  Date getModified();

  void setModified(Date lastModifiedDate);

  /**
   * Set old state of audited entity
   *
   * @param oldState
   */
  @JsonIgnore
  default void setOldState(final Auditable oldState) {
  }

  /**
   * get old state of audited entity
   *
   * @return
   */
  @JsonIgnore
  default Auditable getOldState() {
    // With this default, getHistoryJson reads every old field value as null, so any non-null
    // audited field counts as changed.
    return null;
  }


  default JsonObject toJsonForHistory() {
    // Nested Auditable values and collection elements render through this, and a null result drops
    // a collection element from the history.
    return null;
  }

  /**
   * Returns {"value":[entries]} as a string, or null when no field produced an entry.
   */
  default String getHistoryJson(HistoryAction action) {
    JsonArray ja = new JsonArray();
    JsonObject mainObj = new JsonObject();


    // getDeclaredFields covers only the runtime class itself, so audited fields declared in a
    // superclass are not inspected.
    for (final Field field : this.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(HistoryAudited.class)) {
        try {
          field.setAccessible(true);
          String columnName = field.getAnnotation(HistoryAudited.class).name();
          boolean logOnDelete = field.getAnnotation(HistoryAudited.class).logOnDelete();
          // A blank annotation name falls back to the Java field name, which then becomes the
          // "field" key.
          if (StringUtils.isBlank(columnName)) {
            columnName = field.getName();
          }
          List<String> oldFldValuesColl = new ArrayList<>(), newFldValuesColl = new ArrayList<>();
          Object newFieldValue = field.get(this);
          Object oldFieldValue = getOldState() != null ? field.get(getOldState()) : null;

          Object newVal = newFieldValue;
          Object oldVal = oldFieldValue;


          HistoryAudited historyAnnot = field.getAnnotation(HistoryAudited.class);
          // A custom transformer is created anew through its no-argument constructor for each
          // field and replaces all the default conversions below.
          if (historyAnnot.transformer() != DefaultValueTransformer.class) {
            ValueTransformer tran = historyAnnot.transformer().newInstance();
            newVal = tran.tranform(newFieldValue);
            oldVal = tran.tranform(oldFieldValue);
          } else {
            // Auditable values become their toJsonForHistory object, so comparison works on JSON
            // and not on entity equality.
            if (newFieldValue instanceof Auditable) {
              newVal = newFieldValue != null
                       ? ((Auditable)newFieldValue).toJsonForHistory()
                       : JsonNull.INSTANCE;
            }

            if (oldFieldValue instanceof Auditable) {
              oldVal = oldFieldValue != null
                       ? ((Auditable)oldFieldValue).toJsonForHistory()
                       : JsonNull.INSTANCE;
            }
            // Collection elements also go into a sorted list of JSON strings, so [A,B] and [B,A]
            // compare as equal. Elements that are not Auditable are dropped.
            if (newFieldValue instanceof Collection) {
              Collection values = (Collection)newFieldValue;
              JsonArray jVals = new JsonArray();
              for (Object o : values) {
                if (o instanceof Auditable) {
                  JsonObject cVal = ((Auditable)o).toJsonForHistory();
                  if (cVal != null && !cVal.isJsonNull()) {
                    jVals.add(cVal);
                    newFldValuesColl.add(cVal.toString());
                  }
                }
              }
              Collections.sort(newFldValuesColl);
              newVal = jVals;
            }
            if (oldFieldValue instanceof Collection) {
              Collection values = (Collection)oldFieldValue;
              JsonArray jVals = new JsonArray();
              for (Object o : values) {
                if (o instanceof Auditable) {
                  JsonObject cVal = ((Auditable)o).toJsonForHistory();
                  if (cVal != null && !cVal.isJsonNull()) {
                    jVals.add(cVal);
                    oldFldValuesColl.add(cVal.toString());
                  }
                }
              }

              Collections.sort(oldFldValuesColl);
              oldVal = jVals;
            }

          }
          JsonObject jsonField = new JsonObject();
          // An empty JSON array is treated like a null value, so an empty collection and a missing
          // one do not count as a change.
          if (oldVal != null && oldVal.toString().equals("[]")) {
            oldVal = null;
          }
          if (newVal != null && newVal.toString().equals("[]")) {
            newVal = null;
          }
          boolean valueChanged = Boolean.FALSE;
          // The sorted lists are compared only when both old and new are non-empty. Otherwise the
          // converted values are compared with equals.
          if (!CollectionUtils.isEmpty(oldFldValuesColl) && !CollectionUtils.isEmpty(newFldValuesColl)) {
            //Collection values are not empty so compare individual values in both old and new state
            valueChanged = (oldFldValuesColl != null && !oldFldValuesColl.equals(newFldValuesColl))
                           || (newFldValuesColl != null && !newFldValuesColl.equals(oldFldValuesColl));
          } else {
            valueChanged = (oldVal != null && !oldVal.equals(newVal))
                           || (newVal != null && !newVal.equals(oldVal));
          }
          // On DELETED, fields marked logOnDelete are recorded even when unchanged, for example
          // {"field":"name","new":"X"}.
          if ((logOnDelete && HistoryAction.DELETED == action)  || valueChanged) {
            jsonField.add("field", new JsonPrimitive(columnName));
            // "old" appears only for UPDATED. For example, a status going from OPEN to CLOSED
            // gives {"field":"status","old":"OPEN","new":"CLOSED"}.
            if (HistoryAction.UPDATED == action) {
              if (valueChanged) {
                jsonField.add("old", oldVal != null ? oldVal instanceof JsonElement ? (JsonElement)oldVal : new JsonPrimitive(oldVal.toString()) : JsonNull.INSTANCE);
              }
            }
            // Values that are not JSON are written through toString as string primitives, and null
            // is written as JSON null.
            jsonField.add("new", newVal != null ? newVal instanceof JsonElement ? (JsonElement)newVal : new JsonPrimitive(newVal.toString()) : JsonNull.INSTANCE);
          }
          if (!jsonField.isJsonNull() && jsonField.has("field")) {
            ja.add(jsonField);
          }
        } catch (InstantiationException e) {
          // When the transformer or field access fails, the stack trace is printed, this field
          // gets no entry, and the loop moves on to the next field.
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }

      }
    }
    mainObj.add("value", ja);
    return ja.size() > 0 ? mainObj.toString() : null;
  }

}
