/*
 * Reads and writes distribution-user rows through ActiveObjects, and builds the larger listing and
 * access queries as raw SQL run on a JDBC connection from a transactional executor. The SQL
 * methods grow a where clause and a parameter list side by side, render the SQL through JdbcQuery,
 * and then replace $...$ marker strings with prebuilt subquery text before preparing the
 * statement. Because a subquery goes in as plain text, its parameters must be added to the outer
 * list at the point where its marker is written. Paged methods run a count query first and read
 * the page only when that count is positive. Saving goes through saveOrUpdateDistributionUser,
 * which both createUpdateDistributionUsers and addNewDistributionUser call.
 */
package com.lantetia.apps.server.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.converter.DistributionConverter;
import com.lantetia.apps.server.converter.DistributionUserConverter;
import com.lantetia.apps.server.converter.DistributionUserObjectivesConverter;
import com.lantetia.apps.server.converter.FormConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.AllFormsBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.DistributionUserBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FormBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserCommentEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserObjectivesEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseShareEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntryEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component. The ActiveObjects handle serves the simple entity reads and writes, while the
 * executor factory supplies the connections used for the hand-built SQL.
 */
@Component
public class DistributionUserDaoImpl implements DistributionUserDao<DistributionUser> {

    /**
     * The JDBC-based methods log their exceptions here and swallow them, then return whatever they
     * had gathered up to the failure.
     */
    private Logger logger = LoggerFactory.getLogger(DistributionUserDaoImpl.class);

    /**
     * Required: the constructor rejects null through checkNotNull. The other two dependencies are
     * stored as given.
     */
    private final ActiveObjects ao;
    /**
     * Handed to AOUtils to stamp audit info after entities are saved.
     */
    private final AuthenticationContext authContext;

    /**
     * Each JDBC method calls createExecutor(true, false), which asks for a read-only executor that
     * does not need a new transaction, and runs its SQL inside the callback's connection.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    /**
     * Marker for the shared-response subquery. It is written into a where clause as text and later
     * replaced with the SQL built for it.
     */
    private static final String RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER = "$RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER$";
    /**
     * Marks the EXISTS subquery that matches a manager-type responder row in the same
     * distribution, for the same team member, reviewed by the current user.
     */
    private static final String REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER = "$REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER$";
    /**
     * Marks the EXISTS nested inside the profile-page manager subquery. Only
     * buildResponderTypeSubQueryForUserProfile fills it.
     */
    private static final String REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER = "$REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER$";
    /**
     * Marks the NOT IN list of distribution-user ids that the my-forms conditions match. Only
     * otherFormsQuery fills it.
     */
    private static final String DIST_USERS_SUBQUERY_PLACEHOLDER = "$DIST_USERS_SUBQUERY_PLACEHOLDER$";
    /**
     * Marks the to-do exclusion list. It is filled only in getMyFormsDistUsers, and only on a
     * to-do page when that subquery was built.
     */
    private static final String TODO_SUBQUERY_PLACEHOLDER = "$TODO_SUBQUERY_PLACEHOLDER$";
    /**
     * Marks the confidential-review subquery in findAll. It is replaced there directly, not
     * through replaceDistUserSubQueries.
     */
    private static final String CONFIDENTIAL_REVIEW_PLACEHOLDER = "$CONFIDENTIAL_REVIEW_PLACEHOLDER$";

