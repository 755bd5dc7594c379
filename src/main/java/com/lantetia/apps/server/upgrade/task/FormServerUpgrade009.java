/*
 * Version 138 upgrade step that marks every form whose CREATED_BY value equals "System" as a
 * default form. Each matching entity is updated and saved one at a time. companyId and mv are
 * ignored, and when no row matches the loop does nothing. Running it again only sets the same flag
 * again.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade009 extends UpgradeTask {
    
    private UpgradeVersion uv = UpgradeVersion.valueOf(138);
    private Logger logger = LoggerFactory.getLogger(FormServerUpgrade009.class);
    private final ActiveObjects ao;
    
    @Inject
    public FormServerUpgrade009(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Exact match on the string "System"; the column name is uppercased to match the database
        // column.
        Query query = Query.select().where("created_by".toUpperCase() + " = ? ", "System");
        FormEntity[] entities = ao.find(FormEntity.class, query);
        for (FormEntity e : entities) {
            // In ActiveObjects a setter does not persist by itself, so save() is needed for each
            // entity.
            e.setIsDefault(true);
            e.save();
        }
        
        
        logger.error("Upgrade task {} executed", uv);
    }

}
