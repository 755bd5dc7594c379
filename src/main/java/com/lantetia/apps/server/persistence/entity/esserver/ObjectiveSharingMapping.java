/*
 * Maps OBJECTIVE_SHARING, one row for each name an objective is shared with. The objective gathers
 * these rows through getObjectiveSharings. Both columns are required, and the name is indexed for
 * lookups.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("OBJECTIVE_SHARING")
public interface ObjectiveSharingMapping extends Entity {
  
  @NotNull
  public ObjectiveMapping getObjective();
  public void setObjective(ObjectiveMapping objective);
  
  @NotNull
  @Indexed
  public String getUsername(); // can be username or carbonSchema
  public void setUsername(String username);

}
