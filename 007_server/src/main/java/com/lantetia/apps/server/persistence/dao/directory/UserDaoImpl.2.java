package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.server.converter.RoleConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

	private final ActiveObjects ao;

	private final AuthenticationContext authContext;

	private final HistoryRevisionDao<HistoryRevision> historyRevDao;

	private final ConditionsCache conditionsCache;

	private String buildUnitSubQuery(Connection connection, List<Long> units) throws SQLException {
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();
		String fields = new StringBuilder("d.").append("id".toUpperCase()).toString();
		JdbcQuery usersQuery = new JdbcQuery(connection, ao, fields, false);
		usersQuery.from(UserEntity.class).alias(UserEntity.class, "d");
		StringBuilder on = new StringBuilder();
		on.append("d.").append("id".toUpperCase());
		on.append(" = ");
		on.append("ut.").append("user_id".toUpperCase());
		// The LEFT join keeps users without any team row so the IS NULL branch below can match
		// them; the inner join to the team table follows on the team id.
		usersQuery.join(UserTeamEntity.class, on.toString(), "LEFT").alias(UserTeamEntity.class, "ut");
		on = new StringBuilder();
		on.append("ut.").append("team_id".toUpperCase());
		on.append(" = ");
		on.append("t.").append("id".toUpperCase());
		usersQuery.join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");

		// A non-empty list matches users whose teams belong to one of the given units, with one
		// "?" placeholder per id, so three units give "IN ( ?, ?, ?)" and the ids bound in the
		// same order.
		if (CollectionUtils.isNotEmpty(units)) {
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
			whereClause.append(String.join(", ", Iterables.transform(units, Functions.constant("?"))))
					.append(")");
			params.addAll(units);
		} else {
			// An empty or null list instead matches users with no team, users on a team with no
			// unit, or users on an inactive team with a unit; the single bound parameter is false
			// for IS_ACTIVE.
			whereClause.append("ut.").append("team_id".toUpperCase()).append(" IS NULL");
			whereClause.append(" OR ");
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
			whereClause.append(" OR (");
			whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL");
			whereClause.append(" AND ");
			whereClause.append("t.").append("is_active".toUpperCase()).append(" = ?)");
			params.add(false);
		}
		usersQuery.where(whereClause.toString(), params.toArray());
		// Returns only the SQL text with the parameters bound into the query object, so the caller
		// uses it as a subquery selecting user ids.
		return usersQuery.getSql(UserEntity.class);
	}

	/**
	 * Builds a user from the current result set row, optionally loading the role and replacing the
	 * manager reference with a fully converted manager.
	 */
	User buildUserObject(ResultSet rs, boolean includeManager, boolean includeRole) throws SQLException {
		User userVo = UserBuilder.build(rs);
		if (includeRole) {
			Query q = Query.select().alias(UserRoleEntity.class, "urm")
					.where("urm.USER_ID = ? ", new Object[] { userVo.getId() });
			UserRoleEntity[] userRoleEntities = ao.find(UserRoleEntity.class, q);
			UserRoleEntity userRole = null;
			// Only the first role row is used, so a user with several role rows ends up with
			// exactly one role in the result.
			if (userRoleEntities != null && userRoleEntities.length > 0 && userRoleEntities[0] != null) {
				userRole = userRoleEntities[0];
				Set<RoleVo> roles = new HashSet<>();
				RoleEntity roleEntity = userRole.getRole();
				RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
				PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
				permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
				permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
				roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
				RoleVo roleVo = RoleConverter.roleEnityToVo(roleEntity, roleConverterConfig);
				roles.add(roleVo);
				userVo.setRoles(roles);
			}
		}

		if (includeManager) {
			// A manager id of zero or less counts as no manager, and the manager reference from
			// the row is then kept as it is.
			if (userVo.getManager() != null && userVo.getManager().getId() > 0) {
				UserEntity manager = ao.get(UserEntity.class, userVo.getManager().getId());
				UserConverterConfig userConverterConfig = new UserConverterConfig();
				User managerVo = UserConverter.userEntityToVo(manager, userConverterConfig);
				userVo.setManager(managerVo);
			}
		}
		return userVo;
	}

	/**
	 * Synchronized so two concurrent calls for the same account cannot both pass the lookup below
	 * and insert duplicate users within this instance.
	 */
	@Override
	public synchronized User create(Long companyId, UserVo userVo) {
		// An existing user with the same account id is returned unchanged, so the role, teams and
		// other fields of the argument are ignored in that case.
		Optional<User> existingUser = findByKey(null, userVo.getAccountId(), new UserConverterConfig());
		if (existingUser.isPresent()) {
			return existingUser.get();
		}
		UserEntity user = ao.create(UserEntity.class,
				new DBParam[] { new DBParam("key".toUpperCase(), userVo.getAccountId()),
						new DBParam("username".toUpperCase(), userVo.getUsername()),
						new DBParam("display_name".toUpperCase(), userVo.getDisplayName()),
						new DBParam("manager_id".toUpperCase(),
								userVo.getManager() != null ? userVo.getManager().getId() : null),
						new DBParam("designation_id".toUpperCase(),
								userVo.getDesignation() != null ? userVo.getDesignation().getId() : null),
						new DBParam("time_zone".toUpperCase(), userVo.getTimeZone()),
						new DBParam("status".toUpperCase(), userVo.getStatus() != null ? userVo.getStatus() : User.ACTIVE),
						new DBParam("external_id".toUpperCase(),
								userVo.getExternalId() != null ? userVo.getExternalId() : null) });
		AOUtils.setAuditInfoOnCreate(user, authContext);
		// Every new user gets one role row, using the role from the argument or a default one.
		RoleEntity role = getOrDefaultRole(userVo);
		ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), role.getId()),
				new DBParam("user_id".toUpperCase(), user.getId()) });
		if (userVo.getTeams() != null && !userVo.getTeams().isEmpty()) {
			for (Team t : userVo.getTeams()) {
				ao.create(UserTeamEntity.class, new DBParam[] { new DBParam("team_id".toUpperCase(), t.getId()),
						new DBParam("user_id".toUpperCase(), user.getId()) });
			}
		}
		// Saved after the audit info and the link rows so the audit fields set above are
		// persisted.
		user.save();
		UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
				new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
		User created = UserConverter.userEntityToVo(user, userConverterConfig);
		// History is written from the converted state, after the save, so it reflects what was
		// stored.
		createHistory(created, HistoryAction.INSERTED);
		return created;
	}

	@Override
	public User updateUserRole(Long companyId, Long userId, Role role) {
		UserEntity userEntity = getUserEntity(userId);
		User oldState = null;
		User updated = null;
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		if (userEntity != null) {
			oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
			if (role != null) {
				UserRoleEntity[] oldRoles = userEntity.getRoles();
				boolean found = false;
				for (UserRoleEntity ur : oldRoles) {
					if (role.getId().equals(ur.getRole().getId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					// All previous role rows are removed before the new one is created, keeping a
					// single role per user.
					ao.delete(oldRoles);
					ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), role.getId()),
							new DBParam("user_id".toUpperCase(), userId) });
					// The conditions cache is keyed by the user key and must be cleared whenever
					// the role changes, or permission checks keep the old role.
					conditionsCache.invalidateCache(userEntity.getKey());
					AOUtils.setAuditInfoOnModify(userEntity, authContext);
					userEntity.save();
					updated = UserConverter.userEntityToVo(getUserEntity(userId), userConverterConfig);
					updated.setOldState(oldState);
					createHistory(updated, HistoryAction.UPDATED);
				}
				return updated;
			}
		}
		return updated;
	}

	/**
	 * Blank strings and null values leave those fields unchanged, but a null manager or
	 * designation clears it, and the teams are always replaced by the given list.
	 */
	@Override
	public User update(Long companyId, UserVo user) {
		UserEntity userEntity = getUserEntity(user.getId());
		if (userEntity == null)
			return null;
		UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(),
				new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
		User oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
		if (StringUtils.isNotBlank(user.getDisplayName())) {
			userEntity.setDisplayName(user.getDisplayName());
		}
		if (StringUtils.isNotBlank(user.getUsername())) {
			userEntity.setUsername(user.getUsername());
		}
		if (StringUtils.isNotBlank(user.getTimeZone())) {
			userEntity.setTimeZone(user.getTimeZone());
		}
		if (user.getStatus() != null) {
			userEntity.setStatus(user.getStatus());
		}

		if (user.getExternalId() != null) {
			userEntity.setExternalId(user.getExternalId());
		}
		if (user.getManager() != null) {
			// A manager id with no matching user leaves the manager unset.
			UserEntity manager = getUserEntity(user.getManager().getId());
			userEntity.setManager(manager);
		} else
			userEntity.setManager(null);

		if (user.getDesignation() != null) {
			DesignationEntity des = ao.get(DesignationEntity.class, user.getDesignation().getId());
			userEntity.setDesignation(des);
		} else
			userEntity.setDesignation(null);

		// A null role keeps the current role rather than removing it.
		if (user.getRole() != null) {
			setRole(userEntity, user);
		}

		setTeams(userEntity, user);
		AOUtils.setAuditInfoOnModify(userEntity, authContext);
		userEntity.save();
		User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
		updated.setOldState(oldState);
		createHistory(updated, HistoryAction.UPDATED);
		return updated;
	}

	/**
	 * Replaces all team memberships, and the user stays lead only of teams that remain in the new
	 * list.
	 */
	private void setTeams(UserEntity userEntity, UserVo user) {
		Set<Long> leadingTeams = new HashSet<>();
		UserTeamEntity[] ut = ao.find(UserTeamEntity.class, "USER_ID = ?", new Object[] { user.getId() });
		for (UserTeamEntity ute : ut) {
			// Team leads pointing at this user are cleared first because the membership rows they
			// depend on are deleted next.
			if (ute.getTeam().getLead() != null && ute.getTeam().getLead().getId().equals(user.getId())) {
				leadingTeams.add(ute.getTeam().getId());
				ute.getTeam().setLead(null);
				ute.getTeam().save();
			}
		}

		ao.delete(ut);
		// A null or empty team list leaves the user in no team and lead of none.
		if (CollectionUtils.isNotEmpty(user.getTeams())) {
			for (Team team : user.getTeams()) {
				ao.create(UserTeamEntity.class, new DBParam[] { new DBParam("team_id".toUpperCase(), team.getId()),
						new DBParam("user_id".toUpperCase(), user.getId()) });
				if (leadingTeams.contains(team.getId())) {
					TeamEntity t = ao.get(TeamEntity.class, team.getId());
					t.setLead(userEntity);
					t.save();
				}
			}
		}
	}

	/**
	 * Assumes the argument has a non-null role; when the user already holds it nothing is written.
	 */
	private void setRole(UserEntity userEntity, UserVo user) {
		UserRoleEntity[] oldRoles = userEntity.getRoles();
		boolean found = false;
		for (UserRoleEntity ur : oldRoles) {
			if (user.getRole().getId().equals(ur.getRole().getId())) {
				found = true;
				break;
			}
		}
		if (!found) {
			ao.delete(oldRoles);
			ao.create(UserRoleEntity.class, new DBParam[] { new DBParam("role_id".toUpperCase(), user.getRole().getId()),
					new DBParam("user_id".toUpperCase(), user.getId()) });
			conditionsCache.invalidateCache(userEntity.getKey());
		}
	}

	@Override
	public User updateJiraUserDetails(Long companyId, UserVo user) {
		UserEntity userEntity = getUserEntity(user.getId());
		User oldState = null;
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		if (userEntity != null) {
			oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
			if (StringUtils.isNotBlank(user.getDisplayName())) {
				userEntity.setDisplayName(user.getDisplayName());
			}
			if (StringUtils.isNotBlank(user.getUsername())) {
				userEntity.setUsername(user.getUsername());
			}
			if (StringUtils.isNotBlank(user.getTimeZone())) {
				userEntity.setTimeZone(user.getTimeZone());
			}
			if (user.getStatus() != null) {
				userEntity.setStatus(user.getStatus());
			}
			AOUtils.setAuditInfoOnModify(userEntity, authContext);
			userEntity.save();
		}
		User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
		updated.setOldState(oldState);
		createHistory(updated, HistoryAction.UPDATED);
		return updated;
	}

	/**
	 * Nothing is stored when the history JSON is blank, which avoids empty history rows for
	 * conversions with nothing to record.
	 */
	private void createHistory(User user, HistoryAction action) {
		String jsonHistVal = user.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			if (logger.isDebugEnabled()) {
				// At debug level the call stack is logged to show which path produced the history
				// entry.
				String stackTrace = ExceptionUtils.getStackTrace(
						new Throwable("createHistory: Logging stack trace to debug user update history"));
				logger.debug(stackTrace);
				logger.debug("Logging history json {}", jsonHistVal);
			}
			// A new history revision row is created first so the user history row can reference
			// its id.
			HistoryRevision hr = historyRevDao.create(null);
			ao.create(UserHistoryEntity.class,
					new DBParam[] { new DBParam("HISTORY_REVISION_ID", hr.getId()),
							new DBParam("USER_ID", user.getId()),
							new DBParam("DESIGNATION_ID",
									user.getDesignation() != null ? user.getDesignation().getId() : null),
							new DBParam("MANAGER_ID",
									user.getManager() != null ? user.getManager().getId() : null),
							new DBParam("action".toUpperCase(), action.value()),
							new DBParam("value".toUpperCase(), jsonHistVal) });
		}
	}

	@Override
	public Long findCountByRoleName(Long companyId, String roleName) {
		Query q = Query.select().alias(UserRoleEntity.class, "urm").alias(RoleEntity.class, "r")
				.alias(UserEntity.class, "u").join(RoleEntity.class, "r.ID = urm.ROLE_ID")
				.join(UserEntity.class, "u.ID = urm.USER_ID")
				.where("r.NAME = ? AND u.STATUS = ?", new Object[] { roleName, User.ACTIVE });
		return new Long(ao.count(UserRoleEntity.class, q));
	}

}
