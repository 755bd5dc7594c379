/*
 * Backfills an INSERTED history record for each team not marked deleted, as upgrade version 100.
 * upgrade selects TeamEntity rows whose DELETED column is false, converts each to a Team, and asks
 * it for its history JSON. For non-blank JSON, createHistoryRevision writes a revision row, and a
 * TeamHistoryEntity row then links that revision, the team id, the action and the JSON. A map
 * shared across the loop caches creator keys to user ids so repeated creators cost one lookup. Any
 * exception ends the run with a fixed log message and is not rethrown.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This upgrade will set the team history to team which are already created.
 *
 */
@Component
public class CoreServerUpgrade013 extends UpgradeTask {

  /** The log for this class. */
  private static final Logger logger = LoggerFactory.getLogger(CoreServerUpgrade013.class);

  /** The upgrade version. */
  private UpgradeVersion uv = UpgradeVersion.valueOf(100);

  /** The ao. */
  private final ActiveObjects ao;

  /**
   * Parameterized constructor.
   * 
   * @param ao the {@link ActiveObjects}
   */
  @Inject
  public CoreServerUpgrade013(final ActiveObjects ao) {
    this.ao = ao;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.
   * UpgradeTask#getUpgradeVersion()
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    return uv;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.
   * UpgradeTask#upgrade(java.lang.Long,
   * com.lantetia.apps.upgrade.UpgradeVersion)
   */
  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {
    // Because one try covers the whole loop, a failure on one team skips every team after it.
    try {
      StringBuilder qStr = new StringBuilder();

      // Builds "DELETED = ? " and binds false, so teams flagged as deleted get no history.
      qStr.append("deleted".toUpperCase()).append(" = ? ");
      Query query = Query.select().from(TeamEntity.class);
      // Rows are read and their history written in ascending team id order.
      query.where(qStr.toString(), false).order("ID ASC");
      
      TeamEntity[] entities = ao.find(TeamEntity.class, query);
      
      HistoryAction action = HistoryAction.INSERTED;
      
      TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(), new UserConverterConfig(), new LabelConverterConfig(), null, new UnitConverterConfig()); 
      
      // Holds creator key to user id, filled only by successful lookups in createHistoryRevision.
      Map<String, Long> createdByMap = new HashMap<String, Long>();
      
      for (TeamEntity entity : entities) {

        Team team = TeamConverter.teamEnityToVo(entity, teamConverterConfig);

        String jsonHistVal = team.getHistoryJson(action);

        // Blank JSON means neither a revision nor a history row is written for that team.
        if (StringUtils.isNotBlank(jsonHistVal)) {
          HistoryRevision hr = createHistoryRevision(entity, createdByMap);

          if (hr != null) {
            ao.create(TeamHistoryEntity.class,
                new DBParam("rev_id".toUpperCase(), hr.getId()),
                new DBParam("team_id".toUpperCase(), team.getId()),
                new DBParam("action".toUpperCase(), action.value()),
                new DBParam("value".toUpperCase(), jsonHistVal));
          }

        }

      }

      logger.error("Upgrade VERSION_100 is executed");

    } catch (Exception e) {
      logger.error("Error while storing team history for existing teams");
    }

  }
  
  /**
   * Create history revision for team.
   * 
   * @param entity       the {@link TeamEntity}
   * @param createdByMap cache of creator keys to user ids
   * @return the {@link HistoryRevision}
   */
  private HistoryRevision createHistoryRevision(TeamEntity entity, Map<String, Long> createdByMap) {
    // The revision row is created before the creator lookup, so it is saved even when no user
    // matches; createdBy then stays unset.
    HistoryRevisionEntity hr = ao.create(HistoryRevisionEntity.class);
    
    hr.setCreated(entity.getCreated());
    // A cache hit skips the UserEntity query for this creator key.
    if(createdByMap.containsKey(entity.getCreatedBy())) {
      hr.setCreatedBy(createdByMap.get(entity.getCreatedBy())); 
    } else {
      Query q = Query.select().from(UserEntity.class);
      q.where(new StringBuilder("key".toUpperCase()).append(" = ? ").toString(), entity.getCreatedBy());
      UserEntity[] entities = ao.find(UserEntity.class, q);
      
      // A key with no matching user is not cached, so it is queried again for each later team with
      // that creator.
      if(entities.length > 0) {
        // If several users share the key, the first one returned is used.
        Long id = entities[0].getId();
        hr.setCreatedBy(id);
        createdByMap.put(entity.getCreatedBy(), id);
      }
    }
    
    hr.save();
    
    // The returned id becomes the REV_ID of the team history row in upgrade.
    return new HistoryRevisionVo(hr.getId(), hr.getCreated(), hr.getCreatedBy());
  }

}
