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
public class ObjectiveDaoImpl implements ObjectiveDao<Objective>{
    
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;

	private final TransactionalExecutorFactory executorFactory;

	private final SettingDao<Setting> settingDao;
	    
	@Override
    public List<ObjectiveRelation> getClonedToObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		// Column names are upper-cased to match how the mapped entity columns are named; the three
		// "?" are bound in order to objectiveId, false for is_deleted, and the relation type.
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("source_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getClonedFromObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("link_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getCarryForwardToObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("source_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getCarryForwardFromObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("link_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public Boolean checkIsLabelAssociated(Long companyId, Long labelId) {
		final String objLabelsAlias = "ol";
		final String objAlias = "o";
		final String labelAlias = "l";
		
		final StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ")
				  .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
		Query query =Query.select()
				  .alias(ObjectiveEntity.class, objAlias)
				  .alias(ObjectiveLabelEntity.class, objLabelsAlias)
				  .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " +
						  objLabelsAlias + "." + "objective_id".toUpperCase())
				  .alias(LabelEntity.class, labelAlias)
				  .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = "  +
						  labelAlias + "." + "id".toUpperCase())
				  .where(qStr.toString(), labelId, Boolean.FALSE);
		  
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
				  
		// True as soon as any non-deleted objective carries the label; every matching objective is
		// still loaded and converted to decide that.
		List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
        Boolean isAssociated = false;
		if(objectives != null && !objectives.isEmpty()){
            isAssociated = true;
        }
		return isAssociated;
	}

	@Override
    public long getAllObjectivesCount(Long companyId) {
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		// Counts every objective that is not deleted; companyId does not narrow the count.
		Query q = Query.select().where(whereClause.toString(), Boolean.FALSE);
		return ao.count(ObjectiveEntity.class, q);
	}


	@Override
	public Map<Long, Objective> findByIds(List<Long> objectiveIds, ObjectiveConverterConfig objConverterConfig) {
		final boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objConverterConfig);

