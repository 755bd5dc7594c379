/*
 * JAXB value object that groups a list of DistributionUserResponseDetailsBean entries under one
 * resposeType string. DistributionUserDetailsBean holds a list of these in its responseDetails
 * field, and both fields here are set through setters.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponseDetails")
public class DistributionUserResponseBean {

    @XmlElement
    private String resposeType;

    @XmlElement
    private List<DistributionUserResponseDetailsBean> details;

    public String getResposeType() {
        return resposeType;
    }

    public void setResposeType(String resposeType) {
        this.resposeType = resposeType;
    }

    public List<DistributionUserResponseDetailsBean> getDetails() {
        return details;
    }

    public void setDetails(List<DistributionUserResponseDetailsBean> details) {
        this.details = details;
    }


}
