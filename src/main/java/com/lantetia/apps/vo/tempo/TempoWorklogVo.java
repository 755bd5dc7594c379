/*
 * Carries one worklog as a plain bean for Jackson. Setters fill the fields, and Jackson reads the
 * getters when writing JSON. The class-level NON_NULL rule leaves any field that is still null out
 * of the output instead of writing it as null.
 */
package com.lantetia.apps.vo.tempo;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of a worklog sent to Tempo: the issue, who worked, when (date and time) and how long, and a
 * description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TempoWorklogVo {

	/**
	 * The issue key and the numeric issue id are separate fields, and whichever is left null is
	 * simply omitted from the JSON.
	 */
	private String issueKey;
	private Long issueId;
	private String authorAccountId;
	/**
	 * Date and time are kept as strings and written as given; this class checks no format.
	 */
	private String startDate;
	private String startTime;
	private Long timeSpentSeconds;
	private String description;

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public Long getIssueId() {
		return issueId;
	}

	public void setIssueId(Long issueId) {
		this.issueId = issueId;
	}

	public String getAuthorAccountId() {
		return authorAccountId;
	}

	public void setAuthorAccountId(String authorAccountId) {
		this.authorAccountId = authorAccountId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public Long getTimeSpentSeconds() {
		return timeSpentSeconds;
	}

	public void setTimeSpentSeconds(Long timeSpentSeconds) {
		this.timeSpentSeconds = timeSpentSeconds;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
