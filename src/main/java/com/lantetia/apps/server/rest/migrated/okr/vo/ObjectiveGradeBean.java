/*
 * Serves as the JAXB bean for the root element objectiveGrades, holding a single gradedBy item
 * that is set and read through plain accessors with no checks.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Objective Grade bean
 */
@XmlRootElement(name = "objectiveGrades")
public class ObjectiveGradeBean {

    @XmlElement
    private ObjectiveGradeItemBean gradedBy;

    public ObjectiveGradeItemBean getGradedBy() {
        return gradedBy;
    }

    public void setGradedBy(ObjectiveGradeItemBean gradedBy) {
        this.gradedBy = gradedBy;
    }
}
