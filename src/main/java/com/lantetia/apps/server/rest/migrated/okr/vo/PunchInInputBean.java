/*
 * Request body for a progress update: a percent, an optional comment and a confidence score. It is
 * bound with the codehaus Jackson annotations, and unknown JSON properties are ignored rather than
 * rejected.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PunchInInputBean {

    /**
     * All three fields are boxed, so a property missing from the request stays null instead of
     * becoming 0.
     */
    @JsonProperty
    private Double progressPercent;

    @JsonProperty
    private CommentInputBean comment;

    @JsonProperty
    private Double confidenceScore;

    public Double getProgressPercent() {
        return progressPercent;
    }

    /**
     * The parameter is named progress, but it sets progressPercent, the JSON property name.
     */
    public void setProgressPercent(Double progress) {
        this.progressPercent = progress;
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
