/*
 * JAXB bean that extends the public UserBean with the application's own view of a user. It adds a
 * numeric id, the Jira user name, an external id, and the designation and role as IdNameBean
 * references. It also adds the manager and direct reports as UserBeans, teams as TeamBeans, audit
 * dates with the creating and modifying users, and date and date-time format strings. The
 * constructor sets only inherited fields; the added fields start null and are filled through
 * setters.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user with the app's own details: id, designation, role, manager, reports and teams.
 */
@XmlRootElement(name = "userDetails")
public class UserDetailsBean extends UserBean {

    /**
     * This numeric id belongs to the application and is separate from the inherited Jira key and
     * account id strings.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private String jiraUserName;

    @XmlElement
    private String externalId;

    @XmlElement
    private IdNameBean designation;

    @XmlElement
    private IdNameBean upraiseRole;

    /**
     * Manager and reports are plain UserBeans, not UserDetailsBeans, so they carry only the public
     * user fields and the nesting stops one level down.
     */
    @XmlElement
    private UserBean manager;

    @XmlElement
    private List<UserBean> directReports;

    @XmlElement
    private List<TeamBean> teams;

    @XmlElement
    private Date created;

    @XmlElement
    private UserBean creator;

    @XmlElement
    private Date modified;

    @XmlElement
    private UserBean modifiedBy;

    /**
     * The format strings are carried as given beside the created and modified dates; nothing here
     * formats a date with them.
     */
    @XmlElement
    private String dateFormat;

    @XmlElement
    private String dateTimeFormat;

    /**
     * JAXB needs this no-argument constructor; it calls UserBean's no-argument constructor, so
     * every field, inherited or added, starts null.
     */
    public UserDetailsBean() {
    }

    /**
     * Passes all fourteen arguments to UserBean and sets none of this class's own fields.
     */
    public UserDetailsBean(URI self, String accountId, String key, String name, String displayName, Boolean active, String emailAddress, Map<String, URI> avatarUrls, TimeZone timeZone, String locale, List<String> groups, List<String> applicationRoles, String expand, Boolean deleted) {
        super(self, accountId, key, name, displayName, active, emailAddress, avatarUrls, timeZone, locale, groups, applicationRoles, expand, deleted);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJiraUserName() {
        return jiraUserName;
    }

    public void setJiraUserName(String jiraUserName) {
        this.jiraUserName = jiraUserName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public IdNameBean getDesignation() {
        return designation;
    }

    public void setDesignation(IdNameBean designation) {
        this.designation = designation;
    }

    public IdNameBean getUpraiseRole() {
        return upraiseRole;
    }

    public void setUpraiseRole(IdNameBean upraiseRole) {
        this.upraiseRole = upraiseRole;
    }

    public UserBean getManager() {
        return manager;
    }

    public void setManager(UserBean manager) {
        this.manager = manager;
    }

    public List<UserBean> getDirectReports() {
        return directReports;
    }

    public void setDirectReports(List<UserBean> directReports) {
        this.directReports = directReports;
    }

    public List<TeamBean> getTeams() {
        return teams;
    }

    public void setTeams(List<TeamBean> teams) {
        this.teams = teams;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public UserBean getCreator() {
        return creator;
    }

    public void setCreator(UserBean creator) {
        this.creator = creator;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public UserBean getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserBean modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
