/*
 * Reads and writes form records for a server-side store, returning form value objects. Single-form
 * methods use the ActiveObjects entity API: create, update, soft delete and lookup by id. findAll
 * instead builds raw JDBC SQL through JdbcQuery inside a read-only transaction, combining filters,
 * label and sharing subqueries, permission rules, sorting and paging into one page of results plus
 * a total count. getReport follows the same JDBC pattern to count responses per user and write the
 * counts into a caller-supplied map. All methods read the current user from the shared
 * AuthenticationContext, both for audit fields and for permission filtering.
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
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class FormDaoImpl implements FormDao<Form> {
	private Logger logger = LoggerFactory.getLogger(FormDaoImpl.class);

	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	/**
	 * Marker inserted into the permission clause as literal SQL text; findAll replaces it with the
	 * sharing subquery once the main SQL has been generated.
	 */
	private static final String FORM_SHARING_SUBQUERY_PLACEHOLDER = "$FORM_SHARING_SUBQUERY_PLACEHOLDER$";

	@Inject
	public FormDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory transactionalExecutorFactory) {
		// Only the ActiveObjects dependency is null-checked here; the other two are stored as
		// given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
	}

	@Override
	public Form update(final Long companyId, final FormVo formVo) {
		// Loads the existing row by id; scalar fields below are copied unconditionally, so a null
		// name or description in the value object overwrites the stored value.
		FormEntity formEntity = ao.get(FormEntity.class, formVo.getId());
		formEntity.setName(formVo.getName());
		formEntity.setDescription(formVo.getDescription());
		formEntity.setStatus(formVo.getStatus());
		formEntity.setArchiveMessage(formVo.getArchiveMessage());
		formEntity.setSettings(formVo.getSettings());
		// A null deleted flag is normalised to false on the caller's value object itself, so the
		// caller sees the change afterwards.
		if (formVo.getDeleted() == null)
			formVo.setDeleted(false);
		formEntity.setDeleted(formVo.getDeleted());
		// Relations are replaced only when a positive id is supplied; a missing or non-positive id
		// keeps the current modifier, template or workflow.
		if (formVo.getModifiedByUser() != null && formVo.getModifiedByUser().getId() != null
				&& formVo.getModifiedByUser().getId() > 0) {
			UserEntity modifiedUser = ao.get(UserEntity.class, formVo.getModifiedByUser().getId());
			formEntity.setModifiedByUser(modifiedUser);
		}
		if (formVo.getFormTemplate() != null && formVo.getFormTemplate().getId() != null
				&& formVo.getFormTemplate().getId() > 0) {
			FormTemplateEntity formTemplate = ao.get(FormTemplateEntity.class, formVo.getFormTemplate().getId());
			formEntity.setFormTemplate(formTemplate);
		}
		// A null sharing set leaves sharing untouched, while an empty set removes every sharing
		// row for the form.
		if (formVo.getSharedUsers() != null) {
			createOrUpdateFormSharing(formVo);
		}
		if (formVo.getWorkflow() != null && formVo.getWorkflow().getId() != null && formVo.getWorkflow().getId() > 0) {
			WorkflowEntity workflow = ao.get(WorkflowEntity.class, formVo.getWorkflow().getId());
			formEntity.setWorkflow(workflow);
		}
		// Labels are replaced wholesale: all label rows for the form are deleted, then one row is
		// created per label. A null list keeps the current labels and an empty list clears them.
		// These rows are written right away, not by the save() call below.
		if (formVo.getLabels() != null) {
			ao.deleteWithSQL(FormLabelEntity.class, "form_id".toUpperCase() + " = ?", formVo.getId());
			for (Label label : formVo.getLabels()) {
				ao.create(FormLabelEntity.class, new DBParam("form_id".toUpperCase(), formVo.getId()),
						new DBParam("label_id".toUpperCase(), label.getId()));
			}
		}
		// Audit fields are set before save() so they are persisted along with the field changes
		// above.
		AOUtils.setAuditInfoOnModify(formEntity, authContext);
		formEntity.save();
		return FormConverter.formEntityToFormVO(formEntity, new FormConverterConfig());
	}

	/**
	 * Brings the sharing rows in line with the requested user set without touching rows that
	 * already match. For example, stored users {1, 2} and requested {2, 3} delete the row for 1,
	 * keep 2 and create 3. Comparison is by user id only.
	 */
	private void createOrUpdateFormSharing(final FormVo formVo) {
		Set<UserVo> sharedUsers = formVo.getSharedUsers();
		Query query = Query.select().from(FormUserSharingEntity.class);
		query.where(new StringBuilder("form_id".toUpperCase()).append(" = ? ").toString(), formVo.getId());
		List<Long> ignoreEntities = new ArrayList<>();
		FormUserSharingEntity[] sharings = ao.find(FormUserSharingEntity.class, query);
		for (FormUserSharingEntity entity : sharings) {
			if (sharedUsers.stream().noneMatch(u -> entity.getUser().getId().equals(u.getId()))) {
				ao.delete(new RawEntity[]{entity});
			} else {
				// Users who already have a row are recorded here so the creation pass below skips
				// them and no duplicate rows are made.
				ignoreEntities.add(entity.getUser().getId());
			}
		}
		sharedUsers.forEach(u -> {
			if (!ignoreEntities.contains(u.getId())) {
				ao.create(FormUserSharingEntity.class, new DBParam("form_id".toUpperCase(), formVo.getId()),
						new DBParam("user_id".toUpperCase(), u.getId()));
			}
		});
	}

	@Override
	public Form create(final Long companyId, final FormVo formVo) {
		// Template and workflow ids are passed through even when null or non-positive. Only the
		// modifier id is filtered to positive values.
		Long formTemplateId = null;
		if (formVo.getFormTemplate() != null) {
			formTemplateId = formVo.getFormTemplate().getId();
		}
		Long workflowId = null;
		if (formVo.getWorkflow() != null) {
			workflowId = formVo.getWorkflow().getId();
		}
		Long modifiedByUserId = null;
		if (formVo.getModifiedByUser() != null && formVo.getModifiedByUser().getId() != null
				&& formVo.getModifiedByUser().getId() > 0) {
			modifiedByUserId = formVo.getModifiedByUser().getId();
		}

		// Both flags default to false before insertion, and the defaults are written back onto the
		// caller's value object.
		if (formVo.getDeleted() == null)
			formVo.setDeleted(false);

		if (formVo.getIsDefault() == null)
			formVo.setIsDefault(false);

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
				new DBParam("modified_by_id".toUpperCase(), modifiedByUserId));

		// set auditInfo
		if (Boolean.TRUE.equals(formVo.getIsDefault())) {
			AOUtils.setAuditInfoOnCreate(formEntity, null);
		} else {
			AOUtils.setAuditInfoOnCreate(formEntity, authContext);
		}

		return FormTransformUtils.formEntityToFormVo(formEntity);
	}

	@Deprecated
	@Override
	public Optional<Form> findById(final Long companyId, final Long id) {
		FormEntity formEntity = ao.get(FormEntity.class, id);
		return Optional.ofNullable(FormTransformUtils.formEntityToFormVo(formEntity));
	}

	@Override
	public Optional<Form> findById(final Long companyId, final Long id, FormConverterConfig formConverterConfig) {
		// Soft-deleted forms are excluded, so a deleted id yields an empty Optional. If several
		// rows match, only the first is used.
		Query query = Query.select().where("id".toUpperCase() + " = ? " + " AND " + "is_deleted".toUpperCase() + " = ? ", id, false);
		FormEntity[] entities = ao.find(FormEntity.class, query);
		if (entities.length > 0) {
			FormEntity entity = entities[0];
			Form form = FormConverter.formEntityToFormVO(entity, formConverterConfig);
			// Shared users are loaded in an extra step, and only when the converter config asks
			// for them.
			if (formConverterConfig.getSharingUserConverterConfig() != null)
				FormBuilder.setSharedUsers(ao, form);
			return Optional.ofNullable(form);
		}
		return Optional.ofNullable(null);
	}

	@Override
	public Page<Form> findAll(final Long companyId, final Pageable pageable, final FormFilter filter) {
		// A user without view-template permission gets an empty page with total 0 before any SQL
		// runs. When there is no current user, this check is skipped, and so are the permission
		// clause and the sharing subquery.
		if (authContext.getUser() != null && !FormPermission.hasViewTemlatePermission(authContext.getUser())) {
			return new PageImpl<>(new ArrayList<Form>(), pageable, 0L);
		}
		// Read-only executor. Any exception inside the callback is logged and a page holding
		// whatever rows were collected so far is returned, which is usually empty with total 0.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		Page<Form> results = executor.execute(connection -> {
			List<Form> formVos = new ArrayList<>();
			int total = 0;
			try {
				Sort sort = pageable.getSort();
				// With no requested sort, results are ordered by name ascending.
				if (sort.isUnsorted())
					sort = Sort.by(Sort.Direction.ASC, "name");
				// The select list must be built before the JdbcQuery is constructed because it is
				// a constructor argument. It adds the sort columns from the same Sort that
				// buildOrderClause reads, so the aliases ft, u and wf line up.
				StringBuilder fieldsStr = getSortOrder(sort);
				String formAllies = " = f.";
				final JdbcQuery formsQuery = new JdbcQuery(connection, ao, fieldsStr.toString(), false);
				formsQuery.from(FormEntity.class).alias(FormEntity.class, "f");
				formsQuery.join(FormTemplateEntity.class, "ft." + "id".toUpperCase() + formAllies + "form_template_id".toUpperCase(), "LEFT")
						.alias(FormTemplateEntity.class, "ft");
				formsQuery.join(WorkflowEntity.class, "wf." + "id".toUpperCase() + formAllies + "workflow_id".toUpperCase(), "LEFT")
						.alias(WorkflowEntity.class, "wf");
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("f." + "is_deleted".toUpperCase() + " = ? ");
				List<Object> params = new ArrayList<>();
				// The params list must follow the order of the ? placeholders in the final SQL.
				// Each builder below appends its text and its values together, in the same
				// sequence.
				params.add(false);

				buildWhereClause(formsQuery, filter, whereClause, params);

				String labelSubQuerySql = "";
				String labelExistSubQueryPlaceholder = "$LABEL_EXISTS_SUBQUERY$";
				// The label subquery is added as a placeholder because its SQL can only be
				// generated separately. Its text is swapped in after the outer SQL exists.
				labelSubQuerySql = buildLabelCondition(filter, connection, whereClause, params, labelSubQuerySql,
						labelExistSubQueryPlaceholder);

				if (authContext.getUser() != null)
					buildPermissionClause(filter, whereClause, params);

				StringBuilder orderClause = new StringBuilder();

				for (Sort.Order order : sort) {
					String by = order.getProperty();
					Sort.Direction dir = order.getDirection();
					buildOrderClause(formAllies, formsQuery, orderClause, by, dir);
				}

				formsQuery.where(whereClause.toString(), params.toArray());
				// The count SQL is taken before ORDER BY, LIMIT and OFFSET are applied, so the
				// total covers every matching row and not just the page.
				String countSql = formsQuery.getSql(FormEntity.class, true);
				formsQuery.order(orderClause.toString());
				formsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				// Prepare the final SQL to be used to fetch query result
				String sql = formsQuery.getSql(FormEntity.class);
				// Placeholders are replaced in both the page SQL and the count SQL, so both carry
				// identical conditions and bind the same params list.
				sql = CommonUtils.replaceIfExists(sql, labelExistSubQueryPlaceholder, labelSubQuerySql);
				countSql = CommonUtils.replaceIfExists(countSql, labelExistSubQueryPlaceholder, labelSubQuerySql);
				String sharingSql = getFormSharingSubQuerySql(connection);
				sql = CommonUtils.replaceIfExists(sql, FORM_SHARING_SUBQUERY_PLACEHOLDER, sharingSql);
				countSql = CommonUtils.replaceIfExists(countSql, FORM_SHARING_SUBQUERY_PLACEHOLDER, sharingSql);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					formsQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					// The page query runs only when the count is positive. See buildResult.
					buildResult(connection, formVos, total, formsQuery, sql);
				}
			} catch (Exception e) {
				logger.error("Exception in findAll", e);
			}
			return new PageImpl<>(formVos, pageable, total);
		});

		// Related data is loaded after the transaction callback returns, and only when the filter
		// asks for it.
		if (filter.isSetData()) {
			FormBuilder.setRelatedData(ao, results);
		}

		return results;
	}

	/**
	 * Builds a correlated subquery that finds a sharing row tying the outer form f to the current
	 * user. Only the generated SQL text is used, so its ? is bound from the outer params list,
	 * which buildPermissionClause fills with the same user id. With no current user it returns an
	 * empty string; in that case no sharing placeholder was ever inserted.
	 */
	private String getFormSharingSubQuerySql(Connection connection) throws SQLException {
		if (authContext.getUser() == null)
			return "";
		JdbcQuery query = new JdbcQuery(connection, ao, "form_id".toUpperCase(), false);
		StringBuilder sharingWhere = new StringBuilder();
		sharingWhere.append("form_id".toUpperCase());
		sharingWhere.append(" = ").append("f.").append(query.processId("id".toUpperCase()));
		sharingWhere.append(" AND ");
		sharingWhere.append("user_id".toUpperCase()).append(" = ? ");
		query.where(sharingWhere.toString(), authContext.getUser().getId());
		return query.getSql(FormUserSharingEntity.class);
	}

	/**
	 * Each non-empty filter collection adds an IN list with one ? per element and appends the
	 * elements to params in the same order. For example, template ids [4, 9] add
	 * "f.FORM_TEMPLATE_ID IN ( ?, ?)" and push 4 then 9. Null or empty collections add nothing.
	 */
	private void buildWhereClause(final JdbcQuery query, final FormFilter filter, StringBuilder whereClause, List<Object> params) {
		if (!CollectionUtils.isEmpty(filter.getModifiedByIds())) {
			whereClause.append(" AND ").append("f." + "modified_by_id".toUpperCase() + " IN ( ");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getModifiedByIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(filter.getModifiedByIds());
		}
		if (!CollectionUtils.isEmpty(filter.getTemplateIds())) {
			whereClause.append(" AND ").append("f." + "form_template_id".toUpperCase() + " IN ( ");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getTemplateIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(filter.getTemplateIds());
		}
		if (!CollectionUtils.isEmpty(filter.getIds())) {
			whereClause.append("AND f." + "id".toUpperCase() + " in (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getIds(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(filter.getIds());
		}
		if (!CollectionUtils.isEmpty(filter.getTemplateTypes())) {
			whereClause.append(" AND ").append("ft.").append("template_type".toUpperCase()).append(" IN ( ");
			String csvPlaceHolder = String.join(", ", Iterables.transform(filter.getTemplateTypes(), Functions.constant("?")));
			whereClause.append(csvPlaceHolder).append(") ");
			params.addAll(filter.getTemplateTypes());
		}
		// Search is a case-insensitive substring match: both the column and the term are
		// lowercased. A term "Plan" becomes the parameter "%plan%".
		if (filter.getSearchBy() != null) {
			whereClause.append(" AND ").append(" LOWER( ").append("f.").append(query.processId("name".toUpperCase())).append(")")
					.append(" LIKE ").append("?");
			params.add("%" + filter.getSearchBy().toLowerCase() + "%");
		}
	}

	private void buildResult(final Connection connection, final List<Form> formVos, final int total, final JdbcQuery formsQuery, final String sql)
			throws SQLException {
		// Nothing is queried when total is zero, and formVos stays empty. Rows are converted in
		// result order, which follows the ORDER BY clause.
		if (total > 0) {
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				formsQuery.setParameters(stmt);
				formsQuery.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					formsQuery.setQueryResultSetProperties(rs);
					while (rs.next()) {
						final Form teamVo = FormBuilder.buildWithFormTemplateField(rs);
						formVos.add(teamVo);
					}
				}
			}
		}
	}

	/**
	 * Maps a sort property to an ORDER BY term, adding a comma before every term except the first.
	 * "template", "lastEditedBy" and "workflowName" map to joined tables. Any other property is
	 * resolved to a FormEntity column, and one that resolves to blank is silently skipped. For
	 * example, template DESC then name ASC gives "ft.TEMPLATE_TYPE DESC, f.<column> ASC".
	 */
	private void buildOrderClause(final String formAllies, final JdbcQuery formsQuery, final StringBuilder orderClause, final String by,
			final Sort.Direction dir) {
		if ("template".equals(by)) {
			if (orderClause.length() > 0)
				orderClause.append(", ");
			orderClause.append("ft.").append("template_type".toUpperCase()).append(" ").append(dir.name());
		} else if ("lastEditedBy".equals(by)) {
			// The user table is joined only when sorting by last editor, matching the
			// u.DISPLAY_NAME column that getSortOrder adds to the select list.
			formsQuery.join(UserEntity.class, "u." + "id".toUpperCase() + formAllies + "modified_by_id".toUpperCase(), "LEFT").alias(UserEntity.class,
					"u");
			if (orderClause.length() > 0)
				orderClause.append(", ");
			orderClause.append("u.").append("display_name".toUpperCase()).append(" ").append(dir.name());
		} else if ("workflowName".equals(by)) {
			if (orderClause.length() > 0)
				orderClause.append(", ");
			orderClause.append("wf.").append("name".toUpperCase()).append(" ").append(dir.name());
		} else {
			String colName = AOUtils.getFieldName(by, FormEntity.class);
			if (StringUtils.isNotBlank(colName)) {
				if (orderClause.length() > 0)
					orderClause.append(", ");
				orderClause.append("f.").append(colName).append(" ").append(dir.name());
			}
		}
	}

	/**
	 * Adds an EXISTS condition on a label subquery when labels are filtered, and returns that
	 * subquery's SQL. Otherwise it returns the passed-in value unchanged. The label ids go into
	 * both lists: the subquery's own list only feeds its SQL generation, while the outer params
	 * list binds the ? marks once the text is substituted.
	 */
	private String buildLabelCondition(final FormFilter filter, final Connection connection, final StringBuilder whereClause, final List<Object> params,
			String labelSubQuerySql, final String labelExistSubQueryPlaceholder) throws SQLException {
		if (!CollectionUtils.isEmpty(filter.getLabels())) {
			final JdbcQuery labelSubQuery = new JdbcQuery(connection, ao, "fl." + "id".toUpperCase(), false);
			StringBuilder labelWhere = new StringBuilder("fl.FORM_ID = f.");
			labelWhere.append(labelSubQuery.processId("ID")).append(" AND fl.LABEL_ID IN (");
			String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filter.getLabels(), Functions.constant("?")));
			labelWhere.append(csvPlaceHolder).append(")");
			List<Object> labelParams = new ArrayList<>();
			labelParams.addAll(filter.getLabels());
			params.addAll(filter.getLabels());
			labelSubQuery.from(FormLabelEntity.class).alias(FormLabelEntity.class, "fl").where(labelWhere.toString(), labelParams.toArray());

			labelSubQuerySql = labelSubQuery.getSql(FormLabelEntity.class);
			if (whereClause.length() > 0)
				whereClause.append(" AND ");
			whereClause.append("EXISTS (").append(labelExistSubQueryPlaceholder).append(") ");
		}
		return labelSubQuerySql;
	}

	private void buildPermissionClause(final FormFilter filter, final StringBuilder whereClause, final List<Object> params) {
		// Users allowed to view any form get no ownership restriction; the only extra rule for
		// them is that showDefault FALSE excludes default forms. Everyone else gets an OR group of
		// the alternatives their permissions allow.
		if (!FormPermission.hasViewTemlatePermForAny(authContext.getUser())) {
			whereClause.append(" AND ").append("(");

			List<String> predicates = new ArrayList<>();

			boolean hasViewTemlatePermForCreator = FormPermission.hasViewTemlatePermForCreator(authContext.getUser());
			boolean hasViewTemlatePermForShared = FormPermission.hasViewTemlatePermForShared(authContext.getUser());
			boolean hasViewTemlatePermDefaultTemplate = FormPermission.hasViewTemlatePermDefaultTemplate(authContext.getUser());

			// Creator rule: the user's own forms, excluding default ones, with two parameters in
			// placeholder order.
			if (hasViewTemlatePermForCreator) {
				StringBuilder clause = new StringBuilder();
				clause.append(" (f." + "created_by".toUpperCase() + " = ? ");
				params.add(authContext.getUser().getAccountId());
				clause.append(" AND ");
				clause.append("is_default".toUpperCase() + " = ? ").append(")");
				params.add(false);
				predicates.add(clause.toString());
			}
			if (hasViewTemlatePermDefaultTemplate) {
				// Default forms are OR-ed in only when showDefault is explicitly true.
				if (Boolean.TRUE.equals(filter.getShowDefault())) {
					StringBuilder clause = new StringBuilder();
					clause.append(" f." + "is_default".toUpperCase() + " = ? ");
					params.add(true);
					predicates.add(clause.toString());
				} else if (!hasViewTemlatePermForCreator && !hasViewTemlatePermForShared) {
					StringBuilder clause = new StringBuilder();
					clause.append(" f." + "id".toUpperCase() + " = ? ");
					params.add(0);
					predicates.add(clause.toString());
				}
			}
			if (hasViewTemlatePermForShared) {
				StringBuilder clause = new StringBuilder();
				// The subquery's user id is added here, at the point where its ? appears in the
				// clause order. For example, creator and shared permissions with showDefault null
				// bind accountId, false, then the user id.
				clause.append(" EXISTS (").append(FORM_SHARING_SUBQUERY_PLACEHOLDER).append(")");
				params.add(authContext.getUser().getId());
				predicates.add(clause.toString());
			}

			whereClause.append(String.join(" OR ", predicates));
			whereClause.append(" )");
		} else if (Boolean.FALSE.equals(filter.getShowDefault())) {
			whereClause.append(" AND ").append("f." + "is_default".toUpperCase() + " = ? ");
			params.add(false);
		}
	}

	/**
	 * Builds the select list: the fixed template-tab fields plus one column per recognised sort
	 * property. Other properties add nothing, since they refer to form columns already present.
	 */
	private StringBuilder getSortOrder(Sort sort) {
		StringBuilder fieldsStr = new StringBuilder();
		fieldsStr.append(StringUtils.join(FormBuilder.FORM_TEMPLATE_TAB_FIELDS, ","));
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			if ("template".equals(by)) {
				fieldsStr.append(", ft." + "template_type".toUpperCase());
			} else if ("lastEditedBy".equals(by)) {
				fieldsStr.append(", u." + "display_name".toUpperCase());
			} else if ("workflowName".equals(by)) {
				fieldsStr.append(", wf.").append("name".toUpperCase()).append(" as WORKFLOW_NAME");
			}
		}
		return fieldsStr;
	}

	@Override
	public void deleteForm(final Long companyId, final Long id) {
		FormEntity formEntity = ao.get(FormEntity.class, id);
		formEntity.setDeleted(true);
		AOUtils.setAuditInfoOnModify(formEntity, authContext);
		formEntity.save();
	}

	@Override
	public void detachForm(final Long companyId, final Form form) {

	}

	@Override
	public Map<Long, UsageReportVo> getReport(final Long companyId, final Date endDate, final Date startDate, final Map<Long, UsageReportVo> map,
			final List<Long> userIds, final List<String> usernames) {
		// Counts the distinct responses each listed user answered, optionally within a date range.
		// Each count is written into every map entry whose user id matches, and the same map is
		// returned. SQL errors are logged and the map comes back with whatever was updated so far.
		TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
		return executor.execute(connection -> {

			try {
				// newEndDate actually excludes the endDate for query in between 2 dates,
				// so we need to increase endDate by 1 day to include start and end date both in between
				Calendar c = Calendar.getInstance();
				if (endDate != null) {
					c.setTime(endDate);
					c.add(Calendar.DATE, 1);
				}
				// The end date is moved forward one day so that BETWEEN still includes activity on
				// the end day. A midnight end on day D becomes midnight of day D+1.
				Date newEndDate = endDate != null ? c.getTime() : endDate;
				String fieldStr = "a." + "response_by".toUpperCase();
				JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
				// Counting DISTINCT response ids means a response with several answers by the same
				// user counts once.
				fieldStr += ", COUNT(DISTINCT(r." + q.processId("id".toUpperCase()) + "))";
				JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldStr, false);
				objectiveQuery.from(ResponseEntity.class).alias(ResponseEntity.class, "r").join(ResponseAnswerEntity.class, "r.ID = a.RESPONSE_ID")
						.alias(ResponseAnswerEntity.class, "a");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				String csvPlaceHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
				whereClause.append("a.").append("response_by".toUpperCase()).append(" IN (").append(csvPlaceHolder).append(")");
				params.addAll(userIds);

				// The date range applies only when both dates are given. Otherwise all of the
				// listed users' responses are counted.
				if (startDate != null && endDate != null) {
					// fetch only those records that were modified in given date range
					whereClause.append(" AND r.").append("modified".toUpperCase()).append(" BETWEEN ? AND ?");
					params.add(startDate);
					params.add(newEndDate);
				}

				objectiveQuery.where(whereClause.toString(), params.toArray());
				String sql = objectiveQuery.getSql(ResponseEntity.class);
				// GROUP BY is appended to the generated SQL text, giving one row per responding
				// user: column 1 is the user id and column 2 is the count.
				sql += " GROUP BY a." + objectiveQuery.processId("response_by".toUpperCase());
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objectiveQuery.setParameters(stmt);
					objectiveQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						objectiveQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							Long key = rs.getLong(1);
							Integer count = rs.getInt(2);
							// Users who never appear in the result keep whatever value their
							// report entry already held.
							for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
								UsageReportVo usageReport = entry.getValue();
								if (usageReport.getUser().getId().equals(key)) {
									usageReport.setRfResponded(count);
								}
							}
						}
					}
				} catch (SQLException e) {
					logger.error(" Error in getReport ", e);
				}
			} catch (SQLException e) {
				logger.error(" Error in getReport ", e);
			}
			return map;
		});
	}

	@Override
	public String getFormExportUrl(final String cloudUrl, final String serverUrl) {
		// Returns the server URL as given. The cloud URL argument is not used.
		return serverUrl;
	}
}
