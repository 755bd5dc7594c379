/*
 * Backfills an INSERTED history record for each team not marked deleted, as the upgrade task for
 * UpgradeVersion 100. upgrade reads the teams through ActiveObjects and converts each one to a
 * Team value to get its history JSON. For each non-blank JSON it asks createHistoryRevision for a
 * new revision row, then inserts a TeamHistoryEntity that links the revision, team, action and
 * JSON. createHistoryRevision resolves the creator key to a user id, and it shares a cache map
 * with the loop so that each key found is queried only once.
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

@Component
public class CoreServerUpgrade013 extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(CoreServerUpgrade013.class);
    private UpgradeVersion uv  = UpgradeVersion.valueOf(100);
    private final ActiveObjects ao;

    @Inject
    public CoreServerUpgrade013(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * @see UpgradeTask#upgrade(Long, UpgradeVersion)
     */

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        try {

            StringBuilder qStr = new StringBuilder();
            // Builds the condition "DELETED = ? ", which is bound to false below so that only live
            // teams are backfilled. Ordering by ascending ID makes revisions get created in
            // team-id order.
            qStr.append("deleted".toUpperCase()).append(" = ? ");
            Query query = Query.select().from(TeamEntity.class);
            query.where(qStr.toString(), false).order("ID ASC");
            TeamEntity[] entities = ao.find(TeamEntity.class, query);
            // Every backfilled row uses INSERTED, both when building the JSON and when filling the
            // ACTION column.
            HistoryAction action = HistoryAction.INSERTED;
            TeamConverterConfig teamConverterConfig = new TeamConverterConfig(new TeamConverterConfig(),
                                                                              new UserConverterConfig(),
                                                                              new LabelConverterConfig(), null,
                                                                              new UnitConverterConfig());
            // Cache from creator user key to user id, shared by all teams in this run; for
            // example, ten teams created by the same key need only one user query.
            Map<String, Long> createdByMap = new HashMap<>();
            for (TeamEntity entity : entities) {
                Team team = TeamConverter.teamEnityToVo(entity, teamConverterConfig);
                String jsonHistVal = team.getHistoryJson(action);
                // A team whose history JSON is blank gets neither a revision nor a history row.
                if (StringUtils.isNotBlank(jsonHistVal)) {
                    HistoryRevision hr = createHistoryRevision(entity, createdByMap);
                    if (hr != null) {
                        // Column names are written upper-case as REV_ID, TEAM_ID, ACTION and
                        // VALUE. The team id comes from the converted value, and the revision id
                        // comes from the row just saved.
                        ao.create(TeamHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                                  new DBParam("team_id".toUpperCase(), team.getId()),
                                  new DBParam("action".toUpperCase(), action.value()),
                                  new DBParam("value".toUpperCase(), jsonHistVal));
                    }
                }
            }
            logger.error("Upgrade VERSION_100 is executed");

        } catch (Exception e) {
            // Any exception stops the loop at the failing team and is logged with only this
            // message. upgrade then returns normally, so the caller sees no exception.
            logger.error("Error while storing team history for existing teams");
        }


    }

    /**
     * Creates and saves a HistoryRevisionEntity stamped with the team's own created time, then
     * returns its id, created time and createdBy as a HistoryRevisionVo.
     */
    private HistoryRevision createHistoryRevision(TeamEntity entity, Map<String, Long> createdByMap) {

        HistoryRevisionEntity hr = ao.create(HistoryRevisionEntity.class);
        hr.setCreated(entity.getCreated());
        if (createdByMap.containsKey(entity.getCreatedBy())) {
            hr.setCreatedBy(createdByMap.get(entity.getCreatedBy()));
        } else {
            // On a cache miss, looks the user up by the KEY column. When no user matches,
            // createdBy stays unset on the revision and nothing is cached, so the same key is
            // queried again for its next team.
            Query q = Query.select().from(UserEntity.class);
            q.where(new StringBuilder("key".toUpperCase()).append(" = ? ").toString(), entity.getCreatedBy());
            UserEntity[] entities = ao.find(UserEntity.class, q);
            if (entities.length > 0) {
                // If several users share the key, only the first returned match is used.
                Long id = entities[0].getId();
                hr.setCreatedBy(id);
                createdByMap.put(entity.getCreatedBy(), id);
            }
        }
        hr.save();
        return new HistoryRevisionVo(hr.getId(), hr.getCreated(), hr.getCreatedBy());

    }
}
