/*
 * DESIGNATION rows carry a required name and an optional external id. Users referencing a
 * designation are read back through getUsers.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("DESIGNATION")
public interface DesignationMapping extends Entity
{
    @NotNull
    public String getName();

    public void setName(String result);

    @OneToMany(reverse = "getDesignation")
    public UserMapping[] getUsers();

    public String getExternalId();
    public void setExternalId(String result);

    /**
     * Soft delete flag, false by default, so rows can be hidden without removing the users that
     * point to them.
     */
    @NotNull
    @Default("false")
    public boolean getIsDeleted();
    public void setIsDeleted(boolean result);
}
