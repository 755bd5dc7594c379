/*
 * JAXB bean for a team as the REST layer returns it. Beside id, name and description, it nests a
 * UserBean lead, another TeamBean as parent, and OwnerBean members. It also holds an external id,
 * a Jira groups string, a status string, and IdNameBean type and unit. Callers fill the six core
 * fields through the constructor and the rest through setters; it holds no logic.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.OwnerBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A team with its lead, parent team, members, Jira groups, type and unit.
 */
@XmlRootElement(name = "team")
public class TeamBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private UserBean teamLead;

    /**
     * A TeamBean nests its parent TeamBean, which may have its own parent, so the serialised form
     * is as deep as the parent chain the caller fills in; a null parent ends the chain.
     */
    @XmlElement
    private TeamBean parentTeam;

    @XmlElement
    private List<OwnerBean> teamMembers;

    @XmlElement
    private String externalId;

    /**
     * Jira groups is one string, not a list, so any separator between group names is chosen by the
     * code that fills it.
     */
    @XmlElement
    private String jiraGroups;

    @XmlElement
    private String status;

    @XmlElement
    private IdNameBean type;

    @XmlElement
    private IdNameBean unit;

    public TeamBean() {
    }

    /**
     * Sets only the six core fields; externalId, jiraGroups, status, type and unit stay null until
     * set. The members list is kept as passed, not copied.
     */
    public TeamBean(Long id, String name, String description, UserBean teamLead, TeamBean parentTeam, List<OwnerBean> teamMembers) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.teamLead = teamLead;
        this.parentTeam = parentTeam;
        this.teamMembers = teamMembers;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserBean getTeamLead() {
        return teamLead;
    }

    public void setTeamLead(UserBean teamLead) {
        this.teamLead = teamLead;
    }

    public TeamBean getParentTeam() {
        return parentTeam;
    }

    public void setParentTeam(TeamBean parentTeam) {
        this.parentTeam = parentTeam;
    }

    public List<OwnerBean> getTeamMembers() {
        return teamMembers;
    }

    public void setTeamMembers(List<OwnerBean> teamMembers) {
        this.teamMembers = teamMembers;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getJiraGroups() {
        return jiraGroups;
    }

    public void setJiraGroups(String jiraGroups) {
        this.jiraGroups = jiraGroups;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public IdNameBean getType() {
        return type;
    }

    public void setType(IdNameBean type) {
        this.type = type;
    }

    public IdNameBean getUnit() {
        return unit;
    }

    public void setUnit(IdNameBean unit) {
        this.unit = unit;
    }
}
