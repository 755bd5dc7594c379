/*
 * Holds one grade record as an XML element named gradeDetails. Grade and average grade are kept as
 * strings, so numeric and letter grades fit the same field and no arithmetic is done on them here.
 * The comment, remarks and grading time are set independently.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A grade with its comment, remarks, average and when it was given.
 */
@XmlRootElement(name = "gradeDetails")
public class GradeDetailsBean {

    @XmlElement
    private String grade;

    /**
     * Stored as given, not computed from grade or any other field in this bean.
     */
    @XmlElement
    private String averageGrade;

    @XmlElement
    private String comment;

    @XmlElement
    private String remarks;

    @XmlElement
    private Date gradedOn;

    public GradeDetailsBean() {
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getAverageGrade() {
        return averageGrade;
    }

    public void setAverageGrade(String averageGrade) {
        this.averageGrade = averageGrade;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Date getGradedOn() {
        return gradedOn;
    }

    public void setGradedOn(Date gradedOn) {
        this.gradedOn = gradedOn;
    }
}