    /**
     * A null ao fails at once with a NullPointerException. authContext and the executor factory
     * are accepted without any check.
     */
    @Inject
    public DistributionUserDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext,
            @ComponentImport final TransactionalExecutorFactory transactionalExecutorFactory) {
        this.ao = Preconditions.checkNotNull(ao);
        authContext = authenticationContext;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    /**
     * Returns one page of distribution users, newest id first. The filter can narrow by reviewer,
     * team member, assignee, status and distribution id, and the query always excludes rows
     * matched by the confidential-review subquery for the logged-in user. The count query and the
     * page query share one where clause and one parameter list. Related data is attached after the
     * transaction callback returns. Any exception inside the callback is logged, and the page
     * keeps the rows and total reached before the failure.
     */
    @SuppressWarnings("serial")
    @Override
    public Page<DistributionUser> findAll(Long companyId, Pageable pageable, DistributionUserFilter filter, DistributionUserConverterConfig distUserConverterConfig)
            throws ParseException {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        // The callback catches everything itself, so execute returns a page even when the SQL
        // fails.
        Page<DistributionUser> results = executor.execute((Connection connection) -> {
            // The selected columns come from DistributionUserBuilder, which also reads each row
            // back in readDistributions.
            String fieldsStr = StringUtils.join(DistributionUserBuilder.FIELDS, ",");
            List<DistributionUser> distUserVos = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery distUsersQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                distUsersQuery.from(DistributionUserEntity.class);

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // user filters
                List<Long> reviewerIds = (filter.getReviewers() == null) ? new ArrayList<>()
                        : CommonUtils.transform(filter.getReviewers(), Long::parseLong);
                List<Long> teamMemberIds = (filter.getTeamMembers() == null) ? new ArrayList<>()
                        : CommonUtils.transform(filter.getTeamMembers(), Long::parseLong);
                List<Long> assignToIds = (filter.getAssignTo() == null) ? new ArrayList<>()
                        : CommonUtils.transform(filter.getAssignTo(), Long::parseLong);

                // Each non-empty list adds COLUMN IN (...) joined by AND, so the filters
                // intersect. Example: reviewers [5, 7] and team members [9] give REVIEWER_ID IN (
                // ?, ?) AND USER_ID IN ( ?) with params 5, 7, 9.
                appendUserWhereClause(reviewerIds, params, whereClause, "reviewer_id");
                appendUserWhereClause(teamMemberIds, params, whereClause, "user_id");
                appendUserWhereClause(assignToIds, params, whereClause, "assigned_to_id");

                // Adds the status list and the distribution id, if present, after the user
                // filters. Params are appended in the same order as their ? marks.
                appendStatusAndIdClause(whereClause, params, filter);

                // Must run after every other filter. It appends the subquery's params to params,
                // and its marker is appended at the very end of the clause just below, so the
                // marks and the params stay in step. getLoggedIn must be non-null.
                String confResponseListSubsql = buildConfidentialResopnseList(connection, params, filter);
                // check the record id is not exists in the above sub-query
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // The NOT EXISTS is always added. Even with no filters at all, rows matched by the
                // confidential-review subquery are left out.
                whereClause.append("NOT EXISTS (").append(CONFIDENTIAL_REVIEW_PLACEHOLDER).append(")");

                StringBuilder orderClause = new StringBuilder();
                // Always orders by ID descending, whatever sort the pageable carries.
                orderClause.append("id".toUpperCase()).append(" ").append(Sort.Direction.DESC);

                distUsersQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is rendered before order, limit and offset are set, so it counts
                // all matching rows rather than one page.
                String countSql = distUsersQuery.getSql(DistributionUserEntity.class, true);

                distUsersQuery.order(orderClause.toString());
                // Example: page index 2 with size 20 gives limit 20 and offset 40.
                distUsersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = distUsersQuery.getSql(DistributionUserEntity.class);
                // The marker is replaced only after rendering, so the subquery text goes in
                // unchanged. Its params were already placed in the list at the matching position.
                sql = CommonUtils.replaceIfExists(sql, CONFIDENTIAL_REVIEW_PLACEHOLDER, confResponseListSubsql);
                countSql = CommonUtils.replaceIfExists(countSql, CONFIDENTIAL_REVIEW_PLACEHOLDER, confResponseListSubsql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    distUsersQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // A count query that returns no row counts as zero.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // When nothing matches, the page query is never run.
                    if (total > 0) {
                        readDistributions(connection, distUsersQuery, sql, distUserVos);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in findAll method", e);
            }
            return new PageImpl<>(distUserVos, pageable, total);
        });
        // Runs outside the executor on the finished page. It uses ActiveObjects to fill in the
        // related objects that the config selects.
        DistributionUserBuilder.setRelatedData(ao, results, distUserConverterConfig);
        return results;
    }

    /**
     * builds the sub query for confidential review response list
     * 
     * @param connection
     * @param params
     * @param filter
     * @return
     * @throws SQLException
     */
    private String buildConfidentialResopnseList(Connection connection, List<Object> params, DistributionUserFilter filter) throws SQLException {
        // Selects f.ID from form joined to form template and workflow. The result only feeds a NOT
        // EXISTS, so all that matters is whether any row exists.
        JdbcQuery subquery = new JdbcQuery(connection, ao, "f." + "id".toUpperCase(), false);
        subquery.from(FormEntity.class).alias(FormEntity.class, "f");
        subquery.join(FormTemplateEntity.class, "f." + "form_template_id".toUpperCase() + " = ft." + "id".toUpperCase());
        subquery.join(WorkflowEntity.class, "f." + "workflow_id".toUpperCase() + " = wf." + "id".toUpperCase());
        subquery.alias(FormTemplateEntity.class, "ft");
        subquery.alias(WorkflowEntity.class, "wf");
        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();

        // The unqualified USER_ID is bound to the logged-in user's id, which must be present on
        // the filter.
        whereClause.append("user_id".toUpperCase()).append(" = ?");
        subParams.add(filter.getLoggedIn().getId());

        whereClause.append(" AND ");
        // processId renders the FORM_ID column reference that f.ID is compared with, tying the
        // subquery to each outer distribution-user row.
        whereClause.append("f.").append("id".toUpperCase()).append(" = ").append(subquery.processId("form_id".toUpperCase()));

        whereClause.append(" AND ");
        // Only confidential-review templates qualify. Forms whose workflow name equals the
        // ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM key drop out of the subquery, so their rows stay in the
        // findAll result.
        whereClause.append("ft.").append("template_type".toUpperCase()).append(" = ?");
        subParams.add(FormTemplateType.CONFIDENTIAL_REVIEW.getId());

        whereClause.append(" AND ").append("wf.").append("name".toUpperCase()).append(" != ?");
        subParams.add(WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey());

        subquery.where(whereClause.toString(), subParams.toArray());
        String subSql = subquery.getSql(FormEntity.class, false);
        // Adds the three params to the caller's list in the order of the subquery's ? marks. The
        // caller must write the marker at the matching spot in its clause.
        params.addAll(subParams);
        return subSql;
    }

    /**
     * Runs the distribution user query and adds the built rows to the given list.
     */
    private void readDistributions(Connection connection, JdbcQuery distUsersQuery, String sql, List<DistributionUser> distUserVos) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {

            // Binds the where params that were captured by distUsersQuery.where. This is the same
            // binding the count statement used.
            distUsersQuery.setParameters(stmt);

            // Applies the query's statement properties before executing. The count statement in
            // findAll runs without this call.
            distUsersQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery()) {
                distUsersQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    // Each row becomes a DistributionUser without related data. findAll adds that
                    // data afterwards in one pass over the page.
                    DistributionUser distributionUserVo = DistributionUserBuilder.build(rs);
                    distUserVos.add(distributionUserVo);
                }
            }
        }
    }

    /**
     * Appends the status and distribution id filters to the where clause.
     */
    private void appendStatusAndIdClause(StringBuilder whereClause, List<Object> params, DistributionUserFilter filter) {
        // An empty or null status list adds nothing. Example: statuses [1, 3] add STATUS IN ( ?,
        // ?) with params 1 and 3, prefixed by AND when earlier filters exist.
        if (!CollectionUtils.isEmpty(filter.getStatusIds())) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("status".toUpperCase()).append(" IN ( ");
            String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");
            params.addAll(filter.getStatusIds());
        }
        // A distribution id of null or 0 means the rows are not narrowed to one distribution.
        if ((filter.getdId() != null) && (filter.getdId().intValue() != 0)) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("distribution_id".toUpperCase()).append(" = ? ");
            params.add(filter.getdId());
        }
    }

    /**
     * Appends a clause to filter based on user id fields.
     * 
     * @param ids
     *            ids to add to filter
     * @param params
     *            relevant params
     * @param whereClause
     *            stringBuilder with current where clause to append to
     * @param columnName
     *            column to apply filtering on
     */
    private void appendUserWhereClause(List<Long> ids, List<Object> params, StringBuilder whereClause, String columnName) {
        // A null or empty list adds no condition, so that column does not narrow the result.
        if (!CollectionUtils.isEmpty(ids)) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(columnName.toUpperCase()).append(" IN ( ");
            String csvPlaceHolder = String.join(", ", Iterables.transform(ids, Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");
            params.addAll(ids);
        }
    }

    /**
     * Lists the non-deleted users of one distribution and converts them with FormTransformUtils.
     * companyId plays no part in the query.
     */
    @Override
    @Deprecated
    public List<DistributionUser> findByDistributionId(Long companyId, Long distId) {
        Query q = getDistributionQuery(distId);
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return FormTransformUtils.toDistributionUserColl(list);
    }

    /**
     * Returns a query for all Distribution Users for a given distribution
     * 
     * @param distId
     * @return
     */
    private Query getDistributionQuery(Long distId) {
        return Query.select().where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ").append(" AND ").append("is_deleted".toUpperCase())
                .append(" = ? ").toString(), distId, Boolean.FALSE.booleanValue());
    }

    /**
     * uses the new converter design
     */
    @Override
    public List<DistributionUser> findByDistributionId(Long companyId, Long distId, DistributionUserConverterConfig distUserConverterConfig) {
        Query q = getDistributionQuery(distId);
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return DistributionUserConverter.toDistributionUserColl(list, distUserConverterConfig);
    }

    @Override
    public Long getUsersCountForDistribution(Long companyId, Long distId) {
        Query q = getDistributionQuery(distId);
        Integer count = ao.count(DistributionUserEntity.class, q);
        return count.longValue();
    }

    @Override
    public List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distributionVo, Distribution distribution) {
        // A new distribution (id null or 0) skips this deletion step. When the form is set, its
        // template must be non-null or this check throws.
        if (distributionVo.getId() != null && distributionVo.getId() > 0 && (distributionVo.getForm() != null)
                && distributionVo.getForm().getFormTemplate().getTemplateType().equals(FormTemplateType.REVIEW_360_DEGREE.getId())) {
            Query q = Query.select().where("distribution_id".toUpperCase() + " = ? ", distributionVo.getId());
            DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);

            for (DistributionUserEntity distributionUserEntity : entities) {
                ao.delete(distributionUserEntity);
            }
        }

        List<DistributionUserEntity> distUsers = new ArrayList<>();
        // getDistributionUsers must be non-null. Each entry is either reloaded by id or created.
        for (DistributionUser distributionUser : distributionVo.getDistributionUsers()) {
            saveOrUpdateDistributionUser(distributionUser, distribution, distributionVo, distUsers);
        }
        // Must run after all the saves, because it keeps exactly the ids collected in distUsers
        // and deletes the rest.
        removeDeletedEntriesFromNon360Forms(distributionVo, distUsers);
        return DistributionUserConverter.toDistributionUserColl(distUsers, new DistributionUserConverterConfig());
    }

    /**
     * Loads the row by the DTO's id when that id is positive; otherwise it creates a row with the
     * distribution id, form id and open status. A positive id with no stored row also leads to a
     * new row. It then copies users, form, distribution, end date, sharing flag and responder
     * type, saves, stamps audit info and adds the entity to distUsers.
     */
    private void saveOrUpdateDistributionUser(DistributionUser distributionUser, Distribution distribution, DistributionVo distributionVo,
            List<DistributionUserEntity> distUsers) {
        /* Get distribution user entity */
        DistributionUserEntity distUserEntity = null;
        if (distributionUser.getId() != null && distributionUser.getId() > 0) {
            distUserEntity = ao.get(DistributionUserEntity.class, distributionUser.getId());
        }
        if (distUserEntity == null) {
            // The distribution's form must be non-null here. The DBParam names are upper-cased to
            // match the column names used throughout this DAO.
            distUserEntity = ao.create(DistributionUserEntity.class, new DBParam("distribution_id".toUpperCase(), distribution.getId()),
                    new DBParam("form_id".toUpperCase(), distribution.getForm().getId()),
                    new DBParam("status".toUpperCase(), DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus().intValue()));
        }

        if (distributionUser.getReviewer() != null) {
            // The reviewer is written to both the reviewer and the assigned-to columns. The DTO's
            // assigned-to user is not read here, so the assignee follows the reviewer.
            UserEntity reviewer = ao.get(UserEntity.class, distributionUser.getReviewer().getId());
            distUserEntity.setAssignedToUser(reviewer);
            distUserEntity.setReviewer(reviewer);
        }
        if (distributionUser.getHrUser() != null) {
            UserEntity hrUser = ao.get(UserEntity.class, distributionUser.getHrUser().getId());
            distUserEntity.setHrUser(hrUser);
        }
        if (distributionUser.getUser() != null) {
            UserEntity user = ao.get(UserEntity.class, distributionUser.getUser().getId());
            distUserEntity.setUser(user);
        }
        // Confidential-review forms are saved with sharedWithAbout false; every other template
        // gets true.
        boolean shareWithAboutUser = true;
        if (distributionVo.getForm().getFormTemplate().getTemplateType().equals(FormTemplateType.CONFIDENTIAL_REVIEW.getId())) {
            shareWithAboutUser = false;
        }
        /* Set form */
        FormEntity form = ao.get(FormEntity.class, distributionVo.getForm().getId());
        if (form != null) {
            distUserEntity.setForm(form);
        }

        if (distribution.getId() != null) {
            DistributionEntity distributionEntity = ao.get(DistributionEntity.class, distribution.getId());
            distUserEntity.setDistribution(distributionEntity);
        }

        // Only a non-null end date overwrites openTill, so an existing value survives a
        // distribution that has no end date.
        if (distribution.getEndDate() != null) {
            distUserEntity.setOpenTill(distribution.getEndDate());
        }
        distUserEntity.setSharedWithAbout(shareWithAboutUser);
        distUserEntity.setResponderType(distributionUser.getResponderType());
        distUserEntity.save();
        // Called for new and existing rows alike, always as create audit info, and only after
        // save.
        AOUtils.setAuditInfoOnCreate(distUserEntity, authContext);
        distUsers.add(distUserEntity);
    }

    /**
     * Deletes the stored distribution users that are no longer in the given list, for forms that are not 360 degree reviews.
     */
    private void removeDeletedEntriesFromNon360Forms(DistributionVo distributionVo, List<DistributionUserEntity> distUsers) {
        // Holds the ids of the rows just saved. An empty list means nothing was saved.
        List<Long> distUserIds = distUsers.stream().map(DistributionUserEntity::getId).collect(Collectors.toList());
        // delete distribution users that are not in distUserIds for form templates that are not REVIEW_360_DEGREE
        if (distributionVo.getId() != null && distributionVo.getId() > 0 && (distributionVo.getForm() != null) && !distributionVo.getForm()
                .getFormTemplate().getTemplateType().equals(FormTemplateType.REVIEW_360_DEGREE.getId())) {
            StringBuilder qStr = new StringBuilder();
            List<Object> params = new ArrayList<>();

            qStr.append("distribution_id".toUpperCase()).append(" = ? ");
            params.add(distributionVo.getId());

            // When nothing was saved, no NOT IN is added, and every stored row of the distribution
            // is deleted. Example: saved ids [11, 12] give DISTRIBUTION_ID = ? AND ID NOT IN ( ?,
            // ?) with params distId, 11, 12.
            if (!distUserIds.isEmpty()) {
                qStr.append(" AND ");
                qStr.append("id".toUpperCase()).append(" NOT IN ( ")
                        .append(String.join(", ", Iterables.transform(distUserIds, Functions.constant("?")))).append(")");
                params.addAll(distUserIds);
            }

            Query q = Query.select().where(qStr.toString(), params.toArray());
            DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
            // ao.delete removes the rows outright, unlike the soft delete in
            // deleteAllByDistributionId.
            for (DistributionUserEntity distributionUserEntity : entities) {
                ao.delete(distributionUserEntity);
            }
        }
    }

    @Override
    @Deprecated
    public DistributionUser findById(Long companyId, Long id) {
        DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, id);
        DistributionUser distUser = FormTransformUtils.toDistributionUserImpl(distUserEntity);
        // The follow-up lookups run only for a converted user with a positive id.
        if (distUser != null && distUser.getId() > 0) {
            if (distUser.getAssignedToUser() != null) {
                UserEntity entity = ao.get(UserEntity.class, distUser.getAssignedToUser().getId());
                distUser.setAssignedToUser(TransformUtils.toUserFromEntityShort(entity));
            }
            if (distUser.getReviewer() != null) {
                UserEntity entity = ao.get(UserEntity.class, distUser.getReviewer().getId());
                distUser.setReviewer(TransformUtils.toUserFromEntityShort(entity));
            }
            if (distUser.getUser() != null) {
                UserEntity entity = ao.get(UserEntity.class, distUser.getUser().getId());
                distUser.setUser(TransformUtils.toUserFromEntityShort(entity));
            }
            if (distUser.getHrUser() != null) {
                UserEntity entity = ao.get(UserEntity.class, distUser.getHrUser().getId());
                distUser.setHrUser(TransformUtils.toUserFromEntityShort(entity));
            }
            if (distUserEntity.getWorkflowEntry() != null) {
                distUser.setWorkflowEntryId(distUserEntity.getWorkflowEntry().getId());
            }
        }
        return distUser;
    }

    /**
     * Uses the new converter design
     */
    @Override
    public DistributionUser findById(Long companyId, Long id, DistributionUserConverterConfig distUserConverterConfig) {
        DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, id);
        return DistributionUserConverter.distUserEntityToDistUserVO(distUserEntity, distUserConverterConfig);
    }

    @Override
    public void updateDistributionUser(Long companyId, DistributionUser distUser) {
        DistributionUserEntity distUserEntity = ao.get(DistributionUserEntity.class, distUser.getId());
        if (distUserEntity != null) {
            distUserEntity.setAboutUserStatus(distUser.getAboutUserStatus());
            if (distUser.getAssignedToUser() != null) {
                UserEntity assignToUser = ao.get(UserEntity.class, distUser.getAssignedToUser().getId());
                distUserEntity.setAssignedToUser(assignToUser);
            }
            if (distUser.getUser() != null) {
                UserEntity user = ao.get(UserEntity.class, distUser.getUser().getId());
                distUserEntity.setUser(user);
            }
            if (distUser.getReviewer() != null) {
                UserEntity reviewer = ao.get(UserEntity.class, distUser.getReviewer().getId());
                distUserEntity.setReviewer(reviewer);
            }
            if (distUser.getHrUser() != null) {
                UserEntity hrUser = ao.get(UserEntity.class, distUser.getHrUser().getId());
                distUserEntity.setHrUser(hrUser);
            }
            if (distUser.getWorkflowEntryId() != null) {
                WorkflowEntryEntity workflowEntry = ao.get(WorkflowEntryEntity.class, distUser.getWorkflowEntryId());
                distUserEntity.setWorkflowEntry(workflowEntry);
            }
            distUserEntity.setReviewerStatus(distUser.getReviewerStatus());
            distUserEntity.setClosed(distUser.isClosed());
            distUserEntity.setStatus(distUser.getStatus());
            if (distUser.getOpenTill() != null) {
                distUserEntity.setOpenTill(distUser.getOpenTill());
            }
            distUserEntity.save();

            AOUtils.setAuditInfoOnModify(distUserEntity, authContext);
        }
    }

    @Override
    public List<DistributionUser> findByUser(Long companyId, Long distId, final Long userId,
            DistributionUserConverterConfig distUserConverterConfig) {
        Query q = Query.select().where(new StringBuilder("user_id".toUpperCase()).append(" = ? ").append(" AND ").append("distribution_id".toUpperCase())
                .append(" = ? ").append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ").toString(), userId, distId, Boolean.FALSE.booleanValue());
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return DistributionUserConverter.toDistributionUserColl(list, distUserConverterConfig);
    }

    @Override
    public Page<Distribution> getFormListingContent(Long companyId, PageRequest pageable, DistributionUserFilter filter,
            DistributionConverterConfig distConverterConfig, boolean isTodoPage) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            String fieldsStr = StringUtils.join(AllFormsBuilder.FIELDS, ",");
            List<Distribution> distributions = new ArrayList<>();
            List<Long> distIds = new ArrayList<>();
            // Descending is the default when no direction is taken from the sort.
            String dirString = Sort.Direction.DESC.toString();
            int total = 0;
            try {
                // Only the direction of the sort is used. The order itself is always end date,
                // then id.
                dirString = setFormListingContentSort(pageable, dirString);
                JdbcQuery distQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                // Joins distribution d, distribution user du, form f, template ft and workflow wf.
                // The filter builders below refer to exactly these aliases.
                distQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");

                StringBuilder joinOn = new StringBuilder();
                joinOn.append("du.").append("distribution_id".toUpperCase()).append(" = ").append("d.").append("id".toUpperCase());
                distQuery.join(DistributionUserEntity.class, joinOn.toString()).alias(DistributionUserEntity.class, "du");

                joinOn = new StringBuilder();
                joinOn.append("f.").append("id".toUpperCase()).append(" = ").append("du.").append("form_id".toUpperCase());
                distQuery.join(FormEntity.class, joinOn.toString()).alias(FormEntity.class, "f");

                joinOn = new StringBuilder();
                joinOn.append("ft.").append("id".toUpperCase()).append(" = ").append("f.").append("form_template_id".toUpperCase());
                distQuery.join(FormTemplateEntity.class, joinOn.toString()).alias(FormTemplateEntity.class, "ft");

                joinOn = new StringBuilder();
                joinOn.append("wf.").append("id".toUpperCase()).append(" = ").append("f.").append("workflow_id".toUpperCase());
                distQuery.join(WorkflowEntity.class, joinOn.toString()).alias(WorkflowEntity.class, "wf");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                List<Long> distStatus = new ArrayList<>();
                // Draft distributions are never listed.
                distStatus.add(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
                whereClause.append("d.").append("status".toUpperCase()).append(" NOT IN ( ");
                String csvPlaceHolder = String.join(", ", Iterables.transform(distStatus, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(") ");
                params.addAll(distStatus);
                // WORKFLOW_ENTRY_ID > 0 keeps only rows that have a workflow entry. The trailing
                // AND expects one of the four known filter types to append the next condition, so
                // the filter type must be one of them.
                whereClause.append(" AND ").append("du.").append("workflow_entry_id".toUpperCase()).append(" > ? ").append(" AND ");
                params.add(0);
                Long userId = filter.getLoggedIn().getId();
                /*
                 * Based on filter type call respective query to build where clause
                 */
                Map<String, String> subQueries = new HashedMap<>();
                // Returns the subquery SQL for each marker. For the my-forms filter the map stays
                // empty, because that builder needs no subquery.
                subQueries = getFormListingContentSubQueries(filter, connection, whereClause, params, userId, subQueries);

                StringBuilder orderClause = new StringBuilder();
                // End date first, then id, gives a stable order. setDistributions uses the same
                // order, so the loaded page matches this one.
                orderClause.append("d.").append("end_date".toUpperCase()).append(" ").append(dirString);
                orderClause.append(", d.").append("id".toUpperCase());

                // Each distribution joins to many user rows; distinct reduces them to one row per
                // distribution.
                distQuery.distinct();
                distQuery.where(whereClause.toString(), params.toArray());
                // Rendered without the count flag, so getDistributionIds counts the rows of this
                // distinct select one by one. It is taken before order and limit are set.
                String countSql = distQuery.getSql(DistributionEntity.class);
                distQuery.order(orderClause.toString());
                int offset = (int) pageable.getOffset();
                // On a to-do page the start index is given by the filter, while the page size
                // still comes from pageable.
                if (isTodoPage) {
                    offset = filter.getStartAt();
                }
                distQuery.limit(pageable.getPageSize()).offset(offset);

                String sql = distQuery.getSql(DistributionEntity.class);

                // Both statements get the same subquery text, so both bind the same parameter
                // list.
                sql = replaceDistUserSubQueries(sql, subQueries);
                countSql = replaceDistUserSubQueries(countSql, subQueries);
                // total starts at 0 and comes back as the number of distinct matching
                // distributions.
                total = getDistributionIds(connection, distIds, total, distQuery, countSql, sql);

            } catch (Exception e) {
                logger.error("Exception in findAll getFormListingContent method", e);
            }
            // Runs even after an exception, and loads whatever ids had been gathered.
            setDistributions(ao, distIds, dirString, distributions, distConverterConfig);

            return new PageImpl<>(distributions, pageable, total);
        });
    }

    /**
     * Returns the sort direction of the page request, descending by end date when unsorted.
     */
    private String setFormListingContentSort(PageRequest pageable, String dirString) {
        Sort sort = pageable.getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by(Sort.Direction.DESC, "end_date");
        }

        // With several orders, the last one's direction wins, and the property names are ignored.
        // Example: a sort by title ascending gives ASC; an unsorted request gives DESC.
        for (Sort.Order order : sort) {
            Sort.Direction dir = order.getDirection();
            dirString = dir.name();
        }
        return dirString;
    }

    /**
     * Based on filter type call respective query to build where clause
     * 
     * @param filter
     * @param connection
     * @param whereClause
     * @param params
     * @param userId
     * @param subQueries
     * @return
     * @throws SQLException
     */
    private Map<String, String> getFormListingContentSubQueries(DistributionUserFilter filter, Connection connection, StringBuilder whereClause,
            List<Object> params, Long userId, Map<String, String> subQueries) throws SQLException {
        // These are independent ifs, not else-ifs. Each matching builder appends its conditions,
        // and all but my-forms replace the map.
        if (DistributionUserVo.DISTRI_USER_FILTER_ALL.equals(filter.getFilterType())) {
            subQueries = allFormsQuery(whereClause, params, userId, connection);
        }
        if (DistributionUserVo.DISTRI_USER_FILTER_MY.equals(filter.getFilterType())) {
            myFormsMyInputQuery(whereClause, params, userId);
        }
        if (DistributionUserVo.DISTRI_USER_FILTER_OTHERS.equals(filter.getFilterType())) {
            subQueries = otherFormsQuery(whereClause, params, userId, connection);
        }
        if (DistributionUserVo.DISTRI_USER_PROFILE_TAB.equals(filter.getFilterType())) {
            subQueries = userProfileFormsQuery(whereClause, params, userId, connection, filter);
        }
        return subQueries;
    }

    /**
     * Counts the matching rows and, if any, collects the ids of the distributions of the requested page.
     */
    private int getDistributionIds(Connection connection, List<Long> distIds, int total, JdbcQuery distQuery, String countSql, String sql)
            throws SQLException {
        try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            distQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                distQuery.setQueryResultSetProperties(rsCount);
                // Counts by stepping through every row of the unpaged distinct query, rather than
                // reading a COUNT value.
                while (rsCount.next()) {
                    total += 1;
                }
            }
            // The page query runs only when at least one row matched.
            if (total > 0) {
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    distQuery.setParameters(stmt);

                    distQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        distQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Only the id of each built distribution is kept. The full objects are
                            // loaded later by setDistributions.
                            Distribution distributionVo = AllFormsBuilder.buildDistribution(rs);
                            distIds.add(distributionVo.getId());
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * loads the distributions with the given ids and adds them to the list
     * 
     * @param ao
     * @param distIds
     * @param dirString
     * @param distributions
     * @param distConverterConfig
     */
    private void setDistributions(ActiveObjects ao, List<Long> distIds, String dirString, List<Distribution> distributions,
            DistributionConverterConfig distConverterConfig) {

        // With no ids, the list stays empty.
        if (!CollectionUtils.isEmpty(distIds)) {
            StringBuilder whereClause = new StringBuilder();
            List<Object> params = new ArrayList<>();
            String idCommaList = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
            whereClause.append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(") ");
            params.addAll(distIds);
            StringBuilder orderClause = new StringBuilder();
            orderClause.append("end_date".toUpperCase()).append(" ").append(dirString);
            orderClause.append(", ").append("id".toUpperCase());
            Query disQuery = Query.select().where(whereClause.toString(), params.toArray());
            // Orders again because an IN list gives rows back in no set order. This uses the same
            // direction as the SQL page, so the page order is kept.
            disQuery.order(orderClause.toString());
            DistributionEntity[] dists = ao.find(DistributionEntity.class, disQuery);
            for (DistributionEntity distEnity : dists) {
                distributions.add(DistributionConverter.distributionEntityToDistributionVo(distEnity, distConverterConfig));
            }
        }
    }

    /**
     * Adds the all-forms conditions for userId: form and distribution are not deleted, and the
     * user is reviewer or assignee, team member on self-and-manager or survey forms, team member
     * or reviewer on 360-degree forms, has a shared response, or reviews a manager-type responder
     * in the same 360 distribution for the same team member. Returns the two subquery texts keyed
     * by marker.
     */
    private Map<String, String> allFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, Connection connection) throws SQLException {
        whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        // Opens the OR group. The final EXISTS append closes both the EXISTS and this group with
        // its trailing )).
        whereClause.append(" AND ").append("(").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
        params.add(userId);
        whereClause.append(" OR ").append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
        params.add(userId);
        List<String> formTemplateList = new ArrayList<>();
        formTemplateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        formTemplateList.add(FormTemplateType.SURVEY.getInternalName());
        String csvPlaceHolder1 = String.join(", ", Iterables.transform(formTemplateList, Functions.constant("?")));
        // Example: userId 4 adds params 4, then the self-and-manager and survey internal names,
        // for ( ?, ?).
        whereClause.append(" OR ").append("(").append("du.").append("user_id".toUpperCase()).append(" = ? ").append(" AND ").append("ft.")
                .append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(") ) ");
        params.add(userId);
        params.addAll(formTemplateList);
        List<String> formTemplateList2 = new ArrayList<>();
        formTemplateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
        String csvPlaceHolder2 = String.join(", ", Iterables.transform(formTemplateList2, Functions.constant("?")));
        whereClause.append(" OR ").append("((").append("du.").append("user_id".toUpperCase()).append(" = ? ").append(" OR ").append("du.")
                .append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" AND ").append("ft.").append("internal_name".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder2).append(") )");
        params.add(userId);
        params.add(userId);
        params.addAll(formTemplateList2);

        // The innermost query selects the ids of responses shared with userId.
        JdbcQuery responseShareSubQuery = new JdbcQuery(connection, ao, "rs." + "response_id".toUpperCase(), false);
        responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs")
                .where(new StringBuilder("rs.").append("user_id".toUpperCase()).append(" = ? ").toString(), userId);

        // The outer query returns the ids of the distribution users that own those responses. Its
        // only ? is the one inside the share query, and the caller supplies it.
        JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "r." + "distribution_user_id".toUpperCase(), false);
        responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r")
                .where(new StringBuilder("r.").append("id".toUpperCase()).append(" IN ( ")
                        .append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
        String responseSharesQuerySql = responseSubQuery.getSql(ResponseEntity.class);
        whereClause.append(" OR ").append("du.").append("id".toUpperCase()).append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER)
                .append(")");
        // The param for the single ? of the shared-response subquery, added right where its marker
        // is written.
        params.add(userId);

        Map<String, String> queries = new HashedMap<>();

        queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, responseSharesQuerySql);

        // Kept as its own list because it feeds both the subquery's where call and the outer
        // parameter list.
        List<Object> reviewerManagerParams = new ArrayList<>();
        reviewerManagerParams.add(userId);
        reviewerManagerParams.addAll(formTemplateList2);
        reviewerManagerParams.add(DistributionUserVo.responderTypeManager);
        JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection, ao, "du1." + "id".toUpperCase(), false);
        // Ties du1 to the outer du on distribution id and team member. ft is not in the subquery's
        // from list, so it refers to the outer query's template alias.
        reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1")
                .where(new StringBuilder("du1.").append("distribution_id".toUpperCase()).append(" = ").append("du.")
                        .append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase())).append(" AND ").append("du1.")
                        .append("reviewer_id".toUpperCase()).append(" = ? ").append(" AND ").append("ft.")
                        .append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(")").append(" AND ")
                        .append("du1.").append("user_id".toUpperCase()).append(" = ").append("du.")
                        .append(reviewerManagerSubQuery.processId("user_id".toUpperCase())).append(" AND ").append("du1.")
                        .append("responder_type".toUpperCase()).append(" = ? ").toString(),
                        reviewerManagerParams.toArray());
        String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);

        whereClause.append(" OR ").append(" EXISTS (").append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
        // Added after the shared-response param because the EXISTS marker comes later in the text.
        params.addAll(reviewerManagerParams);

        queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);
        return queries;
    }

    /**
     * Limits to non-deleted forms and distributions, then appends the role-and-status conditions
     * of getMyFormsQuery on the du, ft and wf aliases. No subquery is needed, so no map is
     * returned.
     */
    private void myFormsMyInputQuery(StringBuilder whereClause, List<Object> params, Long userId) {
        whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        params.add(Boolean.FALSE.booleanValue());
        getMyFormsQuery(whereClause, params, userId, "du", "ft", "wf");
    }

    /**
     * Appends one parenthesized OR group of six branches. Each names a template internal name,
     * plus a workflow name for two branches, and the statuses for the user's role on the row: team
     * member via USER_ID, reviewer via REVIEWER_ID, HR via HR_RESPONSE_BY_ID, or assignee via
     * ASSIGNED_TO_ID. The aliases are parameters, so otherFormsQuery can apply it to its own inner
     * tables. After each branch's text, its params are added in the order of its marks.
     */
    private void getMyFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, String distributionUserAlias, String formTemplateAlias,
            String workflowAlias) {

        // Status lists for each template and role. Each one becomes a single IN list below, with
        // one ? per entry.
        List<Integer> teamMemberFormTemplate1StatusList = new ArrayList<>();
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus());
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus());
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
        teamMemberFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());
        List<Integer> reviewerFormTemplate1StatusList = new ArrayList<>();
        reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus());
        reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
        reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus());
        reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
        reviewerFormTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());

        List<Integer> oneOnOneWorkflowTeamMemberStatusList = new ArrayList<>();
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());
        oneOnOneWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());

        List<Integer> oneOnOneWorkflowReviwerStatusList = new ArrayList<>();
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus());
        oneOnOneWorkflowReviwerStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus());

        List<Integer> parallelWorkflowTeamMemberStatusList = new ArrayList<>();
        parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
        parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
        parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        parallelWorkflowTeamMemberStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());

        List<Integer> parallelWorkflowRevStatusList = new ArrayList<>();
        parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus());
        parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus());
        parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        parallelWorkflowRevStatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus());

        List<Integer> hrUserTemplate1StatusList = new ArrayList<>();
        hrUserTemplate1StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus());

        List<Integer> reviewerTemplate2StatusList = new ArrayList<>();
        reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        reviewerTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());

        List<Integer> assignedToTemplate2StatusList = new ArrayList<>();
        assignedToTemplate2StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());

        List<Integer> reviewerTemplate3StatusList = new ArrayList<>();
        reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        reviewerTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());

        List<Integer> assignedToTemplate3StatusList = new ArrayList<>();
        assignedToTemplate3StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());

        List<Integer> reviewerTemplate4StatusList = new ArrayList<>();
        reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
        reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus());
        reviewerTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus());

        List<Integer> assignedToTemplate4StatusList = new ArrayList<>();
        assignedToTemplate4StatusList.add(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus());

        // Example: the six team-member statuses give ?, ?, ?, ?, ?, ? inside the IN.
        String teamMember1StatusPlaceHolder = String.join(", ", Iterables.transform(teamMemberFormTemplate1StatusList, Functions.constant("?")));
        String reviewer1StatusPlaceHolder = String.join(", ", Iterables.transform(reviewerFormTemplate1StatusList, Functions.constant("?")));
        String hrUser1StatusPlaceHolder = String.join(", ", Iterables.transform(hrUserTemplate1StatusList, Functions.constant("?")));

        // Opens the group of all six branches. The final append closes it.
        whereClause.append("(");

        // review_self_and_manager
        whereClause.append("(").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ( (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(teamMember1StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewer1StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ").append(hrUser1StatusPlaceHolder)
                .append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("hr_response_by_id".toUpperCase()).append(" = ? ").append(")").append(")");
        whereClause.append(")");
        whereClause.append(" OR ");
        // Params in text order: template name, six team-member statuses, userId, five reviewer
        // statuses, userId, one HR status, userId.
        params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        params.addAll(teamMemberFormTemplate1StatusList);
        params.add(userId);
        params.addAll(reviewerFormTemplate1StatusList);
        params.add(userId);
        params.addAll(hrUserTemplate1StatusList);
        params.add(userId);

        // review_self_and_manager and 1-1 workflow
        String teamMember1OneOnOneStatusPlaceHolder = String.join(", ",
                Iterables.transform(oneOnOneWorkflowTeamMemberStatusList, Functions.constant("?")));
        String reviewer1OneOnOneStatusPlaceHolder = String.join(", ",
                Iterables.transform(oneOnOneWorkflowReviwerStatusList, Functions.constant("?")));

        // Self-and-manager on the one-on-one workflow. Its statuses overlap the first branch;
        // because the branches are joined by OR, a row matches if either branch does.
        whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(workflowAlias).append(".").append("name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(teamMember1OneOnOneStatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewer1OneOnOneStatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ");
        whereClause.append(") ) )");
        whereClause.append(" OR ");
        params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        // Params: template name, workflow key, eight team-member statuses, userId, nine reviewer
        // statuses, userId.
        params.add(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        params.addAll(oneOnOneWorkflowTeamMemberStatusList);
        params.add(userId);
        params.addAll(oneOnOneWorkflowReviwerStatusList);
        params.add(userId);

        //review_self_and_manager and parallel workflow
        String teamMemberParallelStatusPlaceHolder = String.join(", ",
                Iterables.transform(parallelWorkflowTeamMemberStatusList, Functions.constant("?")));
        String reviewerParallelStatusPlaceHolder = String.join(", ",
                Iterables.transform(parallelWorkflowRevStatusList, Functions.constant("?")));
        // Self-and-manager on the parallel workflow, with the same shape as the one-on-one branch.
        whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(workflowAlias).append(".").append("name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(teamMemberParallelStatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("user_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewerParallelStatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ");
        whereClause.append(") ) )");
        whereClause.append(" OR ");
        // Params: template name, workflow key, four team-member statuses, userId, five reviewer
        // statuses, userId.
        params.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        params.add(WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());
        params.addAll(parallelWorkflowTeamMemberStatusList);
        params.add(userId);
        params.addAll(parallelWorkflowRevStatusList);
        params.add(userId);

        // confidential_review
        String reviewer2StatusPlaceHolder = String.join(", ", Iterables.transform(reviewerTemplate2StatusList, Functions.constant("?")));
        String assignedTo2StatusPlaceHolder = String.join(", ", Iterables.transform(assignedToTemplate2StatusList, Functions.constant("?")));
        whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewer2StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(assignedTo2StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase()).append(" = ? ").append(")").append(")").append(")");
        whereClause.append(" OR ");
        // Params: template name, three reviewer statuses, userId, one assignee status, userId.
        params.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
        params.addAll(reviewerTemplate2StatusList);
        params.add(userId);
        params.addAll(assignedToTemplate2StatusList);
        params.add(userId);

        // survey
        String reviewer3StatusPlaceHolder = String.join(", ", Iterables.transform(reviewerTemplate3StatusList, Functions.constant("?")));
        String assignedTo3StatusPlaceHolder = String.join(", ", Iterables.transform(assignedToTemplate3StatusList, Functions.constant("?")));

        whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewer3StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(assignedTo3StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase()).append(" = ? ").append(")").append(")").append(")");

        whereClause.append(" OR ");
        params.add(FormTemplateType.SURVEY.getInternalName());
        params.addAll(reviewerTemplate3StatusList);
        params.add(userId);
        params.addAll(assignedToTemplate3StatusList);
        params.add(userId);

        // Review 360 degree
        String reviewer4StatusPlaceHolder = String.join(", ", Iterables.transform(reviewerTemplate4StatusList, Functions.constant("?")));
        String assignedTo4StatusPlaceHolder = String.join(", ", Iterables.transform(assignedToTemplate4StatusList, Functions.constant("?")));
        whereClause.append(" (").append(formTemplateAlias).append(".").append("internal_name".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append(" ((").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(reviewer4StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" OR ");
        whereClause.append(" (").append(distributionUserAlias).append(".").append("status".toUpperCase()).append(" IN ( ")
                .append(assignedTo4StatusPlaceHolder).append(")").append(" AND ");
        whereClause.append(distributionUserAlias).append(".").append("assigned_to_id".toUpperCase()).append(" = ? ").append(")").append(")").append(")");
        // Params: template name, three reviewer statuses, userId, one assignee status, userId.
        params.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
        params.addAll(reviewerTemplate4StatusList);
        params.add(userId);
        params.addAll(assignedToTemplate4StatusList);
        params.add(userId);

        whereClause.append(")");
    }

    /**
     * Builds the same visibility group as allFormsQuery, then excludes every distribution user
     * matched by the my-forms conditions through a NOT IN subquery. Returns three subquery texts
     * keyed by marker.
     */
    private Map<String, String> otherFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, Connection connection) throws SQLException {
        whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        params.add(Boolean.FALSE.booleanValue());
        // Opens the OR group. The EXISTS append below closes it.
        whereClause.append("(").append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
        params.add(userId);
        whereClause.append(" OR ").append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
        params.add(userId);
        List<String> templateList = new ArrayList<>();
        templateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        templateList.add(FormTemplateType.SURVEY.getInternalName());
        String csvPlaceHolder1 = String.join(", ", Iterables.transform(templateList, Functions.constant("?")));
        whereClause.append(" OR ").append("(").append("du.").append("user_id".toUpperCase()).append(" = ? ").append(" AND ").append("ft.")
                .append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(") ) ");
        params.add(userId);
        params.addAll(templateList);

        List<String> templateList2 = new ArrayList<>();
        templateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
        String csvPlaceHolder2 = String.join(", ", Iterables.transform(templateList2, Functions.constant("?")));
        whereClause.append(" OR ").append("((").append("du.").append("user_id".toUpperCase()).append(" = ? ").append(" OR ").append("du.")
                .append("reviewer_id".toUpperCase()).append(" = ? ").append(")").append(" AND ").append("ft.").append("internal_name".toUpperCase())
                .append(" IN ( ").append(csvPlaceHolder2).append(") ) ");
        params.add(userId);
        params.add(userId);
        params.addAll(templateList2);

        // The same two-level shared-response query as in allFormsQuery.
        JdbcQuery responseShareSubQuery = new JdbcQuery(connection, ao, "rs." + "response_id".toUpperCase(), false);
        responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs")
                .where(new StringBuilder("rs.").append("user_id".toUpperCase()).append(" = ? ").toString(), userId);

        JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "r." + "distribution_user_id".toUpperCase(), false);
        responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r")
                .where(new StringBuilder("r.").append("id".toUpperCase()).append(" IN ( ")
                        .append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
        String responseSharesQuerySql = responseSubQuery.getSql(ResponseEntity.class);
        whereClause.append(" OR ").append("du.").append("id".toUpperCase()).append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER)
                .append(")");
        // This is the param for the response-share marker. The reviewer-manager params follow it,
        // then the NOT IN marker's params, which is the text order of the three markers.
        params.add(userId);

        // exclude the distribution users that are already listed under my forms
        JdbcQuery distUserSubQuery = new JdbcQuery(connection, ao, "dui." + "id".toUpperCase(), false);
        // Inner tables use their own aliases dui, fi and fti, so the my-forms conditions are
        // checked on the subquery's rows rather than on the outer du and ft. The workflow alias is
        // wf inside the subquery.
        distUserSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "dui");
        distUserSubQuery.join(FormEntity.class, "fi." + "id".toUpperCase() + " = dui." + "form_id".toUpperCase()).alias(FormEntity.class, "fi");
        distUserSubQuery.join(FormTemplateEntity.class, "fti." + "id".toUpperCase() + " = fi." + "form_template_id".toUpperCase())
                .alias(FormTemplateEntity.class, "fti");
        distUserSubQuery.join(WorkflowEntity.class, "wf." + "id".toUpperCase() + " = fi." + "workflow_id".toUpperCase())
                .alias(WorkflowEntity.class, "wf");
        StringBuilder whereClauseInner = new StringBuilder();
        List<Object> paramsInner = new ArrayList<>();
        // Fills whereClauseInner and paramsInner with the six my-forms branches on the inner
        // aliases. The outer clause does not change here.
        getMyFormsQuery(whereClauseInner, paramsInner, userId, "dui", "fti", "wf");
        distUserSubQuery.where(whereClauseInner.toString(), paramsInner.toArray());
        String distUserSubQuerySql = distUserSubQuery.getSql(DistributionUserEntity.class);
        Map<String, String> queries = new HashedMap<>();
        queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, responseSharesQuerySql);
        queries.put(DIST_USERS_SUBQUERY_PLACEHOLDER, distUserSubQuerySql);
        List<Object> reviewerManagerParams = new ArrayList<>();
        reviewerManagerParams.add(userId);
        reviewerManagerParams.addAll(templateList2);
        reviewerManagerParams.add(DistributionUserVo.responderTypeManager);
        // The same manager-responder subquery as in allFormsQuery, tied to the outer du.
        JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection, ao, "du1." + "id".toUpperCase(), false);
        reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1")
                .where(new StringBuilder("du1.").append("distribution_id".toUpperCase()).append(" = ").append("du.")
                        .append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase())).append(" AND ").append("du1.")
                        .append("reviewer_id".toUpperCase()).append(" = ? ").append(" AND ").append("ft.")
                        .append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(")").append(" AND ")
                        .append("du1.").append("user_id".toUpperCase()).append(" = ").append("du.")
                        .append(reviewerManagerSubQuery.processId("user_id".toUpperCase())).append(" AND ").append("du1.")
                        .append("responder_type".toUpperCase()).append(" = ? ").toString(),
                        reviewerManagerParams.toArray());
        String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);

        whereClause.append(" OR ").append(" EXISTS (").append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")) ");
        params.addAll(reviewerManagerParams);

        queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);
        // The NOT IN applies to the whole OR group closed above. The inner params follow the
        // EXISTS params, matching the marker order.
        whereClause.append(" AND ").append("du.").append("id".toUpperCase()).append(" NOT IN ( ").append(DIST_USERS_SUBQUERY_PLACEHOLDER).append(")");
        params.addAll(paramsInner);
        return queries;
    }

    @SuppressWarnings("serial")
    @Override
    public Boolean hasAccess(Long companyId, final Long distUserId, final Long userId) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            int total = 0;
            try {
                JdbcQuery distQuery = new JdbcQuery(connection, ao, "du." + "id".toUpperCase(), true);
                distQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");

                StringBuilder on = new StringBuilder();
                on.append("du.").append("distribution_id".toUpperCase());
                on.append(" = ");
                on.append("d.").append("id".toUpperCase());
                distQuery.join(DistributionUserEntity.class, on.toString()).alias(DistributionUserEntity.class, "du");

                on = new StringBuilder();
                on.append("f.").append("id".toUpperCase());
                on.append(" = ");
                on.append("du.").append("form_id".toUpperCase());
                distQuery.join(FormEntity.class, on.toString()).alias(FormEntity.class, "f");

                on = new StringBuilder();
                on.append("ft.").append("id".toUpperCase());
                on.append(" = ");
                on.append("f.").append("form_template_id".toUpperCase());
                distQuery.join(FormTemplateEntity.class, on.toString()).alias(FormTemplateEntity.class, "ft");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                List<Long> distStatus = new ArrayList<>();
                distStatus.add(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus());
                whereClause.append("d.").append("status".toUpperCase()).append(" NOT IN ( ");
                String csvPlaceHolder = String.join(", ", Iterables.transform(distStatus, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(") ");
                params.addAll(distStatus);
                // Pins the match to the one id. The trailing AND expects allFormsQuery's
                // conditions next.
                whereClause.append(" AND ").append("du.").append("id".toUpperCase()).append(" = ? ").append(" AND ");

                params.add(distUserId);

                Map<String, String> subQueries = new HashedMap<>();
                // Returns the shared-response and manager subqueries. Their params are already in
                // params, in marker order.
                subQueries = allFormsQuery(whereClause, params, userId, connection);

                distQuery.where(whereClause.toString(), params.toArray());
                String countSql = distQuery.getSql(DistributionEntity.class, true);
                // Replaces the two markers inline rather than through replaceDistUserSubQueries.
                // Each replace runs only when its marker is present in the count SQL.
                if (countSql.indexOf(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
                    String subQuery = subQueries.get(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER);
                    countSql = countSql.replace(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, subQuery);
                }
                if (countSql.indexOf(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
                    String subQuery = subQueries.get(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER);
                    countSql = countSql.replace(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, subQuery);
                }
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    distQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // Any positive count means the row is visible.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in hasAccess method", e);
            }
            return total > 0;
        });
    }

    @Override
    public List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean isClosed, Date currentDate) {
        Query q = Query.select().where(new StringBuilder("open_till".toUpperCase()).append(" <= ? ").append(" AND ")
                .append("is_closed".toUpperCase()).append(" = ? ").toString(), currentDate, isClosed);
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return FormTransformUtils.toDistributionUserColl(list);
    }

    @Override
    public List<DistributionUser> findAllDistUsersByTz(Set<String> timeZones) {
        Set<Integer> statuses = new HashSet<>();
        statuses.add(User.ACTIVE);

        String placeholderCommaListTz = String.join(", ", Iterables.transform(timeZones, Functions.constant("?")));
        String placeholderCommaListStatus = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));

        List<Object> params = new ArrayList<>();
        params.add(Boolean.FALSE.booleanValue());
        params.addAll(statuses);
        params.addAll(timeZones);

        // The join goes on the team member column. distinct keeps each distribution user once.
        Query q = Query.select().alias(DistributionUserEntity.class, "du").alias(UserEntity.class, "u")
                .join(UserEntity.class, "u." + "id".toUpperCase() + " = du." + "user_id".toUpperCase())
                .where(new StringBuilder("du.").append("open_till".toUpperCase()).append(" IS NOT NULL ").append(" AND ").append("du.")
                        .append("is_closed".toUpperCase()).append(" = ? ").append(" AND ").append("u.").append("status".toUpperCase())
                        .append(" IN ( ").append(placeholderCommaListStatus).append(")").append(" AND ").append("u.")
                        .append("time_zone".toUpperCase()).append(" IN ( ").append(placeholderCommaListTz).append(") ").toString(), params.toArray())
                .distinct();
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return FormTransformUtils.toDistributionUserColl(list);
    }

    @Override
    public void saveDistributionUserObjectives(Long companyId, List<DistributionUserObjectives> distUserObjectives) {
        for (DistributionUserObjectives objDistUser : distUserObjectives) {
            ao.create(DistributionUserObjectivesEntity.class, new DBParam("objective_id".toUpperCase(), objDistUser.getObjectiveId()),
                    new DBParam("dist_user_id".toUpperCase(), objDistUser.getDistributionUserId()),
                    new DBParam("weightage".toUpperCase(), objDistUser.getWeightage().doubleValue()));
        }
    }

    @Override
    @Deprecated
    public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId) {
        Query q = Query.select().where("dist_user_id".toUpperCase() + " = ? ", distUserId);
        DistributionUserObjectivesEntity[] entities = ao.find(DistributionUserObjectivesEntity.class, q);
        Map<Long, DistributionUserObjectives> map = new HashMap<>();
        for (DistributionUserObjectivesEntity objDistributionUser : entities) {
            map.put(objDistributionUser.getObjective().getId(), FormTransformUtils.toDistributionUserObjectivesVo(objDistributionUser));
        }
        return map;
    }

    /**
     * uses the converter design
     */
    @Override
    public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId,
            DistributionUserObjectivesConverterConfig config) {
        Query q = Query.select().where("dist_user_id".toUpperCase() + " = ? ", distUserId);
        DistributionUserObjectivesEntity[] entities = ao.find(DistributionUserObjectivesEntity.class, q);
        Map<Long, DistributionUserObjectives> map = new HashMap<>();
        for (DistributionUserObjectivesEntity objDistributionUser : entities) {
            map.put(objDistributionUser.getObjective().getId(),
                    DistributionUserObjectivesConverter.distributionUserObjectivesEntityToVo(objDistributionUser, config));
        }
        return map;
    }

    @Override
    public List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId) {
        Query q = Query.select().where(new StringBuilder("status".toUpperCase()).append(" != ? ").append(" AND ")
                .append("is_closed".toUpperCase()).append(" = ? ").append(" AND ").append("distribution_id".toUpperCase()).append(" = ? ").toString(),
                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(), Boolean.FALSE.booleanValue(), distributionId);
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return FormTransformUtils.toDistributionUserColl(list);
    }

    @Override
    public Boolean deleteAllByDistributionId(Long companyId, Long distId) {
        Boolean isDeleted = false;
        try {
            Query q = Query.select().where("distribution_id".toUpperCase() + " = ? ", distId);
            DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
            for (DistributionUserEntity distributionUserEntity : entities) {
                // setDeleted plus save keeps the row but hides it from the queries here that check
                // IS_DELETED.
                distributionUserEntity.setDeleted(true);
                distributionUserEntity.save();
                deleteComments(distributionUserEntity);
            }
            isDeleted = true;
        } catch (Exception e) {
            isDeleted = false;
        }
        return isDeleted;
    }

    /**
     * Deletes all comments of the given distribution user.
     */
    private void deleteComments(DistributionUserEntity distributionUserEntity) {
        Query q = Query.select().where("distribution_user_id".toUpperCase() + " = ? ", distributionUserEntity.getId());
        DistributionUserCommentEntity[] comments = ao.find(DistributionUserCommentEntity.class, q);
        // Passes the whole array to ao.delete in one call, and skips the call when nothing is
        // found.
        if (comments != null && comments.length > 0) {
            ao.delete(comments);
        }
    }

    @SuppressWarnings("serial")
    @Override
    public Page<Long> findAll360DistUserIds(Long companyId, Long id, Pageable pageable, DistributionUserFilter filter) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            Set<Long> userIds = new LinkedHashSet<>();
            int total = 0;
            int count = 0;
            try {
                // Selects only USER_ID, so distinct gives one row per team member.
                JdbcQuery distUsersQuery = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
                distUsersQuery.from(DistributionUserEntity.class);

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // user filters
                List<Long> reviewerIds = Optional.ofNullable(filter.getReviewers()).map(list -> CommonUtils.transform(list, Long::parseLong))
                        .orElse(Collections.emptyList());
                List<Long> teamMemberIds = Optional.ofNullable(filter.getTeamMembers()).map(list -> CommonUtils.transform(list, Long::parseLong))
                        .orElse(Collections.emptyList());
                List<Long> assignToIds = Optional.ofNullable(filter.getAssignTo()).map(list -> CommonUtils.transform(list, Long::parseLong))
                        .orElse(Collections.emptyList());

                // Starting with IS_DELETED means every later clause can safely begin with AND.
                whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                appendUserWhereClause(reviewerIds, params, whereClause, "reviewer_id");
                appendUserWhereClause(teamMemberIds, params, whereClause, "user_id");
                appendUserWhereClause(assignToIds, params, whereClause, "assigned_to_id");

                if (!CollectionUtils.isEmpty(filter.getStatusIds())) {
                    whereClause.append(" AND ");
                    whereClause.append("status".toUpperCase()).append(" IN ( ");
                    String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
                    whereClause.append(csvPlaceHolder).append(") ");
                    params.addAll(filter.getStatusIds());
                }

                // A distribution id of null or 0 means no distribution condition.
                if (Optional.ofNullable(filter.getdId()).map(did -> (did.intValue() != 0)).orElse(Boolean.FALSE).booleanValue()) {
                    whereClause.append(" AND ");
                    whereClause.append("distribution_id".toUpperCase()).append(" = ? ");
                    params.add(filter.getdId());
                }

                StringBuilder orderClause = new StringBuilder();
                orderClause.append("user_id".toUpperCase()).append(" ").append(Sort.Direction.DESC);

                distUsersQuery.where(whereClause.toString(), params.toArray()).distinct();
                // Both are rendered before ordering and paging: countSql for the positive check,
                // and sql for the full distinct list counted next.
                String countSql = distUsersQuery.getSql(DistributionUserEntity.class, true);
                String sql = distUsersQuery.getSql(DistributionUserEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    distUsersQuery.setParameters(stmt);
                    distUsersQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
                        distUsersQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Each distinct team member adds one, and this count becomes the
                            // page's total.
                            count += 1;
                        }
                    }
                }

                // Order and paging are set only after the full count, and sql is then rendered
                // again for the page.
                distUsersQuery.order(orderClause.toString());
                distUsersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                sql = distUsersQuery.getSql(DistributionUserEntity.class);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);) {
                    distUsersQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                            distUsersQuery.setParameters(stmt);

                            distUsersQuery.setQueryStatementProperties(stmt);

                            try (ResultSet rs = stmt.executeQuery();) {
                                distUsersQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    // The LinkedHashSet also drops any repeated id.
                                    userIds.add(rs.getLong(1));
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                logger.error("Exception in findAll360", e);
            }
            List<Long> userIdsList = new ArrayList<>();
            // The ids go through a LinkedHashSet, so the page keeps the query's order.
            userIdsList.addAll(userIds);
            return new PageImpl<>(userIdsList, pageable, count);
        });
    }

    /**
     * uses the converter design
     */
    @Override
    public List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long distId, final Long userId,
            DistributionUserConverterConfig distUserConverterConfig) {
        Query q = Query.select().where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ").append(" AND ").append("user_id".toUpperCase())
                .append(" = ? ").toString(), distId, userId);
        DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
        ArrayList<DistributionUserEntity> list = Lists.newArrayList(entities);
        return DistributionUserConverter.toDistributionUserColl(list, distUserConverterConfig);
    }

    @Override
    @Deprecated
    public Form findFormByDistUserId(Long companyId, Long distUserId) {
        Query q = Query.select().alias(FormEntity.class, "f").alias(DistributionUserEntity.class, "du")
                .join(DistributionUserEntity.class, "du." + "form_id".toUpperCase() + " = f." + "id".toUpperCase())
                .where("du." + "id".toUpperCase() + " = ? ", distUserId);
        FormEntity[] entities = ao.find(FormEntity.class, q);
        Form form = null;
        if (entities != null && entities.length > 0) {
            FormEntity entity = entities[0];
            form = FormTransformUtils.formEntityToFormVo(entity);
        }
        return form;
    }

    /**
     * Same lookup as the deprecated overload. Shared users are loaded only when the config asks
     * for sharing-user conversion.
     */
    @Override
    public Form findFormByDistUserId(Long companyId, Long distUserId, FormConverterConfig formConverterConfig) {
        Query q = Query.select().alias(FormEntity.class, "f").alias(DistributionUserEntity.class, "du")
                .join(DistributionUserEntity.class, "du." + "form_id".toUpperCase() + " = f." + "id".toUpperCase())
                .where("du." + "id".toUpperCase() + " = ? ", distUserId);
        FormEntity[] entities = ao.find(FormEntity.class, q);
        Form form = null;
        if (entities != null && entities.length > 0) {
            FormEntity entity = entities[0];
            form = FormConverter.formEntityToFormVO(entity, formConverterConfig);
            if (formConverterConfig.getSharingUserConverterConfig() != null) {
                FormBuilder.setSharedUsers(ao, form);
            }

        }
        return form;
    }

    @Override
    public boolean checkObjectiveUsedInForm(Long companyId, Long objectiveId) {
        Query query = Query.select().alias(DistributionUserObjectivesEntity.class, "duo").alias(DistributionUserEntity.class, "du")
                .join(DistributionUserEntity.class, "du." + "id".toUpperCase() + " = duo." + "dist_user_id".toUpperCase())
                .where(new StringBuilder().append("duo.").append("objective_id".toUpperCase()).append(" = ? ").append(" AND ").append("du.")
                        .append("is_deleted".toUpperCase()).append(" = ? ").toString(), objectiveId, false);
        Integer count = ao.count(DistributionUserObjectivesEntity.class, query);
        return count > 0;
    }

    /**
     * @param companyId
     *            Company Id
     * @param distIds
     * @return
     */
    @SuppressWarnings("serial")
    @Override
    public List<ReportStatsVo> getReportStates(Long companyId, List<Long> distIds, List<Long> usersIds, Integer filterBy) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            List<ReportStatsVo> result = new ArrayList<>();
            try {
                JdbcQuery q = new JdbcQuery(connection, ao, "user_id", false);
                q.group("status".toUpperCase());

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                whereClause.append("distribution_id".toUpperCase()).append(" IN ( ");
                String csvPlaceHolder = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(") ");
                params.addAll(distIds);

                if (!CollectionUtils.isEmpty(usersIds)) {
                    // 1: team member, 2: reviewer, 3: HR user
                    if (filterBy == null || 1 == filterBy.intValue()) {
                        whereClause.append(" AND ").append("user_id".toUpperCase()).append(" IN ( ");
                        csvPlaceHolder = String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
                        whereClause.append(csvPlaceHolder).append(") ");
                        params.addAll(usersIds);
                    } else if (2 == filterBy.intValue()) {
                        whereClause.append(" AND ").append("reviewer_id".toUpperCase()).append(" IN ( ");
                        csvPlaceHolder = String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
                        whereClause.append(csvPlaceHolder).append(") ");
                        params.addAll(usersIds);
                    } else if (3 == filterBy.intValue()) {
                        whereClause.append(" AND ").append("hr_response_by_id".toUpperCase()).append(" IN ( ");
                        csvPlaceHolder = String.join(", ", Iterables.transform(usersIds, Functions.constant("?")));
                        whereClause.append(csvPlaceHolder).append(") ");
                        params.addAll(usersIds);
                    }
                }

                q.where(whereClause.toString(), params.toArray());
                String countSql = q.getSql(DistributionUserEntity.class, true);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);) {
                    q.setParameters(stmtCount);

                    try (ResultSet rsCount = stmtCount.executeQuery();) {
                        while (rsCount.next()) {
                            // The constructor receives column 2 first and column 1 second.
                            ReportStatsVo rsVO = new ReportStatsVo(rsCount.getLong(2), rsCount.getLong(1));
                            result.add(rsVO);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getReportStates", e);
            }
            return result;
        });
    }

    @SuppressWarnings("serial")
    @Override
    public Page<DistributionUser> getMyFormsDistUsers(Long distributionId, DistributionUserFilter filter, PageRequest pageable, boolean isTodoPage,
            DistributionUserConverterConfig distUserConverterConfig) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            String fieldsStr = StringUtils.join(DistributionUserBuilder.getFields("du"), ",");
            List<DistributionUser> distUserVos = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery distUsersQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                distUsersQuery.from(DistributionEntity.class).alias(DistributionEntity.class, "d");

                distUsersQuery.join(DistributionUserEntity.class, "du." + "distribution_id".toUpperCase() + " = d." + "id".toUpperCase())
                        .alias(DistributionUserEntity.class, "du");

                distUsersQuery.join(FormEntity.class, "f." + "id".toUpperCase() + " = du." + "form_id".toUpperCase()).alias(FormEntity.class, "f");

                distUsersQuery.join(FormTemplateEntity.class, "ft." + "id".toUpperCase() + " = f." + "form_template_id".toUpperCase())
                        .alias(FormTemplateEntity.class, "ft");

                distUsersQuery.join(WorkflowEntity.class, "wf." + "id".toUpperCase() + " = f." + "workflow_id".toUpperCase())
                        .alias(WorkflowEntity.class, "wf");

                distUsersQuery.from(DistributionUserEntity.class);

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The trailing AND expects the filter builder to append the next condition.
                whereClause.append("du.").append("distribution_id".toUpperCase()).append(" = ? ").append(" AND ");
                params.add(distributionId);
                whereClause.append("du.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
                params.add(Boolean.valueOf(false));

                Long userId = filter.getLoggedIn().getId();
                /*
                 * Based on filter type call respective query to build where clause
                 */
                Map<String, String> subQueries = new HashedMap<>();
                // The same dispatch as getFormListingContentSubQueries, written inline. Each
                // builder adds its params in the order of its marks.
                if (DistributionUserVo.DISTRI_USER_FILTER_ALL.equals(filter.getFilterType())) {
                    subQueries = allFormsQuery(whereClause, params, userId, connection);
                }
                if (DistributionUserVo.DISTRI_USER_FILTER_MY.equals(filter.getFilterType())) {
                    myFormsMyInputQuery(whereClause, params, userId);
                }
                if (DistributionUserVo.DISTRI_USER_FILTER_OTHERS.equals(filter.getFilterType())) {
                    subQueries = otherFormsQuery(whereClause, params, userId, connection);
                }
                if (DistributionUserVo.DISTRI_USER_PROFILE_TAB.equals(filter.getFilterType())) {
                    subQueries = userProfileFormsQuery(whereClause, params, userId, connection, filter);
                }
                String todoSubQuerySql = "";
                // buildTodoWhereClause adds its two params only when it succeeds, and returns an
                // empty string on failure; then no NOT IN is added, so marks and params still
                // match. The to-do marker comes last in the text and its params come last in the
                // list.
                if (isTodoPage) {
                    todoSubQuerySql = buildTodoWhereClause(connection, filter, params);
                    if (StringUtils.isNotBlank(todoSubQuerySql)) {
                        whereClause.append(" AND ").append("du.").append("id".toUpperCase()).append(" NOT IN ( ");
                        whereClause.append(TODO_SUBQUERY_PLACEHOLDER).append(" ) ");
                        subQueries.put(TODO_SUBQUERY_PLACEHOLDER, todoSubQuerySql);
                    }
                }

                StringBuilder orderClause = new StringBuilder();
                // Sorted by team member id ascending; the pageable's sort is not used.
                orderClause.append("du.").append("user_id".toUpperCase()).append(" ").append(Sort.Direction.ASC);

                distUsersQuery.where(whereClause.toString(), params.toArray());

                // Rendered before order and limit, so it counts every visible row of the
                // distribution.
                String countSql = distUsersQuery.getSql(DistributionEntity.class, true);

                distUsersQuery.order(orderClause.toString());
                distUsersQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

                String sql = distUsersQuery.getSql(DistributionEntity.class);

                // Both statements get every marker replaced, including the nested profile one.
                sql = replaceDistUserSubQueries(sql, subQueries);
                countSql = replaceDistUserSubQueries(countSql, subQueries);
                total = getDistributionUsers(connection, sql, countSql, distUsersQuery, distUserVos, distUserConverterConfig);

            } catch (Exception e) {
                logger.error("Exception in getMyFormsDistUsers", e);
            }

            return new PageImpl<>(distUserVos, pageable, total);
        });
    }

    /**
     * This method is used for building the query for User profile screen.
     * 
     * @param whereClause
     * @param params
     * @param userId
     * @param connection
     * @param filter
     * @return
     * @throws SQLException
     */
    private Map<String, String> userProfileFormsQuery(StringBuilder whereClause, List<Object> params, Long userId, Connection connection,
            DistributionUserFilter filter) throws SQLException {
        // The profile being viewed. userId is the viewer, and the conditions below switch between
        // the two.
        Long userProfileId = filter.getUserProfileId();

        whereClause.append("f.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        whereClause.append(" AND ").append("d.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE.booleanValue());
        whereClause.append(" AND ");
        // Opens three groups. The outermost holds everything up to the EXISTS, the middle holds
        // the profile conditions together with the optional access conditions, and the innermost
        // holds the profile conditions alone.
        whereClause.append("(").append("(").append("(");
        whereClause.append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
        params.add(userProfileId);
        whereClause.append(" OR ");
        whereClause.append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
        params.add(userProfileId);
        // also consider the shares of self and survey (apart from 360)
        whereClause.append(" OR ");
        whereClause.append("(");
        whereClause.append("du.").append("user_id".toUpperCase()).append(" = ? ");
        params.add(userProfileId);
        whereClause.append(" AND ");

        List<String> templateList = new ArrayList<>();
        templateList.add(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
        templateList.add(FormTemplateType.SURVEY.getInternalName());
        // confidential reviews about the profile user are included only when viewing another user's profile
        if (!userId.equals(userProfileId)) {
            templateList.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
        }
        String csvPlaceHolder1 = String.join(", ", Iterables.transform(templateList, Functions.constant("?")));
        whereClause.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder1).append(")");
        params.addAll(templateList);
        whereClause.append(")");
        whereClause.append(" OR ");

        // The 360-degree branch: the profile user is team member or reviewer on a 360 form.
        whereClause.append("(").append("(");
        whereClause.append("du.").append("user_id".toUpperCase()).append(" = ? ");
        params.add(userProfileId);
        whereClause.append(" OR ");
        whereClause.append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
        params.add(userProfileId);
        whereClause.append(")");
        whereClause.append(" AND ");
        List<String> templateList2 = new ArrayList<>();
        templateList2.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
        String csvPlaceHolder2 = String.join(", ", Iterables.transform(templateList2, Functions.constant("?")));
        whereClause.append("ft.").append("internal_name".toUpperCase()).append(" IN ( ").append(csvPlaceHolder2).append(")");
        params.addAll(templateList2);

        // Closes the innermost group of profile conditions.
        whereClause.append(")");

        Map<String, String> queries = new HashedMap<>();

        // A viewer without view-distribution permission who looks at another user's profile must
        // also reach the row personally: through a shared response, as reviewer or assignee, or as
        // team member on a non-confidential template. The first ) closes the middle group's
        // profile part, so this AND applies to all of it.
        if (!FormPermission.hasViewDistributionPermForAny(filter.getLoggedIn()) && !userId.equals(userProfileId)) {
            whereClause.append(")").append(" AND ").append("(");
            whereClause.append("du.").append("id".toUpperCase()).append(" IN ( ").append(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER).append(")");
            // The shared-response subquery has one ? for userId, added right at its marker.
            params.add(userId);
            queries.put(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, getResponseSharingSubQuery(connection, userId));
            whereClause.append(" OR ");
            whereClause.append("du.").append("reviewer_id".toUpperCase()).append(" = ? ");
            params.add(userId);
            whereClause.append(" OR ");
            whereClause.append("du.").append("assigned_to_id".toUpperCase()).append(" = ? ");
            params.add(userId);
            whereClause.append(" OR ").append("(");
            whereClause.append("du.").append("user_id".toUpperCase()).append(" = ? ");
            params.add(userId);
            whereClause.append(" AND ");
            List<String> templateList3 = new ArrayList<>();
            templateList3.add(FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName());
            String csvPlaceHolder3 = String.join(", ", Iterables.transform(templateList3, Functions.constant("?")));
            whereClause.append("ft.").append("internal_name".toUpperCase()).append(" NOT IN ( ").append(csvPlaceHolder3).append(")");
            params.addAll(templateList3);
            // Closes the team-member group, the access group and the middle group, which leaves
            // only the outermost group open.
            whereClause.append(")").append(")").append(")");
        } else {
            // Closes the innermost and middle groups, which leaves only the outermost group open
            // for the EXISTS alternative.
            whereClause.append(")").append(")");
        }

        // The OR EXISTS sits outside the AND, so a row matched by the manager subquery is included
        // regardless of the access conditions.
        whereClause.append(" OR ").append(" EXISTS (");
        List<Object> reviewerManagerParams = new ArrayList<>();
        whereClause.append(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER).append(")").append(")");
        // Fills in queries both the outer and the nested manager subquery texts, and collects
        // their params in text order.
        buildResponderTypeQueryForUserProfile(connection, filter, reviewerManagerParams, queries);
        params.addAll(reviewerManagerParams);

        return queries;
    }

    /**
     * This method is used to get the subquery for distribution user ids that are shared to him.
     * @param connection
     * @param userId
     * @return
     * @throws SQLException
     */
    private String getResponseSharingSubQuery(Connection connection, Long userId) throws SQLException {
        // The same two-level shared-response query as the inline versions in allFormsQuery and
        // otherFormsQuery. The caller must add userId to its params at the marker.
        JdbcQuery responseShareSubQuery = new JdbcQuery(connection, ao, "rs." + "response_id".toUpperCase(), false);
        responseShareSubQuery.from(ResponseShareEntity.class).alias(ResponseShareEntity.class, "rs")
                .where(new StringBuilder("rs.").append("user_id".toUpperCase()).append(" = ? ").toString(), userId);

        JdbcQuery responseSubQuery = new JdbcQuery(connection, ao, "r." + "distribution_user_id".toUpperCase(), false);
        responseSubQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r")
                .where(new StringBuilder("r.").append("id".toUpperCase()).append(" IN ( ")
                        .append(responseShareSubQuery.getSql(ResponseShareEntity.class)).append(")").toString());
        return responseSubQuery.getSql(ResponseEntity.class);
    }

    /**
     * This method builds the subquery for responder type for reviewerManager responder type for User profile screen
     * @param connection
     * @param filter
     * @param reviewerManagerParams
     * @param queries
     * @throws SQLException
     */
    private void buildResponderTypeQueryForUserProfile(Connection connection, DistributionUserFilter filter, List<Object> reviewerManagerParams,
            Map<String, String> queries) throws SQLException {
        // The viewer is the reviewer here, while the nested subquery checks the profile user.
        Long userId = filter.getLoggedIn().getId();
        JdbcQuery reviewerManagerSubQuery = new JdbcQuery(connection, ao, "du1." + "id".toUpperCase(), false);
        StringBuilder qStr = new StringBuilder();
        qStr.append("du1.").append("distribution_id".toUpperCase());
        qStr.append(" = ");
        // Ties du1 to the outer du on distribution id and, further down, on team member.
        qStr.append("du.").append(reviewerManagerSubQuery.processId("distribution_id".toUpperCase()));

        qStr.append(" AND ");
        qStr.append("du1.").append("reviewer_id".toUpperCase()).append(" = ? ");
        reviewerManagerParams.add(userId);

        qStr.append(" AND ");
        // Compares with = and a single name, where the other manager subqueries use an IN list
        // holding the same one value.
        qStr.append("ft.").append("internal_name".toUpperCase()).append(" = ? ");
        reviewerManagerParams.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());
        qStr.append(" AND ");
        qStr.append("du1.").append("user_id".toUpperCase());
        qStr.append(" = ");
        qStr.append("du.").append(reviewerManagerSubQuery.processId("user_id".toUpperCase()));
        qStr.append(" AND ");
        qStr.append("du1.").append("responder_type".toUpperCase()).append(" = ? ");
        reviewerManagerParams.add(DistributionUserVo.responderTypeManager);

        qStr.append(" AND ");
        // The nested EXISTS marker lives inside this subquery's text. replaceDistUserSubQueries
        // replaces it after the outer marker has been swapped for this text.
        qStr.append(" EXISTS (");
        List<Object> profManagerSubParams = new ArrayList<>();
        qStr.append(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER).append(")");
        buildResponderTypeSubQueryForUserProfile(connection, filter, profManagerSubParams, queries);
        // The nested params follow the three params above, matching where the nested marker sits
        // at the end of this clause.
        reviewerManagerParams.addAll(profManagerSubParams);

        reviewerManagerSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du1").where(qStr.toString(),
                reviewerManagerParams.toArray());
        String reviewerManagerSubQuerySql = reviewerManagerSubQuery.getSql(DistributionUserEntity.class);
        queries.put(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER, reviewerManagerSubQuerySql);
    }

    /**
     * This method builds the subquery for responder type for reviewerManager for User profile screen
     * @param connection
     * @param filter
     * @param profManagerSubParams
     * @param queries
     * @throws SQLException
     */
    private void buildResponderTypeSubQueryForUserProfile(Connection connection, DistributionUserFilter filter, List<Object> profManagerSubParams,
            Map<String, String> queries) throws SQLException {
        Long userProfileId = filter.getUserProfileId();
        JdbcQuery reviewerManagerProfileSubQuery = new JdbcQuery(connection, ao, "du2." + "id".toUpperCase(), false);
        StringBuilder qStr = new StringBuilder();
        // Ties du2 to du1, the row of the enclosing subquery, on distribution and team member.
        qStr.append("du1.").append("distribution_id".toUpperCase());
        qStr.append(" = ");
        qStr.append("du2.").append(reviewerManagerProfileSubQuery.processId("distribution_id".toUpperCase()));

        qStr.append(" AND ");
        qStr.append("du1.").append("user_id".toUpperCase());
        qStr.append(" = ");
        qStr.append("du2.").append(reviewerManagerProfileSubQuery.processId("user_id".toUpperCase()));

        qStr.append(" AND ");
        qStr.append("ft.").append("internal_name".toUpperCase()).append(" = ? ");
        profManagerSubParams.add(FormTemplateType.REVIEW_360_DEGREE.getInternalName());

        // Requires the profile user to be team member, reviewer or assignee of du2. Params:
        // template name, then the profile id three times.
        qStr.append(" AND ").append("(");
        qStr.append("du2.").append("user_id".toUpperCase()).append(" = ? ");
        profManagerSubParams.add(userProfileId);
        qStr.append(" OR ");
        qStr.append("du2.").append("reviewer_id".toUpperCase()).append(" = ? ");
        profManagerSubParams.add(userProfileId);
        qStr.append(" OR ");
        qStr.append("du2.").append("assigned_to_id".toUpperCase()).append(" = ? ");
        profManagerSubParams.add(userProfileId);
        qStr.append(")");

        reviewerManagerProfileSubQuery.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du2").where(qStr.toString(),
                profManagerSubParams.toArray());
        String reviewerManagerProfileSubQuerySql = reviewerManagerProfileSubQuery.getSql(DistributionUserEntity.class);
        queries.put(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER, reviewerManagerProfileSubQuerySql);

    }

    /**
     * Building subquery for Todo table. 
     * We retrieve the entity ids the logged in user excluded from the todo list so they don't show in the list
     * 
     * @param connection
     * @param filter
     * @param params
     * @return
     */
    private String buildTodoWhereClause(Connection connection, DistributionUserFilter filter, List<Object> params) {
        String todoSubQuerySql = "";
        try {
            // The column names are written in upper case directly here, rather than through
            // toUpperCase.
            String field = "ENTITY_ID";
            List<Object> subParams = new ArrayList<>();
            JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);
            subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
            StringBuilder qStr = new StringBuilder();
            qStr.append("tei.").append("TYPE").append(" = ? ");
            subParams.add(SearchEntityEnum.FORM.getType());
            qStr.append(" AND ").append("tei.").append("USER_ID").append(" = ? ");
            subParams.add(filter.getLoggedIn().getId());
            subQuery.where(qStr.toString(), subParams.toArray());
            todoSubQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);
            // Outer params are added only after the SQL is rendered, so a failure above adds none
            // and leaves an empty string.
            params.add(SearchEntityEnum.FORM.getType());
            params.add(filter.getLoggedIn().getId());
        } catch (Exception e) {
            logger.error("Error in buildTodoSubQuery", e);
        }
        return todoSubQuerySql;
    }

    /**
     * This method replaces the sub queries with actual entries 
     * @param sql
     * @param subQueries
     * @return
     */
    private String replaceDistUserSubQueries(String sql, Map<String, String> subQueries) {
        // Each of the five markers is replaced only if it appears in the text.
        sql = CommonUtils.replaceIfExists(sql, RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER, subQueries.get(RESPONSE_SHARES_EXISTS_SUBQUERY_PLACEHOLDER));
        sql = CommonUtils.replaceIfExists(sql, DIST_USERS_SUBQUERY_PLACEHOLDER, subQueries.get(DIST_USERS_SUBQUERY_PLACEHOLDER));
        // The outer manager marker must be replaced before the profile marker, because the profile
        // marker only appears once the outer manager subquery has been inserted.
        sql = CommonUtils.replaceIfExists(sql, REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER,
                subQueries.get(REVIEWER_MANAGER_EXISTS_SUBQUERY_PLACEHOLDER));
        sql = CommonUtils.replaceIfExists(sql, REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER,
                subQueries.get(REVIEWER_MANAGER_EXISTS_PROFILE_SUBQUERY_PLACEHOLDER));
        sql = CommonUtils.replaceIfExists(sql, TODO_SUBQUERY_PLACEHOLDER, subQueries.get(TODO_SUBQUERY_PLACEHOLDER));
        return sql;
    }

    /**
     * Counts the matching distribution users and, if any, adds the users of the requested page with their related data.
     */
    private int getDistributionUsers(Connection connection, String sql, String countSql, JdbcQuery distUsersQuery, List<DistributionUser> distUserVos,
            DistributionUserConverterConfig distUserConverterConfig) throws SQLException {
        int total = 0;
        try (PreparedStatement distUserStmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            distUsersQuery.setParameters(distUserStmtCount);
            try (ResultSet rsCount = distUserStmtCount.executeQuery()) {
                // An empty count result counts as zero.
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {
                try (PreparedStatement distUserStmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    distUsersQuery.setParameters(distUserStmt);
                    distUsersQuery.setQueryStatementProperties(distUserStmt);

                    try (ResultSet rs = distUserStmt.executeQuery()) {
                        distUsersQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            DistributionUser distributionUserVo = DistributionUserBuilder.build(rs);
                            // Related data is set row by row here, whereas findAll sets it on the
                            // whole page at once.
                            DistributionUserBuilder.setRelatedData(ao, distributionUserVo, distUserConverterConfig);
                            distUserVos.add(distributionUserVo);
                        }
                    }
                }
            }
        }
        return total;
    }

    @Override
    public List<Activity> getHistoryLogs(Long companyId, Long distributionUserId, Long distributionId) {
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();
        qStr.append("(").append("entity_type".toUpperCase()).append(" = ? ");
        params.add(EntityTypeEnum.DISTRIBUTION.getType());
        qStr.append(" AND ");
        qStr.append("entity_id".toUpperCase()).append(" = ? ");
        params.add(distributionId);

        qStr.append(" AND ");
        // The five ? marks are written out by hand and must match the five types added next.
        qStr.append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?, ?, ?, ?))");
        params.add(ActivityTypeEnum.DISTRIBUTION_CREATE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_UPDATE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_SCHEDULE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_EXTEND_DUE_DATE.getType());

        qStr.append(" OR ");
        qStr.append("(").append("entity_type".toUpperCase()).append(" = ? ");
        params.add(EntityTypeEnum.DISTRIBUTION_USER.getType());
        qStr.append(" AND ");
        qStr.append("entity_id".toUpperCase()).append(" = ? ").append(")");
        params.add(distributionUserId);

        Query query = Query.select().from(ActivityEntity.class).where(qStr.toString(), params.toArray()).order("created".toUpperCase() + " ASC");
        ActivityEntity[] entities = ao.find(ActivityEntity.class, query);

        List<Activity> result = new ArrayList<>();

        for (ActivityEntity entity : entities) {
            result.add(TransformUtils.toActivityImpl(entity));
        }

        return result;
    }

    @Override
    public DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser, Distribution distribution,
            DistributionVo distributionVo) {
        List<DistributionUserEntity> distUsersList = new ArrayList<>();
        saveOrUpdateDistributionUser(distributionUser, distribution, distributionVo, distUsersList);
        DistributionUserConverterConfig dUserConfig = new DistributionUserConverterConfig();
        dUserConfig.setUserConverterConfig(new UserConverterConfig());
        FormConverterConfig formConfig = new FormConverterConfig();
        formConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
        dUserConfig.setFormConverterConfig(formConfig);
        dUserConfig.setReviewerConverterConfig(new UserConverterConfig());
        dUserConfig.setHrUserConverterConfig(new UserConverterConfig());
        dUserConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
        dUserConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
        dUserConfig.setDistributionConverterConfig(new DistributionConverterConfig());
        // The list holds exactly the one entity saved above, so get(0) returns it.
        return DistributionUserConverter.distUserEntityToDistUserVO(distUsersList.get(0), dUserConfig);
    }

}
