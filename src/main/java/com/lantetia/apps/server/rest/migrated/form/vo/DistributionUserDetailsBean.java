/*
 * JAXB value object serialized as a distributionUserDetails element. It holds a team member,
 * reviewer, HR user and assignee as UserBean values, a status and scores as IdNameBean values, an
 * open flag and a URL string. It also holds a list of DistributionUserResponseBean groups, each of
 * which holds DistributionUserResponseDetailsBean entries. No constructor is declared, so Java
 * supplies the no-argument one JAXB uses, and every field is filled through its setter.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserDetails")
public class DistributionUserDetailsBean {

    @XmlElement
    private Long id;

    /**
     * The element name is taken from the field, so clients read and write it with exactly this
     * spelling.
     */
    @XmlElement
    private String resposeType;

    /**
     * A Boolean, so it can be null as well as true or false. The getter is getIsOpen because the
     * field name already starts with is.
     */
    @XmlElement
    private Boolean isOpen;

    @XmlElement
    private UserBean teamMember;

    @XmlElement
    private UserBean reviewer;

    @XmlElement
    private IdNameBean status;

    /**
     * Held as IdNameBean entries in a list, which is null until setScores is called.
     */
    @XmlElement
    private List<IdNameBean> scores;

    @XmlElement
    private UserBean hrUser;

    @XmlElement
    private UserBean assignedTo;

    @XmlElement
    private String getDistributionUserResponseUrl;

    /**
     * Nests the per-response groups. The list is held by reference and is null unless
     * setResponseDetails is called.
     */
    @XmlElement
    private List<DistributionUserResponseBean> responseDetails;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UserBean getTeamMember() {
        return teamMember;
    }

    public void setTeamMember(UserBean teamMember) {
        this.teamMember = teamMember;
    }

    public UserBean getReviewer() {
        return reviewer;
    }

    public void setReviewer(UserBean reviewer) {
        this.reviewer = reviewer;
    }


    public UserBean getHrUser() {
        return hrUser;
    }

    public void setHrUser(UserBean hrUser) {
        this.hrUser = hrUser;
    }

    public UserBean getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(UserBean assignedTo) {
        this.assignedTo = assignedTo;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public String getGetDistributionUserResponseUrl() {
        return getDistributionUserResponseUrl;
    }

    public void setGetDistributionUserResponseUrl(String getDistributionUserResponseUrl) {
        this.getDistributionUserResponseUrl = getDistributionUserResponseUrl;
    }

    public List<DistributionUserResponseBean> getResponseDetails() {
        return responseDetails;
    }

    public void setResponseDetails(List<DistributionUserResponseBean> responseDetails) {
        this.responseDetails = responseDetails;
    }

    public String getResposeType() {
        return resposeType;
    }

    public void setResposeType(String resposeType) {
        this.resposeType = resposeType;
    }

    public List<IdNameBean> getScores() {
        return scores;
    }

    public void setScores(List<IdNameBean> scores) {
        this.scores = scores;
    }

}
