/*
 * Holds an owner's details for JAXB output as the "owner" element. It pairs the Jira-side UserBean
 * with an UpRaiseOwnerInfoBean that carries the designation and teams, and each is read and set
 * through plain accessors.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "owner")
public class OwnerBean {

    @XmlElement
    private UserBean jiraInfo;

    @XmlElement
    private UpRaiseOwnerInfoBean upRaiseInfo;

    public UserBean getJiraInfo() {
        return this.jiraInfo;
    }

    public void setJiraInfo(UserBean jiraInfo) {
        this.jiraInfo = jiraInfo;
    }

    public UpRaiseOwnerInfoBean getUpRaiseInfo() {
        return this.upRaiseInfo;
    }

    public void setUpRaiseInfo(UpRaiseOwnerInfoBean upRaiseInfo) {
        this.upRaiseInfo = upRaiseInfo;
    }

}
