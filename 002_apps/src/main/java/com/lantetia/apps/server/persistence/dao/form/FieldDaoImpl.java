/*
 * Stores form fields through Active Objects and reads them back as Field values. Single-row writes
 * and the unpaged lookups use the ActiveObjects handle directly. The two paged searches instead
 * build a JdbcQuery and run hand-built statements inside a read-only transaction: first a count
 * statement, then a page statement, both on the same connection. Removal is soft: rows get their
 * deleted flag set, and every read here filters on that flag being false, so removed fields never
 * come back. Column names are written upper-case throughout, for example "form_id" becomes
 * FORM_ID.
 */
package com.lantetia.apps.server.persistence.dao.form;

import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.persistence.dao.form.FieldDao;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.server.converter.FieldConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.FieldBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.distribution.DistributionEntity;
import com.lantetia.apps.server.persistence.entity.form.FieldEntity;
import com.lantetia.apps.server.persistence.entity.form.FormEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class FieldDaoImpl implements FieldDao<Field> {

	/**
	 * Shared by all instances; it is used only by the two paged searches to log failures they
	 * swallow.
	 */
	private static Logger logger = LoggerFactory.getLogger(FieldDaoImpl.class);
	
	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	private final AuthenticationContext authContext;

	@Inject
    public FieldDaoImpl(@ComponentImport final ActiveObjects ao, @ComponentImport final TransactionalExecutorFactory executorFactory, AuthenticationContext authContext) {
		// Only the ActiveObjects handle is null-checked. The executor factory is needed only by
		// the paged searches, and the auth context only by the audit calls.
		this.ao = Preconditions.checkNotNull(ao);
		this.executorFactory = executorFactory;
		this.authContext = authContext;
	}
	
	/**
	 * The field must carry a form, since its id is read without a check. The row is inserted with
	 * the deleted flag taken from the input, and the result is converted back from the stored
	 * entity rather than echoing the input.
	 */
	@Override
	public Field create(Long companyId, Field field) {
		FieldEntity fieldEntity = ao.create(FieldEntity.class, new DBParam("name".toUpperCase(), field.getName()),
				new DBParam("field_settings".toUpperCase(), field.getSettings()), new DBParam("sequence_no".toUpperCase(), field.getSequence()), 
				new DBParam("form_id".toUpperCase(), field.getForm().getId()), new DBParam("field_type".toUpperCase(), field.getType()), 
				new DBParam("section".toUpperCase(), field.getSection()),
				new DBParam("is_deleted".toUpperCase(), field.getIsDeleted()));
	
		// Audit info is applied after the row exists, because it needs the created entity.
		AOUtils.setAuditInfoOnCreate(fieldEntity, this.authContext);
		return FieldConverter.fieldEntiToFieldVo(fieldEntity, new FieldConverterConfig());
	}

	/**
	 * Overwrites name, section, sequence, settings and type from the input, and leaves the deleted
	 * flag as stored. Returns null when no row has the given id.
	 */
	@Override
	public Field update(Long companyId, Field field) {
		FieldEntity fieldEntity =  ao.get(FieldEntity.class, field.getId());
		if (fieldEntity != null) {
			// A null form keeps the current link; a form id with no row passes the lookup result
			// to setForm as is.
			if (field.getForm() != null) {
				FormEntity formEntity = ao.get(FormEntity.class, field.getForm().getId());
				fieldEntity.setForm(formEntity);
			}
			fieldEntity.setName(field.getName());
			fieldEntity.setSection(field.getSection());
			fieldEntity.setSequence(field.getSequence());
			fieldEntity.setSettings(field.getSettings());
			fieldEntity.setType(field.getType());
			
		} else {
			return null;
		}
		
		AOUtils.setAuditInfoOnModify(fieldEntity, this.authContext);
		fieldEntity.save();
		return FieldConverter.fieldEntiToFieldVo(fieldEntity, new FieldConverterConfig());
	}

	/**
	 * Returns one page of the form's non-deleted fields ordered by sequence number. For example,
	 * page 2 of size 20 has offset 40 and reads rows 41 to 60, while total still counts every
	 * match.
	 */
	@Override
	public Page<Field> findAll(Long companyId, Long formId, Pageable pageable) {
		
		// A read-only transaction supplies the raw connection that the JdbcQuery and both prepared
		// statements share.
		TransactionalExecutor executor = this.executorFactory.createReadOnly();
		return executor.execute((Connection connection) -> {
			
			String fieldsStr = StringUtils.join(FieldBuilder.FIELDS,",");
			List<Field> fieldList = new ArrayList<>();
			int total = 0;
			
			try {
				/* Field QueryWrapper */
				
				JdbcQuery fieldQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				whereClause.append("form_id".toUpperCase()).append(" = ?");
				params.add(formId);
				
				whereClause.append(" AND ");
				whereClause.append("is_deleted".toUpperCase()).append(" = ?");
				params.add(false);
			
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("sequence_no".toUpperCase()).append(" ASC");
				
				fieldQuery.where(whereClause.toString(), params.toArray());
				// The count SQL is taken before limit, offset and order are set, so the total
				// covers all matching rows and not just this page.
				String countSql = fieldQuery.getSql(FieldEntity.class, true);
				
				// The offset is narrowed from long to int here.
				fieldQuery.limit(pageable.getPageSize()).offset((int)pageable.getOffset());
				fieldQuery.order(orderClause.toString());
				String sql = fieldQuery.getSql(FieldEntity.class);
				
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					
					// The same where parameters (form id, then false) are bound to both the count
					// statement and the page statement.
					fieldQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as zero matches.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					
					/* Get fields ordered if there are any */
					if (total > 0) {
						// The page query runs only when the count found rows, which saves a round
						// trip for empty forms.
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							
							fieldQuery.setParameters(stmt);
							fieldQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								fieldQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									Field field = FieldBuilder.build(rs);
									fieldList.add(field);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and swallowed. The page is then built from whatever rows
				// were read before the error, with the total as far as it got.
				logger.error("Error in findAll", e);
			}
			return new PageImpl<>(fieldList, pageable, total);
		});
	}
	
	/**
	 * Marks every non-deleted field of the form as deleted except those whose ids are listed. A
	 * null or empty list marks all of them.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void deleteAll(Long companyId, Long formId, List<Long> excludeList) {
		StringBuilder where = new StringBuilder();
		
		List<Object> params = new ArrayList<>();
		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(formId);
		where.append(" AND ");
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		
		// One placeholder is added per excluded id. For example, ids [5, 9] give "ID NOT IN (?,
		// ?)" with params [formId, false, 5, 9].
		if (CollectionUtils.isNotEmpty(excludeList)) {
			where.append(" AND ");
			where.append("id".toUpperCase()).append(" NOT IN (");
			where.append(String.join(", ", Iterables.transform(excludeList, Functions.constant("?")))).append(")");
			params.addAll(excludeList);
		}
		
		Query query = Query.select().where(where.toString(), params.toArray());
		FieldEntity[] fieldEntities = ao.find(FieldEntity.class, query);
		// Each entity is saved on its own, so a failure partway leaves the earlier rows already
		// marked.
		for (FieldEntity fieldEntity: fieldEntities) {
			fieldEntity.setIsDeleted(true);
			fieldEntity.save();
		}
	}

	/**
	 * Returns the non-deleted fields of one section of a form, in the order Active Objects returns
	 * them, since no order is set.
	 */
	@Override
	public List<Field> getFieldsByFormIdAndSection(Long companyId, Long formId, Long sectionId) {
		StringBuilder where = new StringBuilder();
		
		List<Object> params = new ArrayList<>();
		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(formId);
		
		where.append(" AND ");
		where.append("section".toUpperCase()).append(" = ?");
		params.add(sectionId);
		
		where.append(" AND ");
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		
		Query query = Query.select().from(FieldEntity.class).where(where.toString(), params.toArray());
		FieldEntity[] fieldEntities = ao.find(FieldEntity.class, query);
		return FieldConverter.fieldEntiCollToFieldVo(fieldEntities, new FieldConverterConfig());
	}
	
	/**
	 * The distribution must exist and have a form, as its form id is read without checks. All
	 * non-deleted fields of that form are returned, unordered.
	 */
	@Override
	public List<Field> getFieldsByDistId(Long companyId, Long distId) {
		DistributionEntity distEntity = ao.get(DistributionEntity.class, distId);
		
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<>();
		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(distEntity.getForm().getId());
		
		where.append(" AND ");
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		
		FieldEntity[] fieldEntities = ao.find(FieldEntity.class, Query.select().where(where.toString(), params.toArray()));
		return FieldConverter.fieldEntiCollToFieldVo(fieldEntities, new FieldConverterConfig());
	}

	/**
	 * Pages through non-deleted fields of the given type across all forms, ordered by id. It
	 * follows the same count-then-page steps as findAll.
	 */
	@Override
	public Page<Field> findFieldsByType(Long companyId, String type, Pageable pageable) {
		TransactionalExecutor executor = this.executorFactory.createReadOnly();
		return executor.execute((Connection connection) -> {
			
			String selectStr = StringUtils.join(FieldBuilder.FIELDS,",");
			List<Field> fields = new ArrayList<>();
			int total = 0;
			
			try {
				/* Field - QueryWrapper */
				
				JdbcQuery query = new JdbcQuery(connection, this.ao, selectStr, false);
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				whereClause.append("field_type".toUpperCase()).append(" = ? ");
				params.add(type);
						
				whereClause.append(" AND ");
				whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(false);
				
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("id".toUpperCase()).append(" ASC");
				
				query.where(whereClause.toString(), params.toArray());
				// As in findAll, the count SQL is fixed before paging and order are applied.
				String cntSql = query.getSql(FieldEntity.class, true);
				query.limit(pageable.getPageSize()).offset((int)pageable.getOffset());
				
				query.order(orderClause.toString());
				String sql = query.getSql(FieldEntity.class);
				
				try (PreparedStatement stmtCnt = connection.prepareStatement(cntSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmtCnt);
					try (ResultSet rsCnt = stmtCnt.executeQuery()) {
						total = rsCnt.next() ? rsCnt.getInt(1) : 0;
					}
										
					// No page query is run when nothing matched, so the page comes back empty with
					// total 0.
					if (total > 0 ) {
						try (PreparedStatement stmtFld = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
							
							query.setParameters(stmtFld);
							query.setQueryStatementProperties(stmtFld);
							
							try (ResultSet rsFld = stmtFld.executeQuery()) {
								query.setQueryResultSetProperties(rsFld);
								while (rsFld.next()) {
									Field field = FieldBuilder.build(rsFld);
									fields.add(field);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors are logged and the page is returned with whatever was collected so far.
				logger.error("Error in findFieldsByType", e);
			}
			return new PageImpl<>(fields, pageable, total);
		});
	}
}
