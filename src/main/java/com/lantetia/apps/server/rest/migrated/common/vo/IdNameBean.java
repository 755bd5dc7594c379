/*
 * JAXB bean pairing a Long id with a name and an optional value string; other beans use it as a
 * small reference, such as a team's type and unit or a user's designation and role. Equality and
 * hash code use all three fields.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An id with its display name, and an optional value.
 */
@XmlRootElement(name = "idName")
public class IdNameBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String value;

    public IdNameBean() {
    }

    public IdNameBean(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public IdNameBean(Long id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses and rejects null, so equals(null) returns false.
        if (!(o instanceof IdNameBean)) {
            return false;
        }
        IdNameBean other = (IdNameBean) o;
        // Objects.equals treats two nulls as equal: new IdNameBean(1L, "A") equals new
        // IdNameBean(1L, "A", null), but it does not equal new IdNameBean(1L, "A", "x").
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(name, other.name)
                && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name, value);
    }

}
