/*
 * Maps SF_TEAM_SHARING, which shares a stored filter with a team by raw numeric team id. Unlike
 * SFSharingMapping it has no @Preload, so its columns are not loaded eagerly with the row.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SF_TEAM_SHARING")
public interface SFTeamSharingMapping extends Entity {
  
  @NotNull
  public StoredFilterMapping getStoredFilter();
  public void setStoredFilter(StoredFilterMapping storedFilterMapping);

  @NotNull
  public long getTeamId();
  public void setTeamId(long teamId);

}
