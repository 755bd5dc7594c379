package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Preconditions;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final TransactionalExecutorFactory executorFactory;
	private final UserDao<User> userDao;
	private final SettingDao<Setting> settingDao;
	private final CustomFieldManager customFieldManager;

	private final Cache<Long, List<Objective>> issueObjCache;
	private final Cache<String, Set<Long>> linkedIssuesCache;
	private static final String LINKED_ISSUES_KEY = "LINKED_ISSUES_KEY";
	private static final String OWNER_EXISTS_SUBQUERY_PLACEHOLDER = "$OWNER_EXISTS_SUBQUERY$";
	private static final String OWNER_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$OWNER_EXISTS_SUBQUERY_FILTER$";
	private static final String OWNER_TEAM_SUBQUERY_PLACEHOLDER = "$OWNER_TEAM_SUBQUERY$";
	private static final String OWNER_TEAM_SUBQUERY_SUB_PLACEHOLDER = "$OWNER_TEAM_SUBQUERY_FILTER$";
	private static final String KR_SUBQUERY_PLACEHOLDER = "$KR_SUBQUERY$";
	private static final String KR_SUBQUERY_SUB_PLACEHOLDER = "$KR_SUBQUERY_FILTER$";
	private static final String CREATOR_SUBQUERY_PLACEHOLDER = "$CREATOR_SUBQUERY$";
	private static final String CREATOR_SUBQUERY_SUB_PLACEHOLDER = "$CREATOR_SUBQUERY_FILTER$";
	private static final String MODIFIER_SUBQUERY_PLACEHOLDER = "$MODIFIER_SUBQUERY$";
	private static final String MODIFIER_SUBQUERY_SUB_PLACEHOLDER = "$MODIFIER_SUBQUERY_FILTER$";
	private static final String TEAM_LEVEL_EXISTS_SUBQUERY_PLACEHOLDER = "$TEAM_LEVEL_EXISTS_SUBQUERY$";
	private static final String TEAM_LEVEL_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$";
	private static final String LABEL_EXISTS_SUBQUERY_PLACEHOLDER = "$LAVEL_EXISTS_SUBQUERY$";
	private static final String LABEL_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$LAVEL_EXISTS_SUBQUERY_FILTER$";
	private static final String TEAM_EXISTS_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_SUBQUERY$";
	private static final String USER_EXISTS_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_SUBQUERY$";
	private static final String TEAM_EXISTS_LINK_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_LINK_SUBQUERY$";
	private static final String USER_EXISTS_LINK_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_LINK_SUBQUERY$";
	private static final String TEAM_EXISTS_COMMENT_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_COMMENT_SUBQUERY$";
	private static final String USER_EXISTS_COMMENT_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_COMMENT_SUBQUERY$";
	private static final String OBJECTIVE_SUBQUERY_PLACEHOLDER = "$OBJECTIVE_SUBQUERY$";
	private static final String REVISION_SUBQUERY_PLACEHOLDER = "$REVISION_SUBQUERY$";
	private static final String TODO_SUBQUERY_PLACEHOLDER = "$TODO_SUBQUERY$";
	private static final String ORDER_BY_STATUS_PLACEHOLDER = "$ORDER_BY_STATUS_PLACEHOLDER$";
	private static final String CONF_STATUS_SUBQUERY_PLACEHOLDER = "$CONF_STATUS_SUBQUERY_PLACEHOLDER$";
	private static final String CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER = "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String CONF_SCORE_SUBQUERY_PLACEHOLDER = "$CONF_SCORE_SUBQUERY_PLACEHOLDER$";
	private static final String CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER = "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String PROGRESS_SUBQUERY_PLACEHOLDER = "$PROGRESS_SUBQUERY_PLACEHOLDER$";
	private static final String PROGRESS_SUBQUERY_SUB_PLACEHOLDER = "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String START_DATE_SUBQUERY_PLACEHOLDER = "$START_DATE_SUBQUERY_PLACEHOLDER$";
	private static final String START_DATE_SUBQUERY_SUB_PLACEHOLDER = "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String DUE_DATE_SUBQUERY_PLACEHOLDER = "$DUE_DATE_SUBQUERY_PLACEHOLDER$";
	private static final String DUE_DATE_SUBQUERY_SUB_PLACEHOLDER = "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER = "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";
	private static final String PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER = "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String CREATED_DATE_SUBQUERY_PLACEHOLDER = "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";
	private static final String CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER = "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String MODIFIED_DATE_SUBQUERY_PLACEHOLDER = "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";
	private static final String MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER = "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$";
	private static final String KR_CREATOR_SUBQUERY_PLACEHOLDER = "$KR_CREATOR_SUBQUERY$";
	private static final String KR_CREATOR_SUBQUERY_SUB_PLACEHOLDER = "$KR_CREATOR_SUBQUERY_FILTER$";
	private static final String KR_MODIFIER_SUBQUERY_PLACEHOLDER = "$KR_MODIFIER_SUBQUERY$";
	private static final String KR_MODIFIER_SUBQUERY_SUB_PLACEHOLDER = "$KR_MODIFIER_SUBQUERY_FILTER$";
	private static final String PLACEHOLDER = "PLACEHOLDER";
	private static final String IS_SYSTEM_VIEW = "isSystemView";
	private static final String IS_SUB_FILTER = "isSubFilter";
	private static final String IS_TODO_PAGE = "isTodoPage";
	private static final String IS_SORT_BY_STATUS = "isSortByStatus";
	private static final String WHERE_CLAUSE = "whereClause";
	private static final String PARAMS = "params";
	private static final String ORACLE = "oracle";
	private static final String ATTRIBUTE = "attribute";
	private static final String SELECT_VAL = "selectVal";
	private static final String MAX = "MAX(cu.";
	private static final String OBJ_ALIAS = " = o.";
	private static final String OBJ_LINK_ALIAS = "olinkm.";
	private static final String IS_PROFILE_OKR = "isProfileOkr";
	private static final String CREATED_SUBQUERY_PLACEHOLDER = "$CREATED_EXISTS_SUBQUERY$";
	private static final String CREATED_MAX_SUBQUERY_PLACEHOLDER = "CREATED_MAX_EXISTS_SUBQUERY";
	private static final String OBJECTIVE_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_EXISTS_SUBQUERY$";
	private static final String COMMENT_SHARING_SUBQUERY_PLACEHOLDER = "$COMMENT_SHARING_EXISTS_SUBQUERY$";
	private static final String IS_LINK_EXISTS_SUBQUERY_PLACEHOLDER = "$IS_LINK_EXISTS_SUBQUERY$";
	private static final String IS_LINK_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$IS_LINK_EXISTS_SUBQUERY_FILTER$";
	private static final String IS_NOT_LINK_EXISTS_SUBQUERY_PLACEHOLDER = "$IS_NOT_LINK_EXISTS_SUBQUERY$";
	private static final String IS_NOT_LINK_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$";
	private static final String OBJLINK_SUBQUERY_PLACE_HOLDER = "$OBJ_LINK_NOT_EXISTS_SUBQUERY$";
	private static final String OBJLINK_SUBQUERY_SQL = "objLinkSubQuery";
	private static final String LINK = "link.";
	private static final String OBJ_ENTITY_ALIAS = " = oe.";
	private static final String NOT_EXISTS_WITH_BRACKET = "(NOT EXISTS (";
	private static final String OBJECTIVE_COMMENT_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_COMMENT_SUBQUERY$";
	private static final String OBJECTIVE_LINK_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_LINK_SUBQUERY$";
	private static final String ANY_OF = "anyOf";
	private static final String NONE_OF = "noneOf";
	private static final String ALL_OF = "allOf";
	private static final String EMPTY = "empty";
	private static final String ALL = "all";
	private static final String CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER = "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER";
	private static final String CUS_FLD_OBJ_ID = "ocf.OBJECTIVE_ID";
	private static final String OBJECTIVE_CYCLE_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_CYCLE_SUBQUERY$";

	@Inject
	public ObjectiveDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
			@ComponentImport TransactionalExecutorFactory executorFactory, UserDao<User> userDao,
			SettingDao<Setting> settingDao, CacheManager cacheManager,
			@ComponentImport CustomFieldManager customFieldManager) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
		this.userDao = userDao;
		this.settingDao = settingDao;
		this.customFieldManager = customFieldManager;
		// Cache entries are replicated across nodes by invalidation only, so every write path must
		// call invalidateIssueObjCache or other nodes keep stale lists for up to 24 hours.
		this.issueObjCache = cacheManager.getCache(ObjectiveDaoImpl.class.getName() + ".issueObjCache",
				new IssueCustomFieldsObjCacheLoader(),
				new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterWrite(24, TimeUnit.HOURS)
						.maxEntries(50000).build());
		// At most 10 entries is enough because this cache is used under the single
		// LINKED_ISSUES_KEY.
		this.linkedIssuesCache = cacheManager.getCache(ObjectiveDaoImpl.class.getName() + ".linkedIssuesCache",
				new LinkedIssuesCacheLoader(),
				new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterWrite(24, TimeUnit.HOURS)
						.maxEntries(10).build());
	}

	/**
	 * Drops the cached objectives for each given issue. It then clears the whole linked-issues
	 * cache, because that cache holds one set for all issues and cannot be trimmed per issue. Null
	 * or empty input does nothing and keeps both caches.
	 */
	public void invalidateIssueObjCache(Set<Long> issueIds) {
		if (issueIds != null && !issueIds.isEmpty()) {
			for (Long issueId : issueIds) {
				issueObjCache.remove(issueId);
			}
			linkedIssuesCache.removeAll();
		}
	}

	@Override
	public Objective add(Long companyId, ObjectiveVo objectiveVo, ObjectiveConverterConfig objectiveConverterConfig) {

		// Builds the row in one insert. Column names are upper-cased to match the upper-case
		// column names used by every other query in this class. TEAM_ID is stored only for
		// OBJECTIVE_TEAM objectives; for any other type a supplied team is dropped and the column
		// is null. A null owner, cycle or unit also writes null.
		ObjectiveEntity entity = ao.create(ObjectiveEntity.class,
				new DBParam("due_date".toUpperCase(), objectiveVo.getDueDate()),
				new DBParam("is_deleted".toUpperCase(), objectiveVo.getIsDeleted()),
				new DBParam("message".toUpperCase(), objectiveVo.getDescription()),
				new DBParam("progress_percentage".toUpperCase(), objectiveVo.getProgress()),
				new DBParam("punch_in_time".toUpperCase(), objectiveVo.getPunchInTime()),
				new DBParam("shared_with".toUpperCase(), objectiveVo.getVisibility()),
				new DBParam("start_date".toUpperCase(), objectiveVo.getStartDate()),
				new DBParam("status".toUpperCase(), objectiveVo.getStatus()),
				new DBParam("title".toUpperCase(), objectiveVo.getTitle()),
				new DBParam("objective_cycle_id".toUpperCase(),
						objectiveVo.getObjectiveCycle() != null ? objectiveVo.getObjectiveCycle().getId() : null),
				new DBParam("owner_id".toUpperCase(),
						objectiveVo.getOwner() != null ? objectiveVo.getOwner().getId() : null),
				new DBParam("objective_type".toUpperCase(), objectiveVo.getType()),
				new DBParam("team_id".toUpperCase(),
						ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objectiveVo.getType())
								&& objectiveVo.getTeam() != null ? objectiveVo.getTeam().getId() : null),
				new DBParam("conf_status".toUpperCase(), objectiveVo.getConfStatus()),
				new DBParam("conf_score".toUpperCase(), objectiveVo.getConfScore()),
				new DBParam("unit_id".toUpperCase(),
						objectiveVo.getUnit() != null ? objectiveVo.getUnit().getId() : null));

		// Audit fields are set before the converter runs, so the returned Objective is built from
		// the entity with its audit info already applied.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);

		// OKR_CONCAT can only be filled after the insert, because it embeds the generated id. For
		// example, id 42 with title "Grow revenue" gives "OBJ-42 Grow revenue". This costs a
		// second write to the same row through save().
		StringBuilder okrConcat = new StringBuilder();
		okrConcat.append("OBJ-").append(objective.getId()).append(" ").append(objective.getTitle());
		entity.setOkrConcat(okrConcat.toString());
		entity.save();

		// Related rows need the objective id, so they are written only after the main row exists.
		// They are filled in on the returned object, not re-read from the entity.
		createObjectiveRelatedEntries(objectiveVo, objective);

		// History is recorded last, so it sees the labels and sharing already set on the
		// objective.
		createObjectiveHistory(objective, HistoryAction.INSERTED);

		return objective;
	}

	/**
	 * Sharing rows are written only for the SELECT_USERS visibility. ALL_USERS clears both sharing
	 * sets on the returned object. Any other visibility leaves them as the converter set them.
	 */
	private void createObjectiveRelatedEntries(ObjectiveVo objectiveVo, Objective objective) {
		// Labels
		createObjectiveLabel(objective, objectiveVo.getLabels());

		// Shared users and teams
		if (SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveVo.getVisibility())) {
			createObjectiveUsers(objective, objectiveVo.getSharedUsers());
			createObjectiveTeams(objective, objectiveVo.getSharedTeams());
		} else if (SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
			objective.setSharedUsers(null);
			objective.setSharedTeams(null);
		}
	}

	/**
	 * Links the given labels to the objective and sets the resolved labels on it. A null or empty
	 * input sets labels to null, not to an empty set. Entries whose id is not positive are
	 * skipped.
	 */
	private void createObjectiveLabel(Objective objective, Set<LabelVo> labels) {
		Set<Label> objLabels = null;
		if (CollectionUtils.isNotEmpty(labels)) {

			objLabels = new HashSet<>();
			for (LabelVo l : labels) {
				if (l.getId() > 0) {
					StringBuilder qStr = new StringBuilder("label_id".toUpperCase());
					qStr.append(" = ? ");
					qStr.append(" AND ");
					qStr.append("objective_id".toUpperCase());
					qStr.append(" = ? ");
					Query query = Query.select().where(qStr.toString(), l.getId(), objective.getId());

					// A check-then-insert keeps a repeated label id from creating a second link
					// row. This is a separate count and insert, not one atomic statement.
					boolean exists = ao.count(ObjectiveLabelEntity.class, query) > 0;

					if (!exists) {
						ao.create(ObjectiveLabelEntity.class,
								new DBParam("label_id".toUpperCase(), l.getId()),
								new DBParam("objective_id".toUpperCase(), objective.getId()));
					}
					// The label is loaded even when the link already existed, so the returned set
					// always holds every valid requested label.
					LabelEntity entity = ao.get(LabelEntity.class, l.getId());
					objLabels.add(LabelConverter.labelEntityToVo(entity, new LabelConverterConfig()));
				}
			}
		}
		objective.setLabels(objLabels);
	}

	/**
	 * Links each shared user to the objective and sets the resolved users on it. A null or empty
	 * input sets sharedUsers to null. Ids that are not positive are skipped.
	 */
	private void createObjectiveUsers(Objective objective, Set<UserVo> users) {
		Set<User> sharedUsers = null;
		if (CollectionUtils.isNotEmpty(users)) {

			sharedUsers = new HashSet<>();
			for (User u : users) {
				if (u.getId() > 0) {
					StringBuilder qStr = new StringBuilder("user_id".toUpperCase());
					qStr.append(" = ? ");
					qStr.append(" AND ");
					qStr.append("objective_id".toUpperCase());
					qStr.append(" = ? ");
					Query query = Query.select().where(qStr.toString(), u.getId(), objective.getId());

					// A check-then-insert keeps one sharing row per user and objective when the
					// same id is given twice.
					boolean exists = ao.count(ObjectiveUserSharingEntity.class, query) > 0;
					if (!exists) {
						ao.create(ObjectiveUserSharingEntity.class,
								new DBParam("user_id".toUpperCase(), u.getId()),
								new DBParam("objective_id".toUpperCase(), objective.getId()));
					}
					UserEntity userEntity = ao.get(UserEntity.class, u.getId());
					// The user key fills both the key and the name fields of the returned UserVo.
					// Only the id, key and display name come from the entity.
					sharedUsers.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null,
							userEntity.getDisplayName()));
				}
			}
		}
		objective.setSharedUsers(sharedUsers);
	}

	/**
	 * Links each shared team to the objective and sets the resolved teams on it. A null or empty
	 * input sets sharedTeams to null. Ids that are not positive are skipped.
	 */
	private void createObjectiveTeams(Objective objective, Set<TeamVo> teams) {
		Set<Team> sharedTeams = null;
		if (CollectionUtils.isNotEmpty(teams)) {

			sharedTeams = new HashSet<>();
			for (Team t : teams) {
				if (t.getId() > 0) {
					StringBuilder qStr = new StringBuilder("team_id".toUpperCase());
					qStr.append(" = ? ");
					qStr.append(" AND ");
					qStr.append("objective_id".toUpperCase());
					qStr.append(" = ? ");
					Query query = Query.select().where(qStr.toString(), t.getId(), objective.getId());

					// A check-then-insert keeps one sharing row per team and objective.
					boolean exists = ao.count(ObjectiveTeamSharingEntity.class, query) > 0;
					if (!exists) {
						ao.create(ObjectiveTeamSharingEntity.class,
								new DBParam("team_id".toUpperCase(), t.getId()),
								new DBParam("objective_id".toUpperCase(), objective.getId()));
					}
					TeamEntity entity = ao.get(TeamEntity.class, t.getId());
					sharedTeams.add(new TeamVo(entity.getId(), entity.getName()));
				}
			}
		}
		objective.setSharedTeams(sharedTeams);
	}

}
