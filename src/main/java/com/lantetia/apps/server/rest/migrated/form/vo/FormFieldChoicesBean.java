/*
 * Carries one choice of a form field as an XML element named choice: a primitive long id, which
 * reads as 0 when unset, a name and a nullable score. A null score is left out when marshalled, so
 * a choice without a score differs from one scored 0.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A choice of a form field with its score.
 */
@XmlRootElement(name = "choice")
public class FormFieldChoicesBean {

    @XmlElement
    private long id;

    @XmlElement
    private String name;

    @XmlElement
    private Long score;

    public FormFieldChoicesBean() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }
}
