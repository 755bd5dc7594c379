/*
 * Reads and writes feedback requests stored in Active Objects tables. Single-row lookups,
 * creation, deletion and counts go through the ActiveObjects API, while the filtered listings
 * build JDBC SQL by hand through JdbcQuery. findAll and getFeedbackTodos turn the filter into a
 * WHERE clause the same way, run a count query first, run the page query only when rows exist, and
 * then call setFeedbackRequestRelatedEntity, which loads the feedback-for and reviewer users in
 * one extra query through getUsers. getRequestCreatedTopUsers groups request creators and patches
 * the generated SQL text for aggregates and vendor syntax. Each JDBC path runs inside a read-only
 * SAL transactional executor and logs query failures instead of throwing them.
 */
package com.lantetia.apps.server.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.feedback.FeedbackRequestDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.server.converter.FeedbackRequestConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackRequestBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FeedbackUserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring-managed implementation of FeedbackRequestDao; it holds no per-call state, only the
 * injected services below and a logger.
 */
@Component
public class FeedbackRequestDaoImpl implements FeedbackRequestDao<FeedbackRequest> {

    /**
     * Receives the errors that the JDBC query methods catch; those methods then return partial or
     * empty results.
     */
    private Logger logger = LoggerFactory.getLogger(FeedbackRequestDaoImpl.class);

    /**
     * Active Objects handle, used for direct entity operations and passed into every JdbcQuery it
     * builds.
     */
    private final ActiveObjects ao;

    /**
     * Supplies the current user when audit information is attached on create.
     */
    private final AuthenticationContext authContext;

    /**
     * Creates the transactional executors whose callbacks hand a JDBC Connection to the raw-SQL
     * queries.
     */
    private final TransactionalExecutorFactory executorFactory;

