/*
 * JAXB bean serialised as an attachment element, carrying an attachment's id, creator name,
 * creation date, file name, content type and byte size. Callers build it with the six-argument
 * constructor or fill it through the setters; it holds no logic.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An attachment: who added it when, its file name, type and size in bytes.
 */
@XmlRootElement(name = "attachment")
public class AttachmentBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String createdBy;

    @XmlElement
    private Date created;

    @XmlElement
    private String name;

    @XmlElement
    private String contentType;

    /**
     * Primitive long, so size is never null and is 0 until set, unlike the nullable Long id.
     */
    @XmlElement
    private long size;

    /**
     * JAXB needs this no-argument constructor to create the bean when unmarshalling; every field
     * starts null except size, which starts at 0.
     */
    public AttachmentBean() {
    }

    public AttachmentBean(Long id, String createdBy, Date created, String name, String contentType, long size) {
        this.id = id;
        this.createdBy = createdBy;
        this.created = created;
        this.name = name;
        this.contentType = contentType;
        this.size = size;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
