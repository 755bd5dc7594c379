/*
 * Holds a grading type and its settings as two plain strings in an XML element named
 * gradingSettings. The values string is stored whole and not parsed here, so its format is set by
 * whatever reads it.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * How a cycle is graded: the grading type and its settings.
 */
@XmlRootElement(name = "gradingSettings")
public class GradingSettingsBean {

    @XmlElement
    private String type;

    @XmlElement
    private String values;

    public GradingSettingsBean() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}
