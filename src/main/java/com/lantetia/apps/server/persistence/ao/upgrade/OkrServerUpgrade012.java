/*
 * Recomputes the archived flag of every objective from the status of its objective cycle. upgrade
 * loads all objectives with an unfiltered query and sets isArchived to true only when the
 * objective has a cycle whose status equals ARCHIVED, otherwise to false. Each row is saved
 * whether or not its value changed. getUpgradeVersion reports version 148.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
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
public class OkrServerUpgrade012 extends UpgradeTask {
    
    private static final Logger logger = LoggerFactory.getLogger(OkrServerUpgrade012.class);
    private UpgradeVersion uv = UpgradeVersion.valueOf(148);
    private final ActiveObjects ao;

    @Inject
    public OkrServerUpgrade012(@ComponentImport ActiveObjects ao) {
        this.ao = Preconditions.checkNotNull(ao);
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion modelVersion) {
        // migrating okrs of archived cycles to is_archived = true
        ObjectiveEntity[] objectiveEntities = this.ao.find(ObjectiveEntity.class, Query.select());
        for (ObjectiveEntity o : objectiveEntities) {
            boolean isArchived = false;
            // The null check means objectives without a cycle are treated as not archived instead
            // of failing on the status lookup.
            if (o.getObjectiveCycle() != null && ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(o.getObjectiveCycle().getStatus())) {
                isArchived = true;
            }
            // The flag is overwritten both ways, so an objective marked archived for any reason
            // other than its cycle, such as the status-90 rule above, is set back to false here.
            o.setIsArchived(isArchived);
            o.save();
        }
        logger.error("Upgrade task {} executed", this.uv.getVersion());
    }
    
}
