package com.lantetia.apps.vo.objective;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One filter picked in the OKR view's filter bar: which filter (key), its label and the chosen
 * value as sent by the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OkrViewFilter {

	private String key;
	private String label;
	/**
	 * Jackson fills this with whatever shape the client sent (string, number, list or map), so
	 * readers check its type first.
	 */
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
