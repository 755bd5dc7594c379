/*
 * Persists feedback rows and their label, shared-user and shared-team link rows through
 * ActiveObjects, and answers list, activity-stream, usage-report and chart queries with SQL built
 * by hand and run on a JDBC connection from a transactional executor. Most query methods build a
 * JdbcQuery, render it with getSql, then patch the text: tokens in the select list or WHERE clause
 * are swapped for aggregate expressions or separately rendered subqueries, and GROUP BY or extra
 * join conditions are appended. Parameter values are collected in the same order as the ? markers
 * they fill, so any builder that appends SQL text must append its values at the same point.
 * findAll builds its predicates through a chain of builder methods, counts, fetches one page, and
 * then enriches that page with users, labels, sharing and comment counts using one batched query
 * for each kind. Failures inside the JDBC query paths are logged, and the method returns whatever
 * it had gathered.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.server.converter.FeedbackConverter;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.SqlUtils;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackUserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackLabelEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTeamsEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackUsersEntity;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DateRange;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing the feedback DAO. Writes go through ActiveObjects entities. Reads
 * that need joins, grouping or paging run as raw SQL inside executor callbacks. companyId is
 * accepted by every public method but is not used in the code shown.
 */
@Component
public class FeedbackDaoImpl implements FeedbackDao<Feedback> {

	/**
	 * Tokens that the findAll builders place in predicate text where a separately rendered EXISTS
	 * or NOT IN subquery belongs. replaceFindAllSubQueries swaps them for the buffered subquery
	 * SQL after the outer statement has been rendered.
	 */
	private static final String USER_EXISTS_SUBQUERY = "$USER_EXISTS_SUBQUERY$";
	private static final String TEAM_EXISTS_SUBQUERY = "$TEAM_EXISTS_SUBQUERY$";
	private static final String FEEDBACK_IN_SUBQUERY = "$FEEDBACK_IN_SUBQUERY$";
	private Logger logger = LoggerFactory.getLogger(FeedbackDaoImpl.class);

	/**
	 * ActiveObjects handle used for entity create, find, count and delete, and passed to every
	 * JdbcQuery this class builds.
	 */
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	/**
	 * Supplies the executors whose callbacks receive the JDBC Connection for every raw SQL method.
	 * Each call creates its own executor.
	 */
	private final TransactionalExecutorFactory executorFactory;

	private static final String FEEDBACK_ALIAS = " = F.";

