/*
 * JAXB value object serialized as an anonymityDetails element, pairing a name with a Boolean
 * value, both set only through its constructor.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "anonymityDetails")
public class AnonymityDetailsBean {

    @XmlElement
    private String name;

    @XmlElement
    private Boolean value;

    public AnonymityDetailsBean(String name, Boolean value) {
        this.name = name;
        this.value = value;
    }
}
