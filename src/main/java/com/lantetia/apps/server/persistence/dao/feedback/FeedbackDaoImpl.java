/*
 * Stores and queries feedback records. Single-row writes and lookups go through ActiveObjects
 * entities, while list, activity-stream, usage-report and chart reads build SQL with JdbcQuery and
 * run it on a connection from a read-only SAL transactional executor. Creating or updating a
 * feedback writes the feedback row first and then its label, shared-user and shared-team link
 * rows, and an update deletes the old links before rewriting them. findAll builds its WHERE text
 * and its bind parameter list side by side from the filter, substitutes separately rendered
 * subqueries for placeholder tokens, counts before fetching a page, then batch-loads users,
 * labels, sharings and comment counts for that page. Chart queries select a marker column that is
 * replaced with an aggregate or CASE expression after rendering, and SQL failures in the JDBC
 * paths are logged and swallowed, so callers get empty or partial results.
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
 * Holds no per-call state in fields: every query builds its own JdbcQuery, parameter list and SQL
 * strings inside the method, and the fields are only the logger, the three injected collaborators
 * and string constants.
 */
@Component
public class FeedbackDaoImpl implements FeedbackDao<Feedback> {

    /**
     * Each JDBC path logs its caught exception here and carries on, so errors show only in the log
     * while the caller receives an empty, zero or partially filled result.
     */
    private Logger logger = LoggerFactory.getLogger(FeedbackDaoImpl.class);

    /**
     * ActiveObjects handle used directly for entity create, get, find, count, stream and delete,
     * and passed into every JdbcQuery built in this class.
     */
    private final ActiveObjects ao;

    /**
     * Supplies the acting user to AOUtils when audit fields are set on create and modify; unlike
     * ao, it is not null-checked in the constructor.
     */
    private final AuthenticationContext authContext;
    /**
     * Source of the TransactionalExecutor whose connection runs every raw SQL read here; every
     * call asks createExecutor(true, false), which in SAL's signature means a read-only executor
     * that does not demand a new transaction.
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Token written into the activity-stream WHERE text where the feedback EXISTS subquery
     * belongs; getActivityStream substitutes the stored subquery SQL for it after getSql has
     * rendered the statement.
     */
    private static final String FB_SUBQUERY_PLACE_HOLDER = "$FB_EXISTS_SUBQUERY$";

    /**
     * Token for the feedback-request EXISTS subquery in the activity-stream WHERE text,
     * substituted the same way as the feedback token.
     */
    private static final String FBR_SUBQUERY_PLACE_HOLDER = "$FBR_EXISTS_SUBQUERY$";

    /**
     * Map key under which buildGetActivityStreamWhereClause hands the feedback subquery SQL back
     * to getActivityStream; an empty string under this key means no feedback EXISTS was written.
     */
    private static final String FB_SUBQUERY_SQL = "fbSubQuerySql";

    /**
     * Map key for the request subquery SQL; an empty string means the user lacks view-request
     * permission and no request EXISTS was written.
     */
    private static final String FBR_SUBQUERY_SQL = "fbrSubQuerySql";

    /**
     * Map key for the StringBuilder holding the assembled activity-stream WHERE text.
     */
    private static final String WHERE_CLAUSE = "whereClause";

    /**
     * Map key for the bind parameter list whose order matches the ? marks of the WHERE text,
     * nested subquery values included.
     */
    private static final String PARAMS = "params";

    private static final String FEEDBACK_ALIAS = " = F.";

    /**
     * Pseudo column given as the select list of the organisation creation chart query; after
     * getSql the aliased form of it is replaced textually by the CASE expression that labels each
     * row with its range.
     */
    private static final String SMOOTH_LINE_CHART_CASE = "$SMOOTH_LINE_CHART_CASE$";

    /**
     * Pseudo column for the active-user chart query, replaced after rendering by the CASE
     * expression built in getSelectAvgUserCountClause.
     */
    private static final String USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE = "$USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE$";


    /**
     * Token for EXISTS subqueries over feedback-user link rows in findAll;
     * replaceFindAllSubQueries substitutes the user builder text for it in both the count and the
     * page SQL.
     */
    private static final String USER_EXISTS_SUBQUERY = "$USER_EXISTS_SUBQUERY$";

    /**
     * Token for EXISTS subqueries over feedback-team link rows in findAll; it can occur twice in
     * one statement, and the same token also separates the two subquery texts inside the team
     * builder.
     */
    private static final String TEAM_EXISTS_SUBQUERY = "$TEAM_EXISTS_SUBQUERY$";

    /**
     * Token for the NOT IN subquery of the suggestion date clause, replaced by the feedback
     * builder text.
     */
    private static final String FEEDBACK_IN_SUBQUERY = "$FEEDBACK_IN_SUBQUERY$";

