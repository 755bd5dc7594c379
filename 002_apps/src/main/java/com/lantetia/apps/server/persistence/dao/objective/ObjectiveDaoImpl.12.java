package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.enums.ObjectiveHierarchySearchByEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveRelationConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.HierarchyViewNode;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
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
import java.util.Optional;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
  private  Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
  private final SettingDao<Setting> settingDao;

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getClonedToObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getClonedToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // Column names are uppercased to match the identifiers used in the join and where strings.
    // Here the relation's source_id matches the given objective, and the join on link_id means
    // only links to non-deleted objectives are returned.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }
  
  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getClonedFromObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getClonedFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // This mirrors getClonedToObjectives with the roles swapped. The given objective is the link
    // target, and the deletion check applies to the source objective joined on source_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getCarryForwardToObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getCarryForwardToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // The given objective is the source of a carried-forward relation. Targets whose objective is
    // marked deleted are excluded through the join on link_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }
  
  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getCarryForwardFromObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getCarryForwardFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // The given objective is the target of a carried-forward relation. Sources marked deleted are
    // excluded through the join on source_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  @Override
  public Boolean checkIsLabelAssociated(Long companyId, Long labelId) {

    String objLabelsAlias = "ol";
    String objAlias = "o";
    String labelAlias = "l";

    // The result is true only when at least one objective that is not deleted carries this label.
    // Labels used only by deleted objectives count as unassociated.
    StringBuilder qStr = new StringBuilder().append(labelAlias).append(".").append("id".toUpperCase())
        .append(" = ? ").append(" AND ")
        .append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");

    Query query = Query.select()
        .alias(ObjectiveEntity.class, objAlias)
        .alias(ObjectiveLabelEntity.class, objLabelsAlias)
        .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objLabelsAlias + "." + "objective_id".toUpperCase())
        .alias(LabelEntity.class, labelAlias)
        .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = " + labelAlias + "." + "id".toUpperCase())
        .where(qStr.toString(), labelId, false);
    ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
    ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
    List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
    Boolean isAssociated = false;
    // A null or empty result from the converter is treated as not associated.
    if (objectives != null && !objectives.isEmpty())
      isAssociated = true;

    return isAssociated;

  }

  @Override
  public long getAllObjectivesCount(Long companyId) {

    StringBuilder whereClause = new StringBuilder();
    Query q = null;
    // Only objectives whose is_deleted flag is false are counted.
    whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
    q = Query.select().where(whereClause.toString(), false);

    return ao.count(ObjectiveEntity.class, q);
  }

  @Override
  public Map<Long, Objective> findByIds(final List<Long> objectiveIds, final ObjectiveConverterConfig objConverterConfig) {
    // The setting is read once, before the executor opens a connection. It is read only when the
    // team converter config carries a label config.
    final boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objConverterConfig);
    // The executor is read-only and joins an existing transaction rather than requiring a new one.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> findByIds(connection, objectiveIds, objConverterConfig, teamTypeAsLevelEnabled));
  }

  private boolean getTeamTypeAsLevelEnabled(ObjectiveConverterConfig objConverterConfig) {
    boolean teamTypeAsLevelEnabled = false;
    if (objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
      // A missing setting, or a value other than "true" (ignoring case), counts as disabled.
      Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
      teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
    }
    return teamTypeAsLevelEnabled;
  }

  private Map<Long, Objective> findByIds(Connection connection, List<Long> objectiveIds, 
      ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
    Map<Long, Objective> objMap = new HashMap<>();
    // An empty or null ID list skips the query entirely and returns an empty map, since "IN ()"
    // would not be valid SQL.
    if(CollectionUtils.isNotEmpty(objectiveIds)) {
      try {
        String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
        JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
        query.from(ObjectiveEntity.class)
            .alias(ObjectiveEntity.class, "o")
            .alias(UserEntity.class, "u")
            .alias(ObjectiveCycleEntity.class, "oc")
            .alias(TeamEntity.class, "t");
        StringBuilder on = new StringBuilder();
        on.append("o").append(".").append("owner_id".toUpperCase());
        on.append(" = ");
        on.append("u").append(".").append("id".toUpperCase());
        query.join(UserEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o").append(".").append("objective_cycle_id".toUpperCase());
        on.append(" = ");
        on.append("oc").append(".").append("id".toUpperCase());
        query.join(ObjectiveCycleEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o").append(".").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t").append(".").append("id".toUpperCase());
        query.join(TeamEntity.class, on.toString(), "LEFT");
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        qStr.append("o").append(".").append("id".toUpperCase()).append(" IN ");
        // Each ID gets one "?" placeholder, and the IDs are added to params in the same order. For
        // example, three IDs give "IN (?, ?, ?)".
        qStr.append("(").append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");
        params.addAll(objectiveIds);
        query.where(qStr.toString(), params.toArray());
        String sql = query.getSql(ObjectiveEntity.class);
        // A forward-only, read-only cursor is enough, because rows are read once in order and
        // never updated.
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);
          try(ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
              Objective obj = ObjectiveBuilder.build(rs);
              // Rows are keyed by objective ID, so if the same ID appears twice the last row read
              // wins.
              objMap.put(obj.getId(), obj);
            }
          }
        } 
        setObjectiveRelatedData(connection, objMap, objConverterConfig, teamTypeAsLevelEnabled);
      } catch (Exception e) {
        logger.error("Error in findByIds", e);
      }
    }
    return objMap;
  }
  
  private void setObjectiveRelatedData(Connection connection, Map<Long, Objective> objMap, 
      ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
    // Each kind of related data is loaded only when its converter config is present, so a bare
    // config returns just the base columns.
    if (objConverterConfig.getSharedUsersConverterConfig() != null) {
      setSharedUsers(connection, objMap);
    }
    if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
      setSharedTeams(connection, objMap);
    }
    if (objConverterConfig.getLabelConverterConfig() != null) {
      setLabels(connection, objMap);
    }
    // This uses the same condition as getTeamTypeAsLevelEnabled, so team types are loaded only
    // when that setting was actually consulted.
    if (objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
      setTeamLabel(connection, objMap, teamTypeAsLevelEnabled);
    }
  }

  private void setTeamLabel(Connection connection, Map<Long, Objective> objMap, boolean teamTypeAsLevelEnabled) {
    // When the setting is off, objectives keep no team type data from this step.
    if (teamTypeAsLevelEnabled) {
      List<Objective> resultList = new ArrayList<Objective>(objMap.values());
      Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
      setTeamTypes(connection, teamTypeObjectives);
    }
  }

  @Override
  public List<Objective> findHierarchyObjectives(Long companyId, ObjectiveHierarchyFilter filter) {

    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> {
      String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
      List<Objective> resultList = new ArrayList<>();
      try {
        JdbcQuery objQuery =  new JdbcQuery(connection, ao, fieldsStr , false);
        objQuery.from(ObjectiveEntity.class)
            .alias(ObjectiveEntity.class, "o")
            .alias(UserEntity.class, "u")
            .alias(ObjectiveCycleEntity.class, "oc")
            .alias(TeamEntity.class, "t");

        StringBuilder on = new StringBuilder();
        on.append("o.").append("owner_id".toUpperCase());
        on.append(" = ");
        on.append("u.").append("id".toUpperCase());
        objQuery.join(UserEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o.").append("objective_cycle_id".toUpperCase());
        on.append(" = ");
        on.append("oc.").append("id".toUpperCase());
        // Unlike the user and team joins, this join passes no join type, so it uses JdbcQuery's
        // default rather than the LEFT join used for the cycle in findByIds.
        objQuery.join(ObjectiveCycleEntity.class, on.toString());
        on = new StringBuilder();
        on.append("o.").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t.").append("id".toUpperCase());
        objQuery.join(TeamEntity.class, on.toString(), "LEFT");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        // This value binds the is_deleted placeholder above. Every later condition appends its
        // values in the same order as its placeholders.
        params.add(Boolean.FALSE);
        List<HierarchyViewNode> firstLevelObjs = new ArrayList<>();
        Map<String, Object> whereClauseMap = new HashMap<>();

        // This must run before the status and cycle conditions are added, and before
        // setHierarchyObjectivesFromQuery. It extends whereClause and params and fills
        // firstLevelObjs and whereClauseMap, which the query step reads.
        buildWhereClauseForFirstLevelObjectives(filter, objQuery, whereClause, params, firstLevelObjs, connection, whereClauseMap);

        // Status IDs are ignored when searching by a specific objective, that is, when the search
        // type is OBJECTIVE and an objective ID is set. Otherwise they apply whenever the list is
        // non-empty.
        if((!ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) || filter.getObjectiveId() == null) && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
          String commaList =  String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
          whereClause.append(" AND ");
          whereClause.append("o.").append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
          params.addAll(filter.getStatusIds());
        }
        if(CollectionUtils.isNotEmpty(filter.getCycleIds())) {
          String commaList =  String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")));
          whereClause.append(" AND ");
          whereClause.append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ")
              .append(commaList).append(")");
          params.addAll(filter.getCycleIds());
        }
        setHierarchyObjectivesFromQuery(filter, connection, resultList, objQuery, whereClause, params, firstLevelObjs,
            whereClauseMap);
        // Collectors.toMap throws IllegalStateException if two results share an ID. That exception
        // is caught below and logged, and the list is returned without labels, shared users,
        // shared teams or team types.
        Map<Long, Objective> objMap = resultList.stream().collect(Collectors.toMap(Objective::getId, obj -> obj));
        setLabels(connection, objMap);
        setSharedUsers(connection, objMap);
        setSharedTeams(connection, objMap);
        // Created-by and modified-by data is set here with a null first argument.
        setCreatedAndModifiedBy(null, objMap);
        // Team types are loaded here without checking the team-type-as-level setting, unlike
        // findByIds.
        Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
        setTeamTypes(connection, teamTypeObjectives);
      } catch (Exception e) {
        logger.error("Exception in findHierarchyObjectives", e);
      }
      return resultList;
    });
  }

  private void setHierarchyObjectivesFromQuery(ObjectiveHierarchyFilter filter, Connection connection,
      List<Objective> resultList, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params,
      List<HierarchyViewNode> firstLevelObjs, Map<String, Object> whereClauseMap) throws SQLException {
    // Only an owner or team search with its ID present takes the batched path. Every other search
    // runs the base clause once.
    if((ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null )
        || (ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null)) {
      List<Long> objIds = firstLevelObjs.stream().map(HierarchyViewNode::getId).collect(Collectors.toList());
      // IDs from the first-level search are split into chunks of up to 1000, so no single IN list
      // grows without bound. With 2500 IDs this gives three queries of 1000, 1000 and 500, each
      // adding its rows to resultList.
      List<List<Long>> batches = CommonUtils.getTypeChunkList(objIds, 1000);
      for(List<Long> batch :  batches) {
        // Each batch starts from a fresh copy of the base clause and parameters, so one batch's IN
        // list and values never carry over into the next.
        StringBuilder where = new StringBuilder(whereClause);
        List<Object> newParams = new ArrayList<>(params);
        // An empty batch adds no ID restriction, so that query runs with only the base conditions.
        if(!batch.isEmpty()) {
          String commaList =  String.join(", ", Iterables.transform(batch, Functions.constant("?")));
          where.append(" AND ");
          where.append("o.").append("id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
          newParams.addAll(batch);
        }
        // The where clause and its parameters are set again for every batch, so placeholders and
        // values always match in count and order.
        objQuery.where(where.toString(), newParams.toArray());
        String sql = objQuery.getSql(ObjectiveEntity.class);
        setHierarchyObjectives(connection, sql, objQuery, resultList, whereClauseMap);
      }
    } else {
      objQuery.where(whereClause.toString(), params.toArray());
      String sql = objQuery.getSql(ObjectiveEntity.class);
      setHierarchyObjectives(connection, sql, objQuery, resultList, whereClauseMap);
    }
  }
}
