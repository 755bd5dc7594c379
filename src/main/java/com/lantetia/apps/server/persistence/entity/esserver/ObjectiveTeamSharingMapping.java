/*
 * Maps OBJ_TEAM_SHARING, one row for each team an objective is shared with, and both references
 * are required. ObjectiveMapping.getObjectiveTeamSharings lists these rows through getObjective
 * here.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("OBJ_TEAM_SHARING")
public interface ObjectiveTeamSharingMapping extends EntityLong {
  
  @NotNull
  public ObjectiveMapping getObjective();
  public void setObjective(ObjectiveMapping objective);
  
  @NotNull
  public TeamMapping getTeam();
  public void setTeam(TeamMapping team);

}
