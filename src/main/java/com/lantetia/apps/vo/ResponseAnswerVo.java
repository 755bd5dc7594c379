/*
 * Represents one answer to a form field as a plain bean implementing the ResponseAnswer entity
 * interface. The static populate method turns any ResponseAnswer into this type by reading each
 * getter. The linked Field and Response objects are carried by reference, not copied.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;

import java.io.Serializable;

/**
 * One answer of a form response: the value (and comment) given for a field, by a user, as draft
 * or final.
 */
public class ResponseAnswerVo implements ResponseAnswer, Serializable {

	private static final long serialVersionUID = 2592502168335123837L;

	private Long id;
	private Long companyId;
	private Response response;
	private Field field;
	private Long objectiveId;
	private Long responseBy;
	private String comment;
	private String value;
	/**
	 * Boxed, so it can be null, which is distinct from false.
	 */
	private Boolean isDraft;

	public ResponseAnswerVo() {
		super();
	}

	/**
	 * The argument order differs from the field order (comment comes before field, and value
	 * before objectiveId), so callers must follow this signature. companyId is not a parameter
	 * here.
	 */
	public ResponseAnswerVo(Long id, String comment, Field field, Response response, Long responseBy, String value,
			Long objectiveId, Boolean isDraft) {
		super();
		this.id = id;
		this.comment = comment;
		this.field = field;
		this.response = response;
		this.responseBy = responseBy;
		this.value = value;
		this.objectiveId = objectiveId;
		this.isDraft = isDraft;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public Long getObjectiveId() {
		return objectiveId;
	}

	public void setObjectiveId(Long objectiveId) {
		this.objectiveId = objectiveId;
	}

	public Long getResponseBy() {
		return responseBy;
	}

	public void setResponseBy(Long responseBy) {
		this.responseBy = responseBy;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(Boolean isDraft) {
		this.isDraft = isDraft;
	}

	/**
	 * A copy of the given answer; null gives null.
	 */
	public static ResponseAnswerVo populate(ResponseAnswer answer) {
		if (answer == null) {
			return null;
		}
		// Field and Response are passed by reference, so the copy and the source share those
		// objects.
		ResponseAnswerVo vo = new ResponseAnswerVo(answer.getId(), answer.getComment(), answer.getField(),
				answer.getResponse(), answer.getResponseBy(), answer.getValue(), answer.getObjectiveId(),
				answer.getIsDraft());
		// Set separately because the constructor has no companyId parameter; without this line the
		// copy would have a null companyId.
		vo.setCompanyId(answer.getCompanyId());
		return vo;
	}

}
