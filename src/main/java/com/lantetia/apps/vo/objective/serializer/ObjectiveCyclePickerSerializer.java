/*
 * Writes an ObjectiveCycle as one flat JSON object with five fields: id, title, display start
 * date, display due date and status.
 */
package com.lantetia.apps.vo.objective.serializer;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ObjectiveCyclePickerSerializer extends StdSerializer<ObjectiveCycle> {

    private static final long serialVersionUID = -9191046721915921661L;

    public ObjectiveCyclePickerSerializer() {
        // The no-argument form lets Jackson create the serializer by reflection; passing null
        // leaves StdSerializer's handled type unset.
        this(null);
    }

    public ObjectiveCyclePickerSerializer(Class<ObjectiveCycle> t) {
        super(t);
    }

    @Override
    public void serialize(
            ObjectiveCycle objectiveCycle, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
    	// Every field write must stay between this start call and the matching end call, or the
    	// output is not a valid JSON object.
    	jgen.writeStartObject();
        jgen.writeNumberField("id", objectiveCycle.getId());
        jgen.writeStringField("title", objectiveCycle.getTitle());
        // Both display dates go out as the strings the entity returns, so no date formatting
        // happens here.
        jgen.writeStringField("displayStartDate", objectiveCycle.getDisplayStartDate());
        jgen.writeStringField( "displayDueDate", objectiveCycle.getDisplayDueDate());
        // Status is written as a raw number, not as a label.
        jgen.writeNumberField("status", objectiveCycle.getStatus());

		jgen.writeEndObject();
    }
}
