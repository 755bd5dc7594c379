package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Objective data access over Active Objects, with raw JDBC inside SAL transactional executors for
 * joined and grouped queries.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private final SettingDao<Setting> settingDao;

    @Override
    public Map<Long, List<Objective>> getObjectiveParentAligments(Long companyId, List<Long> objectiveIds) {
        // One "?" per id, e.g. three ids give "?, ?, ?". The link ids are bound first and
        // IS_DELETED last, matching the where clause below.
        String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
        Map<Long, List<Objective>> result = new HashMap<>();
        // Read-only executor that joins an existing transaction rather than requiring a new one.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // An empty id list would produce "IN ( )", so the empty map is returned without touching
        // the database.
        if (!CollectionUtils.isEmpty(objectiveIds)) {
            executor.execute(connection -> {
                try {
                    String fieldsStr = new StringBuilder("o").append(".").append("id".toUpperCase())
                            .append(",").append("o").append(".").append("title".toUpperCase())
                            .append(",").append("ol").append(".").append("link_id".toUpperCase())
                            .append(",").append("o").append(".").append("objective_type".toUpperCase())
                            .append(",").append("o").append(".").append("owner_id".toUpperCase())
                            .append(",").append("o").append(".").append("team_id".toUpperCase())
                            .append(",").append("ol").append(".").append("id".toUpperCase())
                            .append(",").append("ol").append(".").append("weightage".toUpperCase())
                            .toString();
                    JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                    objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(ObjectiveLinkEntity.class, "ol");
                    // Rows are the source objectives of links whose LINK_ID is one of the
                    // requested ids, so the map goes from a requested id to the objectives that
                    // link to it.
                    objQuery.join(ObjectiveLinkEntity.class, "o" + "." + "id".toUpperCase() + " = ol" + "." + "source_id".toUpperCase());
                    StringBuilder whereClause = new StringBuilder();
                    List<Object> params = new ArrayList<>();
                    whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IN ( ")
                            .append(csvPlaceHolder)
                            .append(")");
                    params.addAll(objectiveIds);
                    whereClause.append(" AND ");
                    whereClause.append("ol").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    params.add(Boolean.FALSE);
                    objQuery.where(whereClause.toString(), params.toArray());

                    String sql = objQuery.getSql(ObjectiveEntity.class, false);
                    // The count query runs first, and the full select runs only when it finds
                    // rows; both bind the same parameters through setParameters.
                    String countSql = objQuery.getSql(ObjectiveEntity.class, true);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query params: " + Arrays.toString(params.toArray()));
                    try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        objQuery.setParameters(stmtCount);
                        int total;
                        try (ResultSet rsCount = stmtCount.executeQuery()) {
                            total = rsCount.next() ? rsCount.getInt(1) : 0;
                        }
                        if (total > 0) {
                            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                                objQuery.setParameters(stmt);
                                objQuery.setQueryStatementProperties(stmt);
                                try (ResultSet rs = stmt.executeQuery()) {
                                    objQuery.setQueryResultSetProperties(rs);
                                    retriveResult(rs, result);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error(" Error in getObjectiveParentAligments ", e);
                }
                // The executor's return value is unused; rows reach the caller through the
                // captured result map.
                return null;
            });
        }

        return result;
    }

    private void retriveResult(ResultSet rs, Map<Long, List<Objective>> result) {
        try {
            while (rs.next()) {
                // Column numbers follow the order of fieldsStr: 1 o.ID, 2 TITLE, 3 ol.LINK_ID, 4
                // OBJECTIVE_TYPE, 5 OWNER_ID, 6 TEAM_ID, 7 ol.ID, 8 WEIGHTAGE. getLong returns 0
                // for SQL NULL, so a missing owner or team arrives as 0.
                Long id = rs.getLong(1);
                String title = rs.getString(2);
                Long type = rs.getLong(4);
                Long ownerId = rs.getLong(5);
                Long teamId = rs.getLong(6);
                // linkId is the id of the link row (column 7), while the map key below is the
                // linked objective (column 3).
                Long linkId = rs.getLong(7);
                Long weightage = rs.getLong(8);
                Objective obj = new ObjectiveVo();
                obj.setOwner(getOwner(ownerId));
                obj.setTeam(getTeam(teamId));
                obj.setId(id);
                // The serial number equals the id, matching getmaxSrNo and findSrNoById.
                obj.setSrNo(id);
                obj.setTitle(title);
                obj.setType(type);
                obj.setWeightage(weightage);
                obj.setLinkId(linkId);
                Long key = rs.getLong(3);
                // Rows with the same LINK_ID accumulate in one list, in result-set order.
                List<Objective> sourceObjs = result.get(key) == null ? new ArrayList<>() : result.get(key);
                sourceObjs.add(obj);
                result.put(key, sourceObjs);
            }
        } catch (SQLException e) {
            logger.error(" Error in retriveResult ", e);
        }
    }

    private Team getTeam(Long teamId) {
        // Null, zero or negative ids yield no team, which covers the 0 that getLong gives for
        // NULL.
        if (teamId != null && teamId > 0) {
            Team team = new TeamVo();
            team.setId(teamId);
            return team;
        }
        return null;
    }

    private User getOwner(Long ownerId) {
        // Null, zero or negative ids yield no owner, which covers the 0 that getLong gives for
        // NULL.
        if (ownerId != null && ownerId > 0) {
            User owner = new UserVo();
            owner.setId(ownerId);
            return owner;
        }
        return null;
    }

    @Override
    public int countChildAlignments(Long companyId, Long sourceId, boolean checkWeightage, List<Long> cycleIds) {
        return countChildAlignments(companyId, sourceId, checkWeightage, cycleIds, null);
    }

    @Override
    public int countChildAlignments(Long companyId, Long sourceId, boolean checkWeightage,
                                    List<Long> cycleIds, List<Integer> statusIds) {
        Map<Long, Integer> result = countChildAlignments(companyId, Arrays.asList(sourceId),
                checkWeightage, cycleIds, statusIds, null, null);

        // A source with no matching links is absent from the grouped result and counts as 0, as it
        // does when the query fails.
        return result.getOrDefault(sourceId, 0);

    }

    @Override
    public Map<Long, Integer> countChildAlignments(Long companyId, List<Long> sourceIds, boolean checkWeightage,
                                                   List<Long> cycleIds, List<Integer> statusIds, User loggedInUser, ViewPermFilter vpf) {

        // Returns an immutable empty map without opening a transaction; callers must not add to
        // it.
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }

        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" (case-insensitive), leaves units
        // disabled.
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Map<Long, Integer> result = new HashMap<>();
            try {
                String dummySelectField = "DUMMY_COUNT_FIELD";
                JdbcQuery query = new JdbcQuery(connection, ao, dummySelectField, false);

                // Joining on LINK_ID makes o the child objective, so the cycle and status filters
                // apply to children while counts are grouped by their source.
                query.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");
                StringBuilder on = new StringBuilder();
                on.append("ole").append(".").append("link_id".toUpperCase());
                on.append(" = ");
                on.append("o").append(".").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

                StringBuilder qStr = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // Parameters are appended in the same order as their placeholders: IS_DELETED,
                // source ids, weightage 0, cycle ids, status ids, then the permission parameters.
                // A condition inserted elsewhere shifts every later binding.
                qStr.append("ole").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                qStr.append(" AND ").append("ole").append(".").append("source_id".toUpperCase()).append(" IN ( ").
                        append(String.join(",", Iterables.transform(sourceIds, Functions.constant("?"))))
                        .append(")");

                params.addAll(sourceIds);

                // When checkWeightage is set, only links with a positive weightage are counted.
                if (checkWeightage) {
                    qStr.append(" AND ");
                    qStr.append("ole").append(".").append("weightage".toUpperCase()).append(" > ?");
                    params.add(0);
                }

                // A null or empty cycle list applies no cycle filter; the same holds for statusIds
                // below.
                if (CollectionUtils.isNotEmpty(cycleIds)) {
                    qStr.append(" AND ");
                    qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
                    qStr.append("(");
                    qStr.append(String.join(", ", Iterables.transform(cycleIds, Functions.constant("?"))));
                    params.addAll(cycleIds);
                    qStr.append(")");
                }

                if (CollectionUtils.isNotEmpty(statusIds)) {
                    qStr.append(" AND ");
                    qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
                    qStr.append("(");
                    qStr.append(String.join(", ", Iterables.transform(statusIds, Functions.constant("?"))));
                    params.addAll(statusIds);
                    qStr.append(")");
                }
                buildPermissionWhereClause(connection, loggedInUser, vpf, qStr, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                // Grouping by SOURCE_ID gives one row per source that has at least one matching
                // link.
                query.where(qStr.toString(), params.toArray()).group("source_id".toUpperCase());

                String countSql = query.getSql(ObjectiveLinkEntity.class, false);
                // Without a ViewPermFilter the generated SQL is used as is.
                if (vpf != null)
                    countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                StringBuilder countField = new StringBuilder();
                countField.append("ole").append(".").append(query.processId("source_id".toUpperCase()))
                        .append(", COUNT(ole.").append(query.processId("id".toUpperCase())).append(")");
                // The placeholder select field is swapped for "ole.SOURCE_ID, COUNT(ole.ID)", so
                // each grouped row is (source id, child count). replaceFirst reads its first
                // argument as a regex and its second as a replacement in which "$" and "\" are
                // special, and it changes only the first match. The quoted dummy name must
                // therefore appear once, in the select list.
                countSql = countSql.replaceFirst(new StringBuilder("ole").append(".").append(query.processId(dummySelectField)).toString(), countField.toString());

                TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query: " + countSql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query params: " + Arrays.toString(params.toArray()));
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    query.setParameters(stmtCount);
                    query.setQueryStatementProperties(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        query.setQueryResultSetProperties(rsCount);
                        while (rsCount.next()) {
                            long sourceId = rsCount.getLong(1);
                            int count = rsCount.getInt(2);
                            result.put(sourceId, count);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in countChildAlignments", e);
            }
            return result;
        });
    }


    @Override
    public long findCountByType(Long companyId, Long type) {
        StringBuilder qStr = new StringBuilder("objective_type".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ?");
        Query query = Query.select().where(qStr.toString(), type, Boolean.FALSE);
        return ao.count(ObjectiveEntity.class, query);
    }

    @Override
    public List<Label> getTeamTypeLevels(Long companyId, String query) {
        // A null search becomes "", giving the pattern "%%", which matches every non-null name.
        // Both sides are lowercased for a case-insensitive match.
        query = query != null ? query : "";
        StringBuilder on = new StringBuilder();
        on.append("l").append(".").append("id".toUpperCase());
        on.append(" = ");
        on.append("t").append(".").append("label_id".toUpperCase());
        Query q = Query.select().alias(LabelEntity.class, "l")
                .join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();
        qStr.append("LOWER").append("(")
                .append("l").append(".").append(nameColumn).append(")").append(" like ").append("?");
        params.add("%" + query.toLowerCase() + "%");
        qStr.append(" AND ").append("l").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
        params.add(Boolean.FALSE);
        qStr.append(" AND ").append("t").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
        params.add(Boolean.FALSE);

        // A label qualifies only if it and at least one of its teams are not deleted; distinct
        // keeps one row per label when several teams share it.
        LabelEntity[] entities = ao.find(LabelEntity.class, q.where(qStr.toString(), params.toArray()).distinct());

        List<Label> list = new ArrayList<>();
        if (entities != null) {
            for (LabelEntity labelEntity : entities) {
                LabelVo l = LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig());
                list.add(l);
            }
        }
        return list;
    }

    @Override
    public Long getmaxSrNo(Long companyId, Long id) {
        // Serial numbers are the ids themselves, so the input is returned.
        return id;
    }

    @Override
    public Optional<Objective> findBySrNo(Long companyId, Long id, ObjectiveConverterConfig objConfig) {
        // Since the serial number is the id, lookup by serial number is lookup by id.
        return findById(companyId, id, objConfig);
    }

    @Override
    public Long findSrNoById(Long companyId, Long id) {
        return id;
    }

    private Map<String, Boolean> getSomeSettings(Long companyId) {
        Map<String, Boolean> argMap = new HashMap<>();
        Optional<Setting> setting = settingDao.findByKey(companyId
                , SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        // Both settings default to false when absent or not "true". The map is keyed by the
        // setting strings.
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        argMap.put(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), teamTypeAsLevelEnabled);
        Optional<Setting> unitOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = unitOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
        return argMap;
    }


    /**
     * Joins user, cycle and team to alias o and builds the filter. Returns it under "whereClause"
     * (StringBuilder) and "params" (List), which getStatsQuery casts back. The given argMap is
     * modified.
     */
    private <K> Map<String, Object> buildStatsWhereClause(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
                                                          Connection connection, JdbcQuery objectiveQuery,
                                                          Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
        objectiveQuery.join(UserEntity.class, "o" + "." + "owner_id".toUpperCase() + " = u" + "." + "id".toUpperCase(), "LEFT");
        objectiveQuery.join(ObjectiveCycleEntity.class, "o" + "." + "objective_cycle_id".toUpperCase() + " = oc" + "." + "id".toUpperCase(), "LEFT");
        objectiveQuery.join(TeamEntity.class, "o" + "." + "team_id".toUpperCase() + " = t" + "." + "id".toUpperCase(), "LEFT");
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        whereClause.append("o" + "." + "is_deleted".toUpperCase() + " = ? ");
        // Because the cycle is LEFT JOINed, an objective without a cycle has a NULL status, and
        // "NULL != ?" is not true, so such objectives drop out here as well.
        whereClause.append(" AND ").append("oc").append(".").append("status".toUpperCase()).append(" != ? ");
        params.add(Boolean.FALSE);
        params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());

        if (c.equals(KeyResultEntity.class)) {
            // The "kr" alias is not set up here; the query passed in for key results must already
            // define it.
            whereClause.append(" AND ").append("kr" + "." + "is_deleted".toUpperCase() + " = ? ");
            params.add(Boolean.FALSE);
        }

        // These flags overwrite entries in the caller's argMap. isSystemView is true only when
        // getSystem() is Boolean.TRUE, so null counts as false.
        argMap.put("isSubFilter", false);
        argMap.put("isSystemView", Boolean.TRUE.equals(viewVo.getSystem()));
        argMap.put("isTodoPage", false);

        generateQuery(user, params, whereClause, connection, objectiveQuery, argMap, viewVo);
        // An argMap without the units entry is treated as units disabled.
        buildPermissionWhereClause(connection, user, vpf, whereClause, params,
                argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), "o",
                "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
        Map<String, Object> result = new HashMap<>();
        result.put("whereClause", whereClause);
        result.put("params", params);
        return result;
    }

    private <K> String getStatsQuery(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection,
                                     JdbcQuery query, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
        Map<String, Object> result = buildStatsWhereClause(viewVo, user, vpf, connection, query, c, argMap);
        // The keys and types must match what buildStatsWhereClause stores.
        StringBuilder whereClause = (StringBuilder) result.get("whereClause");
        List<Object> params = (List<Object>) result.get("params");
        query.where(whereClause.toString(), params.toArray());
        String sql = query.getSql(c);
        sql = getSql(viewVo, vpf, sql);
        return sql;
    }


}
