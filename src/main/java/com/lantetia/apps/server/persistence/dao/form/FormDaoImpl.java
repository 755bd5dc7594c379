/*
 * Reads and writes forms through ActiveObjects, turning form value objects into entity rows and
 * back. Create, update and soft delete use the entity API directly, and update also rewrites the
 * form's label rows and reconciles its per-user sharing rows. The paged listing builds raw SQL
 * inside a SAL transactional executor. The filter, label and permission helpers each grow a where
 * clause and a matching parameter list, in that order. Sub queries that can only be written later
 * are left as text placeholders and spliced in after the main SQL is generated. A usage report
 * counts distinct responses per user and writes the counts into the map it was given.
 */
package com.lantetia.apps.server.persistence.dao.form;

import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.converter.FormConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FormBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.FormTransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.server.persistence.entity.form.FormLabelEntity;
import com.lantetia.apps.server.persistence.entity.form.FormTemplateEntity;
import com.lantetia.apps.server.persistence.entity.form.FormUserSharingEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseAnswerEntity;
import com.lantetia.apps.server.persistence.entity.response.ResponseEntity;
import com.lantetia.apps.server.persistence.entity.workflow.WorkflowEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
 * Data Access Object for persisting information about forms.
 */
@Component
public class FormDaoImpl implements FormDao<Form> {
    /**
     * Shared by findAll and getReport, which log their failures here instead of throwing.
     */
    private Logger logger = LoggerFactory.getLogger(FormDaoImpl.class);
    /**
     * The ActiveObjects handle behind every entity read and write, and the source of the table
     * metadata used by JdbcQuery.
     */
    private final ActiveObjects ao;
    /**
     * Current user lookup, used for audit fields, the view permission checks and the sharing sub
     * query.
     */
    private final AuthenticationContext authContext;

