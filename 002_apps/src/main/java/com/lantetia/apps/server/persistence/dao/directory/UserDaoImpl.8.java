package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.service.directory.UserLeaveDataService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Builds the user search SQL from positional placeholders. Every filter builder appends SQL text
 * and its values to the same params list in the same order, so placeholders and values stay
 * aligned.
 */
@Component
@Transactional
public class UserDaoImpl implements UserDao<User> { 

    private final ActiveObjects ao;

    
    /**
     * Builds a subquery of user ids holding the given active attribute of the same type,
     * correlated to an outer query that aliases the user table as "u". It appends to the caller's
     * userQueryWhere and userQParams, and the values must go in the same order as their
     * placeholders.
     */
    private String buildNotAssignedAttributeUserQuery(Connection conn, ProfileAttribute profileAttribute,
            List<Object> userQParams, StringBuilder userQueryWhere,boolean isMappedBy) throws SQLException {
        JdbcQuery userQuery = new JdbcQuery(conn, ao, new StringBuilder("upa.").append("user_id".toUpperCase()).toString(), false);
        userQuery.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "upa");
      
        StringBuilder on = new StringBuilder();
        on.append("upa.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("at.").append("id".toUpperCase());
        userQuery.join(ProfileAttributeEntity.class, on.toString());
        userQuery.alias(ProfileAttributeEntity.class, "at");

        userQueryWhere.append("at.").append("id".toUpperCase()).append(" = ? ");
        userQParams.add(profileAttribute.getId());
        userQueryWhere.append(" AND ");
        // only active
        userQueryWhere.append("at.").append("active".toUpperCase()).append(" = ? ");
        userQParams.add(true);
        userQueryWhere.append(" AND ");
        // only same profile attribute type
        userQueryWhere.append("at.").append("type".toUpperCase()).append(" = ? ");
        userQParams.add(profileAttribute.getType());
        userQueryWhere.append(" AND ");
        // Mapped-by matches the user stored in LONG_VALUE; otherwise it matches the attribute's
        // owner in USER_ID.
        userQueryWhere.append("upa.").append(isMappedBy?"long_value".toUpperCase():"user_id".toUpperCase()).append(" = ");
        userQueryWhere.append("u.").append(userQuery.processId("id".toUpperCase()));
        userQuery.where(userQueryWhere.toString(), userQParams.toArray());
        return userQuery.getSql(UserProfileAttributeEntity.class);
    }

