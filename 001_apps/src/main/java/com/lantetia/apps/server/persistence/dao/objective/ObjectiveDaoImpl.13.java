package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveHierarchySearchByEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.vo.objective.HierarchyViewNode;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.java.ao.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Appends conditions to whereClause and values to params in the same order as their '?'
     * markers. For owner, team and unit searches it also fills firstLevelObjs from the in-memory
     * hierarchy. Only the first matching search type whose id is non-null applies. Otherwise it
     * falls back to company objectives with no live link.
     */
    private void buildWhereClauseForFirstLevelObjectives(ObjectiveHierarchyFilter filter, JdbcQuery objQuery, StringBuilder whereClause,
                                                         List<Object> params, List<HierarchyViewNode> firstLevelObjs, Connection connection,
                                                         Map<String, Object> whereClauseMap)   {
        if(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById())
                && filter.getObjectiveId() != null) {
            whereClause.append(" AND ").append("o.").append("id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());

        } else if(ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById())
                && filter.getOwnerId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            // The hierarchy is built with a fresh read-only executor, independent of the
            // connection passed in.
            Common.findFirstLevelObjByOwner(filter.getOwnerId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(filter.getOwnerId());

        } else if(ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById())
                && filter.getTeamId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            Common.findFirstLevelObjByTeam(filter.getTeamId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ?");
            // A team search restricts results to team-type objectives as well as the team id.
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            whereClause.append(" AND ").append("o.").append("team_id".toUpperCase()).append(" = ?");
            params.add(filter.getTeamId());

        } else if(ObjectiveHierarchySearchByEnum.UNIT.getType().equals(filter.getSearchById())
                && filter.getUnitId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            Common.findFirstLevelObjByUnit(filter.getUnitId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("unit_id".toUpperCase()).append(" = ?");
            params.add(filter.getUnitId());

        } else {
            // The fallback is top-level company objectives: company type, and either unlinked or
            // with only deleted links.
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());

            List<Object> paramObjLinkSubQuery = new ArrayList<>();
            try {
                String objLinkSubQuery = buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "ol");
                whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("ol.").append("link_id".toUpperCase());

                // The alias "ol" must match the alias passed to buildObjLinkSubQuery, because the
                // subquery refers to ol.LINK_ID.
                objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT");
                objQuery.alias(ObjectiveLinkEntity.class, "ol");
                whereClause.append(" AND ").append("((").append("ol.").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
                if(!objLinkSubQuery.isEmpty()) {
                    whereClause.append(" OR ").append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
                    params.addAll(paramObjLinkSubQuery);
                }
                whereClause.append(")");
            } catch (SQLException e) {
                logger.error("Exception in buildWhereClauseForFirstLevelObjectives", e);
            }
        }
    }

    private void setHierarchyObjectives(Connection connection, String sql, JdbcQuery objQuery, List<Objective> resultList,
                                        Map<String, Object> whereClauseMap) throws SQLException {

        // The NOT EXISTS subquery is built as separate SQL and spliced in only after the outer SQL
        // is generated. The placeholder goes at the end of the WHERE clause, so the subquery's
        // parameters come last in params. Moving the placeholder earlier would misalign the
        // positional bindings.
        if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
            sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
        }

        // The scroll-insensitive, read-only settings are passed here; JdbcQuery then applies its
        // own statement and result-set properties.
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            objQuery.setParameters(stmt);
            objQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery()) {
                objQuery.setQueryResultSetProperties(rs);

                while (rs.next()) {
                    Objective objectiveVo = ObjectiveBuilder.build(rs);

                    resultList.add(objectiveVo);
                }
            }

        }
    }

    private HierarchyViewNode buildHierarchy() {
        // This is a synthetic root with id 0 that holds all first-level objectives as children. It
        // is never stored.
        HierarchyViewNode rootNode = new HierarchyViewNode(0L, 0L, 0L, null, 0L);

        // The executor is read-only and does not require a new transaction. Exceptions inside are
        // logged and not rethrown, so the caller may receive a partial or empty tree.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute((Connection connection) -> {
            try {

                StringBuilder fields = new StringBuilder();
                fields.append("o.").append("id".toUpperCase()).append(", ");
                fields.append("o.").append("owner_id".toUpperCase()).append(", ");
                fields.append("o.").append("unit_id".toUpperCase()).append(", ");
                fields.append("o.").append("team_id".toUpperCase());

                JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("link_id".toUpperCase());

                objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT").alias(ObjectiveLinkEntity.class, "l");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                List<Object> paramObjLinkSubQuery = new ArrayList<>();
                Map<String, Object> whereClauseMap = new HashMap<>();

                String objLinkSubQuery = buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "l");
                whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);

                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                // An objective is first-level when it has no link row at all, or when every link
                // row for it is deleted (NOT EXISTS over non-deleted links). The LEFT join keeps
                // unlinked objectives in the result with a NULL LINK_ID.
                whereClause.append(" AND ").append("((").append("l.").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
                if(!objLinkSubQuery.isEmpty()) {
                    whereClause.append(" OR ").append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
                    params.addAll(paramObjLinkSubQuery);
                }
                whereClause.append(")");

                objQuery.where(whereClause.toString(), params.toArray());

                String sql = objQuery.getSql(ObjectiveEntity.class);
                // The same splice as in setHierarchyObjectives. If objLinkSubQuery is empty, the
                // placeholder was never appended, so no replacement happens.
                if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
                }

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    objQuery.setParameters(stmt);
                    objQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        objQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            Long id = rs.getLong(1);
                            Long ownerId = rs.getLong(2);
                            Long unitId = rs.getLong(3);
                            // wasNull applies to the column read just before it, so each check
                            // must follow its own getLong.
                            if (rs.wasNull()) unitId = null;
                            Long teamId = rs.getLong(4);
                            if (rs.wasNull()) teamId = null;

                            // Every first-level node gets the synthetic root's id 0 as its parent.
                            HierarchyViewNode node = new HierarchyViewNode(id, rootNode.getId(), teamId, ownerId, unitId);
                            rootNode.addChild(node);
                        }
                    }

                }
            } catch (Exception e) {
                logger.error("Exception in buildHierarchy", e);
            }
            return null;
        });

        // Children are attached in a second, separate query once the first-level nodes are known.
        setChildern(rootNode);
        return rootNode;
    }

    /**
     * Returns the subquery SQL, or an empty string if building it failed. Callers only add the NOT
     * EXISTS branch when the result is non-empty.
     */
    private String buildObjLinkSubQuery(Connection connection, List<Object> paramObjLinkSubQuery, String alias) throws SQLException {
        String linkQStr = "";
        try {
            JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "id".toUpperCase(), false);
            linkQ.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");

            StringBuilder where = new StringBuilder();
            where.append("link_id".toUpperCase()).append(" = ").append(alias).append(".").append(linkQ.processId("link_id".toUpperCase()));
            where.append(" AND ").append("is_deleted".toUpperCase()).append(" = ?");
            paramObjLinkSubQuery.add(Boolean.FALSE);
            // The subquery's own is_deleted flag is also added to paramObjLinkSubQuery, and
            // callers append that list to their outer parameter list. Its position there has to
            // match where the placeholder text sits in the final SQL.
            linkQ.where(where.toString(), new Object[] {paramObjLinkSubQuery});

            linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
        } catch (SQLException e) {
            logger.error("Exception in buildObjLinkSubQuery", e);
        }
        return linkQStr;
    }

    private void setChildern(HierarchyViewNode rootNode) {
        Map<Long, HierarchyViewNode> localCache = new HashMap<>();
        for(HierarchyViewNode n: rootNode.getChildren()) {
            localCache.put(n.getId(), n);
        }

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute((Connection connection) -> {
            try {

                StringBuilder fields = new StringBuilder();
                fields.append("o.").append("id".toUpperCase()).append(", ");
                fields.append("o.").append("owner_id".toUpperCase()).append(", ");
                fields.append("o.").append("unit_id".toUpperCase()).append(", ");
                fields.append("o.").append("team_id".toUpperCase()).append(", ");
                fields.append("l.").append("source_id".toUpperCase());

                JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("link_id".toUpperCase());

                // This is an inner join, so only objectives with a live (non-deleted) link row are
                // returned. These are exactly the non-root children.
                objQuery.join(ObjectiveLinkEntity.class, on.toString()).alias(ObjectiveLinkEntity.class, "l");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                whereClause.append(" AND ").append("l.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                objQuery.where(whereClause.toString(), params.toArray());
                // Ordering by SOURCE_ID groups the children of one parent together. The loop below
                // then reuses parentNode and only looks up the cache when the parent changes.
                objQuery.order("source_id".toUpperCase()+" ASC");

                String sql = objQuery.getSql(ObjectiveEntity.class);

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    objQuery.setParameters(stmt);
                    objQuery.setQueryStatementProperties(stmt);

                    List<HierarchyViewNode> missedParents = new ArrayList<>();
                    try (ResultSet rs = stmt.executeQuery()) {
                        objQuery.setQueryResultSetProperties(rs);

                        HierarchyViewNode parentNode = null;
                        while (rs.next()) {
                            Long objId = rs.getLong(1);
                            Long ownerId = rs.getLong(2);
                            Long unitId = rs.getLong(3);
                            if (rs.wasNull()) unitId = null;
                            Long teamId = rs.getLong(4);
                            if (rs.wasNull()) teamId = null;
                            // getLong returns 0 for SQL NULL. Owner and parent ids are not
                            // null-checked, so a NULL becomes 0. Team and unit ids below are reset
                            // to null instead.
                            Long parentId = rs.getLong(5);

                            HierarchyViewNode node = new HierarchyViewNode(objId, parentId, teamId, ownerId, unitId);

                            // The cache starts with the first-level nodes from buildHierarchy.
                            // Every row's node is added after it is read, so a parent that is
                            // itself a child is found once its own row has been seen.
                            if(parentNode == null || !parentNode.getId().equals(parentId)) {
                                parentNode = localCache.get(parentId);
                            }

                            if(parentNode != null) {
                                parentNode.addChild(node);
                            } else {
                                // A parent whose row comes later in the result is not yet cached.
                                // The node is kept and attached after the full pass, when every
                                // returned objective is in localCache.
                                missedParents.add(node);
                            }
                            localCache.put(node.getId(), node);
                        }
                    }

                    if(!missedParents.isEmpty()) {
                        for(HierarchyViewNode node: missedParents) {
                            // By now localCache holds every node, so a miss here means the parent
                            // was not returned at all, for example a deleted or
                            // first-level-excluded objective. The node is then left out of the
                            // tree.
                            HierarchyViewNode parentNode = localCache.get(node.getParentId());
                            if(parentNode != null) {
                                parentNode.addChild(node);
                            } else {
                                logger.error("########### No parent found for obj while building hierarchy = {}", node.getId());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in setChildern", e);
            }
            return null;
        });
    }

    public Long findTeamAssociatedCount(Long companyId, Long teamId, List<Long> typeIds) {
        List<Object> params = new ArrayList<>();
        params.add(teamId);
        params.add(Boolean.FALSE);
        params.addAll(typeIds);
        // Produces one '?' per type id, e.g. typeIds [3, 5] gives "?, ?". Params are added as team
        // id, FALSE, then the type ids, matching the marker order.
        String commaList =  String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));
        StringBuilder qStr = new StringBuilder("team_id".toUpperCase()).append(" = ? ")
                .append(" AND ")
                .append("is_deleted".toUpperCase()).append(" = ? ")
                .append(" AND ")
                .append("objective_type".toUpperCase()).append(" IN ( ").append(commaList).append(" ) ");


        Query query = Query.select().where(qStr.toString(), params.toArray());
        return (long) ao.count(ObjectiveEntity.class, query);
    }

    public List<Objective> findObjSharedWithTeam(Long companyId, Long teamId) {
        String objTeamsAlias = "ot";
        String objAlias = "o";
        String teamAlias = "t";
        StringBuilder qStr = new StringBuilder(teamAlias).append(".").append("id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");

        // Objectives are reached through the sharing table to the team. An objective appears once
        // for each sharing row that matches the team id.
        Query query = Query.select()
                .alias(ObjectiveEntity.class, objAlias)
                .alias(ObjectiveTeamSharingEntity.class, objTeamsAlias)
                .join(ObjectiveTeamSharingEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objTeamsAlias + "." + "objective_id".toUpperCase())
                .alias(TeamEntity.class, teamAlias)
                .join(TeamEntity.class, objTeamsAlias + "." + "team_id".toUpperCase() + " = " + teamAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), teamId, Boolean.FALSE);

        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);

        List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst,new ObjectiveConverterConfig());

        // One extra query runs per objective to load all teams it is shared with, not only teamId.
        // sharedTeams is left untouched when there are none.
        for (Objective obj : objectives) {
            ObjectiveTeamSharingEntity[] team = ao.find(ObjectiveTeamSharingEntity.class,
                    Query.select().where("OBJECTIVE_ID = ?", obj.getId()));

            if (team != null && team.length > 0) {
                List<TeamEntity> teams = new ArrayList<>();

                for (ObjectiveTeamSharingEntity entity : team) {
                    teams.add(entity.getTeam());
                }
                Set<? extends Team> teamSharingsList = TransformUtils.toTeamImplCollection(teams);
                obj.setSharedTeams(teamSharingsList);
            }
        }
        return objectives;
    }

    public Objective removeTeamSharing(Long companyId, ObjectiveVo objectiveVo) {

        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        // A second, separate conversion serves as the before-image for history. Related entities
        // are loaded into it before deleteObjectiveTeams changes them.
        Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        setObjectiveRelatedEntity(oldState);

        // Existing sharings are deleted first and then recreated from objectiveVo's teams. The net
        // effect is that the stored set equals the one in the VO.
        deleteObjectiveTeams(objective.getId(), objectiveVo);

        createObjectiveTeams(objective, objectiveVo.getSharedTeams());

        objective.setOldState(oldState);
        // History is written after the change, with oldState attached, so the record holds both
        // states.
        createObjectiveHistory(objective, HistoryAction.UPDATED);

        return objective;
    }

    public List<Objective> findAllLabelAssociated(Long companyId,Long labelId) {
        String objLabelsAlias = "ol";
        String objAlias = "o";
        String labelAlias = "l";
        StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
        // A label-to-objective join restricted to non-deleted objectives. Each result then gets
        // its full label set loaded.
        Query query = Query.select()
                .alias(ObjectiveEntity.class, objAlias)
                .alias(ObjectiveLabelEntity.class, objLabelsAlias)
                .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objLabelsAlias + "." + "objective_id".toUpperCase())
                .alias(LabelEntity.class, labelAlias)
                .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = " + labelAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), labelId, Boolean.FALSE);

        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);

        List<Objective> list = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());

        for(Objective objective: list) {
            setObjectiveLabels(objective);
        }
        return list;

    }

    public Objective removeAssociatedLabel(Long companyId,ObjectiveVo objectiveVo) {

        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        // The before-image is loaded with labels before deleteObjectiveLabel runs, so history can
        // show the removed labels.
        Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        setObjectiveLabels(oldState);

        deleteObjectiveLabel(objective.getId(), objectiveVo);

        // Labels are rebuilt from objectiveVo after the delete, leaving exactly the VO's labels
        // stored.
        createObjectiveLabel(objective, objectiveVo.getLabels());

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

}
