/*
 * Nested settings for a user: designation, team, role and manager, each null unless set. The
 * single-argument constructors set one field each and are chosen by argument type. Two static
 * factories build fresh trees on every call, so callers can change the result without affecting
 * other callers.
 */
package com.lantetia.apps.converter.config;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class UserConverterConfig {
    DesignationConverterConfig designationConverterConfig;
    TeamConverterConfig teamConverterConfig;
    RoleConverterConfig roleConverterConfig;
    /**
     * Same type as the enclosing class; a manager chain stops at the first null field.
     */
    UserConverterConfig managerConverterConfig;

    public UserConverterConfig(TeamConverterConfig teamConverterConfig) {
        this.teamConverterConfig = teamConverterConfig;
    }

    public UserConverterConfig(DesignationConverterConfig designationConverterConfig) {
        this.designationConverterConfig = designationConverterConfig;
    }

    public UserConverterConfig(UserConverterConfig managerConverterConfig) {
        this.managerConverterConfig = managerConverterConfig;
    }

    public UserConverterConfig(RoleConverterConfig roleConverterConfig) {
        this.roleConverterConfig = roleConverterConfig;
    }

    /**
     * Builds role with permission module and option, team with unit, and a manager config. The
     * manager is a bare instance, so only one manager level is set and its own team, role and
     * manager stay null. Designation is left null.
     */
    public static UserConverterConfig getLoggedInUserConverterConfig() {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setUnitConverterConfig(new UnitConverterConfig());
        userConverterConfig.setTeamConverterConfig(teamConverterConfig);
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
        return userConverterConfig;
    }

    /**
     * Builds only the role and permission subtree, the same as getLoggedInUserConverterConfig;
     * team, manager and designation stay null.
     */
    public static UserConverterConfig getLoggedInUserPermConverterConfig() {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        return userConverterConfig;
    }

}
