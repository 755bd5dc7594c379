/*
 * Writes a View as a JSON object through Jackson, choosing each field and its shape by hand.
 * Shared users and teams become arrays of id and display name pairs, deleted teams are dropped,
 * and the owner becomes a nested object.
 */
package com.lantetia.apps.vo.view;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.view.View;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class ViewSerializer extends StdSerializer<View> {

	private static final long serialVersionUID = -5595891932024356517L;

	public ViewSerializer() {
		// The handled type is left null; Jackson can still use this serializer where a
		// JsonSerialize annotation names it.
		this(null);
	}

	public ViewSerializer(Class<View> t) {
		super(t);
	}

	@Override
	public void serialize(View view, JsonGenerator gen, SerializerProvider provider) throws IOException {

		gen.writeStartObject();
		gen.writeNumberField("id", view.getId());
		gen.writeStringField("name", view.getName());
		gen.writeNumberField("sharedWith", view.getSharedWith());
		gen.writeBooleanField("system", view.getSystem());

		// When the user set is null, the selectedUsers key is left out entirely rather than
		// written as an empty array.
		if (view.getSharedUsers() != null) {
			gen.writeArrayFieldStart("selectedUsers");
			for (User user : view.getSharedUsers()) {
				gen.writeStartObject();
				gen.writeStringField("displayName", user.getDisplayName());
				gen.writeNumberField("id", user.getId());
				gen.writeEndObject();
			}
			gen.writeEndArray();
		}

		if (view.getSharedTeams() != null) {
			gen.writeArrayFieldStart("selectedTeams");
			for (Team team : view.getSharedTeams()) {
				// Teams marked deleted are skipped, so selectedTeams can come out as an empty
				// array even when the set has members.
				if (!team.getDeleted()) {
					gen.writeStartObject();
					gen.writeStringField("displayName", team.getName());
					gen.writeNumberField("id", team.getId());
					gen.writeEndObject();
				}
			}
			gen.writeEndArray();
		}

		gen.writeObjectField("filters", view.getFilters());

		// The owner key is always written; without an owner it holds an empty object.
		gen.writeFieldName("owner");
		gen.writeStartObject();
		if (view.getOwner() != null) {
			gen.writeNumberField("id", view.getOwner().getId());
			gen.writeObjectField("displayName", view.getOwner().getDisplayName());
			gen.writeObjectField("accountId", view.getOwner().getAccountId());
		}
		gen.writeEndObject();
		gen.writeNumberField("type", view.getType());
		gen.writeEndObject();

	}
}
