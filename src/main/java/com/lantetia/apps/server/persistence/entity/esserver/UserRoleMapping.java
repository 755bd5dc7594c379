package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * The UserRoleMapping class stores the user information including role and user name.
 *
 */

@Preload
@Table("USER_ROLE")
public interface UserRoleMapping extends Entity {

    /**
     * Name may be null, as the role reference can identify the role.
     */
    String getName();

    void setName(String value);

    RoleMapping getRole();

    void setRole(RoleMapping value);

    /**
     * Every role assignment must belong to a user.
     */
    @NotNull
    UserMapping getUser();

    void setUser(UserMapping user);
}
