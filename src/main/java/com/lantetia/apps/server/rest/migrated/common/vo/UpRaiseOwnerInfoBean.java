/*
 * Carries an owner's designation and a list of owner teams as IdNameBean values. JAXB binds it as
 * the "upRaiseInfo" element held inside OwnerBean.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "upRaiseInfo")
public class UpRaiseOwnerInfoBean {

    @XmlElement
    private IdNameBean ownerDesignation;

    /**
     * This field is null until it is set, and the setter stores the given list itself.
     */
    @XmlElement
    private List<IdNameBean> ownerTeams;

    public IdNameBean getOwnerDesignation() {
        return this.ownerDesignation;
    }

    public void setOwnerDesignation(IdNameBean ownerDesignation) {
        this.ownerDesignation = ownerDesignation;
    }

    public List<IdNameBean> getOwnerTeams() {
        return this.ownerTeams;
    }

    public void setOwnerTeams(List<IdNameBean> ownerTeams) {
        this.ownerTeams = ownerTeams;
    }

}
