/*
 * Declares the contract for one response to a Form: its status, the distribution user it belongs
 * to, its answers, the users it is shared with and its per-section scores. Each ResponseAnswer,
 * ResponseShare and SectionScore points back to its Response. Jackson deserializes the interface
 * as ResponseVo.
 */
package com.lantetia.apps.persistence.entity.response;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.vo.ResponseVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(as = ResponseVo.class)
public interface Response extends Auditable {
    public static final String ENTITY_NAME = "up_frm_res";
    public static final String ID = "id";
    public static final String STATUS = "status";
    public static final String FORM = "form";
    public static final String DISTRIBUTION_USER_ID = "distribution_user_id";
    public static final String FORM_ID = "form_id";
    public static final String COMPANY_ID = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    Integer getStatus();

    void setStatus(Integer status);

    Form getForm();

    void setForm(Form form);

    /**
     * No setter for the distribution user is declared, so this link can only be read through this
     * type.
     */
    DistributionUser getDistributionUser();

    List<ResponseAnswer> getResponseAnswers();

    void setResponseAnswers(List<ResponseAnswer> responseAnswers);

    List<ResponseShare> getResponseShares();

    void setResponseShares(List<ResponseShare> responseShares);

    /**
     * Adds one share, alongside setResponseShares, which takes a whole list.
     */
    void addResponseShare(ResponseShare responseShare);

    List<SectionScore> getSectionScores();

    void setSectionScores(List<SectionScore> sectionScores);

    Integer getActionId();

    /**
     * The action id, draft check and selected field id have getters only. The selected field id is
     * a Long, like the field id that Form.validateSingleResponse takes.
     */
    boolean isDraftAction();

    Long getSelectedFieldId();
}
