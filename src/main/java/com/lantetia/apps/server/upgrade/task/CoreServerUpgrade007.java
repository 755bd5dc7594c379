/*
 * Upgrade task for version 80 that empties every team flagged deleted. It queries TeamEntity rows
 * through ActiveObjects and, for each row found, asks TeamDao to remove all users of that team id.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
/**
 * We use this class to remove all users
 * from teams marked as deleted
 */
public class CoreServerUpgrade007 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(80);
    private final ActiveObjects ao;
    private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade007.class);
    private final TeamDao<Team> teamDao;

    @Inject
    public CoreServerUpgrade007( ActiveObjects ao, TeamDao<Team> teamDao) {
        this.ao = ao;
        this.teamDao = teamDao;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The column name is written in upper case, giving the clause DELETED = ? with true bound
        // as its parameter.
        Query q = Query.select()
                .where("deleted".toUpperCase() + " = ? ", true);
        // ao.stream hands the rows to the callback one by one, and each callback makes its own
        // deleteAllUsers call for that team id.
        ao.stream(TeamEntity.class, q, teamEntity -> teamDao.deleteAllUsers(teamEntity.getId()));

        logger.error("Upgrade VERSION_80 is executed");
    }

}
