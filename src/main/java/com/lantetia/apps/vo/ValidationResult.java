/*
 * Collects validation failures in two forms: plain messages in a list, and keyed errors in a map
 * where a later put for the same key replaces the earlier value. The single-item adders ignore
 * nulls, and hasAnyErrors is true as soon as either store holds an entry. The getters return the
 * live collections, so changes made through them also change hasAnyErrors.
 */
package com.lantetia.apps.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ValidationResult {

	private Collection<String> errorMessages = new ArrayList<>();
	
	private Map<String, Object> errors = new HashMap<>();

	public void addErrorMessage(String errorMessage) {
		if (errorMessage != null) {
			errorMessages.add(errorMessage);			
		}
	}
	
	public void addError(String key, Object errorMessage) {
		if (key != null && errorMessage != null) {
			errors.put(key, errorMessage);			
		}
	}
	
	/**
	 * Unlike the other adders there is no null guard: a null map makes putAll throw
	 * NullPointerException, and a null key or value inside the map is copied as is.
	 */
	public void addErrors(Map<String, Object> errors) {
		this.errors.putAll(errors);			
	}
	
	public void addErrorMessages(Collection<String> messages) {
		if (messages != null) {
			errorMessages.addAll(messages);						
		}
	}
	
	public boolean hasAnyErrors() {
		return !errorMessages.isEmpty() || !errors.isEmpty();
	}

	public Collection<String> getErrorMessages() {
		return errorMessages;
	}
	
	public Map<String, Object> getErrors() {
		return errors;
	}
	
}
