/*
 * Turns JDBC result rows into user value objects, then fills in each user's roles, designation,
 * teams and manager through ActiveObjects queries. build reads one row laid out as FIELDS.
 * setRelatedData then walks a page of such users and, for each related kind whose converter config
 * is non-null, queries that kind and converts it onto the user, with one role cache shared across
 * the page. setSchemeUsers runs its own IN query over a connection for a list of user ids and
 * passes each row to buildSchemeUserFromResultSet, which expects exactly the column order that
 * method selects.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Designation;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.DesignationConverter;
import com.lantetia.apps.server.converter.RoleConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;

public class UserBuilder {

	/**
	 * Column list in the exact order build reads by position; adding, removing or reordering an
	 * entry here without changing build shifts every later value into the wrong field.
	 */
	public static List<String> FIELDS = new ArrayList<String>();
	static{		
		FIELDS.add("u." + "id".toUpperCase());
		FIELDS.add("u." + "key".toUpperCase()); 
		FIELDS.add("u." + "username".toUpperCase());
		FIELDS.add("u." + "display_name".toUpperCase());
		FIELDS.add("u." + "status".toUpperCase());
		FIELDS.add("u." + "manager_id".toUpperCase());
		FIELDS.add("u." + "time_zone".toUpperCase());
		FIELDS.add("u." + "external_id".toUpperCase());
		FIELDS.add("u." + "created_by".toUpperCase());
		FIELDS.add("u." + "created".toUpperCase());
		FIELDS.add("u." + "modified_by".toUpperCase());
		FIELDS.add("u." + "modified".toUpperCase());
	}
	
	/**
	 * Reads columns 1 to 12 by position, matching FIELDS, and passes the key column value twice to
	 * the UserVo constructor; roles, designation and teams are left unset for setRelatedData to
	 * fill.
	 */
	public static User build(ResultSet rs) throws SQLException{
		int index = 1;
		long id = rs.getLong(index++);
		String key = rs.getString(index++);
		String username = rs.getString(index++);
		String displayName = rs.getString(index++);
		Integer status = rs.getInt(index++);
		Long managerId = rs.getLong(index++);
		String timezone = rs.getString(index++);
		String externalId = rs.getString(index++);
		String createdBy = rs.getString(index++);
		Date created = rs.getTimestamp(index++);
		String modifiedBy = rs.getString(index++);
		Date modified = rs.getTimestamp(index++);
		
		UserVo managerVo = null;
		// getLong yields 0 for a NULL manager_id, so a user without a manager keeps a null
		// manager, while a positive id becomes a stub carrying only that id, which setManager can
		// later replace.
		if(managerId != null && managerId > 0){
			managerVo = new UserVo();
			managerVo.setId(managerId);
		}
		return new UserVo(id, null, key, key, username, displayName, status, null, managerVo, null, null, timezone, externalId, createdBy, created, modifiedBy, modified);
	}
	
	/**
	 * Does nothing for a null or empty page; otherwise each user is changed in place, and
	 * userConverterConfig must be non-null because every setter reads its sub-configs from it.
	 */
	public static void setRelatedData(ActiveObjects ao, Page<User> results, UserConverterConfig userConverterConfig){
		if(results != null && !results.getContent().isEmpty()){
			// Shared across the page so users whose only role is the same role id reuse
			// one converted set.
			Map<Long,Set<Role>> rolesMap = new HashMap<Long,Set<Role>>();
			for(User user : results.getContent()){
				setRoles(userConverterConfig, user, rolesMap, ao);
				setDesignation(userConverterConfig, user, ao);
				setTeam(userConverterConfig, user, ao);
				setManager(userConverterConfig, user, ao);
			}
		}
	}

	/**
	 * Replaces the id-only manager stub from build with a fully converted manager loaded by id,
	 * one lookup per user; with no manager config, or a manager id that is not positive, the stub
	 * stays as it is.
	 */
	private static void setManager(UserConverterConfig userConverterConfig, User user, ActiveObjects ao) {
		if(userConverterConfig.getManagerConverterConfig() == null)
			return;
			
		if(user.getManager() != null && user.getManager().getId() > 0){
			UserEntity manager = ao.get(UserEntity.class, user.getManager().getId());
			User managerVo = UserConverter.userEntityToVo(manager, userConverterConfig.getManagerConverterConfig());
			user.setManager(managerVo);
		}
	}

	private static void setTeam(UserConverterConfig userConverterConfig, User user, ActiveObjects ao) {
		if(userConverterConfig.getTeamConverterConfig() != null){
		
			// Joins teams through the user-team link table to this user and drops teams whose
			// DELETED flag is true; when no team matches, the user's teams are left unchanged.
			Query teamQuery = Query.select()
					.alias(TeamEntity.class, "t")
					.alias(UserTeamEntity.class, "ut")
					.alias(UserEntity.class, "u")
					.join(UserTeamEntity.class, "ut.TEAM_ID = t.ID")
					.join(UserEntity.class, "u.ID = ut.USER_ID")
					.where("u.ID = ? AND t.DELETED = ?", user.getId(), Boolean.FALSE);
		
			
			TeamEntity teams[] = ao.find(TeamEntity.class, teamQuery);
			if(teams != null && teams.length > 0){
				Set<Team> teamVos = TeamConverter.teamEntitiesToVos(teams, userConverterConfig.getTeamConverterConfig());
				user.setTeams(teamVos);
			}
		}
	}

	private static void setDesignation(UserConverterConfig userConverterConfig, User user, ActiveObjects ao) {
		if(userConverterConfig.getDesignationConverterConfig() != null){
			// Reaches the designation through the user's DESIGNATION_ID and ignores deleted
			// designations.
			Query desQuery = Query.select()
					.alias(DesignationEntity.class, "d")
					.alias(UserEntity.class, "u")
					.join(UserEntity.class, "u.DESIGNATION_ID = d.ID")
					.where("u.ID = ? AND d.DELETED = ?", user.getId(), Boolean.FALSE);
			DesignationEntity des[] = ao.find(DesignationEntity.class, desQuery);
			if(des != null && des.length > 0){
				// Only the first match is used, and this converter takes no config, so the
				// designation config acts only as an on/off switch here.
				Designation desVo = DesignationConverter.designationEntityToVo(des[0]);
				user.setDesignation(desVo);
			}
		}
	}

	private static void setRoles(UserConverterConfig userConverterConfig, User user, Map<Long,Set<Role>> rolesMap, ActiveObjects ao) {
		if(userConverterConfig.getRoleConverterConfig() != null){
			// Finds every role linked to the user through the user-role table, with one query per
			// user on the page.
			Query roleQuery = Query.select()
					.alias(RoleEntity.class, "r")
					.alias(UserRoleEntity.class, "ur")
					.alias(UserEntity.class, "u")
					.join(UserRoleEntity.class, "r.ID = ur.ROLE_ID")
					.join(UserEntity.class, "u.ID = ur.USER_ID")
					.where("u.ID = ?", user.getId());
			RoleEntity roles[] = ao.find(RoleEntity.class, roleQuery);
			if(roles != null && roles.length > 0){
				// single-role sets are cached by the id of that role
				if(roles.length > 1){
					// A user with two or more roles gets a freshly converted set of its own, which
					// is never put in the cache.
					user.setRoles(RoleConverter.roleEntityArrayToSet(roles, userConverterConfig.getRoleConverterConfig()));
				} else {
					if(!rolesMap.containsKey(roles[0].getId())){
						// Converted once per role id; later users with only the same role get
						// this same set instance.
						Set<Role> roleVos = RoleConverter.roleEntityArrayToSet(roles, userConverterConfig.getRoleConverterConfig());
						rolesMap.put(roles[0].getId(), roleVos);
					}
					user.setRoles(rolesMap.get(roles[0].getId()));
				}
			}
		}
	}

	/**
	 * Reads the six columns selected by setSchemeUsers, in order: id, key, display name, status,
	 * designation id and designation name.
	 */
	public static User buildSchemeUserFromResultSet(ResultSet rs) throws SQLException {
		int index = 0;
		User user = new UserVo();
		// fill properties
		index = index + 1;
		Long id = rs.getLong(index);
		user.setId(id);
		
		index = index + 1;
		String key = rs.getString(index);
		user.setKey(key);
		// The same key value fills both the key and the account id.
		user.setAccountId(key);
		
		index = index + 1;
		String displayName = rs.getString(index);
		user.setDisplayName(displayName);
		
		index = index + 1;
		Integer userStatus = rs.getInt(index);
		user.setStatus(userStatus);
				
		index = index + 1;
		Long desId = rs.getLong(index);
		// The designation comes from a LEFT join, so a user without one has NULL here and gets no
		// designation, and the name column is not read.
		if (!rs.wasNull()) {
			index++;
			String designationName = rs.getString(index);
			user.setDesignation(new DesignationVo(desId, null, designationName, false));
		}
		return user;
	}

	/**
	 * Appends one user per matching row to the caller's list. A null or empty id list returns
	 * before the connection is used, leaving users unchanged. Rows arrive in database order, not
	 * the order of userIds, and an id given twice still matches its row only once.
	 */
	public static void setSchemeUsers(List<User> users, List<Long> userIds, Connection connection, ActiveObjects ao) throws SQLException {
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		
		StringBuilder fldStr = new StringBuilder();
		fldStr.append("u.").append("id".toUpperCase())
				.append(", u.").append("key".toUpperCase())
				.append(", u.").append("display_name".toUpperCase())
				.append(", u.").append("status".toUpperCase())
				.append(", u.").append("designation_id".toUpperCase())
				.append(", d.").append("name".toUpperCase());
		
		JdbcQuery usersQuery = new JdbcQuery(connection, ao, fldStr.toString(), false);
		
		usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
		
		StringBuilder on = new StringBuilder();
		on.append("u.").append("designation_id".toUpperCase());
		on.append(" = ");
		on.append("d.").append("id".toUpperCase());
		
		// The LEFT join keeps users who have no designation; their d columns come back NULL.
		usersQuery.join(DesignationEntity.class, on.toString(), "LEFT").alias(DesignationEntity.class, "d");
		
		StringBuilder where = new StringBuilder();
		where.append("u.").append("id".toUpperCase()).append(" IN (").append(String.join(", ", Iterables.transform(userIds, Functions.constant("?")))).append(")");
		
		// The IN clause has one placeholder per id, bound from userIds in order; for ids [4, 9,
		// 12] it reads u.ID IN (?, ?, ?).
		usersQuery.where(where.toString(), userIds.toArray());
		
		String sql = usersQuery.getSql(UserEntity.class);
		// Try-with-resources closes both the statement and the result set even when reading a row
		// throws.
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			usersQuery.setParameters(stmt);
			usersQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				usersQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					User user = buildSchemeUserFromResultSet(rs);
					users.add(user);
				}
			}
		}
	}
	
}
