/*
 * Holds one key result as an XML element named keyResult, with identity and link ids, text, type
 * and behaviour, a linked issue or JQL string, nested actions, attachments, numeric values, custom
 * fields, due date, grades, owner, parent objective, progress, weightage and date formats. The
 * actions list holds more KeyResultBean instances, so the same type serves both a key result and
 * its actions, and the structure can nest. Most fields are nullable and drop out of the output
 * when unset. totalActions and weightage are primitive ints and are written as 0 when unset.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.AttachmentBean;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A key result or key result action with its values, progress, owner and grades.
 */
@XmlRootElement(name = "keyResult")
public class KeyResultBean {

    @XmlElement
    private Long id;

    /**
     * key is a string identifier held alongside the numeric id and linkId; this class does not
     * derive any of them from another.
     */
    @XmlElement
    private String key;

    @XmlElement
    private Long linkId;

    @XmlElement
    private String title;

    @XmlElement
    private String description;

    @XmlElement
    private IdNameBean type;

    @XmlElement
    private IdNameBean behavior;

    /**
     * issueId, jql and issue are independent: any mix of them can be set, and nothing here checks
     * that issue describes issueId.
     */
    @XmlElement
    private Long issueId;

    @XmlElement
    private String jql;

    @XmlElement
    private IssueBean issue;

    /**
     * Each action is a full KeyResultBean with its own fields, including its own actions list, so
     * marshalling walks every level that has been set.
     */
    @XmlElement
    private List<KeyResultBean> actions;

    /**
     * A stored count kept apart from actions; for example totalActions may be 12 while actions
     * holds only the 3 entries the caller set, because nothing here counts the list.
     */
    @XmlElement
    private int totalActions;

    @XmlElement
    private List<AttachmentBean> attachments;

    /**
     * currentValue, targetValue, maxTargetValue, minTargetValue and originalValue are stored as
     * given. No progress is computed from them here, and nothing checks that the minimum is at
     * most the maximum or that the target lies between them.
     */
    @XmlElement
    private Double currentValue;

    @XmlElement
    private Double targetValue;

    @XmlElement
    private Double maxTargetValue;

    @XmlElement
    private Double minTargetValue;

    @XmlElement
    private Double originalValue;

    @XmlElement
    private List<CustomFieldBean> customFields;

    /**
     * JAXB writes Date fields as xsd:dateTime text; the dateFormat and dateTimeFormat strings
     * below are carried as data, and this class does not use them to format anything.
     */
    @XmlElement
    private Date dueDate;

    @XmlElement
    private GradeDetailsBean grades;

    /**
     * Only a URL string, kept beside the grades object; nothing in this class follows it.
     */
    @XmlElement
    private String gradeApiUrl;

    @XmlElement
    private Date lastPunchedIn;

    /**
     * A nullable Integer, so a key result with no position set has no orderIndex element rather
     * than index 0.
     */
    @XmlElement
    private Integer orderIndex;

    @XmlElement
    private UserBean owner;

    @XmlElement
    private ObjectiveBean parentObjective;

    @XmlElement
    private ProgressBean progress;

    /**
     * A primitive int, so an unset value reads as 0 and is marshalled as 0; nothing here checks a
     * range or that weightages across key results add up to any total.
     */
    @XmlElement
    private int weightage;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public KeyResultBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IdNameBean getType() {
        return type;
    }

    public void setType(IdNameBean type) {
        this.type = type;
    }

    public IdNameBean getBehavior() {
        return behavior;
    }

    public void setBehavior(IdNameBean behavior) {
        this.behavior = behavior;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setIssueId(Long issueId) {
        this.issueId = issueId;
    }

    public String getJql() {
        return jql;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }

    public IssueBean getIssue() {
        return issue;
    }

    public void setIssue(IssueBean issue) {
        this.issue = issue;
    }

    public List<KeyResultBean> getActions() {
        return actions;
    }

    /**
     * The caller's list is kept by reference, so adding to it later changes this bean's actions
     * without another call to this setter, while totalActions stays as it was.
     */
    public void setActions(List<KeyResultBean> actions) {
        this.actions = actions;
    }

    public int getTotalActions() {
        return totalActions;
    }

    public void setTotalActions(int totalActions) {
        this.totalActions = totalActions;
    }

    public List<AttachmentBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentBean> attachments) {
        this.attachments = attachments;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public Double getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Double targetValue) {
        this.targetValue = targetValue;
    }

    public Double getMaxTargetValue() {
        return maxTargetValue;
    }

    public void setMaxTargetValue(Double maxTargetValue) {
        this.maxTargetValue = maxTargetValue;
    }

    public Double getMinTargetValue() {
        return minTargetValue;
    }

    public void setMinTargetValue(Double minTargetValue) {
        this.minTargetValue = minTargetValue;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public List<CustomFieldBean> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomFieldBean> customFields) {
        this.customFields = customFields;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public GradeDetailsBean getGrades() {
        return grades;
    }

    public void setGrades(GradeDetailsBean grades) {
        this.grades = grades;
    }

    public String getGradeApiUrl() {
        return gradeApiUrl;
    }

    public void setGradeApiUrl(String gradeApiUrl) {
        this.gradeApiUrl = gradeApiUrl;
    }

    public Date getLastPunchedIn() {
        return lastPunchedIn;
    }

    public void setLastPunchedIn(Date lastPunchedIn) {
        this.lastPunchedIn = lastPunchedIn;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public UserBean getOwner() {
        return owner;
    }

    public void setOwner(UserBean owner) {
        this.owner = owner;
    }

    public ObjectiveBean getParentObjective() {
        return parentObjective;
    }

    public void setParentObjective(ObjectiveBean parentObjective) {
        this.parentObjective = parentObjective;
    }

    public ProgressBean getProgress() {
        return progress;
    }

    public void setProgress(ProgressBean progress) {
        this.progress = progress;
    }

    public int getWeightage() {
        return weightage;
    }

    public void setWeightage(int weightage) {
        this.weightage = weightage;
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
