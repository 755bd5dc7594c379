/*
 * Maps SF_SHARING, one row that shares a stored filter with a user. The user is named by a raw
 * numeric id rather than an entity reference.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("SF_SHARING")
public interface SFSharingMapping extends Entity {
  
  @NotNull
  public StoredFilterMapping getStoredFilter();
  public void setStoredFilter(StoredFilterMapping storedFilterMapping);

  /**
   * A raw id, so nothing in the schema checks that a matching user exists.
   */
  @NotNull
  public long getUserId();
  public void setUserId(long userId);

}
