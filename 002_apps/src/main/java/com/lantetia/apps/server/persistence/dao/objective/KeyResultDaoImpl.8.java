package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.KeyResultConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("rawtypes")
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);

    @Override
    public Page<KeyResult> getLinkedKeyResults(Long companyId, Long sourceId, Pageable pageable,
                                               KeyResultConverterConfig krConverterConfig) {
        // Both aliases are used inside the raw where, join and order strings, so renaming one
        // means changing every string that uses it.
        final String keyResultAlies = "KR";
        final String keyResultLinkAlies = "KRL";

        //query params
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<Object>();

        //keyResults where clause
        whereClause.append(keyResultLinkAlies).append(".").append("source_id".toUpperCase()).append(" = ? ");
        paramArray.add(sourceId);
        whereClause.append(" AND ");
        whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);

        // Joins on link id, so the page holds the key results linked from the given source key
        // result.
        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(KeyResultLinkEntity.class,
                        keyResultLinkAlies).join(KeyResultLinkEntity.class,
                        keyResultLinkAlies + "." + "link_id".toUpperCase() + " = " + keyResultAlies + "."
                                        + "id".toUpperCase())
                        .where(whereClause.toString(), paramArray.toArray());

        // The total is counted before limit and offset are set on the same query, so it reflects
        // all linked key results and not just this page; moving this line below the paging call
        // would make the page total wrong.
        final int total = ao.count(KeyResultEntity.class, q);

        // The offset is cast to int; offsets beyond the int range would wrap.
        q.limit(pageable.getPageSize()).offset(((int) pageable.getOffset()));
        // Ordering by the link row id gives a stable order across pages, in the order the links
        // were created by id.
        q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
        setObjOtherData(krList, krConverterConfig);
        return new PageImpl(krList, pageable, total);
    }

    @Override
    public Page<KeyResult> getParentLinkedKeyResults(Long companyId, Long linkId, Pageable pageable,
                                                     KeyResultConverterConfig krConverterConfig) {
        final String keyResultAlies = "KR";
        final String keyResultLinkAlies = "KRL";

        //query params
        StringBuilder whereClause = new StringBuilder();
        List<Object> paramArray = new ArrayList<Object>();

        //keyResults where clause
        whereClause.append(keyResultLinkAlies).append(".").append("link_id".toUpperCase()).append(" = ? ");
        paramArray.add(linkId);
        whereClause.append(" AND ");
        whereClause.append(keyResultLinkAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);

        // Joins on source id instead, so this returns the key results that link to the given key
        // result, the reverse direction of getLinkedKeyResults.
        Query q = Query.select().alias(KeyResultEntity.class, keyResultAlies).alias(KeyResultLinkEntity.class,
                        keyResultLinkAlies).join(KeyResultLinkEntity.class,
                        keyResultLinkAlies + "." + "source_id".toUpperCase() + " = " + keyResultAlies +
                                        "."
                                        + "id".toUpperCase())
                        .where(whereClause.toString(), paramArray.toArray());

        // Counted before paging is applied to the query, so the page total covers every match; the
        // order of these two steps must stay as is.
        final int total = ao.count(KeyResultEntity.class, q);

        q.limit(pageable.getPageSize()).offset(((int) pageable.getOffset()));
        q.order(getLinkedKrListOrderClause(keyResultLinkAlies));

        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, q);
        ArrayList<KeyResultEntity> lst = Lists.newArrayList(entities);
        List<KeyResult> krList = KeyResultConverter.toKeyResultImplCollection(lst, krConverterConfig);
        setObjOtherData(krList, krConverterConfig);
        return new PageImpl(krList, pageable, total);
    }

    /**
     * Fills shared teams and users on each key result's objective. It returns early on a null
     * config, a null objective config, an empty list, or when no key result has an objective.
     */
    public void setObjOtherData(List<KeyResult> krList, KeyResultConverterConfig krConverterConfig) {
        if (krConverterConfig == null || krConverterConfig.getObjectiveConverterConfig() == null ||
                        (CollectionUtils.isEmpty(krList))) {
            return;
        }
        ObjectiveConverterConfig config = krConverterConfig.getObjectiveConverterConfig();
        Map<Long, Objective> objMap = new HashMap<>();

        // Objectives are keyed by id so each one is loaded once even when several key results
        // share it; a later key result with the same id replaces the earlier entry.
        for (KeyResult kr : krList) {
            if (kr.getObjective() != null) {
                objMap.put(kr.getObjective().getId(), kr.getObjective());
            }
        }

        List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(objIds)) {
            return;
        }

        if (config.getSharedTeamsConverterConfig() != null) {
            setSharedTeams(objMap, objIds);
        }
        if (config.getSharedUsersConverterConfig() != null) {
            setSharedUsers(objMap, objIds);
        }
        // Every key result is pointed at the single enriched instance from the map, so key results
        // of one objective end up sharing one object.
        for (KeyResult kr : krList) {
            if (kr.getObjective() != null) {
                kr.setObjective(objMap.get(kr.getObjective().getId()));
            }
        }
    }

    private void setSharedTeams(Map<Long, Objective> objMap, List<Long> objIds) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        // One "?" per objective id, e.g. three ids give "?, ?, ?", so the values are bound as
        // parameters in the same order they are added below.
        String idCommaList = String.join(", ",
                        Iterables.transform(objIds, Functions.constant("?")));
        whereClause.append("ot").append(".").append("objective_id".toUpperCase())
                        .append(" IN ( ")
                        .append(idCommaList).append(")");

        params.addAll(objIds);
        Query query = Query.select().alias(ObjectiveTeamSharingEntity.class, "ot");
        query.where(whereClause.toString(), params.toArray());
        ObjectiveTeamSharingEntity[] teamEntities = ao.find(ObjectiveTeamSharingEntity.class, query);
        if (teamEntities != null && teamEntities.length > 0) {
            for (ObjectiveTeamSharingEntity entity : teamEntities) {
                // The cast assumes the objectives held by the converted key results are
                // ObjectiveVo instances; rows whose objective is not in the map are skipped.
                ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
                if (obj != null) {
                    TeamVo team = TeamConverter.teamEnityToVo(entity.getTeam(), new TeamConverterConfig());
                    obj.addSharedTeam(team);
                }
            }
        }
    }

    private void setSharedUsers(Map<Long, Objective> objMap, List<Long> objIds) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        // Builds one placeholder per id, e.g. two ids give "?, ?", matching the ids added to
        // params in order.
        String idCommaList = String.join(", ",
                        Iterables.transform(objIds, Functions.constant("?")));
        whereClause.append("ou").append(".").append("objective_id".toUpperCase())
                        .append(" IN ( ")
                        .append(idCommaList).append(")");

        params.addAll(objIds);
        Query query = Query.select().alias(ObjectiveUserSharingEntity.class, "ou");
        query.where(whereClause.toString(), params.toArray());
        ObjectiveUserSharingEntity[] userEntities = ao.find(ObjectiveUserSharingEntity.class, query);
        if (userEntities != null && userEntities.length > 0) {
            for (ObjectiveUserSharingEntity entity : userEntities) {
                // Same cast as for teams; sharing rows for objectives outside this page are
                // ignored.
                ObjectiveVo obj = (ObjectiveVo) objMap.get(entity.getObjective().getId());
                if (obj != null) {
                    UserVo usr = UserConverter.userEntityToVo(entity.getUser(), new UserConverterConfig());
                    obj.addSharedUser(usr);
                }
            }
        }
    }

    /**
     * Sorts linked key results by link id ascending so paging with limit and offset stays
     * consistent.
     */
    private String getLinkedKrListOrderClause(String keyResultLinkAlies) {
        StringBuilder orderClause = new StringBuilder();
        orderClause.append(keyResultLinkAlies).append(".").append("id".toUpperCase())
                        .append(" ASC");
        return orderClause.toString();
    }

    @Override
    public Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageable) {
        // The executor is created read-only and does not require a new transaction.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Long>) executor.execute(connection -> {

            List<Long> issueIds = new ArrayList<>();
            int totalRows = 0;
            try {
                JdbcQuery issueQuery = new JdbcQuery(connection, ao, "issue_id".toUpperCase(), false);

                StringBuilder where = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // With a null or empty id list the IN filter is left out and the query spans all
                // objectives; the trailing AND is added only here so the next condition always
                // follows a valid clause.
                if (CollectionUtils.isNotEmpty(objectiveIds)) {
                    where.append("objective_id".toUpperCase()).append(" IN ( ")
                                    .append(String.join(",",
                                                    Iterables.transform(objectiveIds, Functions.constant("?"))))
                                    .append(")");
                    params.addAll(objectiveIds);
                    where.append(" AND ");
                }
                where.append("okr_type".toUpperCase()).append(" = ?");
                params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
                where.append(" AND ");
                where.append("is_deleted".toUpperCase()).append(" = ?");
                params.add(Boolean.FALSE);
                where.append(" AND ");
                where.append("issue_id".toUpperCase()).append(" IS NOT NULL ");

                issueQuery.where(where.toString(), params.toArray());

                // The count SQL is built before limit, offset and order are applied, so it counts
                // every matching row rather than one page; replacing "*" with DISTINCT ISSUE_ID
                // makes it count unique issue ids, matching the distinct page query below.
                String countSql = issueQuery.getSql(KeyResultEntity.class, true);
                countSql = countSql.replace("*", "DISTINCT " + issueQuery.processId("issue_id".toUpperCase()));
                issueQuery.limit(pageable.getPageSize()).offset(((int) pageable.getOffset())).distinct();

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("issue_id".toUpperCase())
                                .append(" ASC");
                issueQuery.order(orderClause.toString());

                final String sql = issueQuery.getSql(KeyResultEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(
                                countSql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    // Both statements take the same bound values in the same order as the
                    // placeholders built above, because count and page SQL share one where clause.
                    issueQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // An empty count result is read as zero.
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // The page query runs only when the count found rows; with a zero count the
                    // page comes back empty without a second round trip.
                    if (totalRows > 0) {
                        try (PreparedStatement stmt =
                                                        connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY)) {
                            issueQuery.setParameters(stmt);
                            issueQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                issueQuery.setQueryResultSetProperties(rs);

                                while (rs.next()) {
                                    issueIds.add(rs.getLong(1));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure is logged and swallowed; the caller then gets whatever ids were read
                // so far with the total counted so far, possibly an empty page with zero total.
                logger.error("Error in findLinkedIssueIdsByObjectiveIds", e);
            }
            return new PageImpl<Long>(issueIds, pageable, totalRows);
        });
    }

    @Override
    public Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds,
                                                             Pageable pageable) {
        // Read-only executor, not forced into a new transaction.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Long>) executor.execute(connection -> {
            List<Long> issueIds = new ArrayList<>();
            int totalRows = 0;
            try {

                JdbcQuery query = new JdbcQuery(connection, ao,
                                "kra." + "issue_id".toUpperCase(), false);
                query.alias(KeyResultActionEntity.class, "kra");

                StringBuilder issueObjWhere = new StringBuilder();
                List<Object> params = new ArrayList<>();

                StringBuilder on = new StringBuilder();
                on.append("kra").append(".").append("key_result_id".toUpperCase());
                on.append(" = ");
                on.append("kr").append(".").append("id".toUpperCase());
                query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

                // An empty or null list drops the objective filter entirely, so ids from every
                // objective are returned; the AND is appended only with the IN clause to keep the
                // SQL well formed.
                if (CollectionUtils.isNotEmpty(objectiveIds)) {
                    issueObjWhere.append("kr").append(".").append("objective_id".toUpperCase())
                                    .append(" IN ( ")
                                    .append(String.join(",",
                                                    Iterables.transform(objectiveIds, Functions.constant("?"))))
                                    .append(")");
                    params.addAll(objectiveIds);
                    issueObjWhere.append(" AND ");
                }
                issueObjWhere.append("kra").append(".").append("action_type".toUpperCase())
                                .append(" = ?");
                params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kra").append(".").append("is_deleted".toUpperCase())
                                .append(" = ?");
                params.add(Boolean.FALSE);
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kr").append(".").append("is_deleted".toUpperCase())
                                .append(" = ?");
                params.add(Boolean.FALSE);
                issueObjWhere.append(" AND ");
                issueObjWhere.append("kra").append(".").append("issue_id".toUpperCase())
                                .append(" IS NOT NULL ");

                query.where(issueObjWhere.toString(), params.toArray());

                // The count SQL is taken before paging is added, so it covers every match; "*"
                // becomes DISTINCT kra.ISSUE_ID so the total counts unique issue ids, the same set
                // the distinct page query pages through.
                String countSql = query.getSql(KeyResultActionEntity.class, true);
                countSql = countSql
                                .replace("*",
                                                "DISTINCT " + "kra." + query
                                                                .processId("issue_id".toUpperCase()));
                query.limit(pageable.getPageSize()).offset(((int) pageable.getOffset())).distinct();

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("issue_id".toUpperCase())
                                .append(" ASC");
                query.order(orderClause.toString());

                final String sql = query.getSql(KeyResultActionEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(
                                countSql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    // Count and page statements are bound from the same parameter list, so the
                    // placeholder order in the where clause must match the order values were added
                    // to params.
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // Skips the page query when nothing matched, returning an empty page with a
                    // zero total.
                    if (totalRows > 0) {
                        try (PreparedStatement stmt =
                                                        connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);

                                while (rs.next()) {
                                    issueIds.add(rs.getLong(1));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are logged, not thrown, so the caller receives a partial or empty page
                // instead of an exception.
                logger.error("Error in findLinkedActionIssueIdsByObjectiveIds", e);
            }
            return new PageImpl<Long>(issueIds, pageable, totalRows);
        });
    }

    @Override
    public List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId) {
        List<Object> params = new ArrayList<>();
        Query query = Query.select().from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr");

        StringBuilder on = new StringBuilder();
        on.append("kr").append(".").append("objective_id".toUpperCase());
        on.append(" = ");
        on.append("o").append(".").append("id".toUpperCase());
        query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

        StringBuilder cycleIssueWhere = new StringBuilder();
        cycleIssueWhere.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" = ? ");
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("okr_type".toUpperCase())
                        .append(" = ? ");
        params.add(cycleId);
        params.add(KeyResultsEnum.JIRA_ISSUES.getSelection());
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        cycleIssueWhere.append(" AND ");
        cycleIssueWhere.append("kr").append(".").append("issue_id".toUpperCase()).append(" IS NOT " +
                        "NULL " +
                        "");

        query.where(cycleIssueWhere.toString(), params.toArray());
        KeyResultEntity[] entities = ao.find(KeyResultEntity.class, query);
        // Issue ids are not de-duplicated here; the same issue linked from several key results
        // appears once per link.
        return Optional.ofNullable(Arrays.asList(entities))
                        .orElse(Collections.emptyList()).stream()
                        .filter(k -> k.getIssueId() != null)
                        .map(KeyResultEntity::getIssueId)
                        .collect(Collectors.toList());
    }

    @Override
    public List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId) {
        List<Object> params = new ArrayList<>();
        Query query = Query.select().from(KeyResultActionEntity.class).alias(KeyResultActionEntity.class, "kra");

        StringBuilder on = new StringBuilder();
        on.append("kra").append(".").append("key_result_id".toUpperCase());
        on.append(" = ");
        on.append("kr").append(".").append("id".toUpperCase());
        query.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

        StringBuilder actionCycleObjon = new StringBuilder();
        actionCycleObjon.append("kr").append(".").append("objective_id".toUpperCase());
        actionCycleObjon.append(" = ");
        actionCycleObjon.append("o").append(".").append("id".toUpperCase());
        query.join(ObjectiveEntity.class, actionCycleObjon.toString()).alias(ObjectiveEntity.class, "o");

        StringBuilder actionCycleWhere = new StringBuilder();
        actionCycleWhere.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" = " +
                        "? ");
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("action_type".toUpperCase())
                        .append(" = ? ");
        params.add(cycleId);
        params.add(KeyResultActionTypeEnum.JIRA_ISSUES.getType());
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("is_deleted".toUpperCase())
                        .append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        actionCycleWhere.append(" AND ");
        actionCycleWhere.append("kra").append(".").append("issue_id".toUpperCase()).append(" IS " +
                        "NOT " +
                        "NULL " +
                        "");

        query.where(actionCycleWhere.toString(), params.toArray());
        KeyResultActionEntity[] entities = ao.find(KeyResultActionEntity.class, query);
        // Ids are collected without de-duplication, so an issue tied to several actions repeats.
        return Optional.ofNullable(Arrays.asList(entities))
                        .orElse(Collections.emptyList()).stream()
                        .filter(k -> k.getIssueId() != null)
                        .map(KeyResultActionEntity::getIssueId)
                        .collect(Collectors.toList());
    }

    /**
     * Only links not marked deleted count; a soft-deleted link with the same ids reports false.
     */
    @Override
    public boolean isLinkExists(Long companyId, Long linkId, Long sourceId) {
        List<Object> params = new ArrayList<>();

        StringBuilder qStr = new StringBuilder("link_id".toUpperCase());
        qStr.append(" = ? ");
        params.add(linkId);

        qStr.append(" AND ");

        qStr.append("source_id".toUpperCase());
        qStr.append(" = ? ");
        params.add(sourceId);

        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(false);

        Query query = Query.select().from(KeyResultLinkEntity.class).where(qStr.toString(), params.toArray());
        return ao.count(KeyResultLinkEntity.class, query) > 0;

    }

}
