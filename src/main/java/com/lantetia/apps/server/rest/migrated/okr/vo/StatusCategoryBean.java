/*
 * JAXB value object for the statusCategory root element, carrying self, id, key, colorName and
 * name. It can be built empty and filled through setters, or filled in one step through the
 * five-argument constructor; it has no logic of its own.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The category of an issue status: key, colour and name.
 */
@XmlRootElement(name = "statusCategory")
public class StatusCategoryBean {

    @XmlElement
    private String self;

    @XmlElement
    private Long id;

    @XmlElement
    private String key;

    @XmlElement
    private String colorName;

    @XmlElement
    private String name;

    /**
     * Leaves every field null; this is the constructor JAXB uses when unmarshalling.
     */
    public StatusCategoryBean() {
    }

    /**
     * Stores each argument as given, null included, in the order self, id, key, colorName, name.
     */
    public StatusCategoryBean(String self, Long id, String key, String colorName, String name) {
        this.self = self;
        this.id = id;
        this.key = key;
        this.colorName = colorName;
        this.name = name;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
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

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
