package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveRelationConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveCommentBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	
    private final ActiveObjects ao;
	private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;
	private final SettingDao<Setting> settingDao;

	@Override
	public Page<ObjectiveComment> getComments(Long companyId, final Pageable pageable, CommentFilter commentFilter, User loggedInUser, ViewPermFilter permFilter, ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {
		//Query if support multiple units is enabled or not
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());	
		// If the setting is missing, units support counts as disabled.
		final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
				
		// The executor is created as read-only, and the whole query runs inside its connection
		// callback.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		Page<ObjectiveComment> result = executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
			List<ObjectiveComment> resultList = new ArrayList<>();
			int total = 0;
			try {
				JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
				StringBuilder on = new StringBuilder();
				on.append("oc").append(".").append("user_id".toUpperCase()).append(" = ").append("u").append(".").append("id".toUpperCase());
				objCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
				objCommentQuery.alias(UserEntity.class, "u");
				on = new StringBuilder();
				on.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("o").append(".").append("id".toUpperCase());
				objCommentQuery.join(ObjectiveEntity.class, on.toString());
				objCommentQuery.alias(ObjectiveEntity.class, "o");
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				StringBuilder commentSharingSubQuerySql = new StringBuilder();
				buildCommentWhereClause(connection, whereClause, params, loggedInUser, commentFilter, commentSharingSubQuerySql);
				// This must run after buildCommentWhereClause, which opens the where clause. Each
				// call appends to both whereClause and params, so clause text and bound values
				// stay in the same order as the "?" markers.
				buildPermissionWhereClause(connection, loggedInUser, permFilter, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
				
				// Order by creation date, ascending
				StringBuilder orderClause = new StringBuilder();
				Sort sort = Sort.by(Sort.Direction.ASC, "created".toUpperCase());
				for (Sort.Order order : sort) {
					String by = order.getProperty();
					Sort.Direction dir = order.getDirection();
					if ("CREATED".equals(by)) {
						orderClause.append("oc." + "created".toUpperCase() + " ").append(dir.name());
					}
				}
				// The where text may contain placeholder tokens instead of sub queries. They are
				// swapped into the generated SQL later, and the parameters passed here must match
				// the "?" markers that remain.
				objCommentQuery.where(whereClause.toString(), params.toArray());	

				// Count the matching comments, with the placeholder sub queries filled in
				String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
				// The comment sharing sub query is filled in by buildCommentWhereClause, so this
				// replacement only works after that call has run.
				countSql = CommonUtils.replaceIfExists(countSql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
				countSql = replacePermissionSubQueries(permFilter.getPermTeamSubQuery(), permFilter.getPermUserSubQuery(), countSql);
				total = getCommentCount(connection, objCommentQuery, countSql);
				// With no matches, the page query is skipped and an empty page with a total of 0
				// is returned.
				if (total > 0) {
					// Do search for the page of results
					int offset = (int) pageable.getOffset();
					// With 7 matching comments and a page size of 5, this gives an offset of 2.
					// The page is therefore taken from the end of the ascending list, not from the
					// pageable's own offset.
					offset = total - pageable.getPageSize();
					// A page size larger than the total would make the offset negative, so it is
					// clamped to the first row.
					if (offset < 0) offset = 0;
					objCommentQuery.limit(pageable.getPageSize()).offset(offset);
					// The ordering is set only now, so the earlier count SQL is built without an
					// ORDER BY.
					objCommentQuery.order(orderClause.toString());
					String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
					sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
					sql = replacePermissionSubQueries(permFilter.getPermTeamSubQuery(), permFilter.getPermUserSubQuery(), sql);
					getObjectiveComments(connection, objCommentQuery, sql, resultList);
				}

			} catch (Exception e) {
				logger.error("Exception in getComments", e);
			}
			// On any failure the page still comes back, possibly empty and with a total of 0 or of
			// whatever was counted before the error.
			return new PageImpl<>(resultList, pageable, total);
		});

		// Sharing users are loaded only when the config asks for them. This costs one query per
		// comment, plus one user lookup per sharing row, outside the read executor.
		if (objectiveCommentConverterConfig.getSharedUsersConverterConfig() != null)
			for (ObjectiveComment comment : result.getContent())
				setCommentSharings(comment, objectiveCommentConverterConfig.getSharedUsersConverterConfig());

		return result;
	}

	/**
	 * Returns 0 when the count query yields no row.
	 */
	private int getCommentCount(Connection connection, JdbcQuery objCommentQuery, String countSql) throws SQLException {
		int total = 0;
		try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objCommentQuery.setParameters(stmtCount);
			try (ResultSet rsCount = stmtCount.executeQuery()) {
				total = rsCount.next() ? rsCount.getInt(1) : 0;
			}
		}
		return total;
	}

	/**
	 * Appends the comment conditions to whereClause and adds one value to params for each "?", in
	 * the same order. Comments on deleted objectives are always excluded.
	 */
	private void buildCommentWhereClause(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser, CommentFilter commentFilter, StringBuilder commentSharingSubQuerySql) throws SQLException {
		whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		// The sharing clause is added here, between the deletion check and the filter conditions,
		// so its parameters keep this position in params.
		buildCommentSharingClause(commentSharingSubQuerySql, whereClause, params, connection, loggedInUser);
		if (commentFilter.getKeyResultId() != null) {
			whereClause.append(" AND ");
			whereClause.append("oc.").append("okr_id".toUpperCase()).append(" = ?");
			params.add(commentFilter.getKeyResultId());
		}
		// A key result filter takes precedence. Only when there is none does the objective filter
		// apply, and then it keeps only comments that are not tied to a key result.
		if (commentFilter.getObjectiveId() != null && commentFilter.getKeyResultId() == null) {
			whereClause.append(" AND ");
			whereClause.append("oc.").append("objective_id".toUpperCase()).append(" = ?");
			params.add(commentFilter.getObjectiveId());
			whereClause.append(" AND ");
			whereClause.append("oc.").append("okr_id".toUpperCase()).append(" IS NULL ");
		}
	}

	/**
	 * Appends every row of the result set, as built by ObjectiveCommentBuilder, to resultList.
	 */
	private void getObjectiveComments(Connection connection, JdbcQuery objCommentQuery, String sql, List<ObjectiveComment> resultList) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objCommentQuery.setParameters(stmt);
			objCommentQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objCommentQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
					resultList.add(objComment);
				}
			}
		}
	}

	/**
	 * Replaces the comment's shared users with the users from its sharing rows. Because the users
	 * are collected in a set, the same user listed twice appears once, as far as the user object's
	 * equality allows.
	 */
	private void setCommentSharings(ObjectiveComment objComment, UserConverterConfig userConverterConfig) {
		Set<User> users = new HashSet<>();
		Query sharingQuery = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
		ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, sharingQuery);
		for (ObjectiveCommentSharingEntity entity : userEntities) {
			UserEntity user = ao.get(UserEntity.class, entity.getUser().getId());
			users.add(UserConverter.userEntityToVo(user, userConverterConfig));
		}
		objComment.setSharedUsers(users);
	}

	@Override
	public List<ObjectiveComment> findAllObjectiveComments(Long companyId, Long objectiveId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<ObjectiveComment> result = new ArrayList<>();
			try {
				String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
				JdbcQuery objectiveCommentQuery = new JdbcQuery(connection, ao, fields, false);
				objectiveCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
				StringBuilder on = new StringBuilder();
				on.append("oc").append(".").append("user_id".toUpperCase());
				on.append(" = ");
				on.append("u").append(".").append("id".toUpperCase());
				objectiveCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
				objectiveCommentQuery.alias(UserEntity.class, "u");
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
				whereClause.append(" AND ");
				// Only objective level comments are kept: rows with neither a key result id nor a
				// key result type.
				whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" ").append("IS NULL");
				whereClause.append(" AND ");
				whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NULL");
				objectiveCommentQuery.where(whereClause.toString(), objectiveId);

				String sql = objectiveCommentQuery.getSql(ObjectiveCommentEntity.class);

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objectiveCommentQuery.setParameters(stmt);
					objectiveCommentQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						objectiveCommentQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
							result.add(objComment);
						}
					}
				}

			} catch (Exception e) {
				logger.error("Error in findAllObjectiveComments", e);
			}

			return result;
		});
	}

	@Override
	public List<ObjectiveComment> findAllKeyResultComments(Long companyId, Long objectiveId, Long keyResultId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<ObjectiveComment> result = new ArrayList<>();
			try {
				String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
				JdbcQuery keyResultCommentQuery = new JdbcQuery(connection, ao, fields, false);
				keyResultCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
				StringBuilder on = new StringBuilder();
				on.append("oc").append(".").append("user_id".toUpperCase());
				on.append(" = ");
				on.append("u").append(".").append("id".toUpperCase());
				keyResultCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
				keyResultCommentQuery.alias(UserEntity.class, "u");
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
				params.add(objectiveId);
				whereClause.append(" AND ");
				whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" = ").append("?");
				params.add(keyResultId);
				whereClause.append(" AND ");
				// Key result comments are those with a key result type set, on top of matching
				// both the objective and the key result id.
				whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NOT NULL");
				keyResultCommentQuery.where(whereClause.toString(), params.toArray());

				String sql = keyResultCommentQuery.getSql(ObjectiveCommentEntity.class);

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					keyResultCommentQuery.setParameters(stmt);
					keyResultCommentQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						keyResultCommentQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
							result.add(objComment);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in findAllKeyResultComments", e);
			}
			return result;
		});
	}

	@Override
	public ObjectiveComment findObjectiveCommentById(Long companyId, Long commentId, ObjectiveCommentConverterConfig config) {
		ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);
		ObjectiveComment objComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
		if (objComment != null) {
			// Now Set Users
			Set<User> users = new HashSet<>();
			Query sharingQuery = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
			ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, sharingQuery);
			for (ObjectiveCommentSharingEntity cu : userEntities) {
				UserEntity userEntity = cu.getUser();
				// Shared users are built here from the stored user key, with the key used for two
				// fields and the other fields left null. getComments instead goes through
				// UserConverter.
				users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
			}
			objComment.setSharedUsers(users);
		}
		return objComment;
	}

	@Override
	public void deleteObjectiveComment(Long companyId, Long commentId) {
		// An unknown id leaves everything unchanged.
		ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);		
		if (entity != null) {
			// Need to delete mapped entities first
			deleteObjectiveCommentUsers(commentId);
			ao.delete(entity);
		}
	}

	@Override
	public Long getObjectiveCommentsCount(Long companyId, Long objectiveId) {
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(objectiveId);
		StringBuilder whereClause = new StringBuilder();
		// Counts only objective level comments, using the same conditions as
		// findAllObjectiveComments but without the user join.
		whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append("okr_id".toUpperCase()).append(" IS NULL ").append(" AND ");
		whereClause.append("kr_type".toUpperCase()).append(" IS NULL ");
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		return (long) ao.count(ObjectiveCommentEntity.class, q);
	}

	@Override
	public List<Objective> getObjectivesInCycle(Long cycleId, ObjectiveConverterConfig config) {
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(cycleId);
		// Deleted objectives are excluded.
		paramArray.add(false);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);

		return ObjectiveConverter.objEntiColleToObjeColle(lst, config);
	}

	@Override
	public List<Objective> getDueDatePassedObjectives(Long companyId, Date userLocalDate, List<Long> statuses, Long cycleId) {
		List<Object> paramArray = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		// One "?" is produced per status, for example three statuses give "?, ?, ?". The statuses
		// are then bound in that order. An empty list yields "IN ( )".
		String commaList =  String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
		whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
		paramArray.addAll(statuses);

		whereClause.append(" AND ");
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		paramArray.add(false);

		whereClause.append(" AND ");
		// The comparison is strict, so an objective due exactly at userLocalDate does not count as
		// passed.
		whereClause.append("due_date".toUpperCase()).append(" < ? ");
		paramArray.add(userLocalDate);

		// With no cycle id, objectives from all cycles are included.
		if (cycleId != null) {
			whereClause.append(" AND ");
			whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			paramArray.add(cycleId);
		}

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		// The cycle converter config is set so that the converted objectives carry their cycle.
		ObjectiveConverterConfig objectiveConverterConfig = new ObjectiveConverterConfig();
		objectiveConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
		return ObjectiveConverter.objEntiColleToObjeColle(lst, objectiveConverterConfig);
	}

	@Override
	public ObjectiveRelation addObjectiveRelation(Long companyId, ObjectiveRelationVo objectiveRelationVo) {
		ObjectiveRelationEntity entity = ao.create(ObjectiveRelationEntity.class, 
				new DBParam("relation_type".toUpperCase(), objectiveRelationVo.getRelationType()), 
				new DBParam("source_id".toUpperCase(), objectiveRelationVo.getSourceId() != null ? objectiveRelationVo.getSourceId() : null),
				new DBParam("link_id".toUpperCase(), objectiveRelationVo.getLinkId() != null ? objectiveRelationVo.getLinkId() : null));
				// Audit fields are set after creation, from the current authentication context.
				AOUtils.setAuditInfoOnCreate(entity, authContext);
		
		// Empty configs for both ends mean the source and link objectives are converted with
		// default settings.
		ObjectiveRelationConverterConfig config = new ObjectiveRelationConverterConfig();
		config.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
		config.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
		
		ObjectiveRelation objectiveRelation = ObjectiveRelationConverter.toObjectiveRelationImpl(entity, config);
		
		// History is recorded from the converted relation after the entity exists, marked as an
		// insert.
		createObjectiveRelationHistory(objectiveRelation, HistoryAction.INSERTED);
		return objectiveRelation;
	}

}
