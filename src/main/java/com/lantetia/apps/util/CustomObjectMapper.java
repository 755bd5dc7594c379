package com.lantetia.apps.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one shared Jackson mapper for REST payloads and stored JSON. Reading ignores unknown
 * properties; a payload that cannot be read or an object that cannot be written gives null.
 */
public class CustomObjectMapper {

	private static final Logger logger = LoggerFactory.getLogger(CustomObjectMapper.class);

	/**
	 * One instance for all callers; changing its configuration through getMapper changes it for
	 * every reader and writer.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private CustomObjectMapper() {}

	public static ObjectMapper getMapper() {
		return mapper;
	}

	public static String getJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			logger.error("Failed to write json", e);
			return null;
		}
	}

	public static <T> T getObject(String json, Class<T> type) {
		try {
			// A null json gives null without logging; unreadable json also gives null, so the
			// result alone does not tell the two apart.
			return json == null ? null : mapper.readValue(json, type);
		} catch (Exception e) {
			logger.error("Failed to read json as {}", type.getName(), e);
			return null;
		}
	}

	public static <T> T getObject(String json, TypeReference<T> type) {
		try {
			return json == null ? null : mapper.readValue(json, type);
		} catch (Exception e) {
			logger.error("Failed to read json as {}", type.getType(), e);
			return null;
		}
	}
}
