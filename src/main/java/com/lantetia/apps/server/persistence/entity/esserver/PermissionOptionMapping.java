/*
 * Maps PERM_OPTS, a named option under one required permission module. Each row is keyed by a
 * String ID supplied at creation and ordered by an optional sequence. A PermissionsMapping row may
 * point at one option as well as its module.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("PERM_OPTS")
public interface PermissionOptionMapping extends RawEntity<String> {

  @NotNull
  @PrimaryKey("ID")
  public String getId();

  @NotNull
  public PermissionModulesMapping getPermModule();

  public void setPermModule(PermissionModulesMapping permModule);

  @NotNull
  public String getOptionName();

  public void setOptionName(String optionName);

  public Integer getSequense();

  public void setSequense(Integer sequense);

}
