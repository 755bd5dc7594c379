/*
 * Holds the data returned for one distribution user's form. It has separate FormResponseVo parts
 * for the user, reviewer, reviewer remark and HR, plus the banner message, tabs, actions, closed
 * and editable flags, and collected error messages. JSON output goes through
 * DistributionUserResponseSerializer, which the class annotation installs. createResponse builds
 * an instance with empty parts and collections, while the plain constructor leaves every field
 * null. sortFields then asks each non-null part to sort its own fields.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonSerialize(using = DistributionUserResponseSerializer.class)
public class DistributionUserResponse {
	private FormResponseVo userResponse;
	private FormResponseVo reviewerResponse;
	private FormResponseVo reviewerRemarkResponse;
	private FormResponseVo hrResponse;
	private MessageBannerVo message;
	private TabVo tabs;
	private DistributionUserVo distributionUser;

	private List<ActionVo> actions;
	private Long responseId;
	@JsonIgnore
	private Boolean isEditable;
	private Boolean isClosed;
	/**
	 * Created lazily by addErrorMessage, so it stays null until the first message; it keeps
	 * insertion order and duplicates.
	 */
	private Collection<String> errorMessages;

	/**
	 * createResponse does not set this map, so it is null unless a caller supplies one.
	 */
	private Map<String, ResponseAnswer> responseAnswersMap;
	@JsonIgnore
	private Set<Integer> sections;

	public Long getResponseId() {
		return responseId;
	}

	public void setResponseId(Long responseId) {
		this.responseId = responseId;
	}

	public FormResponseVo getUserResponse() {
		return userResponse;
	}

	public void setUserResponse(FormResponseVo userResponse) {
		this.userResponse = userResponse;
	}

	public FormResponseVo getReviewerResponse() {
		return reviewerResponse;
	}

	public void setReviewerResponse(FormResponseVo reviewerResponse) {
		this.reviewerResponse = reviewerResponse;
	}

	public FormResponseVo getReviewerRemarkResponse() {
		return reviewerRemarkResponse;
	}

	public void setReviewerRemarkResponse(FormResponseVo reviewerRemarkResponse) {
		this.reviewerRemarkResponse = reviewerRemarkResponse;
	}

	public FormResponseVo getHrResponse() {
		return hrResponse;
	}

	public void setHrResponse(FormResponseVo hrResponse) {
		this.hrResponse = hrResponse;
	}

	public List<ActionVo> getActions() {
		return actions;
	}

	public void setActions(List<ActionVo> actions) {
		this.actions = actions;
	}

	public Boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

	public Boolean getIsClosed() {
		return isClosed;
	}

	public void setIsClosed(Boolean isClosed) {
		this.isClosed = isClosed;
	}

	public Set<Integer> getSections() {
		return sections;
	}

	public void setSections(Set<Integer> sections) {
		this.sections = sections;
	}

	public MessageBannerVo getMessage() {
		return message;
	}

	public void setMessage(MessageBannerVo message) {
		this.message = message;
	}

	public TabVo getTabs() {
		return tabs;
	}

	public void setTabs(TabVo tabs) {
		this.tabs = tabs;
	}

	public DistributionUserVo getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUserVo distributionUser) {
		this.distributionUser = distributionUser;
	}

	/**
	 * The null checks let this run on a bare instance. Parts are sorted in user, reviewer, HR,
	 * then reviewer-remark order, each by its own sortfields.
	 */
	public void sortFields() {
		if (userResponse != null) {
			userResponse.sortfields();
		}
		if (reviewerResponse != null) {
			reviewerResponse.sortfields();
		}
		if (hrResponse != null) {
			hrResponse.sortfields();
		}
		if (reviewerRemarkResponse != null) {
			reviewerRemarkResponse.sortfields();
		}
	}

	/**
	 * For example, two calls on a fresh instance leave a two-element ArrayList in call order.
	 */
	public void addErrorMessage(String errorMessage) {
		if (errorMessages == null) {
			errorMessages = new ArrayList<>();
		}
		errorMessages.add(errorMessage);
	}

	/**
	 * Sets actions to an empty list, all four form parts from FormResponseVo.createFormResponse,
	 * isEditable to false and sections to an empty HashSet. message, tabs, distributionUser,
	 * responseId, isClosed, errorMessages and responseAnswersMap stay null.
	 */
	public static DistributionUserResponse createResponse() {
		DistributionUserResponse distributionUserResponse = new DistributionUserResponse();
		distributionUserResponse.setActions(new ArrayList<>());
		distributionUserResponse.setUserResponse(FormResponseVo.createFormResponse());
		distributionUserResponse.setReviewerResponse(FormResponseVo.createFormResponse());
		distributionUserResponse.setReviewerRemarkResponse(FormResponseVo.createFormResponse());
		distributionUserResponse.setHrResponse(FormResponseVo.createFormResponse());
		distributionUserResponse.setIsEditable(Boolean.FALSE);
		distributionUserResponse.setSections(new HashSet<>());
		return distributionUserResponse;
		
	}

	public Map<String, ResponseAnswer> getResponseAnswersMap() {
		return responseAnswersMap;
	}

	public void setResponseAnswersMap(Map<String, ResponseAnswer> responseAnswersMap) {
		this.responseAnswersMap = responseAnswersMap;
	}

}
