package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);

	private final ActiveObjects ao;

	private final TransactionalExecutorFactory executorFactory;

	@Override
	public List<User> getUsersForApproverPicker(Long companyId, String query, List<Integer> statusIds, Pageable pageable,
			Long managerId , Long requestForUserId , List<Long> indirectManagers) {

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		Page<User> results = executor.execute(new ConnectionCallback<Page<User>>() {
			@Override
			public Page<User> execute(Connection connection) {

				StringBuilder fieldsStr = new StringBuilder();
				fieldsStr.append(StringUtils.join(UserBuilder.FIELDS, ","));
				List<User> userVos = new ArrayList<>();
				int total = 0;

				try {

					Sort sort = pageable.getSort();
					if (sort.isUnsorted()) {
						sort = Sort.by(Sort.Direction.ASC, "displayName");
					}

					// Sort-only columns (role label, designation name, manager name) must be added
					// to the select list because the query is DISTINCT, and most databases reject
					// ORDER BY on columns not selected under DISTINCT.
					fieldsStr = getOrderClause(sort, fieldsStr);

					JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
					usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
					StringBuilder whereClause = new StringBuilder();
					List<Object> params = new ArrayList<>();

					// The role and permission joins are inner joins, so users with no role or no
					// permission rows never appear in the picker.
					usersQuery.join(UserRoleEntity.class, "u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase())
							.alias(UserRoleEntity.class, "ur");

					usersQuery.join(RoleEntity.class, "ur.ROLE_ID = r.ID").alias(RoleEntity.class, "r");

					usersQuery.join(PermissionsEntity.class, "r.ID = p.ROLE_ID").alias(PermissionsEntity.class, "p");

					// statusIds must not be empty, otherwise this produces "STATUS in ()" and the
					// query fails into the catch block.
					whereClause.append(" u.STATUS in (");
					String statusPlaceHolder = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
					whereClause.append(statusPlaceHolder).append(") ");
					params.addAll(statusIds);

					String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
					String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);
					String usernameColumn = DaoHelper.quote("username".toUpperCase(), ao);

					whereClause.append(" AND (LOWER(").append(usernameColumn).append(") LIKE LOWER(?) ");
					whereClause.append(" OR LOWER(").append(keyColumn).append(") LIKE LOWER(?) ");
					whereClause.append(" OR LOWER(").append(displayNameColumn).append(") LIKE LOWER(?) ) ");

					// The query text is wrapped in % for a contains match; % or _ typed by the
					// user act as wildcards. A null query becomes the literal "%null%".
					params.add("%"+query+"%");
					params.add("%"+query+"%");
					params.add("%"+query+"%");

					// Each OR branch below binds exactly three or four parameters in the order its
					// placeholders appear; params must be appended in the same order as the SQL
					// text or values bind to the wrong columns.
					whereClause.append("AND (");

					//Approve or Reject Leave Condition
					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");

					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.add("prm_leave_approve_reject_req_for_self");
					params.add(requestForUserId);


					// A managerId of 0 or less skips the direct-manager branch; a null managerId
					// throws on unboxing here, and that exception is swallowed by the catch below.
					if(managerId > 0L) {
						// Direct manager of the requester
						whereClause.append(" OR ");
						whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("u.").append("id".toUpperCase()).append(" = ? )");

						params.add(Boolean.TRUE);
						params.add("prm_leave_approve_reject_req");
						params.add("prm_leave_approve_reject_req_for_direct_reports");
						params.add(managerId);
					}

					// Skipped when empty because "IN ()" is invalid SQL; a null list throws here
					// and ends in the catch block.
					if(! indirectManagers.isEmpty()) {

						// Indirect managers of the requester
						whereClause.append(" OR ");
						whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
						whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");

						whereClause.append(" u.ID in (");
						String indirectManagersPlaceHolder = String.join(", ", Iterables.transform(indirectManagers, Functions.constant("?")));
						whereClause.append(indirectManagersPlaceHolder).append(")) ");

						params.add(Boolean.TRUE);
						params.add("prm_leave_approve_reject_req");
						params.add("prm_leave_approve_reject_req_for_indirect_reports");
						params.addAll(indirectManagers);

					}

					whereClause.append(" OR ");

					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("u.").append("id".toUpperCase()).append(" != ? )");

					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.add("prm_leave_approve_reject_req_for_current_approver");
					params.add(requestForUserId);

					// Also allow any user with approve leave for any user permission even if not a manager
					// for an employee
					List<String> approverejectForAny = new ArrayList<>();
					approverejectForAny.add("prm_leave_approve_reject_req_for_any_user");

					whereClause.append(" OR ");
					whereClause.append("(p.").append("permission".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_module_id".toUpperCase()).append(" = ? AND ");
					whereClause.append("p.").append("perm_opts_id".toUpperCase()).append(" IN ( ");

					String approverejectForAnyCurrentApproverPlaceHolder = String
							.join(", ", Iterables.transform(approverejectForAny, Functions.constant("?")));
					whereClause.append(approverejectForAnyCurrentApproverPlaceHolder).append(")) ");

					params.add(Boolean.TRUE);
					params.add("prm_leave_approve_reject_req");
					params.addAll(approverejectForAny);

					whereClause.append(")");
					// End Approve or Reject Leave Condition

					usersQuery.where(whereClause.toString(), params.toArray()).distinct();

					// Must run after the base joins are added: for "role" it only adds the
					// user-role join when it is missing, so the inner join on "ur" set up above is
					// kept rather than duplicated.
					StringBuilder orderClause = getOrderWhereClause(sort, usersQuery);

					usersQuery.order(orderClause.toString());
					// Offset is cast to int, so offsets above Integer.MAX_VALUE wrap around.
					usersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

					String sql = usersQuery.getSql(UserEntity.class);

					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						usersQuery.setParameters(stmt);
						usersQuery.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							usersQuery.setQueryResultSetProperties(rs);
							while (rs.next()) {
								User userVo = UserBuilder.build(rs);
								userVos.add(userVo);
							}
						}
					}
				} catch (Exception e) {
					logger.error("Exception in getUsersForApproverPicker", e);
				}

				// total stays 0 on every path, so the page reports zero elements overall; callers
				// only read getContent(), never the count.
				return new PageImpl<>(userVos, pageable, total);
			}
		});

		return results.getContent();

	}

	/**
	 * Builds the ORDER BY text and adds the LEFT joins the sort columns need. When any order was
	 * added but none on displayName, u.DISPLAY_NAME ASC is appended as a tie-breaker, e.g.
	 * "r.LABEL DESC, u.DISPLAY_NAME ASC".
	 */
	private StringBuilder getOrderWhereClause(Sort sort, JdbcQuery usersQuery) {
		boolean defaultOrderAdded = false;
		StringBuilder orderClause = new StringBuilder();
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if (("role").equals(by)) {
				if (!usersQuery.getJoins().containsKey(UserRoleEntity.class)) {
					usersQuery.join(UserRoleEntity.class,
							"u." + "id".toUpperCase() + " = ur." + "user_id".toUpperCase(), "LEFT").alias(UserRoleEntity.class, "ur");
				}
				usersQuery.join(RoleEntity.class, "r.ID = ur.ROLE_ID", "LEFT").alias(RoleEntity.class, "r");
				appendComma(orderClause);
				orderClause.append("r.LABEL ")
				.append(dir.name());
			} else if (("designation").equals(by)) {
				usersQuery.join(DesignationEntity.class, "d.ID = u.DESIGNATION_ID", "LEFT")
				.alias(DesignationEntity.class, "d");
				appendComma(orderClause);
				orderClause.append("d.NAME ")
				.append(dir.name());
			} else if (("manager").equals(by)) {
				usersQuery.join(UserEntity.class, "mu.ID = u.MANAGER_ID", "LEFT");
				usersQuery.joinAlias(UserEntity.class, "mu");
				appendComma(orderClause);
				orderClause.append("MANAGER_NAME ")
				.append(dir.name());
			} else {
				defaultOrderAdded = getDefaultOrderClause(defaultOrderAdded, orderClause, dir, by);
			}
		}

		// An empty clause stays empty, so no tie-breaker is added when no sort property maps to a
		// column.
		if (orderClause.toString().length() > 0 && !defaultOrderAdded) {
			orderClause.append(", u.DISPLAY_NAME ASC");
		}
		return orderClause;
	}

	/**
	 * Appends the column for a plain UserEntity property, or nothing when AOUtils finds no column
	 * for it, so unknown sort keys are dropped silently. The flag passed in is returned unchanged
	 * unless this order is on displayName.
	 */
	private boolean getDefaultOrderClause(boolean defaultOrderAdded, StringBuilder orderClause, Sort.Direction dir,
			String by) {
		String colName = AOUtils.getFieldName(by, UserEntity.class);
		if (StringUtils.isNotBlank(colName)) {
			appendComma(orderClause);
			orderClause.append("u.")
			.append(colName)
			.append(" ")
			.append(dir.name());
			if(by.contentEquals("displayName")){
				defaultOrderAdded = true;
			}
		}
		return defaultOrderAdded;
	}

	private void appendComma(StringBuilder orderClause) {
		if (orderClause.length() > 0) {
			orderClause.append(", ");
		}
	}

	/**
	 * Must list the same properties as getOrderWhereClause so each ORDER BY column is also
	 * selected.
	 */
	private StringBuilder getOrderClause(Sort sort, StringBuilder fieldsStr) {
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			if (("role").equals(by)) {
				fieldsStr.append(", r.NAME");
			} else if (("designation").equals(by)) {
				fieldsStr.append(", d.NAME");
			} else if (("manager").equals(by)) {
				fieldsStr.append(", mu.DISPLAY_NAME as MANAGER_NAME");
			}
		}
		return fieldsStr;
	}

	/**
	 * Finds the users assigned to the role with the given name.
	 */
	@Override
	public List<User> findByRoleName(Long companyId, String roleName) {
		Query q = Query.select()
				.alias(UserEntity.class, "u")
				.alias(UserRoleEntity.class, "urm")
				.alias(RoleEntity.class, "r")
				.join(UserRoleEntity.class,"urm.USER_ID = u.ID")
				.join(RoleEntity.class,"r.ID = urm.ROLE_ID")
				.where("r.NAME = ? "  , roleName);
		List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
		return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
	}

	@Override
	public Set <String> getUserTimeZones() {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		Set <String> results = executor.execute(new ConnectionCallback<Set<String>>() {
			@Override
			public Set<String> execute(Connection connection) {

				Set <String> timezones = new HashSet<>();

				try {

					JdbcQuery q = new JdbcQuery(connection, ao, "time_zone".toUpperCase(), false);
					q.where("status".toUpperCase() + " = ?" , User.ACTIVE).distinct();
					String sql = q.getSql(UserEntity.class);
					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						q.setParameters(stmt);
						q.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							q.setQueryResultSetProperties(rs);
							while (rs.next()) {
								String tz = rs.getString(1);
								timezones.add(tz);
							}
						}
					}
				} catch (SQLException e) {
					logger.error("Exception in getUserTimeZones", e);
				}
				return timezones;
			}});
		return results;
	}


	@Override
	public Optional<User> getSystemUser() {
		return Optional.ofNullable(new UserVo(null, "System", "", "System", "System" ));
	}

	@Override
	public Long findCountByStatus(Long companyId, Set<Integer> statuses) {
		// A null or empty set gives no placeholder list and the count stays 0, avoiding an "IN()"
		// query.
		String placeholderCommaList = (statuses != null && !statuses.isEmpty())	? Joiner.on(", ").join(Iterables.transform(statuses, Functions.constant("?"))) : null;
		Long count = 0L;
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("status".toUpperCase() + " IN(" + placeholderCommaList + ") ", statuses.toArray());
			count = new Long(ao.count(UserEntity.class, q));
		}
		return count;
	}

	@Override
	public Map<Long, Long> getUserManagerMap(Long companyId){
		String[] fields = new String[]{"id".toUpperCase(), "manager_id".toUpperCase()};
		String querySelect = String.join(", ", fields);
		Map<Long, Long> userManagerMap = new HashMap<>();
		ao.stream(UserEntity.class, Query.select(querySelect), new EntityStreamCallback<UserEntity, Long>() {
			@Override
			public void onRowRead(UserEntity entity) {
				// Users without a manager are kept with a null value, so containsKey is true but
				// get returns null.
				userManagerMap.put(entity.getId(), entity.getManager() != null ? entity.getManager().getId() : null);
			}
		});
		return userManagerMap;
	}

	/**
	 * An explicit role id wins. Only new users (id null or not positive) fall back to the first
	 * non-deleted default role. An existing user with no role gets null.
	 */
	private RoleEntity getOrDefaultRole(UserVo userVo) {
		RoleEntity r = null;
		if (userVo.getRole() != null && userVo.getRole().getId() != null) {
			r = ao.get(RoleEntity.class, userVo.getRole().getId());
		} else if (userVo.getId() == null || userVo.getId() <= 0) {
			RoleEntity[] defaultRoles = ao.find(RoleEntity.class, "is_default".toUpperCase() + " = ? AND " + "deleted".toUpperCase() + " = ?", true, false);
			if (defaultRoles != null && defaultRoles.length > 0) {
				r = defaultRoles[0];
			}
		}
		return r;
	}

	private UserEntity getUserEntity(Long id) {
		return ao.get(UserEntity.class, id);
	}

	private RoleEntity getRoleEntity(Long roleId){
		RoleEntity entity = ao.get(RoleEntity.class, roleId);
		return entity;
	}



	@Override
	public List<User> searchUsersForPickerByManager(Long companyId, String query, List<Integer> statusIds , List<Long> managerIds ,Pageable pageable) {
		return null;
	}

	@Deprecated
	@Override
	public List<User> getByIds(Long companyId, List<Long> userIds) {
		String placeholderCommaList = (userIds != null && !userIds.isEmpty())
				? Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?"))) : null;
		// Returns null, not an empty list, for null or empty ids, unlike the overload below.
		List<User> users = null;
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("id".toUpperCase() + " IN(" + placeholderCommaList + ") ",
					userIds.toArray());
			UserEntity[] entities = ao.find(UserEntity.class, q);
			List<UserEntity> lst = Arrays.asList(entities);
			users = lst.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity))
					.collect(Collectors.toList());
		}
		return users;
	}

	@Override
	public List<User> getByIds(Long companyId, List<Long> userIds, UserConverterConfig userConverterConfig) {
		String placeholderCommaList = (userIds != null && !userIds.isEmpty())
				? String.join(", ", Iterables.transform(userIds, Functions.constant("?"))) : null;
		List<User> users = new ArrayList<>();
		if (StringUtils.isNotBlank(placeholderCommaList)) {
			Query q = Query.select().where("id".toUpperCase() + " IN ( " + placeholderCommaList + ") ",
					userIds.toArray());
			UserEntity[] entities = ao.find(UserEntity.class, q);
			List<UserEntity> lst = Arrays.asList(entities);
			users = lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity , userConverterConfig))
					.collect(Collectors.toList());
		}
		return users;
	}

	@Override
	public boolean deleteByUsername(Long companyId, String username) {
		UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("username".toUpperCase() + " = ?" , username));
		UserEntity user = null;
		// If several users share the username, only the first returned row is marked deleted.
		if(entities.length > 0){
			user = entities[0];
		}
		return markUserDeleted(user);
	}

	/**
	 * Deletion is a soft delete through the status field. The entity is read back after save so
	 * the history entry holds the stored state together with the state before the change.
	 */
	private boolean markUserDeleted(UserEntity user) {
		if (user != null) {
			User oldState = UserConverter.userEntityToVo(user, new UserConverterConfig());
			User updated = null;
			user.setStatus(User.DELETED);
			user.save();
			updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), new UserConverterConfig());
			updated.setOldState(oldState);
			createHistory(updated, HistoryAction.UPDATED);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<User> getManagers( Long companyId) {
		String[] fields = new String[]{"id".toUpperCase(), "manager_id".toUpperCase()};
		String querySelect = String.join(", ", fields);
		List<User> userManagers = new LinkedList<>();
		// Returns one entry per managed user, so a manager with several reports appears several
		// times.
		ao.stream(UserEntity.class, Query.select(querySelect).where("manager_id".toUpperCase() + " IS NOT NULL " ),
				new EntityStreamCallback<UserEntity, Long>() {
					@Override
					public void onRowRead(UserEntity entity) {
						userManagers.add(TransformUtils.toUserFromEntity(entity.getManager()));
					}
				});
		return userManagers;
	}

	@Override
	public List<User> findByKeys(Long companyId, Set<String> keys) {
		String placeholderCommaList = (keys != null && !keys.isEmpty())
		? Joiner.on(", ").join(Iterables.transform(keys, Functions.constant("?"))) : null;
		// Returns null both for null or empty keys and when nothing matches.
		List<User> users = null;
		if (placeholderCommaList != null) {
			UserEntity[] entities = ao.find(UserEntity.class, Query.select().where(
					"key".toUpperCase() + " in (" + placeholderCommaList + ")", keys.toArray()));
			if (entities.length > 0) {
				users = TransformUtils.toUserImplCollection(entities);
			}
		}
		return users;
	}

	@Override
	public List<User> findByTimeZones(Set <String> timeZones, Set <Integer> statusIds ) {
		String placeholderCtzommaList = (timeZones != null && !timeZones.isEmpty())
				? Joiner.on(", ").join(Iterables.transform(timeZones, Functions.constant("?"))) : null;
		String placeholderCStatusommaList = (statusIds != null && !statusIds.isEmpty())
						? Joiner.on(", ").join(Iterables.transform(statusIds, Functions.constant("?"))) : null;
		// Status values are added before time zones to match the placeholder order in the WHERE
		// text. Null sets throw here, and an empty set leaves the literal "null" in the IN list.
		List<Object> params = new ArrayList<>();
		params.addAll(statusIds);
		params.addAll(timeZones);
		Query q = Query.select()
				.alias(UserEntity.class, "u")
				.where("u. " + "status".toUpperCase() + " in (" + placeholderCStatusommaList + ") AND u. " + "time_zone".toUpperCase() + " in (" + placeholderCtzommaList + ")", params.toArray());
		List<UserEntity> users = Arrays.asList(ao.find(UserEntity.class, q));
		return users.stream().map(uEntity -> TransformUtils.toUserFromEntity(uEntity)).collect(Collectors.toList());
	}

}
