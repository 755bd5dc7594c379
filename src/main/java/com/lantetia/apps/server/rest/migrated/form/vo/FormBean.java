/*
 * Holds one form as an XML element named form, with nested settings, status, categories and tabs
 * objects whose content this class does not inspect. It can be built empty and filled through
 * setters, or given just id, name and description through the three-argument constructor, which
 * leaves every other field null. Each field is a boxed or object type, so unset values are omitted
 * on marshal instead of appearing as zeros.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A form (review template) with its settings, status, tabs and categories.
 */
@XmlRootElement(name = "form")
public class FormBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * baseTemplate and workflow are free text here; no set of allowed values is enforced.
     */
    @XmlElement
    private String baseTemplate;

    @XmlElement
    private String workflow;

    @XmlElement
    private List<IdNameBean> categories;

    /**
     * Carries only a URL string, not the questions themselves; nothing in this class fetches it.
     */
    @XmlElement
    private String fetchQuestionsUrl;

    @XmlElement
    private UserBean modifiedBy;

    /**
     * A stored count, not derived from any list in this bean; null means it was not set.
     */
    @XmlElement
    private Integer noOfDistributions;

    @XmlElement
    private FormSettingBean settings;

    @XmlElement
    private IdNameBean status;

    @XmlElement
    private List<FormTabDetailsBean> tabs;

    public FormBean() {
    }

    /**
     * Sets only the identity and text fields, so settings, status, tabs and the rest stay null and
     * are left out of the marshalled form.
     */
    public FormBean(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseTemplate() {
        return baseTemplate;
    }

    public void setBaseTemplate(String baseTemplate) {
        this.baseTemplate = baseTemplate;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public List<IdNameBean> getCategories() {
        return categories;
    }

    public void setCategories(List<IdNameBean> categories) {
        this.categories = categories;
    }

    public String getFetchQuestionsUrl() {
        return fetchQuestionsUrl;
    }

    public void setFetchQuestionsUrl(String fetchQuestionsUrl) {
        this.fetchQuestionsUrl = fetchQuestionsUrl;
    }

    public UserBean getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserBean modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Integer getNoOfDistributions() {
        return noOfDistributions;
    }

    public void setNoOfDistributions(Integer noOfDistributions) {
        this.noOfDistributions = noOfDistributions;
    }

    public FormSettingBean getSettings() {
        return settings;
    }

    public void setSettings(FormSettingBean settings) {
        this.settings = settings;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public List<FormTabDetailsBean> getTabs() {
        return tabs;
    }

    /**
     * Stores the caller's list by reference; JAXB writes the entries as repeated tabs elements in
     * that list's order.
     */
    public void setTabs(List<FormTabDetailsBean> tabs) {
        this.tabs = tabs;
    }
}
