/*
 * Writes an ObjectiveComment to JSON by hand, field by field in a fixed order, instead of letting
 * Jackson reflect over the entity. serialize drives the output and calls three helpers.
 * writeLongField turns a null Long into a JSON null. writeUserObject writes one user either as a
 * named field or as a bare value. writeSharedUsers wraps bare user values in an array. Related
 * entities are cut down to a few scalar fields, and nullable Boolean flags are written as false
 * unless they hold exactly TRUE.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ObjectiveCommentSerializer extends StdSerializer<ObjectiveComment> {

    private static final long serialVersionUID = -3172239173181381579L;

    /**
     * The public no-arg form lets the serializer be created reflectively; it passes a null handled
     * type up to StdSerializer.
     */
    public ObjectiveCommentSerializer() {
        this(null);
    }

    protected ObjectiveCommentSerializer(Class<ObjectiveComment> comment) {
        super(comment);
    }

    @Override
    public void serialize(ObjectiveComment comment, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
        gen.writeStartObject();

        // Going through writeLongField means a comment with no id still produces "id": null and
        // does not fail on unboxing.
        writeLongField("id", comment.getId(), gen);
        gen.writeStringField("comment", comment.getComment());

        // With no objective, the output has "objective": null and no "team" key at all, because
        // the team block only runs inside this branch.
        if (comment.getObjective() != null) {
            gen.writeFieldName("objective");
            gen.writeStartObject();
            writeLongField("id", comment.getObjective().getId(), gen);
            writeLongField("srNo", comment.getObjective().getSrNo(), gen);
            writeLongField("type", comment.getObjective().getType(), gen);
            // Boolean.TRUE.equals maps both null and FALSE to false, so the key is always present
            // as a JSON boolean.
            gen.writeBooleanField("isDeleted", Boolean.TRUE.equals(comment.getObjective().getIsDeleted()));
            gen.writeStringField("title", comment.getObjective().getTitle());
            gen.writeEndObject();

            // The objective object is already closed here, so "team" is a top-level sibling of
            // "objective" and is not nested inside it; a null team leaves the key out entirely.
            if (comment.getObjective().getTeam() != null) {
                gen.writeFieldName("team");
                gen.writeStartObject();
                gen.writeStringField("name", comment.getObjective().getTeam().getName());

                // Unlike the other nested objects, a missing label is left out rather than written
                // as null.
                if (comment.getObjective().getTeam().getLabel() != null) {
                    gen.writeFieldName("label");
                    gen.writeStartObject();
                    gen.writeStringField("name", comment.getObjective().getTeam().getLabel().getName());
                    gen.writeEndObject();
                }
                gen.writeEndObject();
            }
        } else {
            gen.writeNullField("objective");
        }

        if (comment.getKeyResult() != null) {
            gen.writeFieldName("keyResult");
            gen.writeStartObject();
            writeLongField("id", comment.getKeyResult().getId(), gen);
            writeLongField("srNo", comment.getKeyResult().getSrNo(), gen);
            writeLongField("type", comment.getKeyResult().getType(), gen);
            // Progress is left out when null; otherwise doubleValue() writes it as a JSON
            // floating-point number whatever its boxed type.
            if (comment.getKeyResult().getProgress() != null) {
                gen.writeNumberField("progress", comment.getKeyResult().getProgress().doubleValue());
            }
            gen.writeBooleanField("isDeleted", Boolean.TRUE.equals(comment.getKeyResult().getIsDeleted()));
            gen.writeStringField("title", comment.getKeyResult().getTitle());
            gen.writeEndObject();
        } else {
            gen.writeNullField("keyResult");
        }
        writeLongField("sharedWith", comment.getSharedWith(), gen);
        writeLongField("event", comment.getEvent(), gen);
        writeLongField("krType", comment.getKrType(), gen);

        writeUserObject(comment.getUser(), gen, "user");

        gen.writeBooleanField("hasEditAccess", Boolean.TRUE.equals(comment.getHasEditAccess()));
        gen.writeBooleanField("hasDeleteAccess", Boolean.TRUE.equals(comment.getHasDeleteAccess()));
        gen.writeStringField("displayDate", comment.getDisplayDate());
        gen.writeBooleanField("isSystemEvent", Boolean.TRUE.equals(comment.getIsSystemEvent()));
        // "sharedUsers" is always written as an array; a null or empty set gives [].
        writeSharedUsers(comment.getSharedUsers(), gen);

        gen.writeEndObject();
    }

    /**
     * A blank fieldName writes an anonymous object, which is the form array elements need. A null
     * user with a blank name writes nothing, so null entries in a shared-user set are skipped
     * rather than emitted as null.
     */
    private void writeUserObject(User user, JsonGenerator gen, String fieldName) throws IOException {
        if (user != null) {
            if (StringUtils.isNotBlank(fieldName)) {
                gen.writeFieldName(fieldName);
            }
            gen.writeStartObject();
            writeLongField("id", user.getId(), gen);
            gen.writeStringField("displayName", user.getDisplayName());
            gen.writeStringField("key", user.getKey());
            gen.writeStringField("accountId", user.getAccountId());
            // Status goes through writeObjectField, so its JSON form comes from the generator's
            // object mapping and not from a fixed scalar type.
            gen.writeObjectField("status", user.getStatus());
            gen.writeEndObject();
        } else if (StringUtils.isNotBlank(fieldName)) {
            gen.writeNullField(fieldName);
        }
    }

    private void writeSharedUsers(Set<? extends User> sharedUsers, JsonGenerator gen) throws IOException {
        gen.writeArrayFieldStart("sharedUsers");
        if (CollectionUtils.isNotEmpty(sharedUsers)) {
            for (User user : sharedUsers) {
                writeUserObject(user, gen, null);
            }
        }
        gen.writeEndArray();
    }

    /**
     * Boxed Longs go through here so that null becomes an explicit JSON null instead of a missing
     * key or an unboxing error.
     */
    private void writeLongField(String fieldName, Long number, JsonGenerator gen) throws IOException {
        if (number != null) {
            gen.writeNumberField(fieldName, number);
        } else {
            gen.writeNullField(fieldName);
        }
    }

}
