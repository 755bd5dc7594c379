package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.StringSplitter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {
    private final ActiveObjects ao;

    /* -----------------------------------------------------------------------
     * Permission helpers
     * ----------------------------------------------------------------------- */

    private void buildAttributePermissionClause(Connection conn, StringBuilder whereClause,
            List<Object> subParams, List<Long> indirectReporters, String field, User loggedInUser,
            boolean isMappedBy) throws SQLException {
        // Only "visible_to" takes the visible-to enum and gets an extra PUBLIC branch; any other
        // field name uses the editable-to enum and has no public case.
        final boolean isVisibleTo = "visible_to".equals(field);

        if (isVisibleTo) {
            // A PUBLIC attribute matches first, so it yields 1 for everyone, before any ownership
            // or manager test is made.
            whereClause.append(" WHEN ").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value());
            whereClause.append(" THEN ").append("?");
            subParams.add(1);
        }

        // The stored permission is a sum of flag values, so each combination that includes SELF is
        // listed as its own equality test. A new flag would need its sums added here and in the
        // manager branches too.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
        whereClause.append(")");
        whereClause.append(" AND ");
        // The owner column depends on direction: with isMappedBy the user is the one picked into
        // the attribute (LONG_VALUE); otherwise it is the profile holder (USER_ID).
        whereClause.append("ua.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase())
                .append(" = ? ");
        subParams.add(loggedInUser.getId());
        whereClause.append(" THEN ").append("?");
        subParams.add(1);

        // Second branch: every sum that includes MANAGER, granted when the manager subquery finds
        // a direct-report link.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        // The sums are written in a different term order than above, but addition makes
        // INDIRECT_MANAGER+MANAGER the same value as MANAGER+INDIRECT_MANAGER.
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
        whereClause.append(" OR ");

        whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                        + ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
        whereClause.append(")");
        whereClause.append(" AND ");

        // The subquery holds exactly one "?", which is bound to the logged-in user's id just
        // below. If buildManagerSubQuery gains or loses a placeholder, this add must change with
        // it.
        final String mgrSql = buildManagerSubQuery(conn, loggedInUser, isMappedBy);
        whereClause.append(" EXISTS (").append(mgrSql).append(")");
        subParams.add(loggedInUser.getId());
        whereClause.append(" THEN ").append("?");
        subParams.add(1);

        buildIndirectManagerCase(whereClause, subParams, indirectReporters, field, isMappedBy);
    }

    /**
     * Adds the INDIRECT_MANAGER branch only when indirectReporters is non-empty; otherwise nothing
     * is appended, because an empty "IN ()" list is not valid SQL.
     */
    private void buildIndirectManagerCase(StringBuilder whereClause, List<Object> subParams,
            List<Long> indirectReporters, String field, boolean isMappedBy) {
        if (CollectionUtils.isNotEmpty(indirectReporters)) {
            final boolean isVisibleTo = "visible_to".equals(field);

            whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
            whereClause.append(" OR ");

            whereClause.append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
                            + ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
                    : ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()
                            + ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
            whereClause.append(")");
            whereClause.append(" AND ");
            whereClause.append("ua.").append(isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase())
                    .append(" IN ( ");
            // One "?" per reporter id, bound in list order by the addAll below. For example,
            // reporters [7, 9] produce "IN ( ?, ?)".
            whereClause.append(
                    String.join(", ", Iterables.transform(indirectReporters, Functions.constant("?"))))
                    .append(")");
            subParams.addAll(indirectReporters);
            whereClause.append(" THEN ").append("?");
            subParams.add(1);
        }
    }

    /* -----------------------------------------------------------------------
     * Filter query builders
     * ----------------------------------------------------------------------- */

    private String buildTextTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        if (StringUtils.isBlank(selectedValue)) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ").append(" LOWER( ").append("ua.");
        // On Oracle, multi-line text is matched through a separate processed column name instead
        // of STRING_VALUE. The product name is compared case-insensitively.
        if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName()) && ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attribute.getType()) {
            whereClause.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
        } else {
            whereClause.append(query.processId("string_value".toUpperCase()));
        }
        whereClause.append(")").append(" LIKE ").append("?");
        // Both sides are lower-cased and wrapped in %…%, so "Ann" matches "joANNa". The value is
        // bound, not inlined, but % and _ inside it still act as LIKE wildcards.
        subParams.add("%" + selectedValue.toLowerCase() + "%");

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * Filters select-type attributes by option ids. selectedValue is split into integers, and an
     * empty result yields null with no parameters added.
     */
    private String buildSelectTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final List<Integer> optionIds = StringSplitter.splitToIntegerList(selectedValue);
        if (optionIds.isEmpty()) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        whereClause.append("ua.").append("integer_value".toUpperCase()).append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(optionIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * selectedValue is JSON with optional "from" and "to" dates in yyyy-MM-dd format. A missing or
     * JSON-null bound is left open, and if both are absent no filter is built.
     */
    private String buildDateTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final JsonObject obj = CommonUtils.parseJson(selectedValue);
        final Date from = (obj == null || !obj.has("from") || obj.get("from").isJsonNull())
                ? null
                : DateFormatter.parse(obj.get("from").getAsString(), "yyyy-MM-dd");
        final Date to = (obj == null || !obj.has("to") || obj.get("to").isJsonNull())
                ? null
                : DateFormatter.parse(obj.get("to").getAsString(), "yyyy-MM-dd");

        if (from == null && to == null) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");

        // flag records whether a lower bound was already written, so that " AND " is inserted only
        // between two bounds.
        boolean flag = false;
        if (from != null) {
            flag = true;
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" >= ").append("?")
                    .append(" ");
            // getFromDate and getToDate widen the bounds, so that a range with both dates the same
            // still covers that day's timestamps.
            subParams.add(DateFormatter.getFromDate(from));
        }
        if (to != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" <= ").append("?")
                    .append(" ");
            subParams.add(DateFormatter.getToDate(to));
        }

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * selectedValue is JSON with optional "min" and "max". A value that fails checkIsDouble is
     * treated as absent rather than raising an error. Both bounds are inclusive.
     */
    private String buildNumberTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        final JsonObject obj = CommonUtils.parseJson(selectedValue);
        final Double min = obj == null || !obj.has("min") || obj.get("min").isJsonNull()
                || !CommonUtils.checkIsDouble(obj.get("min").getAsString()) ? null
                        : Double.valueOf(obj.get("min").getAsDouble());
        final Double max = obj == null || !obj.has("max") || obj.get("max").isJsonNull() || !CommonUtils
                .checkIsDouble(obj.get("max").getAsString()) ? null : Double.valueOf(obj.get("max").getAsDouble());

        if (min == null && max == null) {
            return null;
        }

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");

        boolean flag = false;
        if (min != null) {
            flag = true;
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" >= ").append("?")
                    .append(" ");
            subParams.add(min);
        }
        if (max != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" <= ").append("?")
                    .append(" ");
            subParams.add(max);
        }

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * Filters user-picker attributes by the ids in selectedValue. With isMappedBy the roles flip:
     * permission is checked on LONG_VALUE and the match is on USER_ID; otherwise the reverse.
     */
    private String buildUserTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters,
            boolean isMappedBy) throws SQLException {
        final List<Long> userIds = StringSplitter.splitToLongList(selectedValue);
        if (userIds.isEmpty()) {
            return null;
        }

        // This overload reads the loggedInUser, conn and isMappedBy values from the map by these
        // keys, so the key names must stay as they are.
        final Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser", loggedInUser);
        dataMap.put("conn", conn);
        dataMap.put("isMappedBy", isMappedBy);

        final StringBuilder whereClause = new StringBuilder();
        final List<Object> subParams = new ArrayList<>();

        final JdbcQuery query = buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters,
                isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase(), dataMap);

        whereClause.append(" AND ");
        whereClause.append("ua.").append(isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase())
                .append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(userIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /* -----------------------------------------------------------------------
     * Fetch + map
     * ----------------------------------------------------------------------- */

    private int fetchUsers(JdbcQuery query, Connection conn, String countSql, String sql,
            final List<User> userVos) throws SQLException {
        int total = 0;
        try (final PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            // Both statements bind the same parameter list from the query. countSql and sql must
            // therefore have identical placeholders in the same order.
            query.setParameters(stmtCount);
            try (final ResultSet rsCount = stmtCount.executeQuery()) {
                // An empty count result is treated as zero matches.
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {
                try (final PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    // Statement properties are applied before execution, and result-set properties
                    // after it, as needed before the first next().
                    query.setQueryStatementProperties(stmt);
                    try (final ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            final User userVo = UserBuilder.build(rs);
                            userVos.add(userVo);
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Returns the users whose user-picker value (single or multi) for the given attribute is
     * profileAttributeUserId, meaning those who have that user picked. If none match, the list is
     * empty.
     */
    public List<User> getMappedByUsers(Long companyId, Long attributeId, Long profileAttributeUserId,
            UserConverterConfig userConverterConfig) {

        final Query q = Query.select().from(UserEntity.class).alias(UserEntity.class, "u");

        StringBuilder on = new StringBuilder();
        on.append("u.").append("id".toUpperCase());
        on.append(" = ");
        on.append("p.").append("user_id".toUpperCase());
        q.join(UserProfileAttributeEntity.class, on.toString());
        q.alias(UserProfileAttributeEntity.class, "p");

        on = new StringBuilder();
        on.append("p.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("a.").append("id".toUpperCase());
        q.join(ProfileAttributeEntity.class, on.toString());
        q.alias(ProfileAttributeEntity.class, "a");

        final List<Object> params = new ArrayList<>();
        final StringBuilder qStr = new StringBuilder();
        // The two placeholders are bound to SINGLE_USER_PICKER and MULTI_USER_PICKER in that
        // order, which restricts the match to user-picker attribute types.
        qStr.append("a.").append("type".toUpperCase()).append(" IN ( ").append(" ?,? )");
        params.add(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value());
        params.add(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value());
        qStr.append(" AND ");
        qStr.append("a.").append("id".toUpperCase()).append(" = ").append("?").append(" ");
        params.add(attributeId);
        qStr.append(" AND ");
        qStr.append("p.").append("long_value".toUpperCase()).append(" = ").append("?").append(" ");
        params.add(profileAttributeUserId);

        q.where(qStr.toString(), params.toArray());

        final UserEntity[] entities = ao.find(UserEntity.class, q);
        // A user with the value in more than one matching row appears once per row, since the join
        // does not deduplicate.
        final List<UserEntity> lst = Arrays.asList(entities);
        return lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
                .collect(Collectors.toList());
    }
}