    private void buildRoleFilter(StringBuilder whereClause, List<Object> params, UserFilterVo filters, Connection conn)
            throws SQLException {
        // A null condition is treated like "isAnyOf"; an unknown condition or an empty id list
        // adds no filter.
        if ("isAnyOf".equals(filters.getRoleCondition()) || "is".equals(filters.getRoleCondition()) || filters.getRoleCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getRoleIds())) {
                JdbcQuery roleSubQuery = new JdbcQuery(conn,ao, "ur." + "user_id".toUpperCase(), false);
                StringBuilder roleWhere = new StringBuilder();
                roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
                        .append(roleSubQuery.processId("ID")).append(" AND ur.")
                        .append("role_id".toUpperCase()).append(" IN ( ");

                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
                roleWhere.append(csvPlaceHolder).append(")");

                List<Object> roleParams = new ArrayList<Object>();
                roleParams.addAll(filters.getRoleIds());
                // The subquery is embedded as text, so its role ids must also go into the outer
                // params at the point where the subquery is inserted.
                params.addAll(filters.getRoleIds());
                roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur")
                        .where(roleWhere.toString(), new Object[] { roleParams });
                String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
                // " AND " is only added once a condition exists, so the first filter starts the
                // clause without a leading AND.
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append(" EXISTS (").append(roleSubQuerySql).append(") ");
            }
        } else if ("isNoneOf".equals(filters.getRoleCondition())) {
            if (!CollectionUtils.isEmpty(filters.getRoleIds())) {
                JdbcQuery roleSubQuery = new JdbcQuery(conn,ao, "ur." + "user_id".toUpperCase(), false);
                StringBuilder roleWhere = new StringBuilder();
                roleWhere.append("ur.").append("user_id".toUpperCase()).append(" = u.")
                        .append(roleSubQuery.processId("ID")).append(" AND ur.")
                        .append("role_id".toUpperCase()).append(" IN ( ");

                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getRoleIds(), Functions.constant("?")));
                roleWhere.append(csvPlaceHolder).append(")");

                List<Object> roleParams = new ArrayList<Object>();
                roleParams.addAll(filters.getRoleIds());
                params.addAll(filters.getRoleIds());
                roleSubQuery.from(UserRoleEntity.class).alias(UserRoleEntity.class, "ur")
                        .where(roleWhere.toString(), new Object[] { roleParams });
                String roleSubQuerySql = roleSubQuery.getSql(UserRoleEntity.class);
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                // Users with no roles at all also pass this filter.
                whereClause.append("NOT EXISTS (").append(roleSubQuerySql).append(") ");
            }
        }
    }

    private void buildUserFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters) {
        if ("isAnyOf".equals(filters.getUserCondition()) || "is".equals(filters.getUserCondition()) || filters.getUserCondition() == null) {
            // getUserFilter() must be non-null whenever the condition is null, "is", "isAnyOf" or
            // "isNoneOf".
            if (!CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.ID in (");
                String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getUserFilter().getIds());
            }
        } else if ("isNoneOf".equals(filters.getUserCondition())) {
            if (!CollectionUtils.isEmpty(filters.getUserFilter().getIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.ID not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getUserFilter().getIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getUserFilter().getIds());
            }
        }
    }

    private void buildStatusFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters) {
        if ("isAnyOf".equals(filters.getStatusCondition()) || "is".equals(filters.getStatusCondition()) || filters.getStatusCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getStatusIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.STATUS in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getStatusIds());
            }
        } else if ("isNoneOf".equals(filters.getStatusCondition())) {
            if (!CollectionUtils.isEmpty(filters.getStatusIds())) {

                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                whereClause.append("u.STATUS not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getStatusIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");
                params.addAll(filters.getStatusIds());
            }
        }
    }

    
    private void buildManagerFilter(StringBuilder whereClause, List<Object> params,UserFilterVo filters){
        if ("isAnyOf".equals(filters.getManagerCondition()) || "is".equals(filters.getManagerCondition()) || filters.getManagerCondition() == null) {
            if (!CollectionUtils.isEmpty(filters.getManagerIds())) {
            	getManagerIds(whereClause, params, filters);
            }
        } else if ("isNoneOf".equals(filters.getManagerCondition())) {
            if (!CollectionUtils.isEmpty(filters.getManagerIds())) {
                if(whereClause.length()>0){
                	whereClause.append(" AND ");
                }
                // NOT IN alone never matches a NULL MANAGER_ID, so users without a manager are let
                // in explicitly and count as having none of the excluded managers.
                whereClause.append("( u.").append("manager_id".toUpperCase()).append(" IS NULL ").append(" OR ");
                whereClause.append("u.MANAGER_ID not in (");
                String csvPlaceHolder = Joiner.on(", ")
                        .join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append("))");
                params.addAll(filters.getManagerIds());
            }
        }else if ("isEmpty".equals(filters.getManagerCondition())) {
            if(whereClause.length()>0){
            	whereClause.append(" AND ");
            }
            whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NULL ");
        }else if ("isNotEmpty".equals(filters.getManagerCondition())) {
            if(whereClause.length()>0){
            	whereClause.append(" AND ");
            }
            whereClause.append("u.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
        }
    }

	private void getManagerIds(StringBuilder whereClause, List<Object> params, UserFilterVo filters) {
		if(whereClause.length()>0){
			whereClause.append(" AND ");
		}
		whereClause.append("u.MANAGER_ID in (");
		String csvPlaceHolder = Joiner.on(", ")
		        .join(Iterables.transform(filters.getManagerIds(), Functions.constant("?")));
		whereClause.append(csvPlaceHolder).append(")");
		params.addAll(filters.getManagerIds());
	}

    /**
     * Each UserLeaveDataService bean may append to whereClause and params; with no such beans
     * nothing is added.
     */
    private void buildUserLeaveFilter(Long companyId, StringBuilder whereClause,UserFilterVo filter, List<Object> params, Connection conn) {
        Map<String, UserLeaveDataService> beans = BeanCreator.getBeansOfType(UserLeaveDataService.class);
        Collection<UserLeaveDataService> services = beans.values();
        for (UserLeaveDataService userLeaveDataService : services) {
            userLeaveDataService.buildUserLeaveFilter(companyId, whereClause, null, filter, params, conn);
        }
    }
    
    /**
     * Swaps every occurrence of the placeholder for a single condition on u.ID; with subqueries A
     * and B this gives "u.ID IN ( A) AND u.ID IN ( B)" on MySQL and "u.ID IN ( A INTERSECT B)"
     * elsewhere. When the placeholder is present the list must hold at least one subquery.
     */
    private String replaceAttributeSubQueries(JdbcQuery query, Connection conn, String sql, final String attributeSubQueryPlaceholder, List<String> attributeSubQueries) throws SQLException {
        if (sql.indexOf(attributeSubQueryPlaceholder) != -1) {
            StringBuilder subQueriesSql = new StringBuilder();
            subQueriesSql.append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ");
            // on MySQL each sub query becomes its own IN condition, elsewhere they are intersected
            if("mysql".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName())){
            	subQueriesSql.append(attributeSubQueries.get(0)).append(")");
            	for(int i = 1; i < attributeSubQueries.size(); i++){
            		String subQuery = attributeSubQueries.get(i);
            		subQueriesSql.append(" AND ").append("u.").append(query.processId("id".toUpperCase())).append(" IN ( ").append(subQuery).append(")");
            	}
            }else{
            	subQueriesSql.append(String.join(" INTERSECT ", attributeSubQueries)).append(")");
            }
            sql = sql.replace(attributeSubQueryPlaceholder, subQueriesSql);
        }
        
        return sql;
    }
    
    /**
     * The subquery is correlated to the alias "ua", so it is only valid nested in an attribute
     * query using that alias.
     */
    private String buildManagerSubQuery(Connection conn, User loggedInUser,boolean isMappedBy) throws SQLException {
        JdbcQuery query = new JdbcQuery(conn, ao, "id".toUpperCase(), false);
        StringBuilder qStr = new StringBuilder();
        qStr.append("id".toUpperCase()).append(" = ");
        qStr.append("ua.").append(query.processId(isMappedBy?"long_value".toUpperCase():"user_id".toUpperCase()));
        qStr.append(" AND ");
        qStr.append("manager_id".toUpperCase()).append(" = ? ");
        query.where(qStr.toString(), new Object[] { loggedInUser.getId() });
        return query.getSql(UserEntity.class);
    }

    /**
     * Returns an empty list when there is no filter object or no attribute filter; a null
     * attributes map is treated as empty, and only active attributes with a known type add
     * subqueries.
     */
    private List<String> buildAttributeFiltersWhereClause(Connection conn,UserFilterVo filterVo, List<Object> params, User loggedInUser) throws SQLException {
        if (filterVo == null) {
            return Collections.emptyList();
        }
        if (MapUtils.isEmpty(filterVo.getAttributeFilters())) {
            return Collections.emptyList();
        }
        
        List<String> attributeSubQueries = new ArrayList<String>();

        String sql = null;
        String mappedBySql = null;
        
        for (Map.Entry<Long, ProfileAttribute> entry : Optional.ofNullable(filterVo.getAttributesMap()).orElse(Collections.emptyMap()).entrySet()) {

            ProfileAttribute attribute = entry.getValue();
            String selectedValue = filterVo.getAttributeFilters().get(entry.getKey());

            ProfileAttribute.ProfileAttributeType type = ProfileAttribute.ProfileAttributeType.getByValue(attribute.getType());

            if (Boolean.TRUE.equals(attribute.getActive()) && type != null) {
            	// Reset for each attribute so a subquery built for an earlier attribute is not
            	// added again for this one.
            	sql = null;
            	mappedBySql = null; 
                switch (type) {
                    case SINGLE_LINE_TEXT:
                    case MULTI_LINE_TEXT:
                        sql = buildTextTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case SINGLE_SELECT_LIST:
                    case MULTI_SELECT_LIST:
                        sql = buildSelectTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case DATE_PICKER:
                        sql = buildDateTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case NUMBER:
                        sql = buildNumberTypeFilterQuery(conn,attribute, selectedValue, params, loggedInUser,filterVo.getIndirectReporters());
                        break;
                    case SINGLE_USER_PICKER:
                    case MULTI_USER_PICKER:
                        sql = buildUserTypeFilterQuery(conn,attribute, selectedValue, params,loggedInUser,filterVo.getIndirectReporters(),false);
                        // the mapped-by filter value is kept under the negated attribute id
                        selectedValue = filterVo.getAttributeFilters().get(-entry.getKey());
                        // For attribute 12 this reads key -12; its values go into params after
                        // those of the direct query, matching the order both are added below.
                        mappedBySql = buildUserTypeFilterQuery(conn, attribute, selectedValue, params, loggedInUser, filterVo.getIndirectReporters(),true);
                        break;
                    default:
                        break;
                }

                // Subqueries are added in the same order their values went into params, which
                // keeps placeholders and values aligned once the subqueries are joined; a blank
                // result adds no subquery.
                if(StringUtils.isNotBlank(sql)){
                    attributeSubQueries.add(sql);
                } 
                if(StringUtils.isNotBlank(mappedBySql)){
                    attributeSubQueries.add(mappedBySql);
                }
            }
        }  
        
        // Runs after the loop so its values come last in params, the same place its subquery takes
        // in the list.
        buildDirectReportFilterClause(conn, params, filterVo, attributeSubQueries);
        
        return  attributeSubQueries;
    }

	private void buildDirectReportFilterClause( Connection conn, List<Object> params,
			UserFilterVo filterVo, List<String> attributeSubQueries) throws SQLException {
		// getAttributeFilters is non-null here because the caller returns early when it is empty.
		// The value is a delimited list of user ids kept under the DIRECT_REPORTS key.
		String value = filterVo.getAttributeFilters().get(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue());
        List<Long> directReports = StringSplitter.splitToLongList(value);
        if (CollectionUtils.isNotEmpty(directReports)) {
            // Selects the MANAGER_ID of the listed users, so matched against u.ID it keeps the
            // managers of those users; IS NOT NULL keeps NULLs out of that list.
            JdbcQuery query = new JdbcQuery(conn,ao, "dr." + "manager_id".toUpperCase(), false);
            query.alias(UserEntity.class, "dr");
            StringBuilder where = new StringBuilder();
            where.append("dr.").append("id".toUpperCase()).append(" IN ( ").append(String.join(", ",Iterables.transform(directReports, Functions.constant("?")))).append(")");
            where.append(" AND ").append("dr.").append("manager_id".toUpperCase()).append(" IS NOT NULL ");
            query.where(where.toString(), new Object[] { directReports });
            attributeSubQueries.add(query.getSql(UserEntity.class));
            params.addAll(directReports);
        }
	}

    
    /**
     * Overload for the direct attribute query: it always selects USER_ID and is never mapped-by.
     */
    private JdbcQuery buildCommonAttributeQuery(Connection conn,final ProfileAttribute attribute,StringBuilder whereClause,List<Object> subParams, 
            User loggedInUser,List<Long> indirectReporters) throws SQLException{
        Map<String,Object> dataMap = new HashMap<>(); 
        dataMap.put("loggedInUser",loggedInUser);
        dataMap.put("conn",conn);
        dataMap.put("isMappedBy",false);
        return buildCommonAttributeQuery(attribute, whereClause, subParams, indirectReporters, "user_id".toUpperCase(), dataMap );
    }

    private JdbcQuery buildCommonAttributeQuery(final ProfileAttribute attribute,StringBuilder whereClause,List<Object> subParams, final List<Long> indirectReporters, 
            String selectColumn, Map<String,Object> dataMap) throws SQLException{
        
        User loggedInUser = (User)dataMap.get("loggedInUser");
        Connection conn = (Connection) dataMap.get("conn");
        // All three keys must be present; a missing isMappedBy fails on unboxing.
        boolean isMappedBy = (Boolean) dataMap.get("isMappedBy");
        
        JdbcQuery query = new JdbcQuery(conn,ao,new StringBuilder("ua.").append(selectColumn).toString(), false);
        query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "ua");
      
        StringBuilder on = new StringBuilder();
        on.append("ua.").append("profile_attribute_id".toUpperCase());
        on.append(" = ");
        on.append("a.").append("id".toUpperCase());
        query.join(ProfileAttributeEntity.class, on.toString());
        query.alias(ProfileAttributeEntity.class, "a");

        // Written into the caller's whereClause, with each value added to subParams right after
        // its placeholder.
        whereClause.append("a.").append("id".toUpperCase()).append(" = ? ");
        subParams.add(attribute.getId());
        whereClause.append(" AND ");
        whereClause.append("a.").append("active".toUpperCase()).append(" = ? ");
        subParams.add(true);

        // only same profile attribute type
        whereClause.append(" AND ");
        whereClause.append("a.").append("type".toUpperCase()).append(" = ? ");
        subParams.add(attribute.getType());

        // admins always match; other users are checked against the visibility and edit permissions
        whereClause.append(" AND ").append("?").append(" = ").append("(");
        subParams.add(1);
        whereClause.append(" CASE ");
        whereClause.append(" WHEN ").append("? = ?").append(" THEN ").append("?");
        subParams.add(true);
        subParams.add(loggedInUser.isAdmin());
        subParams.add(1);
        
        // Both permission clauses are written between the admin branch and the ELSE, so their
        // values must fall in subParams after the admin values 1, true, isAdmin, 1 and before the
        // closing 0; visible_to must stay ahead of editable_to.
        buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters, "visible_to", loggedInUser,isMappedBy);
        buildAttributePermissionClause(conn, whereClause, subParams, indirectReporters, "editable_to", loggedInUser,isMappedBy);
        
        whereClause.append(" ELSE ? END )");
        subParams.add(0);
        
        return query;
    }

}
