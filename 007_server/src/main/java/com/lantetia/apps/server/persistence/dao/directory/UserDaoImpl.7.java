package com.lantetia.apps.server.persistence.dao.directory;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl implements UserDao<User> {
	
	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);
	
	/** The active objects */
	private final ActiveObjects ao;
		
	private void buildSelectNoneOfCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query, Map<String, Object> dataMap) throws SQLException {
		// SUB_FILTER_PARAM holds the values already bound by the common sub query conditions; they
		// are passed to query.where here and added to params once.
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");			
		List<Long> optionIds = (List<Long>)dataMap.get("OPTION_ID");
		
		// build user sub query matching the user of the main query
		subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase()).append(" = ");
	    subFiterQueryWhere.append("u").append(".").append(query.processId("id".toUpperCase()));
	    // exclude users that have one of the selected options
	    subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase());
	    
	    // create the user attribute exists sub query
	    String userAttrExistQ = this.userFieldExistsQueryForSelectListType(profileAttribute, subFilterParams, optionIds, conn);
	    // The "#2_" and "_2#" markers keep this key apart from the "_" key of the outer sub query
	    // and the "#1_" key of the user query, which all share one attribute id and placeholder
	    // name.
	    String userAttrExistQKey = new StringBuilder().append("$").append(profileAttribute.getId())
	    		.append("#2_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
	    		.append("_2#").append(profileAttribute.getId()).append("$").toString();
	    subFiterQueryWhere.append(" NOT IN ( ").append(userAttrExistQKey).append(")");
	    query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		// The rendered SQL still holds the NOT IN placeholder; the caller must swap the "#2_" key
		// for userAttrExistQ, registered below under that key.
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		// The sub query's bind values join the main list here, before the user query values, so
		// their order follows where each sub query sits in the final SQL.
		params.addAll(subFilterParams);
		// build the query key for main query search
		String queryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(queryKey, attrQuery);
		filters.addProfileAttributeNotExistSubQueries(userAttrExistQKey, userAttrExistQ);
		
		// start by building not exist user query
		List<Object> userQParams = new ArrayList<Object>();
		StringBuilder userQueryWhere = new StringBuilder();		
		String usrQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
		params.addAll(userQParams);		
		// build query key for the user query not exist sub part
		String usrQueryKey = new StringBuilder().append("$").append(profileAttribute.getId()).append("#1_")
				.append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_1#")
				.append(profileAttribute.getId()).append("$").toString();
		filters.addProfileAttributeNotExistSubQueries(usrQueryKey, usrQuerySql);
		// A separator is added only when earlier filters already wrote to the shared clause, so
		// the first filter starts without a leading AND.
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
					
		// we then create the main query matching users excluding the ones that have the attribute/selected-list option
		whereClause.append("(");
		whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
		whereClause.append(" IN ( ").append(queryKey).append(") ");
		
		// or users that have no value assigned for the attribute
		whereClause.append(" OR ").append("(").append("NOT EXISTS ("); 
		whereClause.append(usrQueryKey);
		whereClause.append("))");
		whereClause.append(")");					
	}
	
	/**
	 * Create the query selecting users having one of the given options of the profile attribute.
	 * 
	 * @param profileAttribute
	 * @param subFilterParams
	 * @param optionIds
	 * @param conn
	 * @return
	 * @throws SQLException 
	 */
	private String userFieldExistsQueryForSelectListType(ProfileAttribute profileAttribute, 
			List<Object> subFilterParams,
			List<Long> optionIds,
			Connection conn) throws SQLException {
		List<Object> queryParams = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();
		JdbcQuery query = new JdbcQuery(conn, ao, 
				new StringBuilder("uat").append(".").append("user_id".toUpperCase()).toString(), false);
		query.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, "uat");
		
		// join user_profile_attribute table with profile_attribute table
		StringBuilder on = new StringBuilder();
		on.append("uat").append(".").append("profile_attribute_id".toUpperCase());
		on.append(" = ");
		on.append("at").append(".").append("id".toUpperCase());
		query.join(ProfileAttributeEntity.class, on.toString());
		query.alias(ProfileAttributeEntity.class, "at");
		
		whereClause.append("at").append(".").append("id".toUpperCase()).append(" = ? ");
			queryParams.add(profileAttribute.getId());
		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("active".toUpperCase()).append(" = ? ");
			queryParams.add(Boolean.valueOf(true));
		whereClause.append(" AND ");
		whereClause.append("at").append(".").append("type".toUpperCase())
			.append(" = ? ");
			queryParams.add(profileAttribute.getType());
		whereClause.append(" AND ");
		whereClause.append("uat").append(".").append("integer_value".toUpperCase()).append(" IN ( ");
		// Each option id gets its own "?" marker, so three ids give "IN ( ?, ?, ? )"; an empty
		// list gives "IN ( )".
		whereClause.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");		
		queryParams.addAll(optionIds);
		
		query.where(whereClause.toString(), queryParams.toArray());
		
		// These parameters go into the caller's SUB_FILTER_PARAM list, so that list is also bound
		// for the NOT IN sub query and reaches params through it.
		subFilterParams.addAll(queryParams);
		
		return query.getSql(UserProfileAttributeEntity.class);				
	}
	
	private void buildSelectEmptyCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, Map<String, Object> dataMap, JdbcQuery query) throws SQLException {
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		Connection conn = (Connection) dataMap.get("conn");
		
		// build clause for user attribute integer value is null (empty option selected from select-list)
		subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
	    subFiterQueryWhere.append(" IS NULL ");
	    // The IS NULL check has no bind values; the shared sub filter values are added to params
	    // below.
	    query.where(subFiterQueryWhere.toString(), new Object[0]);
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
		params.addAll(subFilterParams);
		// build the where clause to use in final query
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		
		// we add the query key to the main where clause
		whereClause.append("(");
		whereClause.append("u").append(".").append(query.processId(
				"id".toUpperCase()));
		whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
			.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_").append(profileAttribute.getId()).append("$").append(") ");
		
		// we add the empty select-list condition
		// that is metadata attribute value no set for user
		List<Object> userQParams = new ArrayList<Object>();
		StringBuilder userQueryWhere = new StringBuilder();
		String userQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
		// Users with no row for this attribute also count as empty, so a NOT EXISTS branch is ORed
		// with the IN test.
		filters.addProfileAttributeNotExistSubQueries(
				new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
				.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
		params.addAll(userQParams);
		whereClause.append(" OR ").append("(");
		whereClause.append(" ").append("NOT EXISTS (");
		whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
				.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").toString());
		whereClause.append("))");					
		whereClause.append(")");
	}
	
	private void buildSelectAllOfConditions(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query,
			Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>) dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		
		// create clause to see if the user has attribute of same type as left operand and matching each value in left operand
		subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("user_id".toUpperCase()).append(" = ")
	    	.append("u").append(".").append(query.processId("id".toUpperCase()));
	    // append the condition on profile attribute integer id
	    subFiterQueryWhere.append(" AND ");
	    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase()).append(" = ? ");
	    
	    // One EXISTS sub query is built per option id and joined with AND, so a user matches only
	    // when they hold every selected option.
	    StringBuilder clause = this.buildAllOfAndNoneOfClause(params, optionIds, subFiterQueryWhere, subFilterParams, query);
		// Only the placeholder key is added to the main clause; the joined EXISTS text is stored
		// as its replacement and fills that spot later.
		String queryKey = "$" + profileAttribute.getId()+ "_" + "PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER" +"_" + profileAttribute.getId() + "$"; 
		filters.addProfileAttributeNotExistSubQueries(queryKey, clause.toString());
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		whereClause.append(queryKey);				
	}
	
	
	private void buildSelectAnyOfCondition(UserFilterVo filters,
			StringBuilder whereClause, List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, JdbcQuery query, Map<String, Object> dataMap) throws SQLException {
		List<Long> optionIds = (List<Long>)dataMap.get("OPTION_ID");
		List<Object> subFilterParams = (List<Object>) dataMap.get("SUB_FILTER_PARAM");
		// build the any of user query
		// append the condition on profile attribute integer id
		    subFiterQueryWhere.append(" AND ");
		    subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
		    subFiterQueryWhere.append(" IN ( ");
		    subFiterQueryWhere.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
		    // Option ids go after the shared sub filter values because their "?" markers come
		    // after the common conditions in the WHERE text.
		    subFilterParams.addAll(optionIds);
		    query.where(subFiterQueryWhere.toString(), subFilterParams.toArray());
		    
		    // setting the sub-query
		    String attrQuery = query.getSql(UserProfileAttributeEntity.class);
			filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
			params.addAll(subFilterParams);
		    
		    if (whereClause.length() > 0) {
				whereClause.append(" AND ");						
			}					
			whereClause.append("u").append(".").append(query.processId(
					"id".toUpperCase()));
			whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_").append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
				.append("_").append(profileAttribute.getId()).append("$").append(") ");
	}

	private void nonEmptyClause(UserFilterVo filters, StringBuilder whereClause,			
			List<Object> params,
			ProfileAttribute profileAttribute,
			StringBuilder subFiterQueryWhere, List<Object> subFilterParams,
			JdbcQuery query) throws SQLException {
		
		// build where clause for checking non-empty integer value in profile attribute value
		subFiterQueryWhere.append(" AND ");					
		subFiterQueryWhere.append("ua").append(".").append("integer_value".toUpperCase());
		subFiterQueryWhere.append(" IS NOT NULL ");
		query.where(subFiterQueryWhere.toString(), new Object[0]);
		String attrQuery = query.getSql(UserProfileAttributeEntity.class);
		filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
		params.addAll(subFilterParams);
		// build the where clause to use in final query
		if (whereClause.length() > 0) {
			whereClause.append(" AND ");						
		}
		
		// we add the query key to the main where clause
		whereClause.append("u").append(".").append(query.processId(
				"id".toUpperCase()));					
		whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
			.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER")
			.append("_").append(profileAttribute.getId()).append("$").append(") ");
	}

	private StringBuilder buildAllOfAndNoneOfClause(List<Object> params,
			List<Long> optionIds, StringBuilder subFiterQueryWhere,
			List<Object> subFilterParams, JdbcQuery query) throws SQLException {
		StringBuilder clause = new StringBuilder();
		// The counter only places " AND " between clauses; for ids [4, 7] the result is "EXISTS
		// (..4..) AND EXISTS (..7..)" with no trailing AND.
		int i = 1;
		for (Long optId : optionIds) {
			List<Object> qParams = new ArrayList<Object>();
			// Each clause gets a fresh copy of the shared sub filter values followed by its own
			// option id, because the shared "integer_value = ?" marker comes last.
			qParams.addAll(subFilterParams);
			qParams.add(optId);
			query.where(subFiterQueryWhere.toString(), qParams.toArray());
			// The values are added to params once for each option, matching the repeated sub query
			// text in the final SQL.
			params.addAll(qParams);					
			// query.where is called again on each pass, so getSql must run here, before the next
			// option replaces the condition.
			clause.append(" EXISTS (").append(query.getSql(UserProfileAttributeEntity.class)).append(")");
			if (i < optionIds.size()) {
				clause.append(" AND ");
				i++;
			}						
		}
		return clause;
	}

	/**
	 * Build query and related parameters for single multi-line text type
	 * 
	 * @param filters
	 * @param whereClause
	 * @param params
	 * @param conn
	 * @param profileAttribute
	 * @param loggedInUser
	 */
	private void buildSingleMultiLineTextFilter(UserFilterVo filters, StringBuilder whereClause, List<Object> params,
			Connection conn, ProfileAttribute profileAttribute, User loggedInUser) {
		try {
			// get profile attribute filter from filter method parameter map
			UserProfileAttributeFilterVo userProfileAttributeFilterVo = (filters.getProfileAttributeFilters() != null) ?
					filters.getProfileAttributeFilters().get(profileAttribute.getId()) : null;
			// A null filter or a blank text adds no condition, and every user is left in the
			// result.
			if (userProfileAttributeFilterVo == null || StringUtils.isBlank(userProfileAttributeFilterVo.getText())) return;	
			
			String text = userProfileAttributeFilterVo.getText();
			StringBuilder subQueryWhere = new StringBuilder();
			List<Object> subParams = new ArrayList<Object>();
			JdbcQuery query = this.buildCommonAttributeQuery(conn, profileAttribute, subQueryWhere, subParams, loggedInUser, filters.getIndirectReporters());
			subQueryWhere.append(" AND ").append(" LOWER( ").append("ua").append(".");
			// on Oracle, multi-line text values are compared through a separate column
			if ("oracle".equalsIgnoreCase(conn.getMetaData().getDatabaseProductName()) && 
					ProfileAttribute.ProfileAttributeType.MULTI_LINE_TEXT.value() == profileAttribute.getType()) {
				subQueryWhere.append(query.processId("DUMMY_MULTILINE_TEXT_COLUMN"));	
			} else {
				subQueryWhere.append(query.processId("string_value".toUpperCase()));	
			}
			
			// handles the text filter depending on condition for contains
			if ("contains".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition())
					&& StringUtils.isNotBlank(text)) {
				subQueryWhere.append(")").append(" LIKE ").append("?");
				// Both sides are lower-cased, so the LIKE match ignores case; "Foo" is bound as
				// "%foo%".
				subParams.add("%"+text.toLowerCase()+"%");
				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(subParams);
				// build the where clause to use in final query
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");							
			} else if ("doesNotContain".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition()) &&
					StringUtils.isNotBlank(text)) {
				// doesNotContain reuses the contains LIKE sub query and negates it with NOT IN on
				// the main query.
				subQueryWhere.append(")").append(" LIKE ").append("?");					
				subParams.add("%"+text.toLowerCase()+"%");
				query.where(subQueryWhere.toString(), subParams.toArray());
				String attrQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attrQuery);
				params.addAll(subParams);
				
				// build the where clause to use in final query
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("(");
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" NOT IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");
				// we add the query to handle the case of no attribute value for negative filters comparison
				List<Object> userQParams = new ArrayList<Object>();
				StringBuilder userQueryWhere = new StringBuilder();
				String userQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userQParams, userQueryWhere, false);
				filters.addProfileAttributeNotExistSubQueries(
						new StringBuilder().append("$").append(profileAttribute.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
						.append(profileAttribute.getId()).append("$").toString(), userQuerySql);
				params.addAll(userQParams);
				whereClause.append(" OR ").append("(");
				whereClause.append(" ").append("NOT EXISTS (");
				whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
						.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
						.append("_").append(profileAttribute.getId()).append("$").toString());
				whereClause.append("))");
				whereClause.append(") ");
			}
		} catch(Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}
	
	private void buildNumberTypeFilter(UserFilterVo filters, StringBuilder whereClause, 
			List<Object> params, 
			Connection conn, 
			ProfileAttribute profileAttribute, User loggedInUser) {
		try {
			// for number type
			List<Object> numbParams = new ArrayList<Object>();
			StringBuilder numbClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numbClause, numbParams, "ua", "double_value".toUpperCase(),
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition(), 
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMinValue(), 
					filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMaxValue());					
			// An empty clause from buildProgressClause means no usable condition, so no filter is
			// added for this number attribute.
			if (numbClause.length() > 0)  {
				StringBuilder numbSubQueryWhere = new StringBuilder();
				List<Object> numbSubParams = new ArrayList<Object>();
				JdbcQuery query = this.buildCommonAttributeQuery(conn, profileAttribute, numbSubQueryWhere, numbSubParams, loggedInUser, filters.getIndirectReporters());
				numbSubQueryWhere.append(" AND ").append(numbClause);
				// Number values go after the common sub query values to match the order of the "?"
				// markers.
				numbSubParams.addAll(numbParams);
				query.where(numbSubQueryWhere.toString(), numbSubParams.toArray());
				
				String attributeQuery = query.getSql(UserProfileAttributeEntity.class);
				filters.addProfileAttributeSubQueries(profileAttribute.getId(), attributeQuery);
				params.addAll(numbSubParams);
				
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");						
				}
				// we add the query key to the main where clause
				whereClause.append("(");
				whereClause.append("u").append(".").append(query.processId("id".toUpperCase()));
				whereClause.append(" IN ( ").append("$"+profileAttribute.getId()+"_")
					.append("PROF_ATTR_EXISTS_SUBQUERY_PLACEHOLDER").append("_").append(profileAttribute.getId())
					.append("$").append(") ");
				
				// For notEqualTo with a min value, users with no value are also ORed in, since the
				// not-equal sub query cannot match missing rows.
				if ("notEqualTo".equals(filters.getProfileAttributeFilters().get(profileAttribute.getId()).getCondition()) &&
						filters.getProfileAttributeFilters().get(profileAttribute.getId()).getMinValue() != null) {
					// we add the query to handle the case of no attribute value for negative number comparison
					List<Object> userNumQParams = new ArrayList<Object>();
					StringBuilder userQueryWhere = new StringBuilder();
					String userNumQuerySql = this.buildNotAssignedAttributeUserQuery(conn, profileAttribute, userNumQParams, userQueryWhere, false);
					filters.addProfileAttributeNotExistSubQueries(
							new StringBuilder().append("$").append(profileAttribute.getId())
							.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER").append("_")
							.append(profileAttribute.getId()).append("$").toString(), userNumQuerySql);
					params.addAll(userNumQParams);
					whereClause.append(" OR ").append("(");
					whereClause.append(" ").append("NOT EXISTS (");
					whereClause.append(new StringBuilder().append("$").append(profileAttribute.getId())
							.append("_").append("PROF_ATTR_NOT_EXISTS_SUBQUERY_PLACEHOLDER")
							.append("_").append(profileAttribute.getId()).append("$").toString());
					whereClause.append("))");
				}
				// This closes the bracket opened before the IN test, whether or not the OR NOT
				// EXISTS branch was added.
				whereClause.append(") ");				
			}
		} catch(Exception e) {
			logger.error("Exception in buildNumberTypeFilter", e);
		}
	}		
}
