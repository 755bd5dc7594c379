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

/**
 * Users and their profile attributes are read through ActiveObjects, either with generated queries
 * or with raw JDBC for filtered searches.
 */
@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {

    private final ActiveObjects ao;

    /**
     * Appends CASE WHEN branches that yield 1 when the logged-in user is allowed by the
     * attribute's permission column (public, self, manager or indirect manager).
     */
    private void buildAttributePermissionClause(Connection conn, StringBuilder whereClause,
            List<Object> subParams, List<Long> indirectReporters, String field,
            User loggedInUser, boolean isMappedBy) throws SQLException {

        // Only the "visible_to" field gets visible-to values and a PUBLIC branch. Any other field
        // name is treated as an editable-to column and uses the editable-to values.
        boolean isVisibleTo = "visible_to".equals(field);

        // CASE takes the first matching WHEN, so a public attribute yields 1 without any
        // relationship check.
        if (isVisibleTo) {

            whereClause.append(" WHEN ").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value());

            whereClause.append(" THEN ").append("?");
            subParams.add(Integer.valueOf(1));
        }

        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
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

        whereClause.append(")").append(" AND ");
        // The user being viewed is in LONG_VALUE when isMappedBy is set, and in USER_ID otherwise.
        // The self branch compares that column with the logged-in user.
        whereClause.append("ua.")
                .append((isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()))
                .append(" = ? ");
        subParams.add(loggedInUser.getId());

        whereClause.append(" THEN ").append("?");
        subParams.add(Integer.valueOf(1));

        // The manager branch applies when the logged-in user passes the manager subquery for the
        // user being viewed.
        whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
        subParams.add(isVisibleTo
                ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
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

        whereClause.append(")").append(" AND ");
        // Exactly one parameter, the logged-in user's id, is added for the manager subquery. Its
        // SQL must therefore contain exactly one placeholder.
        String mgrSql = buildManagerSubQuery(conn, loggedInUser, isMappedBy);
        whereClause.append(" EXISTS (").append(mgrSql).append(")");
        subParams.add(loggedInUser.getId());

        whereClause.append(" THEN ").append("?");
        subParams.add(Integer.valueOf(1));

        // The indirect-manager branch goes last and is only present when indirect reporters are
        // given.
        buildIndirectManagerCase(whereClause, subParams, indirectReporters, field, isMappedBy);
    }

    private void buildIndirectManagerCase(StringBuilder whereClause, List<Object> subParams,
            List<Long> indirectReporters, String field, boolean isMappedBy) {

        // With no indirect reporters the branch is left out entirely. This avoids an empty "IN ()"
        // list, which is not valid SQL, and means indirect-manager permissions grant nothing in
        // that case.
        if (CollectionUtils.isNotEmpty(indirectReporters)) {
            boolean isVisibleTo = "visible_to".equals(field);
            whereClause.append(" WHEN ").append("(").append("a.").append(field.toUpperCase()).append(" = ? ");
            subParams.add(isVisibleTo
                    ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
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

            whereClause.append(")").append(" AND ");

            whereClause.append("ua.")
                    .append((isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()))
                    .append(" IN ( ");
            // One placeholder is added per reporter id. For example, three ids give "IN ( ?, ?,
            // ?)", followed by the three ids in the same order.
            whereClause
                    .append(String.join(", ", Iterables.transform(indirectReporters, Functions.constant("?"))))
                    .append(")");
            subParams.addAll(indirectReporters);

            whereClause.append(" THEN ").append("?");
            subParams.add(Integer.valueOf(1));
        }
    }

    private String buildTextTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        // A blank value means no filter for this attribute. The caller gets null and params is
        // left unchanged.
        if (StringUtils.isBlank(selectedValue)) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ").append(" LOWER( ").append("ua.");
        // On Oracle, multi-line text attributes are matched on DUMMY_MULTILINE_TEXT_COLUMN. Every
        // other database and attribute type uses STRING_VALUE.
        if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())
                && ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == attribute
                        .getType().intValue()) {
            whereClause.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));
        } else {
            whereClause.append(query.processId("string_value".toUpperCase()));
        }
        // Both sides are lowercased and the value is wrapped in "%", so this is a case-insensitive
        // substring match. For example, "Ann" matches "joanna".
        whereClause.append(")").append(" LIKE ").append("?");
        subParams.add("%" + selectedValue.toLowerCase() + "%");

        // The subquery's values are also appended to the caller's params. The caller must place
        // the returned SQL fragments in the same order in which these methods were called.
        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    private String buildSelectTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        // If no option ids can be read from the value, the filter is skipped and null is returned.
        List<Integer> optionIds = StringSplitter.splitToIntegerList(selectedValue);
        if (optionIds.isEmpty()) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        whereClause.append("ua.").append("integer_value".toUpperCase()).append(" IN ( ");
        whereClause.append(
                String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
        subParams.addAll(optionIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    private String buildDateTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        // The value is JSON with optional "from" and "to" dates in yyyy-MM-dd form. A missing or
        // JSON-null key leaves that side open. If both are open, null is returned and no filter is
        // applied.
        JsonObject obj = CommonUtils.parseJson(selectedValue);
        Date from = (obj != null) && obj.has("from") && (!obj.get("from").isJsonNull())
                ? DateFormatter.parse(obj.get("from").getAsString(), "yyyy-MM-dd")
                : null;
        Date to = (obj != null) && obj.has("to") && (!obj.get("to").isJsonNull())
                ? DateFormatter.parse(obj.get("to").getAsString(), "yyyy-MM-dd")
                : null;
        if (from == null && to == null) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        // The flag inserts AND only when both bounds are present. Both bounds are inclusive.
        boolean flag = false;
        if (from != null) {
            flag = true;
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" >= ? ");
            subParams.add(DateFormatter.getFromDate(from));
        }
        if (to != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("datetime_value".toUpperCase()).append(" <= ? ");
            subParams.add(DateFormatter.getToDate(to));
        }
        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    private String buildNumberTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters)
            throws SQLException {
        // The value is JSON with optional "min" and "max". A key that is missing, null or fails
        // checkIsDouble is treated as absent. For example, {"min": 5} yields only "DOUBLE_VALUE >=
        // ?" bound to 5.0.
        JsonObject obj = CommonUtils.parseJson(selectedValue);
        Double min = ((obj != null) && obj.has("min") && (!obj.get("min").isJsonNull())
                && CommonUtils.checkIsDouble(obj.get("min").getAsString()))
                        ? obj.get("min").getAsDouble()
                        : null;
        Double max = ((obj != null) && obj.has("max") && (!obj.get("max").isJsonNull())
                && (CommonUtils.checkIsDouble(obj.get("max").getAsString())))
                        ? obj.get("max").getAsDouble()
                        : null;
        if (min == null && max == null) {
            return null;
        }

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(conn, attribute, whereClause, subParams, loggedInUser,
                indirectReporters);

        whereClause.append(" AND ");
        boolean flag = false;
        if (min != null) {
            flag = true;
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" >= ? ");
            subParams.add(min);
        }
        if (max != null) {
            if (flag) {
                whereClause.append(" AND ");
            }
            whereClause.append("ua.").append("double_value".toUpperCase()).append(" <= ? ");
            subParams.add(max);
        }
        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    private String buildUserTypeFilterQuery(Connection conn, ProfileAttribute attribute,
            String selectedValue, List<Object> params, User loggedInUser, List<Long> indirectReporters,
            boolean isMappedBy) throws SQLException {
        // An empty list of user ids means no filter, so null is returned.
        List<Long> userIds = StringSplitter.splitToLongList(selectedValue);
        if (userIds.isEmpty()) {
            return null;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("loggedInUser", loggedInUser);
        dataMap.put("conn", conn);
        dataMap.put("isMappedBy", isMappedBy);

        StringBuilder whereClause = new StringBuilder();
        List<Object> subParams = new ArrayList<>();
        JdbcQuery query = buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters,
                (isMappedBy ? "long_value".toUpperCase() : "user_id".toUpperCase()), dataMap);

        whereClause.append(" AND ");
        // The columns here are the reverse of the permission check. When isMappedBy is set,
        // selected ids are matched against USER_ID and permission against LONG_VALUE; otherwise
        // the other way round.
        whereClause.append("ua.")
                .append((isMappedBy ? "user_id".toUpperCase() : "long_value".toUpperCase()))
                .append(" IN ( ");
        whereClause.append(String.join(", ", Iterables.transform(userIds, Functions.constant("?"))))
                .append(")");
        subParams.addAll(userIds);

        query.where(whereClause.toString(), subParams);
        params.addAll(subParams);

        return query.getSql(UserProfileAttributeEntity.class);
    }

    /**
     * The count query runs first. The row query runs only when the count is above zero. The same
     * parameters are bound to both statements, so countSql and sql need identical placeholders in
     * identical order. The returned total comes from the count query, not from the size of
     * userVos, and is 0 when the count query returns no row.
     */
    private int fetchUsers(JdbcQuery query, Connection conn, String countSql, String sql,
            List<User> userVos) throws SQLException {
        int total = 0;

        try (PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmtCount);

            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }

            if (total > 0) {
                try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    // Statement and result-set properties are applied only to the row query, not
                    // to the count.
                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            User userVo = UserBuilder.build(rs);
                            userVos.add(userVo);
                        }
                    }
                }
            }
        }

        return total;
    }

    /**
     * Returns the users whose user-picker attribute attributeId has profileAttributeUserId as its
     * picked user (LONG_VALUE). Attributes of any other type never match, so a non-picker
     * attributeId gives an empty list.
     */
    @Override
    public List<User> getMappedByUsers(Long companyId, Long attributeId, Long profileAttributeUserId,
            UserConverterConfig userConverterConfig) {

        // Users are joined to their attribute values (p), and those values to the attribute
        // definitions (a).
        Query q = Query.select().from(UserEntity.class).alias(UserEntity.class, "u");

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

        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        // Both the single and multi user-picker types are accepted. Their picked user is read from
        // the same LONG_VALUE column.
        qStr.append("a.").append("type".toUpperCase()).append(" IN ( ").append(" ?,? )");
        params.add(ProfileAttribute.ProfileAttributeType.SINGLE_USER_PICKER.value());
        params.add(ProfileAttribute.ProfileAttributeType.MULTI_USER_PICKER.value());

        qStr.append(" AND ");
        qStr.append("a.").append("id".toUpperCase()).append(" = ? ");
        params.add(attributeId);

        qStr.append(" AND ");
        qStr.append("p.").append("long_value".toUpperCase()).append(" = ? ");
        params.add(profileAttributeUserId);

        q.where(qStr.toString(), params.toArray());

        UserEntity[] entities = ao.find(UserEntity.class, q);
        List<UserEntity> lst = Arrays.asList(entities);

        return lst.stream().map(uEntity -> UserConverter.userEntityToVo(uEntity, userConverterConfig))
                .collect(Collectors.toList());
    }
}
