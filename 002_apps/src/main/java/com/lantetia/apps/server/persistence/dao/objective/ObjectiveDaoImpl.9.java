package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveGradeConverter;
import com.lantetia.apps.server.converter.ObjectiveLinkConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.GradeBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveLinkBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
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

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DAO implementation for objectives, their grades and alignments.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

  private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

  private final ActiveObjects ao;

  private final AuthenticationContext authContext;

  private final TransactionalExecutorFactory executorFactory;

  private final SettingDao<Setting> settingDao;

  /**
   * Removes user sharing rows that the new sharing state no longer covers. Rows are loaded and
   * deleted one by one.
   */
  private void deleteObjectiveUsers(Long objectiveId, ObjectiveVo objectiveVo) {
    // delete from objective user sharing
    List<Long> excludeList = new ArrayList<>();
    if(objectiveVo.getSharedUsers() != null) {
      for (User user : objectiveVo.getSharedUsers()) {
        excludeList.add(user.getId());
      }
    }

    // Prepare the query condition object to delete the objective records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, query);
    for (ObjectiveUserSharingEntity entity : entities) {
      // Even if you select a handful of users for sharing, you are intending to share with all
      if (!excludeList.contains(entity.getUser().getId()) || SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
        ao.delete(entity);
      }
    }
  }

  private void deleteObjectiveTeams(Long objectiveId, ObjectiveVo objectiveVo) {
    // delete from objective team sharing
    List<Long> excludeList = new ArrayList<>();
    if(objectiveVo.getSharedTeams() != null) {
      for (Team team : objectiveVo.getSharedTeams()) {
        excludeList.add(team.getId());
      }
    }

    // Prepare the query condition object to delete the objective records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveTeamSharingEntity[] entities = ao.find(ObjectiveTeamSharingEntity.class, query);
    for(ObjectiveTeamSharingEntity entity : entities) {
      // Even if you select a handful of teams for sharing, you are intending to share with all
      if( !excludeList.contains(entity.getTeam().getId()) || SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
        ao.delete(entity);
      }
    }
  }

  @Override
  public Optional<Objective> findByObjectiveId(final Long companyId, final Long objectiveId,
      final ObjectiveConverterConfig objectiveConverterConfig) {
    Objective objective  =  null;
    // Null or non-positive ids yield an empty result without a lookup. Unlike findById, this
    // returns soft-deleted objectives too.
    if(objectiveId != null && objectiveId > 0L) {
      final ObjectiveEntity entity = this.ao.get(ObjectiveEntity.class, objectiveId);
      if (entity != null) {
        objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);
      }
    }
    return Optional.ofNullable(objective);
  }

  @Override
  public Optional<Objective> findById(final Long companyId, final Long objectiveId, final ObjectiveConverterConfig objConverterConfig) {
    Objective objective = null;
    if(objectiveId != null && objectiveId > 0L) {
      Map<Long, Objective> result = this.findByIds(java.util.Arrays.asList(objectiveId), objConverterConfig);
      objective = result.get(objectiveId);
      // Only objectives whose deleted flag is explicitly FALSE are returned. A null flag is
      // treated like a deleted objective and yields an empty result.
      if (objective != null && Boolean.FALSE.equals(objective.getIsDeleted())) {
        // Labels are loaded only when the config asks for them.
        if (objConverterConfig.getLabelConverterConfig() != null) {
          setObjectiveLabels(objective);
        }

        // The unit from the converter is replaced by one re-read from its entity, and only when a
        // unit id is present.
        if (objective.getUnit() != null && objective.getUnit().getId() != null) {
          UnitEntity unit = ao.get(UnitEntity.class, objective.getUnit().getId());
          objective.setUnit(TransformUtils.toUnitImpl(unit));
        }
      } else {
        objective = null;
      }
    }
    return Optional.ofNullable(objective);
  }

  @Override
  public void delete(final Long companyId, final Objective objective) {
    Objective oldState;
    // Soft delete: mark the objective as deleted.
    ObjectiveEntity objEntity  = this.ao.get(ObjectiveEntity.class, objective.getId());
    // If no entity exists, nothing is changed and no history is written.
    if (objEntity != null) {
      // The old state is captured before the flag is changed, so the history entry holds both
      // states. Grades and links are left untouched by this soft delete.
      oldState = ObjectiveConverter.toObjectiveImpl(objEntity, new ObjectiveConverterConfig());
      objEntity.setIsDeleted(Boolean.TRUE);
      AOUtils.setAuditInfoOnModify(objEntity, authContext);
      objEntity.save();

      Objective obj = ObjectiveConverter.toObjectiveImpl(objEntity, new ObjectiveConverterConfig());
      obj.setOldState(oldState);
      this.createObjectiveHistory(obj, HistoryAction.DELETED);
    }
  }

  @Override
  public ObjectiveGrade addGrade(Long companyId, final ObjectiveGradeVo objectiveGradeVo) {
    // Create the objective grade entity.
    ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
    objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
    // Missing objective, key result or creator ids are stored as null.
    final ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
      new DBParam("okr_type".toUpperCase(), objectiveGradeVo.getOkrType()),
      new DBParam("grade".toUpperCase(), objectiveGradeVo.getGrade()),
      new DBParam("message".toUpperCase(), objectiveGradeVo.getMessage()),
      new DBParam("objective_id".toUpperCase(), (objectiveGradeVo.getObjective() != null
                                    && objectiveGradeVo.getObjective().getId() != null) ?
                                 objectiveGradeVo.getObjective().getId() : null),
      new DBParam("okr_id".toUpperCase(), (objectiveGradeVo.getKeyResult() != null
                                    && objectiveGradeVo.getKeyResult().getId() != null) ?
                                 objectiveGradeVo.getKeyResult().getId() : null),
      new DBParam("creator_id".toUpperCase(), (objectiveGradeVo.getCreator() != null
                                    && objectiveGradeVo.getCreator().getId() != null) ?
                                 objectiveGradeVo.getCreator().getId() : null));

    AOUtils.setAuditInfoOnCreate(entity, authContext);
    ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
    this.createObjectiveGradeHistory(objectiveGrade, HistoryAction.INSERTED);

    return objectiveGrade;
  }

  @Override
  public ObjectiveGrade updateGrade(Long companyId, final ObjectiveGradeVo objectiveGradeVo) {
    // Find objective grade entity
    ObjectiveGrade oldState = null;
    ObjectiveGradeEntity entity = ao.get(ObjectiveGradeEntity.class, objectiveGradeVo.getId());
    ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
    objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
    if (entity != null) {
      // The snapshot is taken before any setter runs, so the history entry records the values
      // before the update.
      oldState = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
      // Update objective grade entity details.
      entity.setOkrType(objectiveGradeVo.getOkrType());
      entity.setGrade(objectiveGradeVo.getGrade());
      entity.setMessage(objectiveGradeVo.getMessage());
      if (objectiveGradeVo.getObjective() != null
          && objectiveGradeVo.getObjective().getId() != null) {

        ObjectiveEntity objective = ao.get(ObjectiveEntity.class, objectiveGradeVo.getObjective().getId());
        entity.setObjective(objective);
      } else {
        // An absent objective or key result in the input clears the existing link rather than
        // keeping it.
        entity.setObjective(null);
      }
      if (objectiveGradeVo.getKeyResult() != null && objectiveGradeVo.getKeyResult().getId() != null) {
        KeyResultEntity keyResult = ao.get(KeyResultEntity.class, objectiveGradeVo.getKeyResult().getId());
        entity.setKeyResult(keyResult);
      } else {
        entity.setKeyResult(null);
      }

      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
    objectiveGrade.setOldState(oldState);
    this.createObjectiveGradeHistory(objectiveGrade, HistoryAction.UPDATED);

    return objectiveGrade;
  }

  @Override
  public void deleteGrade(Long companyId, final Long objectiveId) {
    // Prepare the query condition object to delete the Objective Grade records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveGradeEntity[] entities = this.ao.find(ObjectiveGradeEntity.class, query);
    // Unlike objective deletion, grades are removed from the table, not flagged.
    for(ObjectiveGradeEntity e : entities) {
      ao.delete(e);
    }
  }

  @Override
  public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId,
                                                   List<Long> objectiveIds,
                                                   User loggedInUser,
                                                   ViewPermFilter vpf) {
    if (CollectionUtils.isNotEmpty(objectiveIds)) {
      Optional<Setting> visibilityOpt = settingDao.findByKey(
          companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
      // A missing setting, or any value other than "true" ignoring case, leaves units disabled.
      boolean unitsEnabled = visibilityOpt.map(Setting::getValue)
          .map(Boolean::parseBoolean).orElse(false);

      // This is a read-only executor that joins an existing transaction rather than requiring a
      // new one.
      final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
        Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
        try {
          List<Object> params = new ArrayList<>();
          StringBuilder whereClause = new StringBuilder();
          // loggedInUser must not be null here.
          buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUser.getId());
          // Permission conditions are appended to the same where clause and params after the grade
          // conditions, against alias "o". Their subquery tokens are filled in later by getGrades.
          buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                  unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$" );

          gradesMap = getGrades(connection, whereClause, params,
             vpf.getPermUserSubQuery(), vpf.getPermTeamSubQuery());
        } catch (SQLException e) {
          logger.error("Error in getGrades api", e);
        }
        return gradesMap;
      });
    }
    return Collections.emptyMap();
  }

  @Override
  public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, final List<Long> objectiveIds, final Long loggedInUserId) {
    if (CollectionUtils.isNotEmpty(objectiveIds)) {
      final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
        Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
        try {
          List<Object> params = new ArrayList<>();
          StringBuilder whereClause = new StringBuilder();
          buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUserId);

          gradesMap = getGrades(connection, whereClause, params, null, null);
        } catch (SQLException e) {
          logger.error("Error in getGrades api", e);
        }
        return gradesMap;
      });
    }
    return Collections.emptyMap();
  }

  private void buildGradeWhereClause(StringBuilder whereClause,
                                     List<Object> params,
                                     List<Long> objectiveIds,
                                     Long loggedInUserId) {

    whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" IN ( ");
    // This emits one placeholder per id, so ids [4, 9, 12] give "og.OBJECTIVE_ID IN ( ?, ?, ?)".
    // Callers check for an empty list first, because an empty list would produce "IN ( )".
    whereClause.append(StringUtils.join(Iterables.transform(objectiveIds, Functions.constant("?")),
                                        ", "));
    whereClause.append(")");
    // Parameters are added in the same order as their placeholders: the ids, then is_deleted, then
    // the creator, then the status. Reordering the clauses without reordering the params would
    // bind values to the wrong columns.
    params.addAll(objectiveIds);

    whereClause.append(" AND ");
    whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
    params.add(Boolean.FALSE);

    // A grade is returned only if the logged-in user created it or its objective is CLOSED. Either
    // condition applies only when the objective is not deleted.
    whereClause.append(" AND ").append("(");
    whereClause.append("og").append(".").append("creator_id".toUpperCase()).append(" = ?");
    params.add(loggedInUserId);

    whereClause.append(" OR ");
    whereClause.append("o.").append("status".toUpperCase()).append(" = ?");
    params.add(ObjectiveStatusEnum.CLOSED.getStatus());
    whereClause.append(")");
  }

  private Map<Long, List<ObjectiveGrade>> getGrades(Connection connection,
                                                    StringBuilder whereClause,
                                                    List<Object> params,
                                                    String userSubQuerySql,
                                                    String teamSubQuerySql) throws SQLException {

    Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
    String fields = StringUtils.join(GradeBuilder.getFields(), ", ");
    // Keep these two columns in this order and at the end of the list. The reading loop finds them
    // by position, not by name.
    fields = fields + ", oc." + "grading_type".toUpperCase() + ", oc." + "grading_settings".toUpperCase();
    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

    query.from(ObjectiveGradeEntity.class)
        .alias(ObjectiveGradeEntity.class, "og");
    query.join(ObjectiveEntity.class,
               "og." + "objective_id".toUpperCase() + " = o." + "id".toUpperCase())
        .alias(ObjectiveEntity.class,"o");
    query.join(ObjectiveCycleEntity.class,
               "o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase())
        .alias(ObjectiveCycleEntity.class, "oc");
    query.join(UserEntity.class,
            "og." + "creator_id".toUpperCase() + " = u." + "id".toUpperCase())
        .alias(UserEntity.class, "u");

    query.where(whereClause.toString(), params.toArray());

    String sql = query.getSql(ObjectiveGradeEntity.class);

    // Substitution happens on the generated SQL, after the parameters are bound. The tokens must
    // match the ones passed to buildPermissionWhereClause. The overload that takes only a user id
    // passes null for both subqueries.
    sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);
    sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);
    TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query: " + sql);
    TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query params: "
                        + Arrays.toString(params.toArray()));

    // The result set is scroll-insensitive and read-only. Rows are only read forward here.
    try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                              ResultSet.CONCUR_READ_ONLY)) {
      query.setParameters(stmt);
      query.setQueryStatementProperties(stmt);
      try (ResultSet rs = stmt.executeQuery()) {
        query.setQueryResultSetProperties(rs);

        while (rs.next()) {
          ObjectiveGrade grade = GradeBuilder.build(rs);
          // Cycle grading columns follow the grade builder fields
          int index = GradeBuilder.getFields().size();
          long gradingType = rs.getLong(++index);
          String gradingSetting = rs.getString(++index);
          // The maximum and obtained values depend on the cycle's grading type and settings, not
          // on the grade alone.
          grade.setGradeMaxLimit(ObjectiveGradeVo.getGradeMaxLimit(gradingType, gradingSetting));
          grade.setGradeObtained(ObjectiveGradeVo.getGradeObtained(gradingType,
                                                                   grade.getGrade(),
                                                                   gradingSetting));
          // Grades are grouped by objective id, keeping result-set order within each objective.
          List<ObjectiveGrade> list = gradesMap.getOrDefault(
                  grade.getObjective().getId(), new ArrayList<>());
          list.add(grade);
          gradesMap.put(grade.getObjective().getId(), list);
        }
      }
    }
    return gradesMap;
  }

  @Override
  public ObjectiveLink addAlignment(Long companyId, final ObjectiveLinkVo objectiveLinkVo) {
    // Create the objective link entity.
    final ObjectiveLinkEntity entity = this.ao.create(ObjectiveLinkEntity.class,
                                                      new DBParam("weightage".toUpperCase(), objectiveLinkVo.getWeightage()),
                                                      new DBParam("source_id".toUpperCase(), (objectiveLinkVo.getSourceObjective() != null
                                                                                 && objectiveLinkVo.getSourceObjective().getId() != null) ?
                                                                                objectiveLinkVo.getSourceObjective().getId() : null),
                                                      new DBParam("link_id".toUpperCase(), (objectiveLinkVo.getLinkObjective() != null
                                                                              && objectiveLinkVo.getLinkObjective().getId() != null) ?
                                                                             objectiveLinkVo.getLinkObjective().getId() : null));

    AOUtils.setAuditInfoOnCreate(entity, this.authContext);

    ObjectiveLinkConverterConfig objectiveLinkConverterConfig  = new ObjectiveLinkConverterConfig();
    objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
    objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
    ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);

    this.createObjectiveLinkHistory(objectiveLink, HistoryAction.INSERTED);

    return objectiveLink;
  }

  @Override
  public List<ObjectiveLink> getParentAlignments(Long companyId, final Long objectiveId,
      final ObjectiveConverterConfig objectiveConverterConfig) {
    final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    // This is resolved before the executor runs and is passed into setAlignmentData.
    boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);
    return executor.execute(connection -> {
      List<ObjectiveLink> parents = new ArrayList<>();
      try {
        // Build the query dynamically with the help of JdbcQuery
        String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");
        JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
        query.alias(ObjectiveLinkEntity.class, "l");

        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        // Parents are the links whose link side is this objective. Only links not flagged as
        // deleted are read.
        qStr.append("l").append(".").append("link_id".toUpperCase()).append(" = ?");
        params.add(objectiveId);

        qStr.append(" AND ").append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        query.where(qStr.toString(), params.toArray());

        String sql = query.getSql(ObjectiveLinkEntity.class);
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);
          try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);

            while (rs.next()) {
              ObjectiveLink parent = ObjectiveLinkBuilder.build(rs);
              parents.add(parent);
            }
          }
        }
        // The parents are enriched on the same connection while it is still open inside the
        // executor.
        setAlignmentData(parents, true, false, connection, objectiveConverterConfig,
                         teamTypeAsLevelEnabled);
      } catch (Exception e) {
        logger.error("Error in getParentAlignments", e);
      }
      return parents;
    });
  }

}
