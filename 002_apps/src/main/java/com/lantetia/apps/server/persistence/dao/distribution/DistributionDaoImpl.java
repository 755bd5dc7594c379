/*
 * Stores, queries and updates distributions, their per-user rows and their reminders, for a plugin
 * that keeps its data in ActiveObjects tables. Simple lookups go through ActiveObjects queries,
 * while paged listing, distribution-user loading and report user search build SQL with JdbcQuery
 * and run it over a raw JDBC connection inside a read-only TransactionalExecutor. Several read
 * methods first consult the current user from the authentication context: a user without
 * distribution view rights gets nothing, and a user who may only view their own distributions is
 * limited to rows they created. Write paths such as delete, updateEndDate and updateDistribution
 * change an entity, convert it to a value object and feed it back through update, which copies
 * every column and saves.
 */
package com.lantetia.apps.server.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.distribution.DistributionDao;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.server.converter.DistributionConverter;
import com.lantetia.apps.server.converter.DistributionReminderConverter;
import com.lantetia.apps.server.converter.DistributionUserConverter;
import com.lantetia.apps.server.converter.FormConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.DistributionBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.DistributionUserBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FormBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionReminderEntity;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionUserEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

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
 * Spring component implementing the distribution DAO; the class holds no per-request state, so
 * every call reads the current user afresh from authContext.
 */
@Component
public class DistributionDaoImpl implements DistributionDao<Distribution> {
    
    /**
     * Used only by the JDBC paths, which log and swallow exceptions instead of rethrowing them.
     */
    private Logger logger = LoggerFactory.getLogger(DistributionDaoImpl.class);
    
    /**
     * ActiveObjects access for entity get, find, count, create and delete, and for quoting
     * identifiers when building raw SQL.
     */
    private final ActiveObjects ao;

    /**
     * Supplies the current user; a null user skips the permission gates in findAll,
     * findAllByFormId's first check and getDistributionCount.
     */
    private final AuthenticationContext authContext;

    /**
     * Creates executors that hand a JDBC Connection to a callback, used wherever SQL is built by
     * JdbcQuery.
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Used by the deprecated findById to load distribution users and by delete to remove all users
     * of a distribution.
     */
    private final DistributionUserDao<DistributionUser> distributionUserDao;

    /**
     * Resolves user ids to full user records in batches when findById attaches distribution users.
     */
    private final UserDao<User> userDao;

    /**
     * Join condition from the distribution-user alias "du" to the distribution alias "d";
     * searchUsersForReports reuses it for each role it searches.
     */
    private static final String DISTRIBUTION_JOIN = "du.DISTRIBUTION_ID = d.ID";

    /**
     * Joins a first equality test to the next condition, as in "FORM_ID = ? AND IS_DELETED = ?".
     */
    private static final String EQUAL_QUESTION_MARK_AND = " = ? AND ";

    @Inject
    public DistributionDaoImpl(
            @ComponentImport final ActiveObjects ao,
            final AuthenticationContext authenticationContext,
            @ComponentImport final TransactionalExecutorFactory executorFactory,
            final DistributionUserDao<DistributionUser> distributionUserDao,
            final UserDao<User> userDao) {
        // Only ActiveObjects is checked for null here; the other collaborators are stored as
        // passed.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.executorFactory = executorFactory;
        this.distributionUserDao = distributionUserDao;
        this.userDao = userDao;
    }

