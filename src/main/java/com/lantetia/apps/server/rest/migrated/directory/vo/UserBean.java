/*
 * JAXB bean for a Jira user in the shape the public API uses; UserDetailsBean extends it. It holds
 * the user's self link, account id, key, user name and display name. It also holds active and
 * deleted flags, an email, avatar URLs keyed by string, a time zone, a locale string, group names,
 * application roles and an expand string. It is plain data: the fourteen-argument constructor and
 * the setters store what they are given.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira user as the public API shows it: key, names, mail, avatars and time zone.
 */
@XmlRootElement(name = "user")
public class UserBean {

    @XmlElement
    private URI self;

    /**
     * Account id, key and name are separate strings; the bean does not derive one from another or
     * check that any is set.
     */
    @XmlElement
    private String accountId;

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    /**
     * Active and deleted are boxed Booleans, so null means the flag was not given and differs from
     * false; unboxing a null one throws NullPointerException.
     */
    @XmlElement
    private Boolean active;

    @XmlElement
    private String emailAddress;

    @XmlElement
    private Map<String, URI> avatarUrls;

    @XmlElement
    private TimeZone timeZone;

    @XmlElement
    private String locale;

    @XmlElement
    private List<String> groups;

    @XmlElement
    private List<String> applicationRoles;

    @XmlElement
    private String expand;

    @XmlElement
    private Boolean deleted;

    /**
     * JAXB requires this no-argument constructor to create the bean when unmarshalling;
     * UserDetailsBean's no-argument constructor calls it implicitly.
     */
    public UserBean() {
    }

    /**
     * Stores each argument as given; the avatar map and the groups and roles lists are shared with
     * the caller, not copied, so changing them afterwards changes this bean.
     */
    public UserBean(URI self, String accountId, String key, String name, String displayName, Boolean active, String emailAddress, Map<String, URI> avatarUrls, TimeZone timeZone, String locale, List<String> groups, List<String> applicationRoles, String expand, Boolean deleted) {
        this.self = self;
        this.accountId = accountId;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.active = active;
        this.emailAddress = emailAddress;
        this.avatarUrls = avatarUrls;
        this.timeZone = timeZone;
        this.locale = locale;
        this.groups = groups;
        this.applicationRoles = applicationRoles;
        this.expand = expand;
        this.deleted = deleted;
    }

    public URI getSelf() {
        return self;
    }

    public void setSelf(URI self) {
        this.self = self;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Map<String, URI> getAvatarUrls() {
        return avatarUrls;
    }

    public void setAvatarUrls(Map<String, URI> avatarUrls) {
        this.avatarUrls = avatarUrls;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getApplicationRoles() {
        return applicationRoles;
    }

    public void setApplicationRoles(List<String> applicationRoles) {
        this.applicationRoles = applicationRoles;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
