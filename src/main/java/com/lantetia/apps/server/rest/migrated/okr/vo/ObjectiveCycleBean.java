/*
 * Holds one objective cycle as an XML element named objectiveCycle: title, duration text, start
 * and end dates, status, grading settings, creation and modification records and date format
 * strings. Every field is a nullable reference set after the no-argument constructor, so a partly
 * filled cycle marshals with the unset elements left out. The class only keeps values and checks
 * nothing between them.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An objective cycle: its period, status and grading settings.
 */
@XmlRootElement(name = "objectiveCycle")
public class ObjectiveCycleBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String title;

    /**
     * duration is free text stored beside startDate and endDate and is not computed from them; a
     * cycle could hold one value in duration while its dates span a different period.
     */
    @XmlElement
    private String duration;

    /**
     * Nothing here checks that startDate comes before endDate or that either is set.
     */
    @XmlElement
    private Date startDate;

    @XmlElement
    private Date endDate;

    @XmlElement
    private IdNameBean status;

    /**
     * Nested whole, so a cycle's grading type and values string travel with it in the same
     * element.
     */
    @XmlElement
    private GradingSettingsBean gradingSettings;

    /**
     * created and createdBy are set separately, as are modified and modifiedBy, so a time can be
     * present with no user or the other way round.
     */
    @XmlElement
    private Date created;

    @XmlElement
    private UserBean createdBy;

    @XmlElement
    private Date modified;

    @XmlElement
    private UserBean modifiedBy;

    /**
     * Carried as data; JAXB writes the Date fields above as xsd:dateTime text regardless of these
     * strings.
     */
    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    public ObjectiveCycleBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public GradingSettingsBean getGradingSettings() {
        return gradingSettings;
    }

    public void setGradingSettings(GradingSettingsBean gradingSettings) {
        this.gradingSettings = gradingSettings;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public UserBean getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserBean createdBy) {
        this.createdBy = createdBy;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public UserBean getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserBean modifiedBy) {
        this.modifiedBy = modifiedBy;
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
