/*
 * Stores and reads report sections through Active Objects, and computes chart data for them. The
 * create, read and update methods treat a section as live only when neither it nor its parent
 * report is flagged deleted. They also send a profile attribute to one of two columns, depending
 * on whether it is a DEFAULT-type attribute. The select-list chart is counted in memory from two
 * other DAOs. The other chart methods each open an executor with readOnly set, build SQL with
 * JdbcQuery, and add parameters in the same order their placeholders were appended. Each grouped
 * row becomes a ReportSectionChartVo, and caught query failures are logged rather than thrown.
 */
package com.lantetia.apps.server.persistence.dao.report;

import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.report.ReportSectionDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.report.ReportSection;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.ReportEntity;
import com.lantetia.apps.server.persistence.entity.directory.ReportSectionEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.report.ReportSectionChartVo;
import com.lantetia.apps.vo.report.ReportSectionVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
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
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ReportSectionDaoImpl implements ReportSectionDao<ReportSection> {

    private Logger logger = LoggerFactory.getLogger(ReportSectionDaoImpl.class);

    private final ActiveObjects ao;
    
    private final AuthenticationContext authContext;
    
    private final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;

    private final UserProfileAttributeDao<UserProfileAttribute> userProfileAttributeDao;
    
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    
    /**
     * Marker column name used only on Oracle: JdbcQuery builds the SQL around this name, and
     * getLineTextChartData then swaps its processed form for a truncated cast of STRING_VALUE.
     */
    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";

    @Inject
    public ReportSectionDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext, 
            ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao, UserProfileAttributeDao<UserProfileAttribute> userProfileAttributeDao,
            @ComponentImport final TransactionalExecutorFactory transactionalExecutorFactory ) {
        // Only ao is null-checked, so a null ActiveObjects fails at construction while the other
        // collaborators are stored as given.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.profileAttributeDao = profileAttributeDao;
        this.userProfileAttributeDao = userProfileAttributeDao;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    /**
     * Returns the live sections of one report. The join to ReportEntity lets the filter drop
     * sections whose own DELETED flag is set, and also every section of a report that is itself
     * deleted. The list is empty when the report has no live sections or does not exist.
     */
    @Override
    public List<ReportSection> findAll(final Long companyId, final Long reportId) {
        // Define the Query
        String querySelect = String.join(", ", "id".toUpperCase(),
                "name".toUpperCase(),
                "description".toUpperCase(),
                "deleted".toUpperCase(),
                "user_statuses".toUpperCase(),
                "report_id".toUpperCase(),
                "profile_attribute_id".toUpperCase(),
                "default_attribute_id".toUpperCase(),
                "chart_type".toUpperCase());

        Query q = Query.select(querySelect).alias(ReportSectionEntity.class, "rsec")
        		.alias(ReportEntity.class, "r")
        		.join(ReportEntity.class, "rsec.REPORT_ID = r.ID")
        		.where(" r.ID = ?  AND rsec.DELETED = ? AND r.DELETED = ? ", new Object[] {
        				reportId, 
        				Boolean.FALSE,
        				Boolean.FALSE
        });

        // Stream the objects to the stream consumer.
        final List<ReportSection> lst = new ArrayList();
        // Each streamed row is converted as it arrives and appended to lst, so the result follows
        // the database's row order, which no ORDER BY fixes.
        ao.stream(ReportSectionEntity.class, q, new EntityStreamCallback<ReportSectionEntity, Long>() {
            @Override
            public void onRowRead(ReportSectionEntity type) {
                lst.add(TransformUtils.toReportSectionImpl(type));
            }
        });

        return lst;
    }

	/**
	 * Creates a section that always starts undeleted and returns its converted form; it also
	 * writes the new id back into the caller's reportSectionVo.
	 */
	@Override
	public ReportSection create(Long companyId, ReportSectionVo reportSectionVo) {
		// At most one of these is set: a DEFAULT-type attribute goes into the integer
		// DEFAULT_ATTRIBUTE_ID column, any other type into PROFILE_ATTRIBUTE_ID, and with no
		// attribute or no attribute id both stay null.
		Long profileAttr = null;
		Integer defaultAttr = null;
		if ((reportSectionVo.getProfileAttribute() != null) && (reportSectionVo.getProfileAttribute().getId() != null)) {
			if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == reportSectionVo.getProfileAttribute().getType()) {
				defaultAttr = reportSectionVo.getProfileAttribute().getId().intValue();
			} else {
				profileAttr = reportSectionVo.getProfileAttribute().getId();
			}
		}

		ReportSectionEntity reportSectionEntity = ao.create(ReportSectionEntity.class, new DBParam[] {
				new DBParam("name".toUpperCase(), reportSectionVo.getName()),
				new DBParam("description".toUpperCase(), reportSectionVo.getDescription()),
				new DBParam("deleted".toUpperCase(), Boolean.FALSE),
				new DBParam("user_statuses".toUpperCase(), reportSectionVo.getUserStatuses()),
				new DBParam("profile_attribute_id".toUpperCase(), profileAttr),
				new DBParam("default_attribute_id".toUpperCase(), defaultAttr),
				new DBParam("report_id".toUpperCase(), (reportSectionVo.getReport() != null) ? reportSectionVo.getReport().getId() : null),
				new DBParam("chart_type".toUpperCase(), reportSectionVo.getChartType())
		});

		// The generated id is copied back so a caller holding only the vo can refer to the new row
		// afterwards.
		reportSectionVo.setId(reportSectionEntity.getId());

		// Audit information is applied through AOUtils with authContext once the entity exists.
		AOUtils.setAuditInfoOnCreate(reportSectionEntity, authContext);
		return TransformUtils.toReportSectionImpl(reportSectionEntity);
	}

	/**
	 * Changes only a live section of a live report. Name, description, chart type and user
	 * statuses are always copied from the vo, so nulls there clear those fields; the attribute,
	 * the report and the deleted flag change only when the vo supplies them. When the guard fails
	 * nothing is written, and the loaded entity, possibly null, is still passed to TransformUtils.
	 */
	@Override
	public ReportSection update(Long companyId, ReportSectionVo reportSectionVo) {
		ReportSectionEntity reportSectionEntity = ao.get(ReportSectionEntity.class, reportSectionVo.getId());
		if ((reportSectionEntity != null) && !reportSectionEntity.getDeleted() && !reportSectionEntity.getReport().getDeleted()) {
			reportSectionEntity.setName(reportSectionVo.getName());
			reportSectionEntity.setDescription(reportSectionVo.getDescription());
			reportSectionEntity.setChartType(reportSectionVo.getChartType());
			reportSectionEntity.setUserStatuses(reportSectionVo.getUserStatuses());

			if ((reportSectionVo.getProfileAttribute() != null) && (reportSectionVo.getProfileAttribute().getId() != null)) {

				// Switching type clears the other column so this path never leaves both set; e.g.
				// moving from a custom attribute to a DEFAULT one with id 3 sets
				// DEFAULT_ATTRIBUTE_ID to 3 and PROFILE_ATTRIBUTE_ID to null.
				if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == reportSectionVo.getProfileAttribute().getType()) {
					reportSectionEntity.setDefaultAttributeId(reportSectionVo.getProfileAttribute().getId().intValue());
					reportSectionEntity.setProfileAttribute(null);
				} else {
					ProfileAttributeEntity profileAttributeEntity = ao.get(ProfileAttributeEntity.class, reportSectionVo.getProfileAttribute().getId());
					reportSectionEntity.setProfileAttribute(profileAttributeEntity);
					reportSectionEntity.setDefaultAttributeId(null);
				}
			}

			// Assigning a different report moves the section; the target report's deleted state is
			// not checked here.
			if ((reportSectionVo.getReport() != null) && (reportSectionVo.getReport().getId() != null)) {
				ReportEntity reportEntity = ao.get(ReportEntity.class, reportSectionVo.getReport().getId());
				reportSectionEntity.setReport(reportEntity);
			}

			// A null deleted flag in the vo keeps the current value, so passing true here
			// soft-deletes the section through update.
			reportSectionEntity.setDeleted((reportSectionVo.getDeleted() != null) ? reportSectionVo.getDeleted() : reportSectionEntity.getDeleted());
			// save persists the changed fields; audit info is set only afterwards and only on this
			// live-entity path.
			reportSectionEntity.save();

			AOUtils.setAuditInfoOnModify(reportSectionEntity, authContext);
		}
		return TransformUtils.toReportSectionImpl(reportSectionEntity);
	}

    /**
     * Looks up by primary key and returns an empty Optional when the id is unknown, the section is
     * deleted, or its report is deleted.
     */
    @Override
    public Optional<ReportSection> findById(final Long companyId, final Long id) {
        ReportSectionEntity reportSectionEntity = ao.get(ReportSectionEntity.class, id);

        Optional<ReportSection> result = Optional.ofNullable(null);
        if(reportSectionEntity != null && !reportSectionEntity.getDeleted() && !reportSectionEntity.getReport().getDeleted()) {
            result = Optional.ofNullable(TransformUtils.toReportSectionImpl(reportSectionEntity));
        }
        return result;
    }

    @Override
    public Optional<ReportSection> findByReportIdAndId(final Long companyId, final Long reportId, Long id) {
        // Only a live section that belongs to the given report is returned.
        Query q = Query.select().where("ID = ? AND REPORT_ID = ?", new Object[] { id, reportId });
        // This count checks only ownership and ignores the DELETED flags, which findById applies
        // next, so a matching but deleted section still ends up empty.
        if (ao.count(ReportSectionEntity.class, q) == 0) {
            return Optional.empty();
        }
        return findById(companyId, id);
    }

    /**
     * Tells whether another live section of the same report already uses this name, ignoring case:
     * NAME is lower-cased in SQL and the argument in Java, and ID != ? leaves out the section
     * being edited. For example, name "Sales" against a live "SALES" under another id in that
     * report gives true. name must not be null, since toLowerCase is called on it.
     */
    @Override
    public boolean checkDuplicateByName(final Long companyId, final Long reportId, final Long id, String name) {
        // NAME is quoted through DaoHelper because it is concatenated into the where text rather
        // than passed as a parameter.
        final String nameCol = DaoHelper.quote("NAME", ao);
        Query q = Query.select().where("REPORT_ID = ? AND ID != ? AND lower(" + nameCol + ") = ? AND DELETED = ?", new Object[] {
                reportId,
                id,
                name.toLowerCase(),
        		Boolean.FALSE });

        final int count = ao.count(ReportSectionEntity.class, q);
        return count > 0;
    }

	/**
	 * Counts in memory how many user values point at each option of a select-type attribute. The
	 * result has one entry per option, in the options list's order, labelled with the option value
	 * and including zero counts; values that match no option are ignored. If no user has a value,
	 * the list is empty rather than all zeros. Example: options 1 "Red" and 2 "Blue" with values
	 * [1, 1, 5] give Red 2 and Blue 0.
	 */
	@Override
	public List<ReportSectionChartVo> getSelectChartData(Long companyId, Set<Integer> userStatuses, Long attributeId) {

		// Fetch the profileattribute options from db --> Complete List
		List<ProfileAttributeOption> options = profileAttributeDao.findAllByProfileAttributeId(companyId, attributeId);

		// Fetch the selected attribute IDs of users by their respective profile attribute_id and userstatues if any
		List<Integer> attributesIntegerValue = userProfileAttributeDao
				.findAllByProfileAttributeId(companyId, attributeId, userStatuses)
				.stream().map(UserProfileAttribute::getIntegerValue).collect(Collectors.toList());
		List<ReportSectionChartVo> reportSectionChartList = new ArrayList<>();
		if (attributesIntegerValue.size() > 0) {
			for (ProfileAttributeOption option : options) {
				String optionValue = option.getValue();
				long userCount = 0;
				// contains skips the counting pass for options nobody chose; each chosen option
				// costs one pass over all values, so the work grows with options times values.
				if (attributesIntegerValue.contains(option.getId().intValue())) {
					for (Integer integerValue : attributesIntegerValue) {
						if (option.getId().intValue() == integerValue) {
							userCount++;
						}
					}
				}
				ReportSectionChartVo chartVo = new ReportSectionChartVo(optionValue, userCount);
				reportSectionChartList.add(chartVo);
			}
		}
		return reportSectionChartList;
	}

	/**
	 * Counts users per distinct DATETIME_VALUE of one attribute, in ascending order of that value.
	 * Each row is read as count in column 1 and date in column 2. Any Throwable is logged, and the
	 * rows read so far are returned.
	 */
	@Override
	public List<ReportSectionChartVo> getDatePickerChartData(Long companyId, Set<Integer> userStatuses,
			Long attributeId) {
		final TransactionalExecutor executor = 
				transactionalExecutorFactory.createExecutor(true, false);
		
		// The callback receives the executor's connection; statement and result set are closed by
		// try-with-resources before it returns.
		List<ReportSectionChartVo> results = executor.execute(new ConnectionCallback<List<ReportSectionChartVo>>() {
			@Override
			public List<ReportSectionChartVo> execute(Connection connection) {
				String fieldsStr = StringUtils.join(new String[] {
						"datetime_value".toUpperCase()
				});

				List<ReportSectionChartVo> reportSectionVos = new ArrayList<ReportSectionChartVo>();
				try {

					JdbcQuery reportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					
					
					reportsQuery.from(UserProfileAttributeEntity.class) 
	                .alias(UserProfileAttributeEntity.class, "upa");
					reportsQuery.join( UserEntity.class, "upa.USER_ID = u.ID");
					reportsQuery.joinAlias(UserEntity.class, "u");
					reportsQuery.join( ProfileAttributeEntity.class, "upa.PROFILE_ATTRIBUTE_ID = pa.ID");
					reportsQuery.joinAlias(ProfileAttributeEntity.class, "pa");



					StringBuilder whereClause = new StringBuilder();
					whereClause.append("pa.ID = ? AND upa.DATETIME_VALUE IS NOT NULL");
					
					List<Object> params = new ArrayList<Object>();
					params.add(attributeId);
					
					// With statuses, one ? is appended per status and the statuses follow
					// attributeId in params, matching placeholder order; e.g. {1, 2} gives " AND
					// u.STATUS in (?, ?) " and params [attributeId, 1, 2]. A null or empty set
					// adds no status filter, so users of every status count.
					if (!(CollectionUtils.isEmpty(userStatuses))) {
						whereClause.append(" AND u.STATUS in (");
						String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
						whereClause.append(csvPlaceHolder).append(") ");
						params.addAll(userStatuses);
					}
					reportsQuery.where(whereClause.toString(), params.toArray());
					reportsQuery.group("upa.DATETIME_VALUE");
					reportsQuery.order("upa.DATETIME_VALUE");
					String sql = reportsQuery.getSql(UserProfileAttributeEntity.class, true);
					// A scroll-insensitive, read-only cursor is requested, and JdbcQuery applies
					// its parameters and statement settings before execution.
					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); ) {
		                reportsQuery.setParameters(stmt);
		
		                reportsQuery.setQueryStatementProperties(stmt);
		
		                try (ResultSet rs = stmt.executeQuery();) {
		                    reportsQuery.setQueryResultSetProperties(rs);
		                    while (rs.next()) {
		                        int index = 1;
		                        int count = rs.getInt(index++);
		                        Date date = rs.getDate(index++);
		
		                        ReportSectionChartVo reportSectionChartVo = new ReportSectionChartVo(date, count);

		                        reportSectionVos.add(reportSectionChartVo);
		                    }
		                }
		            }
				} catch (Throwable e) {
					logger.error("Exception in getDatePickerChartData",e);
				}
				return reportSectionVos;
			}
		});
				
		
		return results;
	}

	/**
	 * Counts users per distinct text value of one attribute, in no fixed row order. Column 1 is
	 * read as the count and column 2 as the text; any Exception is logged and the rows collected
	 * so far are returned.
	 */
	@Override
	public List<ReportSectionChartVo> getLineTextChartData(Long companyId, Set<Integer> userStatuses,
			Long attributeId) {
		final TransactionalExecutor executor = 
				transactionalExecutorFactory.createExecutor(true, false);
		
		List<ReportSectionChartVo> results = executor.execute(connection -> {
			List<ReportSectionChartVo> reportSectionVos = new ArrayList<ReportSectionChartVo>();
			try {

				// The database is detected on each call from the connection metadata; only a
				// product name equal to "oracle", ignoring case, takes the cast path.
				boolean isOracleDb = "oracle".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName());

				String fieldsStr = StringUtils.join(new String[] {
						isOracleDb ? DUMMY_MULTILINE_TEXT_COLUMN : "string_value".toUpperCase()
				});

				JdbcQuery reportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				
				reportsQuery.from(UserProfileAttributeEntity.class)
				.alias(UserProfileAttributeEntity.class, "upa")
				.alias(UserEntity.class, "u")
				.join( UserEntity.class, "upa.USER_ID = u.ID") 
				.alias(ProfileAttributeEntity.class, "pa")
				.join( ProfileAttributeEntity.class, "upa.PROFILE_ATTRIBUTE_ID = pa.ID");


				StringBuilder whereClause = new StringBuilder();
				whereClause.append("pa.ID = ? AND upa.STRING_VALUE IS NOT NULL");
				
				List<Object> params = new ArrayList<Object>();
				params.add(attributeId);

				if (!(CollectionUtils.isEmpty(userStatuses))) {
					whereClause.append(" AND u.STATUS in (");
					String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(") ");
					params.addAll(userStatuses);
				}
				reportsQuery.where(whereClause.toString(), params.toArray());
				reportsQuery.group(isOracleDb ? DUMMY_MULTILINE_TEXT_COLUMN : "upa.STRING_VALUE");
				String sql = reportsQuery.getSql(UserProfileAttributeEntity.class, true);


				// On Oracle, swap the placeholder column for a truncated varchar2 cast of the string value
				if (sql.indexOf(DUMMY_MULTILINE_TEXT_COLUMN) != -1) {
					String castColumn = new StringBuilder(
							"CAST(SUBSTR(upa.").append(reportsQuery.processId("string_value".toUpperCase()))
							.append(", 1, 500) as varchar2(500))").toString();
					String original = new StringBuilder(reportsQuery.processId(DUMMY_MULTILINE_TEXT_COLUMN)).toString();
					sql = sql.replace(original, castColumn);
				}
				
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); ) {
					reportsQuery.setParameters(stmt);

					reportsQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery();) {
						reportsQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							int index = 1;
							int count = rs.getInt(index++);
							String value = rs.getString(index++);

							ReportSectionChartVo reportSectionChartVo = new ReportSectionChartVo(value, count);

							reportSectionVos.add(reportSectionChartVo);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Exception in getLineTextChartData",e);
			}
			return reportSectionVos;
		});
				
		
		return results;
	}

	/**
	 * Counts users, optionally limited to the given statuses, who have no UserProfileAttribute row
	 * for the attribute. It builds a correlated subquery and an outer query over UserEntity, then
	 * splices the subquery SQL into a NOT EXISTS marker. Returns 0 when the query fails, because
	 * the error is logged and count keeps its initial value.
	 */
	@Override
	public Long getUnspecifiedUserCount(Long companyId, Long attributeId, Set<Integer> userStatuses) {
		final TransactionalExecutor executor = 
				transactionalExecutorFactory.createExecutor(true, false);
		
		int result = executor.execute(new ConnectionCallback<Integer>() {

			@Override
			public Integer execute(Connection connection) {

				String fieldsStr = StringUtils.join(new String[] {
						"id".toUpperCase()
				});

				int count = 0;
				try {
					
					JdbcQuery subQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					
					subQuery
					.from(UserProfileAttributeEntity.class)
	                .alias(UserProfileAttributeEntity.class, "upa")
	                .alias(ProfileAttributeEntity.class, "pa")
	                .join( ProfileAttributeEntity.class, "upa." + "profile_attribute_id".toUpperCase() + " = pa." + "id".toUpperCase());

					// The subquery refers to alias u, which only the outer query defines, so it is
					// evaluated per outer user; processId writes ID in JdbcQuery's identifier
					// form.
					StringBuilder whereClause = new StringBuilder();
					whereClause
					.append(" upa.USER_ID = u.").append(subQuery.processId("ID"))
					.append(" AND pa.ID = ? ");
					
					List<Object> params = new ArrayList<Object>();
					List<Object> queryParams = new ArrayList<Object>();
					
					StringBuilder queryWhereClause = new StringBuilder();
					if (!(CollectionUtils.isEmpty(userStatuses))) {
						queryWhereClause.append(" u.STATUS in (");
						String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
						queryWhereClause.append(csvPlaceHolder).append(") ");
						queryParams.addAll(userStatuses);
					}

					// attributeId goes into both lists: params belongs to subQuery, but only
					// userQuery binds parameters, so queryParams must carry it too, after the
					// statuses, because the NOT EXISTS text follows the status filter. E.g.
					// statuses {3} give " u.STATUS in (?) AND NOT EXISTS  (...)" with queryParams
					// [3, attributeId].
					params.add(attributeId);
					queryParams.add(attributeId);
					subQuery.where(whereClause.toString(), params.toArray());
					String subQuerySql = subQuery.getSql(UserProfileAttributeEntity.class, false);
					
					JdbcQuery userQuery = new JdbcQuery(connection, ao, "u.ID", false);
					userQuery.from(UserEntity.class)
					.alias(UserEntity.class, "u");
					
					// Placeholder replaced by the correlated subquery SQL after the outer query is built
					String EXISTS_SUBQUERY_PLACEHOLDER = "$EXISTS_SUBQUERY$";
					// "AND " joins the NOT EXISTS only when a status filter precedes it; without
					// statuses the where clause starts directly with NOT EXISTS.
					if (queryWhereClause.length() > 0) {
						queryWhereClause.append("AND ");
					}
					queryWhereClause
					.append("NOT EXISTS  (")
					.append(EXISTS_SUBQUERY_PLACEHOLDER)
					.append(")");
					
					userQuery.where(queryWhereClause.toString(), queryParams.toArray());
					String sql = userQuery.getSql(UserEntity.class, true);
					// The subquery SQL is inserted after the outer SQL is generated, so it sits
					// inside NOT EXISTS ( ) exactly as subQuery.getSql produced it.
					if (sql.indexOf(EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
						sql = sql.replace(EXISTS_SUBQUERY_PLACEHOLDER, subQuerySql);
					}

					try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); ) {
						userQuery.setParameters(stmt);

						userQuery.setQueryStatementProperties(stmt);

						try (ResultSet rs = stmt.executeQuery();) {
							userQuery.setQueryResultSetProperties(rs);
							// Only the last row's column 1 survives in count; for a single count
							// row that is the answer, and with no rows count stays 0.
							while (rs.next()) {
								int index = 1;
								count = rs.getInt(index++);
							}
						}
					}

				} catch (Throwable e) {
					logger.error("Exception in getLineTextChartData",e);
				}
				
				return count;
			}
		});
		
		// The int from the callback is widened to long and boxed for the interface's Long.
		return (long) result; 
	}

	/**
	 * Counts how often each user was picked in one user-picker attribute. LONG_VALUE holds the
	 * picked user's id and is joined to UserEntity, so the status filter applies to the picked
	 * user rather than the row's USER_ID. Grouping on LONG_VALUE and DISPLAY_NAME gives one row
	 * per picked user; column 1 is read as the count and column 3 as the label. Only SQLException
	 * is caught and logged, so other exceptions leave the callback.
	 */
	@Override
	public List<ReportSectionChartVo> getUserPickerChartData(Long companyId, Set<Integer> userStatuses,
			Long attributeId) {
		final TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);

		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(new String[] {
					"long_value".toUpperCase()
			});
			List<ReportSectionChartVo> reportSectionChartVos = new ArrayList<>();
			try {
				JdbcQuery userPickerReportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				userPickerReportsQuery.from(UserProfileAttributeEntity.class)
						.alias(UserProfileAttributeEntity.class, "upa")
						.alias(UserEntity.class, "u")
						.join( UserEntity.class, "upa." + "long_value".toUpperCase() + " = u." + "id".toUpperCase())
						.alias(ProfileAttributeEntity.class, "pa")
						.join( ProfileAttributeEntity.class, "upa." + "profile_attribute_id".toUpperCase() + " = pa." + "id".toUpperCase());

				StringBuilder whereClause = new StringBuilder();
				whereClause.append("pa." + "id".toUpperCase() + " = ? AND upa." + "long_value".toUpperCase() + " IS NOT NULL");

				List<Object> params = new ArrayList<>();
				params.add(attributeId);

				// The placeholders and params follow the same rule as the other chart queries:
				// attributeId first, then one ? and one value per status.
				if (!(CollectionUtils.isEmpty(userStatuses))) {
					whereClause.append(" AND u." + "status".toUpperCase() + " in (");
					String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
					whereClause.append(csvPlaceHolder).append(") ");
					params.addAll(userStatuses);
				}
				userPickerReportsQuery.where(whereClause.toString(), params.toArray());
				userPickerReportsQuery.group("upa." + "long_value".toUpperCase()  + ",u." + "display_name".toUpperCase() );
				final String sql = userPickerReportsQuery.getSql(UserProfileAttributeEntity.class, true);

				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					userPickerReportsQuery.setParameters(stmt);
					userPickerReportsQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						userPickerReportsQuery.setQueryResultSetProperties(rs);
						while (rs.next()) {
							int count = rs.getInt(1);
							String value = rs.getString(3);

							ReportSectionChartVo reportSectionChartVo = new ReportSectionChartVo(value, count);
							reportSectionChartVos.add(reportSectionChartVo);
						}
					}
				}
			} catch (SQLException e) {
				logger.error("Exception in getUserPickerChartData", e);
			}
			return reportSectionChartVos;
		});
	}
}
