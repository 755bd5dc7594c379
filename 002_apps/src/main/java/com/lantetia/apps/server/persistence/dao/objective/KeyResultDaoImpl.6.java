package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.KeyResultProgConfigConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;

    @SuppressWarnings({"unchecked"})
    private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpf, StringBuilder whereClause, List<Object> params, boolean unitsEnabled) throws SQLException {
        // A null filter adds nothing to the where clause and nothing to params.
        if (vpf == null) {
            return;
        }

        //do not change the order of the process
        List<String> restrictions = new ArrayList<>();

        // One "?" per type is generated, so the SQL stays parameterised and the number of markers
        // always equals the number of values added to params.
        if (CollectionUtils.isNotEmpty(vpf.getAnyTypes())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getAnyTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getAnyTypes());
            restrictions.add(conditions.toString());
        }
        if (CollectionUtils.isNotEmpty(vpf.getOwnerTypes())) {
            StringBuilder conditions = new StringBuilder();

            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getId());
            conditions.append(" AND ");
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getOwnerTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getOwnerTypes());

            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        if (CollectionUtils.isNotEmpty(vpf.getCreatorTypes())) {
            StringBuilder conditions = new StringBuilder();

            conditions.append("(");
            conditions.append("o.").append("created_by".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getAccountId());
            conditions.append(" AND ");
            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getCreatorTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getCreatorTypes());


            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        if (CollectionUtils.isNotEmpty(vpf.getSharedTypes())) {
            StringBuilder conditions = new StringBuilder();

            // The double opening parenthesis groups the shared_with test, the unit clause and the
            // EXISTS subqueries as one OR block, which is then AND-ed with the shared type list.
            conditions.append("((");
            conditions.append("o.").append("shared_with".toUpperCase()).append(" = ? ");
            params.add(1);
            // Called right after the shared_with value is added, so any unit placeholders land in
            // params in the same place as their markers in the SQL.
            buildUnitcaluse(loggedInUser, params, unitsEnabled, conditions);

            // The subquery SQL is embedded as text; its user id value is also added to the outer
            // params above, because the outer statement binds every marker itself.
            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
            StringBuilder userWhere = new StringBuilder();
            userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
            userWhere.append("o.").append(userSubQuery.processId("id".toUpperCase()));
            userWhere.append(" AND ");
            userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ? ");
            params.add(loggedInUser.getId());


            userSubQuery.from(ObjectiveUserSharingEntity.class).alias(ObjectiveUserSharingEntity.class, "ous").
                    where(userWhere.toString(), loggedInUser.getId());

            conditions.append(" OR ");
            conditions.append("EXISTS (").append(userSubQuery.getSql(ObjectiveUserSharingEntity.class)).append(")");

            // The team sharing EXISTS is added only when the user has teams, which avoids an empty
            // IN list.
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                List<Long> teamIds = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());

                JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
                StringBuilder teamWhere = new StringBuilder();
                teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
                teamWhere.append("o.").append(teamSubQuery.processId("id".toUpperCase()));
                teamWhere.append(" AND ");
                teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ( ");
                teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
                // Team ids are added to params in list order, matching the markers generated from
                // the same list.
                params.addAll(teamIds);
                teamSubQuery.from(ObjectiveTeamSharingEntity.class).alias(ObjectiveTeamSharingEntity.class, "ots").
                        where(teamWhere.toString(), teamIds.toArray());

                conditions.append(" OR ");
                conditions.append("EXISTS (").append(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class)).append(")");
            }

            // This closes the OR block opened by the double parenthesis before the type
            // restriction is AND-ed on.
            conditions.append(")").append(" AND ");

            conditions.append("o.").append("objective_type".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getSharedTypes());

            conditions.append(")");
            restrictions.add(conditions.toString());

        }
        // The subquery selects the user's team ids; the same user id is added to the outer params
        // because the embedded subquery's marker is bound by the outer statement.
        if (vpf.isHasTeamMember()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
            subQ.from(UserTeamEntity.class);
            subQ.where("user_id".toUpperCase() + " = ? ", loggedInUser.getId());

            String subSql = subQ.getSql(UserTeamEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());

            restrictions.add(conditions.toString());
        }
        if (vpf.isHasTeamLead()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
            subQ.from(TeamEntity.class);
            subQ.where("lead_id".toUpperCase() + " = ? ", loggedInUser.getId());

            String subSql = subQ.getSql(TeamEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());

            restrictions.add(conditions.toString());
        }
        if (CollectionUtils.isNotEmpty(vpf.getIndirectTeams())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("o.").append("team_id".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getIndirectTeams(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getIndirectTeams());

            restrictions.add(conditions.toString());
        }
        if (vpf.isHasManager()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
            subQ.from(UserEntity.class);
            subQ.where("manager_id".toUpperCase() + " = ? ", loggedInUser.getId());

            // Note the SQL is taken with TeamEntity.class while the subquery reads from
            // UserEntity.
            String subSql = subQ.getSql(TeamEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ( ").append(subSql).append(")");
            params.add(loggedInUser.getId());
            conditions.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            conditions.append(")");
            restrictions.add(conditions.toString());
        }
        if (CollectionUtils.isNotEmpty(vpf.getIndirectReporters())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("(");
            conditions.append("o.").append("owner_id".toUpperCase()).append(" IN ( ").
                    append(String.join(", ", Iterables.transform(vpf.getIndirectReporters(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getIndirectReporters());

            conditions.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

            conditions.append(")");
            restrictions.add(conditions.toString());
        }

        // All collected restrictions are OR-ed together inside one parenthesised group, so a row
        // is visible if any single rule admits it; with no restrictions, no visibility condition
        // is added at all.
        if (!restrictions.isEmpty()) {
            whereClause.append(" AND ").append("(");
            whereClause.append(String.join(" OR ", restrictions));

            whereClause.append(")");
        }
        // The NOT IN on objective type is AND-ed outside the OR group, so it removes those types
        // even when a restriction above would admit them. Its placeholders come last in params,
        // matching their position in the SQL.
        if (CollectionUtils.isNotEmpty(vpf.getNotVisibleTypes())) {
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" NOT IN (").
                    append(String.join(", ", Iterables.transform(vpf.getNotVisibleTypes(), Functions.constant("?")))).append(")");
            params.addAll(vpf.getNotVisibleTypes());
        }
    }

    /**
     * Adds an OR branch for rows shared by unit, only when units are enabled. Example: active
     * teams in units 7 and 9 plus one team without a unit give "UNIT_ID IN (?, ?) OR UNIT_ID IS
     * NULL" with 7 and 9 added to params.
     */
    private void buildUnitcaluse(User loggedInUser, List<Object> params, boolean unitsEnabled, StringBuilder conditions) {
        if (unitsEnabled) {
            conditions.append(" OR (");
            conditions.append("o.").append("shared_with".toUpperCase()).append(" = ").append("?");
            params.add(4);
            conditions.append(" AND (");
            // Only active teams with a unit that has an id count; a null team set becomes an empty
            // list.
            List<Long> units = Optional.ofNullable(loggedInUser.getTeams()).
                    orElse(Collections.emptySet()).stream().filter(t -> t.getUnit() != null && t.getUnit().getId() != null && Boolean.TRUE.equals(t.getIsActive())).
                    map(Team::getUnit).map(Unit::getId).collect(Collectors.toList());

            // When the user has no qualifying unit, only the IS NULL test is added.
            boolean untitledUnit = CollectionUtils.isEmpty(units);

            if (!untitledUnit) {
                if (!units.isEmpty()) {
                    conditions.append("o.").append("unit_id".toUpperCase()).append(" IN (");
                    conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
                    params.addAll(units);
                }

                // Any inactive team or team without a unit also admits rows with no unit, joined
                // to the IN list by OR.
                untitledUnit = loggedInUser.getTeams().stream().anyMatch(t -> !t.getIsActive() || t.getUnit() == null);
                if (untitledUnit) {
                    conditions.append(" OR ");
                }
            }

            if (untitledUnit) {
                conditions.append("o.").append("unit_id".toUpperCase()).append(" IS NULL");
            }

            conditions.append("))");
        }
    }

    /**
     * Returns an Oracle-only title ordering as a separate string instead of adding it to the
     * query's order list; the caller must append it. Title text is cut to 100 characters and cast
     * to varchar2 for sorting there.
     */
    private String addSortOrder(JdbcQuery query, Sort sort, String databaseProductName) {
        StringBuilder orderClause = new StringBuilder();
        String oracleTitleOrder = "";

        if (sort.isSorted()) {
            for (Sort.Order o : sort) {
                String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(prop)) {
                    oracleTitleOrder = " order by cast(substr(" + query.processId("KR_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
                    continue;
                }

                // Properties with no matching column on KeyResultEntity are dropped silently.
                String colName = AOUtils.getFieldName(prop, KeyResultEntity.class);

                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(", ");
                    }
                    orderClause.append("kr.").append(colName).append(" ").append(dir.toString().toUpperCase());
                }

            }
        } else {
            // With no sort requested, rows are ordered by index number ascending.
            orderClause.append("kr.").append("index_number".toUpperCase()).append(" ASC");
        }
        if (orderClause.length() > 0) {
            query.order(orderClause.toString());
        }

        return oracleTitleOrder;
    }

    @Override
    public List<KeyResult> findByIds(Long companyId, Set<Long> krIds, KeyResultConverterConfig krConverterConfig, boolean returnDeleted) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        // Deleted rows are excluded unless returnDeleted is set; the flag's placeholder comes
        // first so params matches the SQL order.
        if (!returnDeleted) {
            qStr.append("is_deleted".toUpperCase()).append(" = ? ");
            params.add(false);
            qStr.append(" AND ");
        }
        qStr.append("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(krIds, Functions.constant("?")))).append(")");
        params.addAll(krIds);
        KeyResultEntity[] result = ao.find(KeyResultEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        return KeyResultConverter.toKeyResultImplCollection(Lists.newArrayList(result), krConverterConfig);
    }

    @Override
    public Long getmaxSrNo(Long companyId, Long id) {
        return id;
    }

    @Override
    public Optional<KeyResult> findBySrNo(Long companyId, Long id) {
        return findById(companyId, id);
    }

    @Override
    public KeyResult moveKeyResult(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig krConverterConfig) {
        KeyResultEntity krEntity = ao.get(KeyResultEntity.class, keyResultVo.getId());

        // The state before the change is captured for history before any setter runs.
        KeyResult oldState = null;
        if (krEntity != null) {

            oldState = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);

            // The objective changes only when a positive objective id is given.
            if(keyResultVo.getObjective() != null && keyResultVo.getObjective().getId()  > 0) {
                ObjectiveEntity objective = ao.get(ObjectiveEntity.class, keyResultVo.getObjective().getId());
                krEntity.setObjective(objective);
            }
            krEntity.setIndexNumber(Optional.ofNullable(keyResultVo.getIndexNumber()).map(val -> val).orElse(krEntity.getIndexNumber()));
            krEntity.setStartDate(Optional.ofNullable(keyResultVo.getStartDate()).map(val -> val).orElse(krEntity.getStartDate()));
            krEntity.setDueDate(Optional.ofNullable(keyResultVo.getDueDate()).map(val -> val).orElse(krEntity.getDueDate()));
            krEntity.setReminderDate(Optional.ofNullable(keyResultVo.getReminderDate()).map(val -> val).orElse(krEntity.getReminderDate()));
            krEntity.setReminderFrequency(Optional.ofNullable(keyResultVo.getReminderFrequency()).map(val -> val).orElse(krEntity.getReminderFrequency()));

            AOUtils.setAuditInfoOnModify(krEntity, authContext);
            krEntity.save();
        }

        // The conversion and history write run even when no entity was found for the id.
        KeyResult keyResult = KeyResultConverter.toKeyResultImpl(krEntity, krConverterConfig);
        keyResult.setOldState(oldState);
        createKeyResultHistory(keyResult, HistoryAction.UPDATED);
        return keyResult;
    }

    @Override
    public KeyResultProgConfig saveKrProgessConfig(Long companyId, KeyResultProgConfigVo krProgConfigVo) {
        KeyResultProgConfigEntity krProgConfigEntity = ao.create(KeyResultProgConfigEntity.class,
                new DBParam("aggr_function".toUpperCase(), krProgConfigVo.getAggrFunction()),
                new DBParam("field".toUpperCase(), krProgConfigVo.getField()),
                new DBParam("jql".toUpperCase(), krProgConfigVo.getJql()),
                new DBParam("key_result_id".toUpperCase(), krProgConfigVo.getKeyResult().getId()));

        AOUtils.setAuditInfoOnCreate(krProgConfigEntity, authContext);

        KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
        krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
        KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
        krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
        createKrProgessConfigHistory(krProgConfig, HistoryAction.INSERTED);


        return krProgConfig;
    }

    @Override
    public KeyResultProgConfig updateKrProgessConfig(Long companyId, KeyResultProgConfigVo krProgConfigVo) {
        KeyResultProgConfigEntity krProgConfigEntity = ao.get(KeyResultProgConfigEntity.class, krProgConfigVo.getId());

        KeyResultProgConfig oldState = null;

        KeyResultProgConfigConverterConfig krProgConfigConverterConfig = new KeyResultProgConfigConverterConfig();
        krProgConfigConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

        if (krProgConfigEntity != null) {
            oldState = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);

            krProgConfigEntity.setAggrFunction(Optional.ofNullable(krProgConfigVo.getAggrFunction()).map(val -> val).orElse(krProgConfigEntity.getAggrFunction()));
            // Unlike the aggregate function, field and JQL are overwritten even when null.
            krProgConfigEntity.setField(krProgConfigVo.getField());
            krProgConfigEntity.setJql(krProgConfigVo.getJql());

            // The old metric key results come from the value object, since they are not stored on
            // the entity.
            oldState.setMetricKrs(krProgConfigVo.getOldMetricKrs());

            AOUtils.setAuditInfoOnModify(krProgConfigEntity, authContext);
            krProgConfigEntity.save();

        }

        KeyResultProgConfig krProgConfig = KeyResultProgConfigConverter.toKeyResultProgConfigImpl(krProgConfigEntity, krProgConfigConverterConfig);
        krProgConfig.setOldState(oldState);
        krProgConfig.setMetricKrs(krProgConfigVo.getMetricKrs());
        createKrProgessConfigHistory(krProgConfig, HistoryAction.UPDATED);

        return krProgConfig;
    }

    /**
     * History is written only when the config produces non-blank JSON and a revision is active in
     * the current context; otherwise the call does nothing.
     */
    private void createKrProgessConfigHistory(KeyResultProgConfig config, HistoryAction action) {
        String jsonHistVal = config.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                        new DBParam("rev_id".toUpperCase(), hr.getId()),
                        new DBParam("type".toUpperCase(), HistoryTypeEnum.KR_PROG_CONFIG.getType()),
                        new DBParam("kr_id".toUpperCase(), config.getKeyResult().getId()),
                        new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }
}
