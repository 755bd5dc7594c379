/*
 * Links an objective, by its id and a details URL, to a nested FormFieldResponseBean, serialized
 * under the root element formObjectiveField.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formObjectiveField")
public class FormObjectiveFieldResponseBean {

    @XmlElement
    private Long objectiveId;
    /**
     * Because the field itself is named getObjectiveDetailsUrl, its accessors become
     * getGetObjectiveDetailsUrl and setGetObjectiveDetailsUrl, and the element is written under
     * the field's name.
     */
    @XmlElement
    private String getObjectiveDetailsUrl;

    @XmlElement
    private FormFieldResponseBean response;

    public Long getObjectiveId() {
        return objectiveId;
    }

    public void setObjectiveId(Long objectiveId) {
        this.objectiveId = objectiveId;
    }

    public String getGetObjectiveDetailsUrl() {
        return getObjectiveDetailsUrl;
    }

    public void setGetObjectiveDetailsUrl(String getObjectiveDetailsUrl) {
        this.getObjectiveDetailsUrl = getObjectiveDetailsUrl;
    }

    public FormFieldResponseBean getResponse() {
        return response;
    }

    public void setResponse(FormFieldResponseBean response) {
        this.response = response;
    }
}
