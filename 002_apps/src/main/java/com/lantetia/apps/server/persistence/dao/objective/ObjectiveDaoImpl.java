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

/**
 * Active Objects based DAO for objectives, their labels and their user and team sharing.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective>
{
	/**
	 * The Logger for this class.
	 */
	private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

	/**
	 * The ActiveObjects instance.
	 */
	private final ActiveObjects ao;

	/**
	 * The current AuthenticationContext.
	 */
	private final AuthenticationContext authContext;

	/**
	 * The TransactionalExecutorFactory.
	 */
	private final TransactionalExecutorFactory executorFactory;

	/**
	 * The UserDao instance to get Users.
	 */
	private final UserDao<User> userDao;

	/**
	 * The SettingDao instance to get Settings.
	 */
	private final SettingDao<Setting> settingDao;

	/**
	 * The CustomFieldManager instance.
	 */
	private final CustomFieldManager customFieldManager;


	/**
	 * Cache for storing Objectives related to an Issue.
	 */
	private final Cache<Long, List<Objective>> issueObjCache;

	/**
	 * Cache for storing linked Issue ids.
	 */
	private final Cache<String, Set<Long>> linkedIssuesCache;

	/**
	 * The key for linkedIssuesCache
	 */
	private static final String LINKED_ISSUES_KEY = "LINKED_ISSUES_KEY";

	/**
	 * The outer token and its _FILTER partner are separate strings. Replacing one leaves the other
	 * in the text.
	 */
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

	/**
	 * The token text spells LAVEL. Any query text meant to be matched by this constant must use
	 * exactly that string.
	 */
	private static final String LABEL_EXISTS_SUBQUERY_PLACEHOLDER = "$LAVEL_EXISTS_SUBQUERY$";

	/**
	 * This token also spells LAVEL and must be matched exactly as written.
	 */
	private static final String LABEL_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$LAVEL_EXISTS_SUBQUERY_FILTER$";

	private static final String TEAM_EXISTS_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_SUBQUERY$";


	private static final String USER_EXISTS_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_SUBQUERY$";

	/**
	 * Look up on Objectives have Linked Team
	 */
	private static final String TEAM_EXISTS_LINK_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_LINK_SUBQUERY$";


	/**
	 * Look up on Objectives have Linked User
	 */
	private static final String USER_EXISTS_LINK_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_LINK_SUBQUERY$";


	private static final String TEAM_EXISTS_COMMENT_SUBQUERY_PLACEHOLDER = "$TEAM_EXISTS_COMMENT_SUBQUERY$";


	private static final String USER_EXISTS_COMMENT_SUBQUERY_PLACEHOLDER = "$USER_EXISTS_COMMENT_SUBQUERY$";


	private static final String OBJECTIVE_SUBQUERY_PLACEHOLDER = "$OBJECTIVE_SUBQUERY$";

	private static final String REVISION_SUBQUERY_PLACEHOLDER = "$REVISION_SUBQUERY$";


	/**
	 * we need to query for todo page
	 * This block will be replaced with AO query
	 */
	private static final String TODO_SUBQUERY_PLACEHOLDER = "$TODO_SUBQUERY$";

	private static final String ORDER_BY_STATUS_PLACEHOLDER = "$ORDER_BY_STATUS_PLACEHOLDER$";

	/**
	 * confidence status sub query placeholder
	 */
	private static final String CONF_STATUS_SUBQUERY_PLACEHOLDER = "$CONF_STATUS_SUBQUERY_PLACEHOLDER$";

	private static final String CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER = "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$";

	/**
	 * confidence score sub query placeholder
	 */
	private static final String CONF_SCORE_SUBQUERY_PLACEHOLDER = "$CONF_SCORE_SUBQUERY_PLACEHOLDER$";

	private static final String CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER = "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$";

	/**
	 * progress sub query placeholder
	 */
	private static final String PROGRESS_SUBQUERY_PLACEHOLDER = "$PROGRESS_SUBQUERY_PLACEHOLDER$";

	private static final String PROGRESS_SUBQUERY_SUB_PLACEHOLDER = "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$";


	/**
	 * Start Date sub query placeholder
	 */
	private static final String START_DATE_SUBQUERY_PLACEHOLDER = "$START_DATE_SUBQUERY_PLACEHOLDER$";

	private static final String START_DATE_SUBQUERY_SUB_PLACEHOLDER = "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$";


	/**
	 * Due Date sub query placeholder
	 */
	private static final String DUE_DATE_SUBQUERY_PLACEHOLDER = "$DUE_DATE_SUBQUERY_PLACEHOLDER$";

	private static final String DUE_DATE_SUBQUERY_SUB_PLACEHOLDER = "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$";


	/**
	 * Punch In Date sub query placeholder
	 */
	private static final String PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER = "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";

	private static final String PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER = "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$";

	/**
	 * Created Date sub query placeholder
	 */
	private static final String CREATED_DATE_SUBQUERY_PLACEHOLDER = "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";

	private static final String CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER = "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$";

	/**
	 * Modified Date sub query placeholder
	 */
	private static final String MODIFIED_DATE_SUBQUERY_PLACEHOLDER = "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";

	private static final String MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER = "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$";


	/**
	 * KR creator sub query placeholder
	 */
	private static final String KR_CREATOR_SUBQUERY_PLACEHOLDER = "$KR_CREATOR_SUBQUERY$";

	private static final String KR_CREATOR_SUBQUERY_SUB_PLACEHOLDER = "$KR_CREATOR_SUBQUERY_FILTER$";

	/**
	 * KR modifier sub query placeholder
	 */
	private static final String KR_MODIFIER_SUBQUERY_PLACEHOLDER = "$KR_MODIFIER_SUBQUERY$";

	private static final String KR_MODIFIER_SUBQUERY_SUB_PLACEHOLDER = "$KR_MODIFIER_SUBQUERY_FILTER$";


	/**
	 * indicate where is placed
	 */
	private static final String PLACEHOLDER = "PLACEHOLDER";

	/**
	 * isSystemView
	 */
	private static final String IS_SYSTEM_VIEW = "isSystemView";

	/**
	 * isSubFilter
	 */
	private static final String IS_SUB_FILTER = "isSubFilter";

	/**
	 * isTodoPage
	 */
	private static final String IS_TODO_PAGE = "isTodoPage";


	/**
	 * isSortByStatus
	 */
	private static final String IS_SORT_BY_STATUS = "isSortByStatus";

	/**
	 * whereClause
	 */
	private static final String WHERE_CLAUSE = "whereClause";


	/**
	 * params
	 */
	private static final String PARAMS = "params";

	/**
	 * database type - oracle
	 */
	private static final String ORACLE = "oracle";

	/**
	 * attribute
	 */
	private static final String ATTRIBUTE = "attribute";

	/**
	 * selectVal
	 */
	private static final String SELECT_VAL = "selectVal";

	/**
	 * MAX
	 */
	private static final String MAX = "MAX(cu.";

	/**
	 * o.
	 */
	private static final String OBJ_ALIAS = " = o.";

	/**
	 * olinkm
	 */
	private static final String OBJ_LINK_ALIAS = "olinkm.";

	/**
	 * isProfileOkr
	 */
	private static final String IS_PROFILE_OKR = "isProfileOkr";

	/**
	 * created sub - query placeholder
	 */
	private static final String CREATED_SUBQUERY_PLACEHOLDER = "$CREATED_EXISTS_SUBQUERY$";

	/**
	 * CREATED_MAX_SUBQUERY_PLACEHOLDER
	 */
	private static final String CREATED_MAX_SUBQUERY_PLACEHOLDER = "CREATED_MAX_EXISTS_SUBQUERY";

	/**
	 * objective sub-query place holder
	 */
	private static final String OBJECTIVE_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_EXISTS_SUBQUERY$";

	private static final String COMMENT_SHARING_SUBQUERY_PLACEHOLDER = "$COMMENT_SHARING_EXISTS_SUBQUERY$";


	/**
	 * link exists sub query placeholder
	 */
	private static final String IS_LINK_EXISTS_SUBQUERY_PLACEHOLDER = "$IS_LINK_EXISTS_SUBQUERY$";

	private static final String IS_LINK_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$IS_LINK_EXISTS_SUBQUERY_FILTER$";


	/**
	 * link not exists sub query placeholder
	 */
	private static final String IS_NOT_LINK_EXISTS_SUBQUERY_PLACEHOLDER = "$IS_NOT_LINK_EXISTS_SUBQUERY$";

	private static final String IS_NOT_LINK_EXISTS_SUBQUERY_SUB_PLACEHOLDER = "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$";

	/**
	 * objective link not exists sub query placeholder
	 */
	private static final String OBJLINK_SUBQUERY_PLACE_HOLDER = "$OBJ_LINK_NOT_EXISTS_SUBQUERY$";

	/**
	 * key of the objective link sub query
	 */
	private static final String OBJLINK_SUBQUERY_SQL = "objLinkSubQuery";

	/**
	 * link table alias used.
	 */
	private static final String LINK = "link.";

	/**
	 * oe joining alias used
	 */
	private static final String OBJ_ENTITY_ALIAS = " = oe.";

	/**
	 * (NOT EXISTS ( ) query string block
	 */
	private static final String NOT_EXISTS_WITH_BRACKET = "(NOT EXISTS (";


	/**
	 * objective comment sub query placeholder
	 */
	private static final String OBJECTIVE_COMMENT_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_COMMENT_SUBQUERY$";


	/**
	 * objective link sub query placeholder
	 */
	private static final String OBJECTIVE_LINK_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_LINK_SUBQUERY$";


	private static final String ANY_OF = "anyOf";

	private static final String NONE_OF = "noneOf";

	private static final String ALL_OF = "allOf";

	private static final String EMPTY = "empty";

	private static final String ALL = "all";


	/**
	 * CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER
	 */
	private static final String CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER = "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER";


	/**
	 * CUS_FLD_OBJ_ID
	 */
	private static final String CUS_FLD_OBJ_ID = "ocf.OBJECTIVE_ID";


	/**
	 * objective cycle
	 */
	private static final String OBJECTIVE_CYCLE_SUBQUERY_PLACE_HOLDER = "$OBJECTIVE_CYCLE_SUBQUERY$";

	/**
	 * Create an ObjectiveDaoImpl.
	 */
	@Inject
	public ObjectiveDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext, @ComponentImport TransactionalExecutorFactory executorFactory,
		UserDao<User> userDao, SettingDao<Setting> settingDao, CacheManager cacheManager, @ComponentImport CustomFieldManager customFieldManager)
	{
		// Only ActiveObjects is checked for null here. The other dependencies are kept as given.
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
		this.userDao = userDao;
		this.settingDao = settingDao;
		this.customFieldManager = customFieldManager;

		// Issue ids map to their objectives. The loader fills a key on a miss. The cache is shared
		// across nodes by invalidation only, so every node drops its copy on change. Entries
		// expire 24 hours after being written, and at most 50000 issues are kept.
		this.issueObjCache = cacheManager.getCache(ObjectiveDaoImpl.class.getName() + ".issueObjCache", new IssueCustomFieldsObjCacheLoader(),
			new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterWrite(24, TimeUnit.HOURS).maxEntries(50000).build());

		// This cache holds a single set under LINKED_ISSUES_KEY, so the limit of 10 entries is
		// never reached in practice. The loader rebuilds the whole set after any removal.
		this.linkedIssuesCache = cacheManager.getCache(ObjectiveDaoImpl.class.getName() + ".linkedIssuesCache", new LinkedIssuesCacheLoader(),
			new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterWrite(24, TimeUnit.HOURS).maxEntries(10).build());
	}

	/**
	 * Invalidates given issueObjCache Keys
	 */
	@Override
	public void invalidateIssueObjCache(Set<Long> issueIds)
	{
		// A null or empty set does nothing, and then the linked issue cache is left in place too.
		if (issueIds != null && !issueIds.isEmpty())
		{
			for (Long issueId : issueIds)
			{
				issueObjCache.remove(issueId);
			}
			// The linked id set covers every issue, so a change to any one issue can make it
			// stale. It is therefore dropped whole, not per key.
			linkedIssuesCache.removeAll();
		}
	}


	/**
	 * Adds a new Objective.
	 */
	@Override
	public Objective add(Long companyId, ObjectiveVo objectiveVo, ObjectiveConverterConfig objectiveConverterConfig)
	{
		// Column names are upper-cased to match the Active Objects column names. Cycle, owner and
		// unit are stored as null when absent. team_id is stored only for a team-type objective
		// that has a team; any other type gets null even if a team was sent.
		ObjectiveEntity entity = ao.create(ObjectiveEntity.class, new DBParam("due_date".toUpperCase(), objectiveVo.getDueDate()),
			new DBParam("is_deleted".toUpperCase(), objectiveVo.getIsDeleted()), new DBParam("message".toUpperCase(), objectiveVo.getDescription()),
			new DBParam("progress_percentage".toUpperCase(), objectiveVo.getProgress()),
			new DBParam("punch_in_time".toUpperCase(), objectiveVo.getPunchInTime()),
			new DBParam("shared_with".toUpperCase(), objectiveVo.getVisibility()),
			new DBParam("start_date".toUpperCase(), objectiveVo.getStartDate()), new DBParam("status".toUpperCase(), objectiveVo.getStatus()),
			new DBParam("title".toUpperCase(), objectiveVo.getTitle()),
			new DBParam("objective_cycle_id".toUpperCase(), objectiveVo.getObjectiveCycle() != null ? objectiveVo.getObjectiveCycle().getId() : null),
			new DBParam("owner_id".toUpperCase(), objectiveVo.getOwner() != null ? objectiveVo.getOwner().getId() : null),
			new DBParam("objective_type".toUpperCase(), objectiveVo.getType()),
			new DBParam("team_id".toUpperCase(), ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objectiveVo.getType()) && objectiveVo.getTeam() != null ? objectiveVo
					.getTeam().getId() : null),
			new DBParam("conf_status".toUpperCase(), objectiveVo.getConfStatus()),
			new DBParam("conf_score".toUpperCase(), objectiveVo.getConfScore()),
			new DBParam("unit_id".toUpperCase(), objectiveVo.getUnit() != null ? objectiveVo.getUnit().getId() : null));

		// Audit fields are set on the entity before the single save below, so that one save
		// persists them together with okrConcat.
		AOUtils.setAuditInfoOnCreate(entity, authContext);

		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);

		// okrConcat needs the generated id, which exists only after ao.create. Id 42 with title
		// "Grow revenue" gives "OBJ-42 Grow revenue".
		StringBuilder okrConcat = new StringBuilder();
		okrConcat.append("OBJ-").append(objective.getId()).append(" ").append(objective.getTitle());
		entity.setOkrConcat(okrConcat.toString());
		entity.save();

		// Mapping rows reference the objective id, so they can only be written after the objective
		// row exists. History is written last, after labels and sharing are set on the returned
		// objective.
		createObjectiveRelatedEntries(objectiveVo, objective);
		createObjectiveHistory(objective, HistoryAction.INSERTED);

		return objective;
	}

	/**
	 * Create Objective labels, teams and users.
	 */
	private void createObjectiveRelatedEntries(ObjectiveVo objectiveVo, Objective objective)
	{
		// create labels
		createObjectiveLabel(objective, objectiveVo.getLabels());
		// create users and teams
		if (SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveVo.getVisibility()))
		{
			// Sharing rows are written only for SELECT_USERS visibility.
			createObjectiveUsers(objective, objectiveVo.getSharedUsers());
			createObjectiveTeams(objective, objectiveVo.getSharedTeams());
		}
		else if (SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility()))
		{
			// This clears only the returned object; no sharing rows are deleted here. For any
			// visibility other than SELECT_USERS or ALL_USERS, sharing is left as the converter
			// set it, while labels are still written above.
			objective.setSharedUsers(null);
			objective.setSharedTeams(null);
		}
	}

	/**
	 * Create objective and label mapping.
	 */
	private void createObjectiveLabel(Objective objective, Set<LabelVo> labels)
	{
		boolean exists;

		// With null or empty input, the objective gets null labels, not an empty set. If labels
		// are given but none has a positive id, it gets an empty set instead.
		Set<Label> objLabels = null;
		if (CollectionUtils.isNotEmpty(labels))
		{
			objLabels = new HashSet<>();
			for (LabelVo l : labels)
			{
				// Ids of zero or below are skipped, with no row and no entry in the result.
				if (l.getId() > 0)
				{
					StringBuilder qStr = new StringBuilder("label_id".toUpperCase()).append(" = ? ").append(" AND ")
							.append("objective_id".toUpperCase()).append(" = ? ");

					Query query = Query.select().where(qStr.toString(), l.getId(), objective.getId());
					// The count check keeps a (label, objective) pair from being inserted twice
					// when it is already stored.
					exists = ao.count(ObjectiveLabelEntity.class, query) > 0;

					if (!exists)
					{
						ao.create(ObjectiveLabelEntity.class, new DBParam("label_id".toUpperCase(), l.getId()),
							new DBParam("objective_id".toUpperCase(), objective.getId()));
					}

					// The label is read back even when the mapping already existed, so the
					// returned set always holds stored label data for every positive id.
					LabelEntity entity = ao.get(LabelEntity.class, l.getId());
					objLabels.add(LabelConverter.labelEntityToVo(entity, new LabelConverterConfig()));
				}
			}
		}
		objective.setLabels(objLabels);
	}

	/**
	 * Create objective and user mapping.
	 */
	private void createObjectiveUsers(Objective objective, Set<UserVo> users)
	{
		boolean exists;

		// With null or empty input, the objective gets null shared users. If every id is zero or
		// below, it gets an empty set.
		Set<User> sharedUsers = null;
		if (CollectionUtils.isNotEmpty(users))
		{
			sharedUsers = new HashSet<>();
			for (User u : users)
			{
				// Ids of zero or below are skipped, with no row and no entry in the result.
				if (u.getId() > 0)
				{
					StringBuilder qStr = new StringBuilder("user_id".toUpperCase()).append(" = ? ").append(" AND ")
							.append("objective_id".toUpperCase()).append(" = ? ");
					Query query = Query.select().where(qStr.toString(), u.getId(), objective.getId());
					// The count check keeps a (user, objective) pair from being stored twice.
					exists = ao.count(ObjectiveUserSharingEntity.class, query) > 0;

					if (!exists)
					{
						ao.create(ObjectiveUserSharingEntity.class, new DBParam("user_id".toUpperCase(), u.getId()),
							new DBParam("objective_id".toUpperCase(), objective.getId()));
					}

					UserEntity userEntity = ao.get(UserEntity.class, u.getId());

					// Only id, key and display name come from the stored user, and the key fills
					// both the third and fourth arguments. The other fields are null.
					sharedUsers.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
				}
			}
		}
		objective.setSharedUsers(sharedUsers);
	}

	/**
	 * Create objective and team mapping.
	 */
	private void createObjectiveTeams(Objective objective, Set<TeamVo> teams)
	{
		boolean exists;

		// With null or empty input, the objective gets null shared teams. If every id is zero or
		// below, it gets an empty set.
		Set<Team> sharedTeams = null;
		if (CollectionUtils.isNotEmpty(teams))
		{
			sharedTeams = new HashSet<>();
			for (Team t : teams)
			{
				// Ids of zero or below are skipped, with no row and no entry in the result.
				if (t.getId() > 0)
				{
					StringBuilder qStr = new StringBuilder("team_id".toUpperCase()).append(" = ? ").append(" AND ")
							.append("objective_id".toUpperCase()).append(" = ? ");

					Query query = Query.select().where(qStr.toString(), t.getId(), objective.getId());
					// The count check keeps a (team, objective) pair from being stored twice.
					exists = ao.count(ObjectiveTeamSharingEntity.class, query) > 0;

					if (!exists)
					{
						ao.create(ObjectiveTeamSharingEntity.class, new DBParam("team_id".toUpperCase(), t.getId()),
							new DBParam("objective_id".toUpperCase(), objective.getId()));
					}

					TeamEntity entity = ao.get(TeamEntity.class, t.getId());
					// Only the stored id and name are carried into the returned team.
					sharedTeams.add(new TeamVo(entity.getId(), entity.getName()));
				}
			}
		}
		objective.setSharedTeams(sharedTeams);
	}
}
