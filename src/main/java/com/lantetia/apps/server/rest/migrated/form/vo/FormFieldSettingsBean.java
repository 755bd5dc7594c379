/*
 * Holds the settings of one form question as a JAXB-bound record under the root element
 * formFieldSettings. It pairs the question's type and id with display options, a list of answer
 * choices, scoring values and an ordering number. Every field carries @XmlElement, so JAXB binds
 * the fields themselves, and each accessor pair only stores or returns the value exactly as given.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formFieldSettings")
public class FormFieldSettingsBean {


    @XmlElement
    private String questionType;
    @XmlElement
    private Long questionId;

    @XmlElement
    private String details;

    @XmlElement
    private String range;

    /**
     * Flag-like settings such as this one, isMandatory, addCommentBox and score are kept as text
     * rather than Boolean, so whatever string arrives is stored unchanged and the code that reads
     * it must interpret it.
     */
    @XmlElement
    private String startAtOne;

    @XmlElement
    private String extremeLabels;

    /**
     * The setter stores the caller's list reference and the getter returns that same list, so a
     * change made through either side shows up in this bean.
     */
    @XmlElement
    private List<FormFieldChoicesBean> choices;

    @XmlElement
    private String defaultValue;

    @XmlElement
    private String instructions;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String isMandatory;


    @XmlElement
    private String addCommentBox;

    @XmlElement
    private String score;

    /**
     * weightage is a Long wrapper, so an absent element leaves it null, unlike sequenceId below.
     */
    @XmlElement
    private Long weightage;


    /**
     * As a primitive int this reads as 0 when the element is missing or the setter is never
     * called, so a stored 0 cannot be told apart from no ordering value.
     */
    @XmlElement
    private int sequenceId;


    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getStartAtOne() {
        return startAtOne;
    }

    public void setStartAtOne(String startAtOne) {
        this.startAtOne = startAtOne;
    }

    public String getExtremeLabels() {
        return extremeLabels;
    }

    public void setExtremeLabels(String extremeLabels) {
        this.extremeLabels = extremeLabels;
    }

    public List<FormFieldChoicesBean> getChoices() {
        return choices;
    }

    public void setChoices(List<FormFieldChoicesBean> choices) {
        this.choices = choices;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }


    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(String isMandatory) {
        this.isMandatory = isMandatory;
    }

    public String getAddCommentBox() {
        return addCommentBox;
    }

    public void setAddCommentBox(String addCommentBox) {
        this.addCommentBox = addCommentBox;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Long getWeightage() {
        return weightage;
    }

    public void setWeightage(Long weightage) {
        this.weightage = weightage;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
}
