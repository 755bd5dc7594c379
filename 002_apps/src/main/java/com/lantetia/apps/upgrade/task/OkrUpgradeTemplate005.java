/*
 * Gives the undeleted system views of type 1 a default sequence of 1, 2, 3 and so on, in ascending
 * id order; companyId is not used.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate005 extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate005.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(77);
    private final ActiveObjects ao;

    @Inject
    public OkrUpgradeTemplate005(ActiveObjects activeObjects) {
        this.ao = activeObjects;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {


        // Column names are written in upper case, and the bound values true, 1 and false fill the
        // three placeholders in that order.
        Query query = Query.select().where("system".toUpperCase() + " = ? AND " + "type".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ? ", true, 1, false).order("id".toUpperCase() + " ASC");
        ViewEntity[] defaultViews = ao.find(ViewEntity.class, query);
        if(defaultViews != null && defaultViews.length>0) {
            // Example: views with ids 4, 9 and 12 get sequences 1, 2 and 3, each saved as soon as
            // it is set.
            Integer count = 1;
            for(ViewEntity view: defaultViews){
                view.setDefaultSequence(count);
                view.save();
                count++;
            }
        }

        logger.error("Upgrade VERSION_77 is executed");
    }
}
