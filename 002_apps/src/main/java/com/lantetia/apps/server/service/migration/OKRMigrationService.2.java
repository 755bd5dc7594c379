package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.server.persistence.entity.esserver.AttachmentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.CommentSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCommentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCycleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryGroupMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryItemMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKeyResultMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLinkMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.jira.Issue;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
public class OKRMigrationService {
  private final MigrationLogService migrationLogService;

  protected final JiraService jiraService;

  protected final CommonMigrationService commonMigrationService;

  private final PKMappingService pKMappingService;

  private final FileStoreService fileStoreService;

  /**
   * migrate old objective if cycle is null: Create/Assign cycle to old objective
   *
   */
  private void migrateOldObjectiveCycle(final ActiveObjects ao) {
    migrationLogService.log("### Starting old ES server objective migration if cycle is null");
    final List<ObjectiveMapping> list = new ArrayList<ObjectiveMapping>();
    Date start = null;
    Date end = null;
    final ObjectiveCycleMapping[] cycles = ao.find(ObjectiveCycleMapping.class,
        Query.select().where("IS_DELETED = ? AND STATUS != ?", false, 4));
    Query q = Query.select().from(ObjectiveMapping.class).where("OBJECTIVE_CYCLE_ID IS NULL");
    final int total = ao.count(ObjectiveMapping.class, q);
    int pageSize = 200;
    if (total > 0) {
      final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      final Timestamp current = new Timestamp(cal.getTimeInMillis());
      // Page count is fixed from the first count, e.g. 450 objectives at 200 per page gives
      // ceil(2.25) = 3 pages. Rows added during the run are not picked up.
      final int pages = Double.valueOf(Math.ceil(Double.valueOf(total).doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();
      for (int i = 0; i < pages; i++) {
        // Paging is keyset-style: each page re-queries with the filter narrowed to IDs below the
        // last one seen, ordered by ID descending. This is why no offset is used, since rows given
        // a cycle drop out of the "cycle is null" filter and an offset would skip rows.
        final ObjectiveMapping[] mappings = ao.find(ObjectiveMapping.class,
            q.order("ID DESC").limit(pageSize));
        final int lastId = mappings.length > 0 ? mappings[mappings.length - 1].getID() : 0;
        for (final ObjectiveMapping obj : mappings) {
          ObjectiveCycleMapping cycle = null;
          // An exact match (same start day and same end day) wins at once. Otherwise the first
          // cycle that fully encloses the objective's dates is kept, and later enclosing cycles do
          // not replace it.
          for (final ObjectiveCycleMapping cyc : cycles) {
            if (cyc.getStartDate() != null && obj.getStartDate() != null
                && DateUtils.isSameDay(cyc.getStartDate(), obj.getStartDate())
                && DateUtils.isSameDay(cyc.getEndDate(), obj.getDueDate())) {
              cycle = cyc;
              break;
            } else if (cycle == null && cyc.getStartDate() != null && obj.getStartDate() != null
                && ((DateUtils.isSameDay(cyc.getStartDate(), obj.getStartDate()))
                    || cyc.getStartDate().before(obj.getStartDate()))
                && ((DateUtils.isSameDay(cyc.getEndDate(), obj.getDueDate())) || cyc.getEndDate().after(obj.getDueDate()))) {
              cycle = cyc;
            }
          }
          if (cycle != null) {
            obj.setObjectiveCycle(cycle);
            //Add/mark as completed in obj history sheet if the cycle state is closed and objective is not cancelled
            if (cycle.getStatus() == 3
                && obj.getStatus() != 3 && obj.getStatus() != 4
                && obj.getStatus() != 6 && Boolean.FALSE.equals(obj.getIsDeleted())) {
              // The old status is captured before it is overwritten, so the history item records
              // the real transition, e.g. "1" to "3".
              final int oldStatus = obj.getStatus();
              obj.setStatus(3);
              ObjectiveHistoryGroupMapping groupMapping = null;
              try {
                groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                    new DBParam("CREATOR", "System"), new DBParam("CREATED", current));
                if (groupMapping != null) {
                  ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                      new DBParam("FIELD", "status"), new DBParam("OLD_STRING", String.valueOf(oldStatus)),
                      new DBParam("NEW_STRING", String.valueOf(3)));
                }
              } catch (Exception e) {
                migrationLogService.log(String.format(
                    "### Existing cycle assign to objective and changed objective cycle ststus to complete history store is failed, the data is: \n"
                        + "objectiveId: %s \ngroupId: %s \noldStatus: %s \nnewStatus: %s \nisObjDeleted: %s",
                    obj.getID(), (groupMapping != null) ? groupMapping.getID() : null, oldStatus, 3,
                    obj.getIsDeleted()));
                // Errors are logged with the row's identifiers and rethrown, so one failed history
                // write aborts the whole migration rather than skipping the objective.
                throw e;
              }
            }
            obj.setModified(current);
            obj.setModifiedBy("System");
            // The objective is saved before the "Moved" history is written, so a history failure
            // after this point leaves the cycle assignment already persisted.
            obj.save();

            //add moved to existing cycle to obj history
            if (Boolean.FALSE.equals(obj.getIsDeleted())) {
              ObjectiveHistoryGroupMapping groupMapping = null;
              try {
                groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                    new DBParam("CREATOR", "System"), new DBParam("CREATED", current),
                    new DBParam("TYPE", 9));
                if (groupMapping != null) {
                  ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                      new DBParam("FIELD", "Moved"), new DBParam("OLD_STRING", null),
                      new DBParam("NEW_STRING", Integer.toString(cycle.getID())));
                }
              } catch (Exception e) {
                migrationLogService.log(String.format("### Existing cycle assign to objective and store objective cycle move history is failed,"
                    + " the data is: \nobjectiveId: %s \ngroupId: %s \nnewValue: %s \nisObjDeleted: %s", obj.getID(),
                    (groupMapping != null) ? groupMapping.getID() : null, cycle.getID(), obj.getIsDeleted()));
                throw e;
              }
            }
          } else {
            // Objectives with no matching cycle widen a running date range. It starts at the
            // earliest non-null start date and ends at the latest due date, and becomes the span
            // of the catch-all cycle.
            if (obj.getStartDate() != null && (start == null || (start.after(obj.getStartDate())))) {
              start = obj.getStartDate();
            }
            // A null due date is accepted only while end is still null. Once end is set,
            // Date.before(null) throws a NullPointerException.
            if (end == null || (end.before(obj.getDueDate()))) {
              end = obj.getDueDate();
            }
            list.add(obj);
          }
        }
        //next page: objectives below the last id still without a cycle
        q.where("ID < ? AND OBJECTIVE_CYCLE_ID IS NULL", lastId);
      }

