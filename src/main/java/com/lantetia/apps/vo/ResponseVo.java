/*
 * A response value object implementing Response, carrying the form, distribution user, answers,
 * shares and section scores along with request state. The form field is left out of Jackson JSON
 * output.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class ResponseVo extends AuditableVo implements Response {

    private static final long serialVersionUID = 7754910355923304985L;

    private Long id;
    private Integer actionId;

    /**
     * Excluded from JSON by Jackson, so a serialized response carries no form; a response read
     * back from JSON has a null form until setForm is called.
     */
    @JsonIgnore
    private Form form;

    private DistributionUser distributionUser;
    private List<ResponseAnswer> responseAnswers;
    private List<ResponseShare> responseShares;
    private List<SectionScore> sectionScores;
    private Long companyId;
    /**
     * Only accessible through this class; it has no counterpart in the Response methods overridden
     * here.
     */
    private User loggedInUser;
    private Integer status;
    private Integer tabId;
    /**
     * A primitive, so it reads false until set, unlike the nullable Integer and Long fields.
     */
    private boolean draftAction;
    private Long selectedFieldId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Form getForm() {
        return form;
    }

    @Override
    public void setForm(Form form) {
        this.form = form;
    }

    @Override
    public DistributionUser getDistributionUser() {
        return distributionUser;
    }

    public void setDistributionUser(DistributionUser distributionUser) {
        this.distributionUser = distributionUser;
    }

    @Override
    public void setResponseAnswers(List<ResponseAnswer> responseAnswers) {
        this.responseAnswers = responseAnswers;
    }

    @Override
    public List<ResponseAnswer> getResponseAnswers() {
        return responseAnswers;
    }

    @Override
    public void setResponseShares(List<ResponseShare> responseShares) {
        this.responseShares = responseShares;
    }

    @Override
    public List<ResponseShare> getResponseShares() {
        return responseShares;
    }

    @Override
    public void addResponseShare(ResponseShare responseShare) {
        // The shares list must already be set, because this does not create it and a null list
        // throws here. The share is appended first, and then its back-reference is pointed at this
        // response, so both sides agree.
        getResponseShares().add(responseShare);
        responseShare.setResponse(this);
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public List<SectionScore> getSectionScores() {
        return sectionScores;
    }

    @Override
    public void setSectionScores(List<SectionScore> sectionScores) {
        this.sectionScores = sectionScores;
    }

    @Override
    public Long getCompanyId() {
        return companyId;
    }

    @Override
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    @Override
    public Integer getActionId() {
        return actionId;
    }

    @Override
    public boolean isDraftAction() {
        return draftAction;
    }

    public void setDraftAction(boolean draftAction) {
        this.draftAction = draftAction;
    }

    @Override
    public Long getSelectedFieldId() {
        return this.selectedFieldId;
    }

    public void setSelectedFieldId(Long selectedFieldId) {
        this.selectedFieldId = selectedFieldId;
    }

    public Integer getTabId() {
        return tabId;
    }

    public void setTabId(Integer tabId) {
        this.tabId = tabId;
    }
}
