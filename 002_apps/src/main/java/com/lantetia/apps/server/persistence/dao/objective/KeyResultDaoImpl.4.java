package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KRActionBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KeyResultBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.directory.TeamVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public Map<Long, List<KeyResult>> findByObjectiveIds(Long companyId, List<Long> objectiveIds, KeyResultConverterConfig krConverterConfig) {
        if (CollectionUtils.isNotEmpty(objectiveIds)) {
            // The executor is created as read-only and without requiring a new transaction, which
            // suits this select-only work.
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Map<Long, List<KeyResult>> result = new HashMap<Long, List<KeyResult>>();
                String fields = StringUtils.join(KeyResultBuilder.getFields(), ", ");
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                    query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");
                    StringBuilder on = new StringBuilder();
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    on.append(" = ");
                    on.append("o").append(".").append("id".toUpperCase());
                    query.join(ObjectiveEntity.class, on.toString());
                    query.alias(ObjectiveEntity.class, "o");

                    on = new StringBuilder();
                    on.append("kr").append(".").append("owner_id".toUpperCase());
                    on.append(" = ");
                    on.append("u").append(".").append("id".toUpperCase());
                    // LEFT join keeps key results that have no owner.
                    query.join(UserEntity.class, on.toString(), "LEFT");
                    query.alias(UserEntity.class, "u");

                    StringBuilder qStr = new StringBuilder();
                    List<Object> params = new ArrayList<>();
                    buildFindByObjectiveIdsQuery(objectiveIds, qStr, params);

                    StringBuilder order = new StringBuilder();
                    order.append("objective_id".toUpperCase()).append(" ").append(Sort.Direction.ASC).append(", ").append("index_number".toUpperCase()).append(" ").append(Sort.Direction.ASC);
                    query.where(qStr.toString(), params.toArray()).order("index_number".toUpperCase());

                    String sql = query.getSql(KeyResultEntity.class);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query params: " + Arrays.toString(params.toArray()));
                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        executeFindByObjectiveIdsQuery(stmt, query, result);
                        // Owner teams are filled in while the connection is still open, after the
                        // main rows have been read.
                        setRelatedData(connection, result, krConverterConfig);
                    }
                } catch (SQLException e) {
                    logger.error("Error in findByObjectiveIds", e);
                }
                return result;
            });
        }
        return Collections.emptyMap();
    }

    /**
     * Rows are grouped by their objective id in the order the result set returns them; the list
     * for each objective grows as its rows arrive.
     */
    private void executeFindByObjectiveIdsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResult>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
                KeyResult kr = KeyResultBuilder.build(rs);
                List<KeyResult> list = result.getOrDefault(kr.getObjective().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getObjective().getId(), list);
            }
        } catch (Exception e) {
            logger.error("Error in findByObjectiveIds", e);
        }
    }

    private void buildFindByObjectiveIdsQuery(List<Long> objectiveIds, StringBuilder qStr, List<Object> params) {
        // The two soft-delete filters come first, so the first two parameters are always the FALSE
        // values and the objective ids follow them.
        qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ");
        qStr.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ");
        // Objective ids are split into groups of 100, each becoming its own IN list joined by OR,
        // so no single IN list holds more than 100 placeholders; 250 ids give three groups of 100,
        // 100 and 50.
        List<List<Long>> objBatches = CommonUtils.getTypeChunkList(new ArrayList<>(objectiveIds), 100);
        qStr.append("(");
        int count = 0;
        for(List<Long> batch : objBatches) {
            if(count > 0) {
                qStr.append(" OR ");
            }
            // Placeholders are added in the same order as the ids appended to params, so the bound
            // values line up with each question mark.
            qStr.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        qStr.append(")");
    }

    /**
     * Owner teams are loaded only when the converter config asks for owner conversion; otherwise
     * owners keep no team data from here.
     */
    private void setRelatedData(Connection connection, Map<Long, List<KeyResult>> objKrsMap, KeyResultConverterConfig krConverterConfig) {
        if(krConverterConfig != null && krConverterConfig.getOwnerConverterConfig() != null) {
            setOwnerTeams(connection, objKrsMap);
        }
    }

    /**
     * Collects the distinct owner ids of all key results, loads their teams in one query and
     * attaches a fresh set to each owner that has teams.
     */
    private void setOwnerTeams(Connection connection, Map<Long, List<KeyResult>> objKrsMap) {
        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        Set<Long> userIds = objKrsMap.values().stream()
                            .map(list -> list)
                            .collect(HashSet::new,
                                (userIdSet, list) -> userIdSet.addAll(list.stream()
                                        .filter(kr -> kr.getOwner() != null)
                                        .map(kr -> kr.getOwner().getId())
                                        .collect(Collectors.toList())),
                                (result, krIdSet) -> result.addAll(krIdSet));

        // With no owned key results there is nothing to look up, and running the query would
        // produce an empty IN clause.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        List<String> krTeamFields = new ArrayList<String>();
        // The column order here fixes the positions read back: team id 1, name 2, active flag 3,
        // user id 4.
        krTeamFields.add("t." + "id".toUpperCase());
        krTeamFields.add("t." + "name".toUpperCase());
        krTeamFields.add("t." + "is_active".toUpperCase());
        krTeamFields.add("ut." + "user_id".toUpperCase());
        String tFieldsStr = StringUtils.join(krTeamFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery krTeamSelectQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
            krTeamSelectQuery
                .alias(TeamEntity.class, "t")
                .alias(UserTeamEntity.class, "ut")
                .join(UserTeamEntity.class, "ut." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase());

            buildSetOwnerTeamsQuery(userIds, params, whereClause);

            krTeamSelectQuery.where(whereClause.toString(), params.toArray());

            String querySql = krTeamSelectQuery.getSql(TeamEntity.class);
            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                krTeamSelectQuery.setParameters(stmtTeams);

                executeSetOwnerTeamsQuery(stmtTeams, userTeamsMap);
            }

            for (List<KeyResult> krList : objKrsMap.values()) {
                for (KeyResult kr : krList) {
                    // Owners without a matching team row are left unchanged; each owner gets its
                    // own set, so owners sharing an id do not share one collection.
                    if (kr.getOwner() != null && userTeamsMap.get(kr.getOwner().getId()) != null) {
                        kr.getOwner().setTeams(new HashSet<>(userTeamsMap.get(kr.getOwner().getId())));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    /**
     * Builds a list of teams per user id; a user in several teams gets one entry per team row.
     */
    private void executeSetOwnerTeamsQuery(PreparedStatement stmtTeams, Map<Long, List<TeamVo>> userTeamsMap) {
        try (ResultSet rsKrOwnerTeams = stmtTeams.executeQuery()) {
            while(rsKrOwnerTeams.next()) {
                long teamId = rsKrOwnerTeams.getLong(1);
                String teamName = rsKrOwnerTeams.getString(2);
                // getBoolean returns false for a SQL NULL, so a missing active flag reads as
                // inactive.
                Boolean isActive = rsKrOwnerTeams.getBoolean(3);
                long userId = rsKrOwnerTeams.getLong(4);

                List<TeamVo> teams = userTeamsMap.get(userId);
                if (teams == null) {
                    userTeamsMap.put(userId, new ArrayList<>());
                }
                TeamVo krOwnerTeamVo = new TeamVo(teamId, teamName);
                krOwnerTeamVo.setIsActive(isActive);
                userTeamsMap.get(userId).add(krOwnerTeamVo);
            }
        } catch (Exception e) {
            logger.error("Exception in executeSetOwnerTeamsQuery", e);
        }
    }

    private void buildSetOwnerTeamsQuery(Set<Long> userIds, List<Object> params, StringBuilder whereClause) {
        // Teams marked deleted are left out, so an owner whose only teams are deleted keeps
        // whatever teams the built owner already had.
        whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        // Same grouping as for objectives: user ids go into IN lists of at most 100 placeholders,
        // joined by OR inside one pair of parentheses.
        List<List<Long>> batches = CommonUtils.getTypeChunkList(new ArrayList<>(userIds), 100);
        whereClause.append("(");
        int count = 0;
        for(List<Long> batch : batches) {
            if(count > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("ut.").append("user_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        whereClause.append(")");
    }

    private void createKeyResultActionHistory(KeyResultAction keyResultAction, HistoryAction action) {
        String jsonHistVal = keyResultAction.getHistoryJson(action);
        if(StringUtils.isNotBlank(jsonHistVal)) {
            // Nothing is written when no history revision is active or when the action yields no
            // history JSON.
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if(hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                        new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.ACTION.getType()),
                        new DBParam("kr_id".toUpperCase(), keyResultAction.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal)
                );
            }
        }
    }

    private void createKeyResultHistory(KeyResult keyResult, HistoryAction action) {
        // The revision is looked up before the JSON check, but rows are written only when both a
        // revision and non-blank JSON exist.
        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        String jsonHistVal = keyResult.getHistoryJson(action);
        if(StringUtils.isNotBlank(jsonHistVal)) {
            boolean isMoveKrAction = false;
            Long sourceObjId = null;
            // An objective change with both old and new values means the key result was moved
            if(HistoryAction.UPDATED.equals(action)) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = (JsonObject) parser.parse(keyResult.getHistoryJson(action));
                if(jsonObj.has("value")) {
                    JsonArray josnArray = jsonObj.get("value").getAsJsonArray();
                    if(josnArray != null && josnArray.size() > 0) {
                        for (JsonElement ele : josnArray) {
                            JsonObject eleJsonObj = ele.getAsJsonObject();
                            String fieldName = eleJsonObj.get("field").getAsString();
                            if("objective".equals(fieldName) &&
                                !eleJsonObj.get("old").isJsonNull() && !eleJsonObj.get("new").isJsonNull()) {
                                isMoveKrAction = true;
                                // The old objective id is kept so the move can also be recorded
                                // against the objective the key result left.
                                sourceObjId = eleJsonObj.get("old").getAsJsonObject().get("id").getAsLong();
                                break;
                            }
                        }
                    }
                }
            }

            if(hr != null) {
                // A move writes three rows under the same revision: one for the target objective,
                // one for the source objective and one for the key result itself, each carrying
                // the same JSON value.
                if(isMoveKrAction) {
                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), keyResult.getObjective().getId()),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), sourceObjId),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(), null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );

                } else {
                    ao.create(ObjectiveHistoryEntity.class,
                            new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(),
                                    (action == HistoryAction.INSERTED || action == HistoryAction.DELETED) ? keyResult.getObjective().getId() : null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal)
                    );
                }
            }
        }
    }

    /**
     * Records a change of key result order as one objective history entry whose old and new values
     * are the titles joined with ", ".
     */
    @Override
    public void logKRSequenceHistoy(Long companyId, Long objectiveId, List<KeyResult> oldKrs, List<KeyResult> krs) {
        List<String> oldKrNames = new ArrayList<>();
        for(KeyResult kr : oldKrs) {
            oldKrNames.add(kr.getTitle());
        }
        List<String> newKrNames = new ArrayList<>();
        for(KeyResult kr : krs) {
            newKrNames.add(kr.getTitle());
        }
        JsonObject mainObj = new JsonObject();
        JsonArray ja = new JsonArray();
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("kr_sequence"));
        // For titles "A", "B" before and "B", "A" after, old is "A, B" and new is "B, A".
        jsonField.add("old", new JsonPrimitive(StringUtils.join(oldKrNames, ", ")));
        jsonField.add("new", new JsonPrimitive(StringUtils.join(newKrNames, ", ")));
        ja.add(jsonField);
        mainObj.add("value", ja);
        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        if(hr != null) {
            ao.create(ObjectiveHistoryEntity.class,
                    new DBParam("rev_id".toUpperCase(), hr.getId()),
                    new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                    new DBParam("obj_id".toUpperCase(), objectiveId),
                    new DBParam("action".toUpperCase(), HistoryAction.UPDATED.value()),
                    new DBParam("value".toUpperCase(), mainObj.toString())
            );
        }
    }

    @Override
    public Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> keyResultIds) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> getBulkActions(keyResultIds, connection));
    }

    private Map<Long, List<KeyResultAction>> getBulkActions(Set<Long> keyResultIds, Connection connection) {
        Map<Long, List<KeyResultAction>> result = new HashMap<>();
        // An empty or null id set returns an empty map without building a query.
        if (CollectionUtils.isNotEmpty(keyResultIds)) {
            String fields = StringUtils.join(KRActionBuilder.getFields(), ", ");
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.from(KeyResultActionEntity.class)
                        .alias(KeyResultActionEntity.class, "kra");
                query.join(KeyResultEntity.class, new StringBuilder().append("kra.").append("key_result_id".toUpperCase())
                        .append(" = ").append("kr").append(".").append("id".toUpperCase()).toString());
                query.alias(KeyResultEntity.class, "kr");
                // LEFT join keeps actions that have no owner.
                query.join(UserEntity.class, "kra." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
                query.alias(UserEntity.class, "u");

                StringBuilder qStr = new StringBuilder();
                List params = new ArrayList();

                // Both the action and its key result must not be soft-deleted for the action to be
                // returned.
                qStr.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append(" AND ");
                qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append(" AND ");
                // Unlike the objective lookup, all key result ids go into one IN list here, one
                // placeholder per id.
                qStr.append("kra").append(".").append("key_result_id".toUpperCase()).append(" IN")
                    .append(" ( ").append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?")))).append(")");
                params.addAll(keyResultIds);
                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(KeyResultActionEntity.class);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query params: " + Arrays.toString(params.toArray()));
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    executeBulkActionsQuery(stmt, query, result);
                }
            } catch (SQLException e) {
                logger.error("Error in getBulkActions", e);
            }
        }
        return result;
    }

    /**
     * Actions are grouped by the id of their key result as each row is built.
     */
    private void executeBulkActionsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResultAction>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
                KeyResultAction kr = KRActionBuilder.build(rs);
                List<KeyResultAction> list = result.getOrDefault(kr.getKeyResult().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getKeyResult().getId(), list);
            }
        } catch (SQLException e) {
            logger.error("Error in getBulkActions", e);
        }
    }
}