	/**
	 * ActiveObjects is mandatory: construction fails with a NullPointerException through
	 * Preconditions.checkNotNull when it is null. The other two collaborators are stored as given.
	 */
	@Inject
	public FeedbackDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory executorFactory) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
	}

	/**
	 * Inserts one feedback row from the value object, applies audit info, converts the entity
	 * back, then writes label and sharing link rows keyed by the new id. The vo must carry a tag,
	 * a creator and a receiver, because their ids are read directly.
	 */
	@Override
	public Feedback createFeedback(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig) {
		// When the feedback answers a request, the request's resource id and type overwrite
		// whatever the vo carried, so the stored resource always follows the request.
		if (feedbackVo.getFeedbackRequest() != null) {
			FeedbackRequestEntity feedbackRequest = ao.get(FeedbackRequestEntity.class,
					feedbackVo.getFeedbackRequest().getId());
			feedbackVo.setResourceId(feedbackRequest.getResourceId());
			feedbackVo.setResourceType(feedbackRequest.getResourceType());
		}
		// Resource type is stored only when the resource id is not blank; for example, resource id
		// "   " with any type stores a null type. The request id column stays null when there is
		// no request or the request has no id.
		FeedbackEntity entity = ao.create(FeedbackEntity.class,
				new DBParam("message".toUpperCase(), feedbackVo.getMessage()),
				new DBParam("shared_with".toUpperCase(), feedbackVo.getVisibility()),
				new DBParam("feedback_tag_id".toUpperCase(), feedbackVo.getFeedbackTag().getId()),
				new DBParam("resource_id".toUpperCase(), feedbackVo.getResourceId()),
				new DBParam("resource_type".toUpperCase(),
						StringUtils.isNotBlank(feedbackVo.getResourceId()) ? feedbackVo.getResourceType() : null),
				new DBParam("creator_id".toUpperCase(), feedbackVo.getCreator().getId()),
				new DBParam("receiver_id".toUpperCase(), feedbackVo.getReceiver().getId()),
				new DBParam("feedback_request_id".toUpperCase(),
						feedbackVo.getFeedbackRequest() != null && feedbackVo.getFeedbackRequest().getId() != null
								? feedbackVo.getFeedbackRequest().getId()
								: null),
				new DBParam("trigger_source".toUpperCase(), feedbackVo.getTriggerSourceType()));
		// Audit info is applied before conversion, so the converter reads the stamped entity.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
		// Link rows need the generated feedback id, so they are written only after conversion has
		// produced a Feedback carrying that id.
		createFeedbackRelatedEntries(feedbackVo, feedback);
		return feedback;
	}

	/**
	 * Copies the requested labels onto the returned Feedback as loaded LabelVo objects, writes one
	 * label link row per label, then writes sharing rows. Both create and update use it; update
	 * calls it right after deleting the old link rows.
	 */
	private void createFeedbackRelatedEntries(FeedbackVo feedbackVo, Feedback feedback) {

		if (feedbackVo.getLabels() != null) {
			Set<Label> labels = new HashSet<>();
			for (LabelVo l : feedbackVo.getLabels()) {
				// Ids of zero or below are skipped, so labels that were never saved cause neither
				// a lookup nor a link row.
				if (l.getId() > 0) {
					LabelEntity labelEntity = ao.get(LabelEntity.class, l.getId());
					labels.add(LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig()));
				}
			}
			feedback.setLabels(labels);
		} else {
			// A null label list leaves the feedback without labels, and createFeedbackLabel then
			// writes nothing. An empty list gives an empty set with the same effect.
			feedback.setLabels(null);
		}

		createFeedbackLabel(feedback);
		createSharings(feedbackVo, feedback);
	}

	/**
	 * Writes user and team link rows only for SELECT_USERS visibility. For any other visibility no
	 * sharing rows are written, and the shared sets are left as the converter produced them.
	 */
	private void createSharings(FeedbackVo feedbackVo, Feedback feedback) {

		if (SharedWithOptsEnum.SELECT_USERS.getId().equals(feedbackVo.getVisibility())) {
			if (feedbackVo.getSharedUsers() != null) {
				// NOTE: These objects aren't persistent.
				Set<User> users = feedbackVo.getSharedUsers().stream().filter(u -> u.getId() > 0).map(User::getId)
						.map(id -> ao.get(UserEntity.class, id)).map(entity -> new UserVo(entity.getId(), null,
								entity.getKey(), entity.getKey(), entity.getUsername(), entity.getDisplayName()))
						.collect(Collectors.toSet());
				feedback.setSharedUsers(users);
			} else {
				feedback.setSharedUsers(null);
			}
			// Called even when the user set is null; it then writes nothing, so a SELECT_USERS
			// feedback can end up with no user rows.
			createFeedbackUsers(feedback);

			// Team ids of zero or below are dropped before lookup, as for users. Each remaining id
			// becomes one FeedbackTeamsEntity row in createFeedbackTeams.
			if (feedbackVo.getSharedTeams() != null) {
				// NOTE: These objects aren't persistent.
				Set<Team> teams = feedbackVo.getSharedTeams().stream().filter(t -> t.getId() > 0).map(Team::getId)
						.map(id -> ao.get(TeamEntity.class, id)).map(entity -> new TeamVo(null, entity.getId(), entity.getName(),
								null, entity.getDeleted(), entity.getIsActive())).collect(Collectors.toSet());
				feedback.setSharedTeams(teams);
			} else {
				feedback.setSharedTeams(null);
			}
			createFeedbackTeams(feedback);
		}
	}

	/**
	 * Writes one link row per label, pairing the label id with the feedback id; a null label set
	 * writes nothing. Nothing here checks for an existing pair, so callers that rewrite links
	 * delete the old rows first.
	 */
	private void createFeedbackLabel(Feedback feedback) {

		if (feedback.getLabels() != null)
			for (Label l : feedback.getLabels()) {
				ao.create(FeedbackLabelEntity.class, new DBParam("label_id".toUpperCase(), l.getId()),
						new DBParam("feedback_id".toUpperCase(), feedback.getId()));
			}
	}

	/**
	 * Writes one FeedbackUsersEntity row per shared user; a null set writes nothing.
	 */
	private void createFeedbackUsers(Feedback feedback) {

		if (feedback.getSharedUsers() != null)
			for (User u : feedback.getSharedUsers()) {
				ao.create(FeedbackUsersEntity.class, new DBParam("user_id".toUpperCase(), u.getId()),
						new DBParam("feedback_id".toUpperCase(), feedback.getId()));
			}
	}

	/**
	 * Writes one FeedbackTeamsEntity row per shared team; a null set writes nothing.
	 */
	private void createFeedbackTeams(Feedback feedback) {

		if (feedback.getSharedTeams() != null)
			for (Team t : feedback.getSharedTeams()) {
				ao.create(FeedbackTeamsEntity.class, new DBParam("team_id".toUpperCase(), t.getId()),
						new DBParam("feedback_id".toUpperCase(), feedback.getId()));
			}
	}

	/**
	 * Finds every label link row of the feedback and deletes them one at a time. For a feedback
	 * without labels the lookup runs and nothing is deleted.
	 */
	private void deleteFeedbackLabel(Long feedbackId) {

		Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
		FeedbackLabelEntity[] entities = ao.find(FeedbackLabelEntity.class, query);

		for (FeedbackLabelEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Removes every shared-user link row of the feedback, one delete per row.
	 */
	private void deleteFeedbackUsers(Long feedbackId) {

		Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
		FeedbackUsersEntity[] entities = ao.find(FeedbackUsersEntity.class, query);

		for (FeedbackUsersEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Removes every shared-team link row of the feedback, one delete per row.
	 */
	private void deleteFeedbackTeams(Long feedbackId) {

		Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
		FeedbackTeamsEntity[] entities = ao.find(FeedbackTeamsEntity.class, query);

		for (FeedbackTeamsEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Looks the feedback up by its ID column and converts the first match. An unknown id yields
	 * Optional.empty().
	 */
	@Override
	public Optional<Feedback> findById(Long companyId, Long id, FeedbackConverterConfig feedbackConverterConfig) {
		Query query = Query.select().where("id".toUpperCase() + " = ? ", id);
		FeedbackEntity[] entities = ao.find(FeedbackEntity.class, query);
		Feedback feedback = null;
		if (entities.length > 0) {
			FeedbackEntity entity = entities[0];
			feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
		}
		return Optional.ofNullable(feedback);
	}

	/**
	 * Tokens and map keys for getActivityStream. The two tokens sit inside the WHERE text. The SQL
	 * for each subquery, the where clause and its parameter list travel from
	 * buildGetActivityStreamWhereClause back to its caller in a map under these keys.
	 */
	private static final String FB_SUBQUERY_PLACE_HOLDER = "$FB_EXISTS_SUBQUERY$";
	private static final String FBR_SUBQUERY_PLACE_HOLDER = "$FBR_EXISTS_SUBQUERY$";
	private static final String FB_SUBQUERY_SQL = "fbSubQuerySql";
	private static final String FBR_SUBQUERY_SQL = "fbrSubQuerySql";
	private static final String WHERE_CLAUSE = "whereClause";
	private static final String PARAMS = "params";

	/**
	 * Returns one page of feedback matching the filter. It builds the WHERE text and its parameter
	 * list, renders a count statement and a paged statement from the same JdbcQuery, and splices
	 * in the buffered subqueries. It runs the count first and the page query only when the count
	 * is positive, then fills in users, labels, sharing and comment counts.
	 */
	@Override
	public Page<Feedback> findAll(Long companyId, Pageable pageable, FeedbackFilter filter) {

		// The flags ask for a read-only executor that does not require a new transaction. The
		// value returned by the lambda becomes the method result.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			// The selected columns come from FeedbackBuilder, which also reads each row in the
			// loop below, so the two must stay in step.
			String fieldsStr = StringUtils.join(FeedbackBuilder.getFields(), ",");
			List<Feedback> feedbackList = new ArrayList<>();
			int total = 0;
			try {
				JdbcQuery feedbackQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				// F is the alias every predicate builder below refers to. FT joins the tag row
				// through F.FEEDBACK_TAG_ID.
				feedbackQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "F");
				StringBuilder on = new StringBuilder();
				on.append("F.").append("feedback_tag_id".toUpperCase());
				on.append(" = ");
				on.append("FT.").append("id".toUpperCase());
				feedbackQuery.join(FeedbackTagEntity.class, on.toString()).alias(FeedbackTagEntity.class, "FT");

				// params and predicates grow in lockstep: each builder appends its SQL and the
				// values for its ? markers at the same time, in marker order. Example: creators
				// [5, 9] and tags [2] give the predicates "F.CREATOR_ID IN ( ?, ? )" and
				// "F.FEEDBACK_TAG_ID IN ( ? )" with params [5, 9, 2].
				List<Object> params = new ArrayList<>();
				List<String> predicates = new ArrayList<>();

				buildFindAllWhereClause(params, predicates, filter, feedbackQuery);

				// Subquery SQL is rendered separately into these buffers and spliced in after the
				// outer statement is rendered. The predicates hold only tokens, while the subquery
				// values go straight into params at the token's position.
				StringBuilder teamSubQuerySql = new StringBuilder();
				StringBuilder userSubQuerySql = new StringBuilder();
				StringBuilder feedbackSubQuerySql = new StringBuilder();

				// The alternatives collected here are OR-ed into a single parenthesised predicate,
				// so any one permission or visibility path admits a row. The order of these calls
				// fixes the order of their values in params.
				List<String> orPredicates = new ArrayList<>();
				buildPermissionDirectIndirectManagers(connection, params, orPredicates, filter);
				buildFindAllVisibilityResourceOrClause(connection, params, orPredicates, teamSubQuerySql,
						userSubQuerySql, filter);
				buildFindAllVisibilityOrClauseForSuggetion(connection, params, orPredicates, teamSubQuerySql,
						userSubQuerySql, filter);

				if (!orPredicates.isEmpty()) {
					predicates.add("(" + StringUtils.join(orPredicates, " OR ") + ")");
				}

				// Runs after the OR group has been appended, so its predicates and values come
				// after those of the group, keeping the ? order aligned.
				buildFindAllForSuggetionCondition5(connection, params, feedbackSubQuerySql, filter, predicates,
						feedbackQuery);

				String whereClause = StringUtils.join(predicates, " AND ");
				StringBuilder orderClause = new StringBuilder();
				String countSql = "";
				// For random selection, the ordering text that SqlUtils returns for the database
				// product is appended to the WHERE text itself, so the count statement carries it
				// too. Otherwise the count is rendered before order(), so it has no ORDER BY.
				if (filter.getSelectRandomUsers()) {
					DatabaseMetaData metaData = connection.getMetaData();
					String databaseProductName = metaData.getDatabaseProductName();
					whereClause = whereClause + " " + SqlUtils.getRandomOrderClause(databaseProductName);
					feedbackQuery.where(whereClause, params.toArray());
					countSql = feedbackQuery.getSql(FeedbackEntity.class, true);
				} else {
					feedbackQuery.where(whereClause, params.toArray());
					buildFindAllOrderClause(orderClause);
					countSql = feedbackQuery.getSql(FeedbackEntity.class, true);
					feedbackQuery.order(orderClause.toString());
				}
				// Both statements get the same subquery text. The count must be patched as well,
				// or it would still contain the bare tokens.
				countSql = replaceFindAllSubQueries(countSql, teamSubQuerySql, userSubQuerySql, feedbackSubQuerySql);
				// Limit and offset are set only after the count SQL was rendered, so the total
				// covers every match, not just this page.
				feedbackQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				String sql = feedbackQuery.getSql(FeedbackEntity.class);
				sql = replaceFindAllSubQueries(sql, teamSubQuerySql, userSubQuerySql, feedbackSubQuerySql);
				// The count statement uses the page statement's parameter list, because both were
				// rendered from the same query and WHERE text.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					feedbackQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The page query runs only when something matched and the caller wants rows.
					// Count requests return an empty content list together with the total.
					if (total > 0 && !filter.isCountRequest()) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY)) {
							feedbackQuery.setParameters(stmt);
							feedbackQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								feedbackQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									Feedback feedback = FeedbackBuilder.build(rs);
									feedbackList.add(feedback);
								}
							}
						}
					}
				}

				// Runs after the statements are closed, on the same connection. With an empty list
				// the enrichment returns early inside getUsers and the setters.
				buildIfCountRequest(connection, feedbackList, filter);

			} catch (Exception e) {
				logger.error("Exception in findAll", e);
			}
			return new PageImpl<>(feedbackList, pageable, total);
		});
	}

	/**
	 * Enriches the page only for ordinary list requests, not for count or suggestion requests. A
	 * manager request loads only the MANAGER attribute for creators and receivers; other requests
	 * load the attributes the filter lists.
	 */
	private void buildIfCountRequest(Connection connection, List<Feedback> feedbackList, FeedbackFilter filter) {
		if (!filter.isCountRequest() && !filter.isFromFeedbackSuggetion()) {
			if (filter.isManagerReq()) {
				List<ProfileAttribute> profileAttrList = new ArrayList<>();
				ProfileAttributeVo profileAttr = new ProfileAttributeVo();
				profileAttr.setId(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue());
				profileAttrList.add(profileAttr);
				setFeedbackRelatedEntity(connection, feedbackList, profileAttrList);
			} else {
				setFeedbackRelatedEntity(connection, feedbackList, filter.getUserAttributes());
			}

		}
	}

	/**
	 * Adds up to two OR alternatives that let a manager see feedback about reports: one for direct
	 * reports, found by a subquery on MANAGER_ID, and one for the explicit indirect reporter ids.
	 * Both exclude feedback whose visibility is SHARED_WITH_NONE.
	 */
	private void buildPermissionDirectIndirectManagers(Connection connection, List<Object> params,
			List<String> orPredicates, FeedbackFilter filter) throws SQLException {
		User loggedInUser = filter.getLoggedInUser();
		if (filter.isHasManager()) {
			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
			subQ.where("peru." + "manager_id".toUpperCase() + " = ?", loggedInUser.getId());
			String subSql = subQ.getSql(UserEntity.class);
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append("F.").append("receiver_id".toUpperCase()).append(" IN ( ").append(subSql)
					.append(")");
			conditions.append(" AND ").append("F.").append("shared_with".toUpperCase())
					.append(" != ? ");
			// The inlined subquery's ? comes before the visibility ?, so params receive the user
			// id first and SHARED_WITH_NONE second.
			params.add(loggedInUser.getId());
			params.add(Feedback.SHARED_WITH_NONE);
			conditions.append(")");
			orPredicates.add(conditions.toString());
		}
		// Indirect reporters are inlined as a ? list. For example, [11, 12] gives "F.RECEIVER_ID
		// IN ( ?, ? ) AND F.SHARED_WITH != ?" with the values 11, 12 and SHARED_WITH_NONE.
		if (CollectionUtils.isNotEmpty(filter.getIndirectReporters())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append("F.").append("receiver_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(filter.getIndirectReporters(), Functions.constant("?"))))
					.append(")");
			conditions.append(" AND ").append("F.").append("shared_with".toUpperCase())
					.append(" != ? ");
			params.addAll(filter.getIndirectReporters());
			params.add(Feedback.SHARED_WITH_NONE);
			conditions.append(")");
			orPredicates.add(conditions.toString());
		}
	}

	/**
	 * Each placeholder is replaced only if it is present. The builders only add a placeholder when
	 * they also filled its buffer, but a buffer can receive two subqueries (resource and
	 * suggestion); their texts are then separated by the token and each occurrence gets its own
	 * text, in order.
	 */
	private String replaceFindAllSubQueries(String sql, StringBuilder teamSubQuerySql, StringBuilder userSubQuerySql,
			StringBuilder feedbackSubQuerySql) {
		// Example: a team buffer holding S1, the token, then S2 splits into [S1, S2]. The first
		// token in sql becomes S1 and the next becomes S2, matching the order in which findAll
		// calls the resource and suggestion builders.
		if (sql.indexOf(TEAM_EXISTS_SUBQUERY) != -1) {
			for (String part : teamSubQuerySql.toString().split(Pattern.quote(TEAM_EXISTS_SUBQUERY))) {
				int at = sql.indexOf(TEAM_EXISTS_SUBQUERY);
				sql = sql.substring(0, at) + part + sql.substring(at + TEAM_EXISTS_SUBQUERY.length());
			}
		}
		// The user and feedback tokens are replaced at every occurrence with the whole buffer
		// content.
		if (sql.indexOf(USER_EXISTS_SUBQUERY) != -1) {
			sql = sql.replace(USER_EXISTS_SUBQUERY, userSubQuerySql);
		}
		if (sql.indexOf(FEEDBACK_IN_SUBQUERY) != -1) {
			sql = sql.replace(FEEDBACK_IN_SUBQUERY, feedbackSubQuerySql);
		}
		return sql;
	}

	/**
	 * Produces a fixed newest-first order on F.ID. The loop maps only the "id" property to a
	 * column.
	 */
	private void buildFindAllOrderClause(StringBuilder orderClause) {
		Sort sort = Sort.by(Sort.Direction.DESC, "id");
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if ("id".equals(by)) {
				orderClause.append("F.").append("id".toUpperCase()).append(" ").append(dir.name());
			}
		}
	}

	/**
	 * For suggestion requests with a check date, keeps feedback created before that date whose
	 * receiver is active and has not received feedback from the same creators since then. Example:
	 * creators [4] give F.CREATED < D, a NOT IN over active receivers of creator 4's feedback
	 * created at or after D, and FRU.STATUS = ACTIVE, where D is the getToDate form of the check
	 * date.
	 */
	private void buildFindAllForSuggetionCondition5(Connection connection, List<Object> params,
			StringBuilder feedbackSubQuerySql, FeedbackFilter filter, List<String> predicates, JdbcQuery feedbackQuery)
			throws SQLException {
		if (filter.isFromFeedbackSuggetion() && filter.getSuggetionCheckDate() != null) {
			StringBuilder firstClause = new StringBuilder().append("F.")
					.append("created".toUpperCase()).append(" < ? ");
			predicates.add(firstClause.toString());
			params.add(DateFormatter.getToDate(filter.getSuggetionCheckDate()));

			// The subquery selects the receivers (FSU) of feedback by the given creators, joined
			// to their user rows (FSUU) so that only active receivers are kept.
			JdbcQuery feedbackSubQuery = new JdbcQuery(connection, ao, "FSU." + "receiver_id".toUpperCase(),
					false);
			StringBuilder whereClause = new StringBuilder();
			List<Object> feedbackSuggParams = new ArrayList<>();

			String creatorCommaList = String.join(", ",
					Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
			whereClause.append("FSU.").append("creator_id".toUpperCase()).append(" IN ( ")
					.append(creatorCommaList).append(" ) ");
			feedbackSuggParams.addAll(filter.getCreatorsIds());

			whereClause.append(" AND ").append("FSU.").append("created".toUpperCase()).append(" >= ? ");
			feedbackSuggParams.add(DateFormatter.getToDate(filter.getSuggetionCheckDate()));

			whereClause.append(" AND ").append("FSUU.").append("status".toUpperCase()).append(" = ? ");
			feedbackSuggParams.add(User.ACTIVE);

			feedbackSubQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "FSU")
					.alias(UserEntity.class, "FSUU");
			feedbackSubQuery.join(UserEntity.class, "FSU." + "receiver_id".toUpperCase() + " = FSUU."
					+ "id".toUpperCase());
			feedbackSubQuery.where(whereClause.toString(), feedbackSuggParams);
			feedbackSubQuerySql.append(feedbackSubQuery.getSql(FeedbackEntity.class));

			// The NOT IN holds only the token. Its values are added to params right after,
			// matching the token's place in the predicate list.
			StringBuilder clause = new StringBuilder().append("F.").append("receiver_id".toUpperCase())
					.append(" NOT IN ( ").append(FEEDBACK_IN_SUBQUERY).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(feedbackSuggParams);

			StringBuilder on = new StringBuilder();
			on.append("F.").append("receiver_id".toUpperCase());
			on.append(" = ");
			on.append("FRU.").append("id".toUpperCase());
			// Joins the receiver's user row as FRU so the outer query can require an active
			// receiver.
			feedbackQuery.join(UserEntity.class, on.toString()).alias(UserEntity.class, "FRU");

			StringBuilder clause1 = new StringBuilder().append("FRU.").append("status".toUpperCase())
					.append(" = ? ");
			predicates.add(clause1.toString());
			params.add(User.ACTIVE);
		}
	}

	/**
	 * For suggestion requests, adds three OR alternatives. The first is feedback shared with
	 * everyone. The second is feedback whose own receiver is an active selected user. The third is
	 * feedback shared with a team the receiver belongs to.
	 */
	private void buildFindAllVisibilityOrClauseForSuggetion(Connection connection, List<Object> params,
			List<String> orPredicates, StringBuilder teamSubQuerySql, StringBuilder userSubQuerySql, FeedbackFilter filter)
					throws SQLException {
		if (filter.isFromFeedbackSuggetion()) {
			StringBuilder clause = new StringBuilder().append("F.").append("shared_with".toUpperCase())
					.append(" = ?").append(" ");
			orPredicates.add(clause.toString());
			params.add(Feedback.SHARED_WITH_ALL);

			JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "FU." + "feedback_id".toUpperCase(),
					false);
			StringBuilder userWhere = new StringBuilder("FU.");
			// The F.-prefixed columns refer to the outer feedback row, which makes this EXISTS
			// subquery correlated to each candidate row.
			userWhere.append("feedback_id".toUpperCase()).append(" = F.")
					.append(userSubQuery.processId("id".toUpperCase())).append(" AND ").append("FU.")
					.append("user_id".toUpperCase()).append(" = F.")
					.append(userSubQuery.processId("receiver_id".toUpperCase())).append(" AND ")
					.append("U.").append("status".toUpperCase()).append(" = ? ");

			List<Object> userParams = new ArrayList<>();

			userParams.add(User.ACTIVE);
			userSubQuery.from(FeedbackUsersEntity.class).alias(FeedbackUsersEntity.class, "FU")
					.alias(UserEntity.class, "U");
			userSubQuery.join(UserEntity.class,
					"FU." + "user_id".toUpperCase() + " = U." + "id".toUpperCase());
			userSubQuery.where(userWhere.toString(), userParams);
			userSubQuerySql.append(userSubQuery.getSql(FeedbackUsersEntity.class));
			// Only the token goes into the OR list. The single ACTIVE value is appended to params
			// at the same point.
			StringBuilder clause1 = new StringBuilder().append(" EXISTS (").append(USER_EXISTS_SUBQUERY).append(") ");
			orPredicates.add(clause1.toString());
			params.addAll(userParams);

			JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "FT." + "feedback_id".toUpperCase(),
					false);
			StringBuilder teamWhere = new StringBuilder("FT.");
			teamWhere.append("feedback_id".toUpperCase()).append(" = F.")
					.append(teamSubQuery.processId("id".toUpperCase())).append(" AND ").append("UT.")
					.append("user_id".toUpperCase()).append(" = F.")
					.append(teamSubQuery.processId("receiver_id".toUpperCase()));

			teamSubQuery.from(FeedbackTeamsEntity.class).alias(FeedbackTeamsEntity.class, "FT")
					.alias(UserTeamEntity.class, "UT");
			teamSubQuery.join(UserTeamEntity.class,
					"FT." + "team_id".toUpperCase() + " = UT." + "team_id".toUpperCase());
			// The team subquery has no ? markers, so nothing is added to params for it.
			teamSubQuery.where(teamWhere.toString(), new Object[0]);
			// If the resource builder already put a team subquery in the buffer, the token is
			// appended as a separator, so replaceFindAllSubQueries can give each EXISTS its own
			// text.
			if (teamSubQuerySql.length() > 0) {
				teamSubQuerySql.append(TEAM_EXISTS_SUBQUERY);
			}
			teamSubQuerySql.append(teamSubQuery.getSql(FeedbackTeamsEntity.class));
			StringBuilder clause2 = new StringBuilder().append(" EXISTS (").append(TEAM_EXISTS_SUBQUERY).append(") ");
			orPredicates.add(clause2.toString());
		}
	}

	/**
	 * Adds OR alternatives from the filter's visibility choices: shared with any listed team,
	 * shared with any listed user, visibility among the listed ids, and, on the resource-details
	 * and profile-received tabs, created by any listed creator. Each alternative is built only
	 * when its list is non-empty.
	 */
	private void buildFindAllVisibilityResourceOrClause(Connection connection, List<Object> params,
			List<String> orPredicates, StringBuilder teamSubQuerySql, StringBuilder userSubQuerySql,
			FeedbackFilter filter) throws SQLException {
		// Example: teams [3, 8] give an EXISTS over FeedbackTeamsEntity rows with T.FEEDBACK_ID
		// equal to F's id and T.TEAM_ID IN ( ?, ? ). The values 3 and 8 are appended where the
		// token sits.
		if (CollectionUtils.isNotEmpty(filter.getTeamIds())) {
			JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "T." + "feedback_id".toUpperCase(),
					false);
			StringBuilder teamWhere = new StringBuilder("T.");
			teamWhere.append("feedback_id".toUpperCase()).append(" = F.")
					.append(teamSubQuery.processId("id".toUpperCase())).append(" AND T.")
					.append("team_id".toUpperCase()).append(" IN ( ");
			String csvPlaceHolder = String.join(", ",
					Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
			teamWhere.append(csvPlaceHolder).append(")");
			List<Object> teamParams = new ArrayList<>();
			teamParams.addAll(filter.getTeamIds());
			teamSubQuery.from(FeedbackTeamsEntity.class).alias(FeedbackTeamsEntity.class, "T")
					.where(teamWhere.toString(), teamParams);
			teamSubQuerySql.append(teamSubQuery.getSql(FeedbackTeamsEntity.class));
			StringBuilder clause = new StringBuilder().append("EXISTS (").append(TEAM_EXISTS_SUBQUERY).append(") ");
			orPredicates.add(clause.toString());
			params.addAll(teamParams);
		}

		// Same shape as the team alternative, over FeedbackUsersEntity rows whose USER_ID is in
		// the listed users.
		if (CollectionUtils.isNotEmpty(filter.getSharedWithUsers())) {
			JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "FU." + "feedback_id".toUpperCase(),
					false);
			StringBuilder userWhere = new StringBuilder("FU.");
			userWhere.append("feedback_id".toUpperCase()).append(" = F.")
					.append(userSubQuery.processId("id".toUpperCase())).append(" AND FU.")
					.append("user_id".toUpperCase()).append(" IN ( ");
			String csvPlaceHolder = String.join(", ",
					Iterables.transform(filter.getSharedWithUsers(), Functions.constant("?")));
			userWhere.append(csvPlaceHolder).append(")");
			List<Object> userParams = new ArrayList<>();
			userParams.addAll(filter.getSharedWithUsers());
			userSubQuery.from(FeedbackUsersEntity.class).alias(FeedbackUsersEntity.class, "FU")
					.where(userWhere.toString(), userParams);
			userSubQuerySql.append(userSubQuery.getSql(FeedbackUsersEntity.class));
			StringBuilder clause = new StringBuilder().append("EXISTS (").append(USER_EXISTS_SUBQUERY).append(") ");
			orPredicates.add(clause.toString());
			params.addAll(userParams);
		}
		if (CollectionUtils.isNotEmpty(filter.getVisibilityIds())) {
			String visibilityCommaList = String.join(", ",
					Iterables.transform(filter.getVisibilityIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("shared_with".toUpperCase())
					.append(" IN ( ").append(visibilityCommaList).append(" ) ");
			orPredicates.add(clause.toString());
			params.addAll(filter.getVisibilityIds());
		}
		// On these two tabs, creators act as an OR alternative rather than the AND filter of
		// buildFindAllWhereClause. The profile tab also excludes SHARED_WITH_NONE, giving for
		// example "(F.CREATOR_ID IN ( ? ) AND F.SHARED_WITH != ? )".
		if ((Feedback.FEEDBACK_RESOURCE_DETAILS.equals(filter.getFeedbackTabType())
				|| Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType()))
				&& CollectionUtils.isNotEmpty(filter.getCreatorsIds())) {
			String creatorCommaList = String.join(", ",
					Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("(F.").append("creator_id".toUpperCase())
					.append(" IN ( ").append(creatorCommaList).append(" ) ");
			params.addAll(filter.getCreatorsIds());
			if (Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType())) {
				clause.append(" AND ").append("F.").append("shared_with".toUpperCase()).append(" != ? ");
				params.add(Feedback.SHARED_WITH_NONE);
			}

			clause.append(")");
			orPredicates.add(clause.toString());
		}
	}

	/**
	 * Builds the AND-ed filter predicates: creators, suggestion rules, labels, receivers, tags,
	 * created and modified dates, resource type and ids, and excluded creators and receivers. Each
	 * list filter is skipped when its list is null or empty, so an empty list means no
	 * restriction.
	 */
	private void buildFindAllWhereClause(List<Object> params, List<String> predicates, FeedbackFilter filter,
			JdbcQuery feedbackQuery) {
		// Creators are an AND filter only outside the two tabs that use them as an OR alternative,
		// and outside suggestions, which add their own creator predicate.
		if (!Feedback.FEEDBACK_RESOURCE_DETAILS.equals(filter.getFeedbackTabType())
				&& !Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType())
				&& CollectionUtils.isNotEmpty(filter.getCreatorsIds()) && !filter.isFromFeedbackSuggetion()) {
			String creatorCommaList = String.join(", ",
					Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("creator_id".toUpperCase())
					.append(" IN ( ").append(creatorCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getCreatorsIds());
		}

		buildFeedbackSuggetionWhereClause(params, predicates, filter);

		// The label join is added only when labels are filtered. The IN predicate on L.LABEL_ID
		// then requires a matching link row.
		if (CollectionUtils.isNotEmpty(filter.getLabelsIds())) {
			StringBuilder on = new StringBuilder();
			on.append("F.").append("id".toUpperCase());
			on.append(" = ");
			on.append("L.").append("feedback_id".toUpperCase());
			feedbackQuery.join(FeedbackLabelEntity.class, on.toString(), "LEFT").alias(FeedbackLabelEntity.class, "L");
			String labelsCommaList = String.join(", ",
					Iterables.transform(filter.getLabelsIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("L.").append("label_id".toUpperCase())
					.append(" IN ( ").append(labelsCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getLabelsIds());
		}

		if (CollectionUtils.isNotEmpty(filter.getReceiversIds())) {
			String reciverCommaList = String.join(", ",
					Iterables.transform(filter.getReceiversIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("receiver_id".toUpperCase())
					.append(" IN ( ").append(reciverCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getReceiversIds());
		}
		if (CollectionUtils.isNotEmpty(filter.getTagsIds())) {
			String tagsCommaList = String.join(", ",
					Iterables.transform(filter.getTagsIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("feedback_tag_id".toUpperCase())
					.append(" IN ( ").append(tagsCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getTagsIds());
		}

		buildFindAllDateClause(params, predicates, filter);

		// INDEPENDENT matches rows whose resource type is the empty string or NULL. Any other
		// value must match exactly.
		if (StringUtils.isNotBlank(filter.getResourceType())) {
			if (ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
				StringBuilder clause = new StringBuilder().append("(F.")
						.append("resource_type".toUpperCase()).append(" = ? ").append(" OR ").append("F.")
						.append("resource_type".toUpperCase()).append(" IS NULL) ");
				predicates.add(clause.toString());
				params.add("");
			} else {
				StringBuilder clause = new StringBuilder().append("F.")
						.append("resource_type".toUpperCase()).append(" = ? ");
				predicates.add(clause.toString());
				params.add(filter.getResourceType());
			}
		}
		if (CollectionUtils.isNotEmpty(filter.getResourceIds())) {
			String resourceCommaList = String.join(", ",
					Iterables.transform(filter.getResourceIds(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("resource_id".toUpperCase())
					.append(" IN ( ").append(resourceCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getResourceIds());
		}

		// Exclusions use NOT IN with one ? per id, the same way the inclusion lists are built.
		if (CollectionUtils.isNotEmpty(filter.getExcludedCreator())) {
			String excludeCreatorCommaList = String.join(", ",
					Iterables.transform(filter.getExcludedCreator(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("creator_id".toUpperCase())
					.append(" NOT IN ( ").append(excludeCreatorCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getExcludedCreator());
		}

		if (CollectionUtils.isNotEmpty(filter.getExcludedReceiver())) {
			String excludeReceiverCommaList = String.join(", ",
					Iterables.transform(filter.getExcludedReceiver(), Functions.constant("?")));
			StringBuilder clause = new StringBuilder().append("F.").append("receiver_id".toUpperCase())
					.append(" NOT IN ( ").append(excludeReceiverCommaList).append(" ) ");
			predicates.add(clause.toString());
			params.addAll(filter.getExcludedReceiver());
		}
	}

	/**
	 * For suggestions, restricts rows to the listed creators when any are given, and always
	 * excludes SHARED_WITH_NONE feedback.
	 */
	private void buildFeedbackSuggetionWhereClause(List<Object> params, List<String> predicates, FeedbackFilter filter) {
		if (filter.isFromFeedbackSuggetion()) {
			if (CollectionUtils.isNotEmpty(filter.getCreatorsIds())) {
				String creatorCommaList = String.join(", ",
						Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
				StringBuilder clause = new StringBuilder().append("F.").append("creator_id".toUpperCase())
						.append(" IN ( ").append(creatorCommaList).append(" ) ");
				predicates.add(clause.toString());
				params.addAll(filter.getCreatorsIds());
			}
			StringBuilder clause = new StringBuilder().append("F.").append("shared_with".toUpperCase())
					.append(" != ?").append(" ");
			predicates.add(clause.toString());
			params.add(Feedback.SHARED_WITH_NONE);
		}
	}

	/**
	 * The created range and the modified range are each handled the same way: BETWEEN when both
	 * ends are set, >= with only a start, <= with only an end, and nothing when neither is set.
	 * Start values pass through DateFormatter.getFromDate and end values through getToDate.
	 */
	private void buildFindAllDateClause(List<Object> params, List<String> predicates, FeedbackFilter filter) {
		if ((filter.getStartDate() != null && filter.getEndDate() != null)) {

			StringBuilder clause = new StringBuilder().append("F.").append("created".toUpperCase())
					.append(" BETWEEN ? AND ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getFromDate(filter.getStartDate()));
			params.add(DateFormatter.getToDate(filter.getEndDate()));
		} else if (filter.getStartDate() != null) {
			StringBuilder clause = new StringBuilder().append("F.").append("created".toUpperCase())
					.append(" >= ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getFromDate(filter.getStartDate()));
		} else if (filter.getEndDate() != null) {
			StringBuilder clause = new StringBuilder().append("F.").append("created".toUpperCase())
					.append(" <= ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getToDate(filter.getEndDate()));
		}
		if ((filter.getModifiedFromDate() != null && filter.getModifiedToDate() != null)) {

			StringBuilder clause = new StringBuilder().append("F.").append("modified".toUpperCase())
					.append(" BETWEEN ? AND ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getFromDate(filter.getModifiedFromDate()));
			params.add(DateFormatter.getToDate(filter.getModifiedToDate()));
		} else if (filter.getModifiedFromDate() != null) {
			StringBuilder clause = new StringBuilder().append("F.").append("modified".toUpperCase())
					.append(" >= ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getFromDate(filter.getModifiedFromDate()));
		} else if (filter.getModifiedToDate() != null) {
			StringBuilder clause = new StringBuilder().append("F.").append("modified".toUpperCase())
					.append(" <= ? ");
			predicates.add(clause.toString());
			params.add(DateFormatter.getToDate(filter.getModifiedToDate()));
		}
	}

	/**
	 * Fills creator, receiver, labels, shared users, shared teams and comment counts for a page,
	 * using one query per kind instead of one per feedback. Creator and receiver ids are collected
	 * into one list, so a single user query serves both roles.
	 */
	private void setFeedbackRelatedEntity(Connection connection, List<Feedback> feedbacks,
			List<ProfileAttribute> userAttributes) {
		List<Long> userIds = feedbacks.stream().map(Feedback::getCreator).map(User::getId).filter(Objects::nonNull)
				.collect(Collectors.toList());
		userIds.addAll(feedbacks.stream().map(Feedback::getReceiver).map(User::getId).filter(Objects::nonNull)
				.collect(Collectors.toList()));
		Map<Long, User> users = getUsers(connection, userIds, userAttributes);
		// Feedback whose creator or receiver was not loaded keeps feedbackBy or feedbackFor unset.
		feedbacks.forEach(feedback -> {
			if (users.containsKey(feedback.getCreator().getId())) {
				feedback.setFeedbackBy(users.get(feedback.getCreator().getId()));
			}
			if (users.containsKey(feedback.getReceiver().getId())) {
				feedback.setFeedbackFor(users.get(feedback.getReceiver().getId()));
			}
		});
		// When the list holds the same feedback id twice, only the first object is kept in the
		// map.
		Map<Long, Feedback> feedbackMap = feedbacks.stream().collect(Collectors.toMap(Feedback::getId, f -> f, (a, b) -> a));
		// The four setters run in sequence on the same connection and each catches its own errors,
		// so a failing one leaves only its own part missing.
		setLabels(connection, feedbackMap);
		setSharedUsers(connection, feedbackMap);
		setSharedTeams(connection, feedbackMap);
		setCommentCounts(connection, feedbackMap);
	}

	/**
	 * Returns the server URL and ignores the cloud URL.
	 */
	@Override
	public String getAttachmentFileUrl(String cloudUrl, String serverUrl) {
		return serverUrl;
	}

	/**
	 * Loads users by id with four base columns plus the columns for any requested default
	 * attributes (role, designation, manager), then resolves managers and teams when those were
	 * requested. Returns an empty map for no ids; on an error it returns the users read so far.
	 */
	private Map<Long, User> getUsers(Connection connection, List<Long> userIds, List<ProfileAttribute> userAttributes) {

		if (userIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, User> users = new HashMap<>();
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {

			// Only negative attribute ids are kept, and this list is what the
			// UserDefaultAttributeEnum checks below test. A null attribute list means base columns
			// only.
			List<Long> defaultUserAttributes = Optional.ofNullable(userAttributes).orElse(Collections.emptyList())
					.stream().map(ProfileAttribute::getId).filter(id -> id < 0).collect(Collectors.toList());
			JdbcQuery query = getUsersJdbcQueryObj(connection, defaultUserAttributes);
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ").append(idCommaList)
					.append(" ) ");
			params.addAll(userIds);
			query.where(whereClause.toString(), params.toArray());
			String querySql = query.getSql(UserEntity.class);

			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtUsers);
				try (ResultSet rsUsers = stmtUsers.executeQuery()) {
					while (rsUsers.next()) {
						User user = getUserObject(rsUsers, defaultUserAttributes);
						users.put(user.getId(), user);
					}
				}

			}
			// Managers first arrive as UserVo placeholders holding only an id. Ids already in the
			// map are not fetched again; the rest are loaded by a recursive call with no
			// attributes, which stops after one level. Example: user 7 reports to 3 and 3 is not
			// loaded, so the call fetches 3 and setManagers puts it on user 7.
			if (defaultUserAttributes.contains(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue())) {
				List<Long> managerIds = users.values().stream().filter(u -> u.getManager() != null)
						.map(User::getManager).map(User::getId).filter(id -> !users.containsKey(id))
						.collect(Collectors.toList());
				Map<Long, User> managers = getUsers(connection, managerIds, null);
				setManagers(users, managers);
			}

			// Team loading runs last, and only when TEAMS was requested.
			setUsersTeams(connection, defaultUserAttributes, users);

		} catch (Exception e) {
			logger.error("Exception in setFeedbackUsers", e);
		}

		return users;

	}

	/**
	 * Adds each loaded user's teams, with their active flag and label, through one query over the
	 * user-team rows of all user ids. Column 4 of each row holds the user id used to find the
	 * UserVo.
	 */
	private void setUsersTeams(Connection connection, List<Long> defaultUserAttributes, Map<Long, User> users) {
		if (users.isEmpty()
				|| !defaultUserAttributes.contains(UserDefaultAttributeEnum.TEAMS.getAttribute().longValue())) {
			return;
		}

		Set<Long> userIds = users.keySet();
		List<String> tFields = new ArrayList<>();
		String teamAlias = "t";
		tFields.add(teamAlias + "." + "id".toUpperCase());
		tFields.add(teamAlias + "." + "name".toUpperCase());
		tFields.add(teamAlias + "." + "is_active".toUpperCase());

		tFields.add("ut." + "user_id".toUpperCase());
		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());
		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery teamQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
			StringBuilder on = new StringBuilder();
			on.append(teamAlias).append(".").append("id".toUpperCase());
			on.append(" = ");
			on.append("ut.").append("team_id".toUpperCase());
			teamQuery.from(TeamEntity.class).alias(TeamEntity.class, "t").alias(UserTeamEntity.class, "ut")
					.alias(LabelEntity.class, "l");
			teamQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

			teamQuery.join(LabelEntity.class, "l." + "id".toUpperCase() + " = t."
					+ "label_id".toUpperCase(), "LEFT");

			// where clause
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("ut.").append("user_id".toUpperCase()).append(" IN ( ").append(idCommaList)
					.append(" ) ");
			params.addAll(userIds);
			teamQuery.where(whereClause.toString(), params.toArray());
			String teamQSql = teamQuery.getSql(TeamEntity.class);
			try (PreparedStatement stmtTeams = connection.prepareStatement(teamQSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				teamQuery.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					while (rsTeams.next()) {
						TeamVo t = getTeamObj(rsTeams);
						// Rows for users missing from the map are skipped. The cast relies on
						// getUserObject always building UserVo instances.
						long objId = rsTeams.getLong(4);
						UserVo user = (UserVo) users.get(objId);
						if (user != null)
							user.addTeam(t);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Exception in setUsersTeams", e);
		}

	}

	/**
	 * Reads columns 1 to 3, 5 and 6 of a team row; column 4 differs between callers (a user id or
	 * a feedback id) and is read by them. JDBC getLong returns 0 for NULL, so a team without a
	 * label still gets a LabelVo, with id 0.
	 */
	private TeamVo getTeamObj(ResultSet rsTeams) throws SQLException {
		long teamId = rsTeams.getLong(1);
		String teamName = rsTeams.getString(2);
		Boolean isActive = rsTeams.getBoolean(3);
		long labelId = rsTeams.getLong(5);
		String labelName = rsTeams.getString(6);
		TeamVo teamVo = new TeamVo(teamId, teamName);
		teamVo.setIsActive(isActive);
		LabelVo labelVo = new LabelVo(labelId, labelName);
		teamVo.setLabel(labelVo);
		return teamVo;
	}

	/**
	 * Replaces each id-only manager placeholder with the loaded user, looking first in the main
	 * map and then among the separately loaded managers. If neither holds the id, the manager
	 * becomes null.
	 */
	private void setManagers(Map<Long, User> users, Map<Long, User> managers) {

		for (User user : users.values()) {
			if (user.getManager() != null) {
				User manager = users.get(user.getManager().getId());
				if (manager == null) {
					manager = managers.get(user.getManager().getId());
				}
				user.setManager(manager);
			}
		}
	}

	/**
	 * Reads columns in the order getUsersJdbcQueryObj selects them, advancing i only for the
	 * attribute groups present. Example: with DESIGNATION and MANAGER but not ROLE, the
	 * designation id and name are columns 5 and 6 and the manager id is column 7.
	 */
	private User getUserObject(ResultSet rsUsers, List<Long> defaultUserAttributes) throws SQLException {
		int i = 0;
		long userId = rsUsers.getLong(++i);
		String userKey = rsUsers.getString(++i);
		String dispName = rsUsers.getString(++i);
		Integer userStatus = rsUsers.getInt(++i);
		UserVo user = new UserVo(userId, null, userKey, userKey, null, dispName);
		user.setStatus(userStatus);

		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.ROLE.getAttribute().longValue())) {

			Long roleId = rsUsers.getLong(++i);
			String role = rsUsers.getString(++i);
			RoleVo r = new RoleVo(roleId, role);
			r.setLabel(role);
			user.setRole(r);
		}
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.DESIGNATION.getAttribute().longValue())) {

			Long desId = rsUsers.getLong(++i);
			// A null designation id skips its name column through i++, so the manager id is still
			// read at the right index.
			if (!rsUsers.wasNull()) {
				String name = rsUsers.getString(++i);
				user.setDesignation(new DesignationVo(desId, null, name, false));
			} else
				i++;
		}
		// Only the manager id is known here; getUsers later swaps this placeholder for a full
		// user.
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue())) {

			Long mngrId = rsUsers.getLong(++i);
			if (!rsUsers.wasNull()) {
				user.setManager(new UserVo(mngrId));
			}
		}
		return user;
	}

	/**
	 * Builds the user select list and joins for the requested default attributes. Field order must
	 * match the reads in getUserObject. Role joins through UserRoleEntity to RoleEntity;
	 * designation uses a LEFT join, so users without one remain; manager needs no join because
	 * MANAGER_ID is on the user row.
	 */
	private JdbcQuery getUsersJdbcQueryObj(Connection connection, List<Long> defaultUserAttributes) throws SQLException {
		List<String> uFields = new ArrayList<>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.ROLE.getAttribute().longValue())) {
			uFields.add("r." + "id".toUpperCase());
			uFields.add("r." + "label".toUpperCase());
		}
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.DESIGNATION.getAttribute().longValue())) {
			uFields.add("d." + "id".toUpperCase());
			uFields.add("d." + "name".toUpperCase());
		}
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue())) {
			uFields.add("u." + "manager_id".toUpperCase());
		}

		String uFieldsStr = StringUtils.join(uFields, ",");
		JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
		query.alias(UserEntity.class, "u");
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.ROLE.getAttribute().longValue())) {

			query.alias(UserRoleEntity.class, "ur");

			// join clause
			StringBuilder on = new StringBuilder();
			on.append("u.").append("id".toUpperCase());
			on.append(" = ");
			on.append("ur.").append("user_id".toUpperCase());
			query.join(UserRoleEntity.class, on.toString());

			query.alias(RoleEntity.class, "r");

			// join clause
			on = new StringBuilder();
			on.append("ur.").append("role_id".toUpperCase());
			on.append(" = ");
			on.append("r.").append("id".toUpperCase());
			query.join(RoleEntity.class, on.toString());
		}
		if (defaultUserAttributes.contains(UserDefaultAttributeEnum.DESIGNATION.getAttribute().longValue())) {

			query.alias(DesignationEntity.class, "d");
			// join clause
			StringBuilder on = new StringBuilder();
			on.append("u.").append("designation_id".toUpperCase());
			on.append(" = ");
			on.append("d.").append("id".toUpperCase());
			query.join(DesignationEntity.class, on.toString(), "LEFT");
		}
		return query;
	}

	/**
	 * Loads every label linked to the page's feedback in one query and, for each row, appends a
	 * LabelVo to the matching feedback. Map values must be FeedbackVo instances, because addLabel
	 * is reached through a cast.
	 */
	private void setLabels(Connection connection, Map<Long, Feedback> feedbackMap) {
		List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		if (ids.isEmpty()) {
			return;
		}
		List<String> lblFields = new ArrayList<>();
		lblFields.add("l." + "id".toUpperCase());
		lblFields.add("l." + "name".toUpperCase());
		lblFields.add("fl." + "feedback_id".toUpperCase());
		String labelFieldsStr = StringUtils.join(lblFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);
			labelQuery.alias(LabelEntity.class, "l").alias(FeedbackLabelEntity.class, "fl");
			labelQuery.join(FeedbackLabelEntity.class,
					"fl." + "label_id".toUpperCase() + " = l." + "id".toUpperCase());
			String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
			whereClause.append("fl.").append("feedback_id".toUpperCase()).append(" IN ( ")
					.append(idCommaList).append(" ) ");
			params.addAll(ids);
			labelQuery.where(whereClause.toString(), params.toArray());
			String labelQuerySql = labelQuery.getSql(LabelEntity.class);

			try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				labelQuery.setParameters(stmtLabels);
				try (ResultSet rsLabels = stmtLabels.executeQuery()) {
					while (rsLabels.next()) {
						long labelId = rsLabels.getLong(1);
						String labelName = rsLabels.getString(2);
						long feedbackId = rsLabels.getLong(3);

						// Rows whose feedback id is not in the map are ignored.
						FeedbackVo obj = (FeedbackVo) feedbackMap.get(feedbackId);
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
	 * Loads, in one query, the users each feedback is shared with. Column 5 holds the feedback id
	 * that selects the target in the map, and each row adds one UserVo with its status.
	 */
	private void setSharedUsers(Connection connection, Map<Long, Feedback> feedbackMap) {
		List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		if (ids.isEmpty()) {
			return;
		}
		List<String> uFields = new ArrayList<>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		uFields.add("fu." + "feedback_id".toUpperCase());
		String uFieldsStr = StringUtils.join(uFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
			query.alias(UserEntity.class, "u").alias(FeedbackUsersEntity.class, "fu");
			query.join(FeedbackUsersEntity.class, "fu." + "user_id".toUpperCase() + " = u."
					+ "id".toUpperCase());
			String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
			whereClause.append("fu.").append("feedback_id".toUpperCase()).append(" IN ( ")
					.append(idCommaList).append(" ) ");
			params.addAll(ids);
			query.where(whereClause.toString(), params.toArray());
			String querySql = query.getSql(UserEntity.class);
			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtUsers);
				try (ResultSet rsUsers = stmtUsers.executeQuery()) {
					while (rsUsers.next()) {
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						Integer fbSharedUserStatus = rsUsers.getInt(4);
						long objId = rsUsers.getLong(5);

						FeedbackVo obj = (FeedbackVo) feedbackMap.get(objId);
						if (obj != null) {
							UserVo userVo = new UserVo(userId, null, userKey, userKey, null, dispName);
							userVo.setStatus(fbSharedUserStatus);
							obj.addSharedUser(userVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedUsers", e);
		}
	}

	/**
	 * Loads the shared teams of all page feedback in one query, using the same column layout as
	 * setUsersTeams so getTeamObj can read it. Column 4 here is the feedback id.
	 */
	private void setSharedTeams(Connection connection, Map<Long, Feedback> feedbackMap) {
		List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		if (ids.isEmpty()) {
			return;
		}
		List<String> tFields = new ArrayList<>();
		tFields.add("t." + "id".toUpperCase());
		tFields.add("t." + "name".toUpperCase());
		tFields.add("t." + "is_active".toUpperCase());

		tFields.add("ft." + "feedback_id".toUpperCase());
		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());
		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);
			query.from(TeamEntity.class).alias(TeamEntity.class, "t").alias(FeedbackTeamsEntity.class, "ft")
					.alias(LabelEntity.class, "l");
			query.join(FeedbackTeamsEntity.class,
					"ft." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");

			query.join(LabelEntity.class,
					"l." + "id".toUpperCase() + " = t." + "label_id".toUpperCase(), "LEFT");

			// where clause
			String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
			whereClause.append("ft.").append("feedback_id".toUpperCase()).append(" IN ( ")
					.append(idCommaList).append(" ) ");
			params.addAll(ids);
			query.where(whereClause.toString(), params.toArray());

			String querySql = query.getSql(TeamEntity.class);
			try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					while (rsTeams.next()) {
						TeamVo teamVo = getTeamObj(rsTeams);
						long objId = rsTeams.getLong(4);
						long labelId = rsTeams.getLong(5);
						String labelName = rsTeams.getString(6);

						FeedbackVo obj = (FeedbackVo) feedbackMap.get(objId);
						if (obj != null) {
							LabelVo labelVo = new LabelVo(labelId, labelName);
							teamVo.setLabel(labelVo);
							obj.addSharedTeam(teamVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedTeams", e);
		}
	}

	/**
	 * Counts comments per feedback with a GROUP BY on FEEDBACK_ID and sets the count on each
	 * feedback that has at least one. Feedback without comments returns no row and keeps its
	 * existing count.
	 */
	private void setCommentCounts(Connection connection, Map<Long, Feedback> feedbackMap) {
		List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		if (ids.isEmpty()) {
			return;
		}
		try {
			StringBuilder selectFields = new StringBuilder();

			// placeholder column, swapped for the grouped count after the SQL is built
			String countField = "DUMMY_COUNT_FIELD";
			JdbcQuery query = new JdbcQuery(connection, ao, countField, false);
			query.from(FeedbackCommentEntity.class);
			// The select becomes the feedback id column followed by COUNT over the comment id, so
			// column 1 is the feedback id and column 2 its count.
			selectFields.append(query.processId("feedback_id".toUpperCase())).append(", ")
					.append(" COUNT(").append(query.processId("id".toUpperCase())).append(")");

			StringBuilder where = new StringBuilder();
			where.append("feedback_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(ids, Functions.constant("?")))).append(")");

			query.where(where.toString(), ids.toArray()).group("feedback_id".toUpperCase());

			String querySql = query.getSql(FeedbackCommentEntity.class);
			// The replacement target must equal what getSql rendered for the placeholder, which is
			// why processId is applied to the placeholder here as well.
			querySql = querySql.replace(query.processId(countField), selectFields);
			try (PreparedStatement stmt = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						long feedbackId = rs.getLong(1);
						long count = rs.getLong(2);

						Feedback obj = feedbackMap.get(feedbackId);
						if (obj != null) {
							obj.setCommentCount(count);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setCommentCounts", e);
		}
	}

	/**
	 * Rewrites the message, visibility, tag, resource fields and receiver, saves, then deletes all
	 * label, user and team link rows and writes them again from the vo. Returns null when the
	 * feedback does not exist.
	 */
	@Override
	public Feedback update(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig) {
		FeedbackEntity entity = ao.get(FeedbackEntity.class, feedbackVo.getId());
		if (entity == null) {
			return null;
		}
		entity.setMessage(feedbackVo.getMessage());
		entity.setVisibility(feedbackVo.getVisibility());

		// A missing tag in the vo clears the tag on the entity.
		if (feedbackVo.getFeedbackTag() != null) {
			FeedbackTagEntity tag = ao.get(FeedbackTagEntity.class, feedbackVo.getFeedbackTag().getId());
			entity.setFeedbackTag(tag);
		} else {
			entity.setFeedbackTag(null);
		}

		// Feedback created from a request keeps the request's resource. Only standalone feedback
		// may change its resource, and the type is again cleared when the resource id is blank.
		if (entity.getFeedbackRequest() == null) {
			entity.setResourceId(feedbackVo.getResourceId());
			entity.setResourceType(StringUtils.isNotBlank(feedbackVo.getResourceId()) ? feedbackVo.getResourceType() : null);
		}

		// The receiver changes only when an id is given and that user exists; otherwise the old
		// receiver stays.
		if (feedbackVo.getReceiver() != null && feedbackVo.getReceiver().getId() != null) {
			UserEntity userEntity = ao.get(UserEntity.class, feedbackVo.getReceiver().getId());
			if (userEntity != null) {
				entity.setReceiver(userEntity);
			}
		}

		AOUtils.setAuditInfoOnModify(entity, authContext);
		entity.save();
		// Deleting before recreating gives replace semantics: link rows absent from the vo are
		// gone afterwards, and a null or empty list leaves none.
		deleteFeedbackLabel(entity.getId());
		deleteFeedbackUsers(entity.getId());
		deleteFeedbackTeams(entity.getId());
		Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
		createFeedbackRelatedEntries(feedbackVo, feedback);
		return feedback;
	}

	/**
	 * Changes only the visibility and the user and team link rows; label rows stay. Returns null
	 * when the feedback does not exist.
	 */
	@Override
	public Feedback updateSharing(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig fcConfig) {
		FeedbackEntity entity = ao.get(FeedbackEntity.class, feedbackVo.getId());
		if (entity == null) {
			return null;
		}

		entity.setVisibility(feedbackVo.getVisibility());
		entity.save();
		AOUtils.setAuditInfoOnModify(entity, authContext);
		// Old sharing rows are always removed. createSharings writes new ones only for
		// SELECT_USERS, so switching to another visibility leaves no user or team rows.
		deleteFeedbackUsers(entity.getId());
		deleteFeedbackTeams(entity.getId());
		Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, fcConfig);
		createSharings(feedbackVo, feedback);
		return feedback;
	}

	/**
	 * Deletes the label, user and team link rows first and the feedback row last. An unknown id
	 * simply finds nothing to delete.
	 */
	@Override
	public void delete(Long companyId, Long feedbackId) {
		deleteFeedbackLabel(feedbackId);
		deleteFeedbackUsers(feedbackId);
		deleteFeedbackTeams(feedbackId);
		FeedbackEntity entity = ao.get(FeedbackEntity.class, feedbackId);
		if (entity != null) {
			ao.delete(entity);
		}
	}

	/**
	 * Returns the first feedback tied to the request, or empty. If several exist, the database
	 * decides which one comes first.
	 */
	@Override
	public Optional<Feedback> findByRequestId(Long companyId, Long requestId, FeedbackConverterConfig feedbackConverterConfig) {
		Query query = Query.select().where("feedback_request_id".toUpperCase() + " = ? ", requestId);
		FeedbackEntity[] entities = ao.find(FeedbackEntity.class, query);
		Feedback feedback = null;
		if (entities.length > 0) {
			FeedbackEntity entity = entities[0];
			feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
		}
		return Optional.ofNullable(feedback);
	}

	/**
	 * True when at least one label link row references the label.
	 */
	@Override
	public Boolean checkIsAssociated(Long companyId, Long labelId) {
		Query query = Query.select().where("label_id".toUpperCase() + " = ? ", labelId);
		FeedbackLabelEntity[] entities = ao.find(FeedbackLabelEntity.class, query);
		if (entities.length > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * True when at least one feedback row references the tag.
	 */
	@Override
	public Boolean checkFeedbackTagAssociated(Long companyId, Long feedbackTagId) {
		Query query = Query.select().where("feedback_tag_id".toUpperCase() + " = ? ", feedbackTagId);
		FeedbackEntity[] entities = ao.find(FeedbackEntity.class, query);
		if (entities.length > 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Replaces the team link rows of a feedback with the teams in the vo, whatever its visibility.
	 * A null team list removes them all, and teams with id zero or below are skipped.
	 */
	@Override
	public Feedback removeTeamSharing(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig) {

		FeedbackEntity entity = ao.get(FeedbackEntity.class, feedbackVo.getId());
		Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);

		deleteFeedbackTeams(feedback.getId());

		if (feedbackVo.getSharedTeams() != null) {
			Set<Team> teams = new HashSet<>();
			for (TeamVo t : feedbackVo.getSharedTeams()) {
				if (t.getId() > 0) {
					TeamEntity teamEntity = ao.get(TeamEntity.class, t.getId());
					teams.add(TeamConverter.teamEnityToVo(teamEntity, new TeamConverterConfig()));
				}
			}
			feedback.setSharedTeams(teams);
		} else {
			feedback.setSharedTeams(null);
		}
		createFeedbackTeams(feedback);
		return feedback;
	}

	/**
	 * Counts feedback whose visibility is one of the given types. The list size sets the number of
	 * ? markers; for example, a two-element list gives SHARED_WITH IN ( ?, ? ).
	 */
	@Override
	public Long countFeedbacks(Long companyId, List<Long> visibilityTypes) {
		Query query = Query.select().from(FeedbackEntity.class);
		StringBuilder qStr = new StringBuilder("shared_with".toUpperCase());
		qStr.append(" IN ( ");
		qStr.append(Joiner.on(", ").join(Iterables.transform(visibilityTypes, Functions.constant("?"))));
		qStr.append(")");
		query.where(qStr.toString(), visibilityTypes.toArray());
		return Long.valueOf(ao.count(FeedbackEntity.class, query));
	}

	/**
	 * Checks feedback first and then feedback requests for a row with the given resource type and
	 * id, returning true as soon as one table has a match.
	 */
	@Override
	public boolean isResourceAssociatedWithFeedback(Long companyId, String resourceId, String resourceType) {

		StringBuilder qStr = new StringBuilder();
		qStr.append("fm.").append("resource_type".toUpperCase()).append(" = ? ").append(" AND ")
				.append("fm.").append("resource_id".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(FeedbackEntity.class, "fm").where(qStr.toString(), resourceType, resourceId);
		int count = ao.count(FeedbackEntity.class, q);

		if (count > 0) {
			return true;
		}

		qStr = new StringBuilder();
		qStr.append("frm.").append("resource_type".toUpperCase()).append(" = ? ").append(" AND ")
				.append("frm.").append("resource_id".toUpperCase()).append(" = ? ");
		Query q1 = Query.select().alias(FeedbackRequestEntity.class, "frm").where(qStr.toString(), resourceType, resourceId);
		count = ao.count(FeedbackRequestEntity.class, q1);

		return count > 0;
	}

	/**
	 * Collects the ids of the objective's key results that are not marked deleted, as strings
	 * because they are compared with RESOURCE_ID. It then looks for feedback, and after that
	 * feedback requests, with resource type KEY_RESULT and one of those ids. With no key results
	 * it returns false without further queries.
	 */
	@Override
	public boolean isChildKrAssociatedWithFeedback(Long companyId, Long objectiveId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append("objective_id".toUpperCase()).append(" = ? ");

		Query q = Query.select("ID").from(KeyResultEntity.class).where(qStr.toString(), false, objectiveId);
		List<String> krIds = new ArrayList<>();
		ao.stream(KeyResultEntity.class, q, kr -> krIds.add(String.valueOf(kr.getId())));

		if (krIds.isEmpty()) {
			return false;
		}

		List<Object> allparams = new ArrayList<>();
		StringBuilder qBuffer = new StringBuilder("fm.");
		qBuffer.append("resource_type".toUpperCase()).append(" = ? ").append(" AND ").append("fm.")
				.append("resource_id".toUpperCase()).append(" IN ( ");

		allparams.add(ResourceTypes.KEY_RESULT.name());
		qBuffer.append(Joiner.on(", ").join(Iterables.transform(krIds, Functions.constant("?"))));
		qBuffer.append(")");

		allparams.addAll(krIds);
		// The same WHERE text and values serve both counts, because both queries alias their table
		// as fm.
		int count = ao.count(FeedbackEntity.class, Query.select().alias(FeedbackEntity.class, "fm")
				.where(qBuffer.toString(), allparams.toArray()));
		if (count > 0) {
			return true;
		}
		count = ao.count(FeedbackRequestEntity.class, Query.select().alias(FeedbackRequestEntity.class, "fm")
				.where(qBuffer.toString(), allparams.toArray()));
		return count > 0;
	}

	/**
	 * Returns one page of feedback activities the user may see, newest first. Activity rows are
	 * left-joined to feedback and to feedback requests on ENTITY_ID. The WHERE clause admits a row
	 * through an EXISTS over visible feedback or an EXISTS over visible requests. Users with
	 * neither view permission get an empty page without any query.
	 */
	@Override
	public Page<ActivityResponseVo<FeedbackActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageReq,
			List<Long> indirectReports) {
		if (!(FeedbackPermission.hasViewFeedback(loggedInUser) || FeedbackPermission.hasViewRequest(loggedInUser))) {
			return new PageImpl<>(Collections.emptyList(), pageReq, 0);
		}
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			// Only active teams count for team sharing; a null team set is treated as empty.
			List<Long> teamIds = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream()
					.filter(t -> Boolean.TRUE.equals(t.getIsActive())).map(Team::getId).collect(Collectors.toList());
			List<ActivityResponseVo<FeedbackActivity>> result = new ArrayList<>();
			int total = 0;
			StringBuilder fieldsStr = new StringBuilder();
			fieldsStr.append("a.").append("id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("actor_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("activity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("created".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("child_entity_id".toUpperCase()).append(", ");
			// FB_ID and FBR_ID are columns 8 and 9; buildActivityStreamResult reads one of them
			// depending on the activity type.
			fieldsStr.append("fb.").append("id".toUpperCase()).append(" as FB_ID, ");
			fieldsStr.append("fbr.").append("id".toUpperCase()).append(" as FBR_ID");

			try {
				JdbcQuery activityQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
				activityQuery.from(ActivityEntity.class).alias(ActivityEntity.class, "a")
						.alias(FeedbackEntity.class, "fb").alias(FeedbackRequestEntity.class, "fbr");

				activityQuery.join(FeedbackEntity.class,
						"a." + "entity_id".toUpperCase() + " = fb." + "id".toUpperCase(),
						"LEFT");
				activityQuery.join(FeedbackRequestEntity.class,
						"a." + "entity_id".toUpperCase() + " = fbr." + "id".toUpperCase(),
						"LEFT");

				Map<String, Object> whereClauseMap = new HashMap<>();
				// The builder returns the where clause, its values and both subquery texts in
				// whereClauseMap, under the keys declared above.
				buildGetActivityStreamWhereClause(loggedInUser, connection, teamIds, whereClauseMap, indirectReports);
				StringBuilder whereClause = (StringBuilder) whereClauseMap.get(WHERE_CLAUSE);
				@SuppressWarnings("unchecked")
				List<Object> params = (List<Object>) whereClauseMap.get(PARAMS);
				activityQuery.where(whereClause.toString(), params.toArray());
				activityQuery.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());
				// The count SQL is taken before order() so it has no ORDER BY. The subquery tokens
				// are then replaced in both statements.
				String countSql = activityQuery.getSql(ActivityEntity.class, true);

				StringBuilder orderClause = new StringBuilder();
				orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
				activityQuery.order(orderClause.toString());

				String sql = activityQuery.getSql(ActivityEntity.class);
				// A token is present only when its subquery was built, and the same text goes into
				// both the page and the count statement.
				if (sql.indexOf(FB_SUBQUERY_PLACE_HOLDER) != -1) {
					sql = sql.replace(FB_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FB_SUBQUERY_SQL).toString());
					countSql = countSql.replace(FB_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FB_SUBQUERY_SQL).toString());
				}
				if (sql.indexOf(FBR_SUBQUERY_PLACE_HOLDER) != -1) {
					sql = sql.replace(FBR_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FBR_SUBQUERY_SQL).toString());
					countSql = countSql.replace(FBR_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FBR_SUBQUERY_SQL).toString());
				}
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					activityQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The page is read only when the count is positive.
					if (total > 0) {
						buildActivityStreamResult(connection, sql, activityQuery, result);
					}
				}
			} catch (SQLException e) {
				logger.error("Exception in getActivityStream", e);
			}
			// The result page carries only the page number and size; any sort on the incoming
			// request is dropped.
			PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());
			return new PageImpl<>(result, pageRequest, total);
		});
	}

	/**
	 * Builds "a.ENTITY_TYPE = ? AND ( EXISTS (fb) OR EXISTS (fbr) )", leaving out any EXISTS whose
	 * subquery came back empty for lack of permission. Values go in marker order: the entity type,
	 * then the feedback subquery values, then the request subquery values.
	 */
	private void buildGetActivityStreamWhereClause(User loggedInUser, Connection connection, List<Long> teamIds,
			Map<String, Object> whereClauseMap, List<Long> indirectReports) {
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
		params.add(EntityTypeEnum.FEEDBACK.getType());

		whereClause.append(" AND ");
		whereClause.append("( ");
		List<Object> paramFbSubQuery = new ArrayList<>();
		String fbSubQuerySql = buildFeedbackSubquery(connection, loggedInUser, teamIds, paramFbSubQuery, indirectReports);
		if (!fbSubQuerySql.isEmpty()) {
			whereClause.append(" EXISTS (").append(FB_SUBQUERY_PLACE_HOLDER).append(")");
			params.addAll(paramFbSubQuery);
		}
		whereClauseMap.put(FB_SUBQUERY_SQL, fbSubQuerySql);

		List<Object> paramFbrSubQuery = new ArrayList<>();
		String fbrSubQuerySql = buildFeedbackRequestSubQuery(connection, loggedInUser, paramFbrSubQuery);
		if (!fbrSubQuerySql.isEmpty()) {
			if (!fbSubQuerySql.isEmpty()) {
				whereClause.append(" OR ");
			}
			whereClause.append(" EXISTS (").append(FBR_SUBQUERY_PLACE_HOLDER).append(")");
			params.addAll(paramFbrSubQuery);
		}
		whereClause.append(") ");
		whereClauseMap.put(FBR_SUBQUERY_SQL, fbrSubQuerySql);

		whereClauseMap.put(WHERE_CLAUSE, whereClause);
		whereClauseMap.put(PARAMS, params);
	}

	/**
	 * Maps each row to an ActivityResponseVo carrying a FeedbackActivity. Request activities hold
	 * a FeedbackRequestVo built from column 9. All other activities hold a FeedbackVo built from
	 * column 8, plus a comment when CHILD_ENTITY_ID is set.
	 */
	private void buildActivityStreamResult(Connection connection, String sql, JdbcQuery activityQuery,
			List<ActivityResponseVo<FeedbackActivity>> result) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			activityQuery.setParameters(stmt);
			activityQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				activityQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					ActivityResponseVo<FeedbackActivity> res = new ActivityResponseVo<>(rs.getLong(1),
							rs.getLong(2), rs.getLong(3), rs.getLong(4), null, rs.getLong(5),
							rs.getTimestamp(6));
					// JDBC getLong returns 0 for NULL, so wasNull decides whether a child id
					// exists; the id is set only then.
					Long childEntityId = rs.getLong(7);
					if (!rs.wasNull()) {
						res.setChildEntityId(childEntityId);
					}
					FeedbackActivity act = new FeedbackActivity();
					// SQL NULL ids from the left joins become null ids on the VOs rather than 0.
					if (res.getActivityType().equals(ActivityTypeEnum.REQUEST_FEEDBACK.getType())) {
						FeedbackRequestVo fbr = new FeedbackRequestVo();
						Long requestId = rs.getLong(9);
						if (rs.wasNull()) {
							requestId = null;
						}
						fbr.setId(requestId);
						act.setFeedbackRequest(fbr);
					} else {
						FeedbackVo fb = new FeedbackVo();
						Long feedbackId = rs.getLong(8);
						if (rs.wasNull()) {
							feedbackId = null;
						}
						fb.setId(feedbackId);
						act.setFeedback(fb);
						if (res.getChildEntityId() != null) {
							FeedbackCommentVo cmnt = new FeedbackCommentVo();
							cmnt.setId(res.getChildEntityId());
							act.setComment(cmnt);
						}
					}
					res.setEntity(act);
					result.add(res);
				}
			}
		}
	}

	/**
	 * Renders the EXISTS subquery for feedback activities. The feedback row must match the
	 * activity's entity, the activity must not be a request, and there must be either no child
	 * entity or an existing comment with that id. Visibility alternatives are OR-ed according to
	 * permission: own feedback, shared with all or with the user or the user's teams, about direct
	 * reports, or about indirect reports. Returns an empty string without view-feedback
	 * permission.
	 */
	private String buildFeedbackSubquery(Connection connection, User loggedInUser, List<Long> teamIds,
			List<Object> paramFbSubQuery, List<Long> indirectReports) {
		if (!FeedbackPermission.hasViewFeedback(loggedInUser)) {
			return "";
		}
		String fbSubQuerySql = "";
		String fbUserSubQuerySql = "";
		String fbTeamSubQuerySql = "";
		String fbCommentSubQuerySql = "";
		String fbManagerUserSubQuerySql = "";

		// Nested tokens; each is replaced by its rendered subquery after the outer subquery has
		// been rendered.
		String userSubQueryPlaceholder = "$FB_USER_EXISTS_SUBQUERY$";
		String teamSubQueryPlaceholder = "$FB_TEAM_EXISTS_SUBQUERY$";
		String cmntSubQueryPlaceholder = "$FB_CMNT_EXISTS_SUBQUERY$";
		String managerUserSubQueryPlaceholder = "$FB_MANAGER_USER_EXISTS_SUBQUERY$";
		String fbSubAlias = "fbSub.";
		try {
			JdbcQuery fbSubQuery = new JdbcQuery(connection, ao, fbSubAlias + "id".toUpperCase(), false);
			fbSubQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "fbSub");
			List<String> fbPredicates = new ArrayList<>();
			// Own feedback is visible through the creator id. The OWNER alternative additionally
			// requires the creator to be the user.
			if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser)
					|| FeedbackPermission.hasViewFeedbackForCreator(loggedInUser)) {
				fbPredicates.add(new StringBuilder(fbSubAlias).append("creator_id".toUpperCase()).append(" = ? ").toString());
				paramFbSubQuery.add(loggedInUser.getId());
				fbPredicates.add(new StringBuilder().append("(").append(fbSubAlias).append("shared_with".toUpperCase())
						.append(" = ? ").append(" AND ").append(fbSubAlias).append("creator_id".toUpperCase())
						.append(" = ? ").append(")").toString());
				paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
				paramFbSubQuery.add(loggedInUser.getId());
			}
			// Shared visibility means SHARED_WITH = ALL_USERS, or SELECT_USERS together with a
			// link row for the user or, when the user has active teams, for one of those teams.
			// Values go in as ALL_USERS, SELECT_USERS, the user id, then the team ids.
			if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser)
					|| FeedbackPermission.hasViewFeedbackForShared(loggedInUser)) {
				fbPredicates.add(new StringBuilder(fbSubAlias).append("shared_with".toUpperCase()).append(" = ? ").toString());
				paramFbSubQuery.add(SharedWithOptsEnum.ALL_USERS.getId());
				StringBuilder sharingWhere = new StringBuilder();
				sharingWhere.append("(").append(fbSubAlias).append("shared_with".toUpperCase()).append(" = ? ");
				paramFbSubQuery.add(SharedWithOptsEnum.SELECT_USERS.getId());
				List<Object> paramFbUserSubQuery = new ArrayList<>();
				JdbcQuery fbUserSubQuery = new JdbcQuery(connection, ao, "fbu." + "feedback_id".toUpperCase(),
						false);
				fbUserSubQuery.from(FeedbackUsersEntity.class).alias(FeedbackUsersEntity.class, "fbu");
				StringBuilder fbUserSubQueryWhere = new StringBuilder("fbu.");
				fbUserSubQueryWhere.append("feedback_id".toUpperCase()).append(" = ").append(fbSubAlias)
						.append(fbUserSubQuery.processId("id".toUpperCase()));
				fbUserSubQueryWhere.append(" AND ").append("fbu.").append("user_id".toUpperCase())
						.append(" = ? ");
				paramFbUserSubQuery.add(loggedInUser.getId());
				fbUserSubQuery.where(fbUserSubQueryWhere.toString(), paramFbUserSubQuery);
				fbUserSubQuerySql = fbUserSubQuery.getSql(FeedbackUsersEntity.class);

				sharingWhere.append(" AND ").append("(").append(" EXISTS (").append(userSubQueryPlaceholder).append(") ");

				paramFbSubQuery.addAll(paramFbUserSubQuery);

				// With no active teams the team EXISTS is left out, and its token never appears.
				if (!teamIds.isEmpty()) {
					List<Object> paramFbTeamSubQuery = new ArrayList<>();
					JdbcQuery fbTeamSubQuery = new JdbcQuery(connection, ao,
							"fbt." + "feedback_id".toUpperCase(), false);
					fbTeamSubQuery.from(FeedbackTeamsEntity.class).alias(FeedbackTeamsEntity.class, "fbt");
					StringBuilder fbTeamSubQueryWhere = new StringBuilder("fbt.");
					fbTeamSubQueryWhere.append("feedback_id".toUpperCase()).append(" = ")
							.append(fbSubAlias).append(fbTeamSubQuery.processId("id".toUpperCase()));
					fbTeamSubQueryWhere.append(" AND ").append("fbt.").append("team_id".toUpperCase())
							.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?"))))
							.append(") ");
					paramFbTeamSubQuery.addAll(teamIds);
					fbTeamSubQuery.where(fbTeamSubQueryWhere.toString(), paramFbTeamSubQuery);
					fbTeamSubQuerySql = fbTeamSubQuery.getSql(FeedbackTeamsEntity.class);

					sharingWhere.append(" OR ").append(" EXISTS (").append(teamSubQueryPlaceholder).append(")");
					paramFbSubQuery.addAll(paramFbTeamSubQuery);

				}
				sharingWhere.append(" ))");
				fbPredicates.add(sharingWhere.toString());
			}
			// Manager view covers feedback not marked OWNER about anyone whose MANAGER_ID is the
			// user. The values OWNER and then the user id follow marker order, because the inlined
			// subquery's ? comes after the != ?.
			if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser)
					|| FeedbackPermission.hasViewFeedbackForAboutUserDirectManager(loggedInUser)) {
				JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
				subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
				subQ.where("peru." + "manager_id".toUpperCase() + " = ?", loggedInUser.getId());
				fbManagerUserSubQuerySql = subQ.getSql(UserEntity.class);
				fbPredicates.add(new StringBuilder("(").append(fbSubAlias).append("shared_with".toUpperCase())
						.append(" != ? ").append(" AND ").append(fbSubAlias).append("receiver_id".toUpperCase())
						.append(" IN ( ").append(managerUserSubQueryPlaceholder).append(") ").append(")").toString());
				paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
				paramFbSubQuery.add(loggedInUser.getId());
			}

			// Indirect reports are inlined as a ? list with the same OWNER exclusion; an empty
			// list adds nothing.
			if (!indirectReports.isEmpty()) {
				fbPredicates.add(new StringBuilder("(").append(fbSubAlias).append("shared_with".toUpperCase())
						.append(" != ? ").append(" AND ").append(fbSubAlias).append("receiver_id".toUpperCase())
						.append(" IN ( ")
						.append(String.join(", ", Iterables.transform(indirectReports, Functions.constant("?"))))
						.append(") ").append(")").toString());
				paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
				paramFbSubQuery.addAll(indirectReports);
			}

			// The OR group is closed before the correlation and activity-type conditions are
			// AND-ed on, so those conditions apply to every visibility alternative.
			StringBuilder fbSubWhere = new StringBuilder(" ( ").append(StringUtils.join(fbPredicates, " OR "))
					.append(" ) ");
			fbSubWhere.append(" AND ").append(fbSubAlias).append("id".toUpperCase()).append(" = a.")
					.append(fbSubQuery.processId("entity_id".toUpperCase()));

			// REQUEST_FEEDBACK is appended after all visibility values because its marker follows
			// them in the text. The comment subquery adds no values.
			fbSubWhere.append(" AND ").append("a.").append("activity_type".toUpperCase()).append(" != ? ");

			paramFbSubQuery.add(ActivityTypeEnum.REQUEST_FEEDBACK.getType());

			fbSubWhere.append(" AND ").append("(a.").append("child_entity_id".toUpperCase())
					.append(" IS NULL ");

			JdbcQuery fbCommentSubQuery = new JdbcQuery(connection, ao, "cmnt." + "id".toUpperCase(),
					false);
			fbCommentSubQuery.from(FeedbackCommentEntity.class).alias(FeedbackCommentEntity.class, "cmnt");
			StringBuilder fbCmntSubQueryWhere = new StringBuilder("cmnt.");
			fbCmntSubQueryWhere.append("id".toUpperCase()).append(" = ").append("a.")
					.append(fbCommentSubQuery.processId("child_entity_id".toUpperCase()));
			fbCommentSubQuery.where(fbCmntSubQueryWhere.toString(), new Object[0]);
			fbCommentSubQuerySql = fbCommentSubQuery.getSql(FeedbackCommentEntity.class);

			fbSubWhere.append(" OR ").append(" EXISTS (").append(cmntSubQueryPlaceholder).append(")) ");

			fbSubQuery.where(fbSubWhere.toString(), paramFbSubQuery);
			fbSubQuerySql = fbSubQuery.getSql(FeedbackEntity.class);

			// Tokens are replaced only when present. For example, without active teams the team
			// token is absent and fbTeamSubQuerySql stays empty.
			if (fbSubQuerySql.indexOf(userSubQueryPlaceholder) != -1) {
				fbSubQuerySql = fbSubQuerySql.replace(userSubQueryPlaceholder, fbUserSubQuerySql);
			}

			if (fbSubQuerySql.indexOf(teamSubQueryPlaceholder) != -1) {
				fbSubQuerySql = fbSubQuerySql.replace(teamSubQueryPlaceholder, fbTeamSubQuerySql);
			}

			if (fbSubQuerySql.indexOf(cmntSubQueryPlaceholder) != -1) {
				fbSubQuerySql = fbSubQuerySql.replace(cmntSubQueryPlaceholder, fbCommentSubQuerySql);
			}

			if (fbSubQuerySql.indexOf(managerUserSubQueryPlaceholder) != -1) {
				fbSubQuerySql = fbSubQuerySql.replace(managerUserSubQueryPlaceholder, fbManagerUserSubQuerySql);
			}
		} catch (SQLException e) {
			logger.error("Exception in buildFeedbackSubquery", e);
		}
		return fbSubQuerySql;
	}

	/**
	 * Renders the EXISTS subquery for request activities: the request must match the activity's
	 * entity, and the activity type must be REQUEST_FEEDBACK. Without the any-request permission,
	 * the request must also have the user as creator (by account id) or as reviewer (by user id),
	 * OR-ed when both permissions hold. Returns an empty string without view-request permission.
	 */
	public String buildFeedbackRequestSubQuery(Connection connection, User loggedInUser, List<Object> paramFbrSubQuery) {
		if (!FeedbackPermission.hasViewRequest(loggedInUser)) {
			return "";
		}

		String fbrSubQuerySql = "";
		try {
			String alias = "fbrSub";
			JdbcQuery fbrSubQuery = new JdbcQuery(connection, ao, alias + "." + "id".toUpperCase(),
					false);
			fbrSubQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, alias);

			StringBuilder fbrSubQueryWhere = new StringBuilder();

			fbrSubQueryWhere.append(alias).append(".").append("id".toUpperCase()).append(" = a.")
					.append(fbrSubQuery.processId("entity_id".toUpperCase()));

			fbrSubQueryWhere.append(" AND ").append("a.")
					.append(fbrSubQuery.processId("activity_type".toUpperCase())).append(" = ? ");

			paramFbrSubQuery.add(ActivityTypeEnum.REQUEST_FEEDBACK.getType());

			if (!FeedbackPermission.hasViewRequestForAny(loggedInUser)) {
				fbrSubQueryWhere.append(" AND ").append("(");
				if (FeedbackPermission.hasViewRequestForCreator(loggedInUser)) {
					fbrSubQueryWhere.append(alias).append(".").append("created_by".toUpperCase())
							.append(" = ? ");
					paramFbrSubQuery.add(loggedInUser.getAccountId());
				}
				if (FeedbackPermission.hasViewRequestForReceiver(loggedInUser)) {
					if (FeedbackPermission.hasViewRequestForCreator(loggedInUser)) {
						fbrSubQueryWhere.append(" OR ");
					}
					fbrSubQueryWhere.append(alias).append(".").append("reviewer_id".toUpperCase())
							.append(" = ? ");
					paramFbrSubQuery.add(loggedInUser.getId());
				}
				fbrSubQueryWhere.append(")");
			}

			fbrSubQuery.where(fbrSubQueryWhere.toString(), paramFbrSubQuery);
			fbrSubQuerySql = fbrSubQuery.getSql(FeedbackRequestEntity.class);
		} catch (SQLException e) {
			logger.error("Exception in buildFeedbackRequestSubQuery", e);
		}
		return fbrSubQuerySql;
	}

	/**
	 * Loads feedback for the given ids in one IN query and converts each. A null or empty list
	 * returns an empty list, and result order follows the database rather than the input list.
	 */
	@Override
	public List<Feedback> findByIds(Long companyId, List<Long> ids, FeedbackConverterConfig feedbackConverterConfig) {

		List<Feedback> lst = new ArrayList<>();
		if (ids == null || ids.isEmpty()) {
			return lst;
		}

		// Mutates the caller's list by removing its first null element.
		ids.remove(null);

		String placeholderCommaList = ids.isEmpty() ? null
				: Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?")));

		List<Object> paramArray = new ArrayList<>();
		paramArray.addAll(ids);

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("id".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

		FeedbackEntity[] entities = ao.find(FeedbackEntity.class, q);
		for (FeedbackEntity feedbackEntity : entities) {
			Feedback fb = FeedbackConverter.feedbackEntityToVo(feedbackEntity, feedbackConverterConfig);
			lst.add(fb);
		}
		return lst;
	}

	/**
	 * Fills usage counts into the entries of the given map and returns the same map: feedback
	 * received, feedback given, feedback not yet shared, comments written and requests made, all
	 * within the date range.
	 */
	@Override
	public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate,
			Map<Long, UsageReportVo> map, List<Long> userIds, List<String> usernames) {

		// Moves the end bound one calendar day later; for example, an end of 10 March 00:00
		// becomes 11 March 00:00. A null end stays null.
		Calendar c = Calendar.getInstance();
		if (endDate != null) {
			c.setTime(endDate);
			c.add(Calendar.DATE, 1);
		}
		Date newEndDate = (endDate != null ? c.getTime() : endDate);
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {

				// Each count method catches its own SQL errors, so one failing count leaves only
				// its own field unset.
				getReceivedCount(newEndDate, startDate, map, userIds, usernames, connection);
				getCreatedCount(newEndDate, startDate, map, usernames, connection);
				getYetToBeSharedCount(newEndDate, startDate, map, usernames, connection);
				getCommentCount(newEndDate, startDate, map, usernames, connection);
				getRequestedCount(newEndDate, startDate, map, usernames, connection);

			} catch (SQLException e) {
				logger.error(" Error in getReport ", e);
			}
			return map;
		});

	}

	/**
	 * Counts shared feedback per receiver in the range and stores each count on the map entry
	 * whose user id equals the receiver id. Receivers not in the map are ignored, and users
	 * without a row keep their previous value.
	 */
	private void getReceivedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds,
			List<String> usernames, Connection connection) throws SQLException {

		String fieldStr = "f." + "receiver_id".toUpperCase();
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
		fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

		JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
		objectiveQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		whereClause.append("receiver_id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder).append(")");
		whereClause.append(" AND ").append("created".toUpperCase()).append(" BETWEEN ? AND ? ")
				.append(" AND ").append("f.").append("shared_with".toUpperCase()).append(" != ? ");
		params.addAll(userIds);
		params.add(startDate);
		params.add(endDate);
		params.add(Feedback.SHARED_WITH_NONE);

		objectiveQuery.where(whereClause.toString(), params.toArray());
		String sql = objectiveQuery.getSql(FeedbackEntity.class);
		// GROUP BY is appended to the rendered SQL; the select list already holds the grouped
		// column and its COUNT.
		sql = sql + "  GROUP BY f." + objectiveQuery.processId("receiver_id".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					Long key = rs.getLong(1);
					Integer count = rs.getInt(2);
					// Each row scans the whole map, so the cost grows with the number of rows
					// times the map size.
					for (Map.Entry<Long, UsageReportVo> entry1 : map.entrySet()) {
						UsageReportVo usageReport1 = entry1.getValue();
						if (usageReport1.getUser().getId().equals(key)) {
							usageReport1.setCfReceivedCount(count);
						}
					}

				}
			}

		} catch (SQLException e) {
			logger.error(" Error in getReceivedCount ", e);
		}

	}

	/**
	 * Counts shared feedback per creator account id and stores it as the given count on the entry
	 * whose account id matches CREATED_BY.
	 */
	private void getCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames,
			Connection connection) throws SQLException {

		String fieldStr = "f." + "created_by".toUpperCase();
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
		fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

		JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
		objectiveQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		whereClause.append("created_by".toUpperCase()).append(" IN ( ").append(csvPlaceHolder).append(")");
		whereClause.append(" AND ").append("created".toUpperCase()).append(" BETWEEN ? AND ? ")
				.append(" AND ").append("f.").append("shared_with".toUpperCase()).append(" != ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		params.add(Feedback.SHARED_WITH_NONE);

		objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

		String sql = objectiveQuery.getSql(FeedbackEntity.class);
		sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);
					for (Map.Entry<Long, UsageReportVo> entry1 : map.entrySet()) {
						UsageReportVo usageReport1 = entry1.getValue();
						if (usageReport1.getUser().getAccountId().equals(key)) {
							usageReport1.setCfGivenCount(count);
						}
					}

				}
			}

		} catch (SQLException e) {
			logger.error(" Error in getCreatedCount ", e);
		}

	}

	/**
	 * Same as getCreatedCount, but only for feedback still at SHARED_WITH_NONE, stored as the
	 * not-shared count.
	 */
	private void getYetToBeSharedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames,
			Connection connection) throws SQLException {

		String fieldStr = "f." + "created_by".toUpperCase();
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
		fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

		JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
		objectiveQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		whereClause.append("created_by".toUpperCase()).append(" IN ( ").append(csvPlaceHolder).append(")");
		whereClause.append(" AND ").append("created".toUpperCase()).append(" BETWEEN ? AND ? ")
				.append(" AND ").append("f.").append("shared_with".toUpperCase()).append(" = ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		params.add(Feedback.SHARED_WITH_NONE);

		objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

		String sql = objectiveQuery.getSql(FeedbackEntity.class);
		sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);
					for (Map.Entry<Long, UsageReportVo> entry1 : map.entrySet()) {
						UsageReportVo usageReport1 = entry1.getValue();
						if (usageReport1.getUser().getAccountId().equals(key)) {
							usageReport1.setCfNotSharedCount(count);
						}
					}

				}
			}

		} catch (SQLException e) {
			logger.error(" Error in getYetToBeSharedCount ", e);
		}

	}

	/**
	 * Counts comments written per account id in the range, read from the comment table with no
	 * visibility filter.
	 */
	private void getCommentCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames,
			Connection connection) throws SQLException {

		String fieldStr = "f." + "created_by".toUpperCase();
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
		fieldStr = fieldStr + ", COUNT(f." + q.processId("id".toUpperCase()) + ")";

		JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
		objectiveQuery.from(FeedbackCommentEntity.class).alias(FeedbackCommentEntity.class, "f");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		whereClause.append("created_by".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
				.append(")");
		whereClause.append(" AND ").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);

		objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

		String sql = objectiveQuery.getSql(FeedbackCommentEntity.class);
		sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);
					for (Map.Entry<Long, UsageReportVo> entry1 : map.entrySet()) {
						UsageReportVo usageReport1 = entry1.getValue();
						if (usageReport1.getUser().getAccountId().equals(key)) {
							usageReport1.setCfCommentsCount(count);
						}
					}

				}
			}

		} catch (SQLException e) {
			logger.error(" Error in getCommentCount ", e);
		}

	}

	/**
	 * Counts feedback requests created per account id in the range.
	 */
	private void getRequestedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames,
			Connection connection) throws SQLException {

		String fieldStr = "f." + "created_by".toUpperCase();
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
		fieldStr = fieldStr + ", COUNT(f." + q.processId("id".toUpperCase()) + ")";

		JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
		objectiveQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, "f");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		whereClause.append("created_by".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
				.append(")");
		whereClause.append(" AND ").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);

		objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

		String sql = objectiveQuery.getSql(FeedbackRequestEntity.class);
		sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);
					for (Map.Entry<Long, UsageReportVo> entry1 : map.entrySet()) {
						UsageReportVo usageReport1 = entry1.getValue();
						if (usageReport1.getUser().getAccountId().equals(key)) {
							usageReport1.setCfRequestedCount(count);
						}
					}

				}
			}

		} catch (SQLException e) {
			logger.error(" Error in getRequestedCount ", e);
		}

	}

	/**
	 * Token used as the only select field and later swapped for the CASE expression built by
	 * getSelectClause.
	 */
	private static final String SMOOTH_LINE_CHART_CASE = "$SMOOTH_LINE_CHART_CASE$";

	/**
	 * Counts feedback by active creators per named date range. Each row is labelled with the first
	 * range whose BETWEEN contains its created time, an outer query groups by that label, and rows
	 * in no range are dropped. isForNotes counts SHARED_WITH_NONE feedback instead of all other
	 * feedback.
	 */
	@Override
	public Map<String, Long> getCreationAcrossTheOrganizationChartData(Long companyId, Map<String, DateRange> rangeMap,
			boolean isForNotes) {
		final Map<String, Long> result = new HashMap<>();
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {
				List<Object> params = new ArrayList<>();

				JdbcQuery feedbackQuery = new JdbcQuery(connection, ao, SMOOTH_LINE_CHART_CASE, false);
				// The CASE values are added to params before the WHERE values, because the select
				// list comes first in the final SQL. Example: ranges Jan and Feb give params [Jan
				// start, Jan end, Feb start, Feb end, SHARED_WITH_NONE, ACTIVE].
				String selectCase = getSelectClause(rangeMap, params, feedbackQuery);
				StringBuilder where = new StringBuilder();
				where.append("F.").append("shared_with".toUpperCase()).append(isForNotes ? " = ? " : " != ? ")
						.append(" AND ");
				params.add(Feedback.SHARED_WITH_NONE);
				feedbackQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "F");

				StringBuilder on = new StringBuilder();
				on.append("F.").append("creator_id".toUpperCase());
				on.append(" = ");
				on.append("U.").append("id".toUpperCase());
				feedbackQuery.join(UserEntity.class, on.toString()).alias(UserEntity.class, "U");
				where.append("U.").append("status".toUpperCase()).append(" = ? ");
				params.add(User.ACTIVE);
				feedbackQuery.where(where.toString(), params.toArray());
				String sql = feedbackQuery.getSql(FeedbackEntity.class);
				// In the rendered select list the token carries the F. prefix, so the replacement
				// target includes that prefix.
				sql = sql.replace("F." + feedbackQuery.processId(SMOOTH_LINE_CHART_CASE), selectCase);

				// Wraps the query as R so it can group on the RANGE_COUNT alias. Unlabelled rows
				// have RANGE_COUNT NULL and are filtered out.
				StringBuilder selectClause = new StringBuilder();
				selectClause.append("SELECT R.RANGE_COUNT,COUNT(*) FROM (").append(sql).append(") R")
						.append(" WHERE R.RANGE_COUNT IS NOT NULL").append(" GROUP BY ").append(" R.RANGE_COUNT");

				try (PreparedStatement stmt = connection.prepareStatement(selectClause.toString(),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					feedbackQuery.setParameters(stmt);
					feedbackQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						feedbackQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							String key = rs.getString(1);
							Long count = rs.getLong(2);
							result.put(key, count);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getCreationAcrossTheOrganizationChartData ", e);
			}
			return result;
		});
	}

	/**
	 * Emits one WHEN per range in map iteration order and adds that range's start and end to
	 * params in the same order. Range names are written into the SQL as quoted literals.
	 */
	private String getSelectClause(Map<String, DateRange> rangeMap, List<Object> params, JdbcQuery feedbackQuery) {
		StringBuilder caseClause = new StringBuilder();

		caseClause.append(" CASE ");
		for (Map.Entry<String, DateRange> range : rangeMap.entrySet()) {
			caseClause.append(" WHEN ").append("F.").append(feedbackQuery.processId("created".toUpperCase()))
					.append(" BETWEEN ? AND ? ").append(" THEN ").append("'").append(range.getKey()).append("'");
			params.add(range.getValue().getStart());
			params.add(range.getValue().getEnd());
		}

		caseClause.append(" END AS RANGE_COUNT");

		return caseClause.toString();
	}

	private static final String USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE = "$USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE$";

	/**
	 * Counts active users per range label using a CASE over CREATED <= range end. Each user lands
	 * in the first range, in map iteration order, whose end is at or after the user's creation
	 * time.
	 */
	@Override
	public Map<String, Long> getActiveUsersCountForAvgFeedbackCreated(Long companyId, Map<String, DateRange> rangeMap) {
		final Map<String, Long> result = new HashMap<>();
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {
				List<Object> params = new ArrayList<>();

				JdbcQuery userQuery = new JdbcQuery(connection, ao, USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE, false);
				String selectCase = getSelectAvgUserCountClause(rangeMap, params, userQuery);
				StringBuilder where = new StringBuilder();
				userQuery.from(UserEntity.class);
				where.append("status".toUpperCase()).append(" = ? ");
				params.add(User.ACTIVE);
				userQuery.where(where.toString(), params.toArray());
				String sql = userQuery.getSql(UserEntity.class);
				// No alias is set here, so the token is matched without a prefix.
				sql = sql.replace(userQuery.processId(USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE), selectCase);

				StringBuilder selectClause = new StringBuilder();
				selectClause.append("SELECT R.RANGE_COUNT,COUNT(*) FROM (").append(sql).append(") R")
						.append(" WHERE R.RANGE_COUNT IS NOT NULL").append(" GROUP BY ").append(" R.RANGE_COUNT");

				try (PreparedStatement stmt = connection.prepareStatement(selectClause.toString(),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					userQuery.setParameters(stmt);
					userQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						userQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							String key = rs.getString(1);
							Long count = rs.getLong(2);
							result.put(key, count);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getActiveUsersCountForAvgFeedbackCreated ", e);
			}
			return result;
		});
	}

	/**
	 * Emits one WHEN and adds one end-date value per range, in the same order.
	 */
	private String getSelectAvgUserCountClause(Map<String, DateRange> rangeMap, List<Object> params, JdbcQuery userQuery) {
		StringBuilder caseClause = new StringBuilder();

		caseClause.append(" CASE ");
		for (Map.Entry<String, DateRange> range : rangeMap.entrySet()) {
			caseClause.append(" WHEN ").append(userQuery.processId("created".toUpperCase())).append(" <= ? ")
					.append(" THEN ").append("'").append(range.getKey()).append("'");
			params.add(range.getValue().getEnd());
		}

		caseClause.append(" END AS RANGE_COUNT");

		return caseClause.toString();
	}

	private static final String LABEL_COUNT_CONSTANAT = "LABEL_COUNT_CONSTANAT";

	/**
	 * Counts shared feedback created in the range per tag, grouped by tag name, colour and enabled
	 * flag. The COUNT_CONSTANAT token in the select list is swapped for the COUNT expression after
	 * rendering.
	 */
	@Override
	public List<TagStatsResponseVo> getTagDistributionChartData(Long companyId, Date start, Date end) {
		List<TagStatsResponseVo> result = new ArrayList<>();
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {
				List<Object> params = new ArrayList<>();
				String countConstatant = "COUNT_CONSTANAT";

				StringBuilder selectClause = new StringBuilder();
				selectClause.append("t.").append("name".toUpperCase()).append(",");
				selectClause.append("t.").append("color_code".toUpperCase()).append(",");
				selectClause.append("t.").append("is_enabled".toUpperCase()).append(",");
				selectClause.append(countConstatant);

				JdbcQuery feedbackQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

				StringBuilder countClause = new StringBuilder();
				countClause.append(" COUNT(").append("f.").append(feedbackQuery.processId("id".toUpperCase()))
						.append(") AS fbtagcount");

				StringBuilder where = new StringBuilder();
				where.append("f.").append("shared_with".toUpperCase()).append(" != ? ");
				params.add(Feedback.SHARED_WITH_NONE);

				where.append(" AND ").append("f.").append("created".toUpperCase())
						.append(" BETWEEN ? AND ? ");
				params.add(start);
				params.add(end);

				feedbackQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");
				StringBuilder on = new StringBuilder();
				on.append("f.").append("feedback_tag_id".toUpperCase());
				on.append(" = ");
				on.append("t.").append("id".toUpperCase());
				feedbackQuery.join(FeedbackTagEntity.class, on.toString()).alias(FeedbackTagEntity.class, "t");

				feedbackQuery.where(where.toString(), params.toArray());

				String sql = feedbackQuery.getSql(FeedbackEntity.class);

				// In the rendered select list the token carries the f. prefix of the FROM alias,
				// so the match includes it.
				sql = sql.replace("f." + feedbackQuery.processId(countConstatant), countClause.toString());

				// GROUP BY lists every column of the select list that is not aggregated, as
				// standard SQL requires.
				StringBuilder finalSql = new StringBuilder();
				finalSql.append(sql).append(" GROUP BY ");
				finalSql.append("t.").append(feedbackQuery.processId("name".toUpperCase())).append(",");
				finalSql.append("t.").append(feedbackQuery.processId("color_code".toUpperCase())).append(",");
				finalSql.append("t.").append(feedbackQuery.processId("is_enabled".toUpperCase()));

				try (PreparedStatement stmt = connection.prepareStatement(finalSql.toString(),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					feedbackQuery.setParameters(stmt);
					feedbackQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						feedbackQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							TagStatsResponseVo vo = new TagStatsResponseVo();
							vo.setName(rs.getString(1));
							vo.setColorCode(rs.getString(2));
							vo.setEnabled(rs.getBoolean(3));
							vo.setGivenCount(rs.getLong(4));
							result.add(vo);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getTagDistributionChartData ", e);
			}
			return result;
		});
	}

	/**
	 * Counts label links of shared feedback created in the range, grouped by label name, so labels
	 * that share a name are merged into one entry.
	 */
	@Override
	public Map<String, Long> getLabelDistributionChartData(Long companyId, Date start, Date end) {
		final Map<String, Long> result = new HashMap<>();
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {
				List<Object> params = new ArrayList<>();

				StringBuilder selectClause = new StringBuilder();
				selectClause.append("l.").append("name".toUpperCase()).append(",");
				selectClause.append(LABEL_COUNT_CONSTANAT);

				JdbcQuery feedbackLabelQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

				StringBuilder countClause = new StringBuilder();
				countClause.append(" COUNT(").append("fl.").append(feedbackLabelQuery.processId("feedback_id".toUpperCase()))
						.append(") AS fblabelcount");

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("f.").append("shared_with".toUpperCase()).append(" != ? ");
				params.add(Feedback.SHARED_WITH_NONE);

				whereClause.append(" AND ").append("f.").append("created".toUpperCase())
						.append(" BETWEEN ? AND ? ");
				params.add(start);
				params.add(end);

				feedbackLabelQuery.from(FeedbackLabelEntity.class).alias(FeedbackLabelEntity.class, "fl");
				StringBuilder on = new StringBuilder();
				on.append("l.").append("id".toUpperCase());
				on.append(" = ");
				on.append("fl.").append("label_id".toUpperCase());
				feedbackLabelQuery.join(LabelEntity.class, on.toString()).alias(LabelEntity.class, "l");

				StringBuilder feedbackOn = new StringBuilder();
				feedbackOn.append("f.").append("id".toUpperCase());
				feedbackOn.append(" = ");
				feedbackOn.append("fl.").append("feedback_id".toUpperCase());
				feedbackLabelQuery.join(FeedbackEntity.class, feedbackOn.toString()).alias(FeedbackEntity.class, "f");

				feedbackLabelQuery.where(whereClause.toString(), params.toArray());

				String sql = feedbackLabelQuery.getSql(FeedbackLabelEntity.class);

				// In the rendered select list the token carries the fl. prefix, the alias of the
				// FROM table.
				sql = sql.replace("fl." + feedbackLabelQuery.processId(LABEL_COUNT_CONSTANAT), countClause.toString());

				StringBuilder finalSql = new StringBuilder();
				finalSql.append(sql).append(" GROUP BY ");
				finalSql.append("l.").append(feedbackLabelQuery.processId("name".toUpperCase()));

				try (PreparedStatement stmt = connection.prepareStatement(finalSql.toString(),
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					feedbackLabelQuery.setParameters(stmt);
					feedbackLabelQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						feedbackLabelQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							String key = rs.getString(1);
							Long count = rs.getLong(2);
							result.put(key, count);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getLabelDistributionChartData ", e);
			}
			return result;
		});
	}

	private static final String UN_LABEL_COUNT_CONSTANAT = "UN_LABEL_COUNT_CONSTANAT";

	/**
	 * Counts shared feedback in the range that has no label link: the LEFT join leaves
	 * FL.FEEDBACK_ID null exactly when no link exists. Returns 0 when no row comes back or on an
	 * SQL error.
	 */
	@Override
	public Long getUnLabelCountChartData(Long companyId, Date start, Date end) {
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			try {
				List<Object> params = new ArrayList<>();

				StringBuilder selectClause = new StringBuilder();
				selectClause.append(UN_LABEL_COUNT_CONSTANAT);

				JdbcQuery feedbackUnLabelQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

				StringBuilder countClause = new StringBuilder();
				countClause.append(" COUNT(").append("f.").append(feedbackUnLabelQuery.processId("id".toUpperCase()))
						.append(") AS fbunlblcount");

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("f.").append("shared_with".toUpperCase()).append(" != ? ");
				params.add(Feedback.SHARED_WITH_NONE);

				whereClause.append(" AND ").append("f.").append("created".toUpperCase())
						.append(" BETWEEN ? AND ? ");
				params.add(start);
				params.add(end);
				whereClause.append(" AND ").append("fl.").append("feedback_id".toUpperCase())
						.append(" IS NULL ");

				feedbackUnLabelQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");

				StringBuilder on = new StringBuilder();
				on.append("f.").append("id".toUpperCase());
				on.append(" = ");
				on.append("fl.").append("feedback_id".toUpperCase());
				feedbackUnLabelQuery.join(FeedbackLabelEntity.class, on.toString(), "LEFT").alias(FeedbackLabelEntity.class,
						"fl");

				feedbackUnLabelQuery.where(whereClause.toString(), params.toArray());

				String sql = feedbackUnLabelQuery.getSql(FeedbackEntity.class);

				sql = sql.replace("f." + feedbackUnLabelQuery.processId(UN_LABEL_COUNT_CONSTANAT), countClause.toString());

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					feedbackUnLabelQuery.setParameters(stmt);
					feedbackUnLabelQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						feedbackUnLabelQuery.setQueryResultSetProperties(rs);
						// The ungrouped COUNT yields a single row whose only column is the count.
						if (rs.next()) {
							return rs.getLong(1);
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getUnLabelCountChartData ", e);
			}
			return 0L;
		});
	}

	/**
	 * Lists every active, non-deleted team with its number of active members, then fills in each
	 * team's count of shared feedback created by those members in the range.
	 */
	@Override
	public List<FbCreateAcrossTeamResponse> getFbCreateAcrossTeamChart(Long companyId, Date start, Date end) {
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<FbCreateAcrossTeamResponse> response = new ArrayList<>();
			try {
				List<Object> params = new ArrayList<>();

				StringBuilder on = new StringBuilder();

				StringBuilder fieldStr = new StringBuilder();
				fieldStr.append("t.").append("id".toUpperCase());
				fieldStr.append(", t.").append("name".toUpperCase());

				JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);

				// COUNT(u.ID) counts only non-null users, so a team whose LEFT joins find no
				// active member gets 0 rather than 1.
				fieldStr.append(", ").append(" COUNT(").append("u.").append(q.processId("id".toUpperCase()))
						.append(") AS usrcount");

				JdbcQuery tQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);

				tQuery.from(TeamEntity.class).alias(TeamEntity.class, "t").alias(UserTeamEntity.class, "ut")
						.alias(UserEntity.class, "u");

				on.append("ut.").append("team_id".toUpperCase()).append(" = ").append("t.")
						.append("id".toUpperCase());
				tQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

				on = new StringBuilder();
				on.append("u.").append("id".toUpperCase()).append(" = ").append("ut.")
						.append("user_id".toUpperCase());
				tQuery.join(UserEntity.class, on.toString(), "LEFT");

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("t.").append("is_active".toUpperCase()).append(" = ? ");
				params.add(Boolean.TRUE);

				whereClause.append(" AND ").append("t.").append("deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);

				tQuery.where(whereClause.toString(), params.toArray());

				String sql = tQuery.getSql(TeamEntity.class);
				// Moves the active-status check into the user join's ON condition; in WHERE it
				// would drop teams without active members.
				sql = replaceAcrossTeamChartQueries(sql, tQuery);

				StringBuilder groupByClause = new StringBuilder();
				groupByClause.append(" ").append(" GROUP BY ").append("t.").append(tQuery.processId("id".toUpperCase()));
				groupByClause.append(", t.").append(tQuery.processId("name".toUpperCase()));
				sql = sql + groupByClause.toString();

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					tQuery.setParameters(stmt);
					tQuery.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						tQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							// The feedback count starts at 0 and is filled in by setTeamFbCount.
							response.add(new FbCreateAcrossTeamResponse(rs.getLong(1), rs.getString(2), 0L, rs.getLong(3)));
						}
					}
				}

				// Runs on the same connection after the team list is complete, and matches counts
				// to teams by id.
				setTeamFbCount(connection, start, end, response);
			} catch (SQLException e) {
				logger.error(" Error in getFbCreateAcrossTeamChart ", e);
			}
			return response;
		});
	}

	/**
	 * Counts shared feedback created in the range by each team's active members and sets it on the
	 * matching response. Teams without such feedback produce no row and get 0.
	 */
	private void setTeamFbCount(Connection connection, Date start, Date end, List<FbCreateAcrossTeamResponse> response) {
		try {
			Map<Long, Long> fbCountMap = new HashMap<>();
			List<Object> params = new ArrayList<>();

			StringBuilder on = new StringBuilder();

			StringBuilder fieldStr = new StringBuilder();
			fieldStr.append("t.").append("id".toUpperCase());

			JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);

			fieldStr.append(", ").append(" COUNT(").append("f.").append(q.processId("id".toUpperCase()))
					.append(") AS fbteamcount");

			JdbcQuery tQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);

			tQuery.from(TeamEntity.class).alias(TeamEntity.class, "t").alias(UserTeamEntity.class, "ut")
					.alias(FeedbackEntity.class, "f").alias(UserEntity.class, "u");

			on.append("ut.").append("team_id".toUpperCase()).append(" = ").append("t.")
					.append("id".toUpperCase());
			tQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

			on = new StringBuilder();
			on.append("u.").append("id".toUpperCase()).append(" = ").append("ut.")
					.append("user_id".toUpperCase());
			tQuery.join(UserEntity.class, on.toString(), "LEFT");

			on = new StringBuilder();
			on.append("f.").append("creator_id".toUpperCase()).append(" = ").append("u.").append("id".toUpperCase());
			// A member's feedback is counted once per membership row, so a user in two teams adds
			// to both counts.
			tQuery.join(FeedbackEntity.class, on.toString(), "LEFT");

			StringBuilder whereClause = new StringBuilder();
			whereClause.append("t.").append("is_active".toUpperCase()).append(" = ? ");
			params.add(Boolean.TRUE);

			whereClause.append(" AND ").append("t.").append("deleted".toUpperCase()).append(" = ? ");
			params.add(Boolean.FALSE);

			whereClause.append(" AND ").append("u.").append("status".toUpperCase()).append(" = ? ");
			params.add(User.ACTIVE);

			whereClause.append(" AND ").append("f.").append("created".toUpperCase())
					.append(" BETWEEN ? AND ? ");
			params.add(DateFormatter.getFromDate(start));
			params.add(DateFormatter.getToDate(end));

			whereClause.append(" AND ").append("shared_with".toUpperCase()).append(" != ? ");
			params.add(Feedback.SHARED_WITH_NONE);

			tQuery.where(whereClause.toString(), params.toArray());

			String sql = tQuery.getSql(TeamEntity.class);

			StringBuilder groupByClause = new StringBuilder();
			groupByClause.append(" ").append(" GROUP BY ").append("t.").append(tQuery.processId("id".toUpperCase()));
			sql = sql + groupByClause.toString();

			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				tQuery.setParameters(stmt);
				tQuery.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					tQuery.setQueryResultSetProperties(rs);
					while (rs.next()) {
						fbCountMap.put(rs.getLong(1), rs.getLong(2));
					}
				}
			}
			if (CollectionUtils.isNotEmpty(response)) {
				for (FbCreateAcrossTeamResponse res : response) {
					res.setFeedbackCount(fbCountMap.get(res.getId()) != null ? fbCountMap.get(res.getId()) : 0L);
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in setTeamFbCount ", e);
		}
	}

	/**
	 * When the rendered SQL contains the user join condition, appends "AND u.STATUS = <ACTIVE>" to
	 * it. The constant is written as a literal rather than a ?, so the parameter list stays
	 * unchanged.
	 */
	private String replaceAcrossTeamChartQueries(String sql, JdbcQuery jdbcQuery) {
		StringBuilder userJoinOn = new StringBuilder();

		userJoinOn.append("u.").append (jdbcQuery.processId("id".toUpperCase())).append (" = ").append("ut.").append (jdbcQuery.processId("user_id".toUpperCase()));
		String userJoinCheck = userJoinOn.toString();
		userJoinOn.append (" AND u.").append (jdbcQuery.processId("status".toUpperCase())).append (" = ").append (User.ACTIVE);
		sql = CommonUtils.replaceIfExists(sql, userJoinCheck, userJoinOn.toString());

		return sql;
	}

	/**
	 * Returns a page of active users ranked by how many shared feedback they created in the range.
	 * The total counts the users with at least one.
	 */
	@Override
	public Page<FeedbackUserVo> getFbCreatedTopUsers(Long companyId, Date start, Date end, Pageable req) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<FeedbackUserVo> users = new ArrayList<>();
			long total = 0;
			try {
				String fields = String.join(", ", FeedbackUserBuilder.FB_USER_FIELDS);
				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
				query.from(UserEntity.class).alias(UserEntity.class, "u");

				StringBuilder on = new StringBuilder();
				on.append("u.").append("id".toUpperCase());
				on.append(" = ");
				on.append("f.").append("creator_id".toUpperCase());
				query.join(FeedbackEntity.class, on.toString()).alias(FeedbackEntity.class, "f");

				on = new StringBuilder();
				on.append("u.").append("designation_id".toUpperCase());
				on.append(" = ");
				on.append("d.").append("id".toUpperCase());
				query.join(DesignationEntity.class, on.toString(), "LEFT").alias(DesignationEntity.class, "d");

				StringBuilder where = new StringBuilder();
				List<Object> params = new ArrayList<>();
				where.append("u.").append("status".toUpperCase()).append(" = ? ");
				params.add(User.ACTIVE);
				where.append(" AND ");
				where.append("f.").append("shared_with".toUpperCase()).append(" != ? ");
				params.add(Feedback.SHARED_WITH_NONE);
				where.append(" AND ");
				where.append("f.").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");
				params.add(DateFormatter.getFromDate(start));
				params.add(DateFormatter.getToDate(end));

				// GROUP BY takes every entry of FB_USER_FIELDS except the last.
				List<String> grpByFields = new ArrayList<>(FeedbackUserBuilder.FB_USER_FIELDS);
				grpByFields.remove(FeedbackUserBuilder.FB_USER_FIELDS.size() - 1);

				String fbCount = "FEEDBACK_COUNT";
				// FEEDBACK_COUNT in HAVING is a token, replaced below by the COUNT expression.
				query.where(where.toString(), params.toArray()).group(String.join(", ", grpByFields))
						.having(fbCount + " > 0");

				// The count text is taken before order, offset and limit, so it spans all grouped
				// users.
				String countSql = query.getSql(UserEntity.class);

				query.order("FB_COUNT DESC");
				query.offset((int) req.getOffset()).limit(req.getPageSize());

				String sql = query.getSql(UserEntity.class);

				// The rendered f. ID column becomes COUNT over that column, and the HAVING token
				// becomes the same expression, giving HAVING COUNT(...) > 0.
				String countField = new StringBuilder().append(" COUNT(").append("f.")
						.append(query.processId("id".toUpperCase()))
						.append(")").toString();
				sql = sql.replace("f." + query.processId("id".toUpperCase()), countField);
				countSql = countSql.replace("f." + query.processId("id".toUpperCase()), countField);
				sql = sql.replace(query.processId(fbCount), countField);
				countSql = countSql.replace(query.processId(fbCount), countField);

				DatabaseMetaData md = connection.getMetaData();
				String dbProductName = md.getDatabaseProductName().toLowerCase();

				// Counts the grouped rows by wrapping the query in a derived table; the
				// derived-table alias is left out on Oracle.
				countSql = new StringBuilder("SELECT COUNT(*) FROM (").append(countSql).append(")")
						.append(("oracle".equalsIgnoreCase(dbProductName) ? "" : " as t")).toString();

				// KEY is a reserved word in SQL Server, so the column is quoted there in both
				// statements.
				if (dbProductName.startsWith("microsoft")) {
					String updatedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
					sql = sql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
					countSql = countSql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
				}

				try (PreparedStatement cntStmt = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(cntStmt);
					try (ResultSet rsCount = cntStmt.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						try (PreparedStatement st = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY)) {
							query.setParameters(st);
							query.setQueryStatementProperties(st);
							try (ResultSet rs = st.executeQuery()) {
								query.setQueryResultSetProperties(rs);
								while (rs.next()) {
									FeedbackUserVo u = FeedbackUserBuilder.buildFbUser(rs);
									users.add(u);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Error in getFbCreatedTopUsers", e);
			}
			return new PageImpl<>(users, req, total);
		});
	}

	/**
	 * Lists the undeleted designations and, for each, the number of shared feedback created in the
	 * range by active users holding it. Results are [name, count] pairs in the order the
	 * designations were read.
	 */
	@Override
	public List<List<Object>> getFbCreatedPerDesignationChart(Long companyId, Date start, Date end) {
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<List<Object>> response = new ArrayList<>();
			List<DesignationVo> designations = new ArrayList<>();
			try {
				List<Object> params = new ArrayList<>();
				StringBuilder fieldStr = new StringBuilder();
				fieldStr.append("d.").append("id".toUpperCase());
				fieldStr.append(", d.").append("name".toUpperCase());

				JdbcQuery dQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
				dQuery.from(DesignationEntity.class).alias(DesignationEntity.class, "d");

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("d.").append("deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);

				dQuery.where(whereClause.toString(), params.toArray());

				String sql = dQuery.getSql(DesignationEntity.class);
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					dQuery.setParameters(stmt);
					dQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						dQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							DesignationVo dVo = new DesignationVo();
							dVo.setId(rs.getLong(1));
							dVo.setName(rs.getString(2));

							designations.add(dVo);
						}
					}
				}
				// Counts are read in a second query and matched to designations by id.
				setDesignationFbCount(connection, start, end, designations, response);

			} catch (SQLException e) {
				logger.error(" Error in getFbCreatedPerDesignationChart ", e);
			}
			return response;
		});
	}

	/**
	 * Designations without matching feedback produce no row here and get 0 in the result.
	 */
	private void setDesignationFbCount(Connection connection, Date start, Date end, List<DesignationVo> designations,
			List<List<Object>> response) {
		try {
			Map<Long, Long> fbCountMap = new HashMap<>();
			List<Object> params = new ArrayList<>();
			StringBuilder on = new StringBuilder();

			StringBuilder fieldStr = new StringBuilder();
			fieldStr.append("d.").append("id".toUpperCase());

			JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);

			fieldStr.append(", ").append(" COUNT(").append("f.").append(q.processId("id".toUpperCase()))
					.append(") AS fbcount");

			JdbcQuery dQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);

			dQuery.from(DesignationEntity.class).alias(DesignationEntity.class, "d").alias(FeedbackEntity.class, "f")
					.alias(UserEntity.class, "u");

			on = new StringBuilder();
			on.append("u.").append("designation_id".toUpperCase()).append(" = ").append("d.").append("id".toUpperCase());
			dQuery.join(UserEntity.class, on.toString(), "LEFT");

			on = new StringBuilder();
			on.append("f.").append("creator_id".toUpperCase()).append(" = ").append("u.").append("id".toUpperCase());
			dQuery.join(FeedbackEntity.class, on.toString(), "LEFT");

			StringBuilder whereClause = new StringBuilder();
			whereClause.append("d.").append("deleted".toUpperCase()).append(" = ? ");
			params.add(Boolean.FALSE);

			whereClause.append(" AND ").append("u.").append("status".toUpperCase()).append(" = ? ");
			params.add(User.ACTIVE);

			whereClause.append(" AND ").append("f.").append("created".toUpperCase())
					.append(" BETWEEN ? AND ? ");
			params.add(DateFormatter.getFromDate(start));
			params.add(DateFormatter.getToDate(end));

			whereClause.append(" AND ").append("shared_with".toUpperCase()).append(" != ? ");
			params.add(Feedback.SHARED_WITH_NONE);

			dQuery.where(whereClause.toString(), params.toArray());

			String sql = dQuery.getSql(DesignationEntity.class);

			StringBuilder groupByClause = new StringBuilder();
			groupByClause.append(" ").append(" GROUP BY ").append("d.").append(dQuery.processId("id".toUpperCase()));

			sql = sql + groupByClause.toString();

			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				dQuery.setParameters(stmt);
				dQuery.setQueryStatementProperties(stmt);

				try (ResultSet rs = stmt.executeQuery()) {
					dQuery.setQueryResultSetProperties(rs);
					while (rs.next()) {
						fbCountMap.put(rs.getLong(1), rs.getLong(2));
					}
				}
			}

			// One [name, count] list per designation, so every designation appears even with a
			// zero count.
			for (DesignationVo des : designations) {
				List<Object> result = new ArrayList<>();
				result.add(des.getName());
				result.add(fbCountMap.get(des.getId()) != null ? fbCountMap.get(des.getId()) : 0L);
				response.add(result);
			}

		} catch (SQLException e) {
			logger.error(" Error in getFbCreatedPerDesignationChart ", e);
		}
	}

	/**
	 * Token in the select list, swapped for the MAX(created) expression after rendering.
	 */
	private static final String MAX_DATE_CONSTANT = "MAX_DATE_CONSTANT";

	/**
	 * Returns a page of the user's active direct reports with the date of the latest shared
	 * feedback each received. Reports with no such feedback keep a null date through the LEFT
	 * join. Rows are sorted by display name, ascending unless the request gives a direction.
	 */
	@Override
	public Page<FeedbackDirectReportsVo> getfeedbackDirectReportsUser(Long companyId, UserVo loggedInUser, PageRequest pageable) {

		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		List<FeedbackDirectReportsVo> directReports = new ArrayList<>();
		return executor.execute(connection -> {
			int total = 0;
			try {
				List<Object> params = new ArrayList<>();

				StringBuilder selectClause = new StringBuilder();
				selectClause.append("u.").append("id".toUpperCase());
				selectClause.append(", u.").append("key".toUpperCase());
				selectClause.append(", u.").append("display_name".toUpperCase()).append(",");

				selectClause.append(MAX_DATE_CONSTANT);

				JdbcQuery feedbackDirectReportQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

				StringBuilder maxDateClause = new StringBuilder();
				maxDateClause.append(" MAX(").append("f.").append(feedbackDirectReportQuery.processId("created".toUpperCase()))
						.append(") AS myLastFeedback");

				StringBuilder countClause = new StringBuilder();
				// COUNT(distinct u.ID) replaces the count statement's COUNT(*), because the LEFT
				// join yields one row per received feedback; distinct counts each report once.
				countClause.append(" COUNT(").append("distinct ").append("u.").append(feedbackDirectReportQuery.processId("id".toUpperCase()))
						.append(") AS drCount");

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("u.").append("manager_id".toUpperCase()).append(" = ?")
						.append(" AND ");
				params.add(loggedInUser.getId());

				whereClause.append("u.").append("status".toUpperCase()).append(" = ?");
				params.add(User.ACTIVE);

				feedbackDirectReportQuery.from(UserEntity.class).alias(UserEntity.class, "u").alias(FeedbackEntity.class,
						"f");
				StringBuilder on = new StringBuilder();
				on.append("u.").append("id".toUpperCase());
				on.append(" = ");
				on.append("f.").append("receiver_id".toUpperCase());
				// The LEFT join keeps reports who received no feedback.
				feedbackDirectReportQuery.join(FeedbackEntity.class, on.toString(), "LEFT");

				feedbackDirectReportQuery.where(whereClause.toString(), params.toArray());

				String countSql = feedbackDirectReportQuery.getSql(UserEntity.class, true);

				// The count statement is rendered before group(), so it counts over the ungrouped
				// join.
				countSql = countSql.replace("COUNT(*)", countClause.toString());
				feedbackDirectReportQuery.group("u." + "id".toUpperCase() + ",u."
						+ "display_name".toUpperCase() + ",u." + "key".toUpperCase());

				StringBuilder orderClause = buildOrderClause( pageable);

				feedbackDirectReportQuery.order(orderClause.toString());

				feedbackDirectReportQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				String sql = feedbackDirectReportQuery.getSql(UserEntity.class);
				sql = sql.replace("u." + feedbackDirectReportQuery.processId(MAX_DATE_CONSTANT), maxDateClause.toString());
				// The visibility check goes into the join condition as a literal; in WHERE it
				// would drop reports whose feedback is all unshared, or who have none.
				StringBuilder userJoinOn = new StringBuilder();

				userJoinOn.append("u.").append(feedbackDirectReportQuery.processId("id".toUpperCase())).append(
						" = ").append("f.").append(feedbackDirectReportQuery.processId("receiver_id".toUpperCase()));
				String userJoinCheck = userJoinOn.toString();
				userJoinOn.append(" AND f.").append(feedbackDirectReportQuery.processId("shared_with".toUpperCase()))
						.append(" != ").append(Feedback.SHARED_WITH_NONE);

				sql = CommonUtils.replaceIfExists(sql, userJoinCheck, userJoinOn.toString());
				countSql = CommonUtils.replaceIfExists(countSql, userJoinCheck, userJoinOn.toString());
				// KEY is a reserved word in SQL Server, so the column is quoted there.
				String dbProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				if (dbProductName.startsWith("microsoft")) {
					String updatedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
					sql = sql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
					countSql = countSql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
				}
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					feedbackDirectReportQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY)) {
							feedbackDirectReportQuery.setParameters(stmt);
							feedbackDirectReportQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								feedbackDirectReportQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									long id = rs.getInt(1);
									String key = rs.getString(2);
									String displayName = rs.getString(3);
									// getDate on the MAX column returns null for reports with no
									// joined feedback.
									Date myLastFeedback = rs.getDate(4);

									FeedbackDirectReportsVo feedbackDirectReportUser = new FeedbackDirectReportsVo();
									UserVo user = new UserVo();
									user.setId(id);
									user.setKey(key);
									user.setDisplayName(displayName);
									feedbackDirectReportUser.setUser(user);
									feedbackDirectReportUser.setMyLastFeedback(DateFormatter.formatDate(myLastFeedback, false));
									directReports.add(feedbackDirectReportUser);
								}
							}
						}
					}
				}
			} catch (SQLException e) {
				logger.error(" Error in getfeedbackDirectReportsUser ", e);
			}
			return new PageImpl<>(directReports, pageable, total);
		});
	}

	/**
	 * Maps only the displayName property to a column. Unsorted requests default to display name
	 * ascending.
	 */
	private StringBuilder buildOrderClause( PageRequest pageable) {
		Sort sort = pageable.getSort();
		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.ASC, "displayName");
		}
		StringBuilder buildOrderClause = new StringBuilder();
		for (Sort.Order order : sort) {
			if (buildOrderClause.length() > 0) {
				buildOrderClause.append(", ");
			}
			String orderBy = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if ("displayName".equals(orderBy)) {
				buildOrderClause.append("u.").append("display_name".toUpperCase()).append(" ").append(dir.name());
			}
		}
		return buildOrderClause;
	}

}
