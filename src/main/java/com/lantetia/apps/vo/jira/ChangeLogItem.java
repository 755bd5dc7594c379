/*
 * Jackson-bound description of one changed field.
 */
package com.lantetia.apps.vo.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One changed field of an issue change log, with the old and new values as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeLogItem {

	private String field;
	private String fieldId;
	private String from;
	private String fromString;
	private String to;
	/**
	 * Despite its name, this field does not override Object.toString(). Its accessor getToString
	 * maps to a JSON property named "toString".
	 */
	private String toString;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromString() {
		return fromString;
	}

	public void setFromString(String fromString) {
		this.fromString = fromString;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getToString() {
		return toString;
	}

	public void setToString(String toString) {
		this.toString = toString;
	}
}
