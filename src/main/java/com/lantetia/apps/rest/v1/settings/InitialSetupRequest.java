/*
 * Carries the initial-setup request body: the users to set up and a default time zone. The empty
 * constructor and setters let it be filled from the parsed request, and
 * SettingResource.updateInitialSetup then stamps each user with the caller's company.
 */
package com.lantetia.apps.rest.v1.settings;

import com.lantetia.apps.vo.UserVo;

import java.util.List;

public class InitialSetupRequest {
    private List<UserVo> users;
    private String defaultTimeZone;

    public InitialSetupRequest() {
    }

    public InitialSetupRequest(List<UserVo> users, String defaultTimeZone) {
        this.users = users;
        this.defaultTimeZone = defaultTimeZone;
    }

    public List<UserVo> getUsers() {
        return users;
    }

    public void setUsers(List<UserVo> users) {
        this.users = users;
    }

    public String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public void setDefaultTimeZone(String defaultTimeZone) {
        this.defaultTimeZone = defaultTimeZone;
    }
}
