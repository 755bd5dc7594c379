/*
 * Marks objectives as archived when either their own status is the legacy value 90 or their
 * objective cycle is archived. upgrade joins objectives to their cycles on OBJECTIVE_CYCLE_ID = ID
 * and selects rows matching either condition. Every selected objective gets isArchived set to
 * true. Only those whose own status is 90 also have their status rewritten to the CLOSED status,
 * so objectives matched only through their cycle keep their status. getUpgradeVersion reports
 * version 146.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrServerUpgrade011 extends UpgradeTask {
    
    private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade011.class);
    private UpgradeVersion uv = UpgradeVersion.valueOf(146);
    private final ActiveObjects ao;

    @Inject
    public OkrServerUpgrade011(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion modelVersion) {
        final String objAlias = "OBJ";
        final String objCycleAlias = "OBC";
        // Raw objective status value that this task treats as archived and replaces with CLOSED.
        final Long objArchivedStatusValue = 90L;
        // migrating status 90(archived) to closed
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(objAlias).append(".").append("status".toUpperCase()).append(" = ? ");
        whereClause.append(" OR ");
        whereClause.append(objCycleAlias).append(".").append("status".toUpperCase()).append(" = ? ");
        // The two conditions are joined by OR across the two aliases, so a row qualifies through
        // either the objective status or the cycle status alone.
        Query query = Query.select().alias(ObjectiveEntity.class, objAlias)
                .alias(ObjectiveCycleEntity.class, objCycleAlias)
                .join(ObjectiveCycleEntity.class, objAlias + "." + "objective_cycle_id".toUpperCase() + " = " +
                        objCycleAlias + "." + "id".toUpperCase())
                .where(whereClause.toString(), new Object[]{objArchivedStatusValue, ObjectiveCycleStatusEnum.ARCHIVED.getStatus()});
        ObjectiveEntity[] entities = this.ao.find(ObjectiveEntity.class, query);
        for (ObjectiveEntity e : entities) {
            e.setIsArchived(Boolean.TRUE);
            // Example: an objective with status 90 in an active cycle is archived and closed,
            // while an objective with another status in an archived cycle is archived but keeps
            // its status.
            if (objArchivedStatusValue.equals(e.getStatus())) {
                e.setStatus(ObjectiveStatusEnum.CLOSED.getStatus());
            }
            e.save();
        }
        logger.error("Upgrade task {} executed", this.uv.getVersion());
    }
    
}
