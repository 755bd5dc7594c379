/*
 * Holds the JSON body for a key result punch-in: a current value, a comment in the
 * CommentInputBean shape and a confidence score. Unknown properties are ignored.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KRPunchInInputBean {

	/**
	 * Each field stays null when its property is missing from the JSON, so readers must check the
	 * Double values before unboxing them.
	 */
	@JsonProperty
	private Double currentValue;

	@JsonProperty
	private CommentInputBean comment;

	@JsonProperty
	private Double confidenceScore;

	public Double getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Double currentValue) {
		this.currentValue = currentValue;
	}

	public CommentInputBean getComment() {
		return comment;
	}

	public void setComment(CommentInputBean comment) {
		this.comment = comment;
	}

	public Double getConfidenceScore() {
		return confidenceScore;
	}

	public void setConfidenceScore(Double confidenceScore) {
		this.confidenceScore = confidenceScore;
	}

}