    @Inject
    public FeedbackRequestDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
                                  @ComponentImport TransactionalExecutorFactory executorFactory) {
        // Only ao is null-checked here; authContext and executorFactory are stored as given.
        this.ao = Preconditions.checkNotNull(ao);
        authContext = authenticationContext;
        this.executorFactory = executorFactory;
    }

    @Override
    public Optional<FeedbackRequest> findById(Long companyId, Long id, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        // Matches on the upper-cased ID column; only the first returned row is converted.
        Query query = Query.select().where("id".toUpperCase() + " = ? ", id);
        FeedbackRequestEntity entities[] = ao.find(FeedbackRequestEntity.class, query);
        FeedbackRequest feedbackRequest = null;
        if (entities.length > 0) {
            FeedbackRequestEntity entity = entities[0];
            feedbackRequest = FeedbackRequestConverter.feedbackRequestEntityToVo(entity, feedbackRequestConverterConfig);
        }
        // An empty Optional means no row had that id.
        return Optional.ofNullable(feedbackRequest);
    }

    @Override
    public FeedbackRequest createFeedbackRequest(Long companyId, FeedbackRequestVo feedbackRequestVo, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        // The resource type is saved only when a non-blank resource id is present, so requests
        // without a resource get a NULL type, which the INDEPENDENT filter matches later.
        // Feedback-for and reviewer are stored as user ids, so both must be non-null on the VO or
        // getId throws.
        FeedbackRequestEntity entity = ao.create(FeedbackRequestEntity.class,
                new DBParam("message".toUpperCase(), feedbackRequestVo.getMessage()),
                new DBParam("resource_id".toUpperCase(), feedbackRequestVo.getResourceId()),
                new DBParam("resource_type".toUpperCase(), (
                    StringUtils.isNotBlank(feedbackRequestVo.getResourceId()) ?
                        feedbackRequestVo.getResourceType() : null)),
                new DBParam("feedback_for_id".toUpperCase(), feedbackRequestVo.getFeedbackFor().getId()),
                new DBParam("reviewer_id".toUpperCase(), feedbackRequestVo.getReviewer().getId()),
                new DBParam("trigger_source".toUpperCase(), feedbackRequestVo.getTriggerSourceType())
                );
        // Audit data from the authentication context is attached after the row is created and
        // before it is converted to the returned VO.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return FeedbackRequestConverter.feedbackRequestEntityToVo(entity, feedbackRequestConverterConfig);
    }

    @Override
    public void delete(Long companyId, Long id) {
        // Looks the row up by primary key and hands it to Active Objects for deletion.
        FeedbackRequestEntity entity = ao.get(FeedbackRequestEntity.class, id);
        ao.delete(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Page<FeedbackRequest> findAll(Long companyId, Pageable pageable, FeedbackFilter filter) {
        // Read-only executor that does not require a new transaction; the lambda receives its
        // Connection and its return value becomes the method result.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<FeedbackRequest> feedbackRequestList = new ArrayList<>();
            // Stays 0 if the count query fails or returns no row, which yields an empty page.
            int total = 0;
            try {
                // The column list comes from FeedbackRequestBuilder, so the selected columns match
                // what FeedbackRequestBuilder.build reads back.
                String fieldsStr = StringUtils.join(FeedbackRequestBuilder.getFields(), ",");
                JdbcQuery feedbackRequestQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                feedbackRequestQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, "R");
                // Requests store their creator as a user key, so users are joined on KEY; the LEFT
                // join keeps requests whose creator has no user row, though a creator-id filter
                // then drops them because U.ID is null.
                StringBuilder on = new StringBuilder();
                on.append("R.").append("created_by".toUpperCase());
                on.append(" = ");
                on.append("U.").append("key".toUpperCase());
                feedbackRequestQuery.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Tracks whether an AND is needed before the next condition; each optional block
                // below clears it after appending.
                boolean isFirstClause = true;
                // One ? per creator id: ids [3, 8] give U.ID IN (?,?), with 3 and 8 appended to
                // params in the same order.
                if (!CollectionUtils.isEmpty(filter.getCreatorsIds())) {
                    whereClause.append("U.").append("id".toUpperCase())
                        .append(" IN ").append("(")
                        .append(String.join(",", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?"))))
                        .append(")");
                    params.addAll(filter.getCreatorsIds());
                    isFirstClause = false;
                }
                // Receivers are matched on the request's REVIEWER_ID, which holds a user id rather
                // than a key.
                if (!CollectionUtils.isEmpty(filter.getReceiversIds())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("reviewer_id".toUpperCase())
                    .append(" IN ").append("(")
                    .append(String.join(",", Iterables.transform(filter.getReceiversIds(), Functions.constant("?"))))
                    .append(")");
                    params.addAll(filter.getReceiversIds());
                    isFirstClause = false;
                }

                // Date bounds apply to the request's CREATED column: two dates give a BETWEEN, a
                // single date gives an open-ended >= or <=, each converted through
                // DateFormatter.getFromDate or getToDate.
                if (filter.getStartDate() != null && filter.getEndDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" BETWEEN ? AND ?");
                    params.add(DateFormatter.getFromDate(filter.getStartDate()));
                    params.add(DateFormatter.getToDate(filter.getEndDate()));
                    isFirstClause = false;
                } else if (filter.getStartDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" >= ?");
                    params.add(DateFormatter.getFromDate(filter.getStartDate()));
                    isFirstClause = false;
                } else if (filter.getEndDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" <= ?");
                    params.add(DateFormatter.getToDate(filter.getEndDate()));
                    isFirstClause = false;
                }
                if (StringUtils.isNotBlank(filter.getResourceType() )) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    // INDEPENDENT has no stored type of its own: it matches rows whose type is
                    // NULL, as createFeedbackRequest writes when no resource id is given, or
                    // equals the bound empty string; any other type is matched exactly.
                    if (ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
                        whereClause.append("(R.").append("resource_type".toUpperCase())
                            .append(" = ? OR ")
                            .append("R.").append("resource_type".toUpperCase())
                            .append(" IS NULL)");
                        params.add("");
                    } else {
                        whereClause.append("R.").append("resource_type".toUpperCase())
                            .append(" = ?");
                        params.add(filter.getResourceType());
                    }
                    isFirstClause = false;
                }
                // Resource ids become an IN list with one ? each, bound in list order.
                if (!CollectionUtils.isEmpty(filter.getResourceIds())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    String resourceCommaList = String.join(",", Iterables.transform(filter.getResourceIds(), Functions.constant("?")));
                    whereClause.append("R.").append("resource_id".toUpperCase())
                        .append(" IN (").append(resourceCommaList).append(")");
                    params.addAll(filter.getResourceIds());
                    isFirstClause = false;
                }
                // Unless the admin flag is TRUE (a null flag counts as not admin), the list is
                // limited to requests the logged-in user created, compared by key, or must review,
                // compared by id; getLoggedInUser must then be non-null.
                if (!Boolean.TRUE.equals(filter.getIsAdminView())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("( ");
                    whereClause.append("R.").append("created_by".toUpperCase()).append(" = ?");
                    params.add(filter.getLoggedInUser().getKey());

                    whereClause.append(" OR ");
                    whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" = ?");
                    params.add(filter.getLoggedInUser().getId());
                    whereClause.append(")");
                }


                //Order
                Sort sort = Sort.by(Sort.Direction.DESC, "id");
                // The sort is fixed to id descending and only the id property maps to SQL, so the
                // clause is always R.ID DESC; the Pageable's own sort is not consulted.
                StringBuilder orderClause = new StringBuilder();
                for (Iterator<Sort.Order> iterator = sort.iterator(); iterator.hasNext(); ) {
                    Sort.Order order = (Sort.Order) iterator.next();
                    String by = order.getProperty();
                    Sort.Direction dir = order.getDirection();
                    if ("id".equals(by)) {
                        orderClause.append("R.ID ").append(dir.name());
                    }
                }

                // Parameters are passed in the order their ? marks were appended above; the WHERE
                // string is empty when no condition applies.
                feedbackRequestQuery.where(whereClause.toString(), params.toArray());
                // Spring's long offset is narrowed to int for JdbcQuery; page index 2 with size 20
                // gives offset 40.
                int offset = (int) pageable.getOffset();
                feedbackRequestQuery.limit(pageable.getPageSize()).offset(offset);
                // The count SQL is generated before order() is set, so it carries no ORDER BY;
                // both statements reuse the same WHERE clause and parameters.
                String countSql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class, true);
                feedbackRequestQuery.order(orderClause.toString());
                String sql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class);
                try (
                        PreparedStatement stmtCount = connection.prepareStatement(
                                countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ) {
                    feedbackRequestQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // The COUNT value is read from the first column; a missing row counts as
                        // 0.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // Page rows are fetched only when something matched and the caller wants more
                    // than the count.
                    if (total > 0 && !filter.isCountRequest()) {
                        try (
                                PreparedStatement stmt = connection.prepareStatement(
                                        sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        ) {
                            feedbackRequestQuery.setParameters(stmt);
                            // JdbcQuery applies its own statement settings before execution and
                            // its result-set settings before reading.
                            feedbackRequestQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                feedbackRequestQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    // Each built request carries users that
                                    // setFeedbackRequestRelatedEntity later replaces, matching by
                                    // id.
                                    FeedbackRequest feedbackRequest = FeedbackRequestBuilder.build(rs);
                                    feedbackRequestList.add(feedbackRequest);
                                }
                            }
                        }
                    }
                }
                // Count-only calls skip the user lookup, since their list is empty.
                if (!filter.isCountRequest()) {
                    setFeedbackRequestRelatedEntity(connection, feedbackRequestList);
                }

            } catch (Exception e) {
                // Any failure, SQL errors included, is logged, and the method still returns a page
                // built from what was gathered so far.
                logger.error("Exception in findAll", e);
            }
            // The total comes from the count query, so it can exceed the number of rows on this
            // page.
            return new PageImpl<>(feedbackRequestList, pageable, total);
        });
    }

    /**
     * Replaces the feedback-for and reviewer users on each request with fuller user objects loaded
     * in one query. Ids from both roles are gathered, null ids are skipped, and a user present in
     * both roles simply appears twice in the IN list. Requests whose user id was not found keep
     * the objects they already had, and each request must have non-null feedback-for and reviewer
     * objects.
     */
    private void setFeedbackRequestRelatedEntity(Connection connection, List<FeedbackRequest> requests) {
        List<Long> userIds = requests.stream().map(FeedbackRequest::getFeedbackFor)
            .map(User::getId).filter(id -> id != null).collect(Collectors.toList());
        userIds.addAll(requests.stream().map(FeedbackRequest::getReviewer)
            .map(User::getId).filter(id -> id != null).collect(Collectors.toList()));

        // Keyed by user id, so each request resolves its users with a map lookup rather than a
        // scan.
        Map<Long, User> users = getUsers(connection, userIds);

        requests.forEach(request -> {
            if (users.containsKey(request.getFeedbackFor().getId())) {
                request.setFeedbackFor(users.get(request.getFeedbackFor().getId()));
            }

            if (users.containsKey(request.getReviewer().getId())) {
                request.setReviewer(users.get(request.getReviewer().getId()));
            }
        });
    }

    /**
     * Loads id, key, display name and status for the given user ids with one IN query and returns
     * them keyed by id. An empty list returns an immutable empty map at once, which also avoids
     * emitting an empty IN (). On failure the error is logged and the users read so far are
     * returned, possibly none.
     */
    private Map<Long, User> getUsers(Connection connection, List<Long> userIds) {
        if (userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, User> users = new HashMap<>();
        // This column order fixes the positional reads 1 to 4 in the loop below.
        List<String> uFields = new ArrayList<>();
        uFields.add("u." + "id".toUpperCase());
        uFields.add("u." + "key".toUpperCase());
        uFields.add("u." + "display_name".toUpperCase());
        uFields.add("u." + "status".toUpperCase());
        String uFieldsStr = StringUtils.join(uFields, ",");

        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        try {
            JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
            query.alias(UserEntity.class, "u");
            // Placeholders are joined with a comma and space: three ids give u.ID IN ( ?, ?, ? ).
            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
            whereClause.append("u." + "id".toUpperCase() + " IN ( " + idCommaList + " ) ");
            params.addAll(userIds);
            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(UserEntity.class);
            try (
                    PreparedStatement stmtUsers = connection.prepareStatement(querySql,
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ) {
                query.setParameters(stmtUsers);
                try (ResultSet rsUsers = stmtUsers.executeQuery()) {
                    while (rsUsers.next()) {
                        long userId = rsUsers.getLong(1);
                        String userKey = rsUsers.getString(2);
                        String dispName = rsUsers.getString(3);
                        // getInt returns 0 for a NULL status, so such users get status 0.
                        Integer userStatus = rsUsers.getInt(4);
                        // The key fills both the third and fourth constructor arguments; the two
                        // nulls stand for values this query does not select.
                        User user = new UserVo(userId, null, userKey, userKey, null, dispName);
                        user.setStatus(userStatus);
                        users.put(userId, user);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception in getUsers", e);
        }
        return users;
    }

    @Override
    public Long countRequests(Long companyId) {
        // Counts every feedback request row through Active Objects; the int result is widened to a
        // Long.
        return (long) ao.count(FeedbackRequestEntity.class);
    }

    @Override
    public List<FeedbackRequest> findByIds(Long companyId, List<Long> ids, FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
        List<FeedbackRequest> lst = new ArrayList<>();
        // A null or empty id list yields an empty list without running a query.
        if (ids != null && !ids.isEmpty()) {
            // remove null id.
            ids.remove(null);
            // One ? per id joined with a comma and space: [5, 9] gives ID IN (?, ?).
            String placeholderCommaList = !ids.isEmpty()? Joiner.on(", ").join(Iterables.transform(ids, Functions.constant("?"))) : null;
            List<Object> paramArray = new ArrayList<>();
            paramArray.addAll(ids);
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("id".toUpperCase())
                .append(" IN (")
                .append(placeholderCommaList)
                .append(")");
            // There is no ORDER BY, so the result order is not tied to the input order, and ids
            // with no row are simply absent.
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            FeedbackRequestEntity[] entities = ao.find(FeedbackRequestEntity.class, q);
            for (FeedbackRequestEntity fbRequestEntity : entities) {
                FeedbackRequest fbr = FeedbackRequestConverter.feedbackRequestEntityToVo(fbRequestEntity, feedbackRequestConverterConfig);
                lst.add(fbr);
            }
        }
        return lst;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TodoSearchResults getFeedbackTodos(Long companyId, Pageable pageable, FeedbackFilter filter, int offset, TodoSearchResults results) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<FeedbackRequest> feedbackRequestList = new ArrayList<>();
            List<TodoItem> todoList = new ArrayList<>();
            int total = 0;
            // Room left in the ten-item budget: with 4 to-dos already present, limit is 6. It
            // feeds only the show-more decision; the SQL page size still comes from pageable.
            int limit = 10 - results.getTodos().size();
            try {
                String fieldsStr = StringUtils.join(FeedbackRequestBuilder.getFields(), ",");
                JdbcQuery feedbackRequestQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                feedbackRequestQuery.from(FeedbackRequestEntity.class).alias(FeedbackRequestEntity.class, "R");
                StringBuilder on = new StringBuilder();
                on.append("R.").append("created_by".toUpperCase());
                on.append(" = ");
                on.append("U.").append("key".toUpperCase());
                feedbackRequestQuery.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");

                on = new StringBuilder();
                on.append("R.").append("id".toUpperCase());
                on.append(" = ");
                on.append("F.").append("feedback_request_id".toUpperCase());
                // A LEFT join to feedback rows on the request id, paired with the
                // F.FEEDBACK_REQUEST_ID IS NULL condition below, keeps only requests that have no
                // feedback yet.
                feedbackRequestQuery.join(FeedbackEntity.class, on.toString(), "LEFT").alias(FeedbackEntity.class, "F");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                boolean isFirstClause = true;
                if (!CollectionUtils.isEmpty(filter.getCreatorsIds())) {
                    whereClause.append("U.").append("id".toUpperCase())
                        .append(" IN ").append("(")
                        .append(String.join(",", Iterables.transform(filter.getCreatorsIds(), Functions.constant("?"))))
                        .append(")");
                    params.addAll(filter.getCreatorsIds());
                    isFirstClause = false;
                }
                if (!CollectionUtils.isEmpty(filter.getReceiversIds())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("reviewer_id".toUpperCase())
                        .append(" IN ").append("(")
                        .append(String.join(",", Iterables.transform(filter.getReceiversIds(), Functions.constant("?"))))
                        .append(")");
                    params.addAll(filter.getReceiversIds());
                    isFirstClause = false;
                }

                if (filter.getStartDate() != null && filter.getEndDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" BETWEEN ? AND ?");
                    params.add(DateFormatter.getFromDate(filter.getStartDate()));
                    params.add(DateFormatter.getToDate(filter.getEndDate()));
                    isFirstClause = false;
                } else if (filter.getStartDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" >= ?");
                    params.add(DateFormatter.getFromDate(filter.getStartDate()));
                    isFirstClause = false;
                } else if (filter.getEndDate() != null) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("R.").append("created".toUpperCase()).append(" <= ?");
                    params.add(DateFormatter.getToDate(filter.getEndDate()));
                    isFirstClause = false;
                }
                if (StringUtils.isNotBlank(filter.getResourceType() )) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    if (ResourceTypes.INDEPENDENT.name().equals(filter.getResourceType())) {
                        whereClause.append("(R.").append("resource_type".toUpperCase())
                            .append(" = ? OR ")
                            .append("R.").append("resource_type".toUpperCase())
                            .append(" IS NULL)");
                        params.add("");
                    } else {
                        whereClause.append("R.").append("resource_type".toUpperCase())
                            .append(" = ?");
                        params.add(filter.getResourceType());
                    }
                    isFirstClause = false;
                }
                if (!CollectionUtils.isEmpty(filter.getResourceIds())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    String resourceCommaList = String.join(",", Iterables.transform(filter.getResourceIds(), Functions.constant("?")));
                    whereClause.append("R.").append("resource_id".toUpperCase())
                        .append(" IN (").append(resourceCommaList).append(")");
                    params.addAll(filter.getResourceIds());
                    isFirstClause = false;
                }
                // Non-admins see only requests they must review; unlike findAll, requests they
                // created are not included.
                if (!Boolean.TRUE.equals(filter.getIsAdminView())) {
                    if (!isFirstClause) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("( ");
                    whereClause.append("R.").append("reviewer_id".toUpperCase()).append(" = ?");
                    params.add(filter.getLoggedInUser().getId());
                    whereClause.append(")");

                }
                // The excluded-items sub-query SQL replaces this placeholder once the main SQL is built
                String todoSubQueryPlaceHolder = "$TODO_SUBQUERY_PLACEHOLDER$";
                String todoSubQuerySql = "";
                // This is the last condition that carries ? marks, so the sub-query's two
                // parameters, appended at the end of params, line up with its placeholders after
                // substitution; the leading AND depends on the buffer length rather than
                // isFirstClause.
                whereClause.append(whereClause.length() > 0 ? " AND " : "").append("R." + "id".toUpperCase() + " NOT IN ( ");
                whereClause.append(todoSubQueryPlaceHolder)
                .append(" ) ");
                // Has no parameter, so it leaves the parameter order intact.
                whereClause.append(" AND F." + "feedback_request_id".toUpperCase() + " IS NULL ");
                // The sub-query selects excluded entity ids of type FEEDBACK for the logged-in
                // user from the to-do exclusion table, aliased tei.
                String field = "ENTITY_ID";
                try {
                    List<Object> subParams = new ArrayList<>();
                    JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);
                    subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
                    StringBuilder qStr = new StringBuilder();
                    qStr.append("tei.").append("TYPE").append(" = ?");
                    subParams.add(SearchEntityEnum.FEEDBACK.getType());
                    qStr.append(" AND tei.").append("USER_ID").append(" = ?");
                    subParams.add(filter.getLoggedInUser().getId());
                    subQuery.where(qStr.toString(), subParams.toArray());
                    // Only the SQL text is taken from the sub-query; its values are added again to
                    // the main list because only feedbackRequestQuery binds the statements.
                    todoSubQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);
                    // Same values and order as subParams: type first, then user id.
                    params.add(SearchEntityEnum.FEEDBACK.getType());
                    params.add(filter.getLoggedInUser().getId());
                } catch (Exception e) {
                    logger.error("Error in buildQuery", e);
                }
                //Order
                Sort sort = Sort.by(Sort.Direction.DESC, "id");
                StringBuilder orderClause = new StringBuilder();
                for (Iterator<Sort.Order> iterator = sort.iterator(); iterator.hasNext(); ) {
                    Sort.Order order = (Sort.Order) iterator.next();
                    String by = order.getProperty();
                    Sort.Direction dir = order.getDirection();
                    if ("id".equals(by)) {
                        orderClause.append("R.ID ").append(dir.name());
                    }

                }

                // Uses the caller-supplied offset, not pageable.getOffset().
                feedbackRequestQuery.where(whereClause.toString(), params.toArray());
                feedbackRequestQuery.limit(pageable.getPageSize()).offset(offset);
                String countSql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class, true);
                feedbackRequestQuery.order(orderClause.toString());
                String sql = feedbackRequestQuery.getSql(FeedbackRequestEntity.class);
                // The substitution is done on the final SQL text after JdbcQuery has rendered the
                // WHERE clause, and the count SQL gets the same replacement so both statements
                // bind the same parameter list.
                if (sql.indexOf(todoSubQueryPlaceHolder) != -1) {
                    sql = sql.replace(todoSubQueryPlaceHolder, todoSubQuerySql);
                    countSql = countSql.replace(todoSubQueryPlaceHolder, todoSubQuerySql);
                }
                try (
                        PreparedStatement stmtCount = connection.prepareStatement(
                                countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ) {
                    feedbackRequestQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0 && !filter.isCountRequest()) {
                        try (
                                PreparedStatement stmt = connection.prepareStatement(
                                        sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        ) {
                            feedbackRequestQuery.setParameters(stmt);
                            feedbackRequestQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                feedbackRequestQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    FeedbackRequest feedbackRequest = FeedbackRequestBuilder.build(rs);
                                    feedbackRequestList.add(feedbackRequest);
                                }
                            }
                        }
                    }
                }

                // Runs for count requests as well; with an empty list getUsers returns at once
                // without a query.
                setFeedbackRequestRelatedEntity(connection, feedbackRequestList);

            } catch (Exception e) {
                logger.error("Exception in findAll", e);
            }
            // Each request becomes a to-do tagged with the FEEDBACK type.
            for (int i = 0; i < feedbackRequestList.size(); i ++) {
                FeedbackRequest request = feedbackRequestList.get(i);
                TodoItem<FeedbackRequest> item = new TodoItem<>(SearchEntityEnum.FEEDBACK.getType(), request);
                todoList.add(item);
            }
            // Show more is false when this call returned fewer to-dos than the remaining budget;
            // otherwise it is whether the total exceeds that budget. With limit 6, 6 returned and
            // total 9 it is true; with 4 returned it is false.
            boolean showMore = (limit > todoList.size()) ? false : (total > limit);
            results.setShowMore(showMore);
            // Start index for the next call: offset 20 plus 6 returned gives 26.
            results.setStartIndex(offset + todoList.size());
            // Appended to the caller's list, so earlier to-dos stay in front.
            results.getTodos().addAll(todoList);

            return results;
        });
    }

    /**
     * Builds a page of active users who created feedback requests within the date range, grouped
     * on all but the last FB_USER_FIELDS column and counting their requests. JdbcQuery renders
     * plain column SQL, which is then rewritten as text to insert COUNT aggregates and fit vendor
     * syntax. The total is the number of such groups.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Page<FeedbackUserVo> getRequestCreatedTopUsers(Long companyId, Date start, Date end, Pageable req) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute (connection -> {
            List<FeedbackUserVo> requesters = new ArrayList<>();
            long total = 0L;
            try {
                String fields = String.join(", ", FeedbackUserBuilder.FB_USER_FIELDS);
                JdbcQuery reqQuery = new JdbcQuery(connection, ao, fields, false);
                reqQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                StringBuilder onStr = new StringBuilder();
                onStr.append("u.").append("key".toUpperCase());
                onStr.append(" = ");
                onStr.append("f.").append("created_by".toUpperCase());
                // Requests are joined to users on the creator key; designations are LEFT joined so
                // users without one are kept.
                reqQuery.join(FeedbackRequestEntity.class, onStr.toString()).alias(FeedbackRequestEntity.class, "f");
                onStr = new StringBuilder();
                onStr.append("u.").append("designation_id".toUpperCase());
                onStr.append(" = ");
                onStr.append("d.").append("id".toUpperCase());
                reqQuery.join(DesignationEntity.class, onStr.toString(), "LEFT").alias(DesignationEntity.class, "d");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Only users with status User.ACTIVE and requests created between the converted
                // start and end bounds are counted.
                whereClause.append("u.").append("status".toUpperCase()).append(" = ? ");
                params.add(User.ACTIVE);
                whereClause.append(" AND ");
                whereClause.append("f.").append("created".toUpperCase()).append(" BETWEEN ? AND ? ");
                params.add(DateFormatter.getFromDate(start));
                params.add(DateFormatter.getToDate(end));
                // The last FB_USER_FIELDS entry is left out of GROUP BY; the list is copied first
                // so the shared constant is not changed.
                List<String> grpByFields = new ArrayList<>(FeedbackUserBuilder.FB_USER_FIELDS);
                // remove the last field from the group by fields list
                grpByFields.remove(FeedbackUserBuilder.FB_USER_FIELDS.size() - 1);
                // REQUEST_COUNT is a name in the SQL text that is later replaced with COUNT(f.ID),
                // so HAVING REQUEST_COUNT > 0 becomes HAVING COUNT over the request id > 0.
                String reqCount = "REQUEST_COUNT";
                reqQuery.where(whereClause.toString(), params.toArray())
                        .group(String.join(", ", grpByFields))
                        .having(reqCount + " > 0");

                // The count SQL is captured before ORDER BY and paging are added, so it covers
                // every group; below it is wrapped in SELECT COUNT(*) to count groups rather than
                // rows.
                String countSql = reqQuery.getSql(UserEntity.class);
                reqQuery.order("FB_COUNT DESC");
                reqQuery.offset((int)req.getOffset()).limit(req.getPageSize());
                String sql = reqQuery.getSql(UserEntity.class);
                // COUNT over the request id in the form JdbcQuery.processId renders it.
                String countField = new StringBuilder(" COUNT(")
                        .append("f.")
                        .append(reqQuery.processId("id".toUpperCase()))
                        .append(")").toString();
                // Order matters: f.ID is wrapped first and REQUEST_COUNT is replaced second; done
                // the other way, the f.ID inside the newly inserted COUNT would be wrapped again
                // into COUNT(COUNT(...)).
                sql = sql.replace("f." + reqQuery.processId("id".toUpperCase()), countField);
                countSql = countSql.replace("f." + reqQuery.processId("id".toUpperCase()), countField);
                sql = sql.replace(reqQuery.processId(reqCount), countField);
                countSql = countSql.replace(reqQuery.processId(reqCount), countField);

                // The lower-cased product name decides the vendor adjustments below.
                String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                // The derived table gets the alias t, except when the product name is oracle,
                // since Oracle does not accept AS before a table alias.
                countSql = new StringBuilder("SELECT COUNT(*) FROM (")
                        .append(countSql).append(")")
                        .append("oracle".equalsIgnoreCase(databaseProductName) ? "" : " as t").toString();
                // SQL Server product names start with Microsoft; there KEY is a reserved word, so
                // the user key column is double-quoted in both statements.
                if (databaseProductName.startsWith("microsoft")) {
                    String changedKeyColumn = "u.\"" + "key".toUpperCase() + "\"";
                    sql = sql.replace("u." + "key".toUpperCase(), changedKeyColumn);
                    countSql = countSql.replace("u." + "key".toUpperCase(), changedKeyColumn);
                }

                try (
                        PreparedStatement stmtCnt = connection.prepareStatement(
                                countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ) {
                    reqQuery.setParameters(stmtCnt);
                    try (ResultSet rsCount = stmtCnt.executeQuery()) {
                        // Number of user groups, or 0 when the count row is missing.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0) {
                        try (
                                PreparedStatement statement = connection.prepareStatement(
                                        sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        ) {
                            reqQuery.setParameters(statement);
                            reqQuery.setQueryStatementProperties(statement);
                            try (ResultSet rs = statement.executeQuery()) {
                                reqQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    // FeedbackUserBuilder turns each row into one user with its
                                    // count.
                                    FeedbackUserVo user = FeedbackUserBuilder.buildFbUser(rs);
                                    requesters.add(user);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Failures are logged, and a page of whatever was read so far is returned.
                logger.error("Error in getRequestCreatedTopUsers", e);
            }

            // The total is the group count from the wrapped count query, not the size of this
            // page.
            return new PageImpl<>(requesters, req, total);
        });
    }

}
