/*
 * Jackson serializer that writes a collection of teams as a flat JSON array of small objects
 * holding only id, name and isActive. Nested parents, leads and children are left out.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;

public class TeamCollectionSerializer extends StdSerializer<Collection<Team>> {

	private static final long serialVersionUID = -3272095116137973221L;

	/**
	 * Passes a null handled-type class to StdSerializer, which is what a no-argument construction
	 * needs.
	 */
	public TeamCollectionSerializer() {
		this(null);
	}

	protected TeamCollectionSerializer(Class<Collection<Team>> t) {
		super(t);
	}

	@Override
	public void serialize(Collection<Team> teams, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartArray();
		// A null or empty collection is written as [] rather than null.
		if(teams != null && !teams.isEmpty())	{
			for(Team t : teams)	{
				jgen.writeStartObject();
				jgen.writeNumberField("id", t.getId());
				jgen.writeStringField("name", t.getName());
				jgen.writeObjectField("isActive", t.getIsActive());
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();
	}

}
