/*
 * Holds one comment as an XML element named comment, with its text, an event type string, the
 * creating user and two timestamps. All fields are nullable references set through setters after
 * the no-argument constructor that JAXB needs for unmarshalling, and unset ones are omitted on
 * marshal.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A comment with its event type, creator and times.
 */
@XmlRootElement(name = "comment")
public class CommentBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String message;

    /**
     * Free text; this class accepts any event type string and does not check it against a fixed
     * set.
     */
    @XmlElement
    private String eventType;

    @XmlElement
    private UserBean creator;

    @XmlElement
    private Date created;

    /**
     * Set separately from created; nothing here keeps modified at or after created.
     */
    @XmlElement
    private Date modified;

    public CommentBean() {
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

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public UserBean getCreator() {
        return creator;
    }

    public void setCreator(UserBean creator) {
        this.creator = creator;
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