    /**
     * Supplies the executors that give findAll and getReport a raw JDBC connection.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    /**
     * Token put into the where clause by buildPermissionClause and later replaced by the SQL from
     * getFormSharingSubQuerySql. It works only while this text appears nowhere else in the
     * generated SQL.
     */
    private static final String FORM_SHARING_SUBQUERY_PLACEHOLDER = "$FORM_SHARING_SUBQUERY_PLACEHOLDER$"; //$NON-NLS-1$
    /**
     * Constructor.
     *
     * @param ao                          Injected instance of {@link ActiveObjects}
     * @param authenticationContext       Injected instance of {@link AuthenticationContext}
     * @param transactionalExecutorFactory Injected instance of {@link TransactionalExecutorFactory}
     */
    @Inject
    public FormDaoImpl(@ComponentImport final ActiveObjects ao,
                       final AuthenticationContext authenticationContext,
                       @ComponentImport final TransactionalExecutorFactory transactionalExecutorFactory) {
        // Only ao is checked for null here. The other two collaborators are stored as given.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    /**
     * Copies the scalar fields onto the stored entity, then updates each relation only when the
     * value object carries it. Entity field changes are written by the save call at the end. Label
     * and sharing rows are written immediately by their own create and delete calls.
     */
    @Override
    public Form update(Long companyId, FormVo formVo) {
        FormEntity formEntity = ao.get(FormEntity.class, formVo.getId());
        formEntity.setName(formVo.getName());
        formEntity.setDescription(formVo.getDescription());
        formEntity.setStatus(formVo.getStatus());
        formEntity.setArchiveMessage(formVo.getArchiveMessage());
        formEntity.setSettings(formVo.getSettings());
        // A missing deleted flag counts as false. It is also written back into the caller's value
        // object.
        if (formVo.getDeleted() == null) {
            formVo.setDeleted(false);
        }
        formEntity.setDeleted(formVo.getDeleted());

        //update modified person
        if (formVo.getModifiedByUser() != null && formVo.getModifiedByUser().getId() != null && formVo.getModifiedByUser().getId() > 0) {
            UserEntity modifiedUser = ao.get(UserEntity.class, formVo.getModifiedByUser().getId());
            formEntity.setModifiedByUser(modifiedUser);
        }
        //update template
        if (formVo.getFormTemplate() != null && formVo.getFormTemplate().getId() != null && formVo.getFormTemplate().getId() > 0) {
            FormTemplateEntity formTemplate = ao.get(FormTemplateEntity.class, formVo.getFormTemplate().getId());
            formEntity.setFormTemplate(formTemplate);
        }
        //update shareUsers
        if (formVo.getSharedUsers() != null) {
            createOrUpdateFormSharing(formVo);
        }
        //update workflow
        if (formVo.getWorkflow() != null && formVo.getWorkflow().getId() != null && formVo.getWorkflow().getId() > 0) {
            WorkflowEntity workflow = ao.get(WorkflowEntity.class, formVo.getWorkflow().getId());
            formEntity.setWorkflow(workflow);
        }
        //replace labels
        if (formVo.getLabels() != null) {
            ao.deleteWithSQL(FormLabelEntity.class, "form_id".toUpperCase() + " = ?", formVo.getId());
            for (Label label : formVo.getLabels()) {
                ao.create(FormLabelEntity.class, new DBParam("form_id".toUpperCase(), formVo.getId())
                        , new DBParam("label_id".toUpperCase(), label.getId()));
            }
        }
        // Audit fields are set before save so they are written in the same save as the other
        // changes.
        AOUtils.setAuditInfoOnModify(formEntity, this.authContext);
        formEntity.save();
        return FormConverter.formEntityToFormVO(formEntity, new FormConverterConfig());
    }

    /**
     * delete unused data and add new Sharing data
     */
    private void createOrUpdateFormSharing(FormVo formVo) {
        // Syncs the sharing rows with the requested users. Example: stored users {1, 2} and
        // requested users {2, 3} delete the row for 1, keep 2, and create 3.
        Set<UserVo> sharedUsers = formVo.getSharedUsers();
        Query query = Query.select().from(FormUserSharingEntity.class);
        query.where(new StringBuilder("form_id".toUpperCase()).append(" = ? ").toString(), formVo.getId());
        List<Long> ignoreEntities = new ArrayList<>();
        FormUserSharingEntity[] sharings = ao.find(FormUserSharingEntity.class, query);
        for (FormUserSharingEntity entity : sharings) {
            // Users are matched by id only, so two UserVo objects with the same id count as the
            // same user.
            if (sharedUsers.stream().noneMatch(u -> entity.getUser().getId().equals(u.getId()))) {
                ao.delete(entity);
            } else {
                // Ids kept here are skipped in the insert pass, so a user who is already shared
                // gets no duplicate row.
                ignoreEntities.add(entity.getUser().getId());
            }
        }
        sharedUsers.forEach(u -> {
            if (!ignoreEntities.contains(u.getId())) {
                ao.create(FormUserSharingEntity.class, new DBParam("form_id".toUpperCase(), formVo.getId())
                        , new DBParam("user_id".toUpperCase(), u.getId()));
            }
        });
    }

    /**
     * Inserts a single row with every column in one create call. Missing relations are stored as
     * null ids. Labels and sharing are not written here, only by update.
     */
    @Override
    public Form create(Long companyId, FormVo formVo) {
        Long formTemplateId = null;
        if (formVo.getFormTemplate() != null) {
            formTemplateId = formVo.getFormTemplate().getId();
        }
        Long workflowId = null;
        if (formVo.getWorkflow() != null) {
            workflowId = formVo.getWorkflow().getId();
        }
        Long modifiedByUserId = null;
        // Unlike template and workflow, the modifying user id is kept only when it is positive. A
        // template or workflow id of 0 would be stored as given.
        if (formVo.getModifiedByUser() != null && formVo.getModifiedByUser().getId() != null
                && formVo.getModifiedByUser().getId() > 0) {
            modifiedByUserId = formVo.getModifiedByUser().getId();
        }
        if (formVo.getDeleted() == null) {
            formVo.setDeleted(false);
        }
        // Null deleted and default flags are stored as false, and the caller's value object is
        // updated to match.
        if (formVo.getIsDefault() == null) {
            formVo.setIsDefault(false);
        }
        FormEntity formEntity = ao.create(FormEntity.class,
                new DBParam("name".toUpperCase(), formVo.getName()),
                new DBParam("description".toUpperCase(), formVo.getDescription()),
                new DBParam("status".toUpperCase(), formVo.getStatus()),
                new DBParam("archive_message".toUpperCase(), formVo.getArchiveMessage()),
                new DBParam("settings".toUpperCase(), formVo.getSettings()),
                new DBParam("is_deleted".toUpperCase(), formVo.getDeleted()),
                new DBParam("is_default".toUpperCase(), formVo.getIsDefault()),
                new DBParam("workflow_id".toUpperCase(), workflowId),
                new DBParam("form_template_id".toUpperCase(), formTemplateId),
                new DBParam("modified_by_id".toUpperCase(), modifiedByUserId)
        );
        // Default forms are given audit info with a null context instead of the current user's
        // context.
        if (Boolean.TRUE.equals(formVo.getIsDefault())) {
            AOUtils.setAuditInfoOnCreate(formEntity, null);
        } else {
            AOUtils.setAuditInfoOnCreate(formEntity, this.authContext);
        }
        // The result comes from FormTransformUtils, whereas update uses FormConverter with a
        // default config.
        return FormTransformUtils.formEntityToFormVo(formEntity);

    }

    /**
     * Loads by primary key without the is_deleted filter, so soft-deleted forms are returned too.
     */
    @Override
    @Deprecated
    public Optional<Form> findById(Long companyId, Long id) {
        FormEntity formEntity = ao.get(FormEntity.class, id);
        return Optional.ofNullable(FormTransformUtils.formEntityToFormVo(formEntity));
    }

    /**
     * Returns only a non-deleted form, using the converter config the caller passes in. When no
     * row matches, the Optional is empty.
     */
    @Override
    public Optional<Form> findById(Long companyId, Long id, FormConverterConfig formConverterConfig) {
        Query query = Query.select().where(new StringBuilder().append("id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ")
                .toString(), id, false);
        FormEntity[] entities = ao.find(FormEntity.class, query);
        // The id is the primary key, so at most one row is expected, and the first is taken.
        if (entities.length > 0) {
            FormEntity entity = entities[0];
            Form form = FormConverter.formEntityToFormVO(entity, formConverterConfig);
            // Shared users are loaded in a separate step, and only when the config asks for them.
            if (formConverterConfig.getSharingUserConverterConfig() != null)
                FormBuilder.setSharedUsers(ao, form);
            return Optional.ofNullable(form);
        }
        return Optional.ofNullable(null);
    }

    /**
     * Returns one page of non-deleted forms matching the filter, the user's view permissions and
     * the sort. With no current user, the permission clause and the sharing sub query are both
     * left out.
     */
    @Override
    public Page<Form> findAll(Long companyId, Pageable pageable, FormFilter filter) {

        //users without view template permission get an empty page.
        if (authContext.getUser() != null && !FormPermission.hasViewTemlatePermission(authContext.getUser())) {
            // Returned before any query runs, with a total of 0.
            return new PageImpl<Form>(new ArrayList<Form>(), pageable, 0);
        }
        // The two flags ask SAL for a read-only executor that does not require a new transaction.
        final TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        Page<Form> results = executor.execute((Connection connection) -> {
            List<Form> formVos = new ArrayList<>();
            int total = 0;
            try {
                Sort sort = pageable.getSort();
                // An unsorted request is sorted by name ascending, so page boundaries stay stable.
                if (sort.isUnsorted()) {
                    sort = Sort.by(Sort.Direction.ASC, "name"); //$NON-NLS-1$
                }
                // The select list depends on the sort keys, because columns used for ordering are
                // added to it.
                StringBuilder fieldsStr = getSortOrder(sort);
                final String formAllies = " = f.";
                JdbcQuery formsQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
                formsQuery.from(FormEntity.class).alias(FormEntity.class, "f"); //$NON-NLS-1$
                formsQuery.join(FormTemplateEntity.class, "ft." + "id".toUpperCase() + formAllies + "form_template_id".toUpperCase(), "LEFT")
                        .alias(FormTemplateEntity.class, "ft"); //$NON-NLS-1$
                formsQuery.join(WorkflowEntity.class, "wf." + "id".toUpperCase() + formAllies + "workflow_id".toUpperCase(), "LEFT")
                        .alias(WorkflowEntity.class, "wf"); //$NON-NLS-1$

                StringBuilder whereClause = new StringBuilder();
                // The first condition and the first parameter are the is_deleted = false pair.
                // Every later helper appends " AND ..." after it and adds its values to params in
                // the same order as its placeholders.
                whereClause.append("f." + "is_deleted".toUpperCase() +" = ? "); //$NON-NLS-1$
                List<Object> params = new ArrayList<>();
                params.add(false);
                buildWhereClause(formsQuery, filter, whereClause, params);
                String labelSubQuerySql = ""; //$NON-NLS-1$
                //replace string
                String labelExistSubQueryPlaceholder = "$LABEL_EXISTS_SUBQUERY$"; //$NON-NLS-1$
                // Runs after buildWhereClause so the label values in params follow the filter
                // values, matching where the EXISTS placeholder sits in the text.
                labelSubQuerySql = buildLabelCondition(filter, connection, whereClause, params, labelSubQuerySql,
                        labelExistSubQueryPlaceholder);
                if (authContext.getUser() != null) {
                    buildPermissionClause(filter, whereClause, params);
                }
                StringBuilder orderClause = new StringBuilder();
                for (Sort.Order order : sort) {
                    String by = order.getProperty();
                    Sort.Direction dir = order.getDirection();

                    // Must run before getSql, because sorting by lastEditedBy adds the user join
                    // that the select list from getSortOrder refers to.
                    buildOrderClause(formAllies, formsQuery, orderClause, by, dir);
                }

                //build query.
                formsQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is taken before order, limit and offset are set, so it counts
                // every matching row, not just one page.
                String countSql = formsQuery.getSql(FormEntity.class, true);
                formsQuery.order(orderClause.toString());
                // Example: page size 20 on page index 2 gives offset 40, so rows 41 to 60 are
                // read.
                formsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = formsQuery.getSql(FormEntity.class);
                // The placeholders are replaced in both statements. The spliced sub queries bring
                // their own "?" markers, which bind from the same params list at the position
                // where each placeholder was added.
                sql = CommonUtils.replaceIfExists(sql, labelExistSubQueryPlaceholder, labelSubQuerySql);
                countSql = CommonUtils.replaceIfExists(countSql, labelExistSubQueryPlaceholder, labelSubQuerySql);
                // Returns an empty string when there is no user. In that case
                // buildPermissionClause never ran, so the placeholder is not present.
                String sharingSql = getFormSharingSubQuerySql(connection);
                sql = CommonUtils.replaceIfExists(sql, FORM_SHARING_SUBQUERY_PLACEHOLDER, sharingSql);
                countSql = CommonUtils.replaceIfExists(countSql, FORM_SHARING_SUBQUERY_PLACEHOLDER, sharingSql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                    formsQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // A count query with no row gives 0, which makes buildResult skip the page
                        // query.
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    //build form list
                    buildResult(connection, formVos, total, formsQuery, sql);
                }
            } catch (Exception e) {
                // Any failure is logged and the page is still built from whatever was collected.
                // For example, the total may be set while the list is empty.
                logger.error("Exception in findAll", e);
            }
            return new PageImpl<Form>(formVos, pageable, total);
        });
        // Related data is loaded after the transaction returns, and only when the filter asks for
        // it.
        if (filter.isSetData()) {
            FormBuilder.setRelatedData(ao, results);
        }
        return results;
    }

    /**
     * Builds the sub query matching forms shared with the current user; empty when there is no user.
     */
    private String getFormSharingSubQuerySql(Connection connection) throws SQLException {
        // This sub query matches rows in the sharing table where FORM_ID equals the outer form's
        // id and USER_ID is the current user's id. It is meant to be wrapped in EXISTS.
        if (authContext.getUser() == null) {
            return "";
        }
        JdbcQuery query = new JdbcQuery(connection, ao, "form_id".toUpperCase(), false);
        StringBuilder sharingWhere = new StringBuilder();
        sharingWhere.append("form_id".toUpperCase());
        sharingWhere.append(" = ");
        // The outer alias "f" is referenced directly, so this SQL is valid only when spliced into
        // a query that aliases the form table as "f".
        sharingWhere.append("f.").append(query.processId("id".toUpperCase()));
        sharingWhere.append(" AND ");
        sharingWhere.append("user_id".toUpperCase()).append(" = ? ");
        // This parameter is stored on the sub query, but its SQL is spliced as text. The outer
        // statement binds the user id that buildPermissionClause adds to params.
        query.where(sharingWhere.toString(), authContext.getUser().getId());
        return query.getSql(FormUserSharingEntity.class);
    }

    /**
     * construct where condition
     */
    private void buildWhereClause(JdbcQuery query, FormFilter filter, StringBuilder whereClause, List<Object> params) {
        // Each list filter adds "IN (...)" with one placeholder per value. Example: three ids
        // become "?, ?, ?", and all three values are appended to params in the same order. Null or
        // empty lists add nothing.
        if (!CollectionUtils.isEmpty(filter.getModifiedByIds())) {
            whereClause.append(" AND ").append("f." + "modified_by_id".toUpperCase() + " IN ( "); //$NON-NLS-1$
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getModifiedByIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");//$NON-NLS-1$
            params.addAll(filter.getModifiedByIds());
        }
        if (!CollectionUtils.isEmpty(filter.getTemplateIds())) {
            whereClause.append(" AND ").append("f." + "form_template_id".toUpperCase() + " IN ( "); //$NON-NLS-1$
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getTemplateIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");//$NON-NLS-1$
            params.addAll(filter.getTemplateIds());
        }
        if (!CollectionUtils.isEmpty(filter.getIds())) {
            whereClause.append("AND ").append("f." + "id".toUpperCase() + " in (");
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getIds(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");//$NON-NLS-1$
            params.addAll(filter.getIds());
        }
        if (!CollectionUtils.isEmpty(filter.getTemplateTypes())) {
            // Filters on the left-joined template alias "ft". Forms without a template have a null
            // type there, so they match no listed type.
            whereClause.append(" AND ").append("ft.").append("template_type".toUpperCase()).append(" IN ( ");//$NON-NLS-1$
            String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getTemplateTypes(), Functions.constant("?")));
            whereClause.append(csvPlaceHolder).append(") ");//$NON-NLS-1$
            params.addAll(filter.getTemplateTypes());
        }
        // The search text is lowercased and wrapped in "%", and the column is lowercased too,
        // which gives a case-insensitive contains match. Example: "Leave" binds "%leave%".
        if (filter.getSearchBy() != null) {
            whereClause.append(" AND ").append(" LOWER( ").append("f.").append(query.processId("name".toUpperCase())).append(")")
                    .append(" LIKE ").append("?");
            params.add("%" + filter.getSearchBy().toLowerCase() + "%");
        }
    }

