/*
 * Maps PERMISSIONS, a grant row that joins a role to a permission module and may narrow it to one
 * option. Each row holds an allow or deny flag and audit columns. RoleMapping.getPermissions lists
 * a role's rows through getRole here.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("PERMISSIONS")
public interface PermissionsMapping extends Entity {

  @NotNull
  public RoleMapping getRole();

  public void setRole(RoleMapping roles);

  /**
   * Required with no default, so every row must state allow or deny.
   */
  @NotNull
  public Boolean getPermission(); // 1:Allow, 0:Dis-Allow

  public void setPermission(Boolean permission);

  @NotNull
  public PermissionModulesMapping getPermModule();

  public void setPermModule(PermissionModulesMapping perModules);

  /**
   * The option reference is the only nullable link here. Without an option, the row applies to the
   * module as a whole.
   */
  public PermissionOptionMapping getPermOpts();

  public void setPermOpts(PermissionOptionMapping permOpts);

  @NotNull
  public String getCreator();

  public void setCreator(String creator);

  @NotNull
  public Timestamp getCreated();

  public void setCreated(Timestamp created);

  @NotNull
  public String getModifiedBy();

  public void setModifiedBy(String modifiedBy);

  @NotNull
  public Timestamp getModified();

  public void setModified(Timestamp modified);

}
