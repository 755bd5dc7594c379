/*
 * Pairs one key result with a list of grade items as an XML element named krGrade, plus date
 * format strings. The key result is nested whole, including its own grades field, and this class
 * does not reconcile that field with the grades list held here.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A key result with its grades.
 */
@XmlRootElement(name = "krGrade")
public class KrGradeBean {

    @XmlElement
    private KeyResultBean keyResult;

    @XmlElement
    private List<ObjectiveGradeItemBean> grades;

    /**
     * Carried as data beside the key result; this class applies neither format to anything.
     */
    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public KrGradeBean() {
    }

    public KeyResultBean getKeyResult() {
        return keyResult;
    }

    public void setKeyResult(KeyResultBean keyResult) {
        this.keyResult = keyResult;
    }

    public List<ObjectiveGradeItemBean> getGrades() {
        return grades;
    }

    public void setGrades(List<ObjectiveGradeItemBean> grades) {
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
