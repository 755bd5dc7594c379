/*
 * Reads and writes per-user profile attribute values stored as UserProfileAttributeEntity rows
 * through ActiveObjects, returning them as UserProfileAttribute objects built by TransformUtils or
 * UserProfileAttributeConverter. Most lookups build a WHERE string from upper-cased column names
 * and "?" placeholders, with a parameter array whose order must match the placeholders, and join
 * the user table under alias "u" when filtering by user id or status. The date-picker lookup
 * instead assembles raw SQL with JdbcQuery inside a TransactionalExecutor, then filters the rows
 * in memory against a start/end window moved into the current year. Both create and update go
 * through save, which derives the typed value columns from a ProfileAttributeVo and stamps audit
 * data through AOUtils before saving.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.server.converter.UserProfileAttributeConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserProfileAttributeBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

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

/**
 * The UserProfileAttribute AO DAO Implementation.
 *
 */
@Component
public class UserProfileAttributeDaoImpl implements UserProfileAttributeDao<UserProfileAttribute> {
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	/**
	 * Also handed to UserProfileAttributeDao.setAttributeValue in save, so value-conversion
	 * messages go to this class's log.
	 */
	private Logger logger = LoggerFactory.getLogger(UserProfileAttributeDaoImpl.class);
	private final TransactionalExecutorFactory transactionalExecutorFactory;
	
	/**
	 * Opens the parenthesis only; every caller appends its placeholder list and then the closing
	 * ")".
	 */
	private static final String IN = " IN (";
	/**
	 * Padded with spaces so it can be placed directly between two column conditions.
	 */
	private static final String AND = " AND ";

	@Inject
	public UserProfileAttributeDaoImpl(ActiveObjects ao, AuthenticationContext authContext, TransactionalExecutorFactory transactionalExecutorFactory) {
		this.ao = ao;
		this.authContext = authContext;
		this.transactionalExecutorFactory = transactionalExecutorFactory;
	}

