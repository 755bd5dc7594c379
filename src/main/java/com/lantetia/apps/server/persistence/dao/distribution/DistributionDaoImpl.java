/*
 * Reads and writes distribution records, their per-user assignment rows and their reminders
 * through Active Objects, switching to hand-built JDBC inside a read-only transactional executor
 * where joins, paging or bulk user lookups are needed. Listing methods check the current user's
 * distribution permissions and either return nothing or restrict rows to those the user created. A
 * distribution is loaded from its entity, converted according to a converter config, and then
 * filled with form, user and shared-user data as the config asks. Deletion is soft: rows keep an
 * IS_DELETED flag, and most queries filter on it. Writes go through update, which reloads the
 * entity by id, copies every field from a value object, stamps audit info and saves.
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
 * Spring component that implements the distribution DAO; its state is the injected collaborators,
 * which it only reads, plus a logger.
 */
@Component
public class DistributionDaoImpl implements DistributionDao<Distribution> {

	/**
	 * Used only to record exceptions that the JDBC blocks catch, so a failed query shows up in the
	 * log rather than to the caller.
	 */
	private Logger logger = LoggerFactory.getLogger(DistributionDaoImpl.class);

	/**
	 * Main Active Objects handle, used for entity get, find, count, create and delete, and passed
	 * to JdbcQuery so it can resolve table names.
	 */
	private final ActiveObjects ao;
	/**
	 * Supplies the current user for permission checks, creator filtering and audit stamps; a null
	 * user skips the permission gates in findAll and its helpers.
	 */
	private final AuthenticationContext authContext;
	/**
	 * Builds the read-only executors that lend a raw Connection to the JDBC lookups.
	 */
	private final TransactionalExecutorFactory executorFactory;
	/**
	 * Used by delete to soft-delete all assignment rows of a distribution, and by the deprecated
	 * findById to load them.
	 */
	private final DistributionUserDao<DistributionUser> distributionUserDao;
	/**
	 * Used to fetch full user records in batches when a distribution's assignment rows are
	 * populated.
	 */
	private final UserDao<User> userDao;

	/**
	 * Join condition between the assignment alias du and the distribution alias d, shared by the
	 * three report search branches.
	 */
	private static final String DISTRIBUTION_JOIN = "du.DISTRIBUTION_ID = d.ID";

