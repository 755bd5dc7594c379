/*
 * Read-only value bean for a status: self link, id, name, description, icon URL and a nested
 * status category. Unlike ResolutionBean, self is kept as a plain String rather than a URI. Values
 * come only from the full constructor.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;

public class StatusBean {
    @XmlElement
    private String self;

    @XmlElement
    private String id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private String iconUrl;

    /**
     * Nested bean, serialized as a child element of the status.
     */
    @XmlElement
    private StatusCategoryBean statusCategory;

    public StatusBean(String self, String id, String name, String description, String iconUrl, StatusCategoryBean statusCategory) {
        this.self = self;
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.statusCategory = statusCategory;
    }

    /**
     * Leaves every field null, including statusCategory; frameworks that instantiate beans
     * reflectively need this form.
     */
    public StatusBean() {
    }

    public String getSelf() {
        return self;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public StatusCategoryBean getStatusCategory() {
        return statusCategory;
    }
}
