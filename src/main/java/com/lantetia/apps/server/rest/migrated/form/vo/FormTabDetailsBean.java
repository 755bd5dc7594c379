/*
 * Groups a tab's name with the FormFieldBean entries shown on it, serialized under the root
 * element formTabDetails; the field list is stored and returned as the same reference the caller
 * passed in.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formTabDetails")
public class FormTabDetailsBean {

    @XmlElement
    private String tabName;

    @XmlElement
    private List<FormFieldBean> fields;


    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public List<FormFieldBean> getFields() {
        return fields;
    }

    public void setFields(List<FormFieldBean> fields) {
        this.fields = fields;
    }
}