	/**
	 * Only the Active Objects handle is checked for null here; the other collaborators are stored
	 * as given.
	 */
	@Inject
	public DistributionDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext,
			@ComponentImport final TransactionalExecutorFactory executorFactory, final DistributionUserDao<DistributionUser> distributionUserDao,
			final UserDao<User> userDao) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
		this.distributionUserDao = distributionUserDao;
		this.userDao = userDao;
	}

	/**
	 * Returns one page of non-deleted distributions that match the filter and the caller's
	 * permissions, with forms attached as the config asks.
	 */
	public Page<Distribution> findAll(Long companyId, final Pageable pageable, final DistributionFilter filter,
			DistributionConverterConfig config) {
		// An unsorted request falls back to newest first on the created column, so paging stays in
		// a fixed order.
		Sort sort = pageable.getSort();
		if (sort.isUnsorted())
			sort = Sort.by(Sort.Direction.DESC, "created");

		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);

		// A user without view permission gets an empty page of total 0 before any query runs; with
		// no user in context this gate is skipped.
		if (authContext.getUser() != null) {
			if (!FormPermission.hasViewDistPermission(authContext.getUser())) {
				List<Distribution> results = new ArrayList<>();
				return (Page<Distribution>) new PageImpl<Distribution>(results, pageRequest, 0);
			}
		}

		// A read-only executor that does not require a new transaction; the lambda below gets its
		// Connection.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		Page<Distribution> result = executor.execute((Connection connection) -> {

			// Column list from DistributionBuilder, so the rows read match what
			// DistributionBuilder.build expects.
			String fieldsStr = StringUtils.join(DistributionBuilder.FIELDS, ",");
			List<Distribution> list = new ArrayList<>();
			int total = 0;

			try {
				JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);

				query.from(DistributionEntity.class).alias(DistributionEntity.class, "D");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// The first condition is the soft-delete filter; buildFindAllWhereClause only
				// appends " AND ..." parts, so it relies on this leading clause.
				whereClause.append("D.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(false);

				buildFindAllWhereClause(filter, whereClause, params, query);

				// Placeholders and params must stay in the same order, since they are bound by
				// position.
				query.where(whereClause.toString(), params.toArray());

				// count query
				String countSql = query.getSql(DistributionEntity.class, true);

				// list query
				query.limit(pageable.getPageSize()).offset((int) pageable.getOffset());

				// Built from pageRequest, which holds the defaulted sort, not the raw pageable.
				StringBuilder orderClause = buildFindAllOrderClause(pageRequest.getSort());
				query.order(orderClause.toString());

				String sql = query.getSql(DistributionEntity.class);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmtCount);

					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// A count query returns one row; the fallback to 0 covers an empty result.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The list query runs only when the count found rows, which saves a second
					// round trip for empty results.
					if (total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							query.setParameters(stmt);
							query.setQueryStatementProperties(stmt);

							try (ResultSet rs = stmt.executeQuery()) {
								query.setQueryResultSetProperties(rs);

								while (rs.next()) {
									Distribution dist = DistributionBuilder.build(rs);
									list.add(dist);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged and the page is built from whatever list and total were
				// reached, so callers get a page, not an error.
				logger.error("Error in findAll", e);
			}
			return new PageImpl<>(list, pageable, total);
		});

		// Runs after the executor has returned; each distribution costs one more form lookup when
		// a form config is set.
		for (Distribution dist : result.getContent()) {
			setForm(dist, config);
		}

		return result;
	}

	/**
	 * Swaps the distribution's form reference for a fully converted form, and adds its sharing
	 * users, only when the config asks for them.
	 */
	private void setForm(Distribution dist, DistributionConverterConfig config) {
		if (config.getFormConverterConfig() != null) {
			// Uses the form id already loaded by DistributionBuilder to reload the full
			// FormEntity.
			FormEntity form = ao.get(FormEntity.class, dist.getForm().getId());
			dist.setForm(FormConverter.formEntityToFormVO(form, config.getFormConverterConfig()));
			if (config.getFormConverterConfig().getSharingUserConverterConfig() != null) {
				FormBuilder.setSharedUsers(ao, dist.getForm());
			}
		}
	}

	/**
	 * Adds the filter's optional conditions to the where clause, pushing each bound value onto
	 * params in the same order as its placeholder.
	 */
	private void buildFindAllWhereClause(DistributionFilter filter, StringBuilder whereClause, List<Object> params, JdbcQuery query) {

		if (!CollectionUtils.isEmpty(filter.getFormIds())) {
			// One "?" per id: form ids [4, 7] give "D.FORM_ID IN ( ?, ?)" with 4 and 7 added to
			// params.
			String placeholderFormCommaList = String.join(", ", Iterables.transform(filter.getFormIds(), Functions.constant("?")));
			// The form table is joined as F only when filtering by form.
			query.join(FormEntity.class, "D." + "form_id".toUpperCase() + " = F." + "id".toUpperCase())
					.alias(FormEntity.class, "F");
			whereClause.append(" AND ");
			whereClause.append("D.").append("form_id".toUpperCase()).append(" IN ( ").append(placeholderFormCommaList).append(")");
			params.addAll(filter.getFormIds());
		}

		if (!CollectionUtils.isEmpty(filter.getStatusIds())) {
			String placeholderStatusCommaList = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
			whereClause.append(" AND ");
			whereClause.append("D.").append("status".toUpperCase()).append("  IN ( ").append(placeholderStatusCommaList).append(")");
			params.addAll(filter.getStatusIds());
		}

		// With both dates the end date must fall in the inclusive range from the start of the
		// start date to the end of the end date; with one date only, an open bound is used with
		// strict > or <.
		if (filter.getStartDate() != null && filter.getEndDate() != null) {
			whereClause.append(" AND ");
			whereClause.append("D.").append("end_date".toUpperCase()).append(" BETWEEN ? AND ?");
			params.add(DateFormatter.getFromDate(filter.getStartDate()));
			params.add(DateFormatter.getToDate(filter.getEndDate()));
		} else {
			if (filter.getStartDate() != null) {
				whereClause.append(" AND ");
				whereClause.append("D.").append("end_date".toUpperCase()).append(" > ?");
				params.add(DateFormatter.getFromDate(filter.getStartDate()));
			}
			if (filter.getEndDate() != null) {
				whereClause.append(" AND ");
				whereClause.append("D.").append("end_date".toUpperCase()).append(" < ?");
				params.add(DateFormatter.getToDate(filter.getEndDate()));
			}
		}

		// A user who may view every distribution sees all; one who may only view their own gets a
		// CREATED_BY filter on their account id. The same rule appears in findAllByFormId and
		// getDistributionCount.
		if (authContext.getUser() != null) {
			if (!FormPermission.hasViewDistributionPermForAny(authContext.getUser()) && FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
				whereClause.append(" AND ");
				whereClause.append("D.").append("created_by".toUpperCase()).append(" = ?");
				params.add(authContext.getUser().getAccountId());
			}
		}
	}

	/**
	 * Turns the sort into SQL, mapping only title, endDate, startDate, created and status to D
	 * columns; any other property is ignored.
	 */
	private StringBuilder buildFindAllOrderClause(Sort sort) {
		StringBuilder orderClause = new StringBuilder();

		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();

			if ("title".equals(by)) {
				// A comma is added before every term but the first: title ASC then created DESC
				// gives "D.TITLE ASC, D.CREATED DESC".
				orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("title".toUpperCase()).append(" ").append(dir.name());
			} else if ("endDate".equals(by)) {
				orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("end_date".toUpperCase()).append(" ").append(dir.name());
			} else if ("startDate".equals(by)) {
				orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("start_date".toUpperCase()).append(" ").append(dir.name());
			} else if ("created".equals(by)) {
				orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("created".toUpperCase()).append(" ").append(dir.name());
			} else if ("status".equals(by)) {
				orderClause.append(orderClause.length() > 0 ? ", D." : "D.").append("status".toUpperCase()).append(" ").append(dir.name());
			}
		}

		return orderClause;
	}

	/**
	 * Inserts a distribution row from the value object, writes the new id back into that object,
	 * stamps creator info and returns the converted entity.
	 */
	public Distribution create(Long companyId, DistributionVo dist, DistributionConverterConfig distConverterConfig) {
		// OPEN_TILL starts out equal to the end date.
		DistributionEntity mapping = ao.create(DistributionEntity.class, new DBParam("FORM_ID", dist.getForm().getId()),
				new DBParam("TITLE", dist.getTitle()), new DBParam("DESCRIPTION", dist.getDescription()),
				new DBParam("WORKFLOW_ID", dist.getWorkflowId()), new DBParam("START_DATE", dist.getStartDate()),
				new DBParam("END_DATE", dist.getEndDate()),
				new DBParam("REVIEW_PERIOD_START", dist.getReviewPeriodStart()),
				new DBParam("REVIEW_PERIOD_END", dist.getReviewPeriodEnd()), new DBParam("STATUS", dist.getStatus()),
				new DBParam("AUTO_CLOSE", dist.getIsAutoClose()), new DBParam("ANONYMITY", dist.getAnonymity()),
				new DBParam("OPEN_TILL", dist.getEndDate()), new DBParam("SCHEDULE_DATE", dist.getScheduleDate()),
				new DBParam("FORM_ID", dist.getForm().getId()));
		// The caller's value object is changed in place so it carries the generated id.
		dist.setId(mapping.getId().longValue());

		// Audit info is applied to the entity after the insert.
		AOUtils.setAuditInfoOnCreate(mapping, authContext);

		return DistributionConverter.distributionEntityToDistributionVo(mapping, distConverterConfig);
	}

	/**
	 * Copies every editable field from the value object onto the stored entity, replacing form and
	 * workflow with the entities for their ids, then saves and returns the converted result.
	 */
	public Distribution update(Long companyId, DistributionVo dist, DistributionConverterConfig distConverterConfig) {
		// The distribution id must refer to an existing row; the entity from this lookup is
		// written to without a null check.
		DistributionEntity entity = ao.get(DistributionEntity.class, dist.getId());
		FormEntity form = ao.get(FormEntity.class, dist.getForm().getId());
		WorkflowEntity workflow = ao.get(WorkflowEntity.class, dist.getWorkflowId());

		entity.setForm(form);
		entity.setAnonymity(dist.getAnonymity());
		// The deleted flag is also taken from the value object, which is how delete and other
		// callers persist a soft delete through this method.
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

		// Modifier audit info is stamped before save so it is written in the same save.
		AOUtils.setAuditInfoOnModify(entity, authContext);

		entity.save();

		// Only the distribution's non-deleted assignment rows are loaded, and they are attached
		// only when the config has a users config.
		Query q = Query.select().where(new StringBuilder("distribution_id".toUpperCase()).append(" = ? ").append(" AND ")
				.append("is_deleted".toUpperCase()).append(" = ? ").toString(), entity.getId(), Boolean.FALSE);
		DistributionUserEntity[] distUsers = ao.find(DistributionUserEntity.class, q);

		Distribution distribution = DistributionConverter.distributionEntityToDistributionVo(entity, distConverterConfig);
		if (distConverterConfig.getDistributionUsersConverterConfig() != null) {
			distribution.setDistributionUsers(DistributionUserConverter.toDistributionUserColl(Lists.newArrayList(distUsers),
					distConverterConfig.getDistributionUsersConverterConfig()));
		}

		return distribution;
	}

	/**
	 * Older form of the lookup that converts with FormTransformUtils instead of a converter
	 * config.
	 */
	@Deprecated
	public Distribution findByDistUserId(Long companyId, Long id) {
		// Resolves an assignment row by its id and returns the distribution it belongs to.
		DistributionUserEntity entity = ao.get(DistributionUserEntity.class, id);

		return FormTransformUtils.toDistributionImpl(entity.getDistribution());
	}

	/**
	 * Goes from an assignment row id to its parent distribution, converted with the given config.
	 */
	public Distribution findByDistUserId(Long companyId, Long id, DistributionConverterConfig config) {
		DistributionUserEntity entity = ao.get(DistributionUserEntity.class, id);

		return DistributionConverter.distributionEntityToDistributionVo(entity.getDistribution(), config);
	}

	/**
	 * Lists the non-deleted distributions of one form, applying the same permission gate and
	 * creator filter as findAll, converted with a default config.
	 */
	public List<Distribution> findAllByFormId(Long companyId, Long formId) {
		if (authContext.getUser() != null) {
			if (!FormPermission.hasViewDistPermission(authContext.getUser())) {
				return new ArrayList<>();
			}
		}

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		// Produces "FORM_ID = ? AND IS_DELETED = ?", matched by formId then false in params.
		whereClause.append("form_id".toUpperCase()).append(" = ? AND ").append("is_deleted".toUpperCase())
				.append(" = ?");

		params.add(formId);
		params.add(false);

		if (!FormPermission.hasViewDistributionPermForAny(authContext.getUser()) && FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
			whereClause.append(" AND ");
			whereClause.append("created_by".toUpperCase()).append(" = ?");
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
	 * Counts what findAllByFormId would return for the same user and form; 0 when the user lacks
	 * view permission.
	 */
	public long getDistributionCount(Long companyId, Long formId) {
		if (authContext.getUser() != null) {
			if (!FormPermission.hasViewDistPermission(authContext.getUser())) {
				return 0;
			}
		}

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		whereClause.append("form_id".toUpperCase()).append(" = ? AND ").append("is_deleted".toUpperCase())
				.append(" = ?");

		params.add(formId);
		params.add(false);

		if (!FormPermission.hasViewDistributionPermForAny(authContext.getUser()) && FormPermission.hasViewDistPermForCreator(authContext.getUser())) {
			whereClause.append(" AND ");
			whereClause.append("created_by".toUpperCase()).append(" = ?");
			params.add(authContext.getUser().getAccountId());
		}

		Query q = Query.select().where(whereClause.toString(), params.toArray());

		return ao.count(DistributionEntity.class, q);
	}

	/**
	 * Counts a form's non-deleted distributions with no permission filter, so it reflects all
	 * users' distributions.
	 */
	public boolean hasDistributions(Long companyId, Long formId) {
		StringBuilder whereClause = new StringBuilder();

		whereClause.append("form_id".toUpperCase()).append(" = ? ").append(" AND ").append("is_deleted".toUpperCase())
				.append(" = ? ");

		Query q = Query.select().where(whereClause.toString(), formId, false);

		return ao.count(DistributionEntity.class, q) > 0;
	}

	/**
	 * True when at least one assignment row in the distribution has the given user as reviewer
	 * with the manager responder type.
	 */
	public boolean isUserManagerInDistribution(Long companyId, Long distId, Long UserId) {
		StringBuilder where = new StringBuilder();

		where.append("reviewer_id".toUpperCase() + " = ? AND " + "distribution_id".toUpperCase() + " = ? AND "
				+ "responder_type".toUpperCase() + " = ?");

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
	 * Older lookup that converts with FormTransformUtils and takes assignment rows from the
	 * assignment DAO without filling in user details.
	 */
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
	 * Loads one distribution and, if asked, its non-deleted assignment rows with their user,
	 * reviewer, assignee and HR user expanded to full records, then adds sharing users when the
	 * config asks.
	 */
	public Distribution findById(Long companyId, Long id, boolean withDistUsers, DistributionConverterConfig distConverterConfig) {
		DistributionEntity entity = ao.get(DistributionEntity.class, id);
		Distribution dist = DistributionConverter.distributionEntityToDistributionVo(entity, distConverterConfig);
		// The workflow id is set from the entity so the result carries it whatever the converter
		// config holds.
		if (entity != null && entity.getWorkflow() != null) {
			dist.setWorkflowId(entity.getWorkflow().getId());
		}

		if (entity != null && withDistUsers) {
			// Assignment rows come from the JDBC query in getDistUsers, ordered by row id.
			dist.setDistributionUsers(getDistUsers(id));
			Set<Long> userIds = new HashSet<>();
			// Gathers ids from all four user roles into one set, so a person who holds several
			// roles or rows is fetched once.
			userIds.addAll(dist.getDistributionUsers().stream().filter(du -> du.getUser() != null).map(DistributionUser::getUser).map(User::getId)
					.collect(Collectors.toSet()));
			userIds.addAll(dist.getDistributionUsers().stream().filter(du -> du.getReviewer() != null).map(DistributionUser::getReviewer).map(User::getId)
					.collect(Collectors.toSet()));
			userIds.addAll(dist.getDistributionUsers().stream().filter(du -> du.getAssignedToUser() != null).map(DistributionUser::getAssignedToUser)
					.map(User::getId).collect(Collectors.toSet()));
			userIds.addAll(dist.getDistributionUsers().stream().filter(du -> du.getHrUser() != null).map(DistributionUser::getHrUser).map(User::getId)
					.collect(Collectors.toSet()));

			// The batch lookup runs only when at least one row references a user.
			if (!userIds.isEmpty()) {
				setDistUsersData(companyId, userIds, dist);
			}
		}

		// Sharing users are added only when a form was converted and both the form and
		// sharing-user configs are present.
		if (dist.getForm() != null && distConverterConfig.getFormConverterConfig() != null
				&& distConverterConfig.getFormConverterConfig().getSharingUserConverterConfig() != null) {
			FormBuilder.setSharedUsers(ao, dist.getForm());
		}

		return dist;
	}

	/**
	 * Replaces each user reference on the assignment rows with a full UserVo, fetching the users
	 * in groups of up to 1000 ids.
	 */
	private void setDistUsersData(Long companyId, Set<Long> userIds, Distribution dist) {
		Map<Long, UserVo> userMap = new HashMap<>();

		List<List<Long>> batches = CommonUtils.getTypeChunkList(Lists.newArrayList(userIds), 1000);

		for (List<Long> batch : batches) {
			UserFilter filter = UserFilter.init().ids(batch).build();
			// Page 0 with Integer.MAX_VALUE size requests each group as a single page so no user
			// in it is cut off.
			PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);

			Page<User> usersPage = userDao.findAll(companyId, filter, pageable, new UserConverterConfig());
			for (User user : usersPage.getContent()) {
				// Keyed by user id so the four role references below can be resolved in one pass.
				userMap.put(user.getId(), UserVo.populate(user));
			}
		}

		dist.getDistributionUsers().forEach(distUser -> {
			if (distUser.getUser() != null) {
				// A reference whose id the lookup did not return becomes null, since the map holds
				// no entry for it.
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
	 * Reads a distribution's non-deleted assignment rows with plain JDBC, ordered by id; on error
	 * it logs and returns the rows read so far.
	 */
	private List<DistributionUser> getDistUsers(Long distId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			List<DistributionUser> distUsers = new ArrayList<DistributionUser>();
			try {
				// Column list prefixed with the du alias, matching what
				// DistributionUserBuilder.build reads.
				String fields = StringUtils.join(DistributionUserBuilder.getFields("du"), ", ");

				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

				query.from(DistributionUserEntity.class).alias(DistributionUserEntity.class, "du");

				StringBuilder queryString = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// Gives "du.DISTRIBUTION_ID = ? AND du.IS_DELETED = ?", bound to distId then
				// false.
				queryString.append("du").append(".").append("distribution_id".toUpperCase()).append(" = ").append("? ");
				params.add(distId);

				queryString.append("AND");
				queryString.append(" du").append(".").append("is_deleted".toUpperCase()).append(" = ").append("?");
				params.add(Boolean.FALSE);

				query.where(queryString.toString(), params.toArray());

				query.order("du." + "id".toUpperCase() + " ASC");

				String sql = query.getSql(DistributionUserEntity.class);
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
	 * Returns every reminder of one distribution, with no order set in the query.
	 */
	public List<DistributionReminder> findDistReminderById(final Long companyId, final Long distributionId,
			DistributionReminderConverterConfig distReminderConverterConfig) {
		Query q = Query.select().where("distribution_id".toUpperCase() + " = ?  ", distributionId);
		DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
		ArrayList<DistributionReminderEntity> list = Lists.newArrayList(entities);

		return DistributionReminderConverter.toDistributionReminderColl(list, distReminderConverterConfig);
	}

	/**
	 * Loads reminders for several distributions in one query and groups them by distribution id;
	 * empty or null input returns an empty map without querying.
	 */
	public Map<Long, List<DistributionReminder>> findDistReminderByIds(final Long companyId, final List<Long> distIds) {

		if (!CollectionUtils.isEmpty(distIds)) {
			DistributionReminderConverterConfig distReminderConverterConfig = new DistributionReminderConverterConfig();
			// A distribution config is set so each converted reminder carries its distribution,
			// whose id the grouping below reads.
			distReminderConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());

			Map<Long, List<DistributionReminder>> result = new HashMap<>();
			String distIdsList = String.join(", ", Iterables.transform(distIds, Functions.constant("?")));
			StringBuilder whereClause = new StringBuilder();

			whereClause.append("distribution_id".toUpperCase()).append(" IN ( " + distIdsList + " ) ");
			List<Object> paramArray = new ArrayList<>();
			paramArray.addAll(distIds);

			Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
			// Reminders come back oldest date first, and this order is kept inside each group.
			q.order(" " + "reminder_date".toUpperCase() + " " + Sort.Direction.ASC.toString());

			DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
			List<DistributionReminder> lst = DistributionReminderConverter.toDistributionReminderColl(Lists.newArrayList(entities),
					distReminderConverterConfig);

			// Group list items by distribution.
			for (DistributionReminder reminder : lst) {
				// Reminders (dist 5, r1), (dist 9, r2), (dist 5, r3) give {5: [r1, r3], 9: [r2]}.
				List<DistributionReminder> list = result.getOrDefault(reminder.getDistribution().getId(), new ArrayList<>());
				list.add(reminder);
				result.put(reminder.getDistribution().getId(), list);
			}

			return result;
		}

		return Collections.emptyMap();
	}

	/**
	 * Replaces a distribution's reminders: every existing reminder row is deleted, then one unsent
	 * row is created per reminder on distVo.
	 */
	public void createDistributionReminders(final Long companyId, final Distribution distVo, final Distribution distribution) {

		// Matches on distVo's id; the new rows are also linked to that id.
		Query q = Query.select().where("distribution_id".toUpperCase() + " = ?  ", distVo.getId());
		DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
		for (DistributionReminderEntity entity : entities) {
			ao.delete(entity);
		}

		for (DistributionReminder reminder : distVo.getReminders()) {
			ao.create(DistributionReminderEntity.class, new DBParam("reminder_date".toUpperCase(), reminder.getReminderDate()),
					new DBParam("reminder_sent".toUpperCase(), false),
					new DBParam("distribution_id".toUpperCase(), distVo.getId()));

		}

	}

	/**
	 * Changes only the status, with modifier audit info, and saves.
	 */
	public void updateDistributionStatus(Long companyId, Long distId, Long status) {
		DistributionEntity entity = ao.get(DistributionEntity.class, distId);
		entity.setStatus(status);

		AOUtils.setAuditInfoOnModify(entity, authContext);

		entity.save();
	}

	/**
	 * Soft-deletes a distribution and its assignment rows, returning true on success and false if
	 * any step throws.
	 */
	public ServiceResponse<Boolean> delete(Long companyId, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Boolean success = Boolean.FALSE;
		DistributionEntity entity = null;
		try {
			entity = ao.get(DistributionEntity.class, id);
			// The flag is set on the entity, then carried through conversion into the value object
			// so that update writes it back.
			entity.setDeleted(true);
			// Assignment rows are cleared through the assignment DAO before the distribution
			// itself is saved.
			distributionUserDao.deleteAllByDistributionId(companyId, id);

			// Form, workflow and users configs are set so the value object built for update has a
			// form and workflow id to reload.
			DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
			distributionConverterConfig.setFormConverterConfig(new FormConverterConfig());
			distributionConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
			distributionConverterConfig.setDistributionUsersConverterConfig(new DistributionUserConverterConfig());

			update(companyId, DistributionVo
					.populate(DistributionConverter.distributionEntityToDistributionVo(entity, distributionConverterConfig)),
					new DistributionConverterConfig());
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return response.setInstance(success);
	}

	/**
	 * Finds distributions in the given status whose schedule date is on or before currentDate.
	 */
	public List<Distribution> getPastDatedDistributions(Long companyId, Long status, Date currentDate) {
		Query query = Query.select().where(
				"schedule_date".toUpperCase() + " <= ? AND " + "status".toUpperCase() + " = ?", currentDate, status);
		DistributionEntity[] entities = ao.find(DistributionEntity.class, query);
		ArrayList<DistributionEntity> list = Lists.newArrayList(entities);
		return FormTransformUtils.toDistributionImplColl(list);
	}

	/**
	 * Saves the distribution through update with a default config, so no assignment rows are
	 * attached to the result.
	 */
	@Override
	public void updateDistribution(Long companyId, Distribution distribution) {
		update(companyId, DistributionVo.populate(distribution), new DistributionConverterConfig());
	}

	/**
	 * Sets both end date and open-till to dueDate, then saves through update so audit info is
	 * stamped.
	 */
	public Distribution updateEndDate(Long companyId, final Long id, final Date dueDate) {
		DistributionEntity entity = ao.get(DistributionEntity.class, id);
		entity.setEndDate(dueDate);
		entity.setOpenTill(dueDate);
		DistributionConverterConfig distributionConverterConfig = new DistributionConverterConfig();
		// A form config is set so the value object holds the form that update needs to reload.
		distributionConverterConfig.setFormConverterConfig(new FormConverterConfig());
		return update(companyId, DistributionVo
				.populate(DistributionConverter.distributionEntityToDistributionVo(entity, distributionConverterConfig)),
				new DistributionConverterConfig());
	}

	/**
	 * Returns the reminders not yet sent whose date is on or before dueDate.
	 */
	public List<DistributionReminder> getExpiredReminders(Long companyId, final Date dueDate,
			DistributionReminderConverterConfig distributionReminderConverterConfig) {
		Query q = Query.select().where(
				"reminder_date".toUpperCase() + " <= ?  AND "
						+ "reminder_sent".toUpperCase() + " = ?",
				dueDate, false);
		DistributionReminderEntity[] entities = ao.find(DistributionReminderEntity.class, q);
		ArrayList<DistributionReminderEntity> list = Lists.newArrayList(entities);
		return DistributionReminderConverter.toDistributionReminderColl(list, distributionReminderConverterConfig);
	}

	/**
	 * Copies the reminder date and sent flag onto the stored row and saves; the row must exist.
	 */
	public void updateReminder(Long companyId, final DistributionReminder distributionReminder) {
		DistributionReminderEntity entity = ao.get(DistributionReminderEntity.class, distributionReminder.getId());
		entity.setReminderDate(distributionReminder.getReminderDate());
		entity.setReminderSent(distributionReminder.getReminderSent());
		entity.save();
	}

	/**
	 * True when the given user has an assignment row in the distribution with the manager
	 * responder type; matches on the USER_ID column, unlike isUserManagerInDistribution.
	 */
	public boolean isUserManagerInDistributionUser(Long companyId, Long distId, Long currentUserId, Long userId) {
		Query q = Query.select()
				.where("user_id".toUpperCase() + " = ? AND " + "distribution_id".toUpperCase() + " = ? AND "
						+ "responder_type".toUpperCase() + " = ?", userId, distId, DistributionUserVo.responderTypeManager);
		DistributionUserEntity[] entities = ao.find(DistributionUserEntity.class, q);
		return (entities != null && entities.length > 0);
	}

	/**
	 * Searches users linked to the given distributions whose key or display name contains the
	 * text, ignoring case; searchFrom 1, 2 or 3 selects responders, reviewers or HR responders,
	 * and null searches all three.
	 */
	public List<User> searchUsersForReports(Long companyId, String query, List<Long> distIds, Integer searchFrom) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
			List<User> userVos = new ArrayList<>();

			try {
				JdbcQuery usersQuery = new JdbcQuery(connection, ao, fieldsStr, false);

				usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");

				StringBuilder whereClause = new StringBuilder();

				List<Object> params = new ArrayList<>();

				// Column names are quoted for the current database before use in the LIKE clause.
				String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);
				String displayNameColumn = DaoHelper.quote("display_name".toUpperCase(), ao);

				// One placeholder per distribution id; distIds [3, 8] gives "d.ID IN (?, ?) ".
				whereClause.append("d." + "id".toUpperCase() + " IN (");
				String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(distIds, Functions.constant("?")));
				whereClause.append(csvPlaceHolder).append(") ");
				params.addAll(distIds);

				JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ue." + "id".toUpperCase(), false);

				// The subquery's text is inlined into the outer where clause, so its two LIKE
				// placeholders are bound from the outer params list.
				userSubQuery.from(UserEntity.class).alias(UserEntity.class, "ue").where(
						"LOWER(" + keyColumn + ") LIKE LOWER(?) OR LOWER(" + displayNameColumn + ") LIKE LOWER(?) ", new Object[] {});
				whereClause.append("AND u.ID IN (").append(userSubQuery.getSql(UserEntity.class)).append(")");
				// The search text is wrapped in % on both sides for a contains match: "ann" binds
				// as "%ann%" twice, after the distribution ids.
				params.add("%" + query + "%");
				params.add("%" + query + "%");

				// from user
				if (searchFrom == null || 1 == searchFrom) {
					usersQuery.join(DistributionUserEntity.class, "u.ID = du.USER_ID")
							.alias(DistributionUserEntity.class, "du");
					usersQuery.join(DistributionEntity.class, DISTRIBUTION_JOIN).alias(DistributionEntity.class, "d");
					// DISTINCT removes repeats within one role's query; results from different
					// roles are appended to the same list.
					usersQuery.distinct();
					usersQuery.where(whereClause.toString(), params.toArray());

					getDistributionUserResult(connection, usersQuery, userVos);

				}
				// from reviewer
				if (searchFrom == null || 2 == searchFrom) {
					usersQuery.join(DistributionUserEntity.class, "u.ID = du.REVIEWER_ID")
							.alias(DistributionUserEntity.class, "du");
					usersQuery.join(DistributionEntity.class, DISTRIBUTION_JOIN).alias(DistributionEntity.class, "d");
					usersQuery.distinct();
					usersQuery.where(whereClause.toString(), params.toArray());

					getDistributionUserResult(connection, usersQuery, userVos);
				}

				// from HR
				if (searchFrom == null || 3 == searchFrom) {
					usersQuery.join(DistributionUserEntity.class, "u.ID = du.HR_RESPONSE_BY_ID")
							.alias(DistributionUserEntity.class, "du");
					usersQuery.join(DistributionEntity.class, DISTRIBUTION_JOIN).alias(DistributionEntity.class, "d");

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
	 * Runs the built user query and appends one user per row to the shared list, so several role
	 * queries can add to one result.
	 */
	private void getDistributionUserResult(Connection connection, JdbcQuery usersQuery, List<User> userVos) throws SQLException {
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
	 * Returns every non-deleted distribution, converted with the given config, with no permission
	 * filter.
	 */
	@Override
	public List<Distribution> findAllByDistribution(final Long companyId,DistributionConverterConfig converterConfig) {
		Query q = Query.select().where(
				"is_deleted".toUpperCase() + " = ?", false);
		DistributionEntity[] entities = ao.find(DistributionEntity.class, q);
		List<Distribution> list = new ArrayList<>();
		for (final DistributionEntity mapping : entities) {
			final Distribution d = DistributionConverter.distributionEntityToDistributionVo(mapping,converterConfig);
			list.add(d);
		}
		return list;
	}

	/**
	 * Counts every non-deleted distribution, with no permission filter.
	 */
	public Long countDistributions(final Long companyId) {
		Query q = Query.select().where(
				"is_deleted".toUpperCase() + " = ?", false);
		return Long.valueOf(ao.count(DistributionEntity.class, q));
	}

	/**
	 * True when the activity log has a create, schedule or distribute entry for this distribution.
	 */
	public boolean isHistoryPresentInActivityLogs(Long companyId, Long distributionId) {
		StringBuilder qStr = new StringBuilder();
		List<Object> params = new ArrayList<>();

		qStr.append("entity_type".toUpperCase()).append(" = ?");
		params.add(EntityTypeEnum.DISTRIBUTION.getType());

		qStr.append(" AND ");
		qStr.append("entity_id".toUpperCase()).append(" = ?");
		params.add(distributionId);

		qStr.append(" AND ");
		qStr.append("activity_type".toUpperCase()).append(" IN (?, ?, ?)");
		params.add(ActivityTypeEnum.DISTRIBUTION_CREATE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_SCHEDULE.getType());
		params.add(ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE.getType());

		Query query = Query.select().from(ActivityEntity.class).where(qStr.toString(), params.toArray());
		int count = ao.count(ActivityEntity.class, query);

		return count > 0;
	}

	/**
	 * True when no non-deleted assignment row of the distribution lacks a workflow entry, which
	 * includes the case of no rows at all.
	 */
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