	/**
	 * Matches on attribute id and user id only; companyId is not part of the query, and entities
	 * are mapped with TransformUtils rather than the configurable converter.
	 */
	@Override
	@Deprecated
	public List<UserProfileAttribute> findAll(Long companyId, Long profileAttributeId, final Long userId) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
				.where("profile_attribute_id".toUpperCase() + " = ?" + AND + "user_id".toUpperCase() + " = ?",
						new Object[] {profileAttributeId, userId}));
		return TransformUtils.toUserProfileAttributeImplCollection(Lists.newArrayList(values));
	}

	/**
	 * Same filter as the deprecated overload, but the converter config decides how each entity is
	 * turned into a value object.
	 */
	@Override
	public List<UserProfileAttribute> findAll(Long companyId, Long profileAttributeId, final Long userId,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
				.where("profile_attribute_id".toUpperCase() + " = ?" + AND + "user_id".toUpperCase() + " = ?",
						new Object[] {profileAttributeId, userId}));
		return UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
	}

	/**
	 * The page window comes from the Pageable: for example, page 2 with size 20 gives offset 40
	 * and limit 20, with the offset narrowed from long to int.
	 */
	@Override
	public Page<UserProfileAttribute> findAllByProfileAttributeId(Long companyId, Long profileAttributeId,
			Pageable pageable, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class,
				Query.select().where("profile_attribute_id".toUpperCase() + " = ?", new Object[] {profileAttributeId})
				.offset((int) pageable.getOffset())
				.limit(pageable.getPageSize()));
		List<UserProfileAttribute> userOptions = UserProfileAttributeConverter
				.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
		// The total passed is the full row count for the attribute, so further pages are reported.
		int total = ao.count(UserProfileAttributeEntity.class,
				Query.select().where("profile_attribute_id".toUpperCase() + " = ?", new Object[] {profileAttributeId}));
		return new PageImpl<UserProfileAttribute>(userOptions, pageable, total);
	}
	
	/**
	 * The option id is matched against INTEGER_VALUE, the column in which selection options are
	 * stored as integers.
	 */
	@Override
	public Page<UserProfileAttribute> findByProfileAttributeIdAndOptionId(Long companyId, Long profileAttributeId, Long optionId,
			Pageable pageable, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class,
				Query.select().where("profile_attribute_id".toUpperCase() + " = ?" + AND + "integer_value".toUpperCase() + " = ? ",
						new Object[] {profileAttributeId, optionId})
				.offset((int) pageable.getOffset())
				.limit(pageable.getPageSize()));
		List<UserProfileAttribute> userOptions = UserProfileAttributeConverter
				.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
		// The total is the full count of matching rows, as in findAllByProfileAttributeId.
		int total = ao.count(UserProfileAttributeEntity.class,
				Query.select().where("profile_attribute_id".toUpperCase() + " = ?" + AND + "integer_value".toUpperCase() + " = ? ",
						new Object[] {profileAttributeId, optionId}));
		return new PageImpl<UserProfileAttribute>(userOptions, pageable, total);
	}


	/**
	 * Loads by primary key; Optional.ofNullable turns a null result from TransformUtils into an
	 * empty Optional.
	 */
	@Override
	public Optional<UserProfileAttribute> findById(Long companyId, Long id) {
		UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, id);
		return Optional.ofNullable(TransformUtils.toUserProfileAttributeImpl(entity));
	}

	@Override
	public Optional<UserProfileAttribute> findByUserId(Long companyId, Long profileAttributeId, final Long userId,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		// findEntityByUserId returns null when no row matches, so the Optional may come back
		// empty.
		UserProfileAttributeEntity entity = findEntityByUserId(profileAttributeId, userId);
		UserProfileAttribute vo = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
		return Optional.ofNullable(vo);
	}

	/**
	 * Returns the first matching row or null. The query has no ORDER BY, so if several rows match,
	 * this code does not decide which one comes first.
	 */
	private UserProfileAttributeEntity findEntityByUserId(Long profileAttributeId, final Long userId) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
				.where("profile_attribute_id".toUpperCase() + " = ?" + AND + "user_id".toUpperCase() + " = ?",
						new Object[] {profileAttributeId, userId}));
		UserProfileAttributeEntity entity = null;
		if (values != null && values.length > 0) {
			entity = values[0];
		}
		return entity;
	}

	@Override
	public Optional<UserProfileAttribute> findByOptionId(final Long companyId, final int optionId, final Long profileAttributeId, 
			final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		// optionId is autoboxed to Integer and bound against INTEGER_VALUE together with the
		// attribute and user ids.
		UserProfileAttributeEntity entity = findEntityByColumnId(optionId, "integer_value".toUpperCase(), profileAttributeId, userId);
		UserProfileAttribute vo = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
		return Optional.ofNullable(vo);
	}

	/**
	 * The column name is concatenated into the SQL, so callers must pass a column constant, never
	 * user input. The value is bound first: for "INTEGER_VALUE" the clause reads "INTEGER_VALUE =
	 * ?  AND PROFILE_ATTRIBUTE_ID = ?  AND USER_ID = ? " with parameters in the same order.
	 */
	private <T> UserProfileAttributeEntity findEntityByColumnId(T value, String column, final Long profileAttributeId, 
			final Long userId) {
		UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
				.where(new StringBuilder(column).append(" = ? ").append(AND)
						.append("profile_attribute_id".toUpperCase()).append(" = ? ").
						    append(AND).append("user_id".toUpperCase()).append(" = ? ").toString(),
						new Object[] {value, profileAttributeId, userId}));
		// As in findEntityByUserId, only the first row of the unordered result is used, and null
		// stands for no match.
		UserProfileAttributeEntity entity = null;
		if (values != null && values.length > 0) {
			entity = values[0];
		}
		return entity;
	}

	@Override
	public List<UserProfileAttribute> findAllByProfileAttributeId(final Long companyId, final Long profileAttributeId,
			final Set<Integer> userStatuses) {
		// Creates one "?" per status. A null or empty set yields a blank string, so no query runs
		// and an empty list is returned.
		String csvPlaceHolder = userStatuses != null ? Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?"))) : "";
		UserProfileAttributeEntity[] values = null;
		if (StringUtils.isNotBlank(csvPlaceHolder)) {
			StringBuilder whereClause = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			// The attribute id is added first because its placeholder comes first in the clause.
			// For statuses {1, 2} the clause becomes "PROFILE_ATTRIBUTE_ID = ? AND STATUS IN (?,
			// ?)" with parameters [id, 1, 2].
			params.add(profileAttributeId);
			whereClause.append("profile_attribute_id".toUpperCase()).append(" = ?");
			whereClause.append(AND).append("status".toUpperCase()).
				append(IN).append(csvPlaceHolder).append(")");
			params.addAll(userStatuses);
			// The join to the user table under alias "u" makes the user's columns available to the
			// WHERE clause.
			Query q = Query.select()
					.alias(UserProfileAttributeEntity.class, "upa")
					.alias(UserEntity.class, "u")
					.join(UserEntity.class, "upa." + "user_id".toUpperCase() + " = u." + "id".toUpperCase())
					.where(whereClause.toString(), params.toArray());
			values = ao.find(UserProfileAttributeEntity.class, q);
		}
		return values != null ? TransformUtils.toUserProfileAttributeImplCollection(Lists.newArrayList(values)) : new ArrayList<UserProfileAttribute>();
	}

    @Override
    public List<UserProfileAttribute> findAllByAttributeAndUserIds(final Long companyId, final List<Long> profileAttributeIds,
            final List<Long> userIds, final UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Each list is optional: a null or empty list gives a blank placeholder string, and its
        // condition is left out.
        String paCsvPlaceHolder = profileAttributeIds != null ? Joiner.on(", ").join(Iterables.transform(profileAttributeIds, Functions.constant("?"))) : "";
        String usersCsvPlaceHolder = userIds != null ? Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?"))) : "";
        // Conditions and parameters are appended in step. For example, attribute ids [5] and user
        // ids [7, 8] give "PROFILE_ATTRIBUTE_ID IN (?) AND u.ID IN (?, ?)" with [5, 7, 8].
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (StringUtils.isNotBlank(paCsvPlaceHolder)) {
            whereClause.append("profile_attribute_id".toUpperCase())
                .append(IN).append(paCsvPlaceHolder).append(")");
            params.addAll(profileAttributeIds);
        }
        if (StringUtils.isNotBlank(usersCsvPlaceHolder)) {
            if (StringUtils.isNotBlank(paCsvPlaceHolder)) { // add AND operator if both profileAttributeIds and userIds are given
                whereClause.append(AND);
            }
            whereClause.append("u.").append("id".toUpperCase()).
                append(IN).append(usersCsvPlaceHolder).append(")");
            params.addAll(userIds);
        }
        
        UserProfileAttributeEntity[] values = null;
        // If both lists were null or empty the clause stays blank, no query runs and an empty list
        // is returned.
        if (whereClause.length() > 0) {
            Query q = Query.select()
                    .alias(UserProfileAttributeEntity.class, "upa")
                    .alias(UserEntity.class, "u")
                    .join(UserEntity.class, "upa." + "user_id".toUpperCase() + " = u." + "id".toUpperCase())
                    .where(whereClause.toString(), params.toArray());
                values = ao.find(UserProfileAttributeEntity.class, q);
        }
        return values != null ? 
                UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig) 
                : new ArrayList<UserProfileAttribute>();
    }

    @Override
    public List<UserProfileAttribute> findDatePickerByAttributeIdAndUserIds(final Long companyId, final Long profileAttributeId,
            final List<Long> userIds, final Date start, final Date end, final List<Integer> userStatus,
            final List<Long> teamIds, final boolean isSelectAll) {
        // The current year is read before setTime replaces the calendar's time, so both ends of
        // the window are moved into this year whatever year the inputs carry.
        final Calendar startCal = Calendar.getInstance();
        int year = startCal.get(Calendar.YEAR);
        startCal.setTime(start);
        startCal.set(Calendar.YEAR, year);
        // Only the hour is reset here, so the start keeps the minutes and seconds of the given
        // start date; the end is pushed to 23:59:59 so the whole last day is inside the window.
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);
        endCal.set(Calendar.YEAR, year);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        // A window that spans the new year ends in the following year.
        if (endCal.before(startCal)) {
            endCal.add(Calendar.YEAR, 1);
        }
        // Runs the JDBC work on the connection the executor supplies; the lambda's result becomes
        // results.
        final TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        List<UserProfileAttribute> results = executor.execute(connection -> {
                List<UserProfileAttribute> attributes = new ArrayList<UserProfileAttribute>();
                try {
                    // The selected columns come from UserProfileAttributeBuilder, so they match
                    // what UserProfileAttributeBuilder.build reads from each row.
                    String fields = StringUtils.join(UserProfileAttributeBuilder.getFields(), ", ");
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                    // The aliases "upa", "u" and "pa" are used in the ON strings below and in the
                    // WHERE clause, so renaming one means changing every use.
                    String tableAlias = "upa";
                    query.alias(UserProfileAttributeEntity.class, tableAlias);
                    StringBuilder on = new StringBuilder();
                    on.append(tableAlias).append(".").append("user_id".toUpperCase());
                    on.append(" = ");
                    on.append("u").append(".").append("id".toUpperCase());
                    query.join(UserEntity.class, on.toString()).alias(UserEntity.class, "u");
                    on = new StringBuilder();
                    on.append(tableAlias).append(".").append("profile_attribute_id".toUpperCase());
                    on.append(" = ");
                    on.append("pa").append(".").append("id".toUpperCase());
                    query.join(ProfileAttributeEntity.class, on.toString()).alias(ProfileAttributeEntity.class, "pa");

                    StringBuilder qStr = new StringBuilder();
                    List<Object> params = new ArrayList<Object>();

                    // add profile attribute id in where clause
                    qStr.append("pa").append(".").append("id".toUpperCase()).append(" = ").append("?");
                    params.add(profileAttributeId);

                    // add date picker criteria
                    qStr.append(AND);
                    // Rows without a date are excluded here because filterByDate passes each date
                    // value to Calendar.setTime.
                    qStr.append(tableAlias).append(".").append("datetime_value".toUpperCase()).append(" IS NOT NULL");
                    qStr.append(AND);
                    qStr.append("pa").append(".").append("type".toUpperCase()).append(" = ").append("?");
                    // Also restricts the profile attribute to the DATE_PICKER type, so a non-date
                    // attribute id yields no rows.
                    params.add(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value());

                    // add status if provided
                    if (CollectionUtils.isNotEmpty(userStatus)) {
                        qStr.append(AND);
                        qStr.append("u").append(".").append("status".toUpperCase()).
                            append(IN).append(String.join(", ", Iterables.transform(userStatus, Functions.constant("?")))).append(")");
                        params.addAll(userStatus);
                    }

                    // add an array of userIds and/or teamIds (at least 1) if not null and not isSelectAll
                    if (!isSelectAll) {
                        buildUserAndTeamClause(connection, qStr, params, userIds, teamIds);
                    }

                    query.where(qStr.toString(), params.toArray()).distinct();

                    // The SQL text is produced after the WHERE clause is set; setParameters then
                    // binds the collected params in placeholder order.
                    String sql = query.getSql(UserProfileAttributeEntity.class);
                    try (PreparedStatement stmt = connection.prepareStatement(sql, 
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            query.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                UserProfileAttribute upa = UserProfileAttributeBuilder.build(rs);
                                attributes.add(upa);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error in findDatePickerByAttributeIdAndUserIds", e);
                }
                return attributes;
        });
  
        // The database only narrows by attribute, type, status and user; the date window is
        // applied in memory.
        return filterByDate(results, year, startCal, endCal);
    }

    /**
     * Build WHERE clause based on list of userIds and teamIds.
     * Note that the appended clause starts with AND.
     * 
     * @param connection         DB connection
     * @param qStr               The query statement being assembled
     * @param params             The params being assembled
     * @param userIds            List of userIds 
     * @param teamIds            List of teamIds
     * @throws SQLException
     */
    private void buildUserAndTeamClause(Connection connection, StringBuilder qStr, List<Object> params,
            final List<Long> userIds, final List<Long> teamIds) throws SQLException {
        // When both lists are empty nothing is appended, which leaves the query unrestricted by
        // user.
        if (CollectionUtils.isNotEmpty(userIds) || CollectionUtils.isNotEmpty(teamIds)) {
            // The parenthesis groups the user and team conditions so their OR does not bind to the
            // earlier AND terms. For user ids [1] and team ids [9] the result is " AND (u.ID IN
            // (?) OR u.ID IN (<team subquery>))".
            qStr.append(" AND ").append("(");
            if (CollectionUtils.isNotEmpty(userIds)) {
                qStr.append("u").
                    append(".").append("id".toUpperCase()).
                    append(IN).append(String.join(", ", Iterables.transform(userIds, Functions.constant("?")))).append(")");
                params.addAll(userIds);
            }
            if (CollectionUtils.isNotEmpty(teamIds)) {
                // The subquery selects USER_ID from the user-team table for the given teams, so
                // members of any listed team match.
                JdbcQuery sub = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
                sub.from(UserTeamEntity.class);
                StringBuilder subQStr = new StringBuilder();
                subQStr.append("team_id".toUpperCase()).
                    append(IN).append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
                sub.where(subQStr.toString(), new Object[] {teamIds});
                String subSql = sub.getSql(UserTeamEntity.class);
                // OR is needed only when a user-id condition already precedes the team condition
                // inside the parenthesis.
                if (CollectionUtils.isNotEmpty(userIds)) {
                    qStr.append(" OR ");
                }
                qStr.append("u").
                    append(".").append("id".toUpperCase()).
                    append(IN).append(subSql).append(")");
                params.addAll(teamIds);
            }
            qStr.append(")");
        }
    }

    /**
     * Each date is compared by month and day within the window built by
     * findDatePickerByAttributeIdAndUserIds, and its own year is ignored.
     */
    private List<UserProfileAttribute> filterByDate(List<UserProfileAttribute> values, int year, Calendar startCal, Calendar endCal) {
        List<UserProfileAttribute> valuesLst = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(values)) {
            for (UserProfileAttribute val : values) {
                Date d = val.getDatetimeValue();
                Calendar c = Calendar.getInstance();
                // The value's time is replaced by noon. Because the start is at hour 0 and the end
                // at 23:59:59, the strict after/before checks still keep dates on the first and
                // last day of the window.
                c.setTime(d);
                // Compare date by setting hours & year.
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.YEAR, year);
                // A date that falls before the start in the reference year is tried in the end's
                // year. For a window from December to January, a January date moves into the next
                // year and can then fall before the end.
                if (c.before(startCal)) {
                    c.set(Calendar.YEAR, endCal.get(Calendar.YEAR));
                }
                
                if(c.after(startCal) && c.before(endCal)) {
                    valuesLst.add(val);
                }
            }
        }
        return valuesLst;
    }

	@Override
	public UserProfileAttribute create(Long companyId, ProfileAttributeVo pa, final Long userId,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		// Inserts a new row; see save.
		return save(pa, userId, true, userProfileAttributeConverterConfig);
	}

	@Override
	public UserProfileAttribute update(Long companyId, ProfileAttributeVo pa, final Long userId,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		// Rewrites an existing row if one is found; see save.
		return save(pa, userId, false, userProfileAttributeConverterConfig);
	}

	/**
	 * Returns null when no converter config is given, and also when an update finds no row,
	 * because the converter then receives a null entity.
	 */
	private UserProfileAttribute save(ProfileAttributeVo pa, final Long userId, boolean create,
			UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
		Long paId = pa.getId();
		// Splits the VO's value into the typed fields (string, integer, datetime, double, long)
		// that are written to their columns.
		UserProfileAttribute upa = UserProfileAttributeDao.setAttributeValue(pa, logger);
		UserProfileAttributeEntity entity = null;
		if (create) {
			entity = ao.create(UserProfileAttributeEntity.class, new DBParam("user_id".toUpperCase(), userId), 
					new DBParam("profile_attribute_id".toUpperCase(), paId),
					new DBParam("string_value".toUpperCase(), upa.getStringValue()),
					new DBParam("integer_value".toUpperCase(), upa.getIntegerValue()),
					new DBParam("datetime_value".toUpperCase(), upa.getDatetimeValue()),
					new DBParam("double_value".toUpperCase(), upa.getDoubleValue()),
					new DBParam("long_value".toUpperCase(), upa.getLongValue()));
			// Creation audit data is set before save so it is stored in the same write as the new
			// row.
			AOUtils.setAuditInfoOnCreate(entity, authContext);
			entity.save();
		} else {
			// Multi-value types can have several rows per user and attribute. The row to update is
			// found by its first selected option in INTEGER_VALUE or its first picked user id in
			// LONG_VALUE, and an empty selection means no update.
			if (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == pa.getType()) {
				entity = CollectionUtils.isNotEmpty(pa.getSelectedOptions()) ?
						findEntityByColumnId(pa.getSelectedOptions().get(0), "integer_value".toUpperCase(), pa.getId(), userId) : null;
			} else if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType()) {
				entity = CollectionUtils.isNotEmpty(pa.getUsers()) ?
						findEntityByColumnId(pa.getUsers().get(0).getId(), "long_value".toUpperCase(), pa.getId(), userId) : null;
			} else {
				// Single-value types have the row looked up by attribute and user only.
				entity = findEntityByUserId(pa.getId(), userId);
			}
			if (entity != null) {
				// All five value columns are overwritten, so columns that setAttributeValue left
				// unset are stored as its values for them.
				entity.setStringValue(upa.getStringValue());
				entity.setIntegerValue(upa.getIntegerValue());
				entity.setDatetimeValue(upa.getDatetimeValue());
				entity.setDoubleValue(upa.getDoubleValue());
				entity.setLongValue(upa.getLongValue());
				AOUtils.setAuditInfoOnModify(entity, authContext);
				entity.save();
			}
		}
		UserProfileAttribute userProfileAttribute = null;
		if (userProfileAttributeConverterConfig != null) {
			userProfileAttribute = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
		}
		return userProfileAttribute;
	}

	@Override
	public void delete(Long companyId, Long id) {
		// A missing id leaves the table unchanged and no exception is thrown here.
		UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, id);
		if (entity != null) { ao.delete(entity); }
	}
	
	@Override
	public UserProfileAttribute update(Long companyId, UserProfileAttribute upa) {
		// Only the string value is copied onto the stored row; the other columns and the audit
		// fields keep their current values.
		UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, upa.getId());
		if (entity != null) {
			entity.setStringValue(upa.getStringValue());
			entity.save();
		}
		return TransformUtils.toUserProfileAttributeImpl(entity);
	}
}
