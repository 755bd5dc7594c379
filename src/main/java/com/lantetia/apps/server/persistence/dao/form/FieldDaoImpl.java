/*
 * Reads and writes form fields stored as FieldEntity rows through ActiveObjects. Writes (create,
 * update, soft delete) use the ActiveObjects entity API and return value objects built by
 * FieldConverter. The two paged lookups instead open a read-only transactional connection, run raw
 * SQL assembled by JdbcQuery, and turn each row into a Field with FieldBuilder. Every lookup
 * filters out rows whose IS_DELETED flag is set, so fields marked by deleteAll vanish from later
 * reads. Column names are upper-cased before use in DBParam keys and where clauses.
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
public class FieldDaoImpl implements FieldDao<Field>
{

	/**
	 * Used only by the two paged lookups, to log failures that they catch and do not rethrow.
	 */
	private static Logger logger = LoggerFactory.getLogger(FieldDaoImpl.class);

	private final ActiveObjects ao;
	/**
	 * Supplies the read-only executors whose JDBC connection the paged lookups use; unlike ao, it
	 * is not null-checked.
	 */
	private final TransactionalExecutorFactory executorFactory;
	private final AuthenticationContext authContext;

	@Inject
	public FieldDaoImpl(@ComponentImport final ActiveObjects ao, @ComponentImport final TransactionalExecutorFactory executorFactory,
			AuthenticationContext authContext)
	{
		// A null ActiveObjects fails here at construction with a NullPointerException, not later
		// on first use.
		this.ao = Preconditions.checkNotNull(ao);
		this.executorFactory = executorFactory;
		this.authContext = authContext;
	}

	@Override
	public Field create(final Long companyId, Field field)
	{
		// Each column value is passed as a DBParam keyed by the upper-cased column name; the form
		// is linked by id, so field.getForm() must not be null.
		final FieldEntity fieldEntity = ao.create(
				FieldEntity.class, 
                new DBParam("name".toUpperCase(), field.getName()), 
                new DBParam("field_settings".toUpperCase(), field.getSettings()), 
                new DBParam("sequence_no".toUpperCase(), field.getSequence()), 
                new DBParam("form_id".toUpperCase(), field.getForm().getId()), 
                new DBParam("field_type".toUpperCase(), field.getType()),
                new DBParam("section".toUpperCase(), field.getSection()),
                new DBParam("is_deleted".toUpperCase(), field.getIsDeleted()));
	
		AOUtils.setAuditInfoOnCreate(fieldEntity, authContext);
		// The result is rebuilt from the new entity rather than returning the argument, so it
		// reflects what was stored.
		field=FieldConverter.fieldEntiToFieldVo(fieldEntity, new FieldConverterConfig());
		return field;
	}

	@Override
	public Field update(final Long companyId, Field fieldObj)
	{
		// Returns null when no row has the given id.
		FieldEntity fieldEntity = ao.get(FieldEntity.class, fieldObj.getId());
		if (fieldEntity == null)
			return null;
		// The form link is replaced only when the incoming object names a form; otherwise the
		// existing link stays.
		if (fieldObj.getForm() != null)
		{
			FormEntity frm = ao.get(FormEntity.class, fieldObj.getForm().getId());
			fieldEntity.setForm(frm);
		}

		// These five columns are overwritten even when the incoming values are null, while the
		// IS_DELETED flag is left as it is.
		fieldEntity.setName(fieldObj.getName());
		fieldEntity.setSection(fieldObj.getSection());
		fieldEntity.setSequence(fieldObj.getSequence());
		fieldEntity.setSettings(fieldObj.getSettings());
		fieldEntity.setType(fieldObj.getType());
		
		// Audit info is set before save() so whatever it changes on the entity is written by the
		// same save.
		AOUtils.setAuditInfoOnModify(fieldEntity, authContext);
		fieldEntity.save();
		fieldObj=FieldConverter.fieldEntiToFieldVo(fieldEntity, new FieldConverterConfig());
		return fieldObj;
	}

	@Override
	public Page<Field> findAll(final Long companyId, final Long formId, final Pageable pageable)
	{
		// The executor hands the lambda a JDBC connection, and the lambda's return value becomes
		// this method's result.
		final TransactionalExecutor executor = executorFactory.createReadOnly();
		return executor.execute(connection -> {
			final String fieldsStr = StringUtils.join(FieldBuilder.FIELDS, ",");
			final List<Field> fieldList = new ArrayList<Field>();
			int total = 0;
			try
			{
				JdbcQuery fieldQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				StringBuilder where = new StringBuilder();
				final List<Object> params = new ArrayList<Object>();

				where.append("form_id".toUpperCase()).append(" = ?");
				// Parameters are added in the same order as their placeholders: FORM_ID first,
				// then IS_DELETED = false.
				params.add(formId);
				where.append(" AND ");
				where.append("is_deleted".toUpperCase()).append(" = ?");
				params.add(false);

				StringBuilder order = new StringBuilder();
				order.append("sequence_no".toUpperCase()).append(" ASC");

				fieldQuery.where(where.toString(), params.toArray());
				// Count query is built before paging and ordering are applied
				final String countSql = fieldQuery.getSql(FieldEntity.class, true);

				// For page 2 with page size 20 the offset is 40, so rows 41 to 60 in SEQUENCE_NO
				// order are read; the long offset is cast to int.
				fieldQuery.limit(pageable.getPageSize());
				fieldQuery.offset((int) pageable.getOffset());
				fieldQuery.order(order.toString());
				final String sql = fieldQuery.getSql(FieldEntity.class);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);)
				{
					fieldQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery();)
					{
						// A count query yields one row; an empty result is treated as zero.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// When nothing matches, the page query is skipped and an empty page with total
					// 0 is returned.
					if (total > 0)
					{
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);)
						{
							// The same parameters are bound again, because each PreparedStatement
							// holds its own bindings.
							fieldQuery.setParameters(stmt);
							fieldQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery();)
							{
								fieldQuery.setQueryResultSetProperties(rs);
								while (rs.next())
								{
									final Field field = FieldBuilder.build(rs);
									fieldList.add(field);
								}
							}
						}

					}
				}
				
			}
			catch (Exception e)
			{
				// Any SQL or mapping error is logged and swallowed; the page then holds the rows
				// gathered so far and the total read before the failure, which stays 0 if the
				// count failed.
				logger.error("Error in findAll", e);
			}

			// PageImpl gets the full match count rather than the list size, so callers can work
			// out the number of pages.
			return new PageImpl<Field>(fieldList, pageable, total);

		});
	}
	
	// Soft-deletes the form's fields, keeping those whose ids are in excludeList
	@Override
	public void deleteAll(final Long companyId, final Long formId,final List<Long> excludeList)
	{
		// Only fields not yet deleted are selected, so already deleted rows are not saved again.
		StringBuilder where = new StringBuilder();
		final List<Object> params = new ArrayList<Object>();

		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(formId);
		where.append(" AND ");				
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);

		// For excludeList [5, 9] this appends "ID NOT IN (?, ?)" and params become formId, false,
		// 5, 9; with a null or empty list no exclusion is added and every active field of the form
		// is marked.
		if (CollectionUtils.isNotEmpty(excludeList)){
			where.append(" AND ");
			where.append("id".toUpperCase()+" NOT IN (");
			where.append(String.join(", ",Iterables.transform( excludeList, Functions.constant( "?" ))) + ")");
			params.addAll(excludeList);
		}

		// Matches are loaded and each one is flagged and saved individually, so the rows stay in
		// the table instead of being removed.
		Query query = Query.select().where(where.toString(), params.toArray());
		final FieldEntity[] fields = ao.find(FieldEntity.class, query);
		for (FieldEntity field: fields)
		{
		   field.setIsDeleted(true);
		   field.save();
	    }
	}
	/**
	 * Returns the active fields of one section of one form, converted as a batch by
	 * FieldConverter; no order is requested.
	 */
	@Override
	public List<Field> getFieldsByFormIdAndSection(final Long companyId, final Long formId,final Long sectionId)
	{
		StringBuilder where = new StringBuilder();
		final List<Object> params = new ArrayList<Object>();

		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(formId);
		where.append(" AND ");				
		where.append("section".toUpperCase()).append(" = ?");
		params.add(sectionId);
		where.append(" AND ");				
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		
		Query query = Query.select().from(FieldEntity.class).where(where.toString(), params.toArray());
		final FieldEntity[] fields = ao.find(FieldEntity.class, query);
		return FieldConverter.fieldEntiCollToFieldVo(fields, new FieldConverterConfig());
	}

	@Override
	public List<Field> getFieldsByDistId(final Long companyId, final Long distId)
	{
		// The form is taken from the distribution, so distId must name an existing distribution
		// whose form is set, since dist.getForm() is dereferenced without a check.
		DistributionEntity dist = ao.get(DistributionEntity.class, distId);
		StringBuilder where = new StringBuilder();
		final List<Object> params = new ArrayList<Object>();

		where.append("form_id".toUpperCase()).append(" = ?");
		params.add(dist.getForm().getId());
		where.append(" AND ");				
		where.append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		

		// Rows come back in whatever order the database returns them.
		FieldEntity[] fieldEntities = ao.find(FieldEntity.class, Query.select().where(where.toString(), params.toArray()));
		return FieldConverter.fieldEntiCollToFieldVo(fieldEntities, new FieldConverterConfig());
	}

	/**
	 * Follows the same count-then-page flow as findAll, but filters by FIELD_TYPE across all forms
	 * and orders by ID.
	 */
	@Override
	public Page<Field> findFieldsByType(final Long companyId, final String type,  final Pageable pageable)
	{
		final TransactionalExecutor executor = executorFactory.createReadOnly();
		return executor.execute(connection -> {
			final String selectStr = StringUtils.join(FieldBuilder.FIELDS, ",");
			final List<Field> fields = new ArrayList<Field>();
			int total = 0;
			try
			{
				JdbcQuery query = new JdbcQuery(connection, ao, selectStr, false);
				StringBuilder where = new StringBuilder();
				final List<Object> params = new ArrayList<Object>();

				where.append("field_type".toUpperCase()).append(" = ? ");
				params.add(type);

				where.append(" AND ");
				where.append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(false);

				StringBuilder order = new StringBuilder();
				order.append("id".toUpperCase()).append(" ASC");

				query.where(where.toString(), params.toArray());
				// The count SQL is taken before limit, offset and order are set, so the total
				// covers every matching field.
				final String cntSql = query.getSql(FieldEntity.class, true);

				query.limit(pageable.getPageSize());
				query.offset((int) pageable.getOffset());
				query.order(order.toString());
				final String sql = query.getSql(FieldEntity.class);

				try (PreparedStatement stmtCnt = connection.prepareStatement(cntSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);)
				{
					query.setParameters(stmtCnt);
					try (ResultSet rsCnt = stmtCnt.executeQuery();)
					{
						total = rsCnt.next() ? rsCnt.getInt(1) : 0;
					}

					if (total > 0)
					{
						try (PreparedStatement stmtFld = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);)
						{
							query.setParameters(stmtFld);
							query.setQueryStatementProperties(stmtFld);
							try (ResultSet rsFld = stmtFld.executeQuery();)
							{
								query.setQueryResultSetProperties(rsFld);
								while (rsFld.next())
								{
									final Field field = FieldBuilder.build(rsFld);
									fields.add(field);
								}
							}
						}

					}
				}
				
			}
			catch (Exception e)
			{
				// A failure is logged and yields a page with whatever was read before it.
				logger.error("Error in findFieldsByType", e);
			}

			return new PageImpl<Field>(fields, pageable, total);

		});
	}	
}
