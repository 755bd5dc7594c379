package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;

	private final TransactionalExecutorFactory executorFactory;

	private final SettingDao<Setting> settingDao;

	/**
	 * Builds the SELECT list for one pie-chart slice, and it must stay in step with
	 * getPieChartGroupClause. Every non-aggregated column chosen here has to appear in that GROUP
	 * BY for the same attribute. DUE_DATE and PROGRESS select only the quoted selectVal label plus
	 * a count, so they have no group column. An attribute with no case yields an empty string.
	 */
	private String getPieChartSelectClause(Connection connection, OkrPieChartAttributesEnum attribute, String selectVal)
			throws SQLException {
		// The "ID" field list is never read here; the query object is only used for processId,
		// which quotes the counted id column.
		final JdbcQuery q = new JdbcQuery(connection, ao, "ID", false);
		final StringBuilder str = new StringBuilder();
		switch (attribute) {
		case OWNER:
			str.append("u.").append("id".toUpperCase()).append(", ");
			str.append("u.").append("display_name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case OBJ_CYCLE:
			str.append("oc.").append("id".toUpperCase()).append(", ");
			str.append("oc.").append("title".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case LABELS:
			str.append("l.").append("id".toUpperCase()).append(", ");
			str.append("l.").append("name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case STATUS:
			str.append("o.").append("status".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case KR_TYPE:
			str.append("kr.").append("okr_type".toUpperCase()).append(", ");
			str.append(" COUNT(").append("kr.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case DUE_DATE:
		case PROGRESS:
			str.append("'").append(selectVal).append("', ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case CONF_SCORE:
		case CONF_STATUS:
			str.append("o.").append("conf_status".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case TEAM:
			str.append("t.").append("id".toUpperCase()).append(", ");
			str.append("t.").append("name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		default:
			break;
		}
		return str.toString();
	}

	/**
	 * Mirror of getPieChartSelectClause: the same attribute must name the same columns in the same
	 * order, or the grouped query will not match the selected columns.
	 */
	private String getPieChartGroupClause(JdbcQuery q, OkrPieChartAttributesEnum attribute) {
		final StringBuilder str = new StringBuilder();
		switch (attribute) {
		case OWNER:
			str.append("u.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("u.").append(q.processId("display_name".toUpperCase()));
			break;
		case OBJ_CYCLE:
			str.append("oc.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("oc.").append(q.processId("title".toUpperCase()));
			break;
		case LABELS:
			str.append("l.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("l.").append(q.processId("name".toUpperCase()));
			break;
		case STATUS:
			str.append("o.").append(q.processId("status".toUpperCase()));
			break;
		case KR_TYPE:
			str.append("kr.").append(q.processId("okr_type".toUpperCase()));
			break;
		case CONF_SCORE:
		case CONF_STATUS:
			str.append("o.").append(q.processId("conf_status".toUpperCase()));
			break;
		case TEAM:
			str.append("t.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("t.").append(q.processId("name".toUpperCase()));
			break;
		default:
			break;
		}
		return str.toString();
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGradesByObjId(final Long companyId, final Long objectiveId) {
		// Read-only executor that joins the current transaction instead of forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
			try {
				List<Object> params = new ArrayList<>();
				final StringBuilder whereClause = new StringBuilder();
				gradesByObjIdWhereClause(whereClause, params, objectiveId);
				gradesMap = getGrades(connection, whereClause, params, null, null);
			} catch (SQLException e) {
				logger.error("Error in getGradesByObjId api", e);
			}
			return gradesMap;
		});
	}

	/**
	 * Each value is added to params right after its "?" is appended, so the bind order matches the
	 * placeholder order.
	 */
	private void gradesByObjIdWhereClause(StringBuilder whereClause, List<Object> params, Long objectiveId) {
		whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" = ? ");
		params.add(objectiveId);
		whereClause.append(" AND ");
		// Grades of deleted objectives are excluded even when the objective id matches.
		whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
	}

	@Override
	public Page<ActivityResponseVo<OKRActivity>> getActivityStream(final Long companyId, final User loggedInUser,
			final PageRequest pageReq, ViewPermFilter vpf) {
		// Users without view permission get an empty page without touching the database.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser)))
			return new PageImpl<>(Collections.emptyList(), pageReq, 0);

		final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
				SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting, or any value other than "true", counts as units disabled.
		final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(conn -> {
			final List<ActivityResponseVo<OKRActivity>> result = new ArrayList<>();
			int total = 0;

			final StringBuilder fieldsStr = new StringBuilder();
			fieldsStr.append("a.").append("id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("actor_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("activity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("created".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("child_entity_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("info".toUpperCase());

			try {
				final JdbcQuery query = new JdbcQuery(conn, ao, fieldsStr.toString(), false);
				query.from(ActivityEntity.class).alias(ActivityEntity.class, "a");
				final StringBuilder whereClause = new StringBuilder();
				final List<Object> params = new ArrayList<>();
				whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
				params.add(EntityTypeEnum.OKR.getType());
				whereClause.append(" AND ");
				whereClause.append("(").append(" ");

				// build sub query to filter full OKR activities
				final List<Object> paramObjectiveSubQuery = new ArrayList<>();
				String objectiveSubQuerySql = buildObjectiveActivitySubquery(conn, loggedInUser,
						paramObjectiveSubQuery, vpf, unitsEnabled);
				// The subquery goes in as a named placeholder and its SQL is substituted after
				// getSql, because where() only takes one flat clause string. The placeholder text
				// must not collide with real SQL.
				whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_EXISTS_SUBQUERY$").append(")");
				params.addAll(paramObjectiveSubQuery);

				whereClause.append(" OR ");
				// build sub query to filter OKR comment activities
				final List<Object> paramObjCommentSubQuery = new ArrayList<>();
				// The comment and link subqueries each get their own filter copy. Their permission
				// subqueries are tracked separately and replaced through their own placeholder
				// sets further down.
				final ViewPermFilter vpfComment = ViewPermFilter.populate(vpf);
				String objectiveCommentSubQuerySql = buildObjectiveCommentActivitySubquery(conn, loggedInUser,
						paramObjCommentSubQuery, vpfComment, unitsEnabled);
				whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ")
						.append("$OBJECTIVE_COMMENT_SUBQUERY$").append(")");
				params.addAll(paramObjCommentSubQuery);

				whereClause.append(" OR ");
				// build sub query to filter OKR link activities
				final List<Object> paramObjectiveLinkSubQuery = new ArrayList<>();
				final ViewPermFilter vpfLink = ViewPermFilter.populate(vpf);
				String objectiveLinkSubQuerySql = buildObjectiveLinkActivitySubquery(conn, loggedInUser,
						paramObjectiveLinkSubQuery, vpfLink, unitsEnabled);
				whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ")
						.append("$OBJECTIVE_LINK_SUBQUERY$").append(")");
				params.addAll(paramObjectiveLinkSubQuery);
				
				whereClause.append(" OR ");
				// build sub query to filter OKR Cycle activities
				final List<Object> paramObjCycleSubQuery = new ArrayList<>();
				String objCycleSubQuerySql = buildObjCycleActivitySubquery(conn, paramObjCycleSubQuery);
				whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ")
				.append("$OBJECTIVE_CYCLE_SUBQUERY$").append(")");
               params.addAll(paramObjCycleSubQuery);

				whereClause.append(")");

				query.where(whereClause.toString(), params.toArray());
				// Limit and offset are set before the count SQL is taken. The count flag of getSql
				// is relied on to produce a row count over the whole filter rather than the page.
				query.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());

				String countSql = query.getSql(ActivityEntity.class, true);

				// Ordering is added only after the count SQL is captured, so the count statement
				// carries no ORDER BY.
				final StringBuilder orderClause = new StringBuilder();
				orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
				query.order(orderClause.toString());
				String sql = query.getSql(ActivityEntity.class);

				// replace the search sub query placeholders with the sub queries
				if (sql.indexOf("$OBJECTIVE_EXISTS_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
				}

				// replace the comment sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_COMMENT_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
				}
				// replace the link sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_LINK_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
				}
				// replace the Cycle sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_CYCLE_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
				}

				// replace the team and user permission subqueries if they are present in the sql
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
				countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

				// replace comment subquery sql if it is present
				sql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(),
						vpfComment.getPermUserSubQuery(), sql);
				countSql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(),
						vpfComment.getPermUserSubQuery(), countSql);

				// replace link subquery sql if it is present
				sql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), sql);
				countSql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(),
						countSql);

				// count the matching activities, then load the requested page
				try (PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmtCount);

					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as zero rows.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The page query runs only when something matched, which avoids a second round
					// trip for an empty stream.
					if (total > 0) {
						this.buildActivityStreamResult(conn, sql, query, result);
					}
				}

			} catch (SQLException e) {
				logger.error("Exception in getActivityStream", e);
			}

			// The returned page carries only the number and size of the request, not its sort.
			PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());
			return new PageImpl<>(result, pageRequest, total);
		});
	}

	/**
	 * Builds a subquery of objective ids correlated to the outer activity alias "a", restricted by
	 * the viewer's permissions and to objective and KR activity types. Its parameters go into
	 * paramObjectiveSubQuery in placeholder order: permission values first, then the activity
	 * types.
	 */
	private String buildObjectiveActivitySubquery(final Connection connection, final User loggedInUser,
			final List<Object> paramObjectiveSubQuery, final ViewPermFilter vpf, final boolean unitVisibilityEnabled)
			throws SQLException {

		final JdbcQuery okrSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(), false);
		okrSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
		final StringBuilder objSubWhere = new StringBuilder();
		objSubWhere.append("o.").append("id".toUpperCase()).append(" = a.")
				.append(okrSubQuery.processId("entity_id".toUpperCase()));

		// append permission check to the where clause
		buildPermissionWhereClause(connection, loggedInUser, vpf, objSubWhere, paramObjectiveSubQuery,
				unitVisibilityEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		// filter objective activities by types
		final List<Long> activityTypes = Arrays.asList(ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType(),
				ActivityTypeEnum.OKR_KR_CREATED.getType(), ActivityTypeEnum.OKR_KR_EDITED.getType(),
				ActivityTypeEnum.OKR_KR_DELETED.getType(), ActivityTypeEnum.OKR_KR_MOVED.getType(),
				ActivityTypeEnum.OKR_KR_PUNCH_IN.getType(), ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType(),
				ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
		// One "?" per activity type. The 17 types above give "?, ?, ... ?" with 17 marks, followed
		// by the 17 values in the same order.
		objSubWhere.append(" AND ").append("(").append("a.").append("activity_type".toUpperCase())
				.append(" IN ( ")
				.append(String.join(", ", Iterables.transform(activityTypes, Functions.constant("?"))))
				.append(")");
		paramObjectiveSubQuery.addAll(activityTypes);
		objSubWhere.append(") ");

		okrSubQuery.where(objSubWhere.toString(), new Object[] { paramObjectiveSubQuery });
		return okrSubQuery.getSql(ObjectiveEntity.class);

	}

	/**
	 * Cycle archive and restore activities, matched on entity_id against the cycle table. No
	 * permission filter is added for cycles.
	 */
	private String buildObjCycleActivitySubquery(final Connection connection, final List<Object> paramObjCycleSubQuery)
			throws SQLException {
		final String objCycleAlias = "ocl.";
		final JdbcQuery objCycleSubQuery = new JdbcQuery(connection, ao,
				objCycleAlias + "id".toUpperCase(), false);
		objCycleSubQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "ocl");
		final StringBuilder objCycleSubQueryWhere = new StringBuilder(objCycleAlias)
				.append("id".toUpperCase()).append(" = ").append("a.")
				.append(objCycleSubQuery.processId("entity_id".toUpperCase())).append(" AND ")
				.append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");

		paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType());
		paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_RESTORED.getType());
		objCycleSubQuery.where(objCycleSubQueryWhere.toString(), paramObjCycleSubQuery.toArray());

		return objCycleSubQuery.getSql(ObjectiveCycleEntity.class);

	}

	/**
	 * Alignment activities are matched through child_entity_id, the other objective in the link,
	 * and are filtered by the viewer's permission on that objective.
	 */
	private String buildObjectiveLinkActivitySubquery(final Connection connection, final User loggedInUser,
			final List<Object> paramObjectiveLinkSubQuery, final ViewPermFilter vpfLink,
			final boolean unitVisibilityEnabled) throws SQLException {

		final String objLinkAlias = "olink.";
		final JdbcQuery okrlinkSubQuery = new JdbcQuery(connection, ao,
				objLinkAlias + "id".toUpperCase(), false);
		okrlinkSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "olink");
		final StringBuilder okrLinkSubQueryWhere = new StringBuilder(objLinkAlias)
				.append("id".toUpperCase()).append(" = ").append("a.")
				.append(okrlinkSubQuery.processId("child_entity_id".toUpperCase())).append(" AND ")
				.append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");

		// The type values are added before buildPermissionWhereClause appends its own, because
		// their "?" marks come first in the clause.
		paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType());
		paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());

		// Link-specific placeholder names keep these permission subqueries apart from the
		// objective ones, so replacePermissionLinkSubQueries fills only this subquery.
		buildPermissionWhereClause(connection, loggedInUser, vpfLink, okrLinkSubQueryWhere, paramObjectiveLinkSubQuery,
				unitVisibilityEnabled, "olink", "$USER_EXISTS_LINK_SUBQUERY$", "$TEAM_EXISTS_LINK_SUBQUERY$");

		okrlinkSubQuery.where(okrLinkSubQueryWhere.toString(), paramObjectiveLinkSubQuery.toArray());

		return okrlinkSubQuery.getSql(ObjectiveEntity.class);
	}

}
