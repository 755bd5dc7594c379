/*
 * JAXB value object for the objectiveGradeDetails root element, pairing an id and a name with one
 * nested GradeDetailsBean; it holds state only.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The grades given to one objective or key result.
 */
@XmlRootElement(name = "objectiveGradeDetails")
public class ObjectiveGradeDetailsBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    /**
     * A single nested bean, not a list, written as one child grades element.
     */
    @XmlElement
    private GradeDetailsBean grades;

    public ObjectiveGradeDetailsBean() {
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

    public GradeDetailsBean getGrades() {
        return grades;
    }

    public void setGrades(GradeDetailsBean grades) {
        this.grades = grades;
    }
}
