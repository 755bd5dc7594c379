/*
 * Stores profile-attribute change records through Active Objects and reads back one user's change
 * history as pages grouped by history revision. create writes a single row, storing blank values
 * as null and stamping the current time. getHistory first works out the viewer's roles. In one
 * read-only transaction it then counts and pages the revision ids that either the user-history
 * table or the profile-attribute-history table links to that user, newest first. For each id on
 * the page it loads both kinds of rows and merges them into one list per revision, leaving out
 * revisions with nothing the viewer may see.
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

	private Logger logger	= LoggerFactory.getLogger(UserProfileAttributeHistoryDaoImpl.class);

	private final ActiveObjects ao;
	private final TransactionalExecutorFactory executorFactory;
	private final UserDao<User> userDao;
	
    /**
     * Placeholders written into the outer WHERE text and swapped for the generated subquery SQL
     * once the outer statements have been rendered.
     */
    private static final String UH_SUBQUERY_TOKEN = "$USER_HISTORY_SUB_QUERY$";
    private static final String UPAH_SUBQUERY_TOKEN = "$UPAH_HISTORY_SUB_QUERY$";
    /**
     * JSON key that names the changed field in each user-history change entry;
     * populateUserHistoryData reads it without a null check.
     */
    private static final String FIELD = "field";

    @Inject
	public UserProfileAttributeHistoryDaoImpl(ActiveObjects ao, TransactionalExecutorFactory executorFactory, UserDao<User> userDao) {
		super();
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
		// Empty or whitespace-only values are stored as SQL NULL, so "  " is saved as null rather
		// than as spaces.
		String oldVal = StringUtils.isNotBlank(history.getOldValue())?history.getOldValue():null;
		String newVal = StringUtils.isNotBlank(history.getNewValue())?history.getNewValue():null;
		// The Timestamp holds epoch milliseconds, so the UTC calendar gives the same instant as
		// the system clock.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Timestamp current = new Timestamp(cal.getTimeInMillis());
	
		UserProfileAttributeHistoryEntity entity =  ao.create(UserProfileAttributeHistoryEntity.class,
				new DBParam[]{				
						new DBParam("profile_attribute_id".toUpperCase(), paId),
						new DBParam("HISTORY_REVISION_ID", histRevId),
						new DBParam("user_id".toUpperCase(), userId),
						new DBParam("CREATED_BY_ID", createdById),
						new DBParam("created".toUpperCase(), current),
						new DBParam("old_value".toUpperCase(), oldVal),
						new DBParam("new_value".toUpperCase(), newVal)
				}
				);
		
		
		UserProfileAttributeHistoryConverterConfig userProfileAttributeHistoryConverterConfig = 
								new UserProfileAttributeHistoryConverterConfig(new UserConverterConfig(), new UserConverterConfig(), new ProfileAttributeConverterConfig(), new HistoryRevisionConverterConfig());
		
		// The returned value object is converted from the newly created entity, not read back in a
		// second query.
		return UserProfileAttributeHistoryConverter.historyEntityToVo(entity,userProfileAttributeHistoryConverterConfig);
	}
	
    /**
     * userId is the person whose history is shown and loggedInUserId is the viewer. Page content
     * holds only revisions with visible entries, while the total counts every matching revision.
     */
    @Override
    public Page<UserHistoryVo> getHistory(Long companyId, Long userId, Long loggedInUserId, Pageable pageable) {
        //get permissions
        UserConverterConfig loggedInUserConfig = new UserConverterConfig();
        // A role config is set so that the loaded viewer carries the data isAdmin reads.
        loggedInUserConfig.setRoleConverterConfig(new RoleConverterConfig());
        Optional<User> userOpt = userDao.findById(companyId, loggedInUserId, loggedInUserConfig);
        // A viewer who cannot be found is treated as a non-admin.
        boolean isAdmin = userOpt.isPresent() && userOpt.get().isAdmin();

        boolean isSelf = userId.equals(loggedInUserId);

        // An admin is counted as both a manager and an indirect manager, and the || skips both DAO
        // lookups in that case.
        boolean isManager = isAdmin || userDao.checkIsManager(userId, loggedInUserId, companyId);
        boolean isIndirectManager = isAdmin || userDao.isIndirectManager(companyId, userId, loggedInUserId);

        //get HR ids
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        // The SAL executor runs this block read-only, without requiring a new transaction.
        Page<Long> revIdsPage = executor.execute(connection -> {
            long total = 0;
            List<Long> revIdList = new ArrayList<>();
            try {
                // Each subquery adds one userId in the order its token appears in the outer WHERE.
                // After the tokens are replaced, the two placeholders bind in that order.
                List<Object> params = new ArrayList<>();

                JdbcQuery uhSubquery = new JdbcQuery(connection, ao, "HISTORY_REVISION_ID", false);
                uhSubquery.where("USER_ID = ?", userId);
                params.add(userId);
                String uhSubquerySql = uhSubquery.getSql(UserHistoryEntity.class);

                JdbcQuery upahSubquery = new JdbcQuery(connection, ao, "HISTORY_REVISION_ID", false);
                upahSubquery.where("USER_ID = ?", userId);
                params.add(userId);
                String upahSubquerySql = upahSubquery.getSql(UserProfileAttributeHistoryEntity.class);

                JdbcQuery query = new JdbcQuery(connection, ao, "ID", false);
                query.where("ID IN (" + UH_SUBQUERY_TOKEN + ") OR ID IN (" + UPAH_SUBQUERY_TOKEN +")", params.toArray());

                // The count SQL is rendered before ordering, limit and offset are added, so it
                // counts every matching revision and not just one page.
                String countSql = query.getSql(HistoryRevisionEntity.class, true);

                // Newest revisions come first. For example, page number 2 with size 10 skips the
                // first 20 revisions and returns at most 10.
                query.order("created".toUpperCase() + " DESC")
                        .limit(pageable.getPageSize()).setOffset((int)pageable.getOffset());
                String sql = query.getSql(HistoryRevisionEntity.class);

                // The tokens can only be replaced after getSql has produced the outer text, and
                // both statements need the same substitution.
                countSql = countSql.replace(UH_SUBQUERY_TOKEN, uhSubquerySql).replace(UPAH_SUBQUERY_TOKEN, upahSubquerySql);
                sql = sql.replace(UH_SUBQUERY_TOKEN, uhSubquerySql).replace(UPAH_SUBQUERY_TOKEN, upahSubquerySql);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // An empty count result gives a total of 0, which also skips the page
                        // query below.
                        total = rsCount.next() ? rsCount.getLong(1) : 0;
                    }

                    //fetch the page only when there are matching revisions
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    revIdList.add(rs.getLong(1));
                                }
                            }
                        }
                    }
                }

            } catch (SQLException e) {
                // On an SQL error the page is still built from whatever was gathered before the
                // failure, at worst no ids and a total of 0.
                logger.error("SQLException in get history", e);
            }
            return new PageImpl<>(revIdList, pageable, total);
        });

        List<UserHistoryVo> result = new ArrayList<>();
        List<Long> revIds = revIdsPage.getContent();
        // When the page is empty, the per-revision lookups are skipped and the result list stays
        // empty.
        if (!CollectionUtils.isEmpty(revIds)) {
            //get history revisions for profile attribute
            getUserProfileAttrHistoryList(isAdmin, isSelf, isManager, isIndirectManager, result, revIds);
        }

        PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
        // The total comes from the count query, so the page can hold fewer items than its size
        // when some revisions have nothing visible.
        return new PageImpl<>(result, pageRequest, revIdsPage.getTotalElements());
    }

    /**
     * Runs two Active Objects queries for each revision id, in page order. It appends at most one
     * UserHistoryVo per revision to result, so the newest-first order is kept.
     */
    private void getUserProfileAttrHistoryList(boolean isAdmin, boolean isSelf, boolean isManager, boolean isIndirectManager, 
                                                                   List<UserHistoryVo> result, List<Long> revIds) {
        UserHistoryEntity[] userHistVals;
        UserProfileAttributeHistoryEntity[] userAttrHistVals;
        // One parser is reused for the user-history JSON of every revision.
        JsonParser jsonParser = new JsonParser();
        for (Long revId : revIds) {
            //get user history for profile attribute
            userHistVals = ao.find(UserHistoryEntity.class, Query.select().where("HISTORY_REVISION_ID = ?", revId));
            //get user profile attribute history
            userAttrHistVals = ao.find(UserProfileAttributeHistoryEntity.class, Query.select().where("HISTORY_REVISION_ID = ?", revId));

            List<UserProfileAttributeHistoryVo> upahistoryVos = new ArrayList<>();
            // User-history entries are added first and are not subject to the permission check
            // applied below.
            populateUserHistoryList(jsonParser, userHistVals, upahistoryVos);

            if (userAttrHistVals != null && userAttrHistVals.length > 0) {
                UserProfileAttributeHistoryConverterConfig upaConfig = new UserProfileAttributeHistoryConverterConfig();
                upaConfig.setProfileAttributeConverterConfig(new ProfileAttributeConverterConfig());
                upaConfig.setHistoryRevisionConverterConfig(new HistoryRevisionConverterConfig());
                for (UserProfileAttributeHistoryEntity upah : userAttrHistVals) {
                    UserProfileAttributeHistoryVo upahVo = UserProfileAttributeHistoryConverter.historyEntityToVo(upah, upaConfig);

                    // The attribute type is passed both to the user-picker formatting and to the
                    // permission checks.
                    int intValue = upah.getProfileAttribute().getType();
                    upahVo.setFieldName(upah.getProfileAttribute().getName());
                    upahVo.setDisplayDate(DateFormatter.formatCompleteDate(upah.getHistoryRevision().getCreated()));
                    CommonUtils.formatUserPickerHistory(upahVo, intValue);

                    // An admin sees every change. Otherwise a change is kept when either the
                    // editable-to check (flag FALSE) or the visible-to check (flag TRUE) passes
                    // for the viewer's roles.
                    if (isAdmin || CommonUtils.getEditViewPermission(upahVo.getProfileAttribute().getEditableToPermissions(),
                            Boolean.FALSE, intValue, isSelf, isManager, isIndirectManager) ||
                            CommonUtils.getEditViewPermission(upahVo.getProfileAttribute().getVisibleToPermissions(),
                                    Boolean.TRUE, intValue, isSelf, isManager, isIndirectManager)) {
                        upahistoryVos.add(upahVo);
                    }
                }
            }
            // A revision with no kept entries adds nothing, even though the count query included
            // it.
            if (!upahistoryVos.isEmpty()) {
                UserHistoryVo userHistoryVo = new UserHistoryVo();
                userHistoryVo.setRev_id(revId);
                userHistoryVo.setList(upahistoryVos);
                result.add(userHistoryVo);
            }
        }
    }

    /**
     * Each user-history row stores a JSON object whose "value" key lists the changes. Only an
     * array value is expanded. A row whose text does not parse to a JSON object fails at the cast.
     */
    private void populateUserHistoryList(JsonParser jsonParser, UserHistoryEntity[] userHistVals, List<UserProfileAttributeHistoryVo> upahistoryVos) {
        if (userHistVals != null && userHistVals.length > 0) {
            for (UserHistoryEntity uh: userHistVals) {
                JsonObject json = (JsonObject) jsonParser.parse(uh.getValue());
                JsonElement valueElement = json.get("value");
                if (valueElement.isJsonArray()) {
                    for(JsonElement ele : (JsonArray) valueElement) {
                        populateUserHistoryData(upahistoryVos, uh, ele);
                    }
                }
            }
        }
    }

    /**
     * Elements that are not JSON objects are skipped. A missing "old" key gives an empty old
     * value, while "field" and "new" are read without null checks.
     */
    private void populateUserHistoryData(List<UserProfileAttributeHistoryVo> upahistoryVos, UserHistoryEntity uh, JsonElement ele) {
        if (ele.isJsonObject()) {
            JsonObject obj = (JsonObject) ele;
            UserProfileAttributeHistoryVo uph = new UserProfileAttributeHistoryVo();
            uph.setOldValue(obj.get("old") != null ? UserProfileAttributeHistoryDao.getAttributeValueByFieldName(obj.get("old"), obj.get(FIELD).getAsString()) : "");
            uph.setNewValue(UserProfileAttributeHistoryDao.getAttributeValueByFieldName(obj.get("new"), obj.get(FIELD).getAsString()));
            uph.setCreated(uh.getHistoryRevision().getCreated());
            // The creator is taken from the revision, not from the user-history row.
            Long createdUserId = uh.getHistoryRevision().getCreatedBy();

            // The creator is looked up with a null company id, so the lookup does not filter by
            // the caller's company.
            Optional<User> createdUserOpt = userDao.findById(null, createdUserId, new UserConverterConfig());
            User createdUser = null;
            if(createdUserOpt.isPresent()) {
                createdUser = createdUserOpt.get();
            }

            // If the creator is not found, the creator gets empty strings, id 0 and a null status
            // instead of being null.
            UserVo createdU = new UserVo();
            createdU.setDisplayName(createdUser != null ? createdUser.getDisplayName() : "");
            createdU.setId(createdUser != null ? createdUser.getId() : 0);
            createdU.setKey(createdUser != null ? createdUser.getKey() : "");
            createdU.setAccountId(createdUser != null ? createdUser.getAccountId() : "");
            createdU.setStatus(createdUser != null ? createdUser.getStatus() : null);
            uph.setCreatedBy(createdU);
            // The display date uses the same revision timestamp as the created field.
            uph.setDisplayDate(DateFormatter.formatCompleteDate(uh.getHistoryRevision().getCreated()));
            uph.setFieldName(obj.get(FIELD).getAsString());
            upahistoryVos.add(uph);
        }
    }
}
