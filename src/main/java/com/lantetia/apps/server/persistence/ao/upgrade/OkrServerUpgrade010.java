/*
 * Appends each live Jira-issue key result's issue summary to its okrConcat text so the summary
 * becomes part of that combined string. upgrade loads the matching key results through
 * ActiveObjects, checks that each one's issue details are valid JSON, reads the "issueSummary"
 * value from those details, and saves the extended concatenation row by row. getUpgradeVersion
 * reports version 141, which the upgrade framework uses to identify this task.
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
    
    private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade010.class);
    /**
     * Version number returned by getUpgradeVersion; it is not changed anywhere in this class.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(141);
    private final ActiveObjects ao;

    @Inject
    public OkrServerUpgrade010(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion modelVersion) {
        // update issue details okr concat
        StringBuilder select = new StringBuilder();
        // Builds the raw condition "kr.IS_DELETED = ? AND kr.OKR_TYPE = ?", which is bound to
        // FALSE and the JIRA_ISSUES selection as a Long, so only undeleted Jira-issue key results
        // are loaded.
        select.append("kr.").append("is_deleted".toUpperCase()).append(" = ? ")
                .append(" AND ").append("kr.").append("okr_type".toUpperCase()).append(" = ? ");
        Query query = Query.select().alias(KeyResultEntity.class, "kr")
                .where(select.toString(), new Object[]{Boolean.FALSE, KeyResultsEnum.JIRA_ISSUES.getSelection().longValue()});
        KeyResultEntity[] resultEntities = this.ao.find(KeyResultEntity.class, query);
        String issueSummary = "";
        for (KeyResultEntity e : resultEntities) {
            // Rows whose issue details fail the JSON check are skipped and keep their okrConcat
            // unchanged.
            if (Common.isJSONValid(e.getIssueDetails())) {
                StringBuilder okrConcat = new StringBuilder(e.getOkrConcat());
                issueSummary = Common.getValueFromIssueDetails(e.getIssueDetails(), "issueSummary");
                // A separating space goes before the summary: an okrConcat of "Ship v2" with
                // summary "Fix login" becomes "Ship v2 Fix login".
                okrConcat.append(" ").append(issueSummary);
                e.setOkrConcat(okrConcat.toString());
                e.save();
            }
        }
        logger.error("Upgrade task {} executed", this.uv.getVersion());
    }
    
}
