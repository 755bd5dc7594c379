package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DAO for objectives stored through ActiveObjects. The set* helpers fill related data for many
 * objectives at once, with one JDBC query per kind of data, over a map keyed by objective id.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
    private final UserDao<User> userDao;

    /**
     * Adds to each objective in objMap the teams it is shared with, each with its label, using one
     * query for the whole map. An empty map returns before any SQL.
     */
    private void setSharedTeams(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "t" + "." + "id".toUpperCase());
        tFields.add(
                "t" + "." + "name".toUpperCase());
        tFields.add(
                "t" + "." + "is_active".toUpperCase());
        tFields.add(
                "ot" + "." + "objective_id".toUpperCase());
        tFields.add(
                "l" + "." + "id".toUpperCase());
        tFields.add(
                "l" + "." + "name".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery sharedTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);

            // Only teams with a sharing row for one of the given objectives come back, because the
            // WHERE clause tests the ot columns. A team shared with several of these objectives
            // yields one row per objective.
            sharedTeamsQuery.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(ObjectiveTeamSharingEntity.class, "ot")
                    .alias(LabelEntity.class, "l");

            sharedTeamsQuery.join(ObjectiveTeamSharingEntity.class,
                    "ot" + "." + "team_id".toUpperCase() + " = "
                            + "t" + "." + "id".toUpperCase(),
                    "LEFT");

            sharedTeamsQuery.join(LabelEntity.class,
                    "l" + "." + "id".toUpperCase() + " = "
                            + "t" + "." + "label_id".toUpperCase(), "LEFT");

            // One placeholder per objective id. For example, ids [7, 9] give "ot.OBJECTIVE_ID IN (
            // ?, ? ) " with params [7, 9]. The map is non-empty here, so the list is never empty.
            String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
            whereClause.append("ot" + "." + "objective_id".toUpperCase() + " IN ( "
                    + idCommaList + " ) ");

            params.addAll(objIds);

            sharedTeamsQuery.where(whereClause.toString(), params.toArray());

            String querySql = sharedTeamsQuery.getSql(TeamEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                sharedTeamsQuery.setParameters(stmtTeams);

                try (ResultSet rsTeams = stmtTeams.executeQuery()) {

                    while (rsTeams.next()) {

                        // Column indexes follow the order of tFields; adding or reordering a field
                        // means shifting these reads too.
                        long teamId = rsTeams.getLong(1);
                        String teamName = rsTeams.getString(2);
                        // getBoolean reads SQL NULL as false.
                        Boolean isActive = rsTeams.getBoolean(3);
                        long objId = rsTeams.getLong(4);
                        // LABEL is a LEFT join, so a team without a label comes back with label id
                        // 0 and a null name, since getLong returns 0 for SQL NULL.
                        long labelId = rsTeams.getLong(5);
                        String labelName = rsTeams.getString(6);

                        // Values of objMap must be ObjectiveVo instances. Any other type throws
                        // here, is caught below, and stops the remaining rows from being applied.
                        ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);

                        // Rows whose objective id is not a key of objMap are skipped.
                        if (obj != null) {

                            TeamVo teamVo = new TeamVo(teamId, teamName);
                            teamVo.setIsActive(isActive);

                            LabelVo labelVo = new LabelVo(labelId, labelName);
                            teamVo.setLabel(labelVo);

                            obj.addSharedTeam(teamVo);
                        }

                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so callers get objectives holding whatever teams
            // were added before the error.
            logger.error("Exception in setSharedTeams", e);
        }
    }

    /**
     * Sets each owner's teams from the user-team links, using one query for all owners. An owner
     * of several objectives appears once per objective in userIds, which only repeats a
     * placeholder.
     */
    private void setOwnerTeams(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        List<Long> userIds = objMap.entrySet().stream()
                .filter(o -> o.getValue().getOwner() != null)
                .map(o -> o.getValue().getOwner().getId()).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "t" + "." + "id".toUpperCase());
        tFields.add(
                "t" + "." + "name".toUpperCase());
        tFields.add(
                "t" + "." + "is_active".toUpperCase());
        tFields.add(
                "ut" + "." + "user_id".toUpperCase());
        tFields.add(
                "l" + "." + "id".toUpperCase());
        tFields.add(
                "l" + "." + "name".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery ownerTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);

            ownerTeamsQuery.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(UserTeamEntity.class, "ut")
                    .alias(LabelEntity.class, "l");

            ownerTeamsQuery.join(UserTeamEntity.class,
                    "ut" + "." + "team_id".toUpperCase() + " = " + "t" + "." + "id".toUpperCase(), "LEFT");

            ownerTeamsQuery.join(LabelEntity.class,
                    "l" + "." + "id".toUpperCase() + " = "
                            + "t" + "." + "label_id".toUpperCase(), "LEFT");

            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
            whereClause.append("ut" + "." + "user_id".toUpperCase()
                    + " IN ( " + idCommaList + " ) ");

            params.addAll(userIds);

            ownerTeamsQuery.where(whereClause.toString(), params.toArray());

            String querySql = ownerTeamsQuery.getSql(TeamEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                ownerTeamsQuery.setParameters(stmtTeams);

                try (ResultSet rsTeams = stmtTeams.executeQuery()) {

                    while (rsTeams.next()) {

                        long teamId = rsTeams.getLong(1);
                        String teamName = rsTeams.getString(2);
                        Boolean isActive = rsTeams.getBoolean(3);
                        long userId = rsTeams.getLong(4);
                        long labelId = rsTeams.getLong(5);
                        String labelName = rsTeams.getString(6);

                        List<TeamVo> teams = userTeamsMap.get(userId);

                        // The first row for a user starts its list.
                        if (teams == null) {
                            userTeamsMap.put(userId, new ArrayList<>());
                        }

                        TeamVo teamVo = new TeamVo(teamId, teamName);
                        teamVo.setIsActive(isActive);
                        LabelVo labelVo = new LabelVo(labelId, labelName);
                        teamVo.setLabel(labelVo);

                        userTeamsMap.get(userId).add(teamVo);
                    }
                }
            }

            // ----------- update the obj map -------------
            for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {

                if (objKeyVal.getValue().getOwner() != null) {

                    Long userId = objKeyVal.getValue().getOwner().getId();

                    // Owners with no team rows keep whatever teams they already had.
                    if (userTeamsMap.get(userId) != null) {
                        // Each objective's owner gets its own set, built from the list collected
                        // for that user.
                        objKeyVal.getValue().getOwner().setTeams(new HashSet<>(userTeamsMap.get(userId)));
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    /**
     * Sets each owner's designation, using one query for all owners. The join to the user table is
     * inner, so users without a designation return no row and keep their current designation.
     */
    private void setOwnerDesignation(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        Map<Long, DesignationVo> userTeamsMap = new HashMap<>();

        List<Long> userIds = objMap.entrySet().stream()
                .filter(o -> o.getValue().getOwner() != null)
                .map(o -> o.getValue().getOwner().getId()).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "d" + "." + "id".toUpperCase());
        tFields.add(
                "d" + "." + "name".toUpperCase());
        tFields.add(
                "u" + "." + "id".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);

            query
                    .alias(DesignationEntity.class, "d")
                    .alias(UserEntity.class, "u")
                    .join(UserEntity.class, "u" + "." + "DESIGNATION_ID" + " = " + "d" + "." + "ID");

            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));

            whereClause.append("u" + "." + "id".toUpperCase()
                    + " IN ( " + idCommaList + " ) ");

            params.addAll(userIds);

            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(DesignationEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtDesignations = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                query.setParameters(stmtDesignations);

                try (ResultSet rsDesg = stmtDesignations.executeQuery()) {

                    while (rsDesg.next()) {

                        // Column order follows tFields: designation id, designation name, user id.
                        long desigId = rsDesg.getLong(1);
                        String desigName = rsDesg.getString(2);
                        long userId = rsDesg.getLong(3);

                        DesignationVo designationVo = new DesignationVo();
                        designationVo.setId(desigId);
                        designationVo.setName(desigName);

                        userTeamsMap.put(userId, designationVo);
                    }
                }
            }

            // ----------- update the obj map -------------
            for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {

                if (objKeyVal.getValue().getOwner() != null) {

                    Long userId = objKeyVal.getValue().getOwner().getId();

                    if (userTeamsMap.get(userId) != null) {
                        objKeyVal.getValue().getOwner().setDesignation(userTeamsMap.get(userId));
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Exception in setOwnerDesignation", e);
        }
    }

    /**
     * Resolves createdBy and modifiedBy keys to users with a single lookup. The set drops keys
     * repeated across objectives or within one.
     */
    private void setCreatedAndModifiedBy(Long companyId, Map<Long, Objective> objMap) {
        Set<String> userKeys = new HashSet<>();
        Map<String, UserVo> userMap = new HashMap<>();

        for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
            if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
                userKeys.add(objKeyVal.getValue().getCreatedBy());
            }
            if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
                userKeys.add(objKeyVal.getValue().getModifiedBy());
            }
        }

        List<User> users = userDao.findByKeys(companyId, userKeys);

        if (CollectionUtils.isNotEmpty(users)) {
            for (User user : users) {
                userMap.put(user.getKey(), UserVo.populate(user));
            }
        }

        // ----------- update the obj map -------------
        for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
            // A key that matched no user sets null here; a blank key leaves the field untouched.
            if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
                String userKey = objKeyVal.getValue().getCreatedBy();
                objKeyVal.getValue().setCreatedByUser(userMap.get(userKey));
            }

            if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
                String userKey = objKeyVal.getValue().getModifiedBy();
                objKeyVal.getValue().setModifiedByUser(userMap.get(userKey));
            }
        }
    }

    /**
     * Loads labels, then shared users and teams, for one objective.
     */
    private void setObjectiveRelatedEntity(Objective objective) {
        setObjectiveLabels(objective);
        setObjectiveSharings(objective);
    }

    private void setObjectiveLabels(Objective objective) {
        Set<Label> labels = new HashSet<>();
        // Replaces the objective's labels with those linked in the database, loading each label by
        // its id.
        Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objective.getId());
        ObjectiveLabelEntity[] labelEntities = ao.find(ObjectiveLabelEntity.class, query);
        for (ObjectiveLabelEntity entity : labelEntities) {
            LabelEntity label = ao.get(LabelEntity.class, entity.getLabel().getID());
            labels.add(LabelConverter.labelEntityToVo(label, new LabelConverterConfig()));
        }

        objective.setLabels(labels);

    }

    private void setObjectiveSharings(Objective objective) {
        // Read-only executor that does not require a new transaction. Both sharing queries run on
        // the connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute(connection -> {
                    Map<Long, Objective> objMap = new HashMap<>();
                    objMap.put(objective.getId(), objective);
                    setSharedUsers(connection, objMap);
                    setSharedTeams(connection, objMap);
                    return objective;
                }
        );
    }

    /**
     * Applies the non-null fields of objectiveVo to the stored objective, resyncs its label, user
     * and team links, and records an UPDATED history entry carrying the prior state.
     */
    @Override
    public Objective update(final Long companyId, final ObjectiveVo objectiveVo) {
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;

        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        objConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        objConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConverterConfig);

        if (entity != null) {
            // oldState is built, and its labels and sharings loaded, before any change, so the
            // history entry compares against the stored values.
            oldState = ObjectiveConverter.toObjectiveImpl(entity, objConverterConfig);

            setObjectiveRelatedEntity(oldState);

            setObjectiveBasicFields(objectiveVo, entity);

            // A null type leaves both type and team unchanged. For OBJECTIVE_TEAM the VO must
            // carry a team, because its id is read without a check; any other type clears the
            // team.
            if (objectiveVo.getType() != null) {
                entity.setType(objectiveVo.getType());
                if (objectiveVo.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
                    TeamEntity team = ao.get(TeamEntity.class, objectiveVo.getTeam().getId());
                    entity.setTeam(team);
                }
                else {
                    entity.setTeam(null);
                }
            }

            if (objectiveVo.getConfStatus() != null) {
                entity.setConfStatus(objectiveVo.getConfStatus());
            }

            // For example, id 42 with title "Grow revenue" gives "OBJ-42 Grow revenue". A null
            // title falls back to the stored title, while an empty title gives "OBJ-42 ".
            StringBuilder okrConcat = new StringBuilder();
            okrConcat.append("OBJ-").append(objectiveVo.getId())
                    .append(" ")
                    .append(Optional.ofNullable(objectiveVo.getTitle()).map(val -> val.length() > 0 ? val : "").orElse(oldState.getTitle()));

            entity.setOkrConcat(okrConcat.toString());
            // confScore is copied even when null, unlike the fields set above.
            entity.setConfScore(objectiveVo.getConfScore());

            // A null unit clears the unit rather than keeping the stored one.
            if (objectiveVo.getUnit() != null) {
                UnitEntity unit = ao.get(UnitEntity.class, objectiveVo.getUnit().getId());
                entity.setUnit(unit);
            }
            else {
                entity.setUnit(null);
            }

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, objConverterConfig);
        // Reloads labels and sharings from the saved state. This runs before the stale links are
        // deleted below, so objective still holds them at this point.
        setObjectiveRelatedEntity(objective);

        // Links to labels, users and teams no longer present in objectiveVo are removed before new
        // entries are created.
        deleteObjectiveLabel(objective.getId(), objectiveVo);
        deleteObjectiveUsers(objective.getId(), objectiveVo);
        deleteObjectiveTeams(objective.getId(), objectiveVo);
        createObjectiveRelatedEntries(objectiveVo, objective);

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

    /**
     * Copies each field only when it is non-null, so null means keep the stored value; none of
     * these fields can be cleared through this method. Cycle and owner are looked up by id.
     */
    private void setObjectiveBasicFields(ObjectiveVo objectiveVo, ObjectiveEntity entity) {
        if (objectiveVo.getDueDate() != null) {
            entity.setDueDate(objectiveVo.getDueDate());
        }

        if (objectiveVo.getIsDeleted() != null) {
            entity.setIsDeleted(objectiveVo.getIsDeleted());
        }

        if (objectiveVo.getDescription() != null) {
            entity.setDescription(objectiveVo.getDescription());
        }

        if (objectiveVo.getProgress() != null) {
            entity.setProgress(objectiveVo.getProgress());
        }

        if (objectiveVo.getPunchInTime() != null) {
            entity.setPunchInTime(objectiveVo.getPunchInTime());
        }

        if (objectiveVo.getVisibility() != null) {
            entity.setVisibility(objectiveVo.getVisibility());
        }

        if (objectiveVo.getStartDate() != null) {
            entity.setStartDate(objectiveVo.getStartDate());
        }

        if (objectiveVo.getStatus() != null) {
            entity.setStatus(objectiveVo.getStatus());
        }

        if (objectiveVo.getTitle() != null) {
            entity.setTitle(objectiveVo.getTitle());
        }

        if (objectiveVo.getObjectiveCycle() != null) {
            ObjectiveCycleEntity cycle = ao.get(ObjectiveCycleEntity.class, objectiveVo.getObjectiveCycle().getId());
            entity.setObjectiveCycle(cycle);
        }

        if (objectiveVo.getOwner() != null) {
            UserEntity owner = ao.get(UserEntity.class, objectiveVo.getOwner().getId());
            entity.setOwner(owner);
        }

        if (objectiveVo.getIsArchived() != null) {
            entity.setIsArchived(objectiveVo.getIsArchived());
        }

    }

    @Override
    public Objective updateFromDailyJob(final Long companyId, final ObjectiveVo objectiveVo) {
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;
        if (entity != null) {
            oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

            if (objectiveVo.getStatus() != null) {
                entity.setStatus(objectiveVo.getStatus());
            }
            if (objectiveVo.getConfStatus() != null) {
                entity.setConfStatus(objectiveVo.getConfStatus());
            }
            entity.setConfScore(objectiveVo.getConfScore());

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        final Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

    /**
     * Deletes the objective's label links whose label id is not among objectiveVo's labels. A null
     * label list deletes every link.
     */
    private void deleteObjectiveLabel(Long objectiveId, ObjectiveVo objectiveVo) {
        List<Long> excludeList = new ArrayList<>();
        if (objectiveVo.getLabels() != null) {
            for (Label label : objectiveVo.getLabels()) {
                excludeList.add(label.getId());
            }
        }
        Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
        ObjectiveLabelEntity[] entities = ao.find(ObjectiveLabelEntity.class, query);

        for (ObjectiveLabelEntity entity : entities) {
            if (!excludeList.contains(entity.getLabel().getID())) {
                ao.delete(entity);
            }
        }
    }

}
