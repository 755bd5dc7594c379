/*
 * Describes sharing for JAXB binding as the "sharing" element: a type string, a description, and
 * the lists of teams and users involved.
 */
package com.lantetia.apps.server.rest.migrated.common.vo;

import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sharing")
public class SharingBean {

    @XmlElement
    private String type;
    @XmlElement
    private String description;
    @XmlElement
    private List<TeamBean> teams;
    @XmlElement
    private List<UserBean> users;

    /**
     * Both lists are stored exactly as passed, so later changes the caller makes to those lists
     * show through. description can only be set here, because it has no setter.
     */
    public SharingBean(String type, String description, List<TeamBean> teams, List<UserBean> users) {
        this.type = type;
        this.description = description;
        this.teams = teams;
        this.users = users;
    }

    /**
     * JAXB needs this no-argument constructor to create instances, and every field stays null
     * until it is set.
     */
    public SharingBean() {

    }

    public String getDescription() {
        return description;
    }

    public List<TeamBean> getTeams() {
        return teams;
    }

    public List<UserBean> getUsers() {
        return users;
    }

    public void setTeams(List<TeamBean> teams) {
        this.teams = teams;
    }

    public void setUsers(List<UserBean> users) {
        this.users = users;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
