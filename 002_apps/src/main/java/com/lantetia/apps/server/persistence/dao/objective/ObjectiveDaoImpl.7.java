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
import java.util.Set;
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
	 * Every "?" appended to whereClause must have its value added to params at the same moment and
	 * in the same order, because the list is bound positionally. Each OR branch and the trailing
	 * NOT IN append their values in the order their placeholders appear.
	 */
	private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpFilter,
			StringBuilder whereClause, List<Object> params, boolean unitsEnabled, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		// With no filter, nothing is appended and params is left unchanged.
		if (vpFilter == null) {
			return;
		}

		List<String> restrictions = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(vpFilter.getAnyTypes())) {
			StringBuilder conditions = new StringBuilder();
			// objective_type IN any types
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getAnyTypes(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getAnyTypes());
			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getOwnerTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			// owner_id = loggedinuser.id and objective_type IN ( owner  types
			// )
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
			// created_by = loggedinuser.accountId and objective_type IN (
			// creator types )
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

		// objectives of shared types that are shared with everyone, the
		// user's unit, the user or one of the user's teams
		buildPermissionShareClause(connection, loggedInUser, vpFilter, params, unitsEnabled, restrictions, alias,
				userPlaceHolder, teamPlaceHolder);

		if (vpFilter.isHasTeamMember()) {
			// TeamMember=loggedInUser.id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			subQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "perut");
			subQ.where("perut." + "user_id".toUpperCase() + " = ?",
					new Object[] { loggedInUser.getId() });
			String subSql = subQ.getSql(UserTeamEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			// The team subquery's SQL is inlined, so its own "?" is bound from this outer params
			// list. The user id has to be added here, right after the branches before it.
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());
		}

		if (vpFilter.isHasTeamLead()) {
			// teamLead = loggedInUser.Id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(TeamEntity.class).alias(TeamEntity.class, "pert");
			subQ.where("pert." + "lead_id".toUpperCase() + " = ?", new Object[] { loggedInUser.getId() });
			String subSql = subQ.getSql(TeamEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectTeams())) {
			StringBuilder conditions = new StringBuilder();
			// team_id IN indirect teams
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getIndirectTeams(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getIndirectTeams());

			restrictions.add(conditions.toString());
		}

		// This grants the objectives of the user's direct reports, and only those of type
		// OBJECTIVE_USER. The subquery's manager id is bound right after any indirect team ids.
		if (vpFilter.isHasManager()) {
			// manager =loggedInUser.Id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
			subQ.where("peru." + "manager_id".toUpperCase() + " = ?",
					new Object[] { loggedInUser.getId() });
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

		// Indirect reporters are matched only for OBJECTIVE_USER objectives. Their ids come before
		// the type value in params.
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

		// The permission branches are ORed together, so any one of them grants visibility. With no
		// branch at all, no restriction group is added, and the query is limited only by NOT IN
		// below. The leading " AND " assumes the caller's clause already has a condition.
		if (!restrictions.isEmpty()) {
			whereClause.append(" AND ").append("(");
			whereClause.append(String.join(" OR ", restrictions));
			whereClause.append(")");
		}

		// Hidden types are ANDed after the OR group, so they override every grant above. Their
		// values follow all branch values in params.
		if (CollectionUtils.isNotEmpty(vpFilter.getNotVisibleTypes())) {
			// objective_type NOT in notVisibleTypes
			whereClause.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" NOT IN (")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getNotVisibleTypes(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getNotVisibleTypes());
		}
	}

	/**
	 * Adds one restriction: the objective is shared with value 1, or via unit, user or active
	 * team, and its type is one of the shared types. Nothing is added when there are no shared
	 * types.
	 */
	private void buildPermissionShareClause(Connection connection, User loggedInUser, ViewPermFilter vpf,
			List<Object> params, boolean unitsEnabled, List<String> restrictions, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		if (CollectionUtils.isEmpty(vpf.getSharedTypes())) {
			return;
		}

		StringBuilder conditions = new StringBuilder();
		conditions.append("((");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		// The value 1 is bound for the shared_with placeholder just above. The unit branch that
		// may follow must add its values after it.
		params.add(Integer.valueOf(1));

		if (unitsEnabled) {
			sharedWithUnitCondition(conditions, loggedInUser, params, alias);
		}

		// user sharing rows where
		// objective_id = objective.id && user_id = :userId

		JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		StringBuilder userWhere = new StringBuilder();
		userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		userWhere.append(alias).append(".").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");

		userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ?");
		params.add(loggedInUser.getId());

		userSubQuery.from(ObjectiveUserSharingEntity.class)
				.alias(ObjectiveUserSharingEntity.class, "ous")
				.where(userWhere.toString(), new Object[] { loggedInUser.getId() });

		// The subquery SQL is kept on the filter, and only userPlaceHolder goes into the
		// condition. The user id was already added to params at this point, so its "?" must end up
		// exactly where the placeholder sits.
		vpf.setPermUserSubQuery(userSubQuery.getSql(ObjectiveUserSharingEntity.class));

		conditions.append(" OR ");
		conditions.append(" EXISTS (").append(userPlaceHolder).append(")");

		// Only active teams count. If none are active, neither the team EXISTS nor its ids are
		// added, so the user branch alone remains.
		if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			List<Long> teamIds = loggedInUser.getTeams().stream().filter(t -> Boolean.TRUE.equals(t.getIsActive()))
					.map(Team::getId).collect(Collectors.toList());

			// team sharing rows where
			// objective_id = objective.id && (team_id IN (teamIds))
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

				// The team subquery follows the same rule as the user one: its ids are already in
				// params. It may only be put where teamPlaceHolder stands, after the user
				// placeholder.
				vpf.setPermTeamSubQuery(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class));

				conditions.append(" OR ");
				conditions.append(" EXISTS (").append(teamPlaceHolder).append(")");
			}
		}

		conditions.append(")").append(" AND ");

		conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
				.append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?"))))
				.append(")");

		params.addAll(vpf.getSharedTypes());

		conditions.append(")");

		restrictions.add(conditions.toString());
	}

	/**
	 * Appends "OR (shared_with = 4 AND (...))". Example: teams A (active, unit 7) and B (inactive)
	 * give "UNIT_ID IN (?) OR UNIT_ID IS NULL" with params [4, 7]. With no active team that has a
	 * unit, only "UNIT_ID IS NULL" is written.
	 */
	private void sharedWithUnitCondition(StringBuilder conditions, User loggedInUser, List<Object> params,
			String alias) {
		conditions.append(" OR (");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(Integer.valueOf(4));

		conditions.append(" AND (");

		List<Long> units = (List) ((Set) Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()))
				.stream()
				.filter(t -> t.getUnit() != null && t.getUnit().getId() != null
						&& Boolean.TRUE.equals(t.getIsActive()))
				.map(Team::getUnit).map(Unit::getId).collect(Collectors.toList());

		boolean untitledUnit = CollectionUtils.isEmpty(units);

		if (!untitledUnit) {
			if (!units.isEmpty()) {
				conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IN ( ");
				conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");

				params.addAll(units);
			}

			// A user with any inactive team, or a team without a unit, also sees unit shares that
			// have no unit. This check runs over all teams, not just the filtered ones.
			untitledUnit = loggedInUser.getTeams().stream()
					.anyMatch(t -> !t.getIsActive() || t.getUnit() == null);

			if (untitledUnit) {
				conditions.append(" OR ");
			}
		}

		if (untitledUnit) {
			conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
		}

		conditions.append("))");
	}

	/**
	 * The map keys are label ids, not objective ids. Each objective in a key's list gets the team
	 * label of that key. An empty map returns early so that no empty "IN ()" is built.
	 */
	private void setTeamTypes(Connection connection, Map<Long, List<Objective>> teamTypeObjectives) {
		if (teamTypeObjectives.isEmpty()) {
			return;
		}

		try {
			StringBuilder where = new StringBuilder("ID IN (");
			where.append(
					String.join(", ", Iterables.transform(teamTypeObjectives.keySet(), Functions.constant("?"))));
			where.append(")");
			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME, LEVEL_INITIALS", false);
			q.from(LabelEntity.class);
			q.where(where.toString(), teamTypeObjectives.keySet().toArray());

			String labelSql = q.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query: " + labelSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query params: "
					+ Arrays.toString(teamTypeObjectives.keySet().toArray()));

			try (PreparedStatement stmtOt = connection.prepareStatement(labelSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery();) {
					while (rsOt.next()) {
						// The id is read as int and widened to long, so the containsKey lookup
						// boxes it to a Long that matches the map keys.
						long id = rsOt.getInt(1);
						String name = rsOt.getString(2);
						String levelInitials = rsOt.getString(3);

						if (teamTypeObjectives.containsKey(id)) {
							for (Objective obj : teamTypeObjectives.get(id)) {
								// Objectives without a team are skipped even when their label row
								// is found.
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
			// SQL errors are logged and swallowed. The objectives keep whatever team label they
			// had, and the caller is not told.
			logger.error("Error while setting team labels", e);
		}
	}

	/**
	 * Adds every label linked to the given objectives, one row per label link. The map values must
	 * be ObjectiveVo instances because of the cast below. An empty map returns early.
	 */
	private void setLabels(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		List<Long> objIds = objMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		List<String> lblFields = new ArrayList<>();
		lblFields.add("l." + "id".toUpperCase());
		lblFields.add("l." + "name".toUpperCase());
		lblFields.add("ol." + "objective_id".toUpperCase());
		String labelFieldsStr = StringUtils.join(lblFields, ",");

		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);
			labelQuery
					.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol").join(
							ObjectiveLabelEntity.class, "ol." + "label_id".toUpperCase() + " = l."
									+ "id".toUpperCase());

			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ol." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);
			labelQuery.where(whereClause.toString(), params.toArray());

			String labelQuerySql = labelQuery.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query: " + labelQuerySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query params: "
					+ Arrays.toString(params.toArray()));

			try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			) {
				labelQuery.setParameters(stmtLabels);
				try (ResultSet rsLabels = stmtLabels.executeQuery();) {
					while (rsLabels.next()) {
						long labelId = rsLabels.getLong(1);
						String labelName = rsLabels.getString(2);
						long objId = rsLabels.getLong(3);

						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						// Rows for objectives not in the map are ignored.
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
	 * Adds the users that each objective is shared with, one row per sharing link. Like setLabels,
	 * it needs ObjectiveVo values and returns early on an empty map.
	 */
	private void setSharedUsers(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		List<Long> objIds = objMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		List<String> uFields = new ArrayList<>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		uFields.add("ou." + "objective_id".toUpperCase());
		String uFieldsStr = StringUtils.join(uFields, ",");

		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
			query.alias(UserEntity.class, "u").alias(ObjectiveUserSharingEntity.class, "ou").join(
					ObjectiveUserSharingEntity.class, "ou." + "user_id".toUpperCase() + " = u."
							+ "id".toUpperCase());

			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ou." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			query.where(whereClause.toString(), params.toArray());

			String querySql = query.getSql(UserEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedUsers sql query: " + querySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setSharedUsers sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			) {
				query.setParameters(stmtUsers);

				try (ResultSet rsUsers = stmtUsers.executeQuery();) {
					while (rsUsers.next()) {
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						// getInt gives 0 for a SQL NULL status, so a missing status shows up as 0,
						// not null.
						Integer sharedUserStatus = rsUsers.getInt(4);
						long objId = rsUsers.getLong(5);
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							UserVo userVo = new UserVo(userId, null, userKey, userKey, null, dispName);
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
