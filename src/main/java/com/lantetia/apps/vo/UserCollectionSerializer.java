/*
 * Jackson serializer that writes a collection of users as a JSON array of small objects holding
 * id, accountId, key, displayName and status.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;

public class UserCollectionSerializer extends StdSerializer<Collection<User>> {

	private static final long serialVersionUID = -3272095116137973221L;

	/**
	 * Passes a null handled-type class to StdSerializer for the no-argument construction.
	 */
	public UserCollectionSerializer() {
		this(null);
	}

	protected UserCollectionSerializer(Class<Collection<User>> t) {
		super(t);
	}

	@Override
	public void serialize(Collection<User> users, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartArray();
		// A null or empty collection yields [].
		if(users != null && !users.isEmpty()) {
			for(User u : users) {
				jgen.writeStartObject();
				// id and status go through writeNumberField, so they are written as JSON numbers,
				// while accountId, key and displayName are written as strings.
				jgen.writeNumberField("id", u.getId());
				jgen.writeStringField("accountId", u.getAccountId());
				jgen.writeStringField("key", u.getKey());
				jgen.writeStringField("displayName", u.getDisplayName());
				jgen.writeNumberField("status", u.getStatus());
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();
	}
}
