// Stand-in for the host's JSON object: a parsed JSON object, read by key.
package com.atlassian.jira.util.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JSONObject {
	private final JsonObject object;

	public JSONObject(String json) {
		try {
			this.object = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new JSONException("Not a JSON object: " + json, e);
		}
	}

	private JSONObject(JsonObject object) {
		this.object = object;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	private JsonElement get(String key) {
		JsonElement value = object.get(key);
		// A JSON null is treated as missing and throws, whereas Jira's org.json-based JSONObject
		// keeps it as its NULL value, so getString gives "null".
		if (value == null || value.isJsonNull()) {
			throw new JSONException("JSONObject[" + key + "] not found.", null);
		}
		return value;
	}

	public String getString(String key) {
		JsonElement value = get(key);
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	public JSONObject getJSONObject(String key) {
		try {
			return new JSONObject(get(key).getAsJsonObject());
		} catch (IllegalStateException e) {
			throw new JSONException("JSONObject[" + key + "] is not a JSONObject.", e);
		}
	}

	public boolean getBoolean(String key) {
		String value = getString(key);
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new JSONException("JSONObject[" + key + "] is not a Boolean.", null);
	}

	public int getInt(String key) {
		try {
			return (int) Double.parseDouble(getString(key));
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + key + "] is not a number.", e);
		}
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
