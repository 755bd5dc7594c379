/*
 * Persists report sections through Active Objects and computes the per-value user counts that
 * report charts display. Create, update and the finders map section entities to ReportSection
 * objects. A chosen profile attribute is stored either as an integer default-attribute id or as a
 * profile-attribute reference, depending on its type. Deleted sections and sections of deleted
 * reports are hidden by the finders and left unchanged by update. The select-chart method counts
 * values in memory from two DAOs. The date, text, user-picker and unspecified-count methods build
 * SQL with JdbcQuery on a read-only executor, and they log failures and return what was read so
 * far instead of throwing.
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

@SuppressWarnings("deprecation")
@Component
public class ReportSectionDaoImpl implements ReportSectionDao<ReportSection> {
    /**
     * Shared by the chart query methods, which log SQL and other failures here and then return
     * partial or empty results to their callers.
     */
    private Logger logger = LoggerFactory.getLogger(ReportSectionDaoImpl.class);

    /**
     * Active Objects instance used for every entity read and write, and passed to each JdbcQuery
     * so it can resolve table and column names.
     */
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
    private final UserProfileAttributeDao<UserProfileAttribute> userProfileAttributeDao;
    /**
     * Source of the read-only executors that give the raw JDBC chart queries a connection.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;

    /**
     * Identifier selected and grouped in place of the text column on Oracle; getLineTextChartData
     * swaps it for a cast expression once the SQL string has been generated.
     */
    private static final String DUMMY_MULTILINE_TEXT_COLUMN = "DUMMY_MULTILINE_TEXT_COLUMN";

    /**
     * Constructor.
     * 
     * @param ao active objects
     */
    @Inject
    public ReportSectionDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
            ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao,
            UserProfileAttributeDao<UserProfileAttribute> userProfileAttributeDao,
            @ComponentImport TransactionalExecutorFactory transactionalExecutorFactory) {
        // Only the Active Objects instance is null-checked here; the other collaborators are
        // stored as given and are first used when a method needs them.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.profileAttributeDao = profileAttributeDao;
        this.userProfileAttributeDao = userProfileAttributeDao;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public List<ReportSection> findAll(Long companyId, Long reportId) {
        // Columns are upper-cased to match the names Active Objects uses, and the same list of
        // column names is passed to create as DBParam keys.
        String querySelect = String.join(", ",
                "id".toUpperCase(),
                "name".toUpperCase(),
                "description".toUpperCase(),
                "deleted".toUpperCase(),
                "user_statuses".toUpperCase(),
                "report_id".toUpperCase(),
                "profile_attribute_id".toUpperCase(),
                "default_attribute_id".toUpperCase(),
                "chart_type".toUpperCase());
        // Joining the report lets one query exclude both deleted sections and sections whose
        // parent report is deleted; the three bind values are the report id and two FALSE flags,
        // in that order.
        Query q = Query.select(querySelect).
                alias(ReportSectionEntity.class, "rsec").
                alias(ReportEntity.class, "r").
                join(ReportEntity.class, "rsec.REPORT_ID = r.ID").where(" r.ID = ? " + " AND rsec.DELETED = ? AND r.DELETED = ? ",
                        reportId, Boolean.FALSE, Boolean.FALSE);
        final List<ReportSection> lst = new ArrayList<>();

        // Rows are streamed one entity at a time and converted immediately, so the returned list
        // keeps the order in which the database returned the rows.
        ao.stream(ReportSectionEntity.class, q, new EntityStreamCallback<ReportSectionEntity, Long>() {

            @Override
            public void onRowRead(ReportSectionEntity entity) {
                lst.add(TransformUtils.toReportSectionImpl(entity));
            }
        });
        return lst;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportSection create(Long companyId, ReportSectionVo reportSectionVo) {
        // Exactly one of these two ids is filled when the attribute has an id, and both stay null
        // otherwise. DEFAULT-type attributes go to the integer default-attribute column; any other
        // type goes to the profile-attribute reference.
        Long profileAttr = null;
        Integer defaultAttr = null;

        if (reportSectionVo.getProfileAttribute() != null && reportSectionVo.getProfileAttribute().getId() != null) {
            // For example, an attribute with id 12 and DEFAULT type yields defaultAttr 12 and
            // profileAttr null, while a non-DEFAULT attribute with id 12 yields profileAttr 12L.
            // The type must be non-null here because it is unboxed with intValue.
            if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == reportSectionVo.getProfileAttribute().getType().intValue()) {
                defaultAttr = reportSectionVo.getProfileAttribute().getId().intValue();
            } else {
                profileAttr = reportSectionVo.getProfileAttribute().getId();
            }
        }
        // A new section always starts with deleted set to FALSE. The report id is taken from the
        // nested report, and is null when no report is given.
        ReportSectionEntity reportSectionEntity = ao.create(ReportSectionEntity.class,
                new DBParam("name".toUpperCase(), reportSectionVo.getName()),
                new DBParam("description".toUpperCase(), reportSectionVo.getDescription()),
                new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                new DBParam("user_statuses".toUpperCase(), reportSectionVo.getUserStatuses()),
                new DBParam("profile_attribute_id".toUpperCase(), profileAttr),
                new DBParam("default_attribute_id".toUpperCase(), defaultAttr),
                new DBParam("report_id".toUpperCase(), reportSectionVo.getReport() != null ? reportSectionVo.getReport().getId() : null),
                new DBParam("chart_type".toUpperCase(), reportSectionVo.getChartType())
                );
        // The generated id is written back into the caller's value object, so the caller can use
        // it after this returns.
        reportSectionVo.setId(reportSectionEntity.getId());
        // Audit fields are set only after the row exists, because the call needs the created
        // entity.
        AOUtils.setAuditInfoOnCreate(reportSectionEntity, authContext);
        return TransformUtils.toReportSectionImpl(reportSectionEntity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportSection update(Long companyId, ReportSectionVo reportSectionVo) {
        // The section is loaded by the value object's id. When it is missing, deleted, or belongs
        // to a deleted report, nothing is written and the loaded entity is still converted and
        // returned.
        ReportSectionEntity reportSectionEntity = ao.get(ReportSectionEntity.class, reportSectionVo.getId());
        if (reportSectionEntity != null && !reportSectionEntity.getDeleted() && !reportSectionEntity.getReport().getDeleted()) {
            reportSectionEntity.setName(reportSectionVo.getName());
            reportSectionEntity.setDescription(reportSectionVo.getDescription());
            reportSectionEntity.setChartType(reportSectionVo.getChartType());
            reportSectionEntity.setUserStatuses(reportSectionVo.getUserStatuses());
            // The attribute is changed only when the value object carries an attribute id.
            // Switching type clears the other column, so a section never keeps both a default id
            // and a profile-attribute reference.
            if (reportSectionVo.getProfileAttribute() != null && reportSectionVo.getProfileAttribute().getId() != null) {
                if (ProfileAttribute.ProfileAttributeType.DEFAULT.value() == reportSectionVo.getProfileAttribute().getType().intValue()) {
                    reportSectionEntity.setDefaultAttributeId(reportSectionVo.getProfileAttribute().getId().intValue());
                    reportSectionEntity.setProfileAttribute(null);
                } else {
                    // Non-default attributes are reloaded as entities, because the section stores
                    // a reference rather than a raw id.
                    ProfileAttributeEntity profileAttributeEntity = ao.get(ProfileAttributeEntity.class,
                            reportSectionVo.getProfileAttribute().getId());
                    reportSectionEntity.setProfileAttribute(profileAttributeEntity);
                    reportSectionEntity.setDefaultAttributeId(null);
                }
            }
            // The section is moved to another report only when a report id is supplied; otherwise
            // the current report is kept.
            if (reportSectionVo.getReport() != null && reportSectionVo.getReport().getId() != null) {
                ReportEntity reportEntity = ao.get(ReportEntity.class, reportSectionVo.getReport().getId());
                reportSectionEntity.setReport(reportEntity);
            }
            // A null deleted flag in the value object leaves the stored flag as it is; setting
            // TRUE here performs a soft delete.
            reportSectionEntity.setDeleted(reportSectionVo.getDeleted() != null ? reportSectionVo.getDeleted() : reportSectionEntity.getDeleted());
            // All setter changes are persisted by this single save. Audit modification info is
            // applied after it.
            reportSectionEntity.save();
            AOUtils.setAuditInfoOnModify(reportSectionEntity, authContext);
        }
        return TransformUtils.toReportSectionImpl(reportSectionEntity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ReportSection> findById(Long companyId, Long id) {
        // Soft-deleted sections, and sections under a soft-deleted report, are reported as absent,
        // exactly as if the id did not exist.
        ReportSectionEntity reportSectionEntity = ao.get(ReportSectionEntity.class, id);
        Optional<ReportSection> result = Optional.ofNullable(null);
        if (reportSectionEntity != null && !reportSectionEntity.getDeleted() && !reportSectionEntity.getReport().getDeleted()) {
            result = Optional.ofNullable(TransformUtils.toReportSectionImpl(reportSectionEntity));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ReportSection> findByReportIdAndId(Long companyId, Long reportId, Long id) {
        // First confirms that the section belongs to the given report, then delegates to findById
        // for the deletion checks. For example, section 7 under report 3, queried with reportId 4,
        // returns empty.
        ReportSectionEntity reportSectionEntity = ao.get(ReportSectionEntity.class, id);
        if (reportSectionEntity == null || reportSectionEntity.getReport() == null
                || !reportId.equals(reportSectionEntity.getReport().getId())) {
            return Optional.empty();
        }
        return findById(companyId, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkDuplicateByName(Long companyId, Long reportId, Long id, String name) {
        // Only the name column is passed through DaoHelper.quote before being embedded in the raw
        // where clause; the other columns are written bare.
        String nameCol = DaoHelper.quote("NAME", ao);
        // The match ignores case by lower-casing both sides, stays within one report, and skips
        // deleted sections. Excluding the given id lets a section keep its own name on update: for
        // example, renaming section 5 to "Sales" ignores section 5's own row.
        Query q = Query.select().
                where("REPORT_ID = ? AND ID != ? AND lower(" + nameCol + ") = ? AND DELETED = ?", reportId, id, name.toLowerCase(),
                        Boolean.FALSE);

        // Any matching row counts as a duplicate; the exact count is not needed.
        int count = ao.count(ReportSectionEntity.class, q);
        return count > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ReportSectionChartVo> getSelectChartData(Long companyId, Set<Integer> userStatuses, Long attributeId) {
        // Options define the chart categories, and each user's stored integer value is the id of
        // the option they chose, filtered by the given user statuses.
        List<ProfileAttributeOption> options = profileAttributeDao.findAllByProfileAttributeId(companyId, attributeId);

        List<Integer> attributesIntegerValue = userProfileAttributeDao.findAllByProfileAttributeId(companyId, attributeId, userStatuses).stream()
                .map(UserProfileAttribute::getIntegerValue)
                .collect(Collectors.toList());
        List<ReportSectionChartVo> reportSectionChartList = new ArrayList<ReportSectionChartVo>();
        // With no user values at all the result is an empty list, not one zero-count entry per
        // option.
        if (attributesIntegerValue.size() > 0) {
            // Each option yields one entry, in the order the options DAO returns them. For
            // example, values [3, 3, 5] and options 3, 5 and 7 give counts 2, 1 and 0.
            for (ProfileAttributeOption option : options) {
                String optionValue = option.getValue();
                long userCount = 0;
                // The contains check only skips the counting loop for options nobody chose; the
                // count itself comes from the loop.
                if (attributesIntegerValue.contains(option.getId().intValue())) {
                    for (Integer integerValue : attributesIntegerValue) {
                        if (option.getId().intValue() == integerValue.intValue()) {
                            userCount = userCount + 1;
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
     * {@inheritDoc}
     */
    @Override
    public List<ReportSectionChartVo> getDatePickerChartData(Long companyId, Set<Integer> userStatuses, Long attributeId) {
        // The SAL executor is created read-only and without requiring a new transaction, and the
        // callback runs on the connection it supplies.
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        List<ReportSectionChartVo> results = executor.execute(new ConnectionCallback<List<ReportSectionChartVo>>() {

            public List<ReportSectionChartVo> execute(Connection connection) {
                String fieldsStr = StringUtils.join("datetime_value".toUpperCase());
                List<ReportSectionChartVo> reportSectionVos = new ArrayList<>();
                try {
                    // Selects the datetime value, with the attribute table joined by its id and
                    // the user table joined by user id so the status filter can apply.
                    JdbcQuery reportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                    reportsQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa");
                    reportsQuery.join(UserEntity.class, "upa.USER_ID = u.ID");
                    reportsQuery.joinAlias(UserEntity.class, "u");
                    reportsQuery.join(ProfileAttributeEntity.class, "upa.PROFILE_ATTRIBUTE_ID = pa.ID");
                    reportsQuery.joinAlias(ProfileAttributeEntity.class, "pa");

                    StringBuilder whereClause = new StringBuilder();
                    // The attribute id is always the first bind parameter, and rows without a date
                    // are excluded from the chart.
                    whereClause.append("pa.ID = ? AND upa.DATETIME_VALUE IS NOT NULL");

                    List<Object> params = new ArrayList<>();
                    params.add(attributeId);

                    // One placeholder is added per status. For example, statuses {1, 2} give " AND
                    // u.STATUS in (?, ?) " with parameters [attributeId, 1, 2]. A null or empty
                    // set means no status filter.
                    if (!CollectionUtils.isEmpty(userStatuses)) {
                        whereClause.append(" AND u.STATUS in (");
                        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
                        whereClause.append(csvPlaceHolder).append(") ");
                        params.addAll(userStatuses);
                    }

                    reportsQuery.where(whereClause.toString(), params.toArray());
                    // Grouping and ordering by the stored datetime gives one row per distinct
                    // value in ascending order.
                    reportsQuery.group("upa.DATETIME_VALUE");
                    reportsQuery.order("upa.DATETIME_VALUE");

                    // Each row is then read as the count in column 1 and the date in column 2,
                    // which is the column layout this generated SQL must produce.
                    String sql = reportsQuery.getSql(UserProfileAttributeEntity.class, Boolean.TRUE);

                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        reportsQuery.setParameters(stmt);
                        reportsQuery.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            reportsQuery.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                int index = 1;
                                int count = rs.getInt(index++);
                                // getDate returns only the date part of the stored value as a
                                // java.sql.Date.
                                Date date = rs.getDate(index++);
                                ReportSectionChartVo reportSectionChartVo = new ReportSectionChartVo(date, count);
                                reportSectionVos.add(reportSectionChartVo);
                            }
                        }
                    }
                } catch (Throwable e) {
                    logger.error("Exception in getDatePickerChartData", e);
                }
                return reportSectionVos;
            }
        });
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ReportSectionChartVo> getLineTextChartData(Long companyId, Set<Integer> userStatuses, Long attributeId) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute((Connection connection) -> {
            List<ReportSectionChartVo> reportSectionVos = new ArrayList<>();
            try {
                // The database product name is checked so that Oracle gets the placeholder column
                // in both the select list and the group by.
                boolean isOracleDb = "oracle".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName());
                String fieldsStr = StringUtils.join(isOracleDb ? DUMMY_MULTILINE_TEXT_COLUMN : "string_value".toUpperCase());

                JdbcQuery reportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                reportsQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa").alias(UserEntity.class,
                        "u").join(UserEntity.class, "upa.USER_ID = u.ID").alias(ProfileAttributeEntity.class, "pa").join(ProfileAttributeEntity.class,
                        "upa.PROFILE_ATTRIBUTE_ID = pa.ID");

                StringBuilder whereClause = new StringBuilder();
                // The text-value filter refers to STRING_VALUE directly even on Oracle, because
                // only the select and group columns use the placeholder.
                whereClause.append("pa.ID = ? AND upa.STRING_VALUE IS NOT NULL");

                List<Object> params = new ArrayList<>();
                params.add(attributeId);

                if (!CollectionUtils.isEmpty(userStatuses)) {
                    whereClause.append(" AND u.STATUS in (");
                    String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
                    whereClause.append(csvPlaceHolder).append(") ");
                    params.addAll(userStatuses);
                }

                reportsQuery.where(whereClause.toString(), params.toArray());

                // On other databases rows are grouped by the full text, so each distinct string
                // becomes one chart entry.
                reportsQuery.group(isOracleDb ? DUMMY_MULTILINE_TEXT_COLUMN : "upa.STRING_VALUE");

                String sql = reportsQuery.getSql(UserProfileAttributeEntity.class, Boolean.TRUE);
                // On Oracle the text column cannot be grouped directly, so the placeholder is replaced by a truncated cast
                if (sql.indexOf(DUMMY_MULTILINE_TEXT_COLUMN) != -1) {
                    // Both the column and the placeholder are passed through processId, so the
                    // replaced text matches the identifier exactly as it appears in the generated
                    // SQL. Texts that share their first 500 characters fall into the same group.
                    String castColumn = new StringBuilder("CAST(SUBSTR(upa.").append(reportsQuery.processId("string_value".toUpperCase())).append(
                            ", 1, 500) as varchar2(500))").toString();
                    String original = new StringBuilder(reportsQuery.processId(DUMMY_MULTILINE_TEXT_COLUMN)).toString();
                    sql = sql.replace(original, castColumn);
                }
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    reportsQuery.setParameters(stmt);
                    reportsQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        reportsQuery.setQueryResultSetProperties(rs);
                        // Each row is read as the count in column 1 and the text value in column
                        // 2.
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
                logger.error("Exception in getLineTextChartData", e);
            }
            return reportSectionVos;
        });
    }

    @Override
    public Long getUnspecifiedUserCount(Long companyId, Long attributeId, Set<Integer> userStatuses) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        // Counts users of the given statuses who have no stored value for the attribute, using a
        // correlated NOT EXISTS subquery.
        int result = executor.execute(new ConnectionCallback<Integer>() {

            public Integer execute(Connection connection) {
                String fieldsStr = StringUtils.join("id".toUpperCase());
                int count = 0;
                try {
                    JdbcQuery subQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                    subQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa")
                            .alias(ProfileAttributeEntity.class, "pa").join(ProfileAttributeEntity.class, "upa.PROFILE_ATTRIBUTE_ID = pa.ID");

                    StringBuilder whereClause = new StringBuilder();
                    // The subquery refers to the outer query's alias "u", so it is only valid once
                    // embedded in the user query below.
                    whereClause.append(" upa.USER_ID = u.").append(subQuery.processId("ID"));
                    whereClause.append(" AND pa.ID = ? ");

                    List<Object> params = new ArrayList<>();
                    // Two parameter lists are kept. Only queryParams is bound, because the
                    // subquery SQL is inlined as text and its own parameters are never set on the
                    // statement.
                    List<Object> queryParams = new ArrayList<>();
                    StringBuilder queryWhereClause = new StringBuilder();

                    // Status placeholders precede the NOT EXISTS clause in the final SQL, so the
                    // statuses are added before the attribute id. For example, {1, 2} give bind
                    // order [1, 2, attributeId].
                    if (!CollectionUtils.isEmpty(userStatuses)) {
                        queryWhereClause.append(" u.STATUS in (");
                        String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
                        queryWhereClause.append(csvPlaceHolder).append(") ");
                        queryParams.addAll(userStatuses);
                    }

                    params.add(attributeId);
                    queryParams.add(attributeId);
                    subQuery.where(whereClause.toString(), params.toArray());

                    // Passing FALSE, unlike the outer query's TRUE, produces the subquery's SQL in
                    // the form that is inlined.
                    String subQuerySql = subQuery.getSql(UserProfileAttributeEntity.class, Boolean.FALSE);

                    JdbcQuery userQuery = new JdbcQuery(connection, ao, "u.ID", false);
                    userQuery.from(UserEntity.class).alias(UserEntity.class, "u");

                    // The correlated subquery is inserted into the generated SQL after it is built
                    String EXISTS_SUBQUERY_PLACEHOLDER = "$EXISTS_SUBQUERY$";
                    // "AND " is added only when a status filter came first; without statuses the
                    // clause is just the NOT EXISTS test.
                    if (queryWhereClause.length() > 0) {
                        queryWhereClause.append("AND ");
                    }
                    queryWhereClause.append("NOT EXISTS  (").append(EXISTS_SUBQUERY_PLACEHOLDER).append(")");
                    userQuery.where(queryWhereClause.toString(), queryParams.toArray());

                    String sql = userQuery.getSql(UserEntity.class, Boolean.TRUE);
                    if (sql.indexOf(EXISTS_SUBQUERY_PLACEHOLDER) != -1) {
                        sql = sql.replace(EXISTS_SUBQUERY_PLACEHOLDER, subQuerySql);
                    }

                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        userQuery.setParameters(stmt);
                        userQuery.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            userQuery.setQueryResultSetProperties(rs);
                            // A single count row is expected; if several rows came back, the last
                            // one's first column would win.
                            while (rs.next()) {
                                int index = 1;
                                count = rs.getInt(index++);
                            }
                        }
                    }
                } catch (Throwable e) {
                    logger.error("Exception in getUnspecifiedUserCount", e);
                }
                return count;
            }
        });
        // The boxed Integer from the executor is unboxed and widened to long.
        return (long) result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ReportSectionChartVo> getUserPickerChartData(Long companyId, Set<Integer> userStatuses, Long attributeId) {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join("long_value".toUpperCase());
            List<ReportSectionChartVo> reportSectionChartVos = new ArrayList<>();
            try {
                JdbcQuery userPickerReportsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                // The user table is joined on the stored long value, so each counted user is the
                // one picked in the attribute, not the user who owns the value.
                userPickerReportsQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa")
                        .alias(UserEntity.class, "u")
                        .join(UserEntity.class, "upa." + "long_value".toUpperCase() + " = " + "u." + "id".toUpperCase())
                        .alias(ProfileAttributeEntity.class, "pa").join(ProfileAttributeEntity.class, "upa." + "profile_attribute_id".toUpperCase() + " = " + "pa." + "id".toUpperCase());

                StringBuilder whereClause = new StringBuilder();
                // Rows with no picked user are excluded, and the attribute id is always the first
                // bind parameter.
                whereClause.append("pa." + "id".toUpperCase() + " = ? AND upa." + "long_value".toUpperCase() + " IS NOT NULL");

                List<Object> params = new ArrayList<>();
                params.add(attributeId);

                if (!CollectionUtils.isEmpty(userStatuses)) {
                    whereClause.append(" AND u." + "status".toUpperCase() + " in (");
                    String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?")));
                    whereClause.append(csvPlaceHolder).append(") ");
                    params.addAll(userStatuses);
                }

                userPickerReportsQuery.where(whereClause.toString(), params.toArray());

                // Grouping by both the picked user's id and display name keeps two users with the
                // same display name as separate entries.
                userPickerReportsQuery.group("upa." + "long_value".toUpperCase() + ",u." + "display_name".toUpperCase());

                String sql = userPickerReportsQuery.getSql(UserProfileAttributeEntity.class, Boolean.TRUE);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    userPickerReportsQuery.setParameters(stmt);
                    userPickerReportsQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        userPickerReportsQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // The count is read from column 1 and the label from column 3, so
                            // column 2 of the generated row is skipped.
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