    /**
     * Spring injects the ActiveObjects and the SAL executor factory, both imported from the host
     * application; ao is required non-null and checked here, while the other two are stored
     * without a check.
     */
    @Inject
    public FeedbackDaoImpl(@ComponentImport ActiveObjects ao,
                           AuthenticationContext authenticationContext,
                           @ComponentImport TransactionalExecutorFactory executorFactory) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
    }

    @Override
    public Feedback createFeedback(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig) {
        // When the feedback answers a stored request, the request's resource id and type overwrite
        // those in the incoming VO, so the caller's feedbackVo is changed as a side effect and the
        // new feedback points at the requested resource.
        if (feedbackVo.getFeedbackRequest() != null) {
            FeedbackRequestEntity feedbackRequest = ao.get(FeedbackRequestEntity.class, feedbackVo.getFeedbackRequest().getId());
            feedbackVo.setResourceId(feedbackRequest.getResourceId());
            feedbackVo.setResourceType(feedbackRequest.getResourceType());
        }
        // Column names are upper-cased to match the entity column naming used throughout this
        // class. resource_type is written only with a non-blank resource id, so a type without an
        // id is stored as null. The tag, creator and receiver ids are read without null checks, so
        // the VO must carry all three.
        FeedbackEntity entity = ao.create(FeedbackEntity.class,
                new DBParam("message".toUpperCase(), feedbackVo.getMessage()),
                new DBParam("shared_with".toUpperCase(), feedbackVo.getVisibility()),
                new DBParam("feedback_tag_id".toUpperCase(), feedbackVo.getFeedbackTag().getId()),
                new DBParam("resource_id".toUpperCase(), feedbackVo.getResourceId()),
                new DBParam("resource_type".toUpperCase(),
                        StringUtils.isNotBlank(feedbackVo.getResourceId()) ? feedbackVo.getResourceType() : null),
                new DBParam("creator_id".toUpperCase(), feedbackVo.getCreator().getId()),
                new DBParam("receiver_id".toUpperCase(), feedbackVo.getReceiver().getId()),
                new DBParam("feedback_request_id".toUpperCase(), feedbackVo.getFeedbackRequest() != null && feedbackVo.getFeedbackRequest().getId() != null ? feedbackVo.getFeedbackRequest().getId() : null),
                new DBParam("trigger_source".toUpperCase(),
                        feedbackVo.getTriggerSourceType())
        );

        // Audit fields are set on the created entity before conversion; the converted Feedback
        // carries the generated id that every link row written next refers to.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);

        // Label, shared-user and shared-team rows need the generated feedback id, so they are
        // written only once the feedback row exists.
        createFeedbackRelatedEntries(feedbackVo, feedback);
        return feedback;
    }

    /**
     * Rebuilds the Feedback's labels from the VO and writes one link row per label, then applies
     * sharing rows. Labels are re-read from the store by id, and ids of zero or less are skipped,
     * so they never get a link row. A null label list leaves the Feedback's labels null and writes
     * no label rows.
     */
    private void createFeedbackRelatedEntries(FeedbackVo feedbackVo, Feedback feedback) {
        if (feedbackVo.getLabels() != null) {
            Set<Label> labels = new HashSet<>();
            for (LabelVo l : feedbackVo.getLabels()) {
                if (l.getId() > 0) {
                    LabelEntity labelEntity = ao.get(LabelEntity.class, l.getId());
                    labels.add(LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig()));
                }
            }
            feedback.setLabels(labels);
        } else {
            feedback.setLabels(null);
        }
        // Must follow setLabels, because createFeedbackLabel reads the labels from the Feedback,
        // not from the VO.
        createFeedbackLabel(feedback);
        createSharings(feedbackVo, feedback);
    }

    /**
     * Writes shared-user and shared-team link rows only when the visibility is SELECT_USERS; for
     * any other visibility nothing is written and the Feedback keeps the sharing fields the
     * converter gave it. Each id above zero is loaded from the store and copied into a value
     * object whose id later becomes the link row's user or team id.
     */
    private void createSharings(FeedbackVo feedbackVo, Feedback feedback) {
        if (SharedWithOptsEnum.SELECT_USERS.getId().equals(feedbackVo.getVisibility())) {
            //add shared users into the list
            if (feedbackVo.getSharedUsers() != null) {
                // Example: shared users with ids 5, 0 and 8 give link rows for 5 and 8 only; the
                // id 0 is dropped by the filter before any lookup is made.
                Set<User> users = feedbackVo.getSharedUsers().stream()
                        .filter(u -> u.getId() > 0)
                        .map(User::getId)
                        .map(id -> ao.get(UserEntity.class, id))
                        .map(entity -> new UserVo(entity.getId(), null, entity.getKey(), entity.getKey(),
                                entity.getUsername(), entity.getDisplayName()))
                        .collect(Collectors.toSet());
                feedback.setSharedUsers(users);
            } else {
                feedback.setSharedUsers(null);
            }
            // Called even when the VO had no shared users; with a null set it writes no rows.
            createFeedbackUsers(feedback);

            //add shared teams in to the list
            if (feedbackVo.getSharedTeams() != null) {
                // Teams follow the same rule as users: ids above zero are loaded and copied into
                // TeamVo objects built from the entity's id, name, deleted flag and active flag.
                Set<Team> teams = feedbackVo.getSharedTeams().stream()
                        .filter(t -> t.getId() > 0)
                        .map(Team::getId)
                        .map(id -> ao.get(TeamEntity.class, id))
                        .map(entity -> new TeamVo(null, entity.getId(), entity.getName(), null,
                                entity.getDeleted(), entity.getIsActive()))
                        .collect(Collectors.toSet());
                feedback.setSharedTeams(teams);
            } else {
                feedback.setSharedTeams(null);
            }
            createFeedbackTeams(feedback);
        }
    }

    /**
     * Inserts one FeedbackLabelEntity per label on the Feedback, pairing the label id with the
     * feedback id; with null labels it inserts nothing.
     */
    private void createFeedbackLabel(Feedback feedback) {
        if (feedback.getLabels() != null) {
            for (Label l : feedback.getLabels()) {
                ao.create(FeedbackLabelEntity.class,
                        new DBParam("label_id".toUpperCase(), l.getId()),
                        new DBParam("feedback_id".toUpperCase(), feedback.getId())
                );
            }
        }
    }

    /**
     * Inserts one FeedbackUsersEntity per shared user; a null shared-user set writes nothing.
     */
    private void createFeedbackUsers(Feedback feedback) {
        if (feedback.getSharedUsers() != null) {
            for (User u : feedback.getSharedUsers()) {
                ao.create(FeedbackUsersEntity.class,
                        new DBParam("user_id".toUpperCase(), u.getId()),
                        new DBParam("feedback_id".toUpperCase(), feedback.getId())
                );
            }
        }
    }

    /**
     * Inserts one FeedbackTeamsEntity per shared team; a null shared-team set writes nothing.
     */
    private void createFeedbackTeams(Feedback feedback) {
        if (feedback.getSharedTeams() != null) {
            for (Team t : feedback.getSharedTeams()) {
                ao.create(FeedbackTeamsEntity.class,
                        new DBParam("team_id".toUpperCase(), t.getId()),
                        new DBParam("feedback_id".toUpperCase(), feedback.getId()));
            }
        }
    }

    /**
     * Removes every label link of the given feedback one entity at a time; update and delete call
     * it before rewriting or dropping the feedback, and an id with no links deletes nothing.
     */
    private void deleteFeedbackLabel(Long feedbackId) {
        Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
        FeedbackLabelEntity[] entities = ao.find(FeedbackLabelEntity.class, query);
        for (FeedbackLabelEntity entity : entities) {
            ao.delete(entity);
        }
    }

    /**
     * Removes every shared-user link of the feedback; used before sharings are rewritten and when
     * the feedback is deleted.
     */
    private void deleteFeedbackUsers(Long feedbackId) {
        Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
        FeedbackUsersEntity[] entities = ao.find(FeedbackUsersEntity.class, query);
        for (FeedbackUsersEntity entity : entities) {
            ao.delete(entity);
        }
    }

    /**
     * Removes every shared-team link of the feedback; used by update, updateSharing,
     * removeTeamSharing and delete.
     */
    private void deleteFeedbackTeams(Long feedbackId) {
        Query query = Query.select().where("feedback_id".toUpperCase() + " = ? ", feedbackId);
        FeedbackTeamsEntity[] entities = ao.find(FeedbackTeamsEntity.class, query);
        for (FeedbackTeamsEntity entity : entities) {
            ao.delete(entity);
        }
    }

    /**
     * Looks the feedback up by primary key through a find query and converts the first match; no
     * match gives an empty Optional rather than null, and companyId plays no part in the lookup.
     */
    @Override
    public Optional<Feedback> findById(Long companyId, Long id, FeedbackConverterConfig feedbackConverterConfig) {
        Query query = Query.select()
                .where("id".toUpperCase() + " = ? ", id);
        // find returns an array; only its first element is used, and an id that does not exist
        // yields an empty array.
        FeedbackEntity[] entities = ao.find(FeedbackEntity.class, query);
        Feedback feedback = null;
        if (entities.length > 0) {
            FeedbackEntity entity = entities[0];
            feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
        }
        return Optional.ofNullable(feedback);
    }

    /**
     * Reads one page of feedback for the filter with raw SQL on a read-only connection. The WHERE
     * text and the parameter list grow together, each builder appending its ? marks and then the
     * matching values, so reordering builder calls without moving their parameters would bind
     * values to the wrong markers.
     */
    @Override
    public Page<Feedback> findAll(Long companyId, Pageable pageable, FeedbackFilter filter) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
                    // The select list comes from FeedbackBuilder, so the columns
                    // FeedbackBuilder.build reads back line up with what is selected.
                    String fieldsStr = StringUtils.join(FeedbackBuilder.getFields(), ",");
                    List<Feedback> feedbackList = new ArrayList<>();
                    int total = 0;
                    try {

                        // FeedbackEntity is aliased F; every predicate built below refers to
                        // feedback columns through that alias.
                        JdbcQuery feedbackQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                        feedbackQuery
                                .from(FeedbackEntity.class)
                                .alias(FeedbackEntity.class, "F");

                        // The tag row is joined as FT on every call; the builders below may add
                        // further joins, the label table as L and the receiver's user row as FRU.
                        feedbackQuery.join(FeedbackTagEntity.class,
                                new StringBuilder()
                                        .append("F.").append("feedback_tag_id".toUpperCase())
                                        .append(" = ")
                                        .append("FT.").append("id".toUpperCase())
                                        .toString()
                        ).alias(FeedbackTagEntity.class, "FT");

                        List<Object> params = new ArrayList<>();

                        List<String> predicates = new ArrayList<>();
                        // AND filters come first: creators, labels, receivers, tags, dates,
                        // resource type and ids, and exclusions, each only when the filter
                        // supplies it.
                        buildFindAllWhereClause(params, predicates, filter, feedbackQuery);

                        StringBuilder teamSubQuerySql = new StringBuilder();
                        StringBuilder userSubQuerySql = new StringBuilder();
                        StringBuilder feedbackSubQuerySql = new StringBuilder();

                        // Collects permission and visibility alternatives; they are joined with OR
                        // and the whole group is ANDed onto the filters, so a returned feedback
                        // meets every filter and at least one alternative.
                        List<String> orPredicates = new ArrayList<>();
                        buildPermissionDirectIndirectManagers(connection, params, orPredicates, filter);

                        buildFindAllVisibilityResourceOrClause(connection, params, orPredicates, teamSubQuerySql, userSubQuerySql, filter);

                        buildFindAllVisibilityOrClauseForSuggetion(connection, params, orPredicates, teamSubQuerySql, userSubQuerySql, filter);

                        // With no alternative at all no visibility restriction is added, and only
                        // the AND filters apply.
                        if (!orPredicates.isEmpty()) {
                            predicates.add("(" + StringUtils.join(orPredicates, " OR ") + ")");
                        }

                        // Runs after the OR group is placed because its parameters are appended
                        // after the group's parameters; its predicates must come later in the text
                        // to keep the ? order aligned.
                        buildFindAllForSuggetionCondition5(connection, params, feedbackSubQuerySql, filter, predicates, feedbackQuery);

                        String whereClause = StringUtils.join(predicates, " AND ");

                        StringBuilder orderClause = new StringBuilder();
                        String countSql = "";
                        // Random selection appends the database-specific random ordering to the
                        // WHERE text itself, so the count SQL carries it too and no F.ID ordering
                        // is set.
                        if (filter.getSelectRandomUsers()) {
                            String databaseProductName = connection.getMetaData().getDatabaseProductName();
                            whereClause = whereClause + " " + SqlUtils.getRandomOrderClause(databaseProductName);
                            feedbackQuery.where(whereClause, params.toArray());
                            countSql = feedbackQuery.getSql(FeedbackEntity.class, true);
                        } else {
                            feedbackQuery.where(whereClause, params.toArray());
                            buildFindAllOrderClause(orderClause);
                            // The count SQL is rendered before the F.ID DESC order and before
                            // limit and offset are set, so it counts every matching row rather
                            // than one page.
                            countSql = feedbackQuery.getSql(FeedbackEntity.class, true);
                            feedbackQuery.order(orderClause.toString());
                        }

                        // If any subqueries are present replace them
                        countSql = replaceFindAllSubQueries(countSql, teamSubQuerySql, userSubQuerySql, feedbackSubQuerySql);

                        // Example: page index 2 with size 20 gives offset 40 and limit 20, so rows
                        // 41 to 60 of the ordering are read.
                        feedbackQuery.limit(pageable.getPageSize())
                                .offset((int) pageable.getOffset());

                        // The page SQL is rendered from the same query after limit and offset are
                        // set, so it binds the same parameter list as the count SQL.
                        String sql = feedbackQuery.getSql(FeedbackEntity.class);

                        // If any subqueries are present replace them
                        sql = replaceFindAllSubQueries(sql, teamSubQuerySql, userSubQuerySql, feedbackSubQuerySql);

                        // The count runs first; its result becomes the page total even when the
                        // page itself is not fetched.
                        try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                            feedbackQuery.setParameters(stmtCount);
                            try (ResultSet rsCount = stmtCount.executeQuery()) {
                                total = rsCount.next() ? rsCount.getInt(1) : 0;
                            }

                            // Rows are fetched only when something matched and the caller asked
                            // for more than a count; a count request returns empty content with
                            // the total.
                            if (total > 0 && !filter.isCountRequest()) {
                                try (PreparedStatement stmt = connection.prepareStatement(sql,
                                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                                    feedbackQuery.setParameters(stmt);
                                    feedbackQuery.setQueryStatementProperties(stmt);

                                    try (ResultSet rs = stmt.executeQuery()) {
                                        feedbackQuery.setQueryResultSetProperties(rs);
                                        while (rs.next()) {
                                            // Each row becomes one Feedback; with a label filter
                                            // the LEFT label join can yield one row per matching
                                            // label, so the same feedback can appear more than
                                            // once in the page.
                                            Feedback feedback = FeedbackBuilder.build(rs);
                                            feedbackList.add(feedback);
                                        }
                                    }
                                }
                            }
                        }

                        // Enrichment runs after the page is read, on the same connection, and
                        // touches only the Feedback objects already in the list.
                        buildIfCountRequest(connection, feedbackList, filter);

                    } catch (Exception e) {
                        // Any failure, SQL or otherwise, is logged; the page is then returned with
                        // the rows read and the total reached so far, possibly zero.
                        logger.error("Exception in findAll", e);
                    }

                    return new PageImpl<>(feedbackList, pageable, total);
                }
        );
    }

    /**
     * Loads creator and receiver users, labels, sharings and comment counts for the page, except
     * for count requests and suggestion requests, which skip all of it. A manager request loads
     * only the manager attribute of each user; otherwise the attributes named in the filter are
     * loaded.
     */
    private void buildIfCountRequest(Connection connection, List<Feedback> feedbackList, FeedbackFilter filter) {
        if (!(filter.isCountRequest() || filter.isFromFeedbackSuggetion())) {
            if (filter.isManagerReq()) {
                List<ProfileAttribute> profileAttrList = new ArrayList<>();
                ProfileAttributeVo profileAttr = new ProfileAttributeVo();
                // getUsers reads only the id of each attribute, so a bare ProfileAttributeVo
                // carrying the MANAGER attribute id is enough to request managers.
                profileAttr.setId(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue());
                profileAttrList.add(profileAttr);
                setFeedbackRelatedEntity(connection, feedbackList, profileAttrList);
            } else {
                setFeedbackRelatedEntity(connection, feedbackList, filter.getUserAttributes());
            }
        }
    }


    /**
     * Adds OR alternatives that let a manager see feedback about people below them: direct reports
     * found by a subquery on MANAGER_ID, and indirect reporters listed in the filter. Both
     * alternatives leave out feedback whose visibility is SHARED_WITH_NONE.
     */
    private void buildPermissionDirectIndirectManagers(Connection connection, List<Object> params, List<String> orPredicates, FeedbackFilter filter) throws SQLException {
        User loggedInUser = filter.getLoggedInUser();
        if (filter.isHasManager()) {
            JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);

            subQ.from(UserEntity.class).alias(UserEntity.class, "peru");

            subQ.where("peru." + "manager_id".toUpperCase() + " = ?", loggedInUser.getId());

            // The subquery SQL is inlined into the predicate text, so its own ? for the manager id
            // is bound from the outer list: the logged-in user's id is added first, then
            // SHARED_WITH_NONE, matching the order of the two markers.
            String subSql = subQ.getSql(UserEntity.class);

            StringBuilder conditions = new StringBuilder();
            conditions.append("(");

            conditions.append("F.")
                    .append("receiver_id".toUpperCase())
                    .append(" IN ( ")
                    .append(subSql)
                    .append(")");

            conditions.append(" AND ").append("F.")
                    .append("shared_with".toUpperCase())
                    .append(" != ? ");
            params.add(loggedInUser.getId());
            params.add(Feedback.SHARED_WITH_NONE);
            conditions.append(")");
            orPredicates.add(conditions.toString());
        }

        // Example: indirect reporters 7 and 9 give (F.RECEIVER_ID IN ( ?, ? ) AND F.SHARED_WITH !=
        // ? ) with parameters 7, 9 and SHARED_WITH_NONE in that order.
        if (CollectionUtils.isNotEmpty(filter.getIndirectReporters())) {
            StringBuilder conditions = new StringBuilder();
            conditions.append("(");

            conditions.append("F.")
                    .append("receiver_id".toUpperCase())
                    .append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filter.getIndirectReporters(), Functions.constant("?"))))
                    .append(")");

            conditions.append(" AND ").append("F.")
                    .append("shared_with".toUpperCase())
                    .append(" != ? ");
            params.addAll(filter.getIndirectReporters());
            params.add(Feedback.SHARED_WITH_NONE);

            conditions.append(")");
            orPredicates.add(conditions.toString());
        }
    }

    /**
     * Puts the subquery SQL held in the builders in place of the tokens in an already rendered
     * statement. It reads the builders without changing them, which is why findAll can call it
     * once for the count SQL and again for the page SQL with the same builders.
     */
    private String replaceFindAllSubQueries(String sql,
                                            StringBuilder teamSubQuerySql,
                                            StringBuilder userSubQuerySql,
                                            StringBuilder feedbackSubQuerySql) {
        // If two clauses both appended to the same builder (team filter and suggestion team
        // clause), their texts are separated by the token and each occurrence gets its own text,
        // in order.
        if (sql.indexOf(TEAM_EXISTS_SUBQUERY) != -1) {
            // Example: a team filter writes S1 and the suggestion clause writes the token plus S2,
            // so the builder holds S1, token, S2; splitting yields S1 and S2, and the first token
            // in the statement gets S1, the second S2. The resource clause runs before the
            // suggestion clause, which keeps text order and part order the same.
            for (String part : teamSubQuerySql.toString().split(Pattern.quote(TEAM_EXISTS_SUBQUERY))) {
                int at = sql.indexOf(TEAM_EXISTS_SUBQUERY);
                sql = sql.substring(0, at) + part + sql.substring(at + TEAM_EXISTS_SUBQUERY.length());
            }
        }
        if (sql.indexOf(USER_EXISTS_SUBQUERY) != -1) {
            // Every user token receives the whole user builder text.
            sql = sql.replace(USER_EXISTS_SUBQUERY, userSubQuerySql);
        }
        if (sql.indexOf(FEEDBACK_IN_SUBQUERY) != -1) {
            // The feedback token comes only from the suggestion date clause, which writes the
            // feedback builder.
            sql = sql.replace(FEEDBACK_IN_SUBQUERY, feedbackSubQuerySql);
        }
        return sql;
    }

    /**
     * The sort is fixed here rather than taken from the Pageable, so non-random findAll pages are
     * ordered by F.ID descending, newest ids first.
     */
    private void buildFindAllOrderClause(StringBuilder orderClause) {
        Sort sort = Sort.by(Sort.Direction.DESC, new String[]{"id"});

        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("id".equals(by)) {
                orderClause.append("F.").append("id".toUpperCase()).append(" ").append(dir.name());
            }

        }
    }

    /**
     * For suggestions with a check date, keeps feedback created before that date whose receiver is
     * active and has not received feedback from the given creators on or after the date. The NOT
     * IN subquery lists those receivers and reaches the statement through FEEDBACK_IN_SUBQUERY;
     * its values are appended right after the date value so their order matches the text.
     */
    private void buildFindAllForSuggetionCondition5(Connection connection, List<Object> params,
                                                    StringBuilder feedbackSubQuerySql,
                                                    FeedbackFilter filter, List<String> predicates,
                                                    JdbcQuery feedbackQuery) throws SQLException {

        if (filter.isFromFeedbackSuggetion() && filter.getSuggetionCheckDate() != null) {

            StringBuilder firstClause = new StringBuilder()
                    .append("F.")
                    .append("created".toUpperCase())
                    .append(" < ? ");
            predicates.add(firstClause.toString());
            // Both this bound and the subquery bound use getToDate of the same date, so a feedback
            // from these creators falls on exactly one side of the split.
            params.add(DateFormatter.getToDate(filter.getSuggetionCheckDate()));

            JdbcQuery feedbackSubQuery = new JdbcQuery(connection, ao, "FSU." + "receiver_id".toUpperCase(), false);

            StringBuilder whereClause = new StringBuilder();
            List<Object> feedbackSuggParams = new ArrayList<Object>();

            // Example: creators 3 and 4 with date D give a subquery selecting FSU.RECEIVER_ID
            // where FSU.CREATOR_ID IN ( ?, ? ), FSU.CREATED >= ? and FSUU.STATUS = ?, bound to 3,
            // 4, the converted D and User.ACTIVE.
            String creatorCommaList = String.join(", ", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
            whereClause.append("FSU.")
                    .append("creator_id".toUpperCase())
                    .append(" IN ( ")
                    .append(creatorCommaList)
                    .append(" ) ");

            feedbackSuggParams.addAll(filter.getCreatorsIds());

            whereClause.append(" AND ")
                    .append("FSU.")
                    .append("created".toUpperCase())
                    .append(" >= ? ");

            feedbackSuggParams.add(DateFormatter.getToDate(filter.getSuggetionCheckDate()));


            whereClause.append(" AND ")
                    .append("FSUU.")
                    .append("status".toUpperCase())
                    .append(" = ? ");

            feedbackSuggParams.add(User.ACTIVE);


            feedbackSubQuery.from(FeedbackEntity.class)
                    .alias(FeedbackEntity.class, "FSU")
                    .alias(UserEntity.class, "FSUU");
            // The FSUU user join limits the excluded receivers to active users.
            feedbackSubQuery.join(UserEntity.class, "FSU." + "receiver_id".toUpperCase() + " = FSUU." + "id".toUpperCase());

            feedbackSubQuery.where(whereClause.toString(), feedbackSuggParams);

            feedbackSubQuerySql.append(feedbackSubQuery.getSql(FeedbackEntity.class));

            StringBuilder clause = new StringBuilder()
                    .append("F.").append("receiver_id".toUpperCase())
                    .append(" NOT IN ( ").append(FeedbackDaoImpl.FEEDBACK_IN_SUBQUERY)
                    .append(" ) ");
            predicates.add(clause.toString());
            // These values bind the ? marks inside the subquery text, which enters the statement
            // only through token replacement.
            params.addAll(feedbackSuggParams);

            // A second user join, aliased FRU, applies the active-status test to the receiver of
            // the outer feedback itself.
            feedbackQuery.join(UserEntity.class,

                    new StringBuilder()
                            .append("F.").append("receiver_id".toUpperCase())
                            .append(" = ")
                            .append("FRU.").append("id".toUpperCase())
                            .toString()
            ).alias(UserEntity.class, "FRU");

            StringBuilder clause1 = new StringBuilder()
                    .append("FRU.").append("status".toUpperCase())
                    .append(" = ? ");
            predicates.add(clause1.toString());
            params.add(User.ACTIVE);

        }

    }

    /**
     * For suggestions, adds three OR alternatives about whether the receiver can see the feedback:
     * shared with everyone, shared with the receiver personally while the receiver is active, or
     * shared with a team the receiver belongs to.
     */
    private void buildFindAllVisibilityOrClauseForSuggetion(Connection connection, List<Object> params,
                                                            List<String> orPredicates,
                                                            StringBuilder teamSubQuerySql,
                                                            StringBuilder userSubQuerySql,
                                                            FeedbackFilter filter) throws SQLException {
        if (filter.isFromFeedbackSuggetion()) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("shared_with".toUpperCase())
                    .append(" = ?")
                    .append(" ");
            orPredicates.add(clause.toString());
            params.add(Feedback.SHARED_WITH_ALL);

            // Correlated subquery: FU rows tie back to the outer F row on both the feedback id and
            // the receiver id, so only a sharing with the receiver counts, not a sharing with
            // anyone else.
            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "FU." + "feedback_id".toUpperCase(), false);

            // AND F.ID = FU.FEEDBACK_ID AND F.RECEIVER_ID = FU.USER_ID
            StringBuilder userWhere = new StringBuilder("FU.");
            userWhere.append("feedback_id".toUpperCase())
                    .append(" = F.").append(userSubQuery.processId("id".toUpperCase()))
                    .append(" AND ").append("FU.").append("user_id".toUpperCase())
                    .append(" = F.").append(userSubQuery.processId("receiver_id".toUpperCase()))
                    .append(" AND ").append("U.").append("status".toUpperCase())
                    .append(" = ? ");
            List<Object> userParams = new ArrayList<Object>();
            userParams.add(User.ACTIVE);
            userSubQuery.from(FeedbackUsersEntity.class)
                    .alias(FeedbackUsersEntity.class, "FU")
                    .alias(UserEntity.class, "U");
            userSubQuery.join(UserEntity.class, "FU." + "user_id".toUpperCase() + " = U." + "id".toUpperCase());

            userSubQuery.where(userWhere.toString(), userParams);

            // Only the rendered text is kept; the single ACTIVE value is added to the outer list
            // when the EXISTS alternative is added.
            userSubQuerySql.append(userSubQuery.getSql(FeedbackUsersEntity.class));

            StringBuilder clause1 = new StringBuilder()
                    .append(" EXISTS (").append(FeedbackDaoImpl.USER_EXISTS_SUBQUERY).append(") ");
            orPredicates.add(clause1.toString());
            params.addAll(userParams);

            // Team alternative: the feedback is shared with a team in which the receiver has a
            // user-team row; this subquery has no bind parameters.
            JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "FT." + "feedback_id".toUpperCase(), false);
            StringBuilder teamWhere = new StringBuilder("FT.");
            // AND F.ID = FT.FEEDBACK_ID AND UT.USER_ID = F.RECEIVER_ID
            teamWhere.append("feedback_id".toUpperCase())
                    .append(" = F.").append(teamSubQuery.processId("id".toUpperCase()))
                    .append(" AND ").append("UT.").append("user_id".toUpperCase())
                    .append(" = F.").append(teamSubQuery.processId("receiver_id".toUpperCase()));

            teamSubQuery.from(FeedbackTeamsEntity.class)
                    .alias(FeedbackTeamsEntity.class, "FT")
                    .alias(UserTeamEntity.class, "UT");
            teamSubQuery.join(UserTeamEntity.class, "FT." + "team_id".toUpperCase() + " = UT." + "team_id".toUpperCase());

            teamSubQuery.where(teamWhere.toString());

            // When the team filter already wrote a subquery into this builder, the token is
            // written between the two texts so replaceFindAllSubQueries can split them again.
            if (teamSubQuerySql.length() > 0) {
                teamSubQuerySql.append(TEAM_EXISTS_SUBQUERY);
            }
            teamSubQuerySql.append(teamSubQuery.getSql(FeedbackTeamsEntity.class));

            StringBuilder clause2 = new StringBuilder()
                    .append(" EXISTS (").append(FeedbackDaoImpl.TEAM_EXISTS_SUBQUERY).append(") ");
            orPredicates.add(clause2.toString());
        }

    }

    /**
     * Adds the caller-chosen visibility alternatives: shared with any listed team, shared with any
     * listed user, a listed visibility value, or, on the resource detail and profile received
     * tabs, a listed creator. Each is an OR alternative, so matching any one of them is enough.
     */
    private void buildFindAllVisibilityResourceOrClause(Connection connection, List<Object> params,
                                                        List<String> orPredicates,
                                                        StringBuilder teamSubQuerySql,
                                                        StringBuilder userSubQuerySql,
                                                        FeedbackFilter filter) throws SQLException {


        if (CollectionUtils.isNotEmpty(filter.getTeamIds())) {
            // Correlated on T.FEEDBACK_ID = F.ID; example: team ids 2 and 6 give T.TEAM_ID IN ( ?,
            // ? ) and add 2 and 6 to the outer parameters.
            JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "T." + "feedback_id".toUpperCase(), false);
            StringBuilder teamWhere = new StringBuilder("T.");
            teamWhere.append("feedback_id".toUpperCase())
                    .append(" = F.").append(teamSubQuery.processId("id".toUpperCase()))
                    .append(" AND T.").append("team_id".toUpperCase())
                    .append(" IN ( ");

            String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getTeamIds(), Functions.constant("?")));
            teamWhere.append(csvPlaceHolder)
                    .append(")");

            List<Object> teamParams = new ArrayList<Object>();
            teamParams.addAll(filter.getTeamIds());

            teamSubQuery.from(FeedbackTeamsEntity.class)
                    .alias(FeedbackTeamsEntity.class, "T")
                    .where(teamWhere.toString(), teamParams);

            // In findAll this is the first writer of the team builder, so it appends without a
            // separator token.
            teamSubQuerySql.append(teamSubQuery.getSql(FeedbackTeamsEntity.class));

            StringBuilder clause = new StringBuilder()
                    .append("EXISTS (").append(FeedbackDaoImpl.TEAM_EXISTS_SUBQUERY).append(") ");
            orPredicates.add(clause.toString());

            params.addAll(teamParams);
        }

        // Same pattern as the team alternative, against the feedback-user link rows.
        if (CollectionUtils.isNotEmpty(filter.getSharedWithUsers())) {
            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "FU." + "feedback_id".toUpperCase(), false);

            StringBuilder userWhere = new StringBuilder("FU.");
            userWhere.append("feedback_id".toUpperCase())
                    .append(" = F.").append(userSubQuery.processId("id".toUpperCase()))
                    .append(" AND FU.").append("user_id".toUpperCase())
                    .append(" IN ( ");

            String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getSharedWithUsers(), Functions.constant("?")));
            userWhere.append(csvPlaceHolder)
                    .append(")");

            List<Object> userParams = new ArrayList<Object>();
            userParams.addAll(filter.getSharedWithUsers());

            userSubQuery.from(FeedbackUsersEntity.class)
                    .alias(FeedbackUsersEntity.class, "FU")
                    .where(userWhere.toString(), userParams);

            userSubQuerySql.append(userSubQuery.getSql(FeedbackUsersEntity.class));

            StringBuilder clause = new StringBuilder()
                    .append("EXISTS (").append(FeedbackDaoImpl.USER_EXISTS_SUBQUERY).append(") ");
            orPredicates.add(clause.toString());
            params.addAll(userParams);
        }

        // Visibility ids are compared directly with F.SHARED_WITH and bound in list order.
        if (CollectionUtils.isNotEmpty(filter.getVisibilityIds())) {
            String visibilityCommaList = String.join(", ", Iterables.transform(filter.getVisibilityIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("shared_with".toUpperCase())
                    .append(" IN ( ").append(visibilityCommaList).append(" ) ");
            orPredicates.add(clause.toString());
            params.addAll(filter.getVisibilityIds());
        }

        // On these two tabs the creator list becomes a visibility alternative rather than an AND
        // filter; buildFindAllWhereClause skips its creator filter on the same tabs, so the list
        // is applied once.
        if ((Feedback.FEEDBACK_RESOURCE_DETAILS.equals(filter.getFeedbackTabType())
                || Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType()))
                && CollectionUtils.isNotEmpty(filter.getCreatorsIds())) {

            String creatorCommaList = String.join(", ", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("(F.").append("creator_id".toUpperCase())
                    .append(" IN ( ").append(creatorCommaList).append(" ) ");

            params.addAll(filter.getCreatorsIds());

            // The profile received tab also hides SHARED_WITH_NONE feedback from the listed
            // creators; the resource detail tab does not.
            if (Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType())) {
                clause.append(" AND ").append("F.")
                        .append("shared_with".toUpperCase())
                        .append(" != ? ");
                params.add(Feedback.SHARED_WITH_NONE);
            }
            clause.append(")");
            orPredicates.add(clause.toString());
        }


    }

    /**
     * Adds the AND filters that every returned feedback must meet, each with its values appended
     * in the same order as its ? marks. Null or empty lists add nothing, so an empty filter adds
     * no restriction here.
     */
    private void buildFindAllWhereClause(List<Object> params, List<String> predicates, FeedbackFilter filter, JdbcQuery feedbackQuery) {
        // The creator filter goes here only outside the two tabs that turn it into an OR
        // alternative and outside suggestions, which add it in buildFeedbackSuggetionWhereClause.
        if (!Feedback.FEEDBACK_RESOURCE_DETAILS.equals(filter.getFeedbackTabType())
                && !Feedback.PROFILE_RECEIVED_FEEDBACK.equals(filter.getFeedbackTabType())
                && CollectionUtils.isNotEmpty(filter.getCreatorsIds()) && !filter.isFromFeedbackSuggetion()) {

            String creatorCommaList = String.join(", ", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("creator_id".toUpperCase())
                    .append(" IN ( ").append(creatorCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getCreatorsIds());
        }

        buildFeedbackSuggetionWhereClause(params, predicates, filter);

        if (CollectionUtils.isNotEmpty(filter.getLabelsIds())) {

            // The label table is LEFT joined only when labels are filtered; the IN test then drops
            // feedback with no matching label, and a feedback with two matching labels comes back
            // as two rows.
            feedbackQuery.join(FeedbackLabelEntity.class,

                    new StringBuilder()
                            .append("F.").append("id".toUpperCase())
                            .append(" = ")
                            .append("L.").append("feedback_id".toUpperCase())
                            .toString()
                    , "LEFT"
            ).alias(FeedbackLabelEntity.class, "L");

            String labelsCommaList = String.join(", ", Iterables.transform(filter.getLabelsIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("L.").append("label_id".toUpperCase())
                    .append(" IN ( ").append(labelsCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getLabelsIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getReceiversIds())) {
            String reciverCommaList = String.join(", ", Iterables.transform(filter.getReceiversIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("receiver_id".toUpperCase())
                    .append(" IN ( ").append(reciverCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getReceiversIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getTagsIds())) {
            String tagsCommaList = String.join(", ", Iterables.transform(filter.getTagsIds(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("feedback_tag_id".toUpperCase())
                    .append(" IN ( ").append(tagsCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getTagsIds());
        }

        buildFindAllDateClause(params, predicates, filter);

        if (StringUtils.isNotBlank(filter.getResourceType())) {
            // The INDEPENDENT type is matched as an empty or NULL resource type, not by its own
            // name; the empty string is the bound value.
            if (ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
                StringBuilder clause = new StringBuilder()
                        .append("(F.").append("resource_type".toUpperCase()).append(" = ? ")
                        .append(" OR ")
                        .append("F.").append("resource_type".toUpperCase()).append(" IS NULL) ");
                predicates.add(clause.toString());
                params.add("");
            } else {
                StringBuilder clause = new StringBuilder()
                        .append("F.").append("resource_type".toUpperCase())
                        .append(" = ? ");
                predicates.add(clause.toString());
                params.add(filter.getResourceType());
            }
        }

        if (CollectionUtils.isNotEmpty(filter.getResourceIds())) {
            String resourceCommaList = String.join(", ", Iterables.transform(filter.getResourceIds(), Functions.constant("?")));

            StringBuilder clause = new StringBuilder()
                    .append("F.").append("resource_id".toUpperCase())
                    .append(" IN ( ").append(resourceCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getResourceIds());
        }

        // Excluded creators and receivers are removed with NOT IN lists built the same way as the
        // inclusion lists.
        if (CollectionUtils.isNotEmpty(filter.getExcludedCreator())) {
            String excludeCreatorCommaList = String.join(", ", Iterables.transform(filter.getExcludedCreator(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("creator_id".toUpperCase())
                    .append(" NOT IN ( ").append(excludeCreatorCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getExcludedCreator());
        }

        if (CollectionUtils.isNotEmpty(filter.getExcludedReceiver())) {
            String excludeReceiverCommaList = String.join(", ", Iterables.transform(filter.getExcludedReceiver(), Functions.constant("?")));
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("receiver_id".toUpperCase())
                    .append(" NOT IN ( ").append(excludeReceiverCommaList).append(" ) ");
            predicates.add(clause.toString());
            params.addAll(filter.getExcludedReceiver());
        }
    }

    /**
     * In suggestion mode the creator list is ANDed here, with its own emptiness check, and
     * feedback with visibility SHARED_WITH_NONE is excluded.
     */
    private void buildFeedbackSuggetionWhereClause(List<Object> params, List<String> predicates, FeedbackFilter filter) {
        if (filter.isFromFeedbackSuggetion()) {

            if (CollectionUtils.isNotEmpty(filter.getCreatorsIds())) {
                String creatorCommaList = String.join(", ", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?")));
                StringBuilder clause = new StringBuilder()
                        .append("F.").append("creator_id".toUpperCase())
                        .append(" IN ( ").append(creatorCommaList).append(" ) ");
                predicates.add(clause.toString());
                params.addAll(filter.getCreatorsIds());
            }

            StringBuilder clause = new StringBuilder()
                    .append("F.").append("shared_with".toUpperCase())
                    .append(" != ?")
                    .append(" ");
            predicates.add(clause.toString());
            params.add(Feedback.SHARED_WITH_NONE);
        }

    }

    /**
     * Turns the created and modified date pairs into range predicates: both ends give BETWEEN, one
     * end gives an open range, none gives nothing. Start values pass through getFromDate and end
     * values through getToDate before binding.
     */
    private void buildFindAllDateClause(List<Object> params, List<String> predicates, FeedbackFilter filter) {
        if (filter.getStartDate() != null && filter.getEndDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("created".toUpperCase())
                    .append(" BETWEEN ? AND ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getFromDate(filter.getStartDate()));
            params.add(DateFormatter.getToDate(filter.getEndDate()));
        } else if (filter.getStartDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("created".toUpperCase())
                    .append(" >= ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getFromDate(filter.getStartDate()));
        } else if (filter.getEndDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("created".toUpperCase())
                    .append(" <= ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getToDate(filter.getEndDate()));
        }

        // Modified dates are handled independently of created dates, so both ranges can apply at
        // once.
        if (filter.getModifiedFromDate() != null && filter.getModifiedToDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("modified".toUpperCase())
                    .append(" BETWEEN ? AND ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getFromDate(filter.getModifiedFromDate()));
            params.add(DateFormatter.getToDate(filter.getModifiedToDate()));
        } else if (filter.getModifiedFromDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("modified".toUpperCase())
                    .append(" >= ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getFromDate(filter.getModifiedFromDate()));
        } else if (filter.getModifiedToDate() != null) {
            StringBuilder clause = new StringBuilder()
                    .append("F.").append("modified".toUpperCase())
                    .append(" <= ? ");
            predicates.add(clause.toString());
            params.add(DateFormatter.getToDate(filter.getModifiedToDate()));
        }
    }

    /**
     * Fills in user details and related collections for the page. Creator and receiver ids go into
     * one list for a single user query; the same id can appear more than once, for example a
     * creator who is another row's receiver.
     */
    private void setFeedbackRelatedEntity(Connection connection, List<Feedback> feedbacks, List<ProfileAttribute> userAttributes) {

        List<Long> userIds = feedbacks.stream()
                .map(Feedback::getCreator)
                .map(User::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        userIds.addAll(feedbacks.stream()
                .map(Feedback::getReceiver)
                .map(User::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );
        Map<Long, User> users = getUsers(connection, userIds, userAttributes);

        // Users missing from the map, for example because the user query failed and was logged,
        // leave feedbackBy and feedbackFor unset.
        feedbacks.forEach(feedback -> {
            if (users.containsKey(feedback.getCreator().getId())) {
                feedback.setFeedbackBy(users.get(feedback.getCreator().getId()));
            }
            if (users.containsKey(feedback.getReceiver().getId())) {
                feedback.setFeedbackFor(users.get(feedback.getReceiver().getId()));
            }

        });
        // A label join that matches several labels can list the same feedback id twice; only the
        // first object is then kept in the map.
        Map<Long, Feedback> feedbackMap = feedbacks.stream().collect(Collectors.toMap(Feedback::getId, f -> f, (a, b) -> a));

        // Each loader runs its own query keyed by the distinct feedback ids and adds to the
        // objects in the map; a failure in one is logged inside it and does not stop the next.
        setLabels(connection, feedbackMap);
        setSharedUsers(connection, feedbackMap);
        setSharedTeams(connection, feedbackMap);
        setCommentCounts(connection, feedbackMap);
    }

    /**
     * Returns the server URL unchanged and ignores the cloud URL.
     */
    @Override
    public String getAttachmentFileUrl(String cloudUrl, String serverUrl) {
        return serverUrl;
    }

    /**
     * Loads users by id with the requested default attributes, then fills managers and teams. Only
     * attribute ids below zero are taken as default attributes; others are ignored here. An empty
     * id list returns an immutable empty map at once, which also ends the manager recursion.
     */
    private Map<Long, User> getUsers(Connection connection, List<Long> userIds, List<ProfileAttribute> userAttributes) {
        if (userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, User> users = new HashMap<Long, User>();
        List<Object> params = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();

        try {

            // Null attributes are treated as none, which is how the manager lookup below asks for
            // base columns only.
            List<Long> defaultUserAttributes = Optional.ofNullable(userAttributes).orElse(Collections.emptyList()).stream()
                    .map(ProfileAttribute::getId)
                    .filter(id -> id < 0)
                    .collect(Collectors.toList());

            JdbcQuery query = getUsersJdbcQueryObj(connection, defaultUserAttributes);

            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
            whereClause.append("u.")
                    .append("id".toUpperCase())
                    .append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(userIds);

            // Example: ids 4, 4 and 9 give u.ID IN ( ?, ?, ? ); IN matches each user row once
            // however often its id is listed.
            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(UserEntity.class);

            try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                query.setParameters(stmtUsers);

                try (ResultSet rsUsers = stmtUsers.executeQuery()) {

                    while (rsUsers.next()) {

                        User user = getUserObject(rsUsers, defaultUserAttributes);
                        // A later row for the same user id replaces the earlier one, so with
                        // several role rows per user the last role read is kept.
                        users.put(user.getId(), user);
                    }
                }
            }

            // Managers already in this batch are reused; only the others are fetched, through a
            // recursive call whose null attribute list loads base columns only, so it does not
            // recurse again.
            if (defaultUserAttributes.contains(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue())) {
                List<Long> managerIds = users.values().stream()
                        .filter(u -> u.getManager() != null)
                        .map(User::getManager)
                        .map(User::getId)
                        .filter(id -> !users.containsKey(id))
                        .collect(Collectors.toList());

                Map<Long, User> managers = getUsers(connection, managerIds, null);
                setManagers(users, managers);
            }

            // Teams are looked up after managers and only for users in this batch, not for
            // separately fetched managers.
            setUsersTeams(connection, defaultUserAttributes, users);

        } catch (Exception e) {
            // On failure the map holds whatever users were read before the error.
            logger.error("Exception in setFeedbackUsers", e);
        }

        return users;
    }

    /**
     * Adds each user's teams, with each team's label, when the TEAMS default attribute is
     * requested. The select order must match getTeamObj: team id, name and active flag, then the
     * user id in column 4, then label id and name.
     */
    private void setUsersTeams(Connection connection, List<Long> defaultUserAttributes, Map<Long, User> users) {
        if (!users.isEmpty() && defaultUserAttributes.contains(UserDefaultAttributeEnum.TEAMS.getAttribute().longValue())) {
            Set<Long> userIds = users.keySet();
            List<String> tFields = new ArrayList<String>();

            String teamAlias = "t";
            tFields.add(teamAlias + "." + "id".toUpperCase());
            tFields.add(teamAlias + "." + "name".toUpperCase());
            tFields.add(teamAlias + "." + "is_active".toUpperCase());

            tFields.add("ut." + "user_id".toUpperCase());

            tFields.add("l." + "id".toUpperCase());
            tFields.add("l." + "name".toUpperCase());

            String tFieldsStr = StringUtils.join(tFields, ",");

            List<Object> params = new ArrayList<Object>();
            StringBuilder whereClause = new StringBuilder();
            try {
                JdbcQuery teamQuery = new JdbcQuery(connection, ao, tFieldsStr, false);

                StringBuilder on = new StringBuilder();
                on.append(teamAlias).append(".").append("id".toUpperCase());
                on.append(" = ");
                on.append("ut.").append("team_id".toUpperCase());

                teamQuery.from(TeamEntity.class)
                        .alias(TeamEntity.class, "t")
                        .alias(UserTeamEntity.class, "ut")
                        .alias(LabelEntity.class, "l");

                // The label is LEFT joined so a team without a label still appears; its label id
                // then reads as 0 and its name as null.
                teamQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

                teamQuery.join(LabelEntity.class,
                        "l." + "id".toUpperCase() + " = t." + "label_id".toUpperCase(),
                        "LEFT");

                String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
                whereClause.append("ut.")
                        .append("user_id".toUpperCase())
                        .append(" IN ( ").append(idCommaList).append(" ) ");
                params.addAll(userIds);

                teamQuery.where(whereClause.toString(), params.toArray());
                String teamQSql = teamQuery.getSql(TeamEntity.class);

                try (PreparedStatement stmtTeams = connection.prepareStatement(teamQSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    teamQuery.setParameters(stmtTeams);

                    try (ResultSet rsTeams = stmtTeams.executeQuery()) {

                        while (rsTeams.next()) {
                            TeamVo t = getTeamObj(rsTeams);
                            long objId = rsTeams.getLong(4);
                            // The cast relies on getUserObject having built every map value as a
                            // UserVo.
                            UserVo user = (UserVo) users.get(objId);

                            if (user != null) {
                                user.addTeam(t);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("Exception in setUsersTeams", e);
            }
        }
    }

    /**
     * Reads a team from the column layout shared by both team queries, leaving column 4, the owner
     * id, to the caller. For a NULL label, JDBC getLong gives 0 and getString null, so the team
     * still carries a LabelVo with id 0.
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
     * Replaces each id-only manager stub with a full user, first from the batch itself, then from
     * the separately fetched managers; if neither holds the id, the manager becomes null.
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
     * Reads one user row by walking a column index in the order getUsersJdbcQueryObj adds columns:
     * id, key, display name, status, then role id and label, designation id and name, and manager
     * id, each group only when requested. Example: with role and manager but no designation the
     * manager id is column 7; with all three it is column 9.
     */
    private User getUserObject(ResultSet rsUsers, List<Long> defaultUserAttributes) throws SQLException {
        int i = 0;
        long userId = rsUsers.getLong(++i);
        String userKey = rsUsers.getString(++i);
        String dispName = rsUsers.getString(++i);
        // A NULL status reads as 0 through getInt.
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
            // When the LEFT joined designation is absent, the name column is skipped by bumping
            // the index, so a manager column after it is still read from the right position.
            if (!rsUsers.wasNull()) {
                String name = rsUsers.getString(++i);
                user.setDesignation(new DesignationVo(desId, null, name, false));
            } else {
                i++;
            }
        }
        if (defaultUserAttributes.contains(UserDefaultAttributeEnum.MANAGER.getAttribute().longValue())) {
            Long mngrId = rsUsers.getLong(++i);
            // Only the manager id is known here; getUsers later swaps this stub for a loaded user
            // in setManagers.
            if (!rsUsers.wasNull()) {
                user.setManager(new UserVo(mngrId));
            }
        }
        return user;
    }

    /**
     * Builds the user query with optional columns and joins driven by the requested default
     * attributes; its column order is the contract getUserObject reads by. Role and user-role are
     * joined without the LEFT type that the designation join passes, and the designation join is
     * LEFT so users without a designation are kept.
     */
    private JdbcQuery getUsersJdbcQueryObj(Connection connection, List<Long> defaultUserAttributes) throws SQLException {
        List<String> uFields = new ArrayList<String>();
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

            StringBuilder on = new StringBuilder();
            on.append("u.").append("id".toUpperCase());
            on.append(" = ");
            on.append("ur.").append("user_id".toUpperCase());
            query.join(UserRoleEntity.class, on.toString());

            query.alias(RoleEntity.class, "r");

            on = new StringBuilder();
            on.append("ur.").append("role_id".toUpperCase());
            on.append(" = ");
            on.append("r.").append("id".toUpperCase());
            query.join(RoleEntity.class, on.toString());
        }
        if (defaultUserAttributes.contains(UserDefaultAttributeEnum.DESIGNATION.getAttribute().longValue())) {
            query.alias(DesignationEntity.class, "d");

            StringBuilder on = new StringBuilder();
            on.append("u.").append("designation_id".toUpperCase());
            on.append(" = ");
            on.append("d.").append("id".toUpperCase());
            query.join(DesignationEntity.class, on.toString(), "LEFT");

        }
        return query;
    }

    /**
     * Adds labels to each feedback in the map with one query over the link table, one row per
     * feedback-label pair; feedback with no link rows get nothing added. The cast requires each
     * map value to be a FeedbackVo.
     */
    private void setLabels(Connection connection, Map<Long, Feedback> feedbackMap) {
        List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        if (ids.isEmpty()) {
            return;
        }

        List<String> lblFields = new ArrayList<String>();
        lblFields.add("l." + "id".toUpperCase());
        lblFields.add("l." + "name".toUpperCase());
        lblFields.add("fl." + "feedback_id".toUpperCase());

        String labelFieldsStr = StringUtils.join(lblFields, ",");

        List<Object> params = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();
        try {
            JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);

            labelQuery.alias(LabelEntity.class, "l")
                    .alias(FeedbackLabelEntity.class, "fl")
                    .join(FeedbackLabelEntity.class,
                            "fl." + "label_id".toUpperCase() + " = l." + "id".toUpperCase()
                    );

            String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            whereClause.append("fl.")
                    .append("feedback_id".toUpperCase())
                    .append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(ids);

            labelQuery.where(whereClause.toString(), params.toArray());
            String labelQuerySql = labelQuery.getSql(LabelEntity.class);

            try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                labelQuery.setParameters(stmtLabels);

                try (ResultSet rsLabels = stmtLabels.executeQuery()) {

                    while (rsLabels.next()) {
                        long labelId = rsLabels.getLong(1);
                        String labelName = rsLabels.getString(2);
                        long feedbackId = rsLabels.getLong(3);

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
     * Adds shared users to each feedback from one query over the feedback-user link rows; column 5
     * holds the feedback id that picks the target object.
     */
    private void setSharedUsers(Connection connection, Map<Long, Feedback> feedbackMap) {

        List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        if (ids.isEmpty()) {
            return;
        }

        List<String> uFields = new ArrayList<String>();
        uFields.add("u." + "id".toUpperCase());
        uFields.add("u." + "key".toUpperCase());
        uFields.add("u." + "display_name".toUpperCase());
        uFields.add("u." + "status".toUpperCase());

        uFields.add("fu." + "feedback_id".toUpperCase());

        String uFieldsStr = StringUtils.join(uFields, ",");

        List<Object> params = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();
        try {
            JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);

            query.alias(UserEntity.class, "u")
                    .alias(FeedbackUsersEntity.class, "fu")
                    .join(FeedbackUsersEntity.class,
                            "fu." + "user_id".toUpperCase() + " = u." + "id".toUpperCase()
                    );

            String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            whereClause.append("fu.")
                    .append("feedback_id".toUpperCase())
                    .append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(ids);

            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(UserEntity.class);

            try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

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
     * Adds shared teams, each with its label, from one query; the columns follow getTeamObj's
     * layout with the feedback id in column 4.
     */
    private void setSharedTeams(Connection connection, Map<Long, Feedback> feedbackMap) {

        List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        if (ids.isEmpty()) {
            return;
        }
        List<String> tFields = new ArrayList<String>();
        tFields.add("t." + "id".toUpperCase());
        tFields.add("t." + "name".toUpperCase());
        tFields.add("t." + "is_active".toUpperCase());

        tFields.add("ft." + "feedback_id".toUpperCase());

        tFields.add("l." + "id".toUpperCase());
        tFields.add("l." + "name".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<Object>();
        StringBuilder whereClause = new StringBuilder();
        try {
            JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);
            query.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(FeedbackTeamsEntity.class, "ft")
                    .alias(LabelEntity.class, "l");

            // The WHERE test on ft.FEEDBACK_ID drops teams with no link row despite the LEFT join,
            // so only teams shared with these feedback come back.
            query.join(FeedbackTeamsEntity.class,
                    "ft." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(),
                    "LEFT"
            );

            query.join(LabelEntity.class,
                    "l." + "id".toUpperCase() + " = t." + "label_id".toUpperCase(),
                    "LEFT"
            );

            String idCommaList = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            whereClause.append("ft.")
                    .append("feedback_id".toUpperCase())
                    .append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(ids);

            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(TeamEntity.class);

            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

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
     * Counts comments per feedback in one grouped query. The query is built with a placeholder
     * field, and after getSql that field is replaced with the feedback id and COUNT of comment
     * ids, so column 1 is the feedback id and column 2 its count. Feedback without comments get no
     * row and keep their current count.
     */
    private void setCommentCounts(Connection connection, Map<Long, Feedback> feedbackMap) {

        List<Long> ids = feedbackMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        if (ids.isEmpty()) {
            return;
        }

        try {
            StringBuilder selectFields = new StringBuilder();
            String countField = "DUMMY_COUNT_FIELD";

            JdbcQuery query = new JdbcQuery(connection, ao, countField, false);
            query.from(FeedbackCommentEntity.class);
            selectFields.append(query.processId("feedback_id".toUpperCase()))
                    .append(", ").append(" COUNT(")
                    .append(query.processId("id".toUpperCase())).append(")");

            StringBuilder where = new StringBuilder();
            where.append("feedback_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(ids, Functions.constant("?"))))
                    .append(")");

            // Grouping by FEEDBACK_ID gives one row per commented feedback.
            query.where(where.toString(), ids.toArray()).group("feedback_id".toUpperCase());

            String querySql = query.getSql(FeedbackCommentEntity.class);
            // The target is the placeholder as processId renders it, the form the replace expects
            // in the generated select list.
            querySql = querySql.replace(query.processId(countField), selectFields);

            try (PreparedStatement stmt = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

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
     * Overwrites message, visibility and tag, the resource only when the feedback is not tied to a
     * request, and the receiver only when the given user exists; then replaces every label and
     * sharing link from the VO. Returns null when no feedback has the id.
     */
    @Override
    public Feedback update(Long companyId, FeedbackVo feedbackVo, FeedbackConverterConfig feedbackConverterConfig) {
        FeedbackEntity entity = ao.get(FeedbackEntity.class, feedbackVo.getId());
        if (entity == null) {
            return null;
        }
        entity.setMessage(feedbackVo.getMessage());
        entity.setVisibility(feedbackVo.getVisibility());

        // A null tag in the VO clears the stored tag.
        if (feedbackVo.getFeedbackTag() != null) {
            FeedbackTagEntity tag = ao.get(FeedbackTagEntity.class, feedbackVo.getFeedbackTag().getId());
            entity.setFeedbackTag(tag);
        } else {
            entity.setFeedbackTag(null);
        }

        // Feedback tied to a request keep the request's resource, in line with createFeedback,
        // which copies it from the request.
        if (entity.getFeedbackRequest() == null) {
            entity.setResourceId(feedbackVo.getResourceId());
            entity.setResourceType(StringUtils.isNotBlank(feedbackVo.getResourceId()) ? feedbackVo.getResourceType() : null);
        }

        if (feedbackVo.getReceiver() != null && feedbackVo.getReceiver().getId() != null) {
            UserEntity userEntity = ao.get(UserEntity.class, feedbackVo.getReceiver().getId());
            if (null != userEntity) {
                entity.setReceiver(userEntity);
            }
        }

        AOUtils.setAuditInfoOnModify(entity, authContext);
        entity.save();

        // All three link sets are deleted before being rebuilt; since createSharings writes
        // sharing rows only for SELECT_USERS, switching to any other visibility leaves no shared
        // users or teams.
        deleteFeedbackLabel(entity.getId());
        deleteFeedbackUsers(entity.getId());
        deleteFeedbackTeams(entity.getId());

        Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);

        createFeedbackRelatedEntries(feedbackVo, feedback);
        return feedback;
    }

    /**
     * Changes only the visibility and the shared users and teams; labels, message and resource
     * stay as they are. Returns null for an unknown id.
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

        // Old sharing rows are removed even when the new visibility writes none.
        deleteFeedbackUsers(entity.getId());
        deleteFeedbackTeams(entity.getId());

        Feedback feedback = FeedbackConverter.feedbackEntityToVo(entity, fcConfig);
        createSharings(feedbackVo, feedback);
        return feedback;
    }

    /**
     * Removes label, user and team links, then the feedback row if it exists; an unknown id still
     * clears any links carrying it and raises nothing.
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
     * Finds the feedback answering a request; if several exist, the first returned by find is
     * used, with no ordering given.
     */
    @Override
    public Optional<Feedback> findByRequestId(Long companyId, Long requestId, FeedbackConverterConfig feedbackConverterConfig) {
        Query query = Query.select()
                .where("feedback_request_id".toUpperCase() + " = ? ", requestId);
        FeedbackEntity[] entities = ao.find(FeedbackEntity.class, query);
        Feedback feedback = null;
        if (entities.length > 0) {
            FeedbackEntity entity = entities[0];
            feedback = FeedbackConverter.feedbackEntityToVo(entity, feedbackConverterConfig);
        }

        return Optional.ofNullable(feedback);
    }

    /**
     * Reports whether any feedback carries the label, by fetching matching link rows and checking
     * for at least one.
     */
    @Override
    public Boolean checkIsAssociated(Long companyId, Long labelId) {

        Query query = Query.select()
                .where("label_id".toUpperCase() + " = ? ", labelId);
        FeedbackLabelEntity[] entities = ao.find(FeedbackLabelEntity.class, query);
        if (entities.length > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Reports whether any feedback uses the tag, by fetching matching feedback rows and checking
     * for at least one.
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
     * Replaces the team sharings of a feedback with the teams in the VO, keeping visibility and
     * shared users untouched. Team ids of zero or less are skipped, and a null team list leaves
     * the feedback with no team rows.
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
     * Counts feedback whose visibility is one of the given values; one ? is written per value and
     * the values are bound in list order.
     */
    @Override
    public Long countFeedbacks(Long companyId, List<Long> visibilityTypes) {
        Query query = Query.select()
                .from(FeedbackEntity.class);

        StringBuilder qStr = new StringBuilder("shared_with".toUpperCase());
        qStr.append(" IN ( ");
        qStr.append(Joiner.on(", ").join(Iterables.transform(visibilityTypes, Functions.constant("?"))));
        qStr.append(")");

        query.where(qStr.toString(), visibilityTypes.toArray());
        // ao.count returns an int, widened to Long for the interface.
        return (long) ao.count(FeedbackEntity.class, query);
    }


    /**
     * Checks feedback first and returns at once on a hit; only otherwise are feedback requests
     * counted for the same resource type and id.
     */
    @Override
    public boolean isResourceAssociatedWithFeedback(Long companyId, String resourceId, String resourceType) {

        StringBuilder qStr = new StringBuilder();
        qStr.append("fm.")
                .append("resource_type".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("fm.")
                .append("resource_id".toUpperCase())
                .append(" = ? ");

        Query q = Query.select()
                .alias(FeedbackEntity.class, "fm")
                .where(qStr.toString(), resourceType, resourceId);

        int count = ao.count(FeedbackEntity.class, q);
        if (count > 0) {
            return true;
        }

        qStr = new StringBuilder();
        qStr.append("frm.")
                .append("resource_type".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("frm.")
                .append("resource_id".toUpperCase())
                .append(" = ? ");

        Query q1 = Query.select()
                .alias(FeedbackRequestEntity.class, "frm")
                .where(qStr.toString(), resourceType, resourceId);

        count = ao.count(FeedbackRequestEntity.class, q1);
        return count > 0;
    }

    /**
     * Tells whether any non-deleted key result of the objective is referenced as a KEY_RESULT
     * resource by a feedback or a feedback request.
     */
    @Override
    public boolean isChildKrAssociatedWithFeedback(Long companyId, Long objectiveId) {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("objective_id".toUpperCase())
                .append(" = ? ");

        Query q = Query.select("ID")
                .from(KeyResultEntity.class)
                .where(qStr.toString(), false, objectiveId);

        List<String> krIds = new ArrayList<>();

        // Key result ids are collected as strings because they are compared with the resource id
        // column, which this class reads and writes as text.
        ao.stream(KeyResultEntity.class, q, kr -> krIds.add(String.valueOf(kr.getId())));

        // With no key results there is nothing to match, and the IN list below is never built
        // empty.
        if (krIds.isEmpty()) {
            return false;
        }

        List<Object> params = new ArrayList<Object>();

        StringBuilder qBuffer = new StringBuilder("fm.")
                .append("resource_type".toUpperCase())
                .append(" = ? ")
                .append(" AND ")
                .append("fm.")
                .append("resource_id".toUpperCase())
                .append(" IN ( ");

        params.add(ResourceTypes.KEY_RESULT.name());

        qBuffer.append(Joiner.on(", ").join(Iterables.transform(krIds, Functions.constant("?"))));
        qBuffer.append(")");
        params.addAll(krIds);

        int count = ao.count(FeedbackEntity.class,
                Query.select()
                        .alias(FeedbackEntity.class, "fm")
                        .where(qBuffer.toString(), params.toArray()));

        if (count > 0) {
            return true;
        }

        // The same WHERE text and parameters work for requests because both queries alias their
        // table as fm.
        count = ao.count(FeedbackRequestEntity.class,
                Query.select()
                        .alias(FeedbackRequestEntity.class, "fm")
                        .where(qBuffer.toString(), params.toArray()));

        return count > 0;
    }

    /**
     * Pages feedback activity rows the logged-in user may see, newest first. Users with neither
     * view-feedback nor view-request permission get an empty page without touching the database.
     * Visibility is enforced by EXISTS subqueries whose SQL is built separately and substituted
     * for placeholder tokens after rendering.
     */
    @Override
    public Page<ActivityResponseVo<FeedbackActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageReq, List<Long> indirectReports) {

        if (!(FeedbackPermission.hasViewFeedback(loggedInUser) || FeedbackPermission.hasViewRequest(loggedInUser))) {
            return new PageImpl<>(Collections.emptyList(), pageReq, 0);
        }

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

                    // Only active teams count for sharing; a null team set is treated as empty.
                    List<Long> teamIds = Optional.ofNullable(loggedInUser.getTeams())
                            .orElse(Collections.emptySet())
                            .stream()
                            .filter(t -> Boolean.TRUE.equals(t.getIsActive()))
                            .map(team -> team.getId())
                            .collect(Collectors.toList());

                    List<ActivityResponseVo<FeedbackActivity>> result = new ArrayList<>();
                    int total = 0;

                    StringBuilder fieldsStr = new StringBuilder();
                    // Column order here is the contract buildActivityStreamResult reads by index:
                    // activity columns 1 to 7, then the joined feedback id as FB_ID and the
                    // request id as FBR_ID.
                    fieldsStr.append("a.").append("id".toUpperCase()).append(", ")
                            .append("a.").append("actor_id".toUpperCase()).append(", ")
                            .append("a.").append("entity_id".toUpperCase()).append(", ")
                            .append("a.").append("entity_type".toUpperCase()).append(", ")
                            .append("a.").append("activity_type".toUpperCase()).append(", ")
                            .append("a.").append("created".toUpperCase()).append(", ")
                            .append("a.").append("child_entity_id".toUpperCase()).append(", ")
                            .append("fb.").append("id".toUpperCase()).append(" as FB_ID, ")
                            .append("fbr.").append("id".toUpperCase()).append(" as FBR_ID");

                    try {
                        JdbcQuery activityQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);

                        activityQuery
                                .from(ActivityEntity.class)
                                .alias(ActivityEntity.class, "a")
                                .alias(FeedbackEntity.class, "fb")
                                .alias(FeedbackRequestEntity.class, "fbr");

                        // Both tables are LEFT joined on the same entity id, so either id column
                        // may be filled for any activity; the activity type decides which one is
                        // read.
                        activityQuery.join(FeedbackEntity.class,
                                "a." + "entity_id".toUpperCase() + " = fb." + "id".toUpperCase(),
                                "LEFT");


                        activityQuery.join(FeedbackRequestEntity.class,
                                "a." + "entity_id".toUpperCase() + " = fbr." + "id".toUpperCase(),
                                "LEFT");

                        Map<String, Object> whereClauseMap = new HashMap<>();
                        buildGetActivityStreamWhereClause(loggedInUser, connection, teamIds, whereClauseMap, indirectReports);

                        StringBuilder whereClause = (StringBuilder) whereClauseMap.get(WHERE_CLAUSE);
                        List<Object> params = (List<Object>) whereClauseMap.get(PARAMS);
                        activityQuery.where(whereClause.toString(), params.toArray());


                        activityQuery.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());

                        String countSql = activityQuery.getSql(ActivityEntity.class, true);

                        StringBuilder orderClause = new StringBuilder();
                        // Newest activities first; the order is set after the count SQL is
                        // rendered, so only the page SQL carries it.
                        orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
                        activityQuery.order(orderClause.toString());

                        String sql = activityQuery.getSql(ActivityEntity.class);

                        // Token replacement runs on both statements, since both are rendered from
                        // the same WHERE text.
                        if (sql.indexOf(FB_SUBQUERY_PLACE_HOLDER) != -1) {
                            sql = sql.replace(FB_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FB_SUBQUERY_SQL).toString());
                            countSql = countSql.replace(FB_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FB_SUBQUERY_SQL).toString());
                        }
                        if (sql.indexOf(FBR_SUBQUERY_PLACE_HOLDER) != -1) {
                            sql = sql.replace(FBR_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FBR_SUBQUERY_SQL).toString());
                            countSql = countSql.replace(FBR_SUBQUERY_PLACE_HOLDER, whereClauseMap.get(FBR_SUBQUERY_SQL).toString());
                        }

                        try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                            activityQuery.setParameters(stmtCount);
                            try (ResultSet rsCount = stmtCount.executeQuery()) {
                                total = rsCount.next() ? rsCount.getInt(1) : 0;
                            }

                            // Rows are read only when the count is positive.
                            if (total > 0) {
                                buildActivityStreamResult(connection, sql, activityQuery, result);
                            }
                        }

                    } catch (SQLException e) {
                        // An SQL failure leaves the page with the rows and total gathered so far.
                        logger.error("Exception in getActivityStream", e);
                    }

                    // The returned page carries only number and size; the sort of the incoming
                    // request is not kept.
                    PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());

                    return new PageImpl<>(result, pageRequest, total);
                }
        );
    }

    /**
     * Builds entity_type = FEEDBACK AND ( feedback EXISTS OR request EXISTS ), including each
     * EXISTS only when its builder returned SQL. Values go in text order: the entity type, the
     * feedback subquery values, then the request subquery values, and all results return through
     * whereClauseMap.
     */
    private void buildGetActivityStreamWhereClause(User loggedInUser, Connection connection, List<Long> teamIds, Map<String, Object> whereClauseMap, List<Long> indirectReports) {
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
        params.add(EntityTypeEnum.FEEDBACK.getType());
        whereClause.append(" AND ");
        whereClause.append("( ");

        List<Object> paramFbSubQuery = new ArrayList<>();
        String fbSubQuerySql = buildFeedbackSubquery(connection, loggedInUser, teamIds, paramFbSubQuery, indirectReports);
        if (!fbSubQuerySql.isEmpty()) {
            // The EXISTS holds only the token; getActivityStream puts the feedback subquery SQL
            // stored in the map in its place.
            whereClause.append(" EXISTS (").append(FB_SUBQUERY_PLACE_HOLDER).append(")");
            params.addAll(paramFbSubQuery);
        }
        whereClauseMap.put(FB_SUBQUERY_SQL, fbSubQuerySql);


        List<Object> paramFbrSubQuery = new ArrayList<>();
        String fbrSubQuerySql = buildFeedbackRequestSubQuery(connection, loggedInUser, paramFbrSubQuery);
        if (!fbrSubQuerySql.isEmpty()) {
            // OR is written only between two present alternatives.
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
     * Turns each row into an ActivityResponseVo with a FeedbackActivity entity. Request activities
     * carry only a request id from FBR_ID; all others carry the feedback id from FB_ID and, when
     * the activity has a child entity, a comment with that id.
     */
    private void buildActivityStreamResult(Connection connection, String sql, JdbcQuery activityQuery, List<ActivityResponseVo<FeedbackActivity>> result) throws SQLException {

        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            activityQuery.setParameters(stmt);
            activityQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery()) {

                activityQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    ActivityResponseVo<FeedbackActivity> res =
                            new ActivityResponseVo<>(
                                    rs.getLong(1),
                                    rs.getLong(2),
                                    rs.getLong(3),
                                    rs.getLong(4),
                                    null,
                                    rs.getLong(5),
                                    rs.getTimestamp(6)
                            );

                    // wasNull tells a NULL child id from a real 0, so the child id stays unset
                    // when the column is NULL.
                    Long childEntityId = rs.getLong(7);
                    if (!rs.wasNull()) {
                        res.setChildEntityId(childEntityId);
                    }

                    FeedbackActivity act = new FeedbackActivity();
                    if (res.getActivityType().equals(ActivityTypeEnum.REQUEST_FEEDBACK.getType())) {
                        FeedbackRequestVo fbr = new FeedbackRequestVo();
                        Long requestId = rs.getLong(9);
                        if (rs.wasNull())
                            requestId = null;
                        fbr.setId(requestId);
                        act.setFeedbackRequest(fbr);
                    } else {
                        FeedbackVo fb = new FeedbackVo();
                        Long feedbackId = rs.getLong(8);
                        if (rs.wasNull())
                            feedbackId = null;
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
     * Builds the EXISTS subquery deciding which feedback activities the user may see, as an OR of
     * the permission alternatives the user holds, correlated to the activity row on fbSub.ID =
     * a.ENTITY_ID. Nested subqueries are rendered separately and substituted for local tokens at
     * the end; their values are added to paramFbSubQuery where their token enters the text, so
     * bind order follows text order. Returns an empty string without view-feedback permission.
     */
    private String buildFeedbackSubquery(Connection connection, User loggedInUser, List<Long> teamIds, List<Object> paramFbSubQuery, List<Long> indirectReports) {
        if (!FeedbackPermission.hasViewFeedback(loggedInUser)) {
            return "";
        }

        String fbSubQuerySql = "";
        String fbUserSubQuerySql = "";
        String fbTeamSubQuerySql = "";
        String fbCommentSubQuerySql = "";
        String fbManagerUserSubQuerySql = "";

        String userSubQueryPlaceholder = "$FB_USER_EXISTS_SUBQUERY$";
        String teamSubQueryPlaceholder = "$FB_TEAM_EXISTS_SUBQUERY$";
        String cmntSubQueryPlaceholder = "$FB_CMNT_EXISTS_SUBQUERY$";
        String managerUserSubQueryPlaceholder = "$FB_MANAGER_USER_EXISTS_SUBQUERY$";

        String fbSubAlias = "fbSub.";
        try {

            JdbcQuery fbSubQuery = new JdbcQuery(connection, ao, fbSubAlias + "id".toUpperCase(), false);

            fbSubQuery.from(FeedbackEntity.class)
                    .alias(FeedbackEntity.class, "fbSub");

            List<String> fbPredicates = new ArrayList<String>();

            // Creator alternatives: the user wrote the feedback, and a second predicate pairs the
            // OWNER visibility with the same creator test.
            if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser) || FeedbackPermission.hasViewFeedbackForCreator(loggedInUser)) {
                fbPredicates.add(
                        new StringBuilder(fbSubAlias)
                                .append("creator_id".toUpperCase())
                                .append(" = ? ").toString()
                );
                paramFbSubQuery.add(loggedInUser.getId());

                fbPredicates.add(
                        new StringBuilder("(")
                                .append(fbSubAlias)
                                .append("shared_with".toUpperCase())
                                .append(" = ? ").append(" AND ")
                                .append(fbSubAlias)
                                .append("creator_id".toUpperCase())
                                .append(" = ? ").append(")")
                                .toString()
                );
                paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
                paramFbSubQuery.add(loggedInUser.getId());

            }

            // Shared alternatives: visibility ALL_USERS, or SELECT_USERS with a sharing row naming
            // the user or, when the user has active teams, one of those teams.
            if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser) || FeedbackPermission.hasViewFeedbackForShared(loggedInUser)) {
                fbPredicates.add(
                        new StringBuilder(fbSubAlias)
                                .append("shared_with".toUpperCase())
                                .append(" = ? ")
                                .toString()
                );
                paramFbSubQuery.add(SharedWithOptsEnum.ALL_USERS.getId());

                StringBuilder sharingWhere = new StringBuilder();
                sharingWhere.append("(")
                        .append(fbSubAlias)
                        .append("shared_with".toUpperCase())
                        .append(" = ? ");

                paramFbSubQuery.add(SharedWithOptsEnum.SELECT_USERS.getId());

                List<Object> paramFbUserSubQuery = new ArrayList<Object>();
                JdbcQuery fbUserSubQuery = new JdbcQuery(connection, ao, "fbu." + "feedback_id".toUpperCase(), false);
                fbUserSubQuery.from(FeedbackUsersEntity.class)
                        .alias(FeedbackUsersEntity.class, "fbu");

                StringBuilder fbUserSubQueryWhere = new StringBuilder("fbu.");
                fbUserSubQueryWhere.append("feedback_id".toUpperCase())
                        .append(" = ").append(fbSubAlias).append(fbUserSubQuery.processId("id".toUpperCase()));

                fbUserSubQueryWhere.append(" AND ").append("fbu.").append("user_id".toUpperCase())
                        .append(" = ? ");
                paramFbUserSubQuery.add(loggedInUser.getId());
                fbUserSubQuery.where(fbUserSubQueryWhere.toString(), paramFbUserSubQuery);

                fbUserSubQuerySql = fbUserSubQuery.getSql(FeedbackUsersEntity.class);

                sharingWhere.append(" AND ").append("(")
                        .append(" EXISTS (").append(userSubQueryPlaceholder).append(") ");
                paramFbSubQuery.addAll(paramFbUserSubQuery);

                // With no active teams the team EXISTS is left out entirely, so no empty IN list
                // is written.
                if (!teamIds.isEmpty()) {
                    List<Object> paramFbTeamSubQuery = new ArrayList<Object>();
                    JdbcQuery fbTeamSubQuery = new JdbcQuery(connection, ao, "fbt." + "feedback_id".toUpperCase(), false);
                    fbTeamSubQuery.from(FeedbackTeamsEntity.class)
                            .alias(FeedbackTeamsEntity.class, "fbt");

                    StringBuilder fbTeamSubQueryWhere = new StringBuilder("fbt.");
                    fbTeamSubQueryWhere.append("feedback_id".toUpperCase())
                            .append(" = ").append(fbSubAlias).append(fbTeamSubQuery.processId("id".toUpperCase()));

                    fbTeamSubQueryWhere.append(" AND ").append("fbt.").append("team_id".toUpperCase())
                            .append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?"))))
                            .append(") ");

                    paramFbTeamSubQuery.addAll(teamIds);

                    fbTeamSubQuery.where(fbTeamSubQueryWhere.toString(), paramFbTeamSubQuery);

                    fbTeamSubQuerySql = fbTeamSubQuery.getSql(FeedbackTeamsEntity.class);

                    sharingWhere.append(" OR ")
                            .append(" EXISTS (").append(teamSubQueryPlaceholder).append(")");
                    paramFbSubQuery.addAll(paramFbTeamSubQuery);
                }
                sharingWhere.append(" ))");
                fbPredicates.add(sharingWhere.toString());
            }

            // Direct-report alternative: the receiver's manager is the user and the visibility is
            // not OWNER; the manager subquery's own ? is bound from the user id added after OWNER.
            if (FeedbackPermission.hasViewFeedbackForAny(loggedInUser) || FeedbackPermission.hasViewFeedbackForAboutUserDirectManager(loggedInUser)) {

                JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
                subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
                subQ.where("peru." + "manager_id".toUpperCase() + " = ?", loggedInUser.getId());
                fbManagerUserSubQuerySql = subQ.getSql(UserEntity.class);

                fbPredicates.add(
                        new StringBuilder("(")
                                .append(fbSubAlias)
                                .append("shared_with".toUpperCase())
                                .append(" != ? ").append(" AND ")
                                .append(fbSubAlias)
                                .append("receiver_id".toUpperCase())
                                .append(" IN ( ").append(managerUserSubQueryPlaceholder).append(") ")
                                .append(")").toString()
                );
                paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
                paramFbSubQuery.add(loggedInUser.getId());

            }


            // Indirect reports add the same non-OWNER test for a receiver in the given list.
            // Example: reports 11 and 12 add OWNER, 11 and 12 to the parameters.
            if (!indirectReports.isEmpty()) {

                fbPredicates.add(
                        new StringBuilder("(")
                                .append(fbSubAlias)
                                .append("shared_with".toUpperCase())
                                .append(" != ? ").append(" AND ")
                                .append(fbSubAlias)
                                .append("receiver_id".toUpperCase())
                                .append(" IN ( ").append(String.join(", ", Iterables.transform(indirectReports, Functions.constant("?")))).append(") ")
                                .append(")").toString()
                );
                paramFbSubQuery.add(SharedWithOptsEnum.OWNER.getId());
                paramFbSubQuery.addAll(indirectReports);

            }

            StringBuilder fbSubWhere = new StringBuilder(" ( ")
                    .append(StringUtils.join(fbPredicates, " OR "))
                    .append(" ) ");

            // Correlation and activity tests follow the OR group: the feedback must be the
            // activity's entity, the activity must not be a request, and it either has no child
            // entity or its child is an existing comment.
            fbSubWhere.append(" AND ").append(fbSubAlias).append("id".toUpperCase())
                    .append(" = a.").append(fbSubQuery.processId("entity_id".toUpperCase()));

            fbSubWhere.append(" AND ").append("a.").append("activity_type".toUpperCase())
                    .append(" != ? ");
            // This is the last value bound in the feedback subquery, after all alternative values.
            paramFbSubQuery.add(ActivityTypeEnum.REQUEST_FEEDBACK.getType());

            fbSubWhere.append(" AND ").append("(a.").append("child_entity_id".toUpperCase())
                    .append(" IS NULL ");

            JdbcQuery fbCommentSubQuery = new JdbcQuery(connection, ao, "cmnt." + "id".toUpperCase(), false);
            fbCommentSubQuery.from(FeedbackCommentEntity.class)
                    .alias(FeedbackCommentEntity.class, "cmnt");

            StringBuilder fbCmntSubQueryWhere = new StringBuilder("cmnt.");
            fbCmntSubQueryWhere.append("id".toUpperCase())
                    .append(" = ").append("a.").append(fbCommentSubQuery.processId("child_entity_id".toUpperCase()));

            fbCommentSubQuery.where(fbCmntSubQueryWhere.toString());

            fbCommentSubQuerySql = fbCommentSubQuery.getSql(FeedbackCommentEntity.class);

            fbSubWhere.append(" OR ").append(" EXISTS (").append(cmntSubQueryPlaceholder).append(")) ");

            fbSubQuery.where(fbSubWhere.toString(), paramFbSubQuery);

            fbSubQuerySql = fbSubQuery.getSql(FeedbackEntity.class);

            // Each nested token is replaced only if its alternative was added, since an absent
            // alternative leaves no token in the text.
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
     * Builds the EXISTS subquery for request activities, correlated on fbrSub.ID = a.ENTITY_ID and
     * on the REQUEST_FEEDBACK activity type. Without view-any permission the request must be
     * created by the user or reviewed by the user, depending on which of those permissions the
     * user holds. Returns an empty string without view-request permission.
     */
    public String buildFeedbackRequestSubQuery(Connection connection, User loggedInUser, List<Object> paramFbrSubQuery) {
        if (!FeedbackPermission.hasViewRequest(loggedInUser)) {
            return "";
        }

        String fbrSubQuerySql = "";
        try {
            String alias = "fbrSub";
            JdbcQuery fbrSubQuery = new JdbcQuery(connection, ao, alias + "." + "id".toUpperCase(), false);
            fbrSubQuery.from(FeedbackRequestEntity.class)
                    .alias(FeedbackRequestEntity.class, alias);

            StringBuilder fbrSubQueryWhere = new StringBuilder();
            fbrSubQueryWhere.append(alias).append(".").append("id".toUpperCase())
                    .append(" = a.").append(fbrSubQuery.processId("entity_id".toUpperCase()));

            fbrSubQueryWhere.append(" AND ").append("a.").append(fbrSubQuery.processId("activity_type".toUpperCase()))
                    .append(" = ? ");
            paramFbrSubQuery.add(ActivityTypeEnum.REQUEST_FEEDBACK.getType());

            // View-any skips the ownership test entirely.
            if (!FeedbackPermission.hasViewRequestForAny(loggedInUser)) {
                fbrSubQueryWhere.append(" AND ").append("(");

                if (FeedbackPermission.hasViewRequestForCreator(loggedInUser)) {
                    fbrSubQueryWhere.append(alias).append(".").append("created_by".toUpperCase())
                            .append(" = ? ");
                    // The creator match compares CREATED_BY with the account id, while the
                    // reviewer match below uses the numeric user id.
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
     * Loads and converts feedback for a list of ids with one IN query; a null or empty list
     * returns an empty list without a query. Result order follows what find returns, not the order
     * of ids.
     */
    @Override
    public List<Feedback> findByIds(Long companyId, List<Long> ids, FeedbackConverterConfig feedbackConverterConfig) {

        List<Feedback> lst = new ArrayList<Feedback>();

        if (ids == null || ids.isEmpty())
            return lst;

        //filter null value from ids
        ids.remove(null);
        // The null removal above changes the caller's own list; the remaining ids are bound in
        // list order.
        String placeholderCommaList = !ids.isEmpty() ? Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?"))) : null;

        List<Object> paramArray = new ArrayList<Object>();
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
     * Fills five usage counts into the caller's report map for the date range and returns that
     * same map. The end date is moved forward one day first, so an end at midnight of a day
     * becomes midnight of the next day and BETWEEN covers the whole end day.
     */
    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds, List<String> usernames) {
        Calendar c = Calendar.getInstance();
        if (endDate != null) {
            c.setTime(endDate);
            c.add(Calendar.DATE, 1);
        }
        endDate = endDate != null ? c.getTime() : endDate;
        Date newEndDate = endDate;
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            try {

                // Each count runs its own statement and catches its own statement errors, so one
                // failing count leaves the others to run; an SQLException raised while a query is
                // being built, outside those statement blocks, reaches the catch here and skips
                // the counts after it.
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
     * Counts feedback per receiver created in the range with visibility other than
     * SHARED_WITH_NONE, grouped by receiver id. Each result row is matched to report entries by
     * comparing the entry user's id with the receiver id, scanning every entry per row.
     */
    private void getReceivedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds, List<String> usernames, Connection connection) throws SQLException {
        String fieldStr = "f." + "receiver_id".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

        JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
        objectiveQuery.from(FeedbackEntity.class)
                .alias(FeedbackEntity.class, "f");
        StringBuilder whereClause = new StringBuilder();

        List<Object> params = new ArrayList<>();
        String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
        whereClause.append("receiver_id".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder).append(")")
                .append(" AND ")
                .append("created".toUpperCase())
                .append(" BETWEEN ? AND ? ")
                .append(" AND ")
                .append("f.").append("shared_with".toUpperCase())
                .append(" != ? ");

        params.addAll(userIds);
        params.add(startDate);
        params.add(endDate);
        params.add(Feedback.SHARED_WITH_NONE);

        objectiveQuery.where(whereClause.toString(), params.toArray());
        String sql = objectiveQuery.getSql(FeedbackEntity.class);
        // GROUP BY is appended as raw text after rendering, using the f alias and processId for
        // the column.
        sql = sql + "  GROUP BY f." + objectiveQuery.processId("receiver_id".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
            objectiveQuery.setParameters(stmt);
            objectiveQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                objectiveQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    Long key = rs.getLong(1);
                    Integer count = rs.getInt(2);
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
     * Counts shared feedback per CREATED_BY value in the range; rows are matched to report entries
     * by the user's account id, since CREATED_BY is read as a string.
     */
    private void getCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
        String fieldStr = "f." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

        JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
        objectiveQuery.from(FeedbackEntity.class)
                .alias(FeedbackEntity.class, "f");
        StringBuilder whereClause = new StringBuilder();

        List<Object> params = new ArrayList<>();
        String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
        whereClause.append("created_by".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder).append(")")
                .append(" AND ")
                .append("created".toUpperCase())
                .append(" BETWEEN ? AND ? ")
                .append(" AND ")
                .append("f.").append("shared_with".toUpperCase())
                .append(" != ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);
        params.add(Feedback.SHARED_WITH_NONE);

        objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

        String sql = objectiveQuery.getSql(FeedbackEntity.class);
        sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
     * Same as getCreatedCount but for feedback whose visibility is SHARED_WITH_NONE, stored as the
     * not-shared count.
     */
    private void getYetToBeSharedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
        String fieldStr = "f." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr = fieldStr + "," + " COUNT(" + "f." + q.processId("id".toUpperCase()) + ")";

        JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
        objectiveQuery.from(FeedbackEntity.class)
                .alias(FeedbackEntity.class, "f");
        StringBuilder whereClause = new StringBuilder();

        List<Object> params = new ArrayList<>();
        String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
        whereClause.append("created_by".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder).append(")")
                .append(" AND ")
                .append("created".toUpperCase())
                .append(" BETWEEN ? AND ? ")
                .append(" AND ")
                .append("f.").append("shared_with".toUpperCase())
                .append(" = ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);
        params.add(Feedback.SHARED_WITH_NONE);

        objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

        String sql = objectiveQuery.getSql(FeedbackEntity.class);
        sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
     * Counts comments per CREATED_BY value in the range from the comment table, with no visibility
     * test.
     */
    private void getCommentCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
        String fieldStr = "f." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr = fieldStr + ", COUNT(f." + q.processId("id".toUpperCase()) + ")";
        JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
        objectiveQuery.from(FeedbackCommentEntity.class)
                .alias(FeedbackCommentEntity.class, "f");
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
        whereClause.append("created_by".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder).append(")")
                .append(" AND ")
                .append("created".toUpperCase())
                .append(" BETWEEN ? AND ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

        String sql = objectiveQuery.getSql(FeedbackCommentEntity.class);
        sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
     * Counts feedback requests per CREATED_BY value in the range, stored as the requested count.
     */
    private void getRequestedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
        String fieldStr = "f." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr = fieldStr + ", COUNT(f." + q.processId("id".toUpperCase()) + ")";
        JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
        objectiveQuery.from(FeedbackRequestEntity.class)
                .alias(FeedbackRequestEntity.class, "f");
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
        whereClause.append("created_by".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder).append(")")
                .append(" AND ")
                .append("created".toUpperCase())
                .append(" BETWEEN ? AND ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        objectiveQuery.where(whereClause.toString(), params.toArray()).distinct();

        String sql = objectiveQuery.getSql(FeedbackRequestEntity.class);
        sql = sql + "  GROUP BY f." + objectiveQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
     * Counts feedback per named date range, for feedback by active creators. An inner query labels
     * each feedback with its range through a CASE expression; the outer query groups by that label
     * and drops unlabelled rows. isForNotes selects feedback with visibility SHARED_WITH_NONE
     * instead of all others.
     */
    @Override
    public Map<String, Long> getCreationAcrossTheOrganizationChartData(Long companyId, Map<String, DateRange> rangeMap, boolean isForNotes) {
        Map<String, Long> result = new HashMap<>();
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            try {
                List<Object> params = new ArrayList<Object>();

                JdbcQuery feedbackQuery = new JdbcQuery(connection, ao, SMOOTH_LINE_CHART_CASE, false);
                // The CASE values are added before the WHERE values because the CASE sits in the
                // select list, ahead of the WHERE text in the statement.
                String selectCase = getSelectClause(rangeMap, params, feedbackQuery);

                StringBuilder where = new StringBuilder();
                where
                        .append("F.").append("shared_with".toUpperCase())
                        .append(isForNotes ? " = ? " : " != ? ")
                        .append(" AND ");
                // Exactly one visibility value is bound in both modes; only the comparison
                // operator changes.
                params.add(Feedback.SHARED_WITH_NONE);

                feedbackQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "F");

                StringBuilder on = new StringBuilder();
                on.append("F.").append("creator_id".toUpperCase());
                on.append(" = ");
                on.append("U.").append("id".toUpperCase());
                feedbackQuery.join(UserEntity.class, on.toString()).alias(UserEntity.class, "U");

                where.append("U.").append("status".toUpperCase())
                        .append(" = ? ");
                params.add(User.ACTIVE);

                feedbackQuery.where(where.toString(), params.toArray());

                String sql = feedbackQuery.getSql(FeedbackEntity.class);
                // The CASE takes the place of the aliased placeholder field; the range names are
                // written into the SQL as quoted literals, not bound.
                sql = sql.replace("F." + feedbackQuery.processId(SMOOTH_LINE_CHART_CASE), selectCase);

                StringBuilder selectClause = new StringBuilder();
                // Example: ranges W1 and W2 give rows like (W1, 14) and (W2, 9); feedback outside
                // every range has a NULL label and is not counted.
                selectClause.append("SELECT R.RANGE_COUNT,COUNT(*) FROM (").append(sql).append(") R ")
                        .append("WHERE R.RANGE_COUNT IS NOT NULL").append(" GROUP BY ").append(" R.RANGE_COUNT");
                try (PreparedStatement stmt = connection.prepareStatement(selectClause.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    feedbackQuery.setParameters(stmt);
                    feedbackQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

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
     * Builds one WHEN per range in the map's iteration order, each bound to that range's start and
     * end; a feedback inside two overlapping ranges takes the first matching WHEN.
     */
    private String getSelectClause(Map<String, DateRange> rangeMap, List<Object> params, JdbcQuery feedbackQuery) {
        StringBuilder caseClause = new StringBuilder();
        caseClause.append(" CASE ");

        for (Map.Entry<String, DateRange> range : rangeMap.entrySet()) {
            caseClause.append(" WHEN ").append("F.").append(feedbackQuery.processId("created".toUpperCase()))
                    .append(" BETWEEN ? AND ? ")
                    .append(" THEN ").append("'").append(range.getKey()).append("'");
            params.add(range.getValue().getStart());
            params.add(range.getValue().getEnd());
        }

        caseClause.append(" END AS RANGE_COUNT");
        return caseClause.toString();
    }

    /**
     * Counts active users per range label with the same wrap-and-group pattern, comparing each
     * user's created date with the range ends.
     */
    @Override
    public Map<String, Long> getActiveUsersCountForAvgFeedbackCreated(Long companyId, Map<String, DateRange> rangeMap) {
        Map<String, Long> result = new HashMap<>();
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            try {
                List<Object> params = new ArrayList<Object>();

                JdbcQuery userQuery = new JdbcQuery(connection, ao, USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE, false);
                String selectCase = getSelectAvgUserCountClause(rangeMap, params, userQuery);

                StringBuilder where = new StringBuilder();
                userQuery.from(UserEntity.class);

                where.append("status".toUpperCase())
                        .append(" = ? ");
                params.add(User.ACTIVE);

                userQuery.where(where.toString(), params.toArray());

                String sql = userQuery.getSql(UserEntity.class);
                sql = sql.replace(userQuery.processId(USER_COUNT_FOR_AVG_FEED_CREATED_CHART_CASE), selectCase);

                StringBuilder selectClause = new StringBuilder();
                selectClause.append("SELECT R.RANGE_COUNT,COUNT(*) FROM (").append(sql).append(") R ")
                        .append("WHERE R.RANGE_COUNT IS NOT NULL").append(" GROUP BY ").append(" R.RANGE_COUNT");
                try (PreparedStatement stmt = connection.prepareStatement(selectClause.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    userQuery.setParameters(stmt);
                    userQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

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
     * Each WHEN tests created <= range end, in map iteration order, so a user is labelled with the
     * first range whose end is not before their creation and is counted under that one label only.
     */
    private String getSelectAvgUserCountClause(Map<String, DateRange> rangeMap, List<Object> params, JdbcQuery userQuery) {
        StringBuilder caseClause = new StringBuilder();
        caseClause.append(" CASE ");

        for (Map.Entry<String, DateRange> range : rangeMap.entrySet()) {
            caseClause.append(" WHEN ").append(userQuery.processId("created".toUpperCase()))
                    .append(" <= ? ")
                    .append(" THEN ").append("'").append(range.getKey()).append("'");
            params.add(range.getValue().getEnd());
        }

        caseClause.append(" END AS RANGE_COUNT");
        return caseClause.toString();
    }

    /**
     * Returns, per tag, name, color, enabled flag and the number of non-SHARED_WITH_NONE feedback
     * created in the range. A placeholder select field is replaced with the COUNT after rendering,
     * and GROUP BY over the three tag columns is appended as text.
     */
    @Override
    public List<TagStatsResponseVo> getTagDistributionChartData(Long companyId, Date start, Date end) {
        List<TagStatsResponseVo> result = new ArrayList<TagStatsResponseVo>();

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

            try {
                List<Object> params = new ArrayList<Object>();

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

                where
                        .append("f.").append("shared_with".toUpperCase())
                        .append(" != ? ");
                params.add(Feedback.SHARED_WITH_NONE);

                where
                        .append(" AND ")
                        .append("f.").append("created".toUpperCase())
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
                // The target is written as f. plus the processed placeholder, the form this
                // replace expects the unaliased field to take in the rendered select list.
                sql = sql.replace("f." + feedbackQuery.processId(countConstatant), countClause.toString());

                StringBuilder finalSql = new StringBuilder();
                finalSql.append(sql).append(" GROUP BY ");
                finalSql.append("t.").append(feedbackQuery.processId("name".toUpperCase())).append(",");
                finalSql.append("t.").append(feedbackQuery.processId("color_code".toUpperCase())).append(",");
                finalSql.append("t.").append(feedbackQuery.processId("is_enabled".toUpperCase()));

                try (PreparedStatement stmt = connection.prepareStatement(finalSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    feedbackQuery.setParameters(stmt);
                    feedbackQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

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
     * Counts, per label name, the label links of non-SHARED_WITH_NONE feedback created in the
     * range; grouping is by name only, so two labels with the same name merge into one entry.
     */
    @Override
    public Map<String, Long> getLabelDistributionChartData(Long companyId, Date start, Date end) {
        Map<String, Long> result = new HashMap<String, Long>();

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

            try {
                List<Object> params = new ArrayList<Object>();

                String countConstatant = "LABEL_COUNT_CONSTANAT";

                StringBuilder selectClause = new StringBuilder();
                selectClause.append("l.").append("name".toUpperCase()).append(",");
                selectClause.append(countConstatant);
                JdbcQuery feedbackLabelQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

                StringBuilder countClause = new StringBuilder();
                countClause.append(" COUNT(").append("fl.").append(feedbackLabelQuery.processId("feedback_id".toUpperCase()))
                        .append(") AS fblabelcount");

                StringBuilder whereClause = new StringBuilder();

                whereClause
                        .append("f.").append("shared_with".toUpperCase())
                        .append(" != ? ");
                params.add(Feedback.SHARED_WITH_NONE);

                whereClause
                        .append(" AND ")
                        .append("f.").append("created".toUpperCase())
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
                sql = sql.replace("fl." + feedbackLabelQuery.processId(countConstatant), countClause.toString());

                StringBuilder finalSql = new StringBuilder();
                finalSql.append(sql).append(" GROUP BY ");
                finalSql.append("l.").append(feedbackLabelQuery.processId("name".toUpperCase()));

                try (PreparedStatement stmt = connection.prepareStatement(finalSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    feedbackLabelQuery.setParameters(stmt);
                    feedbackLabelQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {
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

    /**
     * Counts non-SHARED_WITH_NONE feedback in the range that have no label link: the LEFT join
     * leaves the fl columns NULL for them and the IS NULL test keeps exactly those. Returns 0 when
     * no row comes back or a query fails.
     */
    @Override
    public Long getUnLabelCountChartData(Long companyId, Date start, Date end) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            try {

                List<Object> params = new ArrayList<Object>();

                String countConstatant = "UN_LABEL_COUNT_CONSTANAT";

                StringBuilder selectClause = new StringBuilder();
                selectClause.append(countConstatant);

                JdbcQuery feedbackUnLabelQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

                StringBuilder countClause = new StringBuilder();
                countClause.append(" COUNT(").append("f.").append(feedbackUnLabelQuery.processId("id".toUpperCase()))
                        .append(") AS fbunlblcount");

                StringBuilder whereClause = new StringBuilder();

                whereClause
                        .append("f.").append("shared_with".toUpperCase())
                        .append(" != ? ");
                params.add(Feedback.SHARED_WITH_NONE);

                whereClause
                        .append(" AND ")
                        .append("f.").append("created".toUpperCase())
                        .append(" BETWEEN ? AND ? ");
                params.add(start);
                params.add(end);

                // Kept by this test: feedback rows whose LEFT joined label link is absent.
                whereClause
                        .append(" AND ")
                        .append("fl.").append("feedback_id".toUpperCase())
                        .append(" IS NULL ");

                feedbackUnLabelQuery.from(FeedbackEntity.class).alias(FeedbackEntity.class, "f");

                StringBuilder on = new StringBuilder();
                on.append("f.").append("id".toUpperCase());
                on.append(" = ");
                on.append("fl.").append("feedback_id".toUpperCase());
                feedbackUnLabelQuery.join(FeedbackLabelEntity.class, on.toString(), "LEFT")
                        .alias(FeedbackLabelEntity.class, "fl");

                feedbackUnLabelQuery.where(whereClause.toString(), params.toArray());

                String sql = feedbackUnLabelQuery.getSql(FeedbackEntity.class);
                sql = sql.replace("f." + feedbackUnLabelQuery.processId(countConstatant), countClause.toString());

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    feedbackUnLabelQuery.setParameters(stmt);

                    feedbackUnLabelQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

                        feedbackUnLabelQuery.setQueryResultSetProperties(rs);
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
     * Lists active, non-deleted teams with their user counts, then fills each team's feedback
     * count through a second query; the response rows are built with a feedback count of 0.
     */
    @Override
    public List<FbCreateAcrossTeamResponse> getFbCreateAcrossTeamChart(Long companyId, Date start, Date end) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            List<FbCreateAcrossTeamResponse> response = new ArrayList<FbCreateAcrossTeamResponse>();
            try {
                List<Object> params = new ArrayList<Object>();
                StringBuilder on = new StringBuilder();
                StringBuilder fieldStr = new StringBuilder();
                fieldStr.append("t.").append("id".toUpperCase());
                fieldStr.append(", t.").append("name".toUpperCase());
                JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
                fieldStr.append(", ").append(" COUNT(").append("u.").append(q.processId("id".toUpperCase()))
                        .append(") AS usrcount");

                JdbcQuery tQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
                tQuery.from(TeamEntity.class)
                        .alias(TeamEntity.class, "t")
                        .alias(UserTeamEntity.class, "ut")
                        .alias(UserEntity.class, "u");

                on.append("ut.").append("team_id".toUpperCase())
                        .append(" = ")
                        .append("t.").append("id".toUpperCase());

                tQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

                on = new StringBuilder();

                on.append("u.").append("id".toUpperCase())
                        .append(" = ")
                        .append("ut.").append("user_id".toUpperCase());
                tQuery.join(UserEntity.class, on.toString(), "LEFT");

                StringBuilder whereClause = new StringBuilder();

                whereClause.append("t.").append("is_active".toUpperCase())
                        .append(" = ? ");
                // Teams must be active and not deleted; both flags are bound as booleans.
                params.add(Boolean.TRUE);

                whereClause.append(" AND ").append("t.").append("deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);

                tQuery.where(whereClause.toString(), params.toArray());

                String sql = tQuery.getSql(TeamEntity.class);

                // Adds the active-status test to the user join's ON text, so inactive members are
                // left out of the count while teams without active members still appear.
                sql = replaceAcrossTeamChartQueries(sql, tQuery);

                StringBuilder groupByClause = new StringBuilder();
                groupByClause.append(" ")
                        .append(" GROUP BY ")
                        .append("t.").append(tQuery.processId("id".toUpperCase()));
                groupByClause.append(", t.").append(tQuery.processId("name".toUpperCase()));

                sql = sql + groupByClause.toString();
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    tQuery.setParameters(stmt);
                    tQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

                        tQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            response.add(new FbCreateAcrossTeamResponse(rs.getLong(1), rs.getString(2), 0L, rs.getLong(3)));
                        }
                    }
                }
                setTeamFbCount(connection, start, end, response);

            } catch (SQLException e) {
                logger.error(" Error in getFbCreateAcrossTeamChart ", e);
            }
            return response;
        });
    }

    /**
     * Counts non-SHARED_WITH_NONE feedback created in the range by active members of each active
     * team and writes it into the matching response rows. The WHERE tests on u and f drop teams
     * with no such feedback despite the LEFT joins, so those keep 0 from the default. A user in
     * several teams counts toward each.
     */
    private void setTeamFbCount(final Connection connection, Date start, Date end, List<FbCreateAcrossTeamResponse> response) {
        try {
            Map<Long, Long> fbCountMap = new HashMap<Long, Long>();
            List<Object> params = new ArrayList<Object>();
            StringBuilder on = new StringBuilder();
            StringBuilder fieldStr = new StringBuilder();
            fieldStr.append("t.").append("id".toUpperCase());
            JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
            fieldStr.append(", ").append(" COUNT(").append("f.").append(q.processId("id".toUpperCase()))
                    .append(") AS fbteamcount");

            JdbcQuery tQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
            tQuery.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(UserTeamEntity.class, "ut")
                    .alias(FeedbackEntity.class, "f")
                    .alias(UserEntity.class, "u");

            on.append("ut.").append("team_id".toUpperCase())
                    .append(" = ")
                    .append("t.").append("id".toUpperCase());

            tQuery.join(UserTeamEntity.class, on.toString(), "LEFT");

            on = new StringBuilder();
            on.append("u.").append("id".toUpperCase())
                    .append(" = ")
                    .append("ut.").append("user_id".toUpperCase());

            tQuery.join(UserEntity.class, on.toString(), "LEFT");

            on = new StringBuilder();

            on.append("f.").append("creator_id".toUpperCase())
                    .append(" = ")
                    .append("u.").append("id".toUpperCase());

            tQuery.join(FeedbackEntity.class, on.toString(), "LEFT");
            StringBuilder whereClause = new StringBuilder();

            whereClause.append("t.").append("is_active".toUpperCase())
                    .append(" = ? ");
            params.add(Boolean.TRUE);

            whereClause.append(" AND ").append("t.").append("deleted".toUpperCase())
                    .append(" = ? ");
            params.add(Boolean.FALSE);

            whereClause.append(" AND ").append("u.").append("status".toUpperCase())
                    .append(" = ? ");
            params.add(User.ACTIVE);

            whereClause.append(" AND ").append("f.").append("created".toUpperCase())
                    .append(" BETWEEN ? AND ? ");
            params.add(DateFormatter.getFromDate(start));
            params.add(DateFormatter.getToDate(end));

            whereClause.append(" AND ")
                    .append("shared_with".toUpperCase())
                    .append(" != ? ");
            params.add(Feedback.SHARED_WITH_NONE);

            tQuery.where(whereClause.toString(), params.toArray());

            String sql = tQuery.getSql(TeamEntity.class);
            StringBuilder groupByClause = new StringBuilder();

            groupByClause.append(" ").append(" GROUP BY ").append("t.").append(tQuery.processId("id".toUpperCase()));

            sql = sql + groupByClause.toString();

            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                tQuery.setParameters(stmt);
                tQuery.setQueryStatementProperties(stmt);

                try (ResultSet rs = stmt.executeQuery();) {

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
     * Finds the rendered user join condition and appends an active-status test to it; User.ACTIVE
     * is written as a literal, so no bind parameter is added to the already fixed list.
     */
    private String replaceAcrossTeamChartQueries(String sql, JdbcQuery jdbcQuery) {
        StringBuilder userJoinOn = new StringBuilder();

        userJoinOn.append("u.").append(jdbcQuery.processId("id".toUpperCase()))
                .append(" = ").append("ut.")
                .append(jdbcQuery.processId("user_id".toUpperCase()));

        String userJoinCheck = userJoinOn.toString();

        userJoinOn.append(" AND u.").append(jdbcQuery.processId("status".toUpperCase()))
                .append(" = ").append(User.ACTIVE);

        sql = CommonUtils.replaceIfExists(sql, userJoinCheck, userJoinOn.toString());


        return sql;
    }

    /**
     * Pages active users by the number of non-SHARED_WITH_NONE feedback they created in the range,
     * highest first. The select list comes from FeedbackUserBuilder; after rendering, f.ID and the
     * FEEDBACK_COUNT name in HAVING are both replaced with COUNT(f.ID).
     */
    @Override
    public Page<FeedbackUserVo> getFbCreatedTopUsers(Long companyId, Date start, Date end, Pageable req) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {

            List<FeedbackUserVo> users = new ArrayList<FeedbackUserVo>();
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
                List<Object> params = new ArrayList<Object>();

                where.append("u.").append("status".toUpperCase()).append(" = ? ");
                params.add(User.ACTIVE);

                where.append(" AND ");
                where.append("f.").append("shared_with".toUpperCase()).append(" != ? ");
                params.add(Feedback.SHARED_WITH_NONE);

                where.append(" AND ");
                where.append("f.").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");

                params.add(DateFormatter.getFromDate(start));
                params.add(DateFormatter.getToDate(end));

                List<String> grpByFields = new ArrayList<String>(FeedbackUserBuilder.FB_USER_FIELDS);
                // The last field of FB_USER_FIELDS is left out of the GROUP BY list; all the
                // others are grouped.
                grpByFields.remove(FeedbackUserBuilder.FB_USER_FIELDS.size() - 1);

                String fbCount = "FEEDBACK_COUNT";
                query.where(where.toString(), params.toArray())
                        .group(String.join(", ", grpByFields))
                        .having(fbCount + " > 0");

                // The count SQL is rendered before order, offset and limit, then wrapped in SELECT
                // COUNT(*), so the total is the number of user groups with at least one feedback.
                String countSql = query.getSql(UserEntity.class);

                query.order("FB_COUNT DESC");
                query.offset((int) req.getOffset())
                        .limit(req.getPageSize());

                String sql = query.getSql(UserEntity.class);

                String countField = new StringBuilder(" COUNT(")
                        .append("f.").append(query.processId("id".toUpperCase()))
                        .append(")").toString();
                // Both statements get the same replacements so they stay in step with the single
                // parameter list.
                sql = sql.replace("f." + query.processId("id".toUpperCase()), countField);
                countSql = countSql.replace("f." + query.processId("id".toUpperCase()), countField);
                sql = sql.replace(query.processId(fbCount), countField);
                countSql = countSql.replace(query.processId(fbCount), countField);

                String dbProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

                // Oracle gets no alias at all because it does not accept AS before a table alias;
                // other databases get as t.
                countSql = new StringBuilder("SELECT COUNT(*) FROM (").append(countSql)
                        .append(")").append("oracle".equalsIgnoreCase(dbProductName) ? "" : " as t").toString();

                // On SQL Server the KEY column is quoted, KEY being a reserved word there.
                if (dbProductName.startsWith("microsoft")) {
                    String updatedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
                    sql = sql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
                    countSql = countSql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
                }

                try (PreparedStatement cntStmt = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                    query.setParameters(cntStmt);

                    try (ResultSet rsCount = cntStmt.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    if (total > 0) {
                        try (PreparedStatement st = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                            query.setParameters(st);
                            query.setQueryStatementProperties(st);

                            try (ResultSet rs = st.executeQuery();) {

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

            return new PageImpl<FeedbackUserVo>(users, req, total);
        });
    }

    /**
     * Returns one [designation name, feedback count] pair per non-deleted designation, in the
     * order the designations were read; the counts come from setDesignationFbCount.
     */
    @Override
    public List<List<Object>> getFbCreatedPerDesignationChart(Long companyId, Date start, Date end) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            List<List<Object>> response = new ArrayList<List<Object>>();
            List<DesignationVo> designations = new ArrayList<DesignationVo>();
            try {
                List<Object> params = new ArrayList<Object>();
                StringBuilder fieldStr = new StringBuilder();
                fieldStr.append("d.").append("id".toUpperCase());
                fieldStr.append(", d.").append("name".toUpperCase());

                JdbcQuery dQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);

                dQuery.from(DesignationEntity.class).alias(DesignationEntity.class, "d");

                StringBuilder whereClause = new StringBuilder();

                whereClause.append("d.").append("deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);

                dQuery.where(whereClause.toString(), params.toArray());

                String sql = dQuery.getSql(DesignationEntity.class);

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    dQuery.setParameters(stmt);
                    dQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery();) {

                        dQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            DesignationVo dVo = new DesignationVo();
                            dVo.setId(rs.getLong(1));
                            dVo.setName(rs.getString(2));
                            designations.add(dVo);
                        }
                    }
                }

                setDesignationFbCount(connection, start, end, designations, response);

            } catch (SQLException e) {
                logger.error(" Error in getFbCreatedPerDesignationChart ", e);
            }
            return response;
        });
    }

    /**
     * Counts non-SHARED_WITH_NONE feedback created in the range by active users of each
     * designation; designations with no such feedback get 0 rather than being dropped.
     */
    private void setDesignationFbCount(final Connection connection, Date start, Date end, List<DesignationVo> designations, List<List<Object>> response) {
        try {
            Map<Long, Long> fbCountMap = new HashMap<Long, Long>();
            List<Object> params = new ArrayList<Object>();
            StringBuilder on = new StringBuilder();
            StringBuilder fieldStr = new StringBuilder();
            fieldStr.append("d.").append("id".toUpperCase());
            JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
            fieldStr.append(", ").append(" COUNT(").append("f.").append(q.processId("id".toUpperCase()))
                    .append(") AS fbcount");

            JdbcQuery dQuery = new JdbcQuery(connection, ao, fieldStr.toString(), false);
            dQuery.from(DesignationEntity.class)
                    .alias(DesignationEntity.class, "d")
                    .alias(FeedbackEntity.class, "f")
                    .alias(UserEntity.class, "u");

            on = new StringBuilder();

            on.append("u.").append("designation_id".toUpperCase())
                    .append(" = ")
                    .append("d.").append("id".toUpperCase());

            dQuery.join(UserEntity.class, on.toString(), "LEFT");

            on = new StringBuilder();
            on.append("f.").append("creator_id".toUpperCase())
                    .append(" = ")
                    .append("u.").append("id".toUpperCase());

            dQuery.join(FeedbackEntity.class, on.toString(), "LEFT");
            StringBuilder whereClause = new StringBuilder();

            whereClause.append("d.").append("deleted".toUpperCase())
                    .append(" = ? ");
            params.add(Boolean.FALSE);

            whereClause.append(" AND ").append("u.").append("status".toUpperCase())
                    .append(" = ? ");
            params.add(User.ACTIVE);

            whereClause.append(" AND ").append("f.").append("created".toUpperCase())
                    .append(" BETWEEN ? AND ? ");
            params.add(DateFormatter.getFromDate(start));
            params.add(DateFormatter.getToDate(end));

            whereClause.append(" AND ")
                    .append("shared_with".toUpperCase())
                    .append(" != ? ");
            params.add(Feedback.SHARED_WITH_NONE);

            dQuery.where(whereClause.toString(), params.toArray());

            String sql = dQuery.getSql(DesignationEntity.class);
            StringBuilder groupByClause = new StringBuilder();

            groupByClause.append(" ").append(" GROUP BY ").append("d.").append(dQuery.processId("id".toUpperCase()));

            sql = sql + groupByClause.toString();
            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                dQuery.setParameters(stmt);
                dQuery.setQueryStatementProperties(stmt);

                try (ResultSet rs = stmt.executeQuery();) {

                    dQuery.setQueryResultSetProperties(rs);
                    while (rs.next()) {
                        fbCountMap.put(rs.getLong(1), rs.getLong(2));
                    }
                }
            }
            for (DesignationVo des : designations) {
                List<Object> result = new ArrayList<Object>();
                result.add(des.getName());
                result.add(fbCountMap.get(des.getId()) != null ? fbCountMap.get(des.getId()) : 0L);
                response.add(result);
            }
        } catch (SQLException e) {
            logger.error(" Error in getFbCreatedPerDesignationChart ", e);
        }
    }

    /**
     * Pages the logged-in user's active direct reports with the date of the latest feedback each
     * received, leaving out SHARED_WITH_NONE feedback. The feedback join is LEFT, so reports
     * without feedback are still listed.
     */
    @Override
    public Page<FeedbackDirectReportsVo> getfeedbackDirectReportsUser(Long companyId, UserVo loggedInUser, PageRequest pageable) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        List<FeedbackDirectReportsVo> directReports = new ArrayList<FeedbackDirectReportsVo>();

        return executor.execute(connection -> {
            int total = 0;

            try {
                List<Object> params = new ArrayList<Object>();

                String countConstatant = "MAX_DATE_CONSTANT";

                StringBuilder selectClause = new StringBuilder();
                selectClause.append("u.").append("id".toUpperCase());
                selectClause.append(", u.").append("key".toUpperCase());
                selectClause.append(", u.").append("display_name".toUpperCase()).append(",");
                selectClause.append(countConstatant);

                JdbcQuery feedbackDirectReportQuery = new JdbcQuery(connection, ao, selectClause.toString(), false);

                StringBuilder maxDateClause = new StringBuilder();
                maxDateClause.append(" MAX(").append("f.").append(feedbackDirectReportQuery.processId("created".toUpperCase()))
                        .append(") AS myLastFeedback");

                StringBuilder countClause = new StringBuilder();
                countClause.append(" COUNT(").append("distinct ").append("u.").append(feedbackDirectReportQuery.processId("id".toUpperCase()))
                        .append(") AS drCount");

                StringBuilder whereClause = new StringBuilder();

                // Direct reports are users whose MANAGER_ID is the logged-in user's id; only
                // active ones are kept.
                whereClause.append("u.").append("manager_id".toUpperCase())
                        .append(" = ?")
                        .append(" AND ");
                params.add(loggedInUser.getId());

                whereClause.append("u.").append("status".toUpperCase())
                        .append(" = ?");
                params.add(User.ACTIVE);

                feedbackDirectReportQuery.from(UserEntity.class)
                        .alias(UserEntity.class, "u")
                        .alias(FeedbackEntity.class, "f");

                StringBuilder on = new StringBuilder();

                on.append("u.").append("id".toUpperCase());
                on.append(" = ");
                on.append("f.").append("receiver_id".toUpperCase());

                feedbackDirectReportQuery.join(FeedbackEntity.class, on.toString(), "LEFT");

                feedbackDirectReportQuery.where(whereClause.toString(), params.toArray());

                // The count SQL is rendered before grouping, so the LEFT join can give one row per
                // feedback; replacing COUNT(*) with COUNT(distinct u.ID) counts each report once.
                String countSql = feedbackDirectReportQuery.getSql(UserEntity.class, true);
                countSql = countSql.replace("COUNT(*)", countClause.toString());

                // Grouping by id, display name and key keeps every selected user column valid in
                // the grouped query, with MAX(f.CREATED) as the only aggregate.
                feedbackDirectReportQuery.group("u." + "id".toUpperCase() + ",u." + "display_name".toUpperCase() + ",u." + "key".toUpperCase());

                StringBuilder orderClause = buildOrderClause(pageable);

                feedbackDirectReportQuery.order(orderClause.toString());

                feedbackDirectReportQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = feedbackDirectReportQuery.getSql(UserEntity.class);
                // The placeholder select field becomes MAX(f.CREATED), the latest feedback date
                // per report after grouping.
                sql = sql.replace("u." + feedbackDirectReportQuery.processId(countConstatant), maxDateClause.toString());

                StringBuilder userJoinOn = new StringBuilder();

                userJoinOn.append("u.").append(feedbackDirectReportQuery.processId("id".toUpperCase()))
                        .append(" = ").append("f.")
                        .append(feedbackDirectReportQuery.processId("receiver_id".toUpperCase()));

                String userJoinCheck = userJoinOn.toString();

                // The visibility test goes into the join condition rather than the WHERE, so a
                // report whose only feedback is SHARED_WITH_NONE keeps a row with no latest date;
                // SHARED_WITH_NONE is written as a literal, so the parameter list is unchanged.
                userJoinOn.append(" AND f.").append(feedbackDirectReportQuery.processId("shared_with".toUpperCase()))
                        .append(" != ").append(Feedback.SHARED_WITH_NONE);

                sql = CommonUtils.replaceIfExists(sql, userJoinCheck, userJoinOn.toString());
                countSql = CommonUtils.replaceIfExists(countSql, userJoinCheck, userJoinOn.toString());

                String dbProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

                if (dbProductName.startsWith("microsoft")) {
                    String updatedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
                    sql = sql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
                    countSql = countSql.replace("u." + "key".toUpperCase(), updatedKeyColumn);
                }

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    feedbackDirectReportQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                            feedbackDirectReportQuery.setParameters(stmt);
                            feedbackDirectReportQuery.setQueryStatementProperties(stmt);

                            try (ResultSet rs = stmt.executeQuery();) {

                                feedbackDirectReportQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    long id = rs.getInt(1);
                                    String key = rs.getString(2);
                                    String displayName = rs.getString(3);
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
            return new PageImpl<FeedbackDirectReportsVo>(directReports, pageable, total);

        });
    }

    /**
     * Turns the page request's sort into ORDER BY text, defaulting to display name ascending when
     * unsorted. Only the displayName property maps to a column; other properties add no column
     * text.
     */
    private StringBuilder buildOrderClause(PageRequest pageable) {

        Sort sort = pageable.getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by(Sort.Direction.ASC, new String[]{"displayName"});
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
