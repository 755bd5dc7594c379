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

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	private final SettingDao<Setting> settingDao;

	@Override
	public Map<Long, List<Objective>> getObjectiveParentAligments(Long companyId, List<Long> objectiveIds) {
		// The placeholder list is built before the empty check. It is only used inside the guarded
		// block, so an empty id list never reaches SQL as "IN ()".
		String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, (d) -> "?"));
		Map<Long, List<Objective>> result = new HashMap<>();

		// The SAL executor is created read-only and joins any current transaction instead of
		// starting a new one. Queries here only read.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		// With no ids the executor is never run, and the caller gets an empty map rather than
		// null.
		if (!CollectionUtils.isEmpty(objectiveIds)) {
			executor.execute((Connection connection) -> {
				try {
					// o.id, o.title, ol.link_id, o.objective_type, o.owner_id, o.team_id,
					// ol.id, ol.weightage
					// results are grouped on ol.link_id

					String fieldsStr = new StringBuilder("o").append(".").append("id".toUpperCase()) .append(",o").append(".").append("title".toUpperCase()).append(",ol").append(".")
							.append("link_id".toUpperCase()).append(",o").append(".").append("objective_type".toUpperCase()).append(",o").append(".").append("owner_id".toUpperCase()).append(",o").append(".")
							.append("team_id".toUpperCase()).append(",ol").append(".").append("id".toUpperCase()).append(",ol").append(".").append("weightage".toUpperCase()).toString();

					JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(ObjectiveLinkEntity.class, "ol");

					objQuery.join(ObjectiveLinkEntity.class, "o" + "." + "id".toUpperCase() + " = ol" + "." + "source_id".toUpperCase());

					StringBuilder whereClause = new StringBuilder();
					List<Object> params = new ArrayList<Object>();

					whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder).append(")");
					params.addAll(objectiveIds);

					whereClause.append(" AND ");
					whereClause.append("ol").append(".").append("is_deleted".toUpperCase()).append(" = ?");
					params.add(Boolean.FALSE);

					objQuery.where(whereClause.toString(), params.toArray());

					// get sql
					String sql = objQuery.getSql(ObjectiveEntity.class, false);
					// The count form of the same query runs first, so the full select and the row
					// mapping are skipped when nothing matches.
					String countSql = objQuery.getSql(ObjectiveEntity.class, true);

					TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query: " + sql);
					TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query params: " + Arrays.toString(params.toArray()));

					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						objQuery.setParameters(stmtCount);

						int total = 0;
						try (ResultSet rsCount = stmtCount.executeQuery()) {
							// A count query that returns no row is treated as zero matches.
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}

						if (total > 0) {
							try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
								objQuery.setParameters(stmt);

								objQuery.setQueryStatementProperties(stmt);

								try (ResultSet rs = stmt.executeQuery()) {
									objQuery.setQueryResultSetProperties(rs);
									// while there are still rows
									retriveResult(rs, result);
								}
							}
						}
					}
				} catch (SQLException e) {
					// SQL errors are logged and swallowed. The caller then gets whatever groups
					// were filled before the failure, possibly none.
					logger.error(" Error in getObjectiveParentAligments ", e);
				}
				// The lambda's return value is ignored. Results reach the caller only through the
				// captured result map.
				return null;
			});

		}
		return result;
	}

	/**
	 * Fills result keyed by ol.link_id. Each value lists the objectives whose link points at that
	 * key, appended in result set order. Column positions must match the select list built in
	 * getObjectiveParentAligments.
	 */
	private void retriveResult(ResultSet rs, Map<Long, List<Objective>> result) {
		try {
			while (rs.next()) {
				// o.id, o.title, ol.link_id, o.objective_type, o.owner_id, o.team_id, ol.id,
				// ol.weightage
				Long id = rs.getLong(1);
				String title = rs.getString(2);
				Long type = rs.getLong(4);
				Long ownerId = rs.getLong(5);
				Long teamId = rs.getLong(6);
				// Column 7 is ol.id, the link row's own id, not ol.link_id. That is why linkId
				// differs from the grouping key read from column 3.
				Long linkId = rs.getLong(7);
				Long weightage = rs.getLong(8);

				Objective obj = new ObjectiveVo();
				obj.setOwner(getOwner(ownerId));
				obj.setTeam(getTeam(teamId));
				obj.setId(id);
				// The serial number is the same as the id, consistent with findSrNoById and
				// getmaxSrNo.
				obj.setSrNo(id);
				obj.setTitle(title);
				obj.setType(type);
				obj.setWeightage(weightage);
				obj.setLinkId(linkId);

				// Here the source id is the link id while querying
				Long key = rs.getLong(3);
				// The first row for a key creates its list. Later rows for the same key append to
				// it.
				List<Objective> sourceObjs = result.get(key) == null ? new ArrayList<>() : result.get(key);
				sourceObjs.add(obj);
				result.put(key, sourceObjs);
			}
		} catch (SQLException e) {
			logger.error(" Error in retriveResult ", e);
		}
	}

	private Team getTeam(Long teamId) {
		Team team = null;
		// Null, zero or negative ids yield no team. This covers the 0 that getLong returns for
		// NULL.
		if (null != teamId && teamId > 0) {
			team = new TeamVo();
			team.setId(teamId);
		}
		return team;
	}

	private User getOwner(Long ownerId) {
		User owner = null;
		// Null, zero or negative ids yield no owner, for the same reason as getTeam.
		if (null != ownerId && ownerId > 0) {
			owner = new UserVo();
			owner.setId(ownerId);
		}
		return owner;
	}

	@Override
	public int countChildAlignments(final Long companyId, final Long sourceId, boolean checkWeightage, final List<Long> cycleIds) {
		// A null statusIds list adds no status filter.
		return countChildAlignments(companyId, sourceId, checkWeightage, cycleIds, null);
	}

	@Override
	public int countChildAlignments(final Long companyId, final Long sourceId, boolean checkWeightage, final List<Long> cycleIds, final List<Integer> statusIds) {
		Map<Long, Integer> result = countChildAlignments(companyId, Arrays.asList(sourceId), checkWeightage, cycleIds, statusIds, null, null);
		// Sources with no matching links produce no group row. They are missing from the map and
		// reported as 0.
		return result.getOrDefault(sourceId, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, Integer> countChildAlignments(final Long companyId, final List<Long> sourceIds, boolean checkWeightage, final List<Long> cycleIds, final List<Integer> statusIds, User loggedInUser, ViewPermFilter vpf) {
		// An empty source list returns early. Otherwise the query would contain an empty "IN ()".
		if (CollectionUtils.isEmpty(sourceIds)) {
			return Collections.emptyMap();
		}

		// Get setting SUPPORT_MULTIPLE_UNITS to determine if user/team permission exist
		Optional<Setting> visibilityOpt = this.settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting or a non-"true" value counts as units disabled.
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return (Map<Long, Integer>) executor.execute((Connection connection) -> {
			Map<Long, Integer> result = new HashMap<>();
			try {
				// Because we can not do only stats query. We are alwasys returning objective
				// record list
				// But for stats query we care only about counts. We do not care about record
				// list.
				// We are reducing entity mapping on records by using temporary field name
				String dummySelectField = "DUMMY_COUNT_FIELD";
				JdbcQuery query = new JdbcQuery(connection, ao, dummySelectField, false);
				query.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");

				StringBuilder on = new StringBuilder();
				on.append("ole").append(".").append("link_id".toUpperCase());
				on.append(" = ");
				on.append("o").append(".").append("id".toUpperCase());
				// This is an inner join, so links whose target objective row is absent are not
				// counted.
				query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

				StringBuilder qStr = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// Delete check for objective link
				qStr.append("ole").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);

				qStr.append(" AND ");
				qStr.append("ole").append(".").append("source_id".toUpperCase()).append(" IN ( ").append(String.join(",", Iterables.transform(sourceIds, (d1) -> "?"))).append(")");
				params.addAll(sourceIds);

				// Only check for weightage when specified.
				if (checkWeightage) {
					qStr.append(" AND ");
					qStr.append("ole").append(".").append("weightage".toUpperCase()).append(" > ?");
					// With checkWeightage only links with positive weightage count. For example,
					// weights 0, 0 and 30 give a count of 1.
					params.add(0);
				}

				// check for cycle
				if (CollectionUtils.isNotEmpty(cycleIds)) {
					qStr.append(" AND ");
					qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
					qStr.append("(");
					qStr.append(String.join(", ", Iterables.transform(cycleIds, (d1) -> "?")));
					params.addAll(cycleIds);
					qStr.append(")");
				}

				// check for status
				if (CollectionUtils.isNotEmpty(statusIds)) {
					qStr.append(" AND ");
					qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
					qStr.append("(");
					qStr.append(String.join(", ", Iterables.transform(statusIds, (d1) -> "?")));
					params.addAll(statusIds);
					qStr.append(")");
				}

				// Check user permission
				buildPermissionWhereClause(connection, loggedInUser, vpf, qStr, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

				// Append group by
				query.where(qStr.toString(), params.toArray()).group("source_id".toUpperCase());

				String countSql = query.getSql(ObjectiveLinkEntity.class, false);
				if (vpf != null) {
					// Subqueries are spliced in after getSql, so their text passes through the
					// query builder unchanged.
					countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
				}

				StringBuilder countField = new StringBuilder();
				countField.append("ole").append(".").append(query.processId("source_id".toUpperCase())).append(", COUNT(ole").append(".").append(query.processId("id".toUpperCase())).append(")");
				// replaceFirst takes a regex, and only the first occurrence of the qualified
				// placeholder is replaced, which is the select list.
				countSql = countSql.replaceFirst(new StringBuilder("ole").append(".").append(query.processId(dummySelectField)).toString(), countField.toString());

				TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query: " + countSql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query params: " + Arrays.toString(params.toArray()));

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
		StringBuilder qStr = new StringBuilder("objective_type".toUpperCase());
		qStr.append(" = ? ").append(" AND ");
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		// Only objectives that are not soft-deleted are counted.
		Query query = Query.select().where(qStr.toString(), type, false);
		return ao.count(ObjectiveEntity.class, query);
	}

	@Override
	public List<Label> getTeamTypeLevels(Long companyId, String query) {
		// A null search term becomes "", so the pattern is "%%" and every non-deleted label joined
		// to a non-deleted team matches.
		if (query == null) {
			query = "";
		}
		StringBuilder on = new StringBuilder();
		on.append("l").append(".").append("id".toUpperCase());
		on.append(" = ");
		on.append("t").append(".").append("label_id".toUpperCase());
		Query q = Query.select().alias(LabelEntity.class, "l").join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");

		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		StringBuilder qStr = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// Both the column and the term are lower-cased, so the match is a case-insensitive
		// "contains".
		qStr.append("LOWER").append("(").append("l").append(".").append(nameColumn).append(")").append(" like ").append("?");
		params.add("%" + query.toLowerCase() + "%");

		qStr.append(" AND ");
		qStr.append("l").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
		params.add(Boolean.FALSE);

		qStr.append(" AND ");
		qStr.append("t").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
		params.add(Boolean.FALSE);

		// The join yields one row per team using a label, so distinct keeps each label only once.
		LabelEntity[] entities = ao.find(LabelEntity.class, q.where(qStr.toString(), params.toArray()).distinct());
		List<Label> list = new ArrayList<Label>();
		// An empty result gives an empty list, never null.
		if (null != entities) {
			for (LabelEntity labelEntity : entities) {
				LabelVo l = LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig());
				list.add(l);
			}
		}
		return list;
	}

	@Override
	public Long getmaxSrNo(Long companyId, Long id) {
		// Serial numbers equal ids, so the given id is returned as the maximum.
		return id;
	}

	@Override
	public Optional<Objective> findBySrNo(Long companyId, Long id, ObjectiveConverterConfig objConfig) {
		// Lookup by serial number is a lookup by id, because the two are equal.
		return findById(companyId, id, objConfig);
	}

	@Override
	public Long findSrNoById(Long companyId, Long id) {
		return id;
	}

	/**
	 * Both flags default to false when the setting is missing or its value is not "true".
	 */
	private Map<String, Boolean> getSomeSettings(Long companyId) {
		// get setting TEAM_TYPE_AS_OBJ_LEVEL_ENABLED
		Map<String, Boolean> argMap = new HashMap<>();
		Optional<Setting> setting = this.settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		boolean teamTypeAsLevelEnabled = (setting.isPresent() && Boolean.parseBoolean(setting.get().getValue()));
		argMap.put(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), teamTypeAsLevelEnabled);

		// Get setting SUPPORT_MULTIPLE_UNITS to determine if user/team permission exist
		Optional<Setting> unitOpt = this.settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = unitOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
		return argMap;
	}

	private <K> Map<String, Object> buildStatsWhereClause(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection, JdbcQuery objectiveQuery, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
		// Add join to get the reference in where clause
		objectiveQuery.join(UserEntity.class, "o" + "." + "owner_id".toUpperCase() + " = u" + "." + "id".toUpperCase(), "LEFT");
		objectiveQuery.join(ObjectiveCycleEntity.class, "o" + "." + "objective_cycle_id".toUpperCase() + " = oc" + "." + "id".toUpperCase(), "LEFT");
		objectiveQuery.join(TeamEntity.class, "o" + "." + "team_id".toUpperCase() + " = t" + "." + "id".toUpperCase(), "LEFT");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		whereClause.append("o" + "." + "is_deleted".toUpperCase() + " = ? ");
		whereClause.append(" AND ").append("oc").append(".").append("status".toUpperCase()).append(" != ? ");

		params.add(Boolean.FALSE);
		params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());
		
		// The "kr" alias exists only for key result queries. This condition must be added only
		// when the caller's query joins key results under that alias.
		if (c.equals(KeyResultEntity.class)) {
			whereClause.append(" AND kr" + "." + "is_deleted".toUpperCase() + " = ? ");
			params.add(Boolean.FALSE);	
		}
		
		
		// Build where clause for filtering
		argMap.put("isSubFilter", false);
		argMap.put("isSystemView", Boolean.TRUE.equals(viewVo.getSystem()));
		argMap.put("isTodoPage", false);
		generateQuery(user, params, whereClause, connection, objectiveQuery, argMap, viewVo);

		// Check user permission
		buildPermissionWhereClause(connection, user, vpf, whereClause, params, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
				"o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		Map<String, Object> result = new HashMap<>();
		// The keys "whereClause" and "params" are read back by getStatsQuery with unchecked casts,
		// so their names and types must stay in step.
		result.put("whereClause", whereClause);
		result.put("params", params);
		return result;
	}

	@SuppressWarnings("unchecked")
	private <K> String getStatsQuery(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection, JdbcQuery query, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
		Map<String, Object> result = buildStatsWhereClause(viewVo, user, vpf, connection, query, c, argMap);
		StringBuilder whereClause = (StringBuilder) result.get("whereClause");
		List<Object> params = (List<Object>) result.get("params");

		// The where clause must be set before getSql, which builds the SQL from the query's
		// current state.
		query.where(whereClause.toString(), params.toArray());

		// get sql, param
		String sql = query.getSql(c);
		sql = getSql(viewVo, vpf, sql);
		return sql;
	}

}