      // If no unmatched objective had a start date, the cycle collapses to a single day at the
      // latest due date, so the new cycle still has a start.
      if (start == null && end != null) {
        start = end;
      }

      //Create new cycle for old ES with the title 'Migrated objective cycles'
      if (Boolean.FALSE.equals(list.isEmpty()) && start != null && end != null) {
        final String title = "Migrated objective cycles";
        final String desc = "This was created at the time of migrating company objectives to cycles. If required, you can move the corresponding objectives to other cycles & get rid of this one.";
        final String gradingSettings = "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}";
        int status = 1;

        //set status based on start date and end date.
        if (start.after(cal.getTime())) {
          status = 2;
        } else if (end.before(cal.getTime())) {
          status = 0;
        }

        ObjectiveCycleMapping cycle = null;
        try {
          cycle = ao.create(ObjectiveCycleMapping.class, new DBParam("TITLE", title),
              new DBParam("MESSAGE", desc), new DBParam("START_DATE", start), new DBParam("END_DATE", end),
              new DBParam("OBJ_CAN_BE_ADDED_BY", 2),
              new DBParam("OBJ_CAN_BE_EDITED_BY", 6),
              new DBParam("CREATED_BY", "System"), new DBParam("MODIFIED_BY", "System"), new DBParam("CREATED", cal.getTime()),
              new DBParam("MODIFIED", cal.getTime()), new DBParam("STATUS", status),
              new DBParam("DURATION", "custom"), new DBParam("TEAM_OBJ_CAN_BE_ADDED_BY", 2),
              new DBParam("TEAM_OBJ_CAN_BE_EDITED_BY", 2),
              new DBParam("GRADING_TYPE", 2),
              new DBParam("GRADING_SETTINGS", gradingSettings));
          //create okr cycle when data migrated from old ES.
          this.createObjectiveCycle(cycle, ao);
        } catch (Exception e) {
          migrationLogService.log(String.format("### New objective cycle creation is failed for old ES version, the data is: \nname: %s \nstatus: %s \ngradingSetting: %s",
              title, status, gradingSettings));
          throw e;
        }

        // Every collected objective, deleted ones included, is moved into the new cycle. Only
        // non-deleted ones get a "Moved" history entry.
        for (final ObjectiveMapping obj : list) {
          obj.setObjectiveCycle(cycle);
          obj.setModified(current);
          obj.setModifiedBy("System");
          obj.save();
          if (Boolean.FALSE.equals(obj.getIsDeleted())) {
            //add moved to new cycle to obj history
            ObjectiveHistoryGroupMapping groupMapping = null;
            try {
              groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                  new DBParam("CREATOR", "System"), new DBParam("CREATED", current), new DBParam("TYPE", 9));
              if (groupMapping != null) {
                ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                    new DBParam("FIELD", "Moved"), new DBParam("OLD_STRING", null),
                    new DBParam("NEW_STRING", Integer.toString(cycle.getID())));
              }
            } catch (Exception e) {
              migrationLogService.log(String.format("### New created cycle assign to objective and store objective cycle move history is failed,"
                  + " the data is: \nobjectiveId: %s \ngroupId: %s \nnewValue: %s \nisObjDeleted: %s", obj.getID(),
                  (groupMapping != null) ? groupMapping.getID() : null, cycle.getID(), obj.getIsDeleted()));
              throw e;
            }
          }
        }
      }
    }
  }

  /**
   * return confidence score based on conf_status type.
   *
   */
  private Double getConfidanceScore(final Double score, final int confStatusType) {
    // Scores are dropped to null when the confidence status is "not available" or "not
    // applicable". Any other type keeps the given score, including a null score.
    Double finalScore = score;
    if (confStatusType == ConfidenceStatusEnum.NOT_AVAILABLE.getType() || confStatusType == ConfidenceStatusEnum.NOT_APPLICABLE.getType()) {
      finalScore = null;
    }
    return finalScore;
  }

  /**
   * return objective type based on old code.
   *
   */
  private static Long getObjectiveType(final int oldObjectiveType) {
    // Old codes 1 to 3 map to the company, team and user types. Any other code is passed through
    // unchanged as a Long.
    Long type = Long.valueOf(oldObjectiveType);
    if (oldObjectiveType == 1) {
      type = ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType();
    } else if (oldObjectiveType == 2) {
      type = ObjectiveTypeEnum.OBJECTIVE_TEAM.getType();
    } else if (oldObjectiveType == 3) {
      type = ObjectiveTypeEnum.OBJECTIVE_USER.getType();
    }
    return type;
  }

  /**
   * set objective new status based on old statuses.
   *
   */
  private static Long getObjectiveStatus(final int oldObjectiveStatus) {
    // Old status codes 0 to 7 map to the new statuses. Any other code gives null, so callers must
    // handle a missing status.
    Long status = null;
    if (oldObjectiveStatus == 0) {
      status = ObjectiveStatusEnum.READY.getStatus();
    } else if (oldObjectiveStatus == 1) {
      status = ObjectiveStatusEnum.IN_PROGRESS.getStatus();
    } else if (oldObjectiveStatus == 2) {
      status = ObjectiveStatusEnum.SCHEDULED.getStatus();
    } else if (oldObjectiveStatus == 3) {
      status = ObjectiveStatusEnum.CLOSED.getStatus();
    } else if (oldObjectiveStatus == 4) {
      status = ObjectiveStatusEnum.ABANDONED.getStatus();
    } else if (oldObjectiveStatus == 5) {
      status = ObjectiveStatusEnum.READY_FOR_GRADING.getStatus();
    } else if (oldObjectiveStatus == 6) {
      status = ObjectiveStatusEnum.CARRIED_FORWARD.getStatus();
    } else if (oldObjectiveStatus == 7) {
      status = ObjectiveStatusEnum.READY_TO_CLOSE.getStatus();
    }
    return status;
  }

  /**
   * migrate objective user sharing from the old sharing mapping table
   *
   */
  public void migrateObjectiveUserSharing(final ActiveObjects ao) {
    migrationLogService.log("### Starting objective user sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveSharingMappingColumns.class);
    ao.stream(ObjectiveSharingMapping.class, Query.select(querySelect),
        row -> _lambda$migrateObjectiveUserSharing$3(ao, row));
    migrationLogService.log("### Objective user sharing migration complete");
  }

  /**
   * migrate objective team sharing from the old team sharing mapping table
   *
   */
  public void migrateObjectiveTeamSharing(final ActiveObjects ao) {
    migrationLogService.log("### Starting objective team sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveTeamSharingMappingColumns.class);
    ao.stream(ObjectiveTeamSharingMapping.class, Query.select(querySelect),
        row -> _lambda$migrateObjectiveTeamSharing$4(ao, row));
    migrationLogService.log("### Objective team sharing migration complete");
  }

  /**
   * migrate objective key results from the old key result mapping table
   *
   */
  public void migrateObjectiveKeyResult(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    migrationLogService.log("### Starting objective key result migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveKeyResultMappingColumns.class);
    ao.stream(ObjectiveKeyResultMapping.class, Query.select(querySelect),
        row -> _lambda$migrateObjectiveKeyResult$5(ao, confidenceStatusMap, row));
    migrationLogService.log("### Objective key result migration complete");
  }

  /**
   * return new kr type based on old link type
   *
   */
  private static Long getKeyResultType(final int oldType) {
    // Old link types 1 to 4 map to the to-do, metric, Jira-issue and JQL key result types. Any
    // other value is passed through as is.
    Long type = Long.valueOf(oldType);
    if (oldType == 1) {
      type = KeyResultsEnum.TO_DO.getSelection();
    } else if (oldType == 2) {
      type = KeyResultsEnum.METRIC.getSelection();
    } else if (oldType == 3) {
      type = KeyResultsEnum.JIRA_ISSUES.getSelection();
    } else if (oldType == 4) {
      type = KeyResultsEnum.JQL.getSelection();
    }
    return type;
  }

  /**
   * migrate objective comments from the old comment mapping table
   *
   */
  public void migrateObjectiveComment(final ActiveObjects ao) {
    migrationLogService.log("### Starting objective comment migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveCommentMappingColumns.class);
    ao.stream(ObjectiveCommentMapping.class, Query.select(querySelect),
        row -> _lambda$migrateObjectiveComment$6(ao, row));

    migrationLogService.log("### Objective comment migration complete");
  }

  /**
   * migrate objective comment sharing from the old comment sharing mapping table
   *
   */
  public void migrateObjectiveCommentSharing(final ActiveObjects ao) {
    migrationLogService.log("### Starting objective comment sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.CommentSharingMappingColumns.class);

    ao.stream(CommentSharingMapping.class, Query.select(querySelect),
        row -> _lambda$migrateObjectiveCommentSharing$7(ao, row));
    migrationLogService.log("### Objective comment sharing migration complete");
  }

  /**
   * migrate okr attachment from the old attachment mapping table
   *
   */
  public void migrateOkrAttachment(final ActiveObjects ao) {
    migrationLogService.log("### Starting okr attachment migration");
    // Old attachments are read from "<Jira home>/data/upraise/attachments". The separator is
    // platform specific.
    final StringBuilder filePathPrefix = new StringBuilder(
        ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath());
    filePathPrefix.append(java.io.File.separator).append("data").append(java.io.File.separator).append("upraise")
        .append(java.io.File.separator).append("attachments");

    final String querySelect = MigrationUtil.getColumns(MigrationUtil.AttachmentMappingColumns.class);
    ao.stream(AttachmentMapping.class, Query.select(querySelect),
        row -> _lambda$migrateOkrAttachment$8(ao, filePathPrefix, row));
    migrationLogService.log("### Okr attachment migration complete");
  }

  /**
   * copy file from old path to new path
   *
   */
  private void copyFile(final AttachmentVo vo, final String oldFilePath) {
    try {
      final File oldFile = new File(oldFilePath);
      // The input stream is opened here and handed to the file store on the value object. This
      // method does not close it.
      vo.setInputStream(new FileInputStream(oldFile));
      fileStoreService.create(vo);
    } catch (FileNotFoundException e) {
      migrationLogService.log(String.format("### Okr attachment migration file copy failed, from path: %s\nException: %s", oldFilePath, e.getMessage()));
    }
  }

  /**
   * Setter for okr concat searchable column
   *
   */
  private void setkeyResultConcatField(final KeyResultEntity entity) {
    final StringBuilder okrConcat = new StringBuilder();
    // The searchable text is "KR-<id> <title>", e.g. "KR-42 Grow revenue". Jira-issue key results
    // whose issue details are valid JSON also get the issue summary appended.
    okrConcat.append("KR-").append(entity.getId()).append(" ").append(entity.getTitle());
    if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(entity.getType()) && Common.isJSONValid(entity.getIssueDetails())) {
      okrConcat.append(" ").append(Common.getValueFromIssueDetails(entity.getIssueDetails(), "issueSummary"));
    }
    entity.setOkrConcat(okrConcat.toString());
    // This saves the entity, so calling it commits any other pending changes on the entity as
    // well.
    entity.save();
  }

  /**
   * migrate okr link data from the old objective link mapping table
   *
   */
  public void migrateOkrLink(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    migrationLogService.log("### Starting okr link migration");
    // Link owners are resolved to user IDs once, up front, instead of once per streamed row. An
    // owner not found maps to null in the lookups below.
    final Set<String> distinctUsers = commonMigrationService.getDistinctLinkOwner(ao);
    final Map<String, Long> userMap = commonMigrationService.findByKeys(ao, distinctUsers);
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveLinkMappingColumns.class);
    ao.stream(ObjectiveLinkMapping.class, Query.select(querySelect),
        row -> _lambda$migrateOkrLink$9(ao, userMap, confidenceStatusMap, row));
    migrationLogService.log("### Okr link migration complete");
  }

  /**
   * migrate an issue or jql link of an objective as a key result
   *
   */
  private void migrateIssueJqlKeyResults(final ObjectiveLinkMapping oldLink, final ActiveObjects ao, final Map<String, Long> userMap,
      final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    Long objectiveNewId = null;
    Long krType = null;
    Long issueId = null;
    int confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
    Boolean isDeleted = Boolean.FALSE;
    try {
      final Long objectiveOldId = (oldLink.getSourceId() != null) ? oldLink.getSourceId() : null;
      // The old objective ID is translated through the primary-key mapping, here under type 23.
      // Confidence statuses use type 22 below.
      objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
      final Long ownerId = userMap.get(oldLink.getOwner());
      final Long confStatusOldId = (oldLink.getConfStatus() != null) ? Long.valueOf(oldLink.getConfStatus().getID()) : null;
      final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);
      ConfidenceStatus confidenceStatus = null;

      if (confStatusNewId != null) {
        // If the new confidence status is not in the map, the type stays "not available".
        confidenceStatus = confidenceStatusMap.get(confStatusNewId);
        confStatusType = (confidenceStatus != null) ? confidenceStatus.getConfStatusType() : confStatusType;
      }

      Date punchInDate = null;
      if (oldLink.getPunchedIn() != null) {
        punchInDate = new Date(oldLink.getPunchedIn().getTime());
      }
      String issuedetails = oldLink.getJql();
      // Links default to JQL key results. Only link type 1 is treated as a Jira issue.
      krType = KeyResultsEnum.JQL.getSelection();
      Date startDate = null;
      String title = oldLink.getTitle();
      isDeleted = oldLink.getIsDeleted();
      if (oldLink.getLinkType() == 1) {
        krType = KeyResultsEnum.JIRA_ISSUES.getSelection();
        // Issue key results take their start date from the migrated objective. That objective must
        // already be migrated, or the start date cannot be read.
        final ObjectiveEntity obj = CommonMigrationService.getObjective(objectiveNewId, ao);
        startDate = obj.getStartDate();
        issueId = oldLink.getLinkedId();
        // getIsDeleted() is unboxed here, so a null deletion flag throws. For live links, the
        // issue is looked up again: if it is found, its details and key replace the stored JQL and
        // title; if not, the key result is migrated as deleted.
        if (!oldLink.getIsDeleted()) {
          final Issue issue = jiraService.getIssueById(null, oldLink.getLinkedId());
          if (issue != null) {
            issuedetails = issue.getIssueDetails();
            title = issue.getKey();
          } else {
            isDeleted = Boolean.TRUE;
          }
        }
      }
      createIssueJqlKeyResult(oldLink, ao, objectiveNewId, title, krType, startDate, ownerId, isDeleted, issueId,
          issuedetails, punchInDate, confStatusType, objectiveOldId);
    } catch (final Exception e) {
      migrationLogService.log(String.format("### Objective key result migration failed from link table, the data is: \noldId: %s \nobjectiveId: %s \nindexNo: %s \n"
          + "type: %s \nconfidanceStatus: %s \nissueId: %s \nisDeleted: %s", oldLink.getID(), objectiveNewId, oldLink.getIndexNo(), krType,
          confStatusType, issueId, isDeleted));
      // The failing link is logged with its partial state, then rethrown, which stops the stream
      // of remaining links.
      throw e;
    }
  }

}
