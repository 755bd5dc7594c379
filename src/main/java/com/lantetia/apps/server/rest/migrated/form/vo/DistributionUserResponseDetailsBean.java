/*
 * JAXB value object for one entry inside a DistributionUserResponseBean. It carries an id, a
 * reviewer and an assignee as UserBean values, a status as IdNameBean and a URL string. Its fields
 * have the same names and types as five of the fields in DistributionUserDetailsBean, without the
 * team member, HR user, scores, open flag or nested responses.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponseDetails")
public class DistributionUserResponseDetailsBean {

    @XmlElement
    private Long id;

    @XmlElement
    private UserBean reviewer;

    @XmlElement
    private IdNameBean status;

    @XmlElement
    private UserBean assignedTo;

    /**
     * The field name begins with get, which is why the accessors are
     * getGetDistributionUserResponseUrl and setGetDistributionUserResponseUrl.
     */
    @XmlElement
    private String getDistributionUserResponseUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UserBean getReviewer() {
        return reviewer;
    }

    public void setReviewer(UserBean reviewer) {
        this.reviewer = reviewer;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public UserBean getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(UserBean assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getGetDistributionUserResponseUrl() {
        return getDistributionUserResponseUrl;
    }

    public void setGetDistributionUserResponseUrl(String getDistributionUserResponseUrl) {
        this.getDistributionUserResponseUrl = getDistributionUserResponseUrl;
    }


}
