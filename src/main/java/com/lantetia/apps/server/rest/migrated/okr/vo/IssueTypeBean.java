/*
 * Holds one issue type as an XML element named issueType: a self link, a string id, description,
 * icon URL, name, a sub-task flag and an avatar id. It can be filled field by field after the
 * no-argument constructor, or all at once through the seven-argument constructor, which assigns
 * each argument to the field of the same name.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An issue type: its name, description, icon and whether it is a sub-task type.
 */
@XmlRootElement(name = "issueType")
public class IssueTypeBean {

    @XmlElement
    private String self;

    /**
     * The id is a string, unlike avatarId, which is a nullable Long; an id such as "10001" is kept
     * as text.
     */
    @XmlElement
    private String id;

    @XmlElement
    private String description;

    @XmlElement
    private String iconUrl;

    @XmlElement
    private String name;

    /**
     * A primitive boolean, so an unset flag reads and marshals as false; its getter is isSubtask
     * rather than getSubtask.
     */
    @XmlElement
    private boolean subtask;

    @XmlElement
    private Long avatarId;

    public IssueTypeBean() {
    }

    /**
     * Arguments are positional, and three of them are adjacent strings (description, iconUrl,
     * name), so swapping two of them compiles without error.
     */
    public IssueTypeBean(String self, String id, String description, String iconUrl, String name, boolean subtask, Long avatarId) {
        this.self = self;
        this.id = id;
        this.description = description;
        this.iconUrl = iconUrl;
        this.name = name;
        this.subtask = subtask;
        this.avatarId = avatarId;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSubtask() {
        return subtask;
    }

    public void setSubtask(boolean subtask) {
        this.subtask = subtask;
    }

    public Long getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(Long avatarId) {
        this.avatarId = avatarId;
    }
}
