/*
 * Maps the OBJ_HISTO_GROUP table, where each row is one change event on an objective. An event may
 * also point at a key result, a link or a comment, and it records a type code, a creator and a
 * time. The separate field changes of the event are ObjectiveHistoryItemMapping rows that point
 * back here through their getObjectiveHistoryGroup, and getObjectiveHistoryItems reads them by
 * that reference.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("OBJ_HISTO_GROUP")
public interface ObjectiveHistoryGroupMapping extends Entity {
  
  @NotNull
  public ObjectiveMapping getObjective();
  public void setObjective(ObjectiveMapping objective);
  
  public ObjectiveKeyResultMapping getObjectiveKeyResult();
  public void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResult);
  
  public ObjectiveLinkMapping getObjectiveLink();
  public void setObjectiveLink(ObjectiveLinkMapping objectiveLink);
  
  /**
   * The column default of 1 applies only when an insert leaves the type unset. The NOT NULL
   * constraint still rejects a null that is set explicitly.
   */
  @NotNull
  @Default("1")
  public Integer getType(); // 1: update; 2:create
  public void setType(Integer type);
  
  @NotNull
  public String getCreator();
  public void setCreator(String creator);
  
  @NotNull
  public Timestamp getCreated();
  public void setCreated(Timestamp created);
  
  public ObjectiveCommentMapping getObjectiveCommentMapping();
  public void setObjectiveCommentMapping(ObjectiveCommentMapping objectiveCommentMapping);
  
  /**
   * Resolved by selecting the item rows whose group reference holds this row's ID.
   */
  @OneToMany(reverse= "getObjectiveHistoryGroup")
  public ObjectiveHistoryItemMapping[] getObjectiveHistoryItems();

}
