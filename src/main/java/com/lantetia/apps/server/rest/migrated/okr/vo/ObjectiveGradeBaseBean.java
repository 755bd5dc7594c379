/*
 * JAXB value object marshalled as the root element objectiveGrades, pairing a list of objective
 * grades with two format strings. It holds state only, with the no-argument constructor JAXB needs
 * for unmarshalling and plain accessors.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Objective grades with the date formats to read them with.
 */
@XmlRootElement(name = "objectiveGrades")
public class ObjectiveGradeBaseBean {

    /**
     * Each list member is written as its own grades element when marshalled; a null list writes
     * none.
     */
    @XmlElement
    private List<ObjectiveGradeBean> grades;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public ObjectiveGradeBaseBean() {
    }

    public List<ObjectiveGradeBean> getGrades() {
        return grades;
    }

    public void setGrades(List<ObjectiveGradeBean> grades) {
        this.grades = grades;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
