/*
 * Jackson serializer that writes a Spring Sort as a JSON array holding one element per Sort.Order,
 * each written through the generator's own object serialization.
 */
package com.lantetia.apps.util.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.springframework.data.domain.Sort;

public class SortSerializer extends StdSerializer<Sort> {

	private static final long serialVersionUID = 7332434701524985939L;

	public SortSerializer(Class<Sort> t) {
		super(t);
	}

	@Override
	public void serialize(Sort sort, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartArray();
		// A null Sort still produces a valid empty array, [].
		if(sort != null)	{
			for (Sort.Order o : sort) {
				gen.writeObject(o);
			}
		}
		gen.writeEndArray();
	}

}
