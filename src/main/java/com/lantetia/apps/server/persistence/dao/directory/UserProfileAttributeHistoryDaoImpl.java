/*
 * Records and reads a user's profile change history stored through ActiveObjects. create writes
 * one attribute change row, stamped with the current time, and converts it back to a value object.
 * getHistory first works out the viewer's admin, self and manager flags. It then uses raw JDBC to
 * count and page the revision ids that either user history rows or profile attribute history rows
 * link to the target user, newest first. For each revision on the page it loads both kinds of
 * rows, expands the JSON change lists of user history, filters attribute rows by permission and
 * groups what is left under the revision id.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.HistoryRevisionConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeHistoryConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeHistoryDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.server.converter.UserProfileAttributeHistoryConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class UserProfileAttributeHistoryDaoImpl implements UserProfileAttributeHistoryDao<UserProfileAttributeHistory> {

	private Logger logger = LoggerFactory.getLogger(UserProfileAttributeHistoryDaoImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	private final UserDao<User> userDao;
	
	/**
	 * Placeholder text written into the outer WHERE clause and later swapped for the rendered
	 * subquery SQL, so the two subqueries are inlined as plain text after JdbcQuery has built the
	 * outer statement.
	 */
	private static final String UH_SUBQUERY_TOKEN = "$USER_HISTORY_SUB_QUERY$";
	private static final String UPAH_SUBQUERY_TOKEN = "$UPAH_HISTORY_SUB_QUERY$";
	/**
	 * JSON key that names the changed field inside each change object of a user history value.
	 */
	private static final String FIELD = "field";
	

	@Inject
	public UserProfileAttributeHistoryDaoImpl(ActiveObjects ao, TransactionalExecutorFactory executorFactory, UserDao<User> userDao) {
		this.ao = ao;
		this.executorFactory = executorFactory;
		this.userDao = userDao;
	}
	
	@Override
	public UserProfileAttributeHistory create(Long companyId, UserProfileAttributeHistoryVo history) {
		
		Long histRevId = history.getHistoryRevision().getId();
		Long userId = history.getUser().getId();
		Long paId = history.getProfileAttribute().getId();
		Long createdById = history.getCreatedBy().getId();
		// Blank values are stored as null, so "  " and "" both become null in OLD_VALUE and
		// NEW_VALUE.
		String oldVal = StringUtils.isNotBlank(history.getOldValue()) ? history.getOldValue() : null;
		String newVal = StringUtils.isNotBlank(history.getNewValue()) ? history.getNewValue() : null;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		java.sql.Timestamp current = new java.sql.Timestamp(cal.getTimeInMillis());

		UserProfileAttributeHistoryEntity entity = ao.create(UserProfileAttributeHistoryEntity.class, 
				new DBParam("profile_attribute_id".toUpperCase(), paId),
				new DBParam("HISTORY_REVISION_ID", histRevId),
				new DBParam("user_id".toUpperCase(), userId),
				new DBParam("CREATED_BY_ID", createdById),
				new DBParam("created".toUpperCase(), current),
				new DBParam("old_value".toUpperCase(), oldVal),
				new DBParam("new_value".toUpperCase(), newVal));
		
		// Both user configs, the attribute config and the revision config are set, so the returned
		// object carries those nested objects converted from the new entity.
		UserProfileAttributeHistoryConverterConfig userProfileAttributeHistoryConverterConfig = new UserProfileAttributeHistoryConverterConfig(
				new UserConverterConfig(), new UserConverterConfig(), new ProfileAttributeConverterConfig(), new HistoryRevisionConverterConfig());
		
		return UserProfileAttributeHistoryConverter.historyEntityToVo(entity, userProfileAttributeHistoryConverterConfig);
	}

	@Override
	public Page<UserHistoryVo> getHistory(Long companyId, Long userId, Long loggedInUserId, Pageable pageable) {

		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
		// The role config is attached to the lookup; if no user is found, isAdmin stays false
		// while the manager checks below still run.
		Optional<User> loggedInUser = userDao.findById(companyId, loggedInUserId, userConverterConfig);
		boolean isAdmin  = false;
		if (loggedInUser.isPresent()){
            isAdmin = loggedInUser.get().isAdmin();
		}
        boolean isSelf = userId.equals(loggedInUserId);
        // An admin short-circuits both manager checks, so for an admin all three permission flags
        // are true.
        boolean isManager = (isAdmin || userDao.checkIsManager(userId, loggedInUserId, companyId));
        boolean isIndirectManager = (isAdmin || userDao.isIndirectManager(companyId, userId, loggedInUserId));
		
		TransactionalExecutor transExc = executorFactory.createExecutor(true, false);

		// Revision ids touching this user, from both the user history and the profile attribute history
		Page<Long> revIdsPage = transExc.execute((Connection connection) -> {
				long total = 0;
				List<Long> revIdList = new ArrayList<>();
				try {
					
					// Parameters are gathered in the order their placeholders will appear after
					// token replacement: the user history subquery first, then the attribute
					// history subquery, so userId is added twice.
					List<Object> params = new ArrayList<>();
					JdbcQuery uhSubquery = new JdbcQuery(connection, ao, "HISTORY_REVISION_ID", false);
					uhSubquery.where("USER_ID = ?", userId);
					params.add(userId);
					String uhSubquerySql = uhSubquery.getSql(UserHistoryEntity.class);
					
					JdbcQuery upahSubquery = new JdbcQuery(connection, ao, "HISTORY_REVISION_ID", false);
					upahSubquery.where("USER_ID = ?", userId);
					params.add(userId);
					String upahSubquerySql = upahSubquery.getSql(UserProfileAttributeHistoryEntity.class);
					
					JdbcQuery query2 = new JdbcQuery(connection, ao,  "ID", false);
					// The whole params array is handed to the outer query, so setParameters binds
					// both subquery placeholders, even though the clause holds only the tokens
					// when it is built.
					query2.where(String.format("ID IN (%s) OR ID IN (%s)", UH_SUBQUERY_TOKEN, UPAH_SUBQUERY_TOKEN), params.toArray());
					// The count SQL is rendered before ordering and limits are added, so the total
					// covers every matching revision, not just one page.
					String countSql = query2.getSql(HistoryRevisionEntity.class, true);
					
					// Revisions are ordered by their CREATED column, newest first. With zero-based
					// page 2 and size 10, the offset is 20 and at most 10 ids are fetched.
					query2.order("created".toUpperCase() + " DESC").limit(pageable.getPageSize()).setOffset((int) pageable.getOffset());
					String sql = query2.getSql(HistoryRevisionEntity.class);
					
					countSql = countSql.replace(UH_SUBQUERY_TOKEN, uhSubquerySql)
							.replace(UPAH_SUBQUERY_TOKEN, upahSubquerySql);
					
					sql = sql.replace(UH_SUBQUERY_TOKEN, uhSubquerySql)
							.replace(UPAH_SUBQUERY_TOKEN, upahSubquerySql);
					

					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						query2.setParameters(stmtCount);
						try(ResultSet rsCount = stmtCount.executeQuery()){
							// A count query that returns no row is treated as a total of 0.
							total = rsCount.next() ? rsCount.getLong(1) : 0;
						}
						
						// When nothing matches, the page query is skipped and the id list stays
						// empty.
						if(total > 0){
							try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
								query2.setParameters(stmt);
								query2.setQueryStatementProperties(stmt);
								try (ResultSet rs = stmt.executeQuery()) {
									query2.setQueryResultSetProperties(rs);
									while (rs.next()) {
										Long revId = rs.getLong(1);
										revIdList.add(revId);
									}
								}
							}
						}
					}
				} catch (SQLException e) {
					logger.error("SQLException in get history", e);
				}
				
				Page<Long> rev = new PageImpl<Long>(revIdList, pageable, total);
				return rev;
		});
		
		List<UserHistoryVo> result = new ArrayList<>();
		final List<Long> revIds = revIdsPage.getContent();
		// No per-revision loading happens for an empty page.
		if(!CollectionUtils.isEmpty(revIds)){
			getUserProfileAttrHistoryList(isAdmin, isSelf, isManager, isIndirectManager, result, revIds);
		}

		// A fresh PageRequest keeps only page number and size, dropping any sort from the caller's
		// pageable.
		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
		
		// The total counts matching revisions, so a page can hold fewer entries than the ids it
		// fetched when a revision has nothing visible.
		return new PageImpl<UserHistoryVo>(result, pageRequest, revIdsPage.getTotalElements());
	}

	/**
	 * Appends one UserHistoryVo per revision id, in the given order, and skips revisions whose
	 * change list ends up empty. Each revision costs two entity queries, plus one user lookup for
	 * each change read from user history.
	 */
	private void getUserProfileAttrHistoryList(boolean isAdmin, boolean isSelf, boolean isManager, boolean isIndirectManager,
											   List<UserHistoryVo> result, final List<Long> revIds) {
		JsonParser jsonParser = new JsonParser();
		
        for(Long revId : revIds){
        	
        	UserHistoryEntity[] userHistVals = ao.find(UserHistoryEntity.class, Query.select().where("HISTORY_REVISION_ID = ?", revId));
			
			UserProfileAttributeHistoryEntity[] userAttrHistVals = ao.find(UserProfileAttributeHistoryEntity.class, Query.select().where("HISTORY_REVISION_ID = ?", revId));
			

			List<UserProfileAttributeHistoryVo> upahistoryVos = new ArrayList<>();
			
			// User history changes go in first, so within a revision they come before attribute
			// changes. They are not passed through the permission check below.
			populateUserHistoryList(jsonParser, userHistVals, upahistoryVos);
			
			if(userAttrHistVals != null && userAttrHistVals.length > 0){
				UserProfileAttributeHistoryConverterConfig upaConfig = new UserProfileAttributeHistoryConverterConfig();
				upaConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
				upaConfig.setHistoryRevisionConverterConfig(new HistoryRevisionConverterConfig());
				for(UserProfileAttributeHistoryEntity upah : userAttrHistVals){
					UserProfileAttributeHistoryVo upahVo = UserProfileAttributeHistoryConverter.historyEntityToVo(upah, upaConfig);
                    // The attribute type drives both the user picker formatting and the permission
                    // checks.
                    int intValue = upah.getProfileAttribute().getType();
					upahVo.setFieldName(upah.getProfileAttribute().getName());									
					upahVo.setDisplayDate(DateFormatter.formatCompleteDate(upah.getHistoryRevision().getCreated()));
					CommonUtils.formatUserPickerHistory(upahVo, intValue);
                    // An attribute change is kept if the viewer is an admin, or if either the
                    // editable-to or the visible-to permissions allow it for the viewer's self and
                    // manager flags.
                    if (isAdmin
                            || CommonUtils.getEditViewPermission(upahVo.getProfileAttribute().getEditableToPermissions(), false,
                                    intValue, isSelf, isManager, isIndirectManager)
                            || CommonUtils.getEditViewPermission(upahVo.getProfileAttribute().getVisibleToPermissions(), true,
                                    intValue, isSelf, isManager, isIndirectManager)) {
						upahistoryVos.add(upahVo);
					}
				}
			} 
			
			if(!upahistoryVos.isEmpty()){
				UserHistoryVo userHistoryVo = new UserHistoryVo();
				userHistoryVo.setRev_id(revId);
				userHistoryVo.setList(upahistoryVos);
				result.add(userHistoryVo);
			}
        }
	}

	/**
	 * Each user history value must parse to a JSON object with a "value" key; otherwise the cast
	 * or the isJsonArray call throws. A "value" that is not an array adds nothing.
	 */
	private void populateUserHistoryList(JsonParser jsonParser, UserHistoryEntity[] userHistVals, List<UserProfileAttributeHistoryVo> upahistoryVos) {
		// User History populate first.				

		if(userHistVals != null && userHistVals.length > 0){
		    for(UserHistoryEntity uh : userHistVals){
			    JsonObject json = (JsonObject) jsonParser.parse(uh.getValue());
		        JsonElement valueElement = json.get("value");
                if (valueElement.isJsonArray()) {
                    JsonArray arr = (JsonArray) valueElement;
                    for (JsonElement ele : arr) {
                        populateUserHistoryData(upahistoryVos, uh, ele);
                    }
                }
		    }
		 }
	}

	/**
	 * Turns one change element into a history entry. Elements that are not JSON objects are
	 * skipped. "field" and "new" must be present, while a missing "old" gives an empty old value.
	 */
	private void populateUserHistoryData(List<UserProfileAttributeHistoryVo> upahistoryVos, UserHistoryEntity uh, JsonElement ele) {
	    if (ele.isJsonObject()) {
	        JsonObject obj = (JsonObject) ele;
	        UserProfileAttributeHistoryVo uph = new UserProfileAttributeHistoryVo();
	        uph.setOldValue(obj.get("old") != null ? UserProfileAttributeHistoryDao.getAttributeValueByFieldName(obj.get("old"), obj.get(FIELD).getAsString()) : "");
	        uph.setNewValue(UserProfileAttributeHistoryDao.getAttributeValueByFieldName(obj.get("new"), obj.get(FIELD).getAsString()));
	        uph.setCreated(uh.getHistoryRevision().getCreated());
	        Long createdUserId = uh.getHistoryRevision().getCreatedBy();
	        // The change author is looked up with a null company id, once for every change
	        // element.
	        Optional<User> createdUserOpt = this.userDao.findById(null, createdUserId, new UserConverterConfig());
	        User createdUser = null;
	        if (createdUserOpt.isPresent()) {
	            createdUser = createdUserOpt.get();
	        }
	        // If the author is not found, a placeholder user with empty strings, id 0 and a null
	        // status stands in, so callers always get a non-null created-by.
	        UserVo createdU = new UserVo();
	        createdU.setDisplayName(createdUser != null ? createdUser.getDisplayName() : "");
	        createdU.setId(createdUser != null ? createdUser.getId() : 0L);
	        createdU.setKey(createdUser != null ? createdUser.getKey() : "");
	        createdU.setAccountId(createdUser != null ? createdUser.getAccountId() : "");
	        createdU.setStatus(createdUser != null ? createdUser.getStatus() : null);
	        uph.setCreatedBy(createdU);
	        uph.setDisplayDate(DateFormatter.formatCompleteDate(uh.getHistoryRevision().getCreated()));
	        uph.setFieldName(obj.get(FIELD).getAsString());
	        upahistoryVos.add(uph);
	    }
	}
}
