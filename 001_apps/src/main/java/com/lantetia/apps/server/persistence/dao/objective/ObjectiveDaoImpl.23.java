package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.CustomFieldHistoryVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
	
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
	
	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;

	/**
	 * Builds the SQL for comment activities on objectives the user may see, tied to the outer
	 * activity row through alias "a". Parameters are appended to paramObjCommentSubQuery in
	 * placeholder order, and the caller must bind them in that order.
	 */
	private String buildObjectiveCommentActivitySubquery(Connection cn, final User loggedInUser,
			final List<Object> paramObjCommentSubQuery, final ViewPermFilter vpfComment,
			final boolean unitVisibilityEnabled) throws SQLException {
		final String commentAlias = "oc."; // Objective Comment Alias
		final JdbcQuery okrCommentSubQuery = new JdbcQuery(cn, ao, commentAlias + "id".toUpperCase(), false);
		okrCommentSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
				.alias(ObjectiveEntity.class, "obj");
		okrCommentSubQuery
				.join(ObjectiveEntity.class, commentAlias + "objective_id".toUpperCase() + " = obj." + "id".toUpperCase());
		final StringBuilder okrCmntSubQueryWhere = new StringBuilder(commentAlias).append("id".toUpperCase())
				.append(" = ").append("a.").append(okrCommentSubQuery.processId("child_entity_id".toUpperCase()))
				.append(" AND ").append("a.").append("activity_type".toUpperCase())
				.append(" IN ( ").append("?, ?)");
		// These two values bind the "?, ?" of the IN list just appended; they must come before any
		// parameter added by the sharing or permission clauses, which append text after it.
		paramObjCommentSubQuery.add(ActivityTypeEnum.ADD_COMMENT.getType());
		paramObjCommentSubQuery.add(ActivityTypeEnum.UPDATE_COMMENT.getType());
		// BUILDING COMMENT SHARING WHERE CLAUSE
		final StringBuilder commentSharingSubQuerySql = new StringBuilder();
		// Sharing must be applied before the permission clause, since both append to the same
		// where text and params list and their order must match.
		buildCommentSharingClause(commentSharingSubQuerySql, okrCmntSubQueryWhere, paramObjCommentSubQuery, cn,
				loggedInUser);

		// The placeholder names given here mark the user and team EXISTS subqueries for this
		// comment query, so they stay apart from markers used by other subqueries.
		buildPermissionWhereClause(cn, loggedInUser, vpfComment, okrCmntSubQueryWhere, paramObjCommentSubQuery,
				unitVisibilityEnabled, "obj", "$USER_EXISTS_COMMENT_SUBQUERY$", "$TEAM_EXISTS_COMMENT_SUBQUERY$");
		okrCommentSubQuery.where(okrCmntSubQueryWhere.toString(), paramObjCommentSubQuery.toArray());
		String okrCommentSubQuerySql = okrCommentSubQuery.getSql(ObjectiveCommentEntity.class);
		// put the comment sharing subquery in place of its placeholder
		okrCommentSubQuerySql = CommonUtils.replaceIfExists(okrCommentSubQuerySql, "$COMMENT_SHARING_EXISTS_SUBQUERY$",
				commentSharingSubQuerySql.toString());
		return okrCommentSubQuerySql;
	}

	/**
	 * Appends "AND (shared with all OR shared with this user OR created by this user)" to the
	 * comment where clause. The sharing subquery SQL goes into commentSharingSubQuerySql, and only
	 * a marker goes into the where text.
	 */
	private void buildCommentSharingClause(final StringBuilder commentSharingSubQuerySql,final StringBuilder okrCmntSubQueryWhere,
			final List<Object> params, final Connection cn, final User loggedInUser) throws SQLException {
		// A super admin sees every comment, so no sharing filter is added; a null user is treated
		// as not super admin and gets the filter.
		final boolean isLoggedInUserSuperAdmin = loggedInUser!=null ? loggedInUser.isSuperAdmin():false;
		if (isLoggedInUserSuperAdmin) {
			return;
		}
		okrCmntSubQueryWhere.append(" AND ");
		okrCmntSubQueryWhere.append("( ");
		okrCmntSubQueryWhere.append("oc.").append("shared_with".toUpperCase()).append(" = ?");
		params.add(SharedWithOptsEnum.ALL_USERS.getId());
		okrCmntSubQueryWhere.append(" OR ");
		final JdbcQuery userSubQuery = new JdbcQuery(cn, ao, "cu." + "obj_comment_id".toUpperCase(), false);
		userSubQuery.from(ObjectiveCommentSharingEntity.class).alias(ObjectiveCommentSharingEntity.class, "cu");
		final List<Object> userParams = new ArrayList<>();
		final StringBuilder userWhere = new StringBuilder();
		userWhere.append("cu.").append("obj_comment_id".toUpperCase());
		userWhere.append(" = ");
		userWhere.append("oc.").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");
		userWhere.append("cu.").append("user_id".toUpperCase()).append(" = ?");
		// With no logged-in user, id 0 and an empty account id are bound, so the user matches only
		// comments shared with all users.
		userParams.add(loggedInUser!=null ? loggedInUser.getId():0);
		// The where clause has a single placeholder, so the values are bound through the outer
		// query: they are appended to params after the EXISTS text, keeping placeholder order left
		// to right.
		userSubQuery.where(userWhere.toString(), new Object[] { userParams });
		commentSharingSubQuerySql.append(userSubQuery.getSql(ObjectiveCommentSharingEntity.class));
		// The placeholder is swapped for the sharing subquery SQL only after the outer query's
		// getSql, in buildObjectiveCommentActivitySubquery, so this marker text must match the one
		// replaced there exactly.
		okrCmntSubQueryWhere.append(" EXISTS (").append("$COMMENT_SHARING_EXISTS_SUBQUERY$").append(")");
		params.addAll(userParams);
		okrCmntSubQueryWhere.append(" OR ");
		okrCmntSubQueryWhere.append("oc.").append("created_by".toUpperCase()).append(" = ?");
		params.add(loggedInUser!=null ? loggedInUser.getAccountId():"");
		okrCmntSubQueryWhere.append(")");
	}

	/**
	 * Reads activity rows into result. Columns are read by position, so the outer select must list
	 * them as: five longs, a timestamp, the nullable child entity id, then info.
	 */
	private void buildActivityStreamResult(final Connection cn, final String sql, final JdbcQuery acitvityQuery,
			final List<ActivityResponseVo<OKRActivity>> result) throws SQLException {
		try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			acitvityQuery.setParameters(stmt);
			acitvityQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				acitvityQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					final OKRActivity act = new OKRActivity();
					final ActivityResponseVo<OKRActivity> res = new ActivityResponseVo<>(rs.getLong(1), rs.getLong(2),
							rs.getLong(3), rs.getLong(4), null, rs.getLong(5), rs.getTimestamp(6));
					// getLong returns 0 for SQL NULL, so wasNull tells a real child id from a
					// missing one; with no child, none of the key result, action, comment or
					// alignment parts get set.
					Long childEntityId = rs.getLong(7);
					if (!rs.wasNull()) {
						res.setChildEntityId(childEntityId);
						setKrAndAction(res, childEntityId, act);

					}
					res.setInfo(rs.getString(8));

					setObjectiveAndCommentActivity(act, res);
					// Alignment rows hold the source objective in the entity id and the linked
					// objective in the child id.
					if ((ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType().equals(res.getActivityType())
							|| ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType().equals(res.getActivityType()))
							&& res.getChildEntityId() != null) {
						ObjectiveLinkVo link = new ObjectiveLinkVo();
						ObjectiveVo sourceLink = new ObjectiveVo();
						sourceLink.setId(res.getEntityId());
						link.setSourceObjective(sourceLink);
						ObjectiveVo linkedLink = new ObjectiveVo();
						linkedLink.setId(res.getChildEntityId());
						link.setLinkObjective(linkedLink);
						act.setLink(link);

					}
					// For cycle archive and restore, the entity id is the cycle id, not an
					// objective id.
					if ((ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType().equals(res.getActivityType())
							|| ActivityTypeEnum.OKR_CYCLE_RESTORED.getType().equals(res.getActivityType()))
							&& res.getEntityId() != null) {
						ObjectiveCycleVo cycle = new ObjectiveCycleVo();
						cycle.setId(res.getEntityId());
						act.setCycle(cycle);

					}
					res.setEntity(act);
					result.add(res);
				}
			}
		}
	}

	/**
	 * Objective activity types take the entity id as the objective; comment activity types take
	 * the child id as the comment and are skipped when it is null.
	 */
	private void setObjectiveAndCommentActivity(OKRActivity act, ActivityResponseVo<OKRActivity> res) {

		if (ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType().equals(res.getActivityType())) {
			ObjectiveVo obj = new ObjectiveVo();
			obj.setId(res.getEntityId());
			act.setObjective(obj);
		}
		if ((ActivityTypeEnum.ADD_COMMENT.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.UPDATE_COMMENT.getType().equals(res.getActivityType()))
				&& res.getChildEntityId() != null) {
			ObjectiveCommentVo cmnt = new ObjectiveCommentVo();
			cmnt.setId(res.getChildEntityId());
			act.setComment(cmnt);

		}
	}

	/**
	 * Called only with a non-null child id, which means the key result or the key result action,
	 * depending on the activity type.
	 */
	private void setKrAndAction(ActivityResponseVo<OKRActivity> res, Long childEntityId, OKRActivity act) {
		if (ActivityTypeEnum.OKR_KR_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_EDITED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_DELETED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_MOVED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_PUNCH_IN.getType().equals(res.getActivityType())) {
			KeyResultVo kr = new KeyResultVo();
			kr.setId(childEntityId);
			act.setKeyResult(kr);
		}
		if (ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType().equals(res.getActivityType())) {
			KeyResultActionVo kra = new KeyResultActionVo();
			kra.setId(childEntityId);
			act.setKeyResultAction(kra);

		}
	}

	@Override
	public List<ObjectiveComment> findCommentsByIds(final Long companyId, final Set<Long> commentsIds) {
		final List params = new ArrayList();
		final StringBuilder qStr = new StringBuilder();
		// An empty id set gives "ID IN ( )", which is not valid SQL on common databases, so
		// callers should pass at least one id.
		qStr.append("id".toUpperCase()).append(" IN ( ");
		qStr.append(String.join(", ",
				Iterables.transform(commentsIds, Functions.constant("?"))))
				.append(")");
		params.addAll(commentsIds);
		final ObjectiveCommentEntity[] result = ao.find(ObjectiveCommentEntity.class,
				Query.select().where(qStr.toString(), params.toArray()));
		// The nested configs set how far the conversion goes: key results, and objectives with
		// their teams and labels.
		final ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
		config.setKeyResultConverterConfig(new KeyResultConverterConfig());
		final ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
		final TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConfig.setTeamConverterConfig(teamConfig);
		config.setObjectiveConverterConfig(objConfig);
		return ObjectiveCommentConverter.objCommentEntiColleToObjeCommentColle(Lists.newArrayList(result), config);
	}

	@Override
	public void saveCustomFieldHistory(final Long companyId, final CustomFieldHistoryVo cfHistory) {
		// The objective and key result ids may each be null, but the history revision and custom
		// field must be present or this throws a NullPointerException.
		ao.create(ObjectiveHistoryEntity.class,
				new DBParam("rev_id".toUpperCase(), cfHistory.getHistoryRevision().getId()),
				new DBParam("obj_id".toUpperCase(),
						cfHistory.getObjective() != null ? cfHistory.getObjective().getId() : null),
				new DBParam("kr_id".toUpperCase(),
						cfHistory.getKeyResult() != null ? cfHistory.getKeyResult().getId() : null),
				new DBParam("custom_field_id".toUpperCase(), cfHistory.getCustomField().getId()),
				new DBParam("value".toUpperCase(), cfHistory.getHistoryValue()),
				new DBParam("action".toUpperCase(), HistoryAction.INSERTED.value()),
				new DBParam("type".toUpperCase(), HistoryTypeEnum.CUSTOM_FIELD.getType()));
	}

	/**
	 * Loads the distinct issue ids linked to key results where neither the key result nor its
	 * objective is deleted. The key is not used in the query.
	 */
	private class LinkedIssuesCacheLoader implements CacheLoader<String, Set<Long>> {

		@Override
		public Set<Long> load(final String key) {
			final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((final Connection cn) -> {
				final Set<Long> issueIds = new HashSet<>();
				try {
					final JdbcQuery query = new JdbcQuery(cn, ao,
							new StringBuilder().append("kr").append(".").append("issue_id".toUpperCase()).toString(), false);
					query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr")
							.alias(ObjectiveEntity.class, "o");
					StringBuilder on = new StringBuilder();
					on.append("kr").append(".").append("objective_id".toUpperCase());
					on.append(" = ");
					on.append("o.").append("id".toUpperCase());
					query.join(ObjectiveEntity.class, on.toString());
					StringBuilder clause = new StringBuilder();
					clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
					clause.append(" AND ");
					clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
					List<Object> params = new ArrayList();
					params.add(Boolean.FALSE);
					params.add(Boolean.FALSE);
					query.distinct().where(clause.toString(), params.toArray());
					final String sql = query.getSql(KeyResultEntity.class);
					try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						query.setParameters(stmt);
						query.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							query.setQueryResultSetProperties(rs);
							while (rs.next()) {
									final long issueId = rs.getLong(1);
									issueIds.add(issueId);
							}
						}
					}
				} catch (final SQLException e1) {
					logger.error("SQLException in findObjForIssueCustomFields", e1);
					// On SQLException the loader returns null instead of the ids. On any other
					// error it returns the ids gathered so far, which may be partial.
					return null;
				} catch (final Exception e) {
					logger.error("Exception in findObjForIssueCustomFields", e);
				}
				return issueIds;
			});
		}
	}
	
	/**
	 * Loads the live objectives whose live key results point at the given issue, with their cycle
	 * and sharing data. On error it logs and returns what was loaded before the failure.
	 */
	private class IssueCustomFieldsObjCacheLoader implements CacheLoader<Long, List<Objective>> {

		@Override
		public List<Objective> load(final Long issueId) {
			final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((final Connection cn) -> {
				final List<Objective> result = new ArrayList<>();
				try {
					final String fields = StringUtils.join(ObjectiveBuilder.getIssueCacheFields(), ", ");
					final JdbcQuery query = new JdbcQuery(cn, ao, fields, false);
					// The query starts from ObjectiveEntity, and aliases are given to every table
					// the joins and the selected fields refer to.
					query.from(ObjectiveEntity.class).alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o")
							.alias(ObjectiveCycleEntity.class, "oc");				
					StringBuilder on = new StringBuilder();
					on.append("o.").append("id".toUpperCase());
					on.append(" = ");
					on.append("kr").append(".").append("objective_id".toUpperCase());
					query.join(KeyResultEntity.class, on.toString());
					on = new StringBuilder();
					on.append("o.").append("objective_cycle_id".toUpperCase());
					on.append(" = ");
					on.append("oc.").append("id".toUpperCase());
					query.join(ObjectiveCycleEntity.class, on.toString());
					StringBuilder clause = new StringBuilder();
					clause.append("kr").append(".").append("issue_id".toUpperCase()).append(" = ?");
					clause.append(" AND ");
					clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
					clause.append(" AND ");
					clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
					List<Object> params = new ArrayList();
					params.add(issueId);
					params.add(Boolean.FALSE);
					params.add(Boolean.FALSE);
					query.where(clause.toString(), params.toArray());
					final Map<Long, Objective> objMap = new HashMap<>();
					final String sql = query.getSql(ObjectiveEntity.class);
					try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						query.setParameters(stmt);
						query.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							query.setQueryResultSetProperties(rs);
							while (rs.next()) {
									final Objective obj = ObjectiveBuilder.buildWithIssueCacheFields(rs);
									result.add(obj);
									// An objective with several key results on the same issue
									// appears once per key result in result, but only the last one
									// is kept in objMap.
									objMap.put(obj.getId(), obj);
							}
						}
					}
					// Shared users and teams are filled through objMap. When duplicates exist,
					// only the instance kept in the map gets them, while the other copies in
					// result stay without them.
					setSharedUsers(cn, objMap);
					setSharedTeams(cn, objMap);
				} catch (final Exception e) {
					logger.error("Error in IssueCustomFieldsObjCacheLoader.load", e);
				}
				return result;
			});
		}
	}
}
