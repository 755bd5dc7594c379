package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;

	/**
	 * Appends " AND (r1 OR r2 ...)" to whereClause, where each r is one way the logged-in user may
	 * see an objective, and then an optional NOT IN on types. Each "?" is added to params at the
	 * same moment its text is appended, so params stays in placeholder order; reordering the
	 * blocks means moving both together. A null filter adds nothing and leaves params untouched.
	 */
	private void buildPermissionWhereClause(Connection connection, final User loggedInUser, ViewPermFilter vpFilter,
			StringBuilder whereClause, List<Object> params, boolean unitsEnabled, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		if (vpFilter == null) {
			return;
		}
		List<String> restrictions = new ArrayList<String>();

		if (CollectionUtils.isNotEmpty(vpFilter.getAnyTypes())) {

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getAnyTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getAnyTypes());
			restrictions.add(conditions.toString());

		}

		if (CollectionUtils.isNotEmpty(vpFilter.getOwnerTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" = ")
					.append("?");
			params.add(loggedInUser.getId());
			conditions.append(" AND ");
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getOwnerTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getOwnerTypes());
			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getCreatorTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append(alias).append(".").append("created_by".toUpperCase()).append(" = ")
					.append("?");
			params.add(loggedInUser.getAccountId());
			conditions.append(" AND ");
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getCreatorTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getCreatorTypes());
			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		// The share clause is added here, so its params sit after the owner and creator params and
		// before the team-member ones, matching where its text falls in the OR list.
		buildPermissionShareClause(connection, loggedInUser, vpFilter, params, unitsEnabled, restrictions, alias,
				userPlaceHolder, teamPlaceHolder);

		if (vpFilter.isHasTeamMember()) {

			// The subquery text is inlined and its own "?" is bound again through params, because
			// only params is applied to the outer statement.
			JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			subQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "perut");
			subQ.where("perut." + "user_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
			String subSql = subQ.getSql(UserTeamEntity.class);
			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());

		}

		if (vpFilter.isHasTeamLead()) {

			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(TeamEntity.class).alias(TeamEntity.class, "pert");
			subQ.where("pert." + "lead_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
			String subSql = subQ.getSql(TeamEntity.class);
			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());

		}

		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectTeams())) {

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getIndirectTeams(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getIndirectTeams());

			restrictions.add(conditions.toString());

		}

		if (vpFilter.isHasManager()) {

			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
			subQ.where("peru." + "manager_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
			String subSql = subQ.getSql(UserEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());
			conditions.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			conditions.append(")");

			restrictions.add(conditions.toString());

		}

		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectReporters())) {

			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getIndirectReporters(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getIndirectReporters());
			conditions.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			conditions.append(")");

			restrictions.add(conditions.toString());

		}

		// With no restriction collected, no OR group is added, so only the NOT IN below (if any)
		// limits visibility.
		if (!restrictions.isEmpty()) {
			whereClause.append(" AND ").append("(");
			whereClause.append(String.join(" OR ", restrictions));
			whereClause.append(")");
		}

		// Appended after the OR group, so excluded types are hidden even when a restriction above
		// would match them.
		if (CollectionUtils.isNotEmpty(vpFilter.getNotVisibleTypes())) {
			whereClause.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" NOT IN (").append(String
							.join(", ", Iterables.transform(vpFilter.getNotVisibleTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getNotVisibleTypes());
		}

	}

	/**
	 * Adds one restriction: (SHARED_WITH = 1, or the unit share, or an explicit user share, or a
	 * team share) AND type IN sharedTypes. Nothing is added when sharedTypes is empty.
	 */
	private void buildPermissionShareClause(Connection connection, final User loggedInUser, ViewPermFilter vpf,
			List<Object> params, boolean unitsEnabled, List<String> restrictions, String alias,
			String userPlaceHolder, String teamPlaceHolder) throws SQLException {
		if (CollectionUtils.isEmpty(vpf.getSharedTypes())) {
			return;
		}

		StringBuilder conditions = new StringBuilder();
		conditions.append("((");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(1);

		if (unitsEnabled) {
			sharedWithUnitCondition(conditions, loggedInUser, params, alias);
		}

		// The user and team subqueries are not inlined. The clause holds userPlaceHolder and
		// teamPlaceHolder, and the subquery SQL is stored on the filter. The caller must swap each
		// placeholder for its stored SQL before running the statement, because the user id and
		// team id params are already in params at the placeholder's position.
		JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		StringBuilder userWhere = new StringBuilder();
		userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		userWhere.append(alias).append(".").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");
		userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ?");
		// Binds the "?" in the user subquery; it stays here so the order matches where
		// userPlaceHolder sits in the clause.
		params.add(loggedInUser.getId());

		userSubQuery.from(ObjectiveUserSharingEntity.class)
				.alias(ObjectiveUserSharingEntity.class, "ous")
				.where(userWhere.toString(), new Object[]{loggedInUser.getId()});

		vpf.setPermUserSubQuery(userSubQuery.getSql(ObjectiveUserSharingEntity.class));
		conditions.append(" OR ");
		conditions.append(" EXISTS (").append(userPlaceHolder).append(")");

		// Only active teams count. If the user has no active team, no team placeholder is written
		// and no team SQL is stored on the filter.
		if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			List<Long> teamIds = loggedInUser.getTeams().stream().filter(t -> Boolean.TRUE.equals(t.getIsActive())).map(Team::getId)
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(teamIds)) {

				JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
				StringBuilder teamWhere = new StringBuilder();
				teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
				teamWhere.append(alias).append(".").append(teamSubQuery.processId("id".toUpperCase()));
				teamWhere.append(" AND ");
				teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ( ");
				teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
				params.addAll(teamIds);

				teamSubQuery.from(ObjectiveTeamSharingEntity.class)
						.alias(ObjectiveTeamSharingEntity.class, "ots")
						.where(teamWhere.toString(), teamIds.toArray());

				vpf.setPermTeamSubQuery(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class));
				conditions.append(" OR ");
				conditions.append(" EXISTS (").append(teamPlaceHolder).append(")");
			}
		}
		// Closes the inner OR group, so the type list limits every share route, including
		// SHARED_WITH = 1.
		conditions.append(")").append(" AND ");
		conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
				.append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?"))))
				.append(")");
		params.addAll(vpf.getSharedTypes());
		conditions.append(")");
		restrictions.add(conditions.toString());
	}

	/**
	 * Appends " OR (SHARED_WITH = 4 AND (unit test))". The unit test is UNIT_ID IN (the units of
	 * active teams), UNIT_ID IS NULL, or both joined by OR.
	 */
	private void sharedWithUnitCondition(StringBuilder conditions, final User loggedInUser, List<Object> params,
			String alias) {
		conditions.append(" OR (");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(4);

		conditions.append(" AND (");

		// Units of the logged in user's active teams that have a unit
		List<Long> units = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream()
				.filter(t -> (t.getUnit() != null) && t.getUnit().getId() != null && Boolean.TRUE.equals(t.getIsActive())).map(Team::getUnit)
				.map(Unit::getId).collect(Collectors.toList());

		// True when no active team of the logged in user has a unit
		boolean untitledUnit = CollectionUtils.isEmpty(units);

		// For example, with active team A in unit 7 and active team B with no unit, this gives
		// "UNIT_ID IN ( ? ) OR UNIT_ID IS NULL " with param 7. With only team A, it gives just the
		// IN part. With no active team in a unit, it gives just IS NULL.
		if (!untitledUnit) {
			if (!units.isEmpty()) {
				conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IN ( ");
				conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
				params.addAll(units);
			}
			// any team that is inactive or has no unit
			untitledUnit = loggedInUser.getTeams().stream()
					.anyMatch(t -> !t.getIsActive() || t.getUnit() == null);
			if (untitledUnit) {
				conditions.append(" OR ");
			}
		}
		if (untitledUnit) {
			// Objectives shared with units are also visible when they have no unit
			conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
		}
		conditions.append("))");
	}

	/**
	 * The map is keyed by label id, not objective id. Each matching objective with a non-null team
	 * gets its own LabelVo of type TEAM_LABEL on that team.
	 */
	private void setTeamTypes(Connection connection, Map<Long, List<Objective>> teamTypeObjectives) {
		if (teamTypeObjectives.isEmpty()) {
			return;
		}
		try {
			StringBuilder where = new StringBuilder("ID IN (");
			where.append(String.join(", ", Iterables.transform(teamTypeObjectives.keySet(), Functions.constant("?"))));
			where.append(")");

			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME, LEVEL_INITIALS", false);
			q.from(LabelEntity.class);
			q.where(where.toString(), teamTypeObjectives.keySet().toArray());
			String labelSql = q.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query: " + labelSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query params: "
					+ Arrays.toString(teamTypeObjectives.keySet().toArray()));
			try (PreparedStatement stmtOt = connection.prepareStatement(labelSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery()) {
					while (rsOt.next()) {
						// The id is read as an int and widened, so it autoboxes to Long and
						// matches the map keys.
						long id = rsOt.getInt(1);
						String name = rsOt.getString(2);
						String levelInitials = rsOt.getString(3);
						if (teamTypeObjectives.containsKey(id)) {
							for (Objective obj : teamTypeObjectives.get(id)) {
								if (obj.getTeam() != null) {
									Label label = new LabelVo(id, name);
									label.setType(Label.TEAM_LABEL);
									label.setLevelInitials(levelInitials);
									obj.getTeam().setLabel(label);
								}
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Error while setting team labels", e);
		}

	}

	/**
	 * Adds each label to its objective using one query over all ids, with one row per
	 * objective–label pair. The values are cast to ObjectiveVo, so every entry must be one.
	 */
	private void setLabels(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		// fetch list of objective ids
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

		// label fields
		List<String> lblFields = new ArrayList<String>();
		lblFields.add("l." + "id".toUpperCase());
		lblFields.add("l." + "name".toUpperCase());
		lblFields.add("ol." + "objective_id".toUpperCase());
		String labelFieldsStr = StringUtils.join(lblFields, ",");

		List<Object> params = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);
			labelQuery.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol")
					.join(ObjectiveLabelEntity.class,
							"ol." + "label_id".toUpperCase() + " = l."
									+ "id".toUpperCase());
			String idCommaList = String.join(", ",
					Iterables.transform(objIds, com.google.common.base.Functions.constant("?")));
			whereClause.append("ol." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			labelQuery.where(whereClause.toString(), params.toArray());
			String labelQuerySql = labelQuery.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query: " + labelQuerySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setLabels sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				labelQuery.setParameters(stmtLabels);
				try (ResultSet rsLabels = stmtLabels.executeQuery()) {
					while (rsLabels.next()) {
						long labelId = rsLabels.getLong(1);
						String labelName = rsLabels.getString(2);
						long objId = rsLabels.getLong(3);
						// A row whose objective id is not in the map is skipped.
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							LabelVo l = new LabelVo(labelId, labelName);
							obj.addLabel(l);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setLabels", e);
		}

	}

	/**
	 * Adds the users each objective is explicitly shared with, using one query that joins the
	 * user-sharing rows to users. The values must be ObjectiveVo.
	 */
	private void setSharedUsers(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		// fetch list of objective ids
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

		// user fields
		List<String> uFields = new ArrayList<String>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		uFields.add("ou." + "objective_id".toUpperCase());
		String uFieldsStr = StringUtils.join(uFields, ",");

		List<Object> params = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
			query.alias(UserEntity.class, "u").alias(ObjectiveUserSharingEntity.class, "ou")
					.join(ObjectiveUserSharingEntity.class,
							"ou." + "user_id".toUpperCase() + " = u."
									+ "id".toUpperCase());
			String idCommaList = String.join(", ",
					Iterables.transform(objIds, com.google.common.base.Functions.constant("?")));
			whereClause.append("ou." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			query.where(whereClause.toString(), params.toArray());
			String querySql = query.getSql(UserEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedUsers sql query: " + querySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setSharedUsers sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtUsers);
				try (ResultSet rsUsers = stmtUsers.executeQuery()) {
					while (rsUsers.next()) {
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						// getInt returns 0 for a SQL NULL, so a null status comes through as 0.
						Integer sharedUserStatus = rsUsers.getInt(4);
						long objId = rsUsers.getLong(5);
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							// The user key is passed in two constructor positions, and the other
							// fields this query does not read are left null.
							UserVo userVo = new UserVo(Long.valueOf(userId), null, userKey, userKey, null, dispName);
							userVo.setStatus(sharedUserStatus);
							obj.addSharedUser(userVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedUsers", e);
		}

	}
}
