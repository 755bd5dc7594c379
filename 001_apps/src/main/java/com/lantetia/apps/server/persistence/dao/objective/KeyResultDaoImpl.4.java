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

/**
 * Key result DAO implementation backed by Active Objects and plain JDBC queries.
 */
@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;


    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public Map<Long, List<KeyResult>> findByObjectiveIds(Long companyId,
                                                         List<Long> objectiveIds,
                                                         KeyResultConverterConfig krConverterConfig) {
        if (CollectionUtils.isNotEmpty(objectiveIds)) {
            // The executor is created read-only. The whole query and the owner-team lookup run on
            // the one connection it supplies.
            final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Map<Long, List<KeyResult>> result = new HashMap<>();
                final String fields = StringUtils.join(KeyResultBuilder.getFields(), ", ");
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
                    // LEFT join so key results with no owner, or with an owner row that is absent,
                    // still come back; the owner is then null and is skipped when teams are
                    // attached.
                    query.join(UserEntity.class, on.toString(), "LEFT");
                    query.alias(UserEntity.class, "u");

                    StringBuilder qStr = new StringBuilder();
                    List<Object> params = new ArrayList<>();
                    buildFindByObjectiveIdsQuery(objectiveIds, qStr, params);

                    StringBuilder order = new StringBuilder();
                    order.append("objective_id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
                    order.append(", ").append("index_number".toUpperCase()).append(" ").append(Sort.Direction.ASC);

                    // The order built above is never used; results are ordered by INDEX_NUMBER
                    // alone, so key results are grouped by objective in the map, and each
                    // objective's list keeps index order because rows are appended in result-set
                    // order.
                    query.where(qStr.toString(), params.toArray()).order("index_number".toUpperCase());

                    String sql = query.getSql(KeyResultEntity.class);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl findByObjectiveIds sql query params: " +
                            Arrays.toString(params.toArray()));

                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        executeFindByObjectiveIdsQuery(stmt, query, result);
                        setRelatedData(connection, result, krConverterConfig);
                    }
                } catch (SQLException e) {
                    logger.error("Error in findByObjectiveIds", e);
                }
                return result;
            });
        }
        // With null or empty objectiveIds no query is run and an empty map is returned.
        return Collections.emptyMap();
    }

    private void executeFindByObjectiveIdsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResult>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
                KeyResult kr = KeyResultBuilder.build(rs);

                // getOrDefault plus put makes each objective's list on first sight and appends to
                // it afterwards; the map only holds objectives that have at least one matching key
                // result.
                List<KeyResult> list = result.getOrDefault(kr.getObjective().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getObjective().getId(), list);
            }
        } catch (Exception e) {
            logger.error("Error in findByObjectiveIds", e);
        }
    }

    private void buildFindByObjectiveIdsQuery(List<Long> objectiveIds, StringBuilder qStr,
                                              List<Object> params) {
        // Parameters are appended in the same order as their placeholders: two false flags first,
        // then every objective id chunk by chunk. Reordering the clauses without reordering params
        // would bind values to the wrong columns.
        qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        qStr.append(" AND ");
        qStr.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        qStr.append(" AND ");

        // Objective ids go in chunks of 100, each its own IN list joined by OR, so no single IN
        // list grows past 100 placeholders. For example, 250 ids give IN lists of 100, 100 and 50
        // inside one pair of parentheses.
        List<List<Long>> objBatches = CommonUtils.getTypeChunkList(new ArrayList<>(objectiveIds),
                100);
        qStr.append("(");
        int count = 0;
        for (List<Long> batch : objBatches) {
            if (count > 0) {
                qStr.append(" OR ");
            }
            qStr.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        // The outer parentheses keep the OR chain from escaping the AND with the deleted flags;
        // without them a row from a deleted objective could match an id chunk.
        qStr.append(")");
    }

    private void setRelatedData(Connection connection, Map<Long, List<KeyResult>> objKrsMap,
                                KeyResultConverterConfig krConverterConfig) {
        // include owner teams
        if (krConverterConfig != null && krConverterConfig.getOwnerConverterConfig() != null) {
            setOwnerTeams(connection, objKrsMap);
        }
    }

    private void setOwnerTeams(Connection connection, Map<Long, List<KeyResult>> krsMap) {
        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        // Collects the distinct ids of non-null owners across all objectives; duplicates collapse
        // in the set, so each user is queried once.
        Set<Long> userIds = krsMap.values().stream().map(list -> list)
                .collect(HashSet::new,
                        (userIdSet, list) -> userIdSet.addAll(list.stream().filter(kr -> kr.getOwner() != null).map(kr -> kr.getOwner().getId()).collect(Collectors.toList())),
                        (result, krIdSet) -> result.addAll(krIdSet));

        // No owners at all means no team query is issued.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        List<String> krTeamFields = new ArrayList<>();
        krTeamFields.add("t." + "id".toUpperCase());
        krTeamFields.add("t." + "name".toUpperCase());
        krTeamFields.add("t." + "is_active".toUpperCase());
        krTeamFields.add("ut." + "user_id".toUpperCase());
        String tFieldsStr = StringUtils.join(krTeamFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery krTeamSelectQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
            // Inner join from teams to user-team links, so only users with at least one
            // non-deleted team appear in the result.
            krTeamSelectQuery.alias(TeamEntity.class, "t")
                    .alias(UserTeamEntity.class, "ut")
                    .join(UserTeamEntity.class, "ut." + "team_id".toUpperCase()
                            + " = t." + "id".toUpperCase());

            buildSetOwnerTeamsQuery(userIds, params, whereClause);
            krTeamSelectQuery.where(whereClause.toString(), params.toArray());

            String querySql = krTeamSelectQuery.getSql(TeamEntity.class);
            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                krTeamSelectQuery.setParameters(stmtTeams);
                executeSetOwnerTeamsQuery(stmtTeams, userTeamsMap);
            }

            for (List<KeyResult> krList : krsMap.values()) {
                for (KeyResult kr : krList) {
                    // Owners without any team row are left as they were; their teams are not set
                    // to an empty set.
                    if (kr.getOwner() != null && userTeamsMap.get(kr.getOwner().getId()) != null) {
                        // A fresh set is built per key result, so a user owning several key
                        // results gets a separate team set on each.
                        kr.getOwner().setTeams(new HashSet<>(userTeamsMap.get(kr.getOwner().getId())));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    private void executeSetOwnerTeamsQuery(PreparedStatement stmtTeams, Map<Long, List<TeamVo>> userTeamsMap) {
        try (ResultSet rsKrOwnerTeams = stmtTeams.executeQuery()) {
            while (rsKrOwnerTeams.next()) {
                // Columns are read by position, so their order must match the field list built in
                // setOwnerTeams: team id, name, active flag, user id.
                long teamId = rsKrOwnerTeams.getLong(1);
                String teamName = rsKrOwnerTeams.getString(2);
                // getBoolean returns false for a SQL NULL, so an unset active flag reads as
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
        whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        whereClause.append(" AND ");

        // Same chunking as the objective query: user ids in IN lists of at most 100, joined by OR
        // inside one pair of parentheses, after the deleted flag parameter.
        List<List<Long>> batches = CommonUtils.getTypeChunkList(new ArrayList<>(userIds),
                100);
        whereClause.append("(");
        int count = 0;
        for (List<Long> batch : batches) {
            if (count > 0) {
                whereClause.append(" OR ");
            }
            whereClause.append("ut.").append("user_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(batch, Functions.constant("?")))).append(")");
            params.addAll(batch);
            count++;
        }
        whereClause.append(")");
    }

    private void createKeyResultActionHistory(KeyResultAction keyResultAction, HistoryAction action) {
        String jsonHistVal = keyResultAction.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            // Action history is written only when the action yields non-blank history JSON and a
            // current history revision exists; otherwise nothing is recorded.
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.ACTION.getType()),
                        new DBParam("kr_id".toUpperCase(), keyResultAction.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

    private void createKeyResultHistory(KeyResult keyResult, HistoryAction action) {
        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        final String jsonHistVal = keyResult.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            boolean isMoveKrAction = false;
            Long sourceObjId = null;

            // an update that changes the objective from one to another is a move of the key result
            if (HistoryAction.UPDATED.equals(action)) {
                JsonParser parser = new JsonParser();
                // Parses the history JSON again rather than reusing jsonHistVal; the cast assumes
                // the top level is a JSON object.
                JsonObject jsonObj = (JsonObject) parser.parse(keyResult.getHistoryJson(action));
                if (jsonObj.has("value")) {
                    JsonArray josnArray = jsonObj.get("value").getAsJsonArray();
                    if (josnArray != null && josnArray.size() > 0) {
                        for (JsonElement ele : josnArray) {
                            JsonObject eleJsonObj = ele.getAsJsonObject();
                            String fieldName = eleJsonObj.get("field").getAsString();
                            if ("objective".equals(fieldName) && !eleJsonObj.get("old").isJsonNull()
                                    && !eleJsonObj.get("new").isJsonNull()) {
                                isMoveKrAction = true;
                                sourceObjId = eleJsonObj.get("old").getAsJsonObject().get("id").getAsLong();
                                break;
                            }
                        }
                    }
                }
            }

            if (hr != null) {
                // A move writes three rows under one revision: one for the target objective, one
                // for the source objective, and one for the key result itself, so the move shows
                // in all three histories.
                if (isMoveKrAction) {
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), keyResult.getObjective().getId()),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), null),
                            new DBParam("obj_id".toUpperCase(), sourceObjId),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.MOVE_KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(), null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                } else {
                    // Insert and delete rows also carry the objective id so they show up in that
                    // objective's history; other actions are tied to the key result only.
                    ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                            new DBParam("kr_id".toUpperCase(), keyResult.getId()),
                            new DBParam("obj_id".toUpperCase(),
                                    (action == HistoryAction.INSERTED || action == HistoryAction.DELETED) ? keyResult.getObjective().getId() : null),
                            new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                }
            }
        }
    }

    /**
     * Records a reorder as one objective update whose old and new values are the key result titles
     * joined by ", ". For example titles A, B become "A, B" on the old side and "B, A" on the new
     * side after a swap. Nothing is written without a current revision.
     */
    @Override
    public void logKRSequenceHistoy(Long companyId, Long objectiveId, List<KeyResult> oldKrs, List<KeyResult> krs) {
        List<String> oldKrNames = new ArrayList<>();
        for (KeyResult kr : oldKrs) {
            oldKrNames.add(kr.getTitle());
        }

        List<String> newKrNames = new ArrayList<>();
        for (KeyResult kr : krs) {
            newKrNames.add(kr.getTitle());
        }

        JsonObject mainObj = new JsonObject();
        JsonArray ja = new JsonArray();
        JsonObject jsonField = new JsonObject();
        jsonField.add("field", new JsonPrimitive("kr_sequence"));
        jsonField.add("old", new JsonPrimitive(StringUtils.join(oldKrNames, ", ")));
        jsonField.add("new", new JsonPrimitive(StringUtils.join(newKrNames, ", ")));
        ja.add(jsonField);
        mainObj.add("value", ja);

        HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
        if (hr != null) {
            ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
                    new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                    new DBParam("obj_id".toUpperCase(), objectiveId),
                    new DBParam("action".toUpperCase(), HistoryAction.UPDATED.value()),
                    new DBParam("value".toUpperCase(), mainObj.toString()));
        }

    }

    @Override
    public Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> keyResultIds) {
        // Read-only executor, as in findByObjectiveIds; the work is delegated to the
        // connection-taking overload.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> getBulkActions(keyResultIds, connection));
    }

    private Map<Long, List<KeyResultAction>> getBulkActions(Set<Long> keyResultIds, Connection connection) {
        Map<Long, List<KeyResultAction>> result = new HashMap<>();
        // Empty or null key result ids give an empty map and no query.
        if (CollectionUtils.isNotEmpty(keyResultIds)) {
            final String fields = StringUtils.join(KRActionBuilder.getFields(), ", ");

            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

                query.join(KeyResultEntity.class, new StringBuilder()
                        .append("kra.").append("key_result_id".toUpperCase())
                        .append(" = ")
                        .append("kr").append(".").append("id".toUpperCase()).toString());
                query.alias(KeyResultEntity.class, "kr");

                query.join(UserEntity.class, "kra." + "owner_id".toUpperCase() + " = u."
                        + "id".toUpperCase(), "LEFT");
                query.alias(UserEntity.class, "u");

                StringBuilder qStr = new StringBuilder();

                // Raw list because it mixes boolean flags and the Long ids; params must stay in
                // placeholder order.
                List params = new ArrayList<>();
                qStr.append("kra").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);
                qStr.append(" AND ");
                qStr.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(false);
                qStr.append(" AND ");
                // Unlike the objective and user queries, these ids are not chunked, so one
                // placeholder is added per key result id in a single IN list.
                qStr.append("kra").append(".").append("key_result_id".toUpperCase())
                        .append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(keyResultIds, Functions.constant("?")))).append(")");
                params.addAll(keyResultIds);

                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(KeyResultActionEntity.class);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl getBulkActions sql query params: " +
                        Arrays.toString(params.toArray()));

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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

    private void executeBulkActionsQuery(PreparedStatement stmt, JdbcQuery query, Map<Long, List<KeyResultAction>> result) {
        try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
                KeyResultAction kr = KRActionBuilder.build(rs);

                // Actions are grouped under their key result id; only key results that have at
                // least one non-deleted action get an entry.
                List<KeyResultAction> list = result.getOrDefault(kr.getKeyResult().getId(), new ArrayList<>());
                list.add(kr);
                result.put(kr.getKeyResult().getId(), list);
            }
        } catch (SQLException e) {
            logger.error("Error in getBulkActions", e);
        }
    }

}
