/*
 * Carries one feedback record as an XML element named feedback, built through its no-argument
 * constructor and setters and read back through the matching getters. Every field is a nullable
 * reference, so any value left unset is left out when JAXB marshals the bean, rather than written
 * as an empty element. The bean keeps the list, user and sharing objects it is given by reference
 * and does no checking or copying of its own.
 */
package com.lantetia.apps.server.rest.migrated.feedback.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SharingBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A feedback: message, tag, labels, who gave it to whom, what it is about and who sees it.
 */
@XmlRootElement(name = "feedback")
public class FeedbackBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String message;

    @XmlElement
    private IdNameBean feedbackTag;

    /**
     * Each label is written as a repeated labels element with no wrapper element around them; a
     * null list and an empty list both write no elements.
     */
    @XmlElement
    private List<IdNameBean> labels;

    @XmlElement
    private UserBean creator;

    @XmlElement
    private UserBean receiver;

    /**
     * The resource is named by a plain id string and a type string; nothing here checks that the
     * two match or resolve to anything.
     */
    @XmlElement
    private String resourceId;

    @XmlElement
    private String resourceType;

    @XmlElement
    private SharingBean sharing;

    /**
     * JAXB writes java.util.Date values as xsd:dateTime text; created and modified are set
     * independently and nothing orders them.
     */
    @XmlElement
    private Date created;

    @XmlElement
    private Date modified;

    public FeedbackBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public IdNameBean getFeedbackTag() {
        return feedbackTag;
    }

    public void setFeedbackTag(IdNameBean feedbackTag) {
        this.feedbackTag = feedbackTag;
    }

    public List<IdNameBean> getLabels() {
        return labels;
    }

    /**
     * The caller's list is stored as is, so later changes to that list show up in this bean and in
     * what it marshals.
     */
    public void setLabels(List<IdNameBean> labels) {
        this.labels = labels;
    }

    public UserBean getCreator() {
        return creator;
    }

    public void setCreator(UserBean creator) {
        this.creator = creator;
    }

    public UserBean getReceiver() {
        return receiver;
    }

    public void setReceiver(UserBean receiver) {
        this.receiver = receiver;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public SharingBean getSharing() {
        return sharing;
    }

    public void setSharing(SharingBean sharing) {
        this.sharing = sharing;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}