		// The first executor flag is passed as true here and in findHierarchyObjectives; every
		// query in the call runs on the one connection the executor provides.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> findByIds(connection, objectiveIds, objConverterConfig, teamTypeAsLevelEnabled));
	}

	private boolean getTeamTypeAsLevelEnabled(ObjectiveConverterConfig objConverterConfig) {
		boolean teamTypeAsLevelEnabled = false;

		// The team-type setting is read only when team labels will be loaded; otherwise the flag
		// stays false and no settings lookup happens.
		if(objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
			// A missing setting, or any value other than "true" ignoring case, leaves the feature
			// off.
			teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
		}
		return teamTypeAsLevelEnabled;
	}

	private Map<Long, Objective> findByIds(Connection connection, List<Long> objectiveIds, ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
		Map<Long, Objective> objMap = new HashMap<>();
		// An empty or null id list skips the database entirely and returns an empty map.
		if(CollectionUtils.isNotEmpty(objectiveIds)) {
			try {
				String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
				query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u").alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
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
				// One "?" is produced per id, for example three ids give "(?, ?, ?)", and the ids
				// are then added to params in the same order so each placeholder gets its value.
				qStr.append("(").append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");

				params.addAll(objectiveIds);

				query.where(qStr.toString(), params.toArray());
				String sql = query.getSql(ObjectiveEntity.class);
				// The statement is opened scrollable and read-only to match what JdbcQuery
				// configures on the statement and result set; both are closed by
				// try-with-resources even if building an objective fails.
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmt);
					query.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						query.setQueryResultSetProperties(rs);
						while (rs.next()) {
							Objective obj = ObjectiveBuilder.build(rs);
							// Rows are keyed by objective id, so if the joins return more than one
							// row for an objective, the last row read replaces the earlier ones.
							objMap.put(obj.getId(), obj);
						}
					}
				}
				// Related data is loaded only after the main query has filled objMap, because each
				// loader works from the ids already in the map.
				setObjectiveRelatedData(connection, objMap, objConverterConfig, teamTypeAsLevelEnabled);
			} catch (Exception e) {
				logger.error("Error in findByIds", e);
			}
		}
		return objMap;
	}

	private void setObjectiveRelatedData(Connection connection, Map<Long, Objective> objMap, ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
		if(objConverterConfig.getSharedUsersConverterConfig() != null) {
			setSharedUsers(connection, objMap);
		}
		if(objConverterConfig.getSharedTeamsConverterConfig() != null) {
			setSharedTeams(connection, objMap);
		}
		if(objConverterConfig.getLabelConverterConfig() != null) {
			setLabels(connection, objMap);
		}
		// Team labels need both a team config and a label config inside it, which is the same
		// check getTeamTypeAsLevelEnabled makes before reading the setting.
		if(objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			setTeamLabel(connection, objMap, teamTypeAsLevelEnabled);
		}
	}

	private void setTeamLabel(Connection connection, Map<Long, Objective> objMap, boolean teamTypeAsLevelEnabled) {
		if(teamTypeAsLevelEnabled) {
			List<Objective> resultList = new ArrayList<>(objMap.values());
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			setTeamTypes(connection, teamTypeObjectives);
		}
	}

	public List<Objective> findHierarchyObjectives(Long companyId, final ObjectiveHierarchyFilter filter) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			List<Objective> resultList = new ArrayList<>();
			try {
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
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
				// Unlike the user and team joins, the cycle join has no "LEFT" argument, so
				// objectives without a matching cycle row may be dropped from the hierarchy.
				objQuery.join(ObjectiveCycleEntity.class, on.toString());

				on = new StringBuilder();
				on.append("o.").append("team_id".toUpperCase());
				on.append(" = ");
				on.append("t.").append("id".toUpperCase());
				objQuery.join(TeamEntity.class, on.toString(), "LEFT");

				final StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				List<HierarchyViewNode> firstLevelObjs = new ArrayList<>();
				Map<String, Object> whereClauseMap = new HashMap<>();
				// Non Parent Obj Filters
				buildWhereClauseForFirstLevelObjectives(filter, objQuery, whereClause, params, firstLevelObjs, connection, whereClauseMap);

				// STATUS
				if (!(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) &&
						filter.getObjectiveId() != null) && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
					String commaList = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
					whereClause.append(" AND ");
					whereClause.append("o.").append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					params.addAll(filter.getStatusIds());
				}
				// CYCLE
				if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {
					String commaList = String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")));
					whereClause.append(" AND ");
					whereClause.append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					params.addAll(filter.getCycleIds());
				}

				setHierarchyObjectivesFromQuery(filter, connection, resultList, objQuery, whereClause, params, firstLevelObjs, whereClauseMap);

				// toMap throws on a duplicate id, and that exception falls to the catch below;
				// resultList is still returned, but its related data may be only partly set.
				Map<Long, Objective> objMap =  resultList.stream()
						.collect(Collectors.toMap(Objective::getId, obj -> obj));
				setLabels(connection, objMap);
				setSharedUsers(connection, objMap);
				setSharedTeams(connection, objMap);
				setCreatedAndModifiedBy(null, objMap);

				Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
				setTeamTypes(connection, teamTypeObjectives);
			} catch (Exception e) {
				logger.error("Exception in findHierarchyObjectives", e);
			}
			return resultList;
		});
	}

	private void setHierarchyObjectivesFromQuery(ObjectiveHierarchyFilter filter, Connection connection, List<Objective> resultList, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params, List<HierarchyViewNode> firstLevelObjs, Map<String, Object> whereClauseMap) throws SQLException {
		// Owner and team searches only take the batched path when their id is set; any other
		// search, or a missing owner or team id, runs the single query built from the where clause
		// as it stands.
		if ((ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null) ||
				ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null) {
			// Owner/Team filter: fetch the first-level objectives by their ids, in batches
			List<Long> objIds = firstLevelObjs.stream().map(HierarchyViewNode::getId).collect(Collectors.toList());
			// Id lists are split into chunks of at most 1000 so that no single IN list grows past
			// that many bind parameters; with 2,500 first-level ids this runs three queries of
			// 1000, 1000 and 500 ids, all appending into the same resultList.
			List<List<Long>> batches = CommonUtils.getTypeChunkList(objIds, 1000);
			for (List<Long> batch : batches) {
				// Each batch starts from a fresh copy of the shared where clause and parameters,
				// so ids from one batch never leak into the next; the placeholders and the values
				// must stay in the same order.
				StringBuilder where = new StringBuilder(whereClause);
				List<Object> newParams = new ArrayList<>(params);
				// An empty batch adds no IN filter at all, so that query falls back to the base
				// filters alone and can return far more than the first-level objectives.
				if (!batch.isEmpty()) {
					String commaList = String.join(", ", Iterables.transform(batch, Functions.constant("?")));
					where.append(" AND ");
					where.append("o.").append("id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					newParams.addAll(batch);
				}

				// The same JdbcQuery is reused for every batch, so its where clause is replaced
				// before each getSql call; building the SQL before setting the where clause would
				// run the previous batch's filter.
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
