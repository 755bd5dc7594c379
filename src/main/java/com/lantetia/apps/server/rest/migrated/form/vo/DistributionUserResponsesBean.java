/*
 * JAXB value object serialized as a distributionUserResponses element. It combines a
 * distribution's id, name and description with two URL strings, one DistributionUserDetailsBean
 * and a list of FormTabDetailsBean tabs. The distribution is carried as flat fields rather than as
 * a nested DistributionBean, and every field stays null until its setter runs.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponses")
public class DistributionUserResponsesBean {
    @XmlElement
    private Long distributionId;

    @XmlElement
    private String distributionName;

    @XmlElement
    private String distributionDescription;

    /**
     * Like getTemplateQuestionsUrl below, this field name begins with get, so its accessors read
     * getGetDistributionDetailsUrl and setGetDistributionDetailsUrl.
     */
    @XmlElement
    private String getDistributionDetailsUrl;

    @XmlElement
    private String getTemplateQuestionsUrl;

    /**
     * A single nested object, which can itself nest response groups through its responseDetails
     * list.
     */
    @XmlElement
    private DistributionUserDetailsBean distributionUserDetails;

    /**
     * The tabs list is stored by reference as passed to setTabs, so changes the caller makes
     * afterwards show up when the object is serialized.
     */
    @XmlElement
    private List<FormTabDetailsBean> tabs;

    public Long getDistributionId() {
        return distributionId;
    }

    public void setDistributionId(Long distributionId) {
        this.distributionId = distributionId;
    }

    public String getDistributionName() {
        return distributionName;
    }

    public void setDistributionName(String distributionName) {
        this.distributionName = distributionName;
    }

    public String getDistributionDescription() {
        return distributionDescription;
    }

    public void setDistributionDescription(String distributionDescription) {
        this.distributionDescription = distributionDescription;
    }

    public String getGetDistributionDetailsUrl() {
        return getDistributionDetailsUrl;
    }

    public void setGetDistributionDetailsUrl(String getDistributionDetailsUrl) {
        this.getDistributionDetailsUrl = getDistributionDetailsUrl;
    }

    public DistributionUserDetailsBean getDistributionUserDetails() {
        return distributionUserDetails;
    }

    public void setDistributionUserDetails(DistributionUserDetailsBean distributionUserDetails) {
        this.distributionUserDetails = distributionUserDetails;
    }

    public List<FormTabDetailsBean> getTabs() {
        return tabs;
    }

    public void setTabs(List<FormTabDetailsBean> tabs) {
        this.tabs = tabs;
    }

    public String getGetTemplateQuestionsUrl() {
        return getTemplateQuestionsUrl;
    }

    public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
        this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
    }
}
