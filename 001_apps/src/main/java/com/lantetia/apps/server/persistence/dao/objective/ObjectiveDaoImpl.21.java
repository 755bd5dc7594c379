package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.jira.customfields.OkrAttributeCFType;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Data access for objectives and the OKR pie-chart statistics built over them.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	private final CustomFieldManager customFieldManager;
	private final Cache<Long, List<Objective>> issueObjCache;
	private final Cache<String, Set<Long>> linkedIssuesCache;

	public void moveAllToUnit(Long companyId, Long unitId) {
		UnitEntity unit = ao.get(UnitEntity.class, unitId);

		if (unit == null) {
			return;
		}

		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" IS NULL ");

		Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), false);

		// companyId is not used here, so objectives without a unit are moved regardless of
		// company. Nothing happens if unitId names no unit.
		int total = ao.count(ObjectiveEntity.class, q);
		// The query has no offset. Each saved row gets a unit, so it no longer matches "UNIT_ID IS
		// NULL", and the next find returns the next 250. The loop ends only when the count reaches
		// zero.
		while (total > 0) {
			ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
			if (objectives != null && objectives.length > 0) {
				for (ObjectiveEntity obj : objectives) {
					obj.setUnit(unit);
					obj.save();
				}
			}
			total = ao.count(ObjectiveEntity.class, q);
		}
	}

	private void clearUnitVisibilityData() {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("shared_with".toUpperCase()).append(" = ?");

		Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), false, SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId());

		// Same batching as moveAllToUnit. Switching visibility to ALL_USERS drops a row out of the
		// SHARED_WITH filter, so there is no offset and the loop re-counts.
		int total = ao.count(ObjectiveEntity.class, q);
		ObjectiveConverterConfig config = new ObjectiveConverterConfig();
		while (total > 0) {
			ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
			if (objectives != null && objectives.length > 0) {
				for (ObjectiveEntity obj : objectives) {
					// The old state must be converted before the visibility change and save, or
					// the history entry would show no difference.
					Objective oldState = ObjectiveConverter.toObjectiveImpl(obj, config);
					obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
					obj.save();
					Objective updatedObj = ObjectiveConverter.toObjectiveImpl(obj, config);
					updatedObj.setOldState(oldState);
					createObjectiveHistory(updatedObj, HistoryAction.UPDATED);
				}
			}
			total = ao.count(ObjectiveEntity.class, q);
		}
	}

	/**
	 * Returns true if any non-deleted objective belongs to the team or to any non-deleted
	 * descendant team.
	 */
	public boolean teamObjExistsForTeamHierarchy(Long companyId, Long teamId) {

		StringBuilder qPrefix = new StringBuilder();
		qPrefix.append("is_deleted".toUpperCase()).append(" = ?");
		qPrefix.append(" AND ").append("team_id".toUpperCase());

		Query query = Query.select().where(new StringBuilder(qPrefix).append(" = ?").toString(), false, teamId);
		int count = ao.count(ObjectiveEntity.class, query);
		if (count > 0)
			return true;

		// Walk down the team hierarchy level by level
		List<Long> teamIds = Arrays.asList(teamId);
		// Breadth-first walk, one query per level. For example, team 1 with children 2 and 3
		// checks 1, then IN (2, 3), then their children, and stops at the first empty level.
		do {
			teamIds = findChildren(teamIds);
			if (!teamIds.isEmpty()) {
				List<Object> params = new ArrayList<>();
				params.add(false);
				StringBuilder qStr = new StringBuilder(qPrefix);
				// One "?" per id, so for ids [2, 3] this yields "IN ( ?, ?)" with params [false,
				// 2, 3]. The false fills the IS_DELETED placeholder in qPrefix.
				qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
				params.addAll(teamIds);

				// The same Query object is reused, and where() replaces the previous condition for
				// this level.
				query.where(qStr.toString(), params.toArray());
				count = ao.count(ObjectiveEntity.class, query);
				if (count > 0)
					return true;
			}
		} while (!teamIds.isEmpty());

		return false;
	}

	/**
	 * Returns the ids of the non-deleted direct children of all given teams together. Returns an
	 * empty list when none have children, which ends the caller's loop.
	 */
	private List<Long> findChildren(List<Long> teamIds) {
		List<Long> result = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		StringBuilder qStr = new StringBuilder("parent_id".toUpperCase());
		qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
		params.addAll(teamIds);
		qStr.append(" AND ").append("deleted".toUpperCase()).append(" = ?");
		params.add(false);
		Query query = Query.select("id".toUpperCase()).where(qStr.toString(), params.toArray());
		ao.stream(TeamEntity.class, query, team -> result.add(team.getID()));
		return result;
	}

	@Override
	public List<Objective> findForIssueCustomFields(Long companyId, Long issueId) {
		// Checking the cached set of linked issue ids first means issueObjCache is only consulted
		// for issues that have objectives. Any other issue gets an empty list.
		Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
		if (linkedIssues.contains(issueId)) {
			return issueObjCache.get(issueId);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public void primeIssueObjectivesCache() {
		List<com.atlassian.jira.issue.fields.CustomField> customFields = customFieldManager.getCustomFieldObjects();
		boolean okrCustomAttrConfigured = false;
		if (customFields != null && !customFields.isEmpty()) {
			for (com.atlassian.jira.issue.fields.CustomField cf : customFields) {
				if (((Object) cf.getCustomFieldType()).getClass().isAssignableFrom(OkrAttributeCFType.class)) {
					okrCustomAttrConfigured = true;
				}
			}
		}
		if (okrCustomAttrConfigured) {
			Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
			for (Long issueId : linkedIssues) {
				issueObjCache.get(issueId);
			}
		}
	}

	@Override
	public Map<String, Integer> getPieChartData(Long companyId, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, OkrPieChartAttributesEnum attribute) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		// LinkedHashMap keeps the buckets in the order they are queried, for example Overdue, then
		// 7 days, then 15 days.
		final Map<String, Integer> stats = new LinkedHashMap<>();
		// Users without view permission get an empty map, and no transaction is started.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(user))) {
			return stats;
		}
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		return executor.execute(connection -> {
			try {
				if (OkrPieChartAttributesEnum.DUE_DATE.equals(attribute)) {
					// Separate processing for pie chart due date statistics.
					getDueDatePieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else if (OkrPieChartAttributesEnum.PROGRESS.equals(attribute)) {
					// Separate processing for pie chart progress statistics.
					getProgressPieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
					// Separate processing for labels pie chart statistics.
					getLabelsPieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else {
					final String fieldStr = getPieChartSelectClause(connection, attribute, null);
					JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);

					Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);

					String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, argMap);
					sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
					readPieChartData(connection, query, sql, attribute, stats);
				}

			} catch (SQLException e) {
				// On a SQL error the buckets filled so far are still returned.
				logger.error(" Error in getPieChartData ", e);
			}
			return stats;
		});
	}

	private Class<? extends RawEntity<Long>> getPieChartQueryClass(JdbcQuery query, OkrPieChartAttributesEnum attribute) {
		Class<? extends RawEntity<Long>> c = ObjectiveEntity.class;

		query.alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
				.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");

		if (OkrPieChartAttributesEnum.KR_TYPE.equals(attribute)) {
			c = KeyResultEntity.class;
			StringBuilder on = new StringBuilder();
			on.append("kr").append(".").append("objective_id".toUpperCase());
			on.append(" = ");
			on.append("o").append(".").append("id".toUpperCase());

			query.alias(KeyResultEntity.class, "kr");
			query.join(ObjectiveEntity.class, on.toString());
		} else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
			c = LabelEntity.class;
			StringBuilder on = new StringBuilder();
			on.append("l").append(".").append("id".toUpperCase());
			on.append(" = ");
			on.append("ol").append(".").append("label_id".toUpperCase());

			query.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol");
			query.join(ObjectiveLabelEntity.class, on.toString());

			on = new StringBuilder();
			on.append("ol").append(".").append("objective_id".toUpperCase());
			on.append(" = ");
			on.append("o").append(".").append("id".toUpperCase());

			query.join(ObjectiveEntity.class, on.toString());
		}

		return c;
	}

	private void getDueDatePieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", OkrPieChartAttributesEnum.DUE_DATE);
		// Falls back to the server default time zone when the user has none set.
		TimeZone tz = Optional.ofNullable(user.getTimeZone()).map(TimeZone::getTimeZone).orElse(TimeZone.getDefault());
		LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
		// Today's date in the user's zone, taken as midnight in the system zone. This is the
		// boundary for all three buckets.
		Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());

		argMap.put("selectVal", "Overdue");
		argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" < ? "));
		argMap.put("params", Arrays.asList(currentDate));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		// cal starts at today and moves forward. For example, with today as the 10th, the 7-day
		// bucket is 10th to 17th and the 15-day bucket is 10th to 24th.
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(currentDate);
		cal.add(Calendar.DATE, 7);

		argMap.put("selectVal", "Due in 7 days");
		argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" BETWEEN ? AND ? "));
		argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		// A second +7 gives today+14. The range still starts at today, so this bucket includes
		// everything in the 7-day bucket.
		cal.add(Calendar.DATE, 7);

		argMap.put("selectVal", "Due in 15 days");
		// whereClause is kept from the 7-day bucket; only the end date changes.
		argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	/**
	 * Counts objectives for one named bucket. argMap carries "attribute", "selectVal" (the bucket
	 * label), "whereClause" (extra condition) and "params" (its values, in order).
	 */
	private void getPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Boolean> settingMap,
			Map<String, Object> argMap, Map<String, Integer> stats) throws SQLException {
		OkrPieChartAttributesEnum attribute = (OkrPieChartAttributesEnum) argMap.get("attribute");
		String fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
		// "PLACEHOLDER" stands in as a select column so the query can be built. Its generated name
		// is swapped for the real select expression after the SQL is produced.
		JdbcQuery query = new JdbcQuery(connection, ao, "PLACEHOLDER", false);

		query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
				.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
		// For labels, rows are read with the DUE_DATE layout: label in column 1 and count in
		// column 2.
		if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
			attribute = OkrPieChartAttributesEnum.DUE_DATE;
			fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
			query.alias(ObjectiveLabelEntity.class, "ol");
			// A LEFT join keeps objectives that have no label, with a null LABEL_ID, which the
			// "NA" bucket relies on.
			query.join(ObjectiveLabelEntity.class,
					new StringBuilder("o.").append("id".toUpperCase()).append(" = ")
							.append("ol.").append("objective_id".toUpperCase()).toString(),
					"LEFT");
		}

		Map<String, Object> queryData = buildStatsWhereClause(viewVo, user, vpf, connection, query, ObjectiveEntity.class, settingMap);
		StringBuilder whereClause = (StringBuilder) queryData.get("whereClause");
		List<Object> params = (List<Object>) queryData.get("params");
		// The bucket's params are appended after the base params, matching the order of the "?"
		// placeholders in the combined clause.
		whereClause.append(" AND ").append((StringBuilder) argMap.get("whereClause"));
		params.addAll((List) argMap.get("params"));

		query.where(whereClause.toString(), params.toArray());
		String sql = query.getSql(ObjectiveEntity.class);
		sql = getSql(viewVo, vpf, sql);
		// Swap the placeholder column for the computed select expression
		sql = sql.replaceFirst("o." + query.processId("PLACEHOLDER"), fieldStr);

		readPieChartData(connection, query, sql, attribute, stats);
	}

	private void getProgressPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", OkrPieChartAttributesEnum.PROGRESS);

		// The bounds are inclusive: 0-25, 26-50 and 51-75 via BETWEEN. The last bucket takes
		// anything above 75.
		argMap.put("selectVal", "0-25");
		argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" BETWEEN ? AND ? "));
		argMap.put("params", Arrays.asList(0, 25));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "26-50");
		argMap.put("params", Arrays.asList(26, 50));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "51-75");
		argMap.put("params", Arrays.asList(51, 75));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "76 and above");
		// The whereClause is replaced only here. The earlier buckets share the BETWEEN clause and
		// change only their params.
		argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" > ? "));
		argMap.put("params", Arrays.asList(75));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	private void getLabelsPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.LABELS;
		final String fieldStr = getPieChartSelectClause(connection, attribute, null);
		JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);

		Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);

		String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, settingMap);
		sql += " GROUP BY " + getPieChartGroupClause(query, attribute);

		// First, one row per label with its count. Then a separate pass adds objectives with no
		// label under "NA".
		readPieChartData(connection, query, sql, attribute, stats);

		// Objectives without any label
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", attribute);
		argMap.put("selectVal", "NA");
		argMap.put("whereClause", new StringBuilder("ol.").append("label_id".toUpperCase()).append(" IS NULL "));
		argMap.put("params", Collections.emptyList());
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	private void readPieChartData(Connection connection, JdbcQuery objectiveQuery, String sql, OkrPieChartAttributesEnum attribute,
			Map<String, Integer> stats) throws SQLException {
		// Parameters and statement properties must be applied before executeQuery, and result-set
		// properties before reading rows.
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);

			objectiveQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {

				objectiveQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					populatePieChartData(rs, attribute, stats);
				}
			}
		}
	}

	/**
	 * Column positions depend on the select clause for each attribute. Rows that repeat a label
	 * overwrite the earlier count.
	 */
	private void populatePieChartData(ResultSet rs, OkrPieChartAttributesEnum attribute, Map<String, Integer> stats) throws SQLException {
		switch (attribute) {
			case STATUS:
			case KR_TYPE:
				// Status and KR type come back as numeric ids, which are stored as their string
				// form.
				String label = String.valueOf(rs.getLong(1));
				int count = rs.getInt(2);
				stats.put(label, count);
				break;
			case OWNER:
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case TEAM:
				label = rs.getString(2);
				// Objectives with no team are grouped under "NA".
				if (rs.wasNull()) {
					label = "NA";
				}
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case DUE_DATE:
			case PROGRESS:
				label = rs.getString(1);
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case CONF_SCORE:
				label = String.valueOf(rs.getInt(1));
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case CONF_STATUS:
				label = String.valueOf(rs.getInt(1));
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case LABELS:
				// Column 1 holds the id and column 2 the display name used as the label.
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case OBJ_CYCLE:
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
		}
	}
}
