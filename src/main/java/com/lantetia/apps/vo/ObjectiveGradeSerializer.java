/*
 * Writes an ObjectiveGrade to JSON field by field. It keeps the grade's scalar and display fields,
 * reduces the linked objective and key result to bare id objects, and writes creator and modifier
 * as user objects. Null-safe helpers write boxed Long and Double values as JSON numbers or
 * explicit nulls. Every key is written whether or not its value is present; the related-entity
 * keys hold either an object or null.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ObjectiveGradeSerializer extends StdSerializer<ObjectiveGrade> {

    private static final long serialVersionUID = 1100413257672359274L;

    /**
     * The no-arg constructor passes a null handled type to StdSerializer so the class can be
     * instantiated without arguments.
     */
    public ObjectiveGradeSerializer() {
        this(null);
    }

    protected ObjectiveGradeSerializer(Class<ObjectiveGrade> grade) {
        super(grade);
    }

    @Override
    public void serialize(ObjectiveGrade grade, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();

        writeLongField("id", grade.getId(), gen);
        writeLongField("okrType", grade.getOkrType(), gen);
        // The grade goes through writeDoubleField so that a missing grade becomes "grade": null
        // rather than an unboxing failure.
        writeDoubleField("grade", grade.getGrade(), gen);
        gen.writeStringField("message", grade.getMessage());
        gen.writeStringField("gradeMaxLimit", grade.getGradeMaxLimit());
        gen.writeStringField("gradeObtained", grade.getGradeObtained());
        gen.writeStringField("displayCreated", grade.getDisplayCreated());
        gen.writeStringField("displayModified", grade.getDisplayModified());

        // Only the id of the objective is written, which keeps the payload small and avoids
        // walking into the objective's own relations.
        if (grade.getObjective() != null) {
            gen.writeFieldName("objective");
            gen.writeStartObject();
            writeLongField("id", grade.getObjective().getId(), gen);
            gen.writeEndObject();
        } else {
            gen.writeNullField("objective");
        }
        
        if (grade.getKeyResult() != null) {
            gen.writeFieldName("keyResult");
            gen.writeStartObject();
            writeLongField("id", grade.getKeyResult().getId(), gen);
            gen.writeEndObject();
        } else {
            gen.writeNullField("keyResult");
        }

        // The creator is written with the same five keys (id, displayName, key, accountId, status)
        // as the modifier block below.
        if (grade.getCreator() != null) {
            gen.writeFieldName("creator");
            gen.writeStartObject();

            writeLongField("id", grade.getCreator().getId(), gen);
            gen.writeStringField("displayName", grade.getCreator().getDisplayName());
            gen.writeStringField("key", grade.getCreator().getKey());
            gen.writeStringField("accountId", grade.getCreator().getAccountId());
            gen.writeObjectField("status", grade.getCreator().getStatus());

            gen.writeEndObject();
        } else {
            gen.writeNullField("creator");
        }

        // This has the same shape as creator, repeated inline for the modifying user; null gives
        // "modifiedByUser": null.
        if (grade.getModifiedByUser() != null) {
            gen.writeFieldName("modifiedByUser");
            gen.writeStartObject();

            writeLongField("id", grade.getModifiedByUser().getId(), gen);
            gen.writeStringField("displayName", grade.getModifiedByUser().getDisplayName());
            gen.writeStringField("key", grade.getModifiedByUser().getKey());
            gen.writeStringField("accountId", grade.getModifiedByUser().getAccountId());
            gen.writeObjectField("status", grade.getModifiedByUser().getStatus());

            gen.writeEndObject();
        } else {
            gen.writeNullField("modifiedByUser");
        }

        gen.writeBooleanField("canEdit", grade.getCanEdit());

        gen.writeEndObject();
    }

    private void writeLongField(String fieldName, Long number, JsonGenerator gen) throws IOException {
        if (number != null) {
            gen.writeNumberField(fieldName, number);
        } else {
            gen.writeNullField(fieldName);
        }
    }

    /**
     * This is the Double counterpart of writeLongField: it writes the value as a JSON number, or
     * as an explicit null when it is absent.
     */
    private void writeDoubleField(String fieldName, Double number, JsonGenerator gen) throws IOException {
        if (number != null) {
            gen.writeNumberField(fieldName, number);
        } else {
            gen.writeNullField(fieldName);
        }
    }

}