    /**
     * Returns one page of non-deleted distributions that match the filter and that the current
     * user may see, with the form of each distribution filled in according to config. With an
     * empty sort the result is ordered newest first by creation time. The page and its total come
     * from two SQL statements that share one WHERE clause and parameter list.
     */
    @Override
    public Page<Distribution> findAll(Long companyId, Pageable pageable, DistributionFilter filter, DistributionConverterConfig config) {
        Sort sort = pageable.getSort();
        // Without a client sort the page would have no stable order, so creation time descending
        // is used.
        if (sort.isUnsorted()) {
            sort =  Sort.by(Sort.Direction.DESC, "created");
        }
        PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
        // A signed-in user without general view permission gets an empty page with total 0; no
        // query is run.
        if (authContext.getUser() != null && !FormPermission.hasViewDistPermission(authContext.getUser())) {
            List<Distribution> results = new ArrayList<>();
            return new PageImpl<>(results, pageRequest, 0);
        }
        // The two flags ask the SAL executor for a read-only transaction that need not be new.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<Distribution> result = executor.execute((Connection connection) -> {
            String fieldsStr = StringUtils.join(DistributionBuilder.FIELDS, ",");
            List<Distribution> list = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
                query.from(DistributionEntity.class).alias(DistributionEntity.class, "D");
                final StringBuilder whereClause = new StringBuilder();
                final List<Object> params = new ArrayList<>();
                // The deleted flag is always the first placeholder, so FALSE must be the first
                // parameter and the filter parameters follow in the order buildFindAllWhereClause
                // appends them.
                whereClause.append("D.").append(("is_deleted").toUpperCase()).append(" = ?");
                params.add(Boolean.FALSE);
                buildFindAllWhereClause(filter, whereClause, params, query);
                query.where(whereClause.toString(),params.toArray());
                // The count statement is taken before limit, offset and order are added to the
                // query, so it counts the whole filtered set. Example: 45 matches with page size
                // 20 gives total 45 even though page 2 holds 5 rows.
                String countSql = query.getSql(DistributionEntity.class, true);
                // Offset comes from Spring's Pageable, page number times page size, so page 2 of
                // size 20 starts at row 40.
                query.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                StringBuilder orderClause = buildFindAllOrderClause(pageRequest.getSort());
                query.order(orderClause.toString());
                String sql = query.getSql(DistributionEntity.class);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // When the count is zero the row query is skipped and an empty list is
                    // returned with total 0.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    // DistributionBuilder reads the columns listed in
                                    // DistributionBuilder.FIELDS from each row, so the select list
                                    // and the builder must stay in step.
                                    Distribution dist = DistributionBuilder.build(rs);
                                    list.add(dist);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findAll", e);
            }
            return new PageImpl<>(list, pageable, total);
        });

        // Forms are loaded after the transaction returns, one ActiveObjects get per distribution
        // on the page.
        for (Distribution dist: result.getContent()) {
            setForm(dist, config);
        }
        return result;
    }

    /**
     * Replaces the form stub on a distribution with a fully converted form when the config asks
     * for form data, and adds the form's shared users when the form config also asks for sharing
     * users. The stub must carry a form id, since it is used for the lookup.
     */
    private void setForm(Distribution dist, DistributionConverterConfig config) {
        if (config.getFormConverterConfig() != null) {
            FormEntity form = ao.get(FormEntity.class, dist.getForm().getId());
            dist.setForm(FormConverter.formEntityToFormVO(form, config.getFormConverterConfig()));
            if (config.getFormConverterConfig().getSharingUserConverterConfig() != null) {
                FormBuilder.setSharedUsers(ao, dist.getForm());
            }
        }
    }

    /**
     * Appends AND-joined conditions for the filter to whereClause and adds their values to params
     * in the same order. Example: form ids [5, 9] and status ids [2] add " AND D.FORM_ID IN ( ?,
     * ?)" and " AND D.STATUS  IN ( ?)", with params 5, 9, 2 after the leading FALSE.
     */
    private void buildFindAllWhereClause(DistributionFilter filter, StringBuilder whereClause,
            final List<Object> params, JdbcQuery query) {
        if (!CollectionUtils.isEmpty(filter.getFormIds())) {
            // One "?" per form id, so the IN list has as many placeholders as values are added
            // below.
            String placeholderFormCommaList = String.join(", ", Iterables.transform(filter.getFormIds(), Functions.constant("?")));
            // The form table is joined under alias F only when a form filter is present.
            query.join(FormEntity.class, "D." + ("form_id").toUpperCase() + " = F."
                    + ("id").toUpperCase()).alias(FormEntity.class, "F");
            whereClause.append(" AND ").append("D.").append(
                    ("form_id").toUpperCase()).append(" IN ( ").append(placeholderFormCommaList).append(")");
            params.addAll(filter.getFormIds());
        }
        if(!CollectionUtils.isEmpty(filter.getStatusIds()))
        {
            String placeholderStatusCommaList = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
            whereClause.append(" AND ").append("D.").append(
                    ("status").toUpperCase()).append("  IN ( ").append(placeholderStatusCommaList).append(")");
            params.addAll(filter.getStatusIds());
        }
        // With both dates the end date must fall BETWEEN the two, which in SQL includes both
        // bounds. With only one date the test is strict: after the start date or before the end
        // date.
        if(filter.getStartDate() != null && filter.getEndDate() != null){
            whereClause.append(" AND ").append("D.").append(
                    ("end_date").toUpperCase()).append(" BETWEEN ? AND ?");
            params.add(DateFormatter.getFromDate(filter.getStartDate()));
            params.add(DateFormatter.getToDate(filter.getEndDate()));
        } else {
            if(filter.getStartDate() != null) {
                whereClause.append(" AND ").append("D.").append(
                        ("end_date").toUpperCase()).append(" > ?");
                params.add(DateFormatter.getFromDate(filter.getStartDate()));
            }
            if(filter.getEndDate() != null) {
                whereClause.append(" AND ").append("D.").append(
                        ("end_date").toUpperCase()).append(" < ?");
                params.add(DateFormatter.getToDate(filter.getEndDate()));
            }
        }

        // A user who may not view every distribution but may view those they created sees only
        // rows whose CREATED_BY equals their account id.
        if (authContext.getUser() != null &&
                !FormPermission.hasViewDistributionPermForAny(authContext.getUser()) &&
                FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
            whereClause.append(" AND ").append("D.").append(("created_by").toUpperCase()).append(" = ?");
            params.add(authContext.getUser().getAccountId());
        }
    }

    /**
     * Maps API sort names to columns. Unknown properties are silently dropped. The entries are
     * separated by commas, so a sort with two recognised properties yields "D.TITLE
     * ASC, D.STATUS DESC".
     */
    private StringBuilder buildFindAllOrderClause(Sort sort) {

        StringBuilder orderClause = new StringBuilder();

        // Property names are compared exactly, so "Title" or "end_date" match nothing and add no
        // entry.
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();

            if ("title".equals(by)) {
                // The prefix depends on whether anything was appended before, so the first entry
                // has no leading comma; dir.name() gives ASC or DESC.
                orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("title".toUpperCase())
                .append(" ").append(dir.name());
            } else if ("endDate".equals(by)) {
                orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("end_date".toUpperCase())
                .append(" ").append(dir.name());
            } else if ("startDate".equals(by)) {
                orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("start_date".toUpperCase())
                .append(" ").append(dir.name());
            } else if ("created".equals(by)) {
                orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("created".toUpperCase())
                .append(" ").append(dir.name());
            } else if ("status".equals(by)) {
                orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("status".toUpperCase())
                .append(" ").append(dir.name());
            }
        }
        return orderClause;
    }

    /**
     * Inserts a distribution row from the value object and returns it converted with
     * distConverterConfig. OPEN_TILL starts out equal to the end date. The generated id is written
     * back into the passed value object, so the caller's object carries the new id afterwards.
     */
    @Override
    public Distribution create(Long companyId, DistributionVo dist, DistributionConverterConfig distConverterConfig) {
        DistributionEntity mapping = ao.create(DistributionEntity.class, 
                new DBParam("FORM_ID", dist.getForm().getId()),
                new DBParam("TITLE", dist.getTitle()),
                new DBParam("DESCRIPTION", dist.getDescription()),
                new DBParam("WORKFLOW_ID", dist.getWorkflowId()),
                new DBParam("START_DATE", dist.getStartDate()),
                new DBParam("END_DATE", dist.getEndDate()),
                new DBParam("REVIEW_PERIOD_START", dist.getReviewPeriodStart()),
                new DBParam("REVIEW_PERIOD_END", dist.getReviewPeriodEnd()),
                new DBParam("STATUS", dist.getStatus()),
                new DBParam("AUTO_CLOSE", dist.getIsAutoClose()),
                new DBParam("ANONYMITY", dist.getAnonymity()),
                new DBParam("OPEN_TILL", dist.getEndDate()),
                new DBParam("SCHEDULE_DATE", dist.getScheduleDate()),
                new DBParam("FORM_ID", dist.getForm().getId()));
        dist.setId(mapping.getId());
        // Audit fields are set on the entity after the insert.
        AOUtils.setAuditInfoOnCreate(mapping, authContext);
        return DistributionConverter.distributionEntityToDistributionVo(mapping, distConverterConfig);
    }

    /**
     * Overwrites every mapped column of the stored distribution with the value object's values,
     * including the deleted flag, form and workflow, then saves. Callers must therefore pass a
     * fully populated value object, because any field left null is written as null. The form and
     * workflow are looked up by the ids the object carries.
     */
    @Override
    public Distribution update(Long companyId, DistributionVo dist, DistributionConverterConfig distConverterConfig) {
        DistributionEntity entity = ao.get(DistributionEntity.class, dist.getId());
        FormEntity form = ao.get(FormEntity.class, dist.getForm().getId());
        WorkflowEntity workflow = ao.get(WorkflowEntity.class, dist.getWorkflowId());
        entity.setForm(form);
		entity.setAnonymity(dist.getAnonymity());
		entity.setDeleted(dist.isDeleted());
		entity.setDescription(dist.getDescription());
		entity.setEndDate(dist.getEndDate());
		entity.setIsAutoClose(dist.getIsAutoClose());
		entity.setOpenTill(dist.getOpenTill());
		entity.setReviewPeriodEnd(dist.getReviewPeriodEnd());
		entity.setReviewPeriodStart(dist.getReviewPeriodStart());
		entity.setScheduleDate(dist.getScheduleDate());
		entity.setStartDate(dist.getStartDate());
        entity.setStatus(dist.getStatus());
        entity.setTitle(dist.getTitle());
		entity.setWorkflow(workflow);
        // Audit fields are set before save so they are stored in the same write.
        AOUtils.setAuditInfoOnModify(entity, authContext);
		entity.save();
        
		// Reloads only the non-deleted distribution users of this distribution; they are attached
		// to the result only when the config asks for distribution-user data.
		Query q = Query.select().where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ").append(" AND ").append(("is_deleted").toUpperCase()).append(" = ? ").toString(),
		        entity.getId(), Boolean.FALSE);
        DistributionUserEntity[] distUsers = ao.find(DistributionUserEntity.class, q);
        Distribution distribution = DistributionConverter.distributionEntityToDistributionVo(entity, distConverterConfig);
        if (distConverterConfig.getDistributionUsersConverterConfig() != null) {
            distribution.setDistributionUsers(DistributionUserConverter.toDistributionUserColl(Lists.newArrayList(distUsers), 
                    distConverterConfig.getDistributionUsersConverterConfig()));
        }
        return distribution;
    }

    /**
     * Goes from a distribution-user id to its parent distribution and converts it with
     * FormTransformUtils instead of a converter config.
     */
    @Override
    @Deprecated
    public Distribution findByDistUserId(Long companyId, Long id) {
        DistributionUserEntity entity = ao.get(DistributionUserEntity.class, id);
        return FormTransformUtils.toDistributionImpl(entity.getDistribution());
    }

    /**
     * Goes from a distribution-user id to its parent distribution, converted with the given
     * config.
     */
    @Override
    public Distribution findByDistUserId(Long companyId, Long id, DistributionConverterConfig config) {
        DistributionUserEntity entity = ao.get(DistributionUserEntity.class, id);
        return DistributionConverter.distributionEntityToDistributionVo(entity.getDistribution(), config);
    }

    /**
     * Lists non-deleted distributions of one form, using the same permission rules as findAll: no
     * general view permission gives an empty list, and creator-only permission limits the list to
     * the user's own distributions. Each entry is converted with a default config.
     */
    @Override
    public List<Distribution> findAllByFormId(Long companyId, Long formId) {
        if (authContext.getUser() != null && !FormPermission.hasViewDistPermission(authContext.getUser())) {
            return new ArrayList<>();
        }
        final StringBuilder whereClause = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        whereClause.append(("form_id").toUpperCase()).append(EQUAL_QUESTION_MARK_AND)
            .append(("is_deleted").toUpperCase()).append(" = ?");
        params.add(formId);
        params.add(Boolean.FALSE);

        // Params stay aligned with the placeholders: form id, FALSE, then the account id when this
        // branch adds the CREATED_BY test.
        if (!FormPermission.hasViewDistributionPermForAny(authContext.getUser()) &&
                FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
            whereClause.append(" AND ").append(("created_by").toUpperCase()).append(" = ?");
            params.add(authContext.getUser().getAccountId());
        }

        Query q = Query.select().where(whereClause.toString(), params.toArray());
        DistributionEntity[] entities = ao.find(DistributionEntity.class, q);
        List<Distribution> list = new ArrayList<>();
        for (DistributionEntity mapping : entities) {
            Distribution d = DistributionConverter.distributionEntityToDistributionVo(mapping, new DistributionConverterConfig());
            list.add(d);
        }
        return list;
    }

    /**
     * Counts what findAllByFormId would return, using the same WHERE clause and permission rules,
     * without loading rows.
     */
    @Override
    public long getDistributionCount(Long companyId, Long formId) {
        if (authContext.getUser() != null && !FormPermission.hasViewDistPermission(authContext.getUser())) {
            return 0;
        }
        StringBuilder whereClause = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        whereClause.append(("form_id").toUpperCase()).append(EQUAL_QUESTION_MARK_AND)
            .append(("is_deleted").toUpperCase()).append(" = ?");
        params.add(formId);
        params.add(Boolean.FALSE);
        if (!FormPermission.hasViewDistributionPermForAny(authContext.getUser()) &&
                FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
            whereClause.append(" AND ").append(("created_by").toUpperCase()).append(" = ?");
            params.add(authContext.getUser().getAccountId());
        }
        Query q = Query.select().where(whereClause.toString(), params.toArray());
        return ao.count(DistributionEntity.class, q);
    }

    /**
     * Tells whether any non-deleted distribution uses the form; unlike getDistributionCount it
     * applies no permission filter.
     */
    @Override
    public boolean hasDistributions(Long companyId, Long formId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(("form_id").toUpperCase()).append(" = ? ").append(" AND ")
            .append(("is_deleted").toUpperCase()).append(" = ? ");
        Query q = Query.select().where(whereClause.toString(), formId, false);
        return ao.count(DistributionEntity.class, q) > 0;
    }

    /**
     * True when a row of this distribution names the user as reviewer and has the manager
     * responder type; the parameters follow the placeholder order reviewer, distribution,
     * responder type.
     */
    @Override
    public boolean isUserManagerInDistribution(Long companyId, Long distId, Long UserId) {
        StringBuilder where = new StringBuilder();
        where.append("reviewer_id".toUpperCase() +
                " = ? AND " + "distribution_id".toUpperCase() +
                " = ? AND " + "responder_type".toUpperCase() +
                " = ?");
        List params = new ArrayList<>();
        params.add(UserId);
        params.add(distId);
        params.add(DistributionUserVo.responderTypeManager);
        Query q = Query.select().where(where.toString(), params.toArray());
        int count = ao.count(DistributionUserEntity.class, q);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads a distribution through FormTransformUtils and, when asked, its users through the
     * distribution-user DAO; the workflow id is copied from the entity when one is linked.
     */
    @Override
    @Deprecated
    public Distribution findById(Long companyId, Long id, boolean withDistUsers) {
        DistributionEntity entity = ao.get(DistributionEntity.class, id);
        Distribution dist = FormTransformUtils.toDistributionImplComplete(entity);

        if (entity != null && entity.getWorkflow() != null) {
            dist.setWorkflowId(entity.getWorkflow().getId());
        }
        if (entity != null && withDistUsers) {
            dist.setDistributionUsers(distributionUserDao.findByDistributionId(companyId, id));
        }
        return dist;
    }

    /**
     * Loads and converts a distribution, copies its workflow id, and when withDistUsers is set
     * attaches its non-deleted users with full user records for every role. Shared form users are
     * added when the config asks for sharing users.
     */
    @Override
    public Distribution findById(Long companyId, Long id, boolean withDistUsers, DistributionConverterConfig distConverterConfig) {
        DistributionEntity entity = ao.get(DistributionEntity.class, id);
        Distribution dist = DistributionConverter.distributionEntityToDistributionVo(entity, distConverterConfig);

        if (entity != null && entity.getWorkflow() != null) {
            dist.setWorkflowId(entity.getWorkflow().getId());
        }
        if (entity != null && withDistUsers) {
            dist.setDistributionUsers(getDistUsers(id));

            // Ids from the four user roles go into one set, so a person who appears in several
            // rows or roles is looked up only once.
            Set<Long> userIds = new HashSet<>();
            userIds.addAll(dist.getDistributionUsers().stream()
                    .filter(du -> du.getUser() != null)
                    .map(DistributionUser::getUser)
                    .map(User::getId)
                    .collect(Collectors.toSet()));
            userIds.addAll(dist.getDistributionUsers().stream()
                  .filter(du -> du.getReviewer() != null)
                    .map(DistributionUser::getReviewer)
                    .map(User::getId)
                    .collect(Collectors.toSet()));
            userIds.addAll(dist.getDistributionUsers().stream()
                    .filter(du -> du.getAssignedToUser() != null)
                    .map(DistributionUser::getAssignedToUser)
                    .map(User::getId)
                    .collect(Collectors.toSet()));
            userIds.addAll(dist.getDistributionUsers().stream()
                    .filter(du -> du.getHrUser() != null)
                    .map(DistributionUser::getHrUser)
                    .map(User::getId)
                    .collect(Collectors.toSet()));
            // With no referenced users the user lookup is skipped.
            if (!userIds.isEmpty()) {
                setDistUsersData(companyId, userIds, dist);
            }
        }
        if (dist.getForm() != null && distConverterConfig.getFormConverterConfig() != null &&
                distConverterConfig.getFormConverterConfig().getSharingUserConverterConfig() != null) {
            FormBuilder.setSharedUsers(ao, dist.getForm());
        }
        return dist;
    }

    /**
     * Loads the given users in batches of ids, passing 1000 to getTypeChunkList as the batch size,
     * and replaces each user reference on the distribution users with the loaded record. A page
     * size of Integer.MAX_VALUE lets each batch come back as a single page. If a referenced id is
     * not returned, the map lookup gives null and that role is set to null.
     */
    private void setDistUsersData(Long companyId, Set<Long> userIds, Distribution dist) {
        Map<Long, UserVo> userMap = new HashMap<>();
        List<List<Long>> batches = CommonUtils.getTypeChunkList(Lists.newArrayList(userIds), 1000);
        for (List<Long> batch : batches) {
            UserFilter filter = UserFilter.init().ids(batch).build();
            PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
            Page<User> usersPage = userDao.findAll(companyId, filter, pageable, new UserConverterConfig());
            for (User user : usersPage.getContent()) {
                userMap.put(user.getId(), UserVo.populate(user));
            }
        }
        // The same map serves all four roles, which is why findById gathered their ids into one
        // set.
        dist.getDistributionUsers().forEach(distUser -> {
            if (distUser.getUser() != null) {
                distUser.setUser(userMap.get(distUser.getUser().getId()));
            }

            if (distUser.getReviewer() != null) {
                distUser.setReviewer(userMap.get(distUser.getReviewer().getId()));
            }
            if (distUser.getAssignedToUser() != null) {
                distUser.setAssignedToUser(userMap.get(distUser.getAssignedToUser().getId()));
            }
            if (distUser.getHrUser() != null) {
                distUser.setHrUser(userMap.get(distUser.getHrUser().getId()));
            }
        });
    }

    /**
     * Reads the non-deleted users of one distribution over JDBC, ordered by id ascending, building
     * each with DistributionUserBuilder. A failure is logged and the rows read before it are
     * returned.
     */
    private List<DistributionUser> getDistUsers(Long distId) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            List<DistributionUser> distUsers = new ArrayList<>();
            try {
                // Column names are prefixed with the "du" alias to match the FROM alias set below.
                String fields = StringUtils.join(DistributionUserBuilder.getFields("du"), ", ");
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du");
                StringBuilder queryString = new StringBuilder();
                List<Object> params = new ArrayList<>();
                queryString.append("du").append(".").append(("distribution_id").toUpperCase()).append(" = ").append("? ");
                params.add(distId);
                queryString.append("AND");
                queryString.append(" du").append(".").append(("is_deleted").toUpperCase()).append(" = ").append("?");
                params.add(Boolean.FALSE);

                query.where(queryString.toString(), params.toArray());
                query.order("du." + ("id").toUpperCase() + " ASC");
                String sql = query.getSql(DistributionUserEntity.class);

                try (PreparedStatement stmt = connection.prepareStatement(sql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            DistributionUser distUser = DistributionUserBuilder.build(rs);
                            distUsers.add(distUser);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in getDistUsers", e);
            }
            return distUsers;
        });
    }

    /**
     * Returns every reminder of the distribution, sent or not, converted with the given config.
     */
    @Override
    public List<DistributionReminder> findDistReminderById(Long companyId, Long distributionId, DistributionReminderConverterConfig distReminderConverterConfig) {
        Query q = Query.select().where("distribution_id".toUpperCase() + " = ?  ", distributionId);

        DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
        ArrayList<DistributionReminderEntity> list = Lists.newArrayList(entities);
        return DistributionReminderConverter.toDistributionReminderColl(list, distReminderConverterConfig);
    }

    /**
     * Loads reminders for several distributions in one query and groups them by distribution id.
     * Example: ids [7, 9] give a map with keys 7 and 9, and each list keeps the ascending
     * reminder-date order of the query. An empty or null id list returns an empty map without
     * querying.
     */
    @Override
    public Map<Long, List<DistributionReminder>> findDistReminderByIds(Long companyId, List<Long> distIds) {
        if(!CollectionUtils.isEmpty(distIds))
        {
            DistributionReminderConverterConfig distReminderConverterConfig = new DistributionReminderConverterConfig();
            // The distribution config is attached so that each converted reminder carries its
            // distribution, whose id is the grouping key below.
            DistributionConverterConfig distConfig = new DistributionConverterConfig();
            distReminderConverterConfig.setDistributionConverterConfig(distConfig);
            Map<Long, List<DistributionReminder>> result = new HashMap<>();
            String distIdsList = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(("distribution_id").toUpperCase()).append(" IN ( "+distIdsList+" ) ");
            List<Object> paramArray = new ArrayList<>();
            paramArray.addAll(distIds);
            Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
            q.order(" " + ("reminder_date").toUpperCase() + " " + Sort.Direction.ASC.toString());
            DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
            List<DistributionReminder> lst = DistributionReminderConverter.toDistributionReminderColl(Lists.newArrayList(entities),
                    distReminderConverterConfig);
            for (DistributionReminder reminder: lst) {
                // The list is fetched or created and put back each time, so the first reminder of
                // a distribution creates its entry.
                List<DistributionReminder> list = result.getOrDefault(reminder.getDistribution().getId(), new ArrayList<>());
                list.add(reminder);
                result.put(reminder.getDistribution().getId(), list);
            }
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Replaces the reminders of distVo: all stored reminders for its id are deleted, then one
     * unsent reminder is created per entry of distVo.getReminders(). Calling it twice with the
     * same list leaves one copy of each reminder.
     */
    @Override
    public void createDistributionReminders(Long companyId, Distribution distVo, Distribution distribution) {
        Query q = Query.select().where("distribution_id".toUpperCase() + " = ?  ", distVo.getId());
        DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
        for(DistributionReminderEntity entity : entities) {
            ao.delete(entity);
        }

        for(DistributionReminder reminder : distVo.getReminders()) {
            ao.create(DistributionReminderEntity.class,
                    new DBParam("reminder_date".toUpperCase(), reminder.getReminderDate()),
                    new DBParam("reminder_sent".toUpperCase(), false),
                    new DBParam("distribution_id".toUpperCase(), distVo.getId()));
        }
    }

    /**
     * Sets only the status and audit fields of one distribution and saves it, without the full
     * copy that update performs.
     */
    @Override
    public void updateDistributionStatus(Long companyId, Long distId, Long status) {
        DistributionEntity entity = ao.get(DistributionEntity.class, distId);
        entity.setStatus(status);
        AOUtils.setAuditInfoOnModify(entity, authContext);
        entity.save();
    }

    /**
     * Soft-deletes a distribution: it marks the entity deleted, removes its users through the
     * distribution-user DAO, then sends the entity through update so the flag is saved. Any
     * exception, including one from a missing id, turns into a false result instead of
     * propagating.
     */
    @Override
    public ServiceResponse<Boolean> delete(Long companyId, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Boolean success = Boolean.FALSE;
        DistributionEntity entity = null;
        try {

            entity = ao.get(DistributionEntity.class, id);
            // This change is not saved here; it reaches the database only because the conversion
            // below copies it into the value object that update writes.
            entity.setDeleted(true);
            distributionUserDao.deleteAllByDistributionId(companyId, id);
            // Form and workflow configs are set so the converted value object carries the form and
            // workflow that update looks up by id.
            DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
            distributionConverterConfig.setFormConverterConfig(new FormConverterConfig());
            distributionConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
            distributionConverterConfig.setDistributionUsersConverterConfig(new DistributionUserConverterConfig());
            update(companyId, DistributionVo.populate(
                            DistributionConverter.distributionEntityToDistributionVo(entity, distributionConverterConfig)),
                            new DistributionConverterConfig());
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return response.setInstance(success);
    }

    /**
     * Finds distributions whose schedule date is at or before currentDate and whose status equals
     * the given status, converted by FormTransformUtils.
     */
    @Override
	public List<Distribution> getPastDatedDistributions(Long companyId, Long status, Date currentDate) {
		Query query = Query.select().where("schedule_date".toUpperCase() + " <= ? AND " + ("status").toUpperCase() + " = ?",
				currentDate, status);
		DistributionEntity[] entities = ao.find(DistributionEntity.class, query);
		ArrayList<DistributionEntity> list = Lists.newArrayList(entities);
		return FormTransformUtils.toDistributionImplColl(list);
	}

    /**
     * Saves a full distribution through update with a default converter config.
     */
    @Override
    public void updateDistribution(Long companyId, Distribution distribution) {
        update(companyId, DistributionVo.populate(distribution), new DistributionConverterConfig());
    }

    /**
     * Sets both the end date and OPEN_TILL to dueDate, then saves them by converting the entity
     * and passing it through update. The form config is set so update can resolve the form id.
     */
    @Override
    public Distribution updateEndDate(Long companyId, Long id, Date dueDate) {
        DistributionEntity entity = ao.get(DistributionEntity.class, id);
        entity.setEndDate(dueDate);
        entity.setOpenTill(dueDate);
        DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
        distributionConverterConfig.setFormConverterConfig(new FormConverterConfig());
        return update(companyId, DistributionVo.populate(
                DistributionConverter.distributionEntityToDistributionVo(entity, distributionConverterConfig)),
                new DistributionConverterConfig());
    }

    /**
     * Returns reminders due at or before dueDate that are not yet marked sent, so a reminder stops
     * showing up here once updateReminder stores it as sent.
     */
    @Override
    public List<DistributionReminder> getExpiredReminders(Long companyId, Date dueDate, DistributionReminderConverterConfig distributionReminderConverterConfig) {
        Query q = Query.select().where("reminder_date".toUpperCase() + " <= ?  AND "+ ("reminder_sent").toUpperCase() +" = ?", dueDate, false);
        DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
        ArrayList<DistributionReminderEntity> list = Lists.newArrayList(entities);
        return DistributionReminderConverter.toDistributionReminderColl(list, distributionReminderConverterConfig);
    }

    /**
     * Copies only the reminder date and sent flag onto the stored reminder and saves it.
     */
    @Override
    public void updateReminder(Long companyId, DistributionReminder distributionReminder) {
        DistributionReminderEntity entity = ao.get(DistributionReminderEntity.class, distributionReminder.getId());
        entity.setReminderDate(distributionReminder.getReminderDate());
        entity.setReminderSent(distributionReminder.getReminderSent());
        entity.save();
    }

    /**
     * True when a distribution-user row of this distribution has userId as its user and the
     * manager responder type.
     */
    @Override
    public boolean isUserManagerInDistributionUser(Long companyId, Long distId, Long currentUserId, Long userId) {
        Query q = Query.select().where("user_id".toUpperCase() +
                " = ? AND " + "distribution_id".toUpperCase() +
                " = ? AND " + "responder_type".toUpperCase() + " = ?",
                userId, distId, DistributionUserVo.responderTypeManager);
        DistributionUserEntity [] entities = ao.find(DistributionUserEntity.class, q);

        return (entities != null && entities.length > 0);
    }

    /**
     * Finds users linked to the given distributions whose key or display name contains the search
     * text, ignoring case. searchFrom picks the role: 1 matches users, 2 reviewers and 3 HR
     * responders, and null searches all three, adding each result to the same list. Example: text
     * "ann" becomes the pattern "%ann%", which matches a display name "Joanna".
     */
    @Override
    public List<User> searchUsersForReports(Long companyId, String query, List<Long> distIds, Integer searchFrom) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
            List<User> userVos = new ArrayList<>();
            try {
                JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                final StringBuilder whereClause = new StringBuilder();
                final List<Object> params = new ArrayList<>();

                // Column names are quoted through DaoHelper with ActiveObjects so they match the
                // database's identifier rules.
                String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
                String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);

                // Distribution ids take the first placeholders, so params starts with them before
                // the two search patterns.
                whereClause.append("d." + ("id").toUpperCase() + " IN (");
                String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(distIds, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(") ");
                params.addAll(distIds);

                // The subquery's two LIKE placeholders are embedded in the outer WHERE text, so
                // their values are added to the outer params right after the distribution ids.
                JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ue." + ("id").toUpperCase(), false);
                userSubQuery.from(UserEntity.class).alias(UserEntity.class, "ue")
                        .where("LOWER(" + keyColumn
                                + ") LIKE LOWER(?) OR LOWER(" + displayNameColumn + ") LIKE LOWER(?) ");

                whereClause.append("AND u.ID IN (")
                        .append(userSubQuery.getSql(UserEntity.class))
                        .append(")");
                params.add("%" + query + "%");
                params.add("%" + query + "%");

                if (searchFrom == null || 1 == searchFrom) {
                //user
                usersQuery.join(DistributionUserEntity.class,"u.ID = du.USER_ID")
                        .alias(DistributionUserEntity.class,"du");
                usersQuery.join(DistributionEntity.class,DISTRIBUTION_JOIN)
                        .alias(DistributionEntity.class,"d");
                    // Distinct drops duplicates when a user appears in several rows of the matched
                    // distributions.
                    usersQuery.distinct();
                    usersQuery.where(whereClause.toString(), params.toArray());

                    getDistributionUserResult(connection, usersQuery, userVos);
                }
                if (searchFrom == null || 2 == searchFrom) {
                //manager
                usersQuery.join(DistributionUserEntity.class,"u.ID = du.REVIEWER_ID")
                        .alias(DistributionUserEntity.class,"du");
                usersQuery.join(DistributionEntity.class,DISTRIBUTION_JOIN)
                        .alias(DistributionEntity.class,"d");
                    usersQuery.distinct();
                    usersQuery.where(whereClause.toString(), params.toArray());

                    getDistributionUserResult(connection, usersQuery, userVos);
                }
                if (searchFrom == null || 3 == searchFrom) {
                //HR
                usersQuery.join(DistributionUserEntity.class,"u.ID = du.HR_RESPONSE_BY_ID")
                        .alias(DistributionUserEntity.class,"du");
                    usersQuery.join(DistributionEntity.class, DISTRIBUTION_JOIN).alias(DistributionEntity.class,"d");
                    usersQuery.distinct();
                    usersQuery.where(whereClause.toString(), params.toArray());

                    getDistributionUserResult(connection, usersQuery, userVos);
                }
            } catch (Exception e) {
                logger.error("Error in searchUsersForReports", e);
            }
            return userVos;
        });
    }

    /**
     * Runs the built user query and appends each row, built by UserBuilder, to userVos; SQL errors
     * propagate to the caller, which logs them.
     */
    private void getDistributionUserResult(Connection connection, JdbcQuery usersQuery, List<User> userVos)
            throws SQLException {
        String sql = usersQuery.getSql(UserEntity.class);
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            usersQuery.setParameters(stmt);
            usersQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                usersQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    userVos.add(UserBuilder.build(rs));
                }
            }
        }
    }

    /**
     * Converts every non-deleted distribution with the given config; no permission filter is
     * applied.
     */
    @Override
    public List<Distribution> findAllByDistribution(Long companyId, DistributionConverterConfig config) {
        Query q = Query.select().where(("is_deleted").toUpperCase()+" = ?", Boolean.FALSE);
        DistributionEntity[] entities = ao.find(DistributionEntity.class, q);

        List<Distribution> list = new ArrayList<>();
        for (DistributionEntity mapping : entities) {
            Distribution d = DistributionConverter.distributionEntityToDistributionVo(mapping, config);
            list.add(d);
        }
        return list;
    }

    /**
     * Counts all non-deleted distributions; the int count from ActiveObjects is widened to Long.
     */
    @Override
    public Long countDistributions(Long companyId) {
        Query q = Query.select().where(("is_deleted").toUpperCase()+" = ?", Boolean.FALSE);
        return (long) ao.count(DistributionEntity.class, q);
    }

    /**
     * True when the activity log has at least one create, schedule or distribute entry for this
     * distribution; the three enum values fill the IN list in that order.
     */
    @Override
    public boolean isHistoryPresentInActivityLogs(Long companyId, Long distributionId) {
        StringBuilder qStr = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        qStr.append(("entity_type").toUpperCase()).append(" = ?");
        params.add(EntityTypeEnum.DISTRIBUTION.getType());
        qStr.append(" AND ");
        qStr.append(("entity_id").toUpperCase()).append(" = ?");
        params.add(distributionId);
        qStr.append(" AND ");
        qStr.append(("activity_type").toUpperCase()).append(" IN (?, ?, ?)");
        params.add(ActivityTypeEnum.DISTRIBUTION_CREATE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_SCHEDULE.getType());
        params.add(ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE.getType());
        Query query = Query.select().from(ActivityEntity.class).where(qStr.toString(), params.toArray());
        int count = ao.count(ActivityEntity.class, query);
        return count > 0;
    }

	/**
	 * True when no non-deleted distribution user of this distribution lacks a workflow entry, so a
	 * distribution with no users at all also counts as distributed.
	 */
	@Override
	public boolean checkDistributed(Long companyId, Long distributionId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("distribution_id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ");
		qStr.append("is_deleted".toUpperCase()).append(" = ? ");
		qStr.append(" AND ");
		qStr.append("workflow_entry_id".toUpperCase()).append(" IS NULL ");
		Query query = Query.select().from(DistributionUserEntity.class).where(qStr.toString(), distributionId, false);
		return ao.count(DistributionUserEntity.class, query) == 0;
	}
}
