/*
 * JAXB value object for the objectiveLink root element, holding the two linked objects, the
 * weightage of the link, its id and its creation date. It has a no-argument constructor and plain
 * accessors and no logic of its own.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A link between two objects (objectives or cycles) with its weightage.
 */
@XmlRootElement(name = "objectiveLink")
public class ObjectiveLinkBean {

    @XmlElement
    private Long id;

    /**
     * Typed as Object so that either kind of linked object fits in the same field; callers must
     * cast when they read it back.
     */
    @XmlElement
    private Object sourceObject;

    @XmlElement
    private Object linkedObject;

    /**
     * A primitive int, so an unset weightage reads and marshals as 0 rather than being left out.
     */
    @XmlElement
    private int weightage;

    @XmlElement
    private Date created;

    public ObjectiveLinkBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getSourceObject() {
        return sourceObject;
    }

    public void setSourceObject(Object sourceObject) {
        this.sourceObject = sourceObject;
    }

    public Object getLinkedObject() {
        return linkedObject;
    }

    public void setLinkedObject(Object linkedObject) {
        this.linkedObject = linkedObject;
    }

    public int getWeightage() {
        return weightage;
    }

    public void setWeightage(int weightage) {
        this.weightage = weightage;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