    private void buildResult(Connection connection, List<Form> formVos, int total, JdbcQuery formsQuery, String sql)
            throws SQLException {
        // Runs the page query only when the count found rows. Each row is turned into a form with
        // its template fields, and the rows keep the SQL order.
        if (total > 0) {
            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                formsQuery.setParameters(stmt);
                formsQuery.setQueryStatementProperties(stmt);
                try (ResultSet rs = stmt.executeQuery()) {
                    formsQuery.setQueryResultSetProperties(rs);
                    while (rs.next()) {
                        Form form = FormBuilder.buildWithFormTemplateField(rs);
                        formVos.add(form);
                    }
                }
            }
        }
    }

    private void buildOrderClause(String formAllies, JdbcQuery formsQuery,
                                  StringBuilder orderClause, String by, Sort.Direction dir) {
        // Maps a sort key to an ORDER BY term, adding ", " before every term except the first.
        // Unknown keys are resolved through the entity's field names, and keys with no matching
        // column are dropped without an error.
        if ("template".equals(by)) {
            if (orderClause.length() > 0) {
                orderClause.append(", "); //$NON-NLS-1$
            }
            orderClause.append("ft.").append("template_type".toUpperCase()).append(" ").append(dir.name()); //$NON-NLS-1$
        } else if ("lastEditedBy".equals(by)) {
            // The user join is added only when sorting by last editor, so other sorts do not pay
            // for it.
            formsQuery.join(UserEntity.class, "u." + "id".toUpperCase() + formAllies + "modified_by_id".toUpperCase(), "LEFT")
                    .alias(UserEntity.class, "u"); //$NON-NLS-1$
            if (orderClause.length() > 0) {
                orderClause.append(", "); //$NON-NLS-1$
            }
            orderClause.append("u.").append("display_name".toUpperCase()).append(" ").append(dir.name()); //$NON-NLS-1$
        } else if ("workflowName".equals(by)) {
            if (orderClause.length() > 0) {
                orderClause.append(", "); //$NON-NLS-1$
            }
            // Sorts on the left-joined workflow alias "wf" set up in findAll.
            orderClause.append("wf.").append("name".toUpperCase()).append(" ").append(dir.name()); //$NON-NLS-1$
        } else {
            String colName = AOUtils.getFieldName(by, FormEntity.class);
            if (StringUtils.isNotBlank(colName)) {
                if (orderClause.length() > 0) {
                    orderClause.append(", ");//$NON-NLS-1$
                }
                orderClause.append("f.").append(colName).append(" ").append(dir.name());//$NON-NLS-1$
            }
        }
    }

    /**
     * Adds an EXISTS placeholder for the label filter and returns the label sub query to put in its place.
     */
    private String buildLabelCondition(FormFilter filter, Connection connection, StringBuilder whereClause, List<Object> params,
                                       String labelSubQuerySql, String labelExistSubQueryPlaceholder) throws SQLException {
        // Without labels it adds nothing and returns the passed-in value unchanged, which findAll
        // passes as an empty string.
        if (!CollectionUtils.isEmpty(filter.getLabels())) {
            //1. build label sub query.
            StringBuilder labelWhere;
            JdbcQuery labelSubQuery = new JdbcQuery(connection, ao, "fl." + "id".toUpperCase(), false); //$NON-NLS-1$
            // Links each label row to the outer form aliased "f". This ties the spliced SQL to
            // that outer alias.
            labelWhere = new StringBuilder("fl.FORM_ID = f."); //$NON-NLS-1$
            labelWhere.append(labelSubQuery.processId("ID")).append(" AND fl.LABEL_ID IN (");//$NON-NLS-1$
            String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getLabels(), Functions.constant("?")));
            labelWhere.append(csvPlaceHolder).append(")");
            List<Object> labelParams = new ArrayList<>();
            // The labels go into two lists. labelParams belongs to the sub query object, while
            // params is what binds the sub query's "?" markers once its SQL is spliced into the
            // outer statement.
            labelParams.addAll(filter.getLabels());
            params.addAll(filter.getLabels());
            labelSubQuery.from(FormLabelEntity.class).alias(FormLabelEntity.class, "fl") //$NON-NLS-1$
                    .where(labelWhere.toString(), labelParams.toArray());
            labelSubQuerySql = labelSubQuery.getSql(FormLabelEntity.class);

            // A guard on an empty clause. In findAll the clause always starts with the is_deleted
            // condition, so " AND " is always added.
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // A placeholder is used because the label SQL is finished only after the outer SQL is
            // generated. findAll replaces it in both the count and the page query.
            whereClause.append("EXISTS (").append(labelExistSubQueryPlaceholder).append(") ");
        }
        return labelSubQuerySql;
    }

    private void buildPermissionClause(FormFilter filter, StringBuilder whereClause, List<Object> params) {
        /**
         * 1.check whether current user has admin privilege.
         * 2.if yes, do not attach f.created_by to query.
         * 3.if is_default is true, show Default forms
         */
        if (!FormPermission.hasViewTemlatePermForAny(authContext.getUser())) {
            // Without permission for every form, visibility is an OR of the predicates the user
            // qualifies for. Example: a user with creator and shared permission gets "(
            // (f.CREATED_BY = ? AND IS_DEFAULT = ? ) OR EXISTS (...) )" with params accountId,
            // false, userId.
            whereClause.append(" AND ").append("(");
            List<String> predicates = new ArrayList<>();
            boolean hasViewTemlatePermForCreator = FormPermission.hasViewTemlatePermForCreator(authContext.getUser());
            boolean hasViewTemlatePermForShared = FormPermission.hasViewTemlatePermForShared(authContext.getUser());
            boolean hasViewTemlatePermDefaultTemplate = FormPermission.hasViewTemlatePermDefaultTemplate(authContext.getUser());
            if (hasViewTemlatePermForCreator) {//can only show the creator's forms.
                StringBuilder clause = new StringBuilder()
                        .append(" (f." + "created_by".toUpperCase() + " = ? ");
                // The creator is matched by account id, while the sharing match below uses the
                // user's id.
                params.add(authContext.getUser().getAccountId());
                clause.append(" AND ").append("is_default".toUpperCase() + " = ? ").append(")");
                params.add(false);
                predicates.add(clause.toString());
            }
            if (hasViewTemlatePermDefaultTemplate) {
                // The default predicate is added only when showDefault is exactly TRUE. Null and
                // FALSE give the fallback below or nothing.
                if (Boolean.TRUE.equals(filter.getShowDefault())) {//only show the default form
                    StringBuilder clause = new StringBuilder();
                    clause.append(" f." + "is_default".toUpperCase() + " = ? ");
                    params.add(true);
                    predicates.add(clause.toString());
                } else if (!hasViewTemlatePermForCreator && !hasViewTemlatePermForShared) {//no form matches this predicate
                    StringBuilder clause = new StringBuilder();
                    clause.append(" f." + "id".toUpperCase() + " = ? ");
                    // Keeps the OR group non-empty for users whose only visibility is the default
                    // template.
                    params.add(0);
                    predicates.add(clause.toString());
                }
            }
            if (hasViewTemlatePermForShared) {//can show all shared forms.
                StringBuilder clause = new StringBuilder();
                clause.append(" EXISTS (").append(FORM_SHARING_SUBQUERY_PLACEHOLDER).append(")");
                // Binds the USER_ID "?" inside the sharing sub query that later replaces the
                // placeholder, in the order the predicates are joined.
                params.add(authContext.getUser().getId());
                predicates.add(clause.toString());
            }
            whereClause.append(String.join(" OR ", predicates));
            whereClause.append(" )");
        } else if (Boolean.FALSE.equals(filter.getShowDefault())){
            whereClause.append(" AND " ).append("f." + "is_default".toUpperCase() + " = ? "); //$NON-NLS-1$
            params.add(false);
        }
    }

    /**
     * Returns the selected fields, including the columns needed by the sort orders.
     */
    private StringBuilder getSortOrder(Sort sort) {
        // Starts from the fixed template-aware field list and adds one column per special sort
        // key. The order aliases "u", "ft" and "wf" must match the joins made in findAll and
        // buildOrderClause.
        StringBuilder fieldsStr = new StringBuilder();
        fieldsStr.append(StringUtils.join(FormBuilder.FORM_TEMPLATE_TAB_FIELDS, ",")); //$NON-NLS-1$
        for (Sort.Order order : sort) {
            String by = order.getProperty();
            if ("template".equals(by)) {//order by type need types of template field.
                fieldsStr.append(", ft." + "template_type".toUpperCase());
            } else if ("lastEditedBy".equals(by)) {//order by last_edited_by need display names of user field.
                fieldsStr.append(", u." + "display_name".toUpperCase());
            } else if ("workflowName".equals(by)) {
                // The workflow name is aliased so it does not clash with the form's own NAME
                // column in the result set.
                fieldsStr.append(", wf." + "name".toUpperCase() + " as WORKFLOW_NAME");
            }
        }
        return fieldsStr;
    }

    @Override
    public void deleteForm(Long companyId, Long id) {
        // A soft delete: the row stays, with is_deleted set and audit info updated. The filtered
        // findById and findAll then skip it, but the deprecated findById still returns it.
        FormEntity formEntity = ao.get(FormEntity.class, id);
        formEntity.setDeleted(true);
        AOUtils.setAuditInfoOnModify(formEntity, this.authContext);
        formEntity.save();
    }

    @Override
    public void detachForm(Long companyId, Form form) {
    }

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> map,
                                              List<Long> userIds, List<String> usernames) {
        // Fills the rfResponded count for each user in the map, using responses answered by the
        // given user ids. The map passed in is changed in place and returned.
        final TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        Map<Long, UsageReportVo> results = executor.execute((Connection connection) -> {
            try {
                Calendar calendar = Calendar.getInstance();
                if (endDate != null) {
                    calendar.setTime(endDate);
                    // The end date is moved one day later so BETWEEN covers the whole end day.
                    // Example: an end of the 10th at 00:00 becomes the 11th at 00:00.
                    calendar.add(Calendar.DATE, 1); //add a day
                }
                Date newEndDate = endDate != null ? calendar.getTime() : endDate;

                String fieldStr = "a." + "response_by".toUpperCase(); //$NON-NLS-1$
                // This first query object is used only to format the id column name for the COUNT
                // expression.
                JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
                // DISTINCT counts each response once, even when a user gave many answers within
                // it.
                fieldStr += ", COUNT(DISTINCT(r." + q.processId("id".toUpperCase()) + "))";//$NON-NLS-1$
                JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
                objectiveQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r") //$NON-NLS-1$
                        .join(ResponseAnswerEntity.class, "r.ID = a.RESPONSE_ID") //$NON-NLS-1$
                        .alias(ResponseAnswerEntity.class, "a"); //$NON-NLS-1$


                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                String csvPlaceHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
                whereClause.append("a." + "response_by".toUpperCase() + " IN (").append(csvPlaceHolder).append(")");
                params.addAll(userIds);

                // The date range is applied only when both dates are given. Otherwise all of the
                // users' responses are counted.
                if (startDate != null && endDate != null) {
                    whereClause.append(" AND r.").append("modified".toUpperCase()).append(" BETWEEN ? AND ?");
                    params.add(startDate);
                    params.add(newEndDate);
                }
                objectiveQuery.where(whereClause.toString(), params.toArray());
                String sql = objectiveQuery.getSql(ResponseEntity.class);
                // GROUP BY is appended as raw text after generation, so there is one row per
                // responding user: the user id and the count.
                sql += " GROUP BY a." + objectiveQuery.processId("response_by".toUpperCase());

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                    objectiveQuery.setParameters(stmt);
                    objectiveQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        objectiveQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            Long key = rs.getLong(1);
                            Integer count = rs.getInt(2);
                            // Each result row is matched against every map entry by user id. Users
                            // without responses keep their previous value.
                            for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
                                UsageReportVo usageReport = entry.getValue();
                                if (usageReport.getUser().getId().equals(key)) {
                                    usageReport.setRfResponded(count.intValue());
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Errors are logged and the map is returned as it stands, possibly partly
                    // filled.
                    logger.error(" Error in getReport ", e);
                }
            } catch (SQLException e) {
                logger.error(" Error in getReport ", e);
            }
            return map;
        });
        return results;
    }

    @Override
    public String getFormExportUrl(String cloudUrl, String serverUrl) {
        // Returns serverUrl as given.
        return serverUrl;
    }

}
