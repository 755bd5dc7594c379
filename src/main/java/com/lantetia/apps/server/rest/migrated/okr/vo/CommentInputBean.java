/*
 * Holds the JSON body for posting a comment: the message, a sharedWith option id and a list of
 * user strings to share with. Unknown JSON properties are ignored instead of failing the parse.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentInputBean {

	@JsonProperty
	private String message;
	
	/**
	 * Defaults to 1 when the JSON omits the property, while an explicit null in the JSON replaces
	 * the default with null.
	 */
	@JsonProperty
	private Long sharedWith = Long.valueOf(1);
	
	@JsonProperty
	private List<String> sharedWithUsers;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getSharedWith() {
		return sharedWith;
	}

	public void setSharedWith(Long sharedWith) {
		this.sharedWith = sharedWith;
	}

	public List<String> getSharedWithUsers() {
		return sharedWithUsers;
	}

	public void setSharedWithUsers(List<String> sharedWithUsers) {
		this.sharedWithUsers = sharedWithUsers;
	}

}
