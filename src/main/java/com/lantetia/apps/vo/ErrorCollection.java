/*
 * Collects field-to-message errors in the order they were added. Callers add errors, then test
 * hasAnyErrors to decide whether to continue.
 */
package com.lantetia.apps.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Validation errors keyed by the name of the field (or parameter) they are about.
 */
public class ErrorCollection implements Serializable {

	private static final long serialVersionUID = 2474317988720207788L;

	/**
	 * The LinkedHashMap keeps insertion order. A second addError for the same field replaces the
	 * earlier message rather than adding another.
	 */
	private Map<String, String> errors = new LinkedHashMap<>();

	public ErrorCollection() {
		super();
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public void setErrors(Map<String, String> errors) {
		this.errors = errors;
	}

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	@JsonIgnore
	public boolean hasAnyErrors() {
		return !errors.isEmpty();
	}

}
