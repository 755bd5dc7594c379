/*
 * Reindexes Jira issues linked to OKR key results when an OkrCustomFieldEvent arrives. The
 * listener picks one lookup by priority: cycle id first, then objective ids, then objective types.
 * Each lookup joins key results to objectives, keeps only key results of the Jira-issues type, and
 * collects their issue ids. Those ids are loaded as issues and kept only if they carry a custom
 * field of the OKR attribute type. The kept issues' objective cache entries are cleared through
 * ObjectiveService, and the issues are then reindexed in one call.
 */
package com.lantetia.apps.server.event.handler;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.server.jira.customfields.OkrAttributeCFType;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.service.ObjectiveService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class OkrCustomFieldEventHandler {

  private static final Logger logger = LoggerFactory.getLogger(OkrCustomFieldEventHandler.class);

  private final ActiveObjects ao;

  private final IssueIndexingService issueIndexService;

  private final IssueManager issueManager;

  private final CustomFieldManager customFieldManager;

  private final ObjectiveService objectiveService;

  @Inject
  public OkrCustomFieldEventHandler(@ComponentImport ActiveObjects ao,
                                    @ComponentImport IssueIndexingService issueIndexService,
                                    @ComponentImport IssueManager issueManager,
                                    @ComponentImport CustomFieldManager customFieldManager,
                                    ObjectiveService objectiveService) {
    this.ao = ao;
    this.issueIndexService = issueIndexService;
    this.issueManager = issueManager;
    this.customFieldManager = customFieldManager;
    this.objectiveService = objectiveService;
  }

  /**
   * Only the first matching criterion is used: an event with cycle id 5 and objective ids [1, 2]
   * queries by cycle alone. With none of the three set, issueIds stays null and the method does
   * nothing.
   */
  @EventListener(value = OkrCustomFieldEvent.class)
  public void onOkrCustomFieldEvent(final OkrCustomFieldEvent event) {
    List<Long> issueIds = null;
    if (event.getCycleId() != null) {
      issueIds = findLinkedIssueIdsByCycle(event.getCycleId());
    } else if (CollectionUtils.isNotEmpty(event.getObjectiveIds())) {
      issueIds = findLinkedIssueIdsByObjectiveIds(event.getObjectiveIds());
    } else if (CollectionUtils.isNotEmpty(event.getTypes())) {
      issueIds = findLinkedIssueIdsByTypes(event.getTypes());
    }

    if (CollectionUtils.isNotEmpty(issueIds)) {
      Set<Issue> issues = new HashSet<Issue>();
      for (Long issueId : issueIds) {
        // A null issue fails the custom field check, so it is never added to the set or
        // dereferenced for its key.
        Issue issue = issueManager.getIssueObject(issueId);
        if (hasUpraiseCustomField(issue)) {
          issues.add(issue);
          logger.debug("issue to be reindexed == {}", issue.getKey());
        }
      }
      if (!issues.isEmpty()) {
        try {
          // The objective cache entries for these issue ids are cleared before the reindex runs.
          // An IndexException from the reindex is logged and swallowed, so the listener returns
          // normally.
          objectiveService.invalidateIssueObjCache(issues.stream().map(Issue::getId).collect(Collectors.toSet()));
          long timeTaken = issueIndexService.reIndexIssueObjects(issues);
          logger.debug("Time taken to rebuild indexes for {} issues in millis = {}", issues.size(), timeTaken);
        } catch (IndexException e) {
          logger.error("Error while reindexing from OKRUpdateListener.onOkrUpdate", e);
        }
      }
    }
  }

  /**
   * Get list of issue based on the Cycle where OKR is linked
   *
   * @param cycleId - cycle Id where OKR is created or Updated or Deleted
   * @return - List of Issue Ids
   */
  private List<Long> findLinkedIssueIdsByCycle(Long cycleId) {
    // The selected columns are ISSUE_ID, OBJECTIVE_ID and ID. Because ID differs per key result,
    // distinct does not collapse repeated issues, and the same issue id can appear several times
    // in the result.
    StringBuilder fields = new StringBuilder();

    fields.append("issue_id".toUpperCase()).append(", ")
            .append("objective_id".toUpperCase()).append(", ").append("id".toUpperCase());

    Query query = Query.select(fields.toString()).from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

    StringBuilder on = new StringBuilder();

    on.append("kr.").append("objective_id".toUpperCase());
    on.append(" = ");
    on.append("o.").append("id".toUpperCase());

    // Joins key results (alias kr) to objectives (alias o) on kr.OBJECTIVE_ID = o.ID; the other
    // two lookups use the same join.
    query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

    StringBuilder where = new StringBuilder();

    where.append("o.").append("objective_cycle_id".toUpperCase()).append(" = ?");
    where.append(" AND ");
    where.append("kr.").append("okr_type".toUpperCase()).append(" = ?");

    // The two placeholders bind in order: the cycle id to o.OBJECTIVE_CYCLE_ID, then the
    // Jira-issues selection value to kr.OKR_TYPE.
    query.where(where.toString(), cycleId, KeyResultsEnum.JIRA_ISSUES.getSelection()).distinct();

    List<Long> issueIds = new ArrayList<Long>();

    // ao.stream feeds each row to the callback, which keeps only the issue id and appends it to
    // the list in row order.
    ao.stream(KeyResultEntity.class, query, kr -> {
      issueIds.add(kr.getIssueId());
    });

    return issueIds;
  }

  /**
   * Get list of issue based on the Objective Id where OKR is linked
   *
   * @param objectiveIds - List of Objectives Ids where OKR is created or Updated or Deleted
   * @return - List of Issue Ids
   */
  private List<Long> findLinkedIssueIdsByObjectiveIds(Collection<Long> objectiveIds) {
    StringBuilder fields = new StringBuilder();

    fields.append("issue_id".toUpperCase()).append(", ")
            .append("objective_id".toUpperCase()).append(", ").append("id".toUpperCase());

    Query query = Query.select(fields.toString()).from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

    StringBuilder on = new StringBuilder();

    on.append("kr.").append("objective_id".toUpperCase());
    on.append(" = ");
    on.append("o.").append("id".toUpperCase());

    query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

    StringBuilder where = new StringBuilder();
    // One ? placeholder is generated per objective id, so three ids give "o.ID IN (?,?,?)". The
    // ids are added to params in the same iteration order so they bind to those placeholders. The
    // caller only reaches this method with a non-empty collection.
    List<Object> params = new ArrayList<>();

    where.append("o.").append("id".toUpperCase()).append(" IN (").append(String.join(",", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");
    params.addAll(objectiveIds);

    where.append(" AND ");
    where.append("kr.").append("okr_type".toUpperCase()).append(" = ?");
    // The key result type value is appended last because its placeholder follows the IN list;
    // three ids give params [id1, id2, id3, selection].
    params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

    query.where(where.toString(), params.toArray()).distinct();

    List<Long> issueIds = new ArrayList<Long>();

    ao.stream(KeyResultEntity.class, query, kr -> {
      issueIds.add(kr.getIssueId());
    });

    return issueIds;
  }

  /**
   * Get list of issue based on the Objective Type where OKR is linked
   *
   * @param types - List of Objective Types where OKR is created or Updated or Deleted
   * @return - List of issue Ids
   */
  private List<Long> findLinkedIssueIdsByTypes(Collection<Long> types) {
    StringBuilder fields = new StringBuilder();

    fields.append("issue_id".toUpperCase()).append(", ")
            .append("objective_id".toUpperCase()).append(", ").append("id".toUpperCase());

    Query query = Query.select(fields.toString()).from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

    StringBuilder on = new StringBuilder();

    on.append("kr.").append("objective_id".toUpperCase());
    on.append(" = ");
    on.append("o.").append("id".toUpperCase());

    query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

    StringBuilder where = new StringBuilder();
    // Built the same way as the objective-id lookup, but the IN list filters on o.OBJECTIVE_TYPE,
    // with one placeholder per type value bound in iteration order.
    List<Object> params = new ArrayList<>();

    where.append("o.").append("objective_type".toUpperCase()).append(" IN (").append(String.join(",", Iterables.transform(types, Functions.constant("?")))).append(")");
    params.addAll(types);

    where.append(" AND ");
    where.append("kr.").append("okr_type".toUpperCase()).append(" = ?");
    params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());

    query.where(where.toString(), params.toArray()).distinct();

    List<Long> issueIds = new ArrayList<Long>();

    ao.stream(KeyResultEntity.class, query, kr -> {
      issueIds.add(kr.getIssueId());
    });

    return issueIds;
  }

  /**
   * Checks if given issue has at least one Upraise custom field in it or not
   *
   * @return true if one of the issue's custom fields matches the OKR attribute field type
   */
  private boolean hasUpraiseCustomField(Issue issue) {

    if (issue == null)
      return false;

    // A field matches when its type's class is assignable from OkrAttributeCFType, meaning
    // OkrAttributeCFType itself or one of its supertypes. The first match ends the scan, and a
    // null or empty field list gives false.
    List<CustomField> customFields = customFieldManager.getCustomFieldObjects(issue);
          if (customFields != null && !customFields.isEmpty()) {
            for (CustomField fld : customFields) {
              if (fld.getCustomFieldType().getClass().isAssignableFrom(OkrAttributeCFType.class)) {
                return true;
              }
            }
          }
    return false;
  }

}
