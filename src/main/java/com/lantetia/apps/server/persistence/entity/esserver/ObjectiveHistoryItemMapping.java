/*
 * Maps OBJ_HISTO_ITEM, one changed field inside a history group, with the field name and its value
 * before and after, stored as text. Each row must belong to a group, and that group's
 * getObjectiveHistoryItems collects these rows.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("OBJ_HISTO_ITEM")
public interface ObjectiveHistoryItemMapping extends Entity {
  
  @NotNull
  public ObjectiveHistoryGroupMapping getObjectiveHistoryGroup();
  public void setObjectiveHistoryGroup(ObjectiveHistoryGroupMapping objectiveHistoryGroup);
  
  @NotNull
  public String getField();
  public void setField(String field);
  
  /**
   * Unlimited length maps to a large text column, so a value of any size is kept whole. Both the
   * old and the new value may be null.
   */
  @StringLength(StringLength.UNLIMITED)
  public String getOldString();
  public void setOldString(String oldString);
  
  @StringLength(StringLength.UNLIMITED)
  public String getNewString();
  public void setNewString(String newString);

}
