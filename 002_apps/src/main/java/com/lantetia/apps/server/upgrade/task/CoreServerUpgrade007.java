/*
 * Upgrade task for version 80 that asks the team DAO to remove all users of every team row flagged
 * as deleted. Rows are fetched with an ActiveObjects query and handled one at a time in a stream
 * callback. This code does not remove or change the team rows themselves.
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
public class CoreServerUpgrade007 extends UpgradeTask{
	private UpgradeVersion uv = UpgradeVersion.valueOf(80);
	private final ActiveObjects ao;
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade007.class);
	private final TeamDao<Team> teamDao;
	
	@Inject 
	public CoreServerUpgrade007(ActiveObjects ao, TeamDao<Team> teamDao) {
		this.ao=ao;
		this.teamDao=teamDao;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	@Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The column is named in its upper-cased form, DELETED, and only rows whose value equals
        // true match.
        Query q = Query.select().where("deleted".toUpperCase()+ " = ? ", Boolean.TRUE);
        // Each matching row's id is handed to deleteAllUsers as the stream reaches it, so no list
        // of teams is built up first.
        ao.stream(TeamEntity.class, q, teamEntity->teamDao.deleteAllUsers(((TeamEntity)teamEntity).getId()));
        logger.error("Upgrade VERSION_80 is executed");
    }

	

}
