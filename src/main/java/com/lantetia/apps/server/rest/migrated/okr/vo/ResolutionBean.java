/*
 * Read-only value bean for a resolution: its self URI, name, id, description and icon URL. The
 * fields can only be filled through the full constructor, and each is serialized as its own
 * element.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;

public class ResolutionBean {
    @XmlElement
    private URI self;

    @XmlElement
    private String name;

    @XmlElement
    private String id;

    @XmlElement
    private String description;

    @XmlElement
    private String iconUrl;

    public ResolutionBean(URI self, String name, String id, String description, String iconUrl) {
        this.self = self;
        this.name = name;
        this.id = id;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    /**
     * Leaves every field null; frameworks that create beans reflectively need this no-argument
     * form.
     */
    public ResolutionBean() {
    }

    public URI getSelf() {
        return self;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
