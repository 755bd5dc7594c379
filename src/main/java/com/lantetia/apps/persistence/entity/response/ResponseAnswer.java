/*
 * Declares the contract for one answer within a Response: the Field it answers, an objective id,
 * the id of whoever responded, the answer value and a comment, both as strings, and a draft flag.
 * Jackson deserializes the interface as ResponseAnswerVo.
 */
package com.lantetia.apps.persistence.entity.response;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = ResponseAnswerVo.class)
public interface ResponseAnswer {
    public static final String ENTITY_NAME = "up_frm_res_ans";
    public static final String ID = "id";
    public static final String COMMENT = "comment";
    public static final String RESPONSE_ID = "response_id";
    public static final String RESPONSE_BY = "response_by";
    public static final String VALUE = "value";
    public static final String FIELD_ID = "field_id";
    public static final String OBJECTIVE_ID = "objective_id";
    public static final String IS_DRAFT = "is_draft";
    public static final String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    Response getResponse();

    void setResponse(Response response);

    Field getField();

    void setField(Field field);

    /**
     * Field has its own getObjectiveId and its own ResponseAnswer link, so the answer and its
     * field each carry an objective id.
     */
    Long getObjectiveId();

    void setObjectiveId(Long objectiveId);

    Long getResponseBy();

    void setResponseBy(Long responseBy);

    String getComment();

    void setComment(String comment);

    /**
     * Every answer value is a single String, whatever the type of the linked Field.
     */
    String getValue();

    void setValue(String value);

    /**
     * A wrapper Boolean, so the draft flag may be null besides true or false.
     */
    Boolean getIsDraft();

    void setIsDraft(Boolean isDraft);
}
