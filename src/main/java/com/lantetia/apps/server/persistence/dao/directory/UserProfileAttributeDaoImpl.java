/*
 * Reads and writes per-user profile attribute values through ActiveObjects, returning them as
 * converted value objects, lists or Spring pages. Most lookups build parameterised WHERE clauses
 * with upper-cased column names and "?" placeholders, adding parameters in the same order as the
 * placeholders they fill. The date-picker search runs hand-built JDBC inside a SAL transaction. It
 * then filters the rows in memory on month and day, because the stored year is ignored. Create and
 * update share one save routine that writes all five typed value columns and stamps audit info
 * from the injected authentication context.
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

@Component
public class UserProfileAttributeDaoImpl implements UserProfileAttributeDao<UserProfileAttribute> {

    /**
     * Entity manager used for every find, count, get, create and delete; also handed to JdbcQuery
     * so it can resolve table names.
     */
    private final ActiveObjects ao;
    /**
     * Source of the current user for the audit fields written on create and on full update.
     */
    private final AuthenticationContext authContext;
    private Logger logger = LoggerFactory.getLogger(UserProfileAttributeDaoImpl.class);
    /**
     * Supplies the transactional executor that gives the date-picker query a raw JDBC connection.
     */
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * SQL fragments with surrounding spaces, so they can be appended between column names and
     * placeholders without extra padding.
     */
    private static final String IN = " IN (";
    private static final String AND = " AND ";

    @Inject
    public UserProfileAttributeDaoImpl(
            final ActiveObjects ao,
            final AuthenticationContext authContext,
            final TransactionalExecutorFactory transactionalExecutorFactory) {
        this.ao = ao;
        this.authContext = authContext;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    @Deprecated
    public List<UserProfileAttribute> findAll(final Long companyId, final Long profileAttributeId, final Long userId) {
        // Looks up rows by attribute and user only, and converts them with TransformUtils rather
        // than the configurable converter used by the overload below.
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ? AND " + "user_id".toUpperCase() + " = ?",
                        profileAttributeId, userId));

        return TransformUtils.toUserProfileAttributeImplCollection(Lists.newArrayList(values));
    }

    public List<UserProfileAttribute> findAll(final Long companyId, final Long profileAttributeId, final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Same filter as the deprecated overload, but the entities go through
        // UserProfileAttributeConverter with the caller's config. That config controls how each
        // value object is filled.
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ? AND " + "user_id".toUpperCase() + " = ?",
                        profileAttributeId, userId));
        return UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
    }

    /**
     * Paging is applied in SQL with offset and limit. The total handed to PageImpl is a count of
     * all matching rows across all pages.
     */
    public Page<UserProfileAttribute> findAllByProfileAttributeId(final Long companyId, final Long profileAttributeId, final Pageable pageable, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Page rows come from offset/limit in SQL; for example, page index 2 of size 20 gives
        // offset 40 and limit 20. The offset is narrowed to int, as the query API takes.
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ?", profileAttributeId)
                .offset((int) pageable.getOffset()).limit(pageable.getPageSize()));
        List<UserProfileAttribute> userOptions = UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
        // The count must use the same WHERE clause as the page query, otherwise the page total and
        // the rows disagree.
        long total = ao.count(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ?", profileAttributeId));
        return new PageImpl<>(userOptions, pageable, total);
    }

    public Page<UserProfileAttribute> findByProfileAttributeIdAndOptionId(final Long companyId, final Long profileAttributeId, final Long optionId, final Pageable pageable, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // INTEGER_VALUE holds the chosen option id here, so this pages the users who picked one
        // option of the attribute.
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ? AND " + "integer_value".toUpperCase() + " = ? ",
                        profileAttributeId, optionId)
                .offset((int) pageable.getOffset()).limit(pageable.getPageSize()));
        List<UserProfileAttribute> userOptions = UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig);
        // Counts with the identical filter so PageImpl can report total pages; keep both clauses
        // in step when changing either.
        long total = ao.count(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ? AND " + "integer_value".toUpperCase() + " = ? ",
                        profileAttributeId, optionId));
        return new PageImpl<>(userOptions, pageable, total);
    }

    public Optional<UserProfileAttribute> findById(final Long companyId, final Long id) {
        // Fetches by primary key and wraps the TransformUtils result, so an absent conversion
        // yields an empty Optional.
        UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, id);
        return Optional.ofNullable(TransformUtils.toUserProfileAttributeImpl(entity));
    }

    public Optional<UserProfileAttribute> findByUserId(final Long companyId, final Long profileAttributeId, final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // The entity may be null when the user has no value for the attribute; the converted
        // result is wrapped with ofNullable.
        UserProfileAttributeEntity entity = findEntityByUserId(profileAttributeId, userId);
        UserProfileAttribute vo = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
        return Optional.ofNullable(vo);
    }

    /**
     * Returns the first row matching attribute and user, or null when none match; the query sets
     * no ordering, so with duplicates which row comes first is not fixed.
     */
    private UserProfileAttributeEntity findEntityByUserId(final Long profileAttributeId, final Long userId) {
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where("profile_attribute_id".toUpperCase() + " = ? AND " + "user_id".toUpperCase() + " = ?",
                        profileAttributeId, userId));

        UserProfileAttributeEntity entity = null;
        if (values != null && values.length > 0) {
            entity = values[0];
        }
        return entity;
    }

    public Optional<UserProfileAttribute> findByOptionId(final Long companyId, final int optionId, final Long profileAttributeId, final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Narrows by the option id in INTEGER_VALUE as well as attribute and user, which picks one
        // row among several values a user may hold for the same attribute.
        UserProfileAttributeEntity entity = findEntityByColumnId(optionId, "integer_value".toUpperCase(), profileAttributeId, userId);
        UserProfileAttribute vo = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
        return Optional.ofNullable(vo);
    }

    /**
     * Generic lookup where the caller names the value column and the value to match. The column
     * string is put straight into the SQL text, so only internal constant column names are passed
     * to it. Placeholder order is value, attribute id, user id, matching the parameter order. Like
     * findEntityByUserId, it returns the first hit or null.
     */
    private <T> UserProfileAttributeEntity findEntityByColumnId(final T value, final String column, final Long profileAttributeId, final Long userId) {
        UserProfileAttributeEntity[] values = ao.find(UserProfileAttributeEntity.class, Query.select()
                .where(new StringBuilder(column).append(" = ? ")
                                .append(AND)
                                .append("profile_attribute_id".toUpperCase()).append(" = ? ")
                                .append(AND)
                                .append("user_id".toUpperCase()).append(" = ? ")
                                .toString()
                        , value, profileAttributeId, userId));

        UserProfileAttributeEntity entity = null;
        if (values != null && values.length > 0) {
            entity = values[0];
        }
        return entity;
    }

    @Override
    public List<UserProfileAttribute> findAllByProfileAttributeId(final Long companyId, final Long profileAttributeId, final Set<Integer> userStatuses) {
        // One "?" per status, joined with commas; for statuses {1, 3} this gives "?, ?". A null
        // set gives "", and so does an empty set, because joining nothing yields an empty string.
        String csvPlaceHolder = userStatuses != null ? Joiner.on(", ").join(Iterables.transform(userStatuses, Functions.constant("?"))) : "";
        UserProfileAttributeEntity[] values = null;
        // With no statuses no query runs and an empty list is returned, which avoids an invalid
        // empty "IN ()".
        if (StringUtils.isNotBlank(csvPlaceHolder)) {
            StringBuilder whereClause = new StringBuilder();
            List<Object> params = new ArrayList<>();
            // The attribute id goes in first because its placeholder comes first, and the status
            // values follow in set iteration order. That order is also the order in which the
            // placeholder string was built.
            params.add(profileAttributeId);
            whereClause.append("profile_attribute_id".toUpperCase()).append(" = ?");
            whereClause.append(AND)
                    .append("status".toUpperCase()).append(IN)
                    .append(csvPlaceHolder).append(")");
            params.addAll(userStatuses);
            // Joins the user table (alias u) on the value row's USER_ID so the status filter can
            // apply to the user.
            Query q = Query.select()
                    .alias(UserProfileAttributeEntity.class, "upa").alias(UserEntity.class, "u")
                    .join(UserEntity.class, "upa." + "user_id".toUpperCase() + " = u." + "id".toUpperCase())
                    .where(whereClause.toString(), params.toArray());
            values = ao.find(UserProfileAttributeEntity.class, q);
        }
        // return the list of attribute
        return values != null ? TransformUtils.toUserProfileAttributeImplCollection(Lists.newArrayList(values)) : new ArrayList<>();
    }

    public List<UserProfileAttribute> findAllByAttributeAndUserIds(final Long companyId, final List<Long> profileAttributeIds, final List<Long> userIds, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Builds placeholder lists the same way as above; a null or empty id list leaves its
        // filter out entirely instead of matching nothing.
        String paCsvPlaceHolder = profileAttributeIds != null ? Joiner.on(", ").join(Iterables.transform(profileAttributeIds, Functions.constant("?"))) : "";
        String usersCsvPlaceHolder = userIds != null ? Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?"))) : "";
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        if (StringUtils.isNotBlank(paCsvPlaceHolder)) {
            whereClause.append("profile_attribute_id".toUpperCase()).append(IN).append(paCsvPlaceHolder).append(")");
            params.addAll(profileAttributeIds);
        }
        if (StringUtils.isNotBlank(usersCsvPlaceHolder)) {
            // AND is only needed when the attribute filter was written first.
            if (StringUtils.isNotBlank(paCsvPlaceHolder)) {
                whereClause.append(AND);
            }
            // The user filter is qualified with the joined user alias, and its parameters follow
            // the attribute ids to match placeholder order.
            whereClause.append("u.").append("id".toUpperCase()).append(IN).append(usersCsvPlaceHolder).append(")");
            params.addAll(userIds);
        }

        UserProfileAttributeEntity[] values = null;
        // When both lists are null or empty the clause stays empty and the method returns an empty
        // list instead of an unfiltered scan.
        if (whereClause.length() > 0) {
            Query q = Query.select()
                    .alias(UserProfileAttributeEntity.class, "upa").alias(UserEntity.class, "u")
                    .join(UserEntity.class, "upa." + "user_id".toUpperCase() + " = u." + "id".toUpperCase())
                    .where(whereClause.toString(), params.toArray());

            values = ao.find(UserProfileAttributeEntity.class, q);
        }
        // return the list of attribute
        return values != null ? UserProfileAttributeConverter.userProfileAttributeEntitiesToVos(Lists.newArrayList(values), userProfileAttributeConverterConfig) : new ArrayList<>();
    }

    /**
     * Finds date-picker values whose month and day fall in the start..end window, ignoring the
     * stored year, as for recurring dates. Both bounds are moved into the current year, and an end
     * bound that would then fall before the start is moved into the following year. For
     * example, with start 10 Mar 2019, end 20 Mar 2019 and a current year of 2025, the window
     * becomes 10 Mar 2025 00h to 20 Mar 2025 23:59:59.
     */
    public List<UserProfileAttribute> findDatePickerByAttributeIdAndUserIds(final Long companyId, final Long profileAttributeId, final List<Long> userIds, final Date start, final Date end,
                                                                            final List<Integer> userStatus, final List<Long> teamIds, final boolean isSelectAll) {
        // The current year is read before setTime replaces the calendar's fields with those of
        // start. Both bounds then move into that year.
        Calendar startCal = Calendar.getInstance();
        int year = startCal.get(Calendar.YEAR);
        startCal.setTime(start);
        startCal.set(Calendar.YEAR, year);
        startCal.set(Calendar.HOUR_OF_DAY, 0);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);
        endCal.set(Calendar.YEAR, year);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        // Handles windows that cross the new year: with start 20 Dec and end 10 Jan, both first
        // land in year Y, the end falls before the start, and it becomes 10 Jan of Y+1.
        if (endCal.before(startCal)) {
            endCal.add(Calendar.YEAR, 1);
        }

        // Runs read-only inside a SAL transactional executor, which provides the JDBC connection
        // the lambda uses.
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(true, false);
        List<UserProfileAttribute> results = executor.execute(connection -> {
            List<UserProfileAttribute> attributes = new ArrayList<>();
            try {
                // Selects exactly the columns UserProfileAttributeBuilder reads back from each
                // result row.
                String fields = StringUtils.join(UserProfileAttributeBuilder.getFields(), ", ");
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(UserProfileAttributeEntity.class, "upa");

                StringBuilder on = new StringBuilder();
                on.append("upa").append(".").append("user_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());

                // Joins users (u) for status and id filters and profile attributes (pa) for the
                // type check.
                query.join(UserEntity.class, on.toString())
                        .alias(UserEntity.class, "u");

                on = new StringBuilder();
                on.append("upa").append(".").append("profile_attribute_id".toUpperCase());
                on.append(" = ");
                on.append("pa").append(".").append("id".toUpperCase());
                query.join(ProfileAttributeEntity.class, on.toString())
                        .alias(ProfileAttributeEntity.class, "pa");

                // The SQL narrows rows to this attribute, a non-null datetime and the date-picker
                // type. The start..end window is not applied in SQL; filterByDate applies it
                // afterwards.
                StringBuilder qStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                qStr.append("pa").append(".").append("id".toUpperCase());
                qStr.append(" = ").append("?");
                params.add(profileAttributeId);

                qStr.append(AND);
                qStr.append("upa").append(".").append("datetime_value".toUpperCase()).append(" IS NOT NULL");
                qStr.append(AND);
                qStr.append("pa").append(".").append("type".toUpperCase());
                qStr.append(" = ").append("?");
                params.add(ProfileAttribute.ProfileAttributeType.DATE_PICKER.value());

                // Status filter is optional: a null or empty list adds no restriction.
                if (CollectionUtils.isNotEmpty(userStatus)) {
                    qStr.append(AND);
                    qStr.append("u").append(".").append("status".toUpperCase());
                    qStr.append(" IN ").append("(").append(String.join(", ", Iterables.transform(userStatus, Functions.constant("?"))))
                            .append(")");
                    params.addAll(userStatus);
                }

                // With select-all set, any user and team lists are ignored and every user passing
                // the other filters is returned.
                if (!isSelectAll) {
                    buildUserAndTeamClause(connection, qStr, params, userIds, teamIds);
                }

                // DISTINCT is applied to the joined rows.
                query.where(qStr.toString(), params.toArray())
                        .distinct();

                String sql = query.getSql(UserProfileAttributeEntity.class);
                // Parameters are bound from the query's collected list in placeholder order before
                // execution.
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        // Each row is mapped straight to a value object by the builder, bypassing
                        // ActiveObjects entities.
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
        // The year and both shifted bounds are passed so stored dates can be compared by month and
        // day only.
        return filterByDate(results, year, startCal, endCal);
    }

    /**
     * Appends "AND (u.ID IN (...) OR u.ID IN (subquery))", with either side left out when its list
     * is null or empty. Nothing is appended when both are empty. Parameters are added in the same
     * order as the placeholders: user ids first, then team ids.
     */
    private void buildUserAndTeamClause(final Connection connection, final StringBuilder qStr, final List<Object> params,
                                        final List<Long> userIds, final List<Long> teamIds) throws SQLException {
        if (CollectionUtils.isNotEmpty(userIds) || CollectionUtils.isNotEmpty(teamIds)) {
            qStr.append(AND);
            qStr.append("(");
            if (CollectionUtils.isNotEmpty(userIds)) {
                qStr.append("u").append(".").append("id".toUpperCase());
                qStr.append(" IN ").append("(").append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))))
                        .append(")");
                params.addAll(userIds);
            }
            if (CollectionUtils.isNotEmpty(teamIds)) {
                // Builds a SELECT of USER_ID from the user-team table, filtered by team; only its
                // SQL text is used, embedded inside the outer IN.
                JdbcQuery sub = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
                sub.from(UserTeamEntity.class);
                StringBuilder subQStr = new StringBuilder();
                subQStr.append("team_id".toUpperCase())
                        .append(" IN ").append("(").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?"))))
                        .append(")");
                sub.where(subQStr.toString(), teamIds);
                String subSql = sub.getSql(UserTeamEntity.class);

                if (CollectionUtils.isNotEmpty(userIds)) {
                    // OR joins the two membership tests, so a user matches by direct id or by
                    // belonging to any listed team.
                    qStr.append(" OR ");
                }
                qStr.append("u").append(".").append("id".toUpperCase());
                qStr.append(" IN ").append("(").append(subSql).append(")");
                params.addAll(teamIds);
            }
            qStr.append(")");
        }
    }

    /**
     * Keeps values whose month and day fall strictly between the shifted bounds; null or empty
     * input gives an empty list.
     */
    private List<UserProfileAttribute> filterByDate(List<UserProfileAttribute> values, final int year, final Calendar startCal, final Calendar endCal) {
        List<UserProfileAttribute> valuesLst = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(values)) {
            for (UserProfileAttribute val : values) {
                final Date d = val.getDatetimeValue();
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                // Noon keeps a value on the start day after the start (hour 0). It also keeps a
                // value on the end day before the end at 23:59:59.
                c.set(Calendar.HOUR_OF_DAY, 12);

                // Move the stored date into the requested year so only month and day are compared.
                c.set(Calendar.YEAR, year);
                // A date earlier than the start in year Y belongs to the wrapped part of the
                // window. For example, with window 20 Dec Y to 10 Jan Y+1, a stored 5 Jan becomes
                // 5 Jan Y, falls before the start and moves to 5 Jan Y+1, which is inside.
                if (c.before(startCal)) {
                    c.set(Calendar.YEAR, endCal.get(Calendar.YEAR));
                }
                if (c.after(startCal) && c.before(endCal)) {
                    valuesLst.add(val);
                }
            }
        }
        return valuesLst;
    }

    public UserProfileAttribute create(final Long companyId, final ProfileAttributeVo pa, final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        // Create and this update both delegate to save; only the create flag differs.
        return save(pa, userId, true, userProfileAttributeConverterConfig);
    }

    public UserProfileAttribute update(final Long companyId, final ProfileAttributeVo pa, final Long userId, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        return save(pa, userId, false, userProfileAttributeConverterConfig);
    }

    /**
     * Sets the typed values from the attribute VO through setAttributeValue. It then either
     * inserts a new row or rewrites an existing one. The result is null whenever the converter
     * config is null.
     */
    private UserProfileAttribute save(final ProfileAttributeVo pa, final Long userId, final boolean create, UserProfileAttributeConverterConfig userProfileAttributeConverterConfig) {
        Long paId = pa.getId();
        UserProfileAttribute upa = UserProfileAttributeDao.setAttributeValue(pa, logger);
        UserProfileAttributeEntity entity = null;
        if (create) {
            // Every typed column is written on insert, each taking whatever setAttributeValue put
            // in its field.
            entity = ao.create(UserProfileAttributeEntity.class,
                    new DBParam("user_id".toUpperCase(), userId),
                    new DBParam("profile_attribute_id".toUpperCase(), paId),
                    new DBParam("string_value".toUpperCase(), upa.getStringValue()),
                    new DBParam("integer_value".toUpperCase(), upa.getIntegerValue()),
                    new DBParam("datetime_value".toUpperCase(), upa.getDatetimeValue()),
                    new DBParam("double_value".toUpperCase(), upa.getDoubleValue()),
                    new DBParam("long_value".toUpperCase(), upa.getLongValue())
            );
            // Audit fields are set after creation, so the extra save is needed to store them.
            AOUtils.setAuditInfoOnCreate(entity, authContext);
            entity.save();
        } else {
            // Multi-value types keep one row per value, so the row to rewrite is found by the
            // first selected option id in INTEGER_VALUE. For user pickers it is found by the first
            // chosen user's id in LONG_VALUE. An empty selection finds no row.
            if (ProfileAttribute.ProfileAttributeType.MULTI_SELECT_LIST.value() == pa.getType()) {
                entity = CollectionUtils.isNotEmpty(pa.getSelectedOptions()) ? findEntityByColumnId(pa.getSelectedOptions().get(0), "integer_value".toUpperCase(), pa.getId(), userId) : null;
            } else if (ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value() == pa.getType()) {
                entity = CollectionUtils.isNotEmpty(pa.getUsers()) ? findEntityByColumnId(pa.getUsers().get(0).getId(), "long_value".toUpperCase(), pa.getId(), userId) : null;
            } else {
                // Single-value types have one row per attribute and user, found by those two ids
                // alone.
                entity = findEntityByUserId(pa.getId(), userId);
            }
            // When no row matches, nothing is written and no row is created.
            if (entity != null) {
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
            // The entity passed here may be null when an update found no row.
            userProfileAttribute = UserProfileAttributeConverter.userProfileAttributeEntityToVo(entity, userProfileAttributeConverterConfig);
        }
        return userProfileAttribute;
    }

    public void delete(final Long companyId, final Long id) {
        // Deleting an id with no row is a no-op.
        UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, id);
        if (entity != null) {
            ao.delete(entity);
        }
    }

    /**
     * Rewrites only the string value of the row with the VO's id; the other typed columns and the
     * audit fields are left as they are.
     */
    public UserProfileAttribute update(final Long companyId, UserProfileAttribute upa) {
        UserProfileAttributeEntity entity = ao.get(UserProfileAttributeEntity.class, upa.getId());
        if (entity != null) {
            entity.setStringValue(upa.getStringValue());
            entity.save();
        }
        return TransformUtils.toUserProfileAttributeImpl(entity);

    }
}
