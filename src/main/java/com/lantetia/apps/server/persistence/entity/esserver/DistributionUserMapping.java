/*
 * DISTRIBUTION_USER rows hold one participant of a distribution. Each row links a user, reviewer,
 * assignee and HR user, all optional, with a reviewer email and a workflow entry. It tracks
 * separate status codes for the row, the user it is about and the reviewer, each with an old value
 * beside it. A response, scores and imported objectives attach through reverse relations. The row
 * also carries its own form reference, audit fields and a soft delete flag.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import com.lantetia.apps.server.persistence.entity.EntityLong;

import java.sql.Timestamp;
import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("DISTRIBUTION_USER")
public interface DistributionUserMapping extends EntityLong
{
  /**
   * Required foreign key to the owning distribution, which lists these rows through
   * getDistributionUsers.
   */
  @NotNull
  public DistributionMapping getDistribution();
  public void setDistribution(DistributionMapping distribution);

  /**
   * User, reviewer, assignee and HR each get their own foreign key column to the user table, and
   * any of them may be empty.
   */
  @Nullable
  public UserMapping getUser(); 
  public void setUser(UserMapping user);

  @Nullable
  public UserMapping getReviewer(); 
  public void setReviewer(UserMapping user);

  @Nullable
  public UserMapping getAssignedTo(); 
  public void setAssignedTo(UserMapping user);

  /**
   * A reviewer can be given by email alone when no reviewer user is linked.
   */
  @Nullable
  public String getReviewerEmail(); 
  public void setReviewerEmail(String result);

  @Nullable
  public WorkflowEntryMapping getWorkflowEntry();
  public void setWorkflowEntry(WorkflowEntryMapping workflowEntry);

  public int getStatus();
  public void setStatus(int result);

  @Nullable
  public Date getFormOpenTill();
  public void setFormOpenTill(Date result);

  @NotNull
  @Default("false")
  public Boolean getIsClosed();
  public void setIsClosed(Boolean result);

  public Boolean getShareWithAbout();
  public void setShareWithAbout(Boolean result);

  /**
   * No column here: ActiveObjects finds the single response whose getDistributionUser references
   * this row.
   */
  @OneToOne(reverse="getDistributionUser")
  public ResponseMapping getResponse();

  public int getAboutUserStatus();
  public void setAboutUserStatus(int result);

  public int getReviewerStatus();
  public void setReviewerStatus(int result);

  @Nullable
  public int getResponderType();
  public void setResponderType(int result);

  @Nullable
  public UserMapping getHr();
  public void setHr(UserMapping user);

  /**
   * Score rows and imported objectives both point back to this row through getDistributionUser.
   */
  @OneToMany(reverse = "getDistributionUser")
  public ResponseScoreMapping[] getResponseScores();

  @OneToMany(reverse = "getDistributionUser")
  public ImportedObjectivesMapping[] getImportedObjectives();

  public String getCreatedBy();
  public void setCreatedBy(String result);

  public Timestamp getCreated();
  public void setCreated(Timestamp result);

  public String getModifiedBy();
  public void setModifiedBy(String result);

  public Timestamp getModified();
  public void setModified(Timestamp result);

  /**
   * A form reference on the participant row itself, separate from the distribution's own form.
   */
  public FormMapping getForm();
  public void setForm(FormMapping result);

  /**
   * Boolean read with an is-prefixed getter, defaulting to false, used for soft deletion.
   */
  @Default("false")
  public boolean isDeleted();
  public void setDeleted(boolean isDeleted);

  /**
   * The old* fields keep earlier values of the matching status and responder type fields.
   */
  public int getOldAboutUserStatus();
  public void setOldAboutUserStatus(int result);

  public int getOldReviewerStatus();
  public void setOldReviewerStatus(int result);

  public int getOldStatus();
  public void setOldStatus(int result);

  public int getOldResponderType();
  public void setOldResponderType(int result);
}
