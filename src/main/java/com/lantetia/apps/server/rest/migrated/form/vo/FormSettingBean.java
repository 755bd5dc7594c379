/*
 * Holds two tab-visibility switches, one for a feedback tab and one for an issue tab, under the
 * root element settings.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "settings")
public class FormSettingBean {

    /**
     * Boolean wrappers allow null, meaning the switch was not supplied, besides true and false.
     */
    @XmlElement
    private Boolean showFeedbackTab;

    @XmlElement
    private Boolean showIssueTab;

    public FormSettingBean(Boolean showFeedbackTab, Boolean showIssueTab) {
        this.showFeedbackTab = showFeedbackTab;
        this.showIssueTab = showIssueTab;
    }

    /**
     * The no-argument constructor lets JAXB create the bean before it fills the fields.
     */
    public FormSettingBean() {
    }

    public Boolean getShowFeedbackTab() {
        return showFeedbackTab;
    }

    public void setShowFeedbackTab(Boolean showFeedbackTab) {
        this.showFeedbackTab = showFeedbackTab;
    }

    public Boolean getShowIssueTab() {
        return showIssueTab;
    }

    public void setShowIssueTab(Boolean showIssueTab) {
        this.showIssueTab = showIssueTab;
    }
}
