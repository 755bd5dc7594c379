/*
 * For each key result not soft-deleted whose type is the Jira issues selection, appends the issue
 * summary held in its issue details to its okr_concat text and saves the row. Rows whose issue
 * details fail the Common.isJSONValid check are skipped and left as they were.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.Common;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade010 extends UpgradeTask {

  private final static Logger logger = LoggerFactory.getLogger(OkrServerUpgrade010.class);

  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(141);

  private final ActiveObjects ao;

  @Inject
  public OkrServerUpgrade010(@ComponentImport final ActiveObjects ao) {
    this.ao = Preconditions.checkNotNull(ao);
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion targetVersion) {
    // Add the issue summary to okr_concat of existing Jira issue KRs
    Query query =
        Query.select().alias(KeyResultEntity.class, "kr").where(
            "kr" + "." + "is_deleted".toUpperCase() + " = ? " + " AND " + "kr" + "."
                + "okr_type".toUpperCase() + " = ? ",
            false, KeyResultsEnum.JIRA_ISSUES.getSelection().longValue());

    // The query binds false for IS_DELETED and the Jira issues selection, as a long, for OKR_TYPE.
    KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
    for (KeyResultEntity e : entities) {
      // Checking validity first means getValueFromIssueDetails is only asked to read details that
      // passed the JSON check.
      if (Common.isJSONValid(e.getIssueDetails())) {
        StringBuilder okrConcat = new StringBuilder(e.getOkrConcat());
        String issueSummary =
            Common.getValueFromIssueDetails(e.getIssueDetails(), "issueSummary");
        // A single space separates the old text from the summary. For example, okrConcat "Launch"
        // with issueSummary "Fix login" becomes "Launch Fix login".
        okrConcat.append(" ").append(issueSummary);
        e.setOkrConcat(okrConcat.toString());
        e.save();
      }
    }

    logger.error("Upgrade task {} executed", upgradeVersion.getVersion());
  }

}
