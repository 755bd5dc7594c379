/*
 * JAXB value object for an anonymity element, holding a type string and a list of
 * AnonymityDetailsBean entries, both set only through the constructor.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "anonymity")
public class DistributionAnonymityBean {

    @XmlElement
    private String type;

    @XmlElement
    private List<AnonymityDetailsBean> details;

    public DistributionAnonymityBean(String type, List<AnonymityDetailsBean> details) {
        this.type = type;
        this.details = details;
    }
}
