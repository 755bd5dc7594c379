/*
 * Maps OBJECTIVE, the central row that the other objective entities point at. It holds title,
 * owner, status, dates, progress, grading, confidence and the like and cheer counts, plus an
 * optional cycle, team and unit. Its comments, user sharings, team sharings, history groups,
 * grades and key results are each read through a one-to-many getter that resolves through the
 * child's getObjective. Its labels are read through the ObjectiveLabelMapping join. Some older
 * columns remain under @Deprecated beside newer ones: progress percent beside progress, confidence
 * status beside the confidence reference and score, and graded-by.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("OBJECTIVE")
public interface ObjectiveMapping extends Entity {

  public ObjectiveCycleMapping getObjectiveCycle();

  public void setObjectiveCycle(ObjectiveCycleMapping ObjectiveCycleMapping);

  @StringLength(StringLength.UNLIMITED)
  public String getMessage();

  public void setMessage(String message);

  @NotNull
  public String getTitle();

  public void setTitle(String title);

  /**
   * Creator, owner, shared-with, status, due date, start date and type are indexed, so filters on
   * them can use an index.
   */
  @NotNull
  @Indexed
  public String getCreator();

  public void setCreator(String creator);

  @NotNull
  public String getModifiedBy();

  public void setModifiedBy(String modifiedBy);
  
  @Deprecated
  public String getGradedBy();
  
  @Deprecated
  public void setGradedBy(String gradedBy);

  @NotNull
  @Indexed
  public String getOwner();

  public void setOwner(String owner);

  /**
   * Required integer code. The single users and teams the objective is shared with are kept in the
   * sharing tables reached below.
   */
  @NotNull
  @Indexed
  public Integer getSharedWith();

  public void setSharedWith(Integer sharedWith);

  /**
   * Both counts default to 0, and the matching user columns are unlimited text. Nothing in the
   * schema ties a count to its user list.
   */
  @Default("0")
  @NotNull
  public Integer getLikeCount();

  public void setLikeCount(Integer likeCount);

  @StringLength(StringLength.UNLIMITED)
  public String getLikedUser();

  public void setLikedUser(String likedUser);

  @Default("0")
  @NotNull
  public Integer getCheerCount();

  public void setCheerCount(Integer cheerCount);

  @StringLength(StringLength.UNLIMITED)
  public String getCheerUser();

  public void setCheerUser(String cheerUser);

  @NotNull
  @Indexed
  public Integer getStatus();

  public void setStatus(Integer status);
  
  /**
   * Deprecated integer percent, kept NOT NULL with default 0 so that inserts which omit it still
   * succeed. getProgress below holds progress as a double.
   */
  @NotNull
  @Default("0")
  @Deprecated
  public Integer getProgressPercent();

  @Deprecated
  public void setProgressPercent(Integer progressPercent);
  
  @NotNull
  @Default("0")
  public Double getProgress();
  
  public void setProgress(Double progress);
  
  /**
   * A nullable Boolean, so readers must handle null as well as true and false.
   */
  public Boolean getSharedWithManager();

  public void setSharedWithManager(Boolean sharedWithManager);

  @NotNull
  public Timestamp getCreated();

  public void setCreated(Timestamp created);

  @NotNull
  public Timestamp getModified();

  public void setModified(Timestamp modified);

  public Timestamp getPunchedIn();

  public void setPunchedIn(Timestamp punchedIn);

  public Timestamp getGradedOn();

  public void setGradedOn(Timestamp gradedOn);

  /**
   * The due date is required while the start date is optional. Both use java.util.Date rather than
   * Timestamp.
   */
  @NotNull
  @Indexed
  public Date getDueDate();

  public void setDueDate(Date dueDate);

  @Indexed
  public Date getStartDate();

  public void setStartDate(Date startDate);
  
  /**
   * An objective inserted without a type gets 3, INDEPENDENT, from the column default.
   */
  @NotNull
  @Default("3")
  @Indexed
  public Integer getType(); // 0:COMPANY, 1:TEAM, 2:ACTION PLAN, 3:INDEPENDENT

  public void setType(Integer type);
  
  @OneToMany(reverse = "getObjective")
  public ObjectiveCommentMapping[] getObjectiveComments();
  
  @OneToMany(reverse = "getObjective")
  public ObjectiveSharingMapping[] getObjectiveSharings();
  
  @OneToMany(reverse = "getObjective")
  public ObjectiveTeamSharingMapping[] getObjectiveTeamSharings();
  
  @OneToMany(reverse = "getObjective")
  public ObjectiveHistoryGroupMapping[] getObjectiveHistoryGroups();

  @OneToMany(reverse= "getObjective")
  public ObjectiveGradeMapping[] getObjectiveGrades();
  
  @OneToMany(reverse= "getObjective")
  public ObjectiveKeyResultMapping[] getObjectiveKeyResults();
  
  /**
   * Many-to-many through ObjectiveLabelMapping. Labels are found by joining the rows whose
   * objective reference matches this objective.
   */
  @ManyToMany(value=ObjectiveLabelMapping.class)
  public LabelMapping[] getLabels();
  
  @NotNull
  @Default("false")
  public Boolean getIsDeleted();
  public void setIsDeleted(Boolean isDeleted);
  
  /**
   * A single optional team, apart from the team sharings above, which can hold several teams.
   */
  public TeamMapping getTeam();
  public void setTeam(TeamMapping team);
  
  public Integer getGradingType(); // 1 simple Grading, 2 Okr Type Grading
  public void setGradingType(Integer gradingType);
  
  @StringLength(StringLength.UNLIMITED)
  public String getGradingSettings(); // Okr Type Grading Settings
  public void setGradingSettings(String gradingSettings);
  
  
  /**
   * Deprecated integer with default 0. getConfStatus and getConfidenceScore below hold confidence
   * as a reference and a double.
   */
  @NotNull
  @Default("0")
  @Deprecated
  public Integer getConfidenceStatus();
  
  @Deprecated
  public void setConfidenceStatus(Integer confidenceStatus);
  
  public ConfidenceStatusMapping getConfStatus();
  public void setConfStatus(ConfidenceStatusMapping confStatus); 
  
  /**
   * Uses the column name CONF_SCORE, shared with key results and links.
   */
  @Accessor("CONF_SCORE")
  public Double getConfidenceScore();
  @Mutator("CONF_SCORE")
  public void setConfidenceScore(Double score);
  
  public UnitMapping getUnit();
  public void setUnit(UnitMapping unit);
}
