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
import com.atlassian.cache.CacheLoader;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjAlignmentFilterEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveHierarchySearchByEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.server.converter.ConfidenceStatusConverter;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.converter.ObjectiveGradeConverter;
import com.lantetia.apps.server.converter.ObjectiveLinkConverter;
import com.lantetia.apps.server.converter.ObjectiveRelationConverter;
import com.lantetia.apps.server.converter.TeamConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.jira.customfields.OkrAttributeCFType;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.GradeBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveCommentBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveLinkBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.TeamBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.server.persistence.entity.objective.OkrCustomFieldEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.DateConditionVo;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.CustomFieldHistoryVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.HierarchyViewNode;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.OKRCustomFieldFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import net.java.ao.RawEntity;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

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

	/**
	 * Appends " AND "-prefixed conditions to whereClause and their values to params in the same
	 * order as the ? markers. $...$ markers are swapped later for subquery SQL kept on the
	 * filters, so any reordering here shifts every later bind value.
	 */
	private void generateQuery(User loggedInUser, List<Object> params, StringBuilder whereClause,
			Connection connection, JdbcQuery objectiveQuery, Map<String, Boolean> argMap, ObjectiveViewVo view) {
		// A sub filter reads getSubFilters instead of getFilters, and several builders branch on
		// this flag.
		boolean isSubFilter = argMap.getOrDefault("isSubFilter",false);
		ObjectiveFilterVo filters;
		if (!isSubFilter) {
			filters = view.getFilters();
		} else {
			filters = view.getSubFilters();
		}
		
		// Title text also matches okr_concat, and the outer parentheses keep the OR inside this
		// AND. "Sales" binds "%sales%" twice, once for each LIKE.
		if (StringUtils.isNotEmpty(filters.getTitle())) {
			whereClause.append(" AND ").append("(").append("LOWER(").append("o.")
					.append(objectiveQuery.processId("title".toUpperCase())).append(") LIKE ? ");
			params.add("%" + filters.getTitle().toLowerCase() + 
					"%");
			//include okr code while searching
			whereClause.append(" OR ").append("LOWER(").append("o.")
					.append(objectiveQuery.processId("okr_concat".toUpperCase())).append(") LIKE ?").append(") ");
			params.add("%" + filters.getTitle().toLowerCase() + 
					"%");
		}
		buildCycleFilter(filters, whereClause, params);
		buildObjLevelFilter(filters, whereClause, params, argMap.getOrDefault("isSystemView",false), argMap, loggedInUser, connection);
		buildOwnerFilter(filters, connection, loggedInUser, isSubFilter, whereClause, params);
		// Archived rows are excluded only when no status is chosen. An explicit status list takes
		// precedence over excludeArchived.
		if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
			// One ? per status, so three statuses give "?, ?, ?".
			String statusCommaList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
			whereClause.append(" AND ").append("o.").append("status".toUpperCase())
					.append(" IN ").append("( ").append(statusCommaList).append(" ) ");
			params.addAll(filters.getStatuses());
		} else if (view.isExcludeArchived()) {
			whereClause.append(" AND ").append("o.").append("is_archived".toUpperCase())
					.append(" = ? ");
			params.add(Boolean.FALSE);
		}
		buildConfStatusFilter(filters, isSubFilter, connection, whereClause, params);
		buildLabelFilter(filters, isSubFilter, connection, whereClause, params);
		buildDateFilters(loggedInUser, whereClause, filters, params, connection, argMap.getOrDefault("isSubFilter",false) , view.getIsProfileOkr());
		buildFallsBetweenDateClause(whereClause, filters, params, objectiveQuery);
		buildProgressFilter(whereClause, filters, params,isSubFilter, connection);
		buildConfScoreFilter(whereClause, filters, params,isSubFilter, connection);
		buildCreatorFilter(whereClause, filters, params, isSubFilter, connection, loggedInUser);
		buildModifierFilter(whereClause, filters, params,isSubFilter, connection, loggedInUser);
		// custom field filter
		buildCustomeFieldFilter(loggedInUser, filters, isSubFilter, connection, whereClause, params);
		if (Boolean.TRUE.equals(argMap.getOrDefault("isTodoPage", false)))  {
			List<Object> todoParams =  new ArrayList<>();
			String todoSubQuery = buildTodoSubQuery(connection, loggedInUser, todoParams);
			if (StringUtils.isNotBlank(todoSubQuery)) {
				whereClause.append(" AND ");
				whereClause.append("o").append(".").append("id".toUpperCase()).append(" NOT IN ").append("(");
				whereClause.append("$TODO_SUBQUERY$");
				whereClause.append(") ");
				filters.setTodoSubQuery(todoSubQuery);
				params.addAll(todoParams);
			}
		}
		// The unit filter runs only when the multiple-units setting is passed as true.
		if (Boolean.TRUE.equals(argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false)))  {
			buildUnitFilter(whereClause, params, filters);
		}
		buildObjAlignmentFilter(filters, isSubFilter, connection, whereClause, params);
	}

	/*
	 * Prepare falls between date filter clause
     */
	private void buildFallsBetweenDateClause(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params,
			JdbcQuery objectiveQuery) {
		// Matches objectives whose start-to-due range contains the date. SQL BETWEEN includes both
		// ends.
		if (filters.getFallsBetweenDate() != null) {
			whereClause.append(" AND ");
			whereClause.append("(").append("?");
			params.add(DateFormatter.getFromDate(filters.getFallsBetweenDate()));
			whereClause.append(" BETWEEN ");
			whereClause.append("o.")
					.append(objectiveQuery.processId("start_date".toUpperCase()));
			whereClause.append(" AND ");
			whereClause.append("o.")
					.append(objectiveQuery.processId("due_date".toUpperCase()));
			whereClause.append(")");

		}
	}

	/*
	 * 	Filter query for custom field
	 */
	private void buildCustomeFieldFilter(User loggedInUser, ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
										 StringBuilder clause, List<Object> params) {
		// Custom field filters apply only to the main filter, never to the sub filter. A field
		// with no entry in getCustomFieldFilters is skipped.
		if (!isSubFilter && filters.getCustomFields() != null && !filters.getCustomFields().isEmpty())  {
			for(CustomField customField : filters.getCustomFields()) {
				OKRCustomFieldFilterVo oKRCustomFieldFilterVo = filters.getCustomFieldFilters().get(customField.getId());
				if (oKRCustomFieldFilterVo != null) {
					buildCustomeFieldQuery(loggedInUser, filters, connection, clause, params, oKRCustomFieldFilterVo, customField);
				}
			}
		}
	}

	private void buildCustomeFieldQuery(User loggedInUser, ObjectiveFilterVo filters, Connection connection,
			StringBuilder clause, List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo,
			CustomField customField) {
		
		// Select lists are first narrowed to options that still exist. User pickers pass their
		// values through unchecked, and text fields are keyed on getText rather than on a
		// condition.
		if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition()))  {
			buildSingleMultiSelectFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getCondition(), 
					getNonDeletedOptions(customField, oKRCustomFieldFilterVo.getValue()), customField.getId());
		} else if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == customField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == customField.getType())
				&& StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildSingleMultiSelectFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getCondition(), oKRCustomFieldFilterVo.getValue(), customField.getId());
		} else if ((CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == customField.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == customField.getType())
				&& StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getText())) {
			buildSingleMultiLineTextFilter(filters, connection, clause, params, oKRCustomFieldFilterVo.getText(), customField.getId());
		} else if (CustomFieldTypeEnum.DATE_PICKER.value() == customField.getType() && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildCustomFieldDateFilter(loggedInUser, filters, connection, clause, params, oKRCustomFieldFilterVo, customField.getId());
		} else if (CustomFieldTypeEnum.NUMBER.value() == customField.getType() && StringUtils.isNotEmpty(oKRCustomFieldFilterVo.getCondition())) {
			buildCustomFieldNumberFilter(filters, connection, clause, params, oKRCustomFieldFilterVo, customField.getId());
		}
	}

	/**
	 * Keeps only the ids that are still among the field's options, in request order and with
	 * duplicates kept. A null or empty input gives an empty list.
	 */
	private List<Long> getNonDeletedOptions(CustomField customField, List<Long> values) {
		List<Long> optionIds = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(values)) {
			for (Long optionId : values) {
				Optional<? extends CustomFieldOption> option = customField.getOptions().stream().filter(o -> o.getId().equals(optionId)).findFirst();
				if (option.isPresent()) {
					optionIds.add(optionId);
				}
			}
		}
		return optionIds;
	}

	private void buildSingleMultiSelectFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, String condition, List<Long> values, Long customFieldId) {
		try {
			// Blank or "all" adds no condition.
			if (StringUtils.isBlank(condition) || "all".equals(condition)) return;
			// If every chosen option was deleted, getNonDeletedOptions returns an empty list. The
			// filter then adds no condition at all instead of matching nothing.
			if (("noneOf".equals(condition) || "anyOf".equals(condition) || "allOf".equals(condition)) && CollectionUtils.isEmpty(values)) return;
			// The subquery is correlated: ocf.OBJECTIVE_ID must equal the outer o.ID.
			JdbcQuery subQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
			StringBuilder queryClause = new StringBuilder();
			queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(subQuery.processId("ID"));
			subQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
			queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
			// For allOf and noneOf there is one correlated EXISTS per option, joined with AND, and
			// noneOf negates each one. Values [4, 7] give EXISTS(..=4) AND EXISTS(..=7), with
			// params id, 4, id, 7.
			if ("allOf".equals(condition) || "noneOf".equals(condition)) {
				clause.append(" AND ");
				clause.append("(");
				queryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" = ?");
				StringBuilder existsClause = new StringBuilder();
				singleMultiSelectAllOfClause(values, queryClause, params, existsClause, subQuery, condition, customFieldId);
				// The marker embeds the field id twice, so id 12 gives
				// "$12_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_12$". The SQL stored under that id on
				// the filters replaces it later, and the params added here must match that SQL's ?
				// markers at this spot.
				clause.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				filters.addCustomFieldSubQueries(customFieldId,existsClause.toString());
			} else {
				// anyOf binds the field id and then one ? per option, so three options give "IN (
				// ?, ?, ?)". Any other condition binds only the field id, so its subquery matches
				// any stored value of the field.
				List<Object> customFieldParams = new ArrayList<>();
				customFieldParams.add(customFieldId);
				if ("anyOf".equals(condition)) {
					queryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" IN ( ")
							.append(String.join(", ", Iterables.transform(values, Functions.constant("?")))).append(")");
					customFieldParams.addAll(values);

				}
				subQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = subQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				buildEmptyClause(condition, clause);
				clause.append(" EXISTS (")
						.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiSelectFilter", e);
		}
	}

	private void singleMultiSelectAllOfClause(List<Long> values, StringBuilder queryClause, List<Object> params,
			StringBuilder existsClause, JdbcQuery subQuery, String condition, Long customFieldId) {
		try {
			// index puts " AND " between the EXISTS terms but not after the last one.
			int index = 1;
			for(Long label : values) {
				List<Object> customFieldParams = new ArrayList<>();
				customFieldParams.add(customFieldId);
				customFieldParams.add(label);
				// The same clause text is reused for each option; only the bound option value
				// changes.
				subQuery.where(queryClause.toString(), customFieldParams.toArray());
				params.addAll(customFieldParams);
					if ("noneOf".equals(condition)) {
						existsClause.append(" NOT ");
					}
					existsClause.append(" EXISTS (").append(subQuery.getSql(OkrCustomFieldEntity.class)).append(")");
					if (index < values.size()) {
						existsClause.append(" AND ");
						index++;
					}
			}
		} catch (Exception e) {
			logger.error("Exception in singleMultiSelectAllOfClause", e);
		}
	}

	/**
	 * Case-insensitive substring match on string_value, so "Q1" binds "%q1%".
	 */
	private void buildSingleMultiLineTextFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause, List<Object> params,
			String text, Long customFieldId) {
		try {
			JdbcQuery textSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
			StringBuilder queryClause = new StringBuilder();
			queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(textSubQuery.processId("ID"));
			textSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
			queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
			List<Object> customFieldParams = new ArrayList<>();
			customFieldParams.add(customFieldId);

			queryClause.append(" AND ");
			// string_value is quoted through DaoHelper for the active database.
			String stringValueColumn = DaoHelper.quote("string_value".toUpperCase(), ao);
			queryClause.append(" (").append("LOWER(").append("ocf.").append(stringValueColumn)
					.append(") LIKE ? )");
			customFieldParams.add("%" + text.toLowerCase() + "%");
			textSubQuery.where(queryClause.toString(), customFieldParams.toArray());
			String labelsQuerySql = textSubQuery.getSql(OkrCustomFieldEntity.class);
			clause.append(" AND ");
			clause.append(" EXISTS (")
				.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
			params.addAll(customFieldParams);
			filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
		} catch (Exception e) {
			logger.error("Exception in buildSingleMultiLineTextFilter", e);
		}
	}

	private void buildCustomFieldDateFilter(User loggedInUser, ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo, Long customFieldId) {
		try {
			List<Object> customFieldParams = new ArrayList<>();
			DateConditionVo data = new DateConditionVo(oKRCustomFieldFilterVo.getCondition(), 
					"datetime_value".toUpperCase(), oKRCustomFieldFilterVo.getDateFrom(), oKRCustomFieldFilterVo.getDateTo());
			// buildDateClause puts its own values in customFieldParams first, and the field id is
			// added after them. This matches the SQL, where "custom_field_id = ?" follows the date
			// clause.
			StringBuilder dateClause = CommonServerUtil.buildDateClause(loggedInUser, data, customFieldParams, "ocf");
			if (dateClause.length() > 0) {
				JdbcQuery dateSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
				StringBuilder queryClause = new StringBuilder();
				queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(dateSubQuery.processId("ID"));
				dateSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
				queryClause.append(" AND ").append(dateClause);
				queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
				customFieldParams.add(customFieldId);
				dateSubQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = dateSubQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				clause.append(" EXISTS (")
					.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}

	/**
	 * Same shape as the date filter: the min/max values from buildProgressClause come first, then
	 * the field id. An empty number clause adds nothing.
	 */
	private void buildCustomFieldNumberFilter(ObjectiveFilterVo filters, Connection connection, StringBuilder clause,
			List<Object> params, OKRCustomFieldFilterVo oKRCustomFieldFilterVo, Long customFieldId) {
		try {
			List<Object> customFieldParams = new ArrayList<>();
			StringBuilder numberClause = new StringBuilder();
			CommonServerUtil.buildProgressClause(numberClause, customFieldParams, "ocf", "double_value".toUpperCase(), 
					oKRCustomFieldFilterVo.getCondition(), oKRCustomFieldFilterVo.getMinValue(), oKRCustomFieldFilterVo.getMaxValue());
			if (numberClause.length() > 0) {
				JdbcQuery numberSubQuery = new JdbcQuery(connection, ao ,"ocf.OBJECTIVE_ID", false);
				StringBuilder queryClause = new StringBuilder();
				queryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = ").append("o.").append(numberSubQuery.processId("ID"));
				numberSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
				queryClause.append(" AND ").append(numberClause);
				queryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
				customFieldParams.add(customFieldId);
				numberSubQuery.where(queryClause.toString(), customFieldParams.toArray());
				String labelsQuerySql = numberSubQuery.getSql(OkrCustomFieldEntity.class);
				clause.append(" AND ");
				clause.append(" EXISTS (")
					.append("$" + customFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customFieldId + "$").append(") ");
				params.addAll(customFieldParams);
				filters.addCustomFieldSubQueries(customFieldId, labelsQuerySql);
			}
		} catch (Exception e) {
			logger.error("Exception in buildCustomFieldDateFilter", e);
		}
	}

	/*
	 * Prepare where clause for creator filter
	 */
	private void buildCreatorFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params,
			boolean isSubFilter, Connection connection, User loggedInUser) {
		List<Object> creatorParams = new ArrayList<>();
		String creatorSubQuery = buildUserSubQuery(connection, loggedInUser, filters.getCreatedByCondition(), filters.getCreatedBy(), true, creatorParams);
		if (StringUtils.isNotBlank(creatorSubQuery)) {
			whereClause.append(" AND ");
			whereClause.append("(").append("o").append(".").append("created_by".toUpperCase()).append(" IN ").append("(");
			// Main and sub filters use different placeholders so both subqueries can be
			// substituted in one statement.
			String placeHolder = isSubFilter ? "$CREATOR_SUBQUERY_FILTER$" : "$CREATOR_SUBQUERY$";
			whereClause.append(placeHolder).append(")");
			filters.setCreatorSubQuery(creatorSubQuery);
			params.addAll(creatorParams);
			
			//KR filter
			String krAlias = isSubFilter ? "crOkr1" : "crOkr";
			List<Object> subParams = new ArrayList<>();
			// The creator placeholder is passed into the KR subquery, so the creator params are
			// bound a second time after the KR subquery's own params.
			String krSubQ = getKrAuditorSubQuery(connection, krAlias, "created_by".toUpperCase(), params, placeHolder, subParams);
			if (StringUtils.isNotBlank(krSubQ)) {
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$KR_CREATOR_SUBQUERY_FILTER$" : "$KR_CREATOR_SUBQUERY$").append(")");
				subParams.addAll(creatorParams);
				params.addAll(subParams);
				filters.setKrCreatorSubQuery(krSubQ);
			}
			// This closing parenthesis keeps "IN ... OR EXISTS ..." inside one group, so the OR
			// cannot escape the surrounding AND chain.
			whereClause.append(")").append(" ");
		}
	}

	/*
	 * Builds WHERE fragments for objective queries. Subquery SQL is not inlined here. The fragment
	 * carries a $...$ token and the subquery SQL is stored on the filter. Each builder therefore adds
	 * to params in the order its ? marks will appear once every token is replaced by its SQL.
	 */

    /**
     * Matches objectives modified by the selected users, or objectives that have a key result
     * modified by them. Sub filters use their own tokens and alias so both filters can sit in one
     * statement without clashing. Nothing is added when the user subquery is blank.
     */
    private void buildModifierFilter(
            StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter,
            Connection connection, User loggedInUser
    ) {
        List<Object> modifierParams = new ArrayList<>();
        String modifierSubQuery = buildUserSubQuery(connection, loggedInUser, filters.getUpdatedByCondition(), filters.getUpdatedBy(), true, modifierParams);

        if(StringUtils.isNotBlank(modifierSubQuery)) {
            whereClause.append(" AND ");
            whereClause.append("(").append("o.").append("modified_by".toUpperCase()).append(" IN ").append("(");
            String placeHolder = isSubFilter ? "$MODIFIER_SUBQUERY_FILTER$" : "$MODIFIER_SUBQUERY$";
            whereClause.append(placeHolder).append(")");

            filters.setModifierSubQuery(modifierSubQuery);
            // The modifier params go here because the modifier token sits inside o.MODIFIED_BY IN
            // (...), before the key result EXISTS clause.
            params.addAll(modifierParams);

            String krAlias = isSubFilter ? "mrOkr1" : "mrOkr";
            List<Object> subParams = new ArrayList<>();
            // This call fills subParams. The modifier params are appended to subParams only
            // afterwards, because the modifier token ends the key result subquery's WHERE.
            String krSubQ = getKrAuditorSubQuery(connection, krAlias, "modified_by".toUpperCase(), params, placeHolder, subParams);

            // If the key result subquery failed, only the direct o.MODIFIED_BY match is kept, and
            // its params stay aligned.
            if(StringUtils.isNotBlank(krSubQ)) {
                whereClause.append(" OR ").append(" EXISTS (")
                        .append(isSubFilter ? "$KR_MODIFIER_SUBQUERY_FILTER$" : "$KR_MODIFIER_SUBQUERY$").append(")");
                subParams.addAll(modifierParams);
                params.addAll(subParams);
                filters.setKrModifierSubQuery(krSubQ);
            }

            whereClause.append(") ");
        }
    }

    /**
     * Builds the key result subquery used by the auditor filters, with the auditor column matched
     * against the given placeholder. Returns null when building the SQL throws. The placeholder's
     * own params are not added here, so the caller must append them after subParams.
     */
    private String getKrAuditorSubQuery(Connection connection, String krAlias, String fieldName, List<Object> params, String placeHolder, List<Object> subParams) {
        try {
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            subWhere.append(krAlias).append(".").append(fieldName).append(" IN ").append("(");
            subWhere.append(placeHolder).append(")");

            subQ.where(subWhere.toString(), subParams.toArray());
            return subQ.getSql(KeyResultEntity.class);
        } catch (SQLException e) {
            logger.error("Error in getKrAuditorSubQuery", e);
        }
        return null;
    }

    /**
     * Matches objectives whose confidence status is in the list, or that have a key result with
     * such a status. An empty or null list adds nothing.
     */
    private void buildConfStatusFilter(
            ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder whereClause,
            List<Object> params
    ) {
        if(CollectionUtils.isEmpty(filters.getConfStatuses())) {
            return;
        }
        // One ? per status, for example three statuses give "?, ?, ?". The same list is reused in
        // the key result subquery, so the statuses are bound twice.
        String statusCommaList = String.join(", ", Iterables.transform(filters.getConfStatuses(), Functions.constant("?")));
        whereClause.append(" AND ").append("(").append("o.").append("conf_status".toUpperCase()).append(" IN ( ")
                .append(statusCommaList).append(")");
        params.addAll(filters.getConfStatuses());

        try {
            String krAlias = isSubFilter ? "cstOkr1" : "cstOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            List<Object> subParams = new ArrayList<>();
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);

            subWhere.append(" AND ");
            subWhere.append(krAlias).append(".").append("conf_status".toUpperCase()).append(" IN ( ")
                    .append(statusCommaList).append(")");

            subParams.addAll(filters.getConfStatuses());
            subQ.where(subWhere.toString(), subParams.toArray());

            String sql = subQ.getSql(KeyResultEntity.class);
            whereClause.append(" OR ").append(" EXISTS (")
                    .append(isSubFilter ? "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_STATUS_SUBQUERY_PLACEHOLDER$")
                    .append(")");

            // subParams holds the prefix params first and the statuses second, which matches their
            // order inside the subquery.
            params.addAll(subParams);
            filters.setConfStatusSubQuery(sql);
        } catch (SQLException e) {
            logger.error("Exception in buildConfStatusFilter", e);
        }
        // Closes the group opened above. It runs even when the subquery failed, leaving only the
        // o.CONF_STATUS test.
        whereClause.append(")");
    }

    /**
     * Adds "(t.LABEL_ID IN (token))" to the given list when team levels are selected. The token
     * stands for the ids among the selected levels that are not deleted and are of the team label
     * type. On failure or an empty selection nothing is added.
     */
    private void buildTeamLevelFilter(
            ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
            List<String> orPredicates, List<Object> params
    ) {
        StringBuilder whereClause = new StringBuilder();
        if(CollectionUtils.isNotEmpty(filters.getTeamLevels())) {
            try {
                String teamAlies = "tl1";
                if(isSubFilter) {
                    // A separate alias keeps the sub filter's label subquery distinct from the
                    // main one.
                    teamAlies = "tl2";
                }
                JdbcQuery teamLabelSubQuery = new JdbcQuery(connection, ao, teamAlies + "." + "id".toUpperCase(), false);
                StringBuilder teamLabelWhere = new StringBuilder();
                teamLabelWhere.append(teamAlies).append(".").append("id".toUpperCase()).append(" IN ( ");
                teamLabelWhere.append(String.join(", ", Iterables.transform(filters.getTeamLevels(), Functions.constant("?")))).append(")");

                List<Object> teamLabelParams = new ArrayList<>();
                teamLabelParams.addAll(filters.getTeamLevels());

                teamLabelWhere.append(" AND ");
                teamLabelWhere.append(teamAlies).append(".").append("deleted".toUpperCase()).append(" = ?");
                teamLabelParams.add(Boolean.FALSE);

                teamLabelWhere.append(" AND ");
                teamLabelWhere.append(teamAlies).append(".").append("type".toUpperCase()).append(" = ?");
                teamLabelParams.add(Label.TEAM_LABEL);

                teamLabelSubQuery.from(LabelEntity.class).alias(LabelEntity.class, teamAlies)
                        .where(teamLabelWhere.toString(), new Object[]{teamLabelParams});
                String teamLabelSubQuerySql = teamLabelSubQuery.getSql(LabelEntity.class);
                whereClause.append("t.").append("label_id".toUpperCase());
                whereClause.append(" IN ( ")
                        .append(isSubFilter ? "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$" : "$TEAM_LEVEL_EXISTS_SUBQUERY$")
                        .append(") ");

                filters.setTeamLabelSubQuery(teamLabelSubQuerySql);
                params.addAll(teamLabelParams);
            } catch (SQLException e) {
                logger.error("Error in buildTeamLevelFilter", e);
            }
        }
        // whereClause is only filled after getSql succeeds, so a failure adds no predicate and no
        // params.
        if(whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Selected units take precedence. With no units, checkUnit limits the result to objectives
     * without a unit. Otherwise nothing is added.
     */
    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, ObjectiveFilterVo filters) {
        if(CollectionUtils.isNotEmpty(filters.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o.").append("unit_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(filters.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filters.getUnits());
        } else if(filters.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
        }
    }

    /**
     * Adds one AND group whose alternatives are ORed. With team type as objective level enabled, a
     * team-type group (label, team and team level filters ANDed) is ORed with the per-level
     * predicates. Otherwise only the per-level predicates are built, as in the system view. The
     * setting defaults to false when absent from argMap.
     */
    private void buildObjLevelFilter(
            ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params,
            boolean isSystemView, Map<String, Boolean> argMap, User loggedInUser, Connection connection
    ) {
        boolean teamTypeAsLevelEnabled = argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false);

        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();

        boolean isTeamFilter = isTeamFilter(filters);
        if(teamTypeAsLevelEnabled && (isTeamFilter ||
                CollectionUtils.isNotEmpty(filters.getLevels()) || CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()))
        ) {
            // This group is added to predicates, and its params to params, before the level
            // predicates, so text and params keep the same order.
            if(CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()) || isTeamFilter) {
                // build team type filter
                List<String> andPredicates = new ArrayList<>();
                if(CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(filters.getTeamTypeObjLevels(), Functions.constant("?")));

                    StringBuilder clause = new StringBuilder()
                            .append("t.").append("label_id".toUpperCase())
                            .append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filters.getTeamTypeObjLevels());
                }

                buildTeamFilter(filters, loggedInUser, andPredicates, params);
                buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);

                predicates.add("(" + org.apache.commons.lang3.StringUtils.join(andPredicates, " AND ") + ")");
            }

            if(CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
                buildTeamTypeAsLevelEnabledFilter(filters, params, isSystemView, predicates,
                        loggedInUser, connection, argMap);
            }
        } else if(CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
            // Passing true as the system view drops the "t.LABEL_ID IS NULL" condition for team
            // objectives.
            buildTeamTypeAsLevelEnabledFilter(filters, params, true, predicates,
                    loggedInUser, connection, argMap);
        }

        if(!predicates.isEmpty()) {
            // orPredicates holds only this one entry, so the result is "AND ((p1 OR p2 ...))".
            orPredicates.add("(" + org.apache.commons.lang3.StringUtils.join(predicates, " OR ") + ")");

            whereClause.append(" AND ").append("(");
            whereClause.append(org.apache.commons.lang3.StringUtils.join(orPredicates, " OR "));
            whereClause.append(") ");
        }
    }

    /**
     * True when any team-related selection is present.
     */
    private boolean isTeamFilter(ObjectiveFilterVo filters) {
        return "loggedInUserTeams".equals(filters.getTeamCondition()) ||
                CollectionUtils.isNotEmpty(filters.getTeams()) ||
                CollectionUtils.isNotEmpty(filters.getTeamLevels());
    }

    /**
     * Adds one predicate per selected level (team, company, user), ORed by the caller. Params are
     * added in the same order as the predicates.
     */
    private void buildTeamTypeAsLevelEnabledFilter(
            ObjectiveFilterVo filters, List<Object> params, boolean isSystemView,
            List<String> predicates, User loggedInUser, Connection connection, Map<String, Boolean> argMap
    ) {
        List<String> andPredicates = new ArrayList<>();
        boolean isSubFilter = argMap.getOrDefault("isSubFilter", false);

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            // Outside the system view, when team type levels are checked, team objectives that
            // carry a team type label are left out.
            if(!isSystemView && filters.getCheckTeamTypeLevels()) {
                clause.append("(").append("o.").append("objective_type".toUpperCase())
                        .append(" = ?").append(" AND t.").append("label_id".toUpperCase()).append(" IS NULL)");
            } else {
                clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            }
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

            // For the main filter, team and team level conditions narrow only the team objective
            // predicate.
            if(!isSubFilter) {
                buildTeamFilter(filters, loggedInUser, andPredicates, params);
                buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);
            }
        }

        // For a sub filter, team conditions are added even when the team level is not selected.
        // With the team level selected, they are ANDed with it.
        if(isSubFilter) {
            buildTeamFilter(filters, loggedInUser, andPredicates, params);
            buildTeamLevelFilter(filters, argMap.getOrDefault("isSubFilter", false), connection, andPredicates, params);
        }

        if(!andPredicates.isEmpty()) {
            predicates.add("(" + org.apache.commons.lang3.StringUtils.join(andPredicates, " AND ") + ")");
        }

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }

        if(
                CollectionUtils.isNotEmpty(filters.getLevels()) &&
                        filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())
        ) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * A cycle condition of zero or more wins over the cycle list and is compared with the cycle
     * status as a Long. A null or negative condition falls through to the id list. With neither,
     * nothing is added.
     */
    private void buildCycleFilter(ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if(filters.getCycleCondition() != null && filters.getCycleCondition().intValue() >= 0) {
            Long status = filters.getCycleCondition().longValue();
            whereClause.append(" AND ");
            whereClause.append("oc.").append("status".toUpperCase()).append(" = ?");
            params.add(status);
        } else if(filters.getCycles() != null && filters.getCycles().size() > 0) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filters.getCycles());
        }
    }

    /**
     * Matches objectives owned by the selected users or by members of the selected owner teams, or
     * having a non-deleted key result with such an owner. Nothing is added when both subqueries
     * are blank. The owner tokens occur twice, in the outer test and inside the key result
     * subquery, so their params are added twice.
     */
    private void buildOwnerFilter(
            ObjectiveFilterVo filters, Connection connection, User loggedInUser, boolean isSubFilter,
            StringBuilder whereClause, List<Object> params
    )
    {
        try {
            List<Object> userParams = new ArrayList<>();
            String userSubQuerySql = buildUserSubQuery(connection, loggedInUser, filters.getOwnerCondition(),
                    filters.getOwners(), false, userParams);

            List<Object> otParams = new ArrayList<>();
            String ownerTeamsSql = buildOwnerTeamSubQuery(connection, filters, otParams);

            String ownerPlaceHolder = isSubFilter ? "$OWNER_EXISTS_SUBQUERY_FILTER$" : "$OWNER_EXISTS_SUBQUERY$";
            String ownerTeamPlaceHolder = isSubFilter ? "$OWNER_TEAM_SUBQUERY_FILTER$" : "$OWNER_TEAM_SUBQUERY$";
            String krPlaceHolder = isSubFilter ? "$KR_SUBQUERY_FILTER$" : "$KR_SUBQUERY$";
            String krAlies = isSubFilter ? "kr1" : "kr";
            if(
                    org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql) ||
                    org.apache.commons.lang3.StringUtils.isNotBlank(ownerTeamsSql)
            ) {
                // Correlated on kr.OBJECTIVE_ID = o.ID, so the EXISTS is evaluated per objective.
                JdbcQuery krOwnerSubQuery = new JdbcQuery(connection, ao, krAlies + "." + "objective_id".toUpperCase(), false);
                krOwnerSubQuery.alias(KeyResultEntity.class, krAlies);

                StringBuilder keyResultOwnerWhere = new StringBuilder();
                List<Object> krOwnerParams = new ArrayList<>();

                keyResultOwnerWhere.append(krAlies).append(".").append("objective_id".toUpperCase());
                keyResultOwnerWhere.append(" = ");
                keyResultOwnerWhere.append("o.").append(krOwnerSubQuery.processId("ID"));

                keyResultOwnerWhere.append(" AND ");
                keyResultOwnerWhere.append(krAlies).append(".").append("is_deleted".toUpperCase()).append(" = ").append("?");
                // The FALSE value binds to IS_DELETED, which is the first ? in the key result
                // subquery.
                krOwnerParams.add(Boolean.FALSE);

                keyResultOwnerWhere.append(" AND ");

                StringBuilder orClause = new StringBuilder();

                if (
                        org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql) &&
                        org.apache.commons.lang3.StringUtils.isNotBlank(ownerTeamsSql)
                ) {
                    keyResultOwnerWhere.append("(");
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    krOwnerParams.addAll(userParams);

                    keyResultOwnerWhere.append(" OR ");
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    krOwnerParams.addAll(otParams);
                    keyResultOwnerWhere.append(")");

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    params.addAll(userParams);

                    orClause.append(" OR ");
                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    params.addAll(otParams);
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(userSubQuerySql)) {
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    krOwnerParams.addAll(userParams);

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerPlaceHolder).append(")");
                    params.addAll(userParams);
                } else {
                    keyResultOwnerWhere.append(krAlies).append(".").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    krOwnerParams.addAll(otParams);

                    orClause.append("o.").append("owner_id".toUpperCase()).append(" IN ")
                            .append("(").append(ownerTeamPlaceHolder).append(")");
                    params.addAll(otParams);
                }

                krOwnerSubQuery.where(keyResultOwnerWhere.toString(), krOwnerParams.toArray());
                String krOwnerSql = krOwnerSubQuery.getSql(KeyResultEntity.class);

                orClause.append(" OR ");
                orClause.append(" EXISTS ").append("(").append(krPlaceHolder).append(")");
                // The key result params follow the outer owner params because the EXISTS token
                // comes last in orClause.
                params.addAll(krOwnerParams);

                whereClause.append(" AND ");
                whereClause.append("(");
                whereClause.append(orClause);
                whereClause.append(") ");

                filters.setOwnerSubQuery(userSubQuerySql);
                filters.setOwnerTeamSubQuery(ownerTeamsSql);
                filters.setKrSubQuery(krOwnerSql);
            }
        } catch (Exception e) {
            logger.error("Exception in buildOwnerFilter", e);
        }
    }

    /**
     * Returns SQL selecting the ids of users in the selected owner teams, joined on user id.
     * Returns null when no owner teams are given or when building fails. The caller treats null as
     * no owner team filter.
     */
    private String buildOwnerTeamSubQuery(Connection connection, ObjectiveFilterVo filters, List<Object> otParams) {
        String ownerTeamsSql = null;
        if(CollectionUtils.isNotEmpty(filters.getOwnerTeams())) {
            try {
                JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue" + "." + "id".toUpperCase(), false);
                StringBuilder on = new StringBuilder();
                on.append("ue").append(".").append("id".toUpperCase()).append(" = ").append("ute").append(".").append("user_id".toUpperCase());

                subQuery.alias(UserEntity.class, "ue").join(UserTeamEntity.class, on.toString())
                        .alias(UserTeamEntity.class, "ute");

                StringBuilder otClause = new StringBuilder();
                otClause.append("ute").append(".").append("team_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(filters.getOwnerTeams(), Functions.constant("?"))))
                        .append(")");
                otParams.addAll(filters.getOwnerTeams());
                subQuery.where(otClause.toString(), otParams.toArray());
                ownerTeamsSql = subQuery.getSql(UserEntity.class);
            } catch (SQLException e) {
                logger.error("Error in buildOwnerTeamSubQuery", e);
            }
        }
        return ownerTeamsSql;
    }

	/*
	 * Builds SQL fragments for objective filtering. Values always go into params lists as "?" binds,
	 * so each list must be filled in the same order as its placeholders appear. Subqueries go into the
	 * outer clause as $...$ tokens, and their SQL is stored on ObjectiveFilterVo.
	 */

    /**
     * This method is used to create user subquery to check for associated entity
     *
     * @param connection - connection object
     * @param loggedInUser - user object
     * @param condition - user condition
     * @param users - users to check condition
     * @param selectKey - select the user key instead of the user id
     * @param subParams - subquery params
     * @return - subquery sql, or null when there is no user to check
     */
    private String buildUserSubQuery(Connection connection, User loggedInUser, String condition, List<Long> users, boolean selectKey, List<Object> subParams) {
        // The result stays empty only when building fails, which is different from the null
        // returned when there are no users to check.
        String subQuerySql = StringUtils.EMPTY;

        // Selects KEY or ID from the user table, depending on what the outer query compares
        // against.
        String field = selectKey ? "key".toUpperCase() : "id".toUpperCase();
        try {
            JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + field, false);

            subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");

            // build the where conditions to check user
            StringBuilder qStr = new StringBuilder();

            // directReports binds one value, the logged-in user's id compared with MANAGER_ID.
            if ("directReports".equals(condition)) { // in case of direct reports
                qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
                subParams.add(loggedInUser.getId());
            } else if ("teamMates".equals(condition)) { // in case of team mates
                StringBuilder on = new StringBuilder();
                on.append("ue.").append("id".toUpperCase()).append(" = ").append("ute.")
                    .append("user_id".toUpperCase());

                // create entity join and alias
                subQuery.join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ute");

                // An empty IN ( ) is not valid SQL, so a user with no teams gets the single value
                // -1.
                List<Long> teams = CollectionUtils.isNotEmpty(loggedInUser.getTeams())
                    ? loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList())
                    : Arrays.asList(-1L);

                // The user is left out of their own team mates. The user id is added before the
                // team ids to follow the placeholder order.
                qStr.append("ute.").append("user_id".toUpperCase()).append(" != ? ");
                subParams.add(loggedInUser.getId());

                qStr.append(" AND ");
                qStr.append("ute.").append("team_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(teams, Functions.constant("?")))).append(")");
                subParams.addAll(teams);
            } else { // in case of other conditions

                // build user list
                List<Long> usersLocal = CollectionUtils.isNotEmpty(users) ? users : new ArrayList<>();
                if ("loggedIn".equals(condition)) { // when condition is me
                    usersLocal.add(loggedInUser.getId());
                } else if ("manager".equals(condition)) { // when condition is my manager
                    // A missing manager becomes -1. The list is then never empty for "manager", so
                    // the subquery is still built.
                    usersLocal.add((Long) Optional.ofNullable(loggedInUser.getManager()).map(User::getId).orElse(-1L));
                }

                // return null if there is no user list to check
                if (usersLocal.isEmpty()) {
                    return null;
                }

                qStr.append("ue.").append("id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(usersLocal, Functions.constant("?")))).append(")");
                subParams.addAll(usersLocal);
            }

            // The whole subParams list is bound here, so it should hold only this subquery's
            // values, in placeholder order.
            subQuery.where(qStr.toString(), subParams.toArray());

            subQuerySql = subQuery.getSql(UserEntity.class);

        } catch (Exception e) {
            logger.error("Error in buildUserSubQuery", e);
        }

        return subQuerySql;
    }

    /**
     * To build todos subquery
     * 
     * @param connection - connection object
     * @param loggedInUser - user object
     * @return - subquery sql
     */
    private String buildTodoSubQuery(Connection connection, User loggedInUser, List<Object> subParams) {
        String subQuerySql = StringUtils.EMPTY;

        String field = "ENTITY_ID";
        try {
            JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);

            subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");

            // build the where conditions to check user
            StringBuilder qStr = new StringBuilder();

            // The type value is bound first and the user id second, matching the placeholder
            // order.
            qStr.append("tei.").append("TYPE").append(" = ?");
            subParams.add(SearchEntityEnum.OBJECTIVE.getType());

            qStr.append(" AND tei.").append("USER_ID").append(" = ?");
            subParams.add(loggedInUser.getId());

            subQuery.where(qStr.toString(), subParams.toArray());

            subQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);

        } catch (Exception e) {
            logger.error("Error in buildTodoSubQuery", e);
        }

        return subQuerySql;
    }

    /**
     * This method is used to buildTeam filters
     * 
     * @param filters - objective filters
     * @param loggedInUser - user object
     * @param orPredicates - predicates list
     * @param params - query params
     */
    private void buildTeamFilter(ObjectiveFilterVo filters, User loggedInUser, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        // loggedInUserTeams does not check for deleted teams. The explicit teams list does, using
        // alias "t", so the outer query must join the team table as t.
        if ("loggedInUserTeams".equals(filters.getTeamCondition())) { // for loggedInUserTeams condition

            List<Long> teams = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                teams = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());
            } else {
                // A user with no teams gets -1 so the IN list is never empty.
                teams.add(-1L);
            }

            String teamCommaList = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
            whereClause.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
                .append(teamCommaList).append(" ) ");
            params.addAll(teams);

        } else if (CollectionUtils.isNotEmpty(filters.getTeams())) { // for teams condition
            whereClause.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
                .append(String.join(", ", Iterables.transform(filters.getTeams(), Functions.constant("?")))).append(")");
            params.addAll(filters.getTeams());

            // to exclude the deleted teams
            whereClause.append(" AND ");
            whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
            params.add(false);
        }

        // The team filter is wrapped in parentheses because it is OR-ed with other predicates.
        // Nothing is added when no team condition applies.
        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * This method is used to build obj alignment filter
     * 
     * @param filters - objective filter object
     * @param isSubFilter - indicates if filter for sub objective
     * @param connection - sql connection
     * @param clause - where clause for query
     * @param params - query params
     */
    private void buildObjAlignmentFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
        StringBuilder clause, List<Object> params) {
        // A failure here is only logged, so clause may already hold part of the alignment text.
        try {
            // With CONTRIBUTES and DOES_NOT_RECEIVE_CONTRIBUTION selected, this gives " AND ((
            // EXISTS ($IS_LINK_EXISTS_SUBQUERY$)) OR (NOT EXISTS
            // ($IS_NOT_LINK_EXISTS_SUBQUERY$)))". The first uses link_id = o.ID and the second
            // uses source_id = o.ID.
            if (filters != null && CollectionUtils.isNotEmpty(filters.getObjAllignments())) {
                clause.append(" AND ");
                clause.append("(");

                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                    || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {

                    // contributes to or receives contribution from link belongs to alignment filters
                    clause.append("(");
                    clause.append(" EXISTS (");

                    JdbcQuery isLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isLinkClause = new StringBuilder();
                    isLinkClause.append("(");
                    isLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isLinkClause.append(" AND ");
                    isLinkClause.append("(");

                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.CONTRIBUTES.getType(),
                        ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType(), isLinkClause, isLinkSubQuery);

                    isLinkClause.append("))");

                    isLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isLinkSubQuery.where(isLinkClause.toString(), false);

                    // get sql
                    String isLinkQuerySql = isLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    // The token marks where the link subquery goes, and its SQL is kept on
                    // filters. The sub-filter token differs so both can appear in one statement.
                    clause.append(isSubFilter ? "$IS_LINK_EXISTS_SUBQUERY_FILTER$"
                        : "$IS_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");

                    filters.setIsLinkSubQuery(isLinkQuerySql);
                    // This binds the subquery's is_deleted = ? placeholder. It is added only after
                    // the token, so it follows any params already bound before this point.
                    params.add(false);
                }

                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType())
                    || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType())) {

                    // does not contribute to or receive contribution from link belongs to alignment filters
                    appendAlignmentFilterOrClause(filters, clause);
                    clause.append("(NOT EXISTS (");

                    JdbcQuery isNotLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);

                    StringBuilder isNotLinkClause = new StringBuilder();
                    isNotLinkClause.append("(");
                    isNotLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isNotLinkClause.append(" AND ");
                    isNotLinkClause.append("(");

                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType(),
                        ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType(), isNotLinkClause, isNotLinkSubQuery);

                    isNotLinkClause.append("))");
                    isNotLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isNotLinkSubQuery.where(isNotLinkClause.toString(), false);

                    // get sql
                    String isNotLinkQuerySql = isNotLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$"
                        : "$IS_NOT_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");

                    filters.setIsNotLinkSubQuery(isNotLinkQuerySql);
                    params.add(false);
                }

                clause.append(")");
            }
        } catch (Exception e) {
            logger.error("Exception in buildObjAlignmentFilter", e);
        }
    }

    /**
     * This method is used to add OR clause to existing align filters
     * 
     * @param filters - filter object
     * @param clause - clause to build
     */
    private void appendAlignmentFilterOrClause(ObjectiveFilterVo filters, StringBuilder clause) {
        if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
            || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
            clause.append(" OR ");
        }
    }

    /**
     * This method is used to set on condition for join
     * 
     * @param filters - filter
     * @param firstEnum - first enum
     * @param secondEnum - second enum
     * @param isLinkClause - clause using for join condition
     * @param isLinkSubQuery - sub query
     */
    private void setAlignmentFilterJoinOn(ObjectiveFilterVo filters, Integer firstEnum, Integer secondEnum,
        StringBuilder isLinkClause, JdbcQuery isLinkSubQuery) {
        // The first type checks the link column and the second checks the source column. When both
        // are selected they are OR-ed, so one link row in either direction is enough.
        if (filters.getObjAllignments().contains(firstEnum)) {
            isLinkClause.append("olinkm.").append("link_id".toUpperCase()).append(" = o.")
                .append(isLinkSubQuery.processId("ID"));
        }

        if (filters.getObjAllignments().contains(secondEnum)) {
            if (filters.getObjAllignments().contains(firstEnum)) {
                isLinkClause.append(" OR ");
            }
            isLinkClause.append("olinkm.").append("source_id".toUpperCase()).append(" = o.")
                .append(isLinkSubQuery.processId("ID"));
        }
    }

    /**
     * This method is used to buildLabel filters
     * 
     * @param filters - ObjectiveFilterVo
     * @param isSubFilter - boolean to indicate sub filter or not
     * @param connection - Connection
     * @param clause - StringBuilder
     * @param params - List of Object
     */
    private void buildLabelFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause, List<Object> params) {
        try {
            // Sub-filters always use anyOf, whatever label condition the filter holds.
            String condition = isSubFilter ? "anyOf" : filters.getLabelCondition();
            if (StringUtils.isBlank(condition) || "all".equals(condition)) {
                return;
            }

            // These three conditions need labels. With an empty list no label clause or params are
            // added at all, so no empty IN ( ) is ever written.
            if (("noneOf".equals(condition)
                || "anyOf".equals(condition)
                || "allOf".equals(condition))
                && CollectionUtils.isEmpty(filters.getLabels())) {
                return;
            }

            JdbcQuery labelsSubQuery = new JdbcQuery(connection, ao, "olm.OBJECTIVE_ID", false);
            StringBuilder labelsClause = new StringBuilder();
            labelsClause.append("olm.").append("objective_id".toUpperCase()).append(" = o.")
                .append(labelsSubQuery.processId("ID"));
            labelsSubQuery.from(ObjectiveLabelEntity.class).alias(ObjectiveLabelEntity.class, "olm");

            // Every condition other than allOf and noneOf takes this single-EXISTS path. Only
            // anyOf adds a label IN list. "empty" becomes NOT EXISTS of any label, and any other
            // value becomes EXISTS of any label.
            if (!"allOf".equals(condition)
                && !"noneOf".equals(condition)) {

                List<Object> labelsParams = new ArrayList<>();
                if ("anyOf".equals(condition)) {
                    labelsClause.append(" AND ");
                    labelsClause.append("olm.").append("label_id".toUpperCase())
                        .append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(filters.getLabels(),
                            Functions.constant("?")))).append(")");

                    labelsParams.addAll(filters.getLabels());
                }

                labelsSubQuery.where(labelsClause.toString(), labelsParams.toArray());

                String labelsQuerySql = labelsSubQuery.getSql(ObjectiveLabelEntity.class);
                clause.append(" AND ");
                buildEmptyClause(condition, clause);
                clause.append(" EXISTS (").append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                // These params follow the label IN list in the subquery, in the order the labels
                // were given.
                params.addAll(labelsParams);

                filters.setLabelSubQuery(labelsQuerySql);
            } else {
                clause.append(" AND ");
                clause.append("(");
                labelsClause.append(" AND olm.").append("label_id".toUpperCase()).append(" = ?");

                StringBuilder str = new StringBuilder();
                labelAllOfClause(filters, labelsClause, params, str, labelsSubQuery, condition);
                // The token closes the "(" opened above. The per-label EXISTS chain is stored as
                // the label subquery SQL.
                clause.append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");

                filters.setLabelSubQuery(str.toString());
            }
        } catch (Exception e) {
            logger.error("Exception in buildLabelFilter", e);
        }
    }

    /**
     * This method is used to get label sub query place holder name
     * 
     * @param isSubFilter - boolean
     * @return - String
     */
    private Object getLabelSubQueryPlaceHolderName(boolean isSubFilter) {
        // The token text must stay exactly as written, because the stored label SQL is placed
        // where it appears.
        return isSubFilter ? "$LAVEL_EXISTS_SUBQUERY_FILTER$" : "$LAVEL_EXISTS_SUBQUERY$";
    }

    /**
     * This method is used to build empty clause
     * 
     * @param condition - String
     * @param clause - StringBuilder
     */
    private void buildEmptyClause(String condition, StringBuilder clause) {
        if ("empty".equals(condition)) {
            clause.append("NOT ");
        }
    }

    /**
     * This method is used to build all of condition
     * 
     * @param filters - ObjectiveFilterVo
     * @param labelsClause - StringBuilder
     * @param params - List of Object
     * @param str - StringBuilder
     * @param labelsSubQuery - JdbcQuery
     * @param condition - String
     */
    private void labelAllOfClause(ObjectiveFilterVo filters, StringBuilder labelsClause, List<Object> params,
        StringBuilder str, JdbcQuery labelsSubQuery, String condition) {
        try {
            // i counts labels, so " AND " goes between items but not after the last. For allOf
            // with labels [3, 7] this gives "EXISTS (..) AND EXISTS (..)" and adds 3, 7 to params.
            // noneOf puts NOT before each EXISTS.
            int i = 1;
            for (Long label : filters.getLabels()) {
                // The same subquery object is reused for every label, with the current label as
                // its only bind value.
                labelsSubQuery.where(labelsClause.toString(), label);
                params.add(label);
                if ("noneOf".equals(condition)) {
                    str.append(" NOT ");
                }
                str.append(" EXISTS ").append("(").append(labelsSubQuery.getSql(ObjectiveLabelEntity.class))
                    .append(")");
                if (i < filters.getLabels().size()) {
                    str.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in labelAllOfClause", e);
        }
    }

    /**
     * This method is used to build date filters
     * 
     * @param loggedInUser - User
     * @param whereClause - StringBuilder
     * @param filters - ObjectiveFilterVo
     * @param params - List of Object
     * @param connection - connection
     * @param isSubFilter - boolean
     * @param isProfileOkr - boolean
     */
    private void buildDateFilters(User loggedInUser, StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, Connection connection,
        boolean isSubFilter, boolean isProfileOkr) {
        // The five date filters run in a fixed order: created, modified, start, due and last
        // punch-in. Each filter adds its objective params and then its key result params, so this
        // order decides the bind order.
        DateConditionVo data = new DateConditionVo(filters.getCreatedDateCondition(), "created".toUpperCase(),
            filters.getCreatedDateFrom(), filters.getCreatedDateTo());
        StringBuilder clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        String placeHolder = isSubFilter ? "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";

        // One map is shared by all five calls. Only PLACEHOLDER changes between them.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("isSubFilter", isSubFilter);
        dataMap.put("PLACEHOLDER", placeHolder);
        dataMap.put("isProfileOkr", isProfileOkr);

        // build key result filter for created date
        data.setCondition(filters.getCreatedDateCondition());
        String sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setCreatedDateSubQuery(sql);

        data = new DateConditionVo(filters.getUpdatedDateCondition(), "modified".toUpperCase(),
            filters.getUpdatedDateFrom(), filters.getUpdatedDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for updated date
        data.setCondition(filters.getUpdatedDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setModifiedDateSubQuery(sql);

        data = new DateConditionVo(filters.getStartDateCondition(), "start_date".toUpperCase(), filters.getStartDateFrom(),
            filters.getStartDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$START_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for start date
        data.setCondition(filters.getStartDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setStartDateSubQuery(sql);

        data = new DateConditionVo(filters.getDueDateCondition(), "due_date".toUpperCase(), filters.getDueDateFrom(), filters.getDueDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$DUE_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for due date
        data.setCondition(filters.getDueDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setDueDateSubQuery(sql);

        data = new DateConditionVo(filters.getLastPunchInCondition(), "punch_in_time".toUpperCase(),
            filters.getLastPunchInFrom(), filters.getLastPunchInTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for last punch in date
        data.setCondition(filters.getLastPunchInCondition());
        // The objective clause above was built on punch_in_time. The key result subquery instead
        // uses punched_in_time, so the name is switched only after the objective clause exists.
        data.setFieldName("punched_in_time".toUpperCase());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setPunchInDateSubQuery(sql);
    }

    /**
     * This method is used to build key result date filter
     * 
     * @param connection - connection
     * @param whereClause - StringBuilder
     * @param params - List of Object
     * @param loggedInUser - User
     * @param data - DateConditionVo
     * @param clause - StringBuilder
     * @param argMap - Map of String and Object
     * @return - String
     */
    private String buildKRDateFilterAndAppend(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser,
        DateConditionVo data, StringBuilder clause, Map<String, Object> argMap) {
        String sql = null;
        // An empty date clause means this date filter is not set. Then nothing is appended, no
        // params are added and null is returned.
        if (clause.length() > 0) {
            // The objective date clause and the key result EXISTS are OR-ed inside one pair of
            // parentheses. An objective matches if its own date matches or any non-deleted key
            // result's date matches.
            whereClause.append(" AND ").append("(").append(clause);
            // The key result subquery runs only when isProfileOkr is exactly FALSE. A null or TRUE
            // value keeps just the objective date clause.
            if (Boolean.FALSE.equals((Boolean) argMap.get("isProfileOkr"))) { // for profile okr not applicable
                List<Object> subParams = new ArrayList<>();
                sql = getKRDateFilterSubQuery(loggedInUser, data, subParams, connection, (Boolean) argMap.get("isSubFilter"));
                // A null or blank subquery adds no EXISTS and drops its params, so the
                // placeholders and values stay matched.
                if (StringUtils.isNotBlank(sql)) {
                    whereClause.append(" OR ").append(" EXISTS (").append(argMap.get("PLACEHOLDER")).append(")");
                    // The subquery params go after the objective date params, matching their order
                    // in the text: the clause first, then EXISTS.
                    params.addAll(subParams);
                }
            }
            whereClause.append(")");
        }
        return sql;
    }

    /**
     * This method is used to get key result date filter sub query
     * 
     * @param loggedInUser - User
     * @param data - DateConditionVo
     * @param subParams - List of Object
     * @param connection - connection
     * @param isSubFilter - boolean
     * @return - String
     */
    private String getKRDateFilterSubQuery(User loggedInUser, DateConditionVo data, List<Object> subParams, Connection connection, boolean isSubFilter) {
        try {
            // Sub-filters use their own key result alias, so a sub-filter subquery never shares an
            // alias with the main one.
            String krAlias = isSubFilter ? "dtOkr1" : "dtOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            // The prefix must come first because it adds the is_deleted value before the date
            // params.
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            subWhere.append(CommonServerUtil.buildDateClause(loggedInUser, data, subParams, krAlias));
            subQ.where(subWhere.toString(), subParams.toArray());

            return subQ.getSql(KeyResultEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildKRDateFilter", e);
            // Returning null makes the caller skip the key result EXISTS for this date filter.
            return null;
        }
    }

    /**
     * This method is used to build the where prefix that ties non deleted key results to the objective
     * 
     * @param krAlias - key result alias
     * @param subQ - JdbcQuery
     * @param subParams - List of Object
     * @return - StringBuilder
     */
    private StringBuilder getKrSubQueryWherePrefix(String krAlias, JdbcQuery subQ, List<Object> subParams) {
        // For alias "dtOkr" this gives "dtOkr.OBJECTIVE_ID = o.<ID> AND dtOkr.IS_DELETED = ? ",
        // with subParams gaining false.
        StringBuilder subWhere = new StringBuilder();
        subWhere.append(krAlias).append(".").append("objective_id".toUpperCase());
        subWhere.append(" = ");
        subWhere.append("o.").append(subQ.processId("id".toUpperCase()));
        subWhere.append(" AND ");
        subWhere.append(krAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        subParams.add(Boolean.FALSE);
        return subWhere;
    }

	/**
	 * The subquery selects the key result's OBJECTIVE_ID under the given alias, for example
	 * "prOkr.OBJECTIVE_ID". EXISTS only needs some column.
	 */
	private JdbcQuery getKrSubQuery(Connection connection, String krAlias) throws SQLException {
		JdbcQuery subQ = new JdbcQuery(connection, ao, new StringBuilder(krAlias).append(".")
			.append("objective_id".toUpperCase())
			.toString(), false);
		subQ.alias(KeyResultEntity.class, krAlias);
		return subQ;
	}

	private void buildProgressFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		CommonServerUtil.buildProgressClause(objClause, params, "o", "progress_percentage".toUpperCase(), filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(");
			whereClause.append("(").append(objClause).append(")");
			// The sub-filter uses its own alias so that a filter and a sub-filter can both add an
			// EXISTS to one statement without clashing.
			String krAliasBase = isSubFilter ? "prOkr1" : "prOkr";
			try {
				String krAlias = krAliasBase;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<Object>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				CommonServerUtil.buildProgressClause(subWhere, subParams, krAlias, "progress_percentage".toUpperCase(), filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);

				// the key result subquery SQL replaces this placeholder later
				whereClause.append(" OR ").append(" EXISTS (")
					.append(isSubFilter ? "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$" : "$PROGRESS_SUBQUERY_PLACEHOLDER$").append(")");

				// The subquery params go after the objective clause params, matching where the
				// EXISTS sits in the text. Positional binding depends on this order.
				params.addAll(subParams);
				filters.setKrProgressSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildProgressFilter", e);
			}
			whereClause.append(")");
		}
	}

	private void buildConfScoreFilter(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		buildScoreClause(objClause, filters, params, "o", "conf_score".toUpperCase());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(");
			whereClause.append("(").append(objClause).append(")");
			String krAliasBase = isSubFilter ? "csOkr1" : "csOkr";
			try {
				String krAlias = krAliasBase;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<Object>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				// buildScoreClause reads the same filter values that made objClause non-empty, so
				// this AND is always followed by a condition.
				subWhere.append(" AND ");
				buildScoreClause(subWhere, filters, subParams, krAlias, "conf_score".toUpperCase());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);

				whereClause.append(" OR ")
					.append(" EXISTS (")
					.append(isSubFilter ? "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_SCORE_SUBQUERY_PLACEHOLDER$")
					.append(")");

				params.addAll(subParams);
				filters.setConfScoreSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildConfScoreFilter", e);
			}
			whereClause.append(")");
		}
	}

	/**
	 * When the condition is unknown or its bound is null, nothing is appended. equalTo and
	 * moreThan read minScore, and lessThan reads maxScore. For between 3 and 7 this yields
	 * "o.CONF_SCORE >= ?  AND o.CONF_SCORE <= ?" with params [3, 7], both bounds inclusive.
	 * notAvailable adds no param.
	 */
	private void buildScoreClause(StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, String alias, String fieldName) {
		if ("equalTo".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" = ? ");
			params.add(filters.getMinScore());
		} else if ("lessThan".equals(filters.getConfScoreCondition()) && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" < ? ");
			params.add(filters.getMaxScore());
		} else if ("moreThan".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" > ? ");
			params.add(filters.getMinScore());
		} else if ("between".equals(filters.getConfScoreCondition()) && filters.getMinScore() != null && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(filters.getMinScore());
			whereClause.append(" AND ").append(alias).append(".").append(fieldName)
				.append(" <= ? ");
			params.add(filters.getMaxScore());
		} else if ("notAvailable".equals(filters.getConfScoreCondition())) {
			whereClause.append(alias).append(".").append(fieldName).append(" IS NULL ");
		}
	}

	@Override
	public SearchResponseVo search(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view, ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		String mName = "###### ObjectiveDaoImpl search";
		// This runs as a read-only transaction without forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		// Only an explicit FALSE returns the empty page; a null result goes on to the query.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			List<Objective> results = new ArrayList<>();
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
			Page<Objective> page = new PageImpl<Objective>(results, pageRequest, 0);
			return new SearchResponseVo(page, view.getColumns());
		}
		// The settings are read outside the transaction. The map is also written by
		// buildObjSearchOrderClause.
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		SearchResponseVo response = executor.execute(connection -> {
				String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
				List<Objective> resultList = new ArrayList<Objective>();
				Sort sort = pageable.getSort();
				int total = 0;
				try {
					JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					objectiveQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
					objectiveQuery.join(UserEntity.class,
						"o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(),
						"LEFT");
					objectiveQuery.join(ObjectiveCycleEntity.class,
						"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(),
						"LEFT");
					objectiveQuery.join(TeamEntity.class,
						"o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(),
						"LEFT");

                    Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objectiveQuery, argMap, vpf);
                    StringBuilder whereClause = (StringBuilder) map.get("whereClause");
					List<Object> params = (List<Object>) map.get("params");
					// The placeholder goes at the very end of the WHERE text so a status ORDER BY
					// can be put after it. The count SQL drops it again.
					whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
					objectiveQuery.where(whereClause.toString(), params.toArray());
					// A startFrom on the view overrides the pageable offset. For example, page 2
					// of size 20 gives offset 40 unless startFrom is set.
					objectiveQuery.limit(pageable.getPageSize())
						.offset(view.getStartFrom() != null
							? view.getStartFrom().intValue()
							: (int) pageable.getOffset());

					// The count SQL is built before any order is attached, so it never carries an
					// ORDER BY. It needs the same placeholder substitution as the main SQL because
					// it binds the same params.
					String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
					countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");

					StringBuilder orderClause = new StringBuilder();
					String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
					String oracleTitleOrder = buildObjSearchOrderClause(objectiveQuery, sort, orderClause, databaseProductName, argMap);
					boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
					if (orderClause.length() > 0 && !isSortByStatus) {
						objectiveQuery.order(orderClause.toString());
					}

					String sql = objectiveQuery.getSql(ObjectiveEntity.class);

					sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
					sql = getSql(view, vpf, sql);
					countSql = getSql(view, vpf, countSql);

					TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query: " + sql);
					TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query params: " + Arrays.toString(params.toArray()));
					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						objectiveQuery.setParameters(stmtCount);
						try (ResultSet rsCount = stmtCount.executeQuery()) {
							// The total comes from the first column of the first row, or 0 when no
							// row comes back. A zero total skips the row fetch and the enrichment.
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}
						if (total > 0) {
							TimeLogger.logEntry(mName+" getObjectives");
							getObjectives(connection, objectiveQuery, sql, resultList);
							TimeLogger.logExit(mName+" getObjectives");

							TimeLogger.logEntry(mName+" setSearchData");
							setSearchData(connection, resultList, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
							TimeLogger.logExit(mName+" setSearchData");
						}
					}
				} catch (Exception e) {
					logger.error("Exception in search", e);
				}
				List<Objective> results = new ArrayList<Objective>(resultList);
				// The returned page keeps the requested sort, while the permission-denied page
				// above has none.
				PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
				Page<Objective> page = new PageImpl<Objective>(results, pageRequest, total);
				SearchResponseVo res = new SearchResponseVo(page, view.getColumns());
				return res;
		});
		return response;
	}

	private void getObjectives(Connection connection, JdbcQuery objectiveQuery, String sql, List<Objective> resultList) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveQuery.setParameters(stmt);
			objectiveQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				objectiveQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					Objective objectiveVo = ObjectiveBuilder.build(rs);
					resultList.add(objectiveVo);
				}
			}
		}
	}

	/**
	 * Each kind of enrichment runs only when its converter config is present. Team types and units
	 * also need their setting switched on.
	 */
	private void setSearchData(Connection connection, List<Objective> resultList, ObjectiveConverterConfig objConverterConfig, boolean unitsEnabled, boolean teamTypeAsLevelEnabled) {
		String mName = "###### ObjectiveDaoImpl search setSearchData";
		// Collectors.toMap throws on a repeated objective id; that exception reaches the catch in
		// search, so the page keeps the fetched rows but skips all enrichment below.
		Map<Long, Objective> objMap = resultList.stream().collect(Collectors.toMap(Objective::getId, Function.identity()));
		if (objConverterConfig.getLabelConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setLabels");
			setLabels(connection, objMap);
			TimeLogger.logExit(mName+" setLabels");
		}
		if (objConverterConfig.getSharedUsersConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setSharedUsers");
			setSharedUsers(connection, objMap);
			TimeLogger.logExit(mName+" setSharedUsers");
		}
		if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setSharedTeams");
			setSharedTeams(connection, objMap);
			TimeLogger.logExit(mName+" setSharedTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null && objConverterConfig.getOwnerConverterConfig().getTeamConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setOwnerTeams");
			setOwnerTeams(connection, objMap);
			TimeLogger.logExit(mName+" setOwnerTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null && objConverterConfig.getOwnerConverterConfig().getDesignationConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setOwnerDesignation");
			setOwnerDesignation(connection, objMap);
			TimeLogger.logExit(mName+" setOwnerDesignation");
		}
		if (teamTypeAsLevelEnabled && objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			TimeLogger.logEntry(mName+" setTeamTypes");
			setTeamTypes(connection, teamTypeObjectives);
			TimeLogger.logExit(mName+" setTeamTypes");
		}
		if (unitsEnabled && objConverterConfig.getUnitConverterConfig() != null) {
			TimeLogger.logEntry(mName+" setUnits");
			setUnits(connection, resultList);
			TimeLogger.logExit(mName+" setUnits");
		}
	}

	/**
	 * Objectives are grouped by the id of their team's label. Objectives with no team, or a team
	 * without a label, are left out.
	 */
	private Map<Long, List<Objective>> getTeamTypeObjMap(List<Objective> resultList) {
		Map<Long, List<Objective>> teamTypeObjectives = new HashMap<>();
		for (Objective obj : resultList) {
			if (obj.getTeam() != null && obj.getTeam().getLabel() != null) {
				if (!teamTypeObjectives.containsKey(obj.getTeam().getLabel().getId())) {
					teamTypeObjectives.put(obj.getTeam().getLabel().getId(), new ArrayList<>());
				}
				teamTypeObjectives.get(obj.getTeam().getLabel().getId()).add(obj);
			}
		}
		return teamTypeObjectives;
	}

	private String buildObjSearchOrderClause(JdbcQuery objectiveQuery, Sort sort, StringBuilder orderClause, String databaseProductName, Map<String, Boolean> argMap) {
		String oracleTitleOrder = "";
		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.DESC, "status",
				"due_date");
		}
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();

			if ("owner".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("u.")
					.append("DISPLAY_NAME")
					.append(" ")
					.append(dir.name());
			} else if ("lastPunchIn".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("o.").append("punch_in_time".toUpperCase()).append(" ").append(dir.name());
			} else if ("objectiveCycle".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("oc.")
					.append("title".toUpperCase())
					.append(" ")
					.append(dir.name());
			} else if ("team".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("t.")
					.append("name".toUpperCase())
					.append(" ")
					.append(dir.name());
			} else if ("status".equals(by)) {
				// status sorting replaces any earlier order and ends the loop
				orderClause.setLength(0);
				orderClause.append(" ORDER BY CASE WHEN ");
				orderClause.append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus()).append(" THEN 1 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus()).append(" THEN 2 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.IN_PROGRESS.getStatus()).append(" THEN 3 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.READY.getStatus()).append(" THEN 4 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.SCHEDULED.getStatus()).append(" THEN 5 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.CLOSED.getStatus()).append(" THEN 6 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus()).append(" THEN 7 ");
				orderClause.append(" WHEN ").append("o.").append(objectiveQuery.processId("status".toUpperCase())).append(" = ").append(ObjectiveStatusEnum.ABANDONED.getStatus()).append(" THEN 8 ");
				orderClause.append(" ELSE 0 END ").append(dir.name());
				// This flag must be set before search reads it. It tells the caller to leave this
				// clause out of objectiveQuery.order, because the clause already begins with ORDER
				// BY.
				argMap.put("isSortByStatus", true);
				break;
			} else if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(by)) {
				// On Oracle the title sort compares only the first 100 characters. It is returned
				// separately and never joins orderClause. On other databases, title falls through
				// to the default branch.
				oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE") + ",1,100) as varchar2(100)) " + dir.name();
			} else {
				checkDefaultOrderCloumns(by, dir, orderClause);
			}
		}

		return oracleTitleOrder;
	}

	/**
	 * Properties that map to no column name are dropped without error.
	 */
	private void checkDefaultOrderCloumns(String by, Sort.Direction dir, StringBuilder orderClause) {
		String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
		if (StringUtils.isNotBlank(colName)) {
			checkAndAppendComma(orderClause);
			orderClause.append("o.").append(colName).append(" ").append(dir.name());
		}
	}

	private void checkAndAppendComma(StringBuilder orderClause) {
		if (orderClause.length() > 0) {
			orderClause.append(", ");
		}
	}

	/**
	 * Permission placeholders are always replaced. Filter and sub-filter placeholders are replaced
	 * only when those filter sets exist.
	 */
	private String getSql(ObjectiveViewVo view, ViewPermFilter vpf, String sql) {
		sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
		if (view.getFilters() != null) {
			sql = replaceFilterSubQueries(view.getFilters(), sql);
		}
		if (view.getSubFilters() != null) {
			sql = replaceSubFilterSubQueries(view.getSubFilters(), sql);
		}
		return sql;
	}

	/*
	 * DAO that reads objectives with plain JDBC inside SAL transactions. Its SQL is built with $...$
	 * markers that are filled in later by the replace methods.
	 */

	private Map<String, Object> buildSearchWhereClause(User loggedInUser, ObjectiveViewVo view, Connection connection, JdbcQuery objectiveQuery,
			Map<String, Boolean> argMap, ViewPermFilter vpf) throws SQLException {

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		// Identifiers in this class are written in upper case, matching the ID and join columns
		// used below.
		final String isDeletedColumnName = "is_deleted".toUpperCase();

		// The cycle is LEFT joined, so an objective with no cycle row has a NULL oc.IS_DELETED,
		// and this comparison filters it out too.
		whereClause.append("o.").append(isDeletedColumnName).append(" = ? ");
		params.add(Boolean.FALSE);

		whereClause.append(" AND ");
		whereClause.append("oc.").append(isDeletedColumnName).append(" = ? ");
		params.add(Boolean.FALSE);

		ObjectiveFilterVo filters = view.getFilters();

		argMap.put("isSubFilter", false);
		argMap.put("isSystemView", (Boolean.TRUE.equals(view.getSystem())));
		// The first pass builds the main view's conditions. A second pass with isSubFilter set
		// adds the sub-filter conditions to the same clause and parameter list. The map is left
		// with isSubFilter true afterwards.
		generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);

		if (view.getSubFilters() != null) {
			argMap.put("isSubFilter", true);
			argMap.put("isSystemView", false);
			generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);
		}

		// The permission clause is written with these markers, which replacePermissionSubQueries
		// later swaps for the real subqueries.
		buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
				argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		if (filters.getIds() != null) {
			// One "?" per id, and the ids are appended to params in the same order.
			String idCommaList = String.join(", ", Iterables.transform(filters.getIds(), Functions.constant("?")));
			whereClause.append(" AND ").append("o.").append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(" ) ");
			params.addAll(filters.getIds());
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("whereClause", whereClause);
		map.put("params", params);
		return map;
	}

	@Override
	public TodoSearchResults getObjectiveTodos(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view, ViewPermFilter vpf, int offset,
			TodoSearchResults results) {

		// Read-only executor that does not demand a new transaction.
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		// Only an explicit false stops the search; the incoming results are returned untouched.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			return results;
		}
		
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		argMap.put("isTodoPage", true);

		final int limit = 10 - results.getTodos().size();

		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			int total = 0;
			List<TodoItem<Objective>> resultList = new ArrayList<TodoItem<Objective>>();
			Sort sort = pageable.getSort();
			try {

				JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				objQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
				objQuery.join(ObjectiveCycleEntity.class, "o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(), "LEFT");
				objQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
				Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objQuery, argMap, vpf);
				StringBuilder whereClause = (StringBuilder) map.get("whereClause");
				List<Object> params = (List<Object>) map.get("params");

				// placeholder for the order clause used when sorting by status
				whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
				objQuery.where(whereClause.toString(), params.toArray());
				objQuery.limit(pageable.getPageSize()).offset(offset);
				// The count SQL is taken before order() is called below, so it carries no ORDER
				// BY.
				String countSql = objQuery.getSql(ObjectiveEntity.class, true);
				countSql = countSql.replace(("$ORDER_BY_STATUS_PLACEHOLDER$"), "");
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

				String oracleTitleOrder = buildObjSearchOrderClause(objQuery, sort, orderClause, databaseProductName, argMap);
				boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
				// Non-status sorts go through order(). A status sort is inserted at the
				// placeholder instead, so it must not be added twice.
				if (orderClause.length() > 0 && !isSortByStatus) {
					objQuery.order(orderClause.toString());
				}

				String sql = objQuery.getSql(ObjectiveEntity.class);
				sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
				// Main and count SQL get the same placeholder substitutions, because both are
				// bound with the same parameters from objQuery.
				sql = getSql(view, vpf, sql);
				countSql = getSql(view, vpf, countSql);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					// The page query runs only when the count found rows.
					if (total > 0) {
						List<Objective> objectives = new ArrayList<>();
						getObjectives(connection, objQuery, sql, objectives);
						objectives.forEach(objective -> {
							resultList.add(new TodoItem<Objective>(SearchEntityEnum.OBJECTIVE.getType(), objective));
						});
					}
				}
			} catch (SQLException e) {
				logger.error("Exception in getObjectiveTodos", e);
			}

			boolean showMore = limit > resultList.size() ? false : total > limit;

			results.setShowMore(showMore);

			// Next start index for the caller's paging: offset plus the rows added here.
			results.setStartIndex(offset + resultList.size());

			results.getTodos().addAll(resultList);

			return results;

		});
	}

	private String setSortQuery(StringBuilder orderClause, String databaseProductName, String oracleTitleOrder, boolean isSortByStatus, String sql) {
		// On Oracle with no order clause, the order returned by buildObjSearchOrderClause is
		// appended to the end of the SQL.
		if (databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
			sql = sql + oracleTitleOrder;
		}
		if (orderClause.length() > 0 && isSortByStatus) {
			sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", orderClause.toString());
		} else {
			sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
		}
		return sql;
	}

	/**
	 * Groups objectives by unit id so that a single IN query loads every distinct unit once. Each
	 * matching objective then gets a UnitVo holding only id and name. Objectives whose unit id
	 * finds no row keep their existing unit.
	 */
	private void setUnits(Connection connection, List<Objective> resultList) {
		Map<Long, List<Objective>> unitMap = new HashMap<>();
		resultList.stream().filter(o -> o.getUnit() != null).collect(Collectors.toList()).forEach(o -> {

			if (!unitMap.containsKey(o.getUnit().getId())) {
				unitMap.put(o.getUnit().getId(), new ArrayList<>());
			}
			unitMap.get(o.getUnit().getId()).add(o);
		});

		// No units means no query, which also avoids an empty IN list.
		if (unitMap.isEmpty()) {
			return;
		}

		try {

			StringBuilder where = new StringBuilder("ID IN (");
			where.append(String.join(", ", Iterables.transform(unitMap.keySet(), Functions.constant("?"))));
			where.append(")");

			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME", false);
			q.from(UnitEntity.class);

			// The placeholders and the parameters both come from the same unchanged keySet, so
			// their count and order match.
			q.where(where.toString(), unitMap.keySet().toArray());

			String unitSql = q.getSql(UnitEntity.class);

			TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query: " + unitSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query params: " + Arrays.toString(unitMap.keySet().toArray()));

			try (PreparedStatement stmtOt = connection.prepareStatement(unitSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery()) {
					long id;
					String name;

					while (rsOt.next()) {

						id = rsOt.getLong(1);
						name = rsOt.getString(2);

						if (unitMap.containsKey(id)) {
							for (Objective obj : unitMap.get(id)) {
								obj.setUnit(new UnitVo(id, null, name));
							}
						}
					}
				}
			}

		} catch (SQLException e) {
			logger.error("Error while setting units", e);
		}

	}

	private String replacePermissionSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replacePermissionCommentSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_COMMENT_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_COMMENT_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replacePermissionLinkSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_LINK_SUBQUERY$", teamSubQuerySql);

		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_LINK_SUBQUERY$", userSubQuerySql);

		return sql;
	}

	private String replaceFilterSubQueries(ObjectiveFilterVo filters, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY$", filters.getKrSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY$", filters.getOwnerSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY$", filters.getOwnerTeamSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY$", filters.getTeamLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY$", filters.getLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TODO_SUBQUERY$", filters.getTodoSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_PLACEHOLDER$", filters.getConfStatusSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_PLACEHOLDER$", filters.getConfScoreSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_PLACEHOLDER$", filters.getStartDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_PLACEHOLDER$", filters.getDueDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$", filters.getPunchInDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_PLACEHOLDER$", filters.getCreatedDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$", filters.getModifiedDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY$", filters.getKrCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY$", filters.getKrModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_PLACEHOLDER$", filters.getKrProgressSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY$", filters.getIsLinkSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY$", filters.getIsNotLinkSubQuery());
		if (filters.getCustomFieldSubQueries() != null) {
			for (Long customeFieldId : filters.getCustomFieldSubQueries().keySet()) {
				// Each custom field has its own marker built from its id on both sides. Example:
				// id 42 gives "$42_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_42$".
				sql = CommonUtils.replaceIfExists(sql, "$" + customeFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customeFieldId + "$",
						filters.getCustomFieldSubQueries().get(customeFieldId));
			}
		}
		return sql;
	}

	/**
	 * Sub-filter markers carry a _FILTER or _SUB_ suffix, so they stay apart from the main filter
	 * markers handled in replaceFilterSubQueries.
	 */
	private String replaceSubFilterSubQueries(ObjectiveFilterVo filters, String sql) {
		sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY_FILTER$", filters.getKrSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY_FILTER$", filters.getOwnerSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY_FILTER$", filters.getOwnerTeamSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$", filters.getTeamLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY_FILTER$", filters.getLabelSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfStatusSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfScoreSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getStartDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getDueDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getPunchInDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getCreatedDateSubQuery());
		
		sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getModifiedDateSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY_FILTER$", filters.getKrCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY_FILTER$", filters.getKrModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$", filters.getKrProgressSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsLinkSubQuery());

		sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsNotLinkSubQuery());
		return sql;
	}

	/**
	 * Every "?" appended to whereClause must have its value added to params at the same moment and
	 * in the same order, because the list is bound positionally. Each OR branch and the trailing
	 * NOT IN append their values in the order their placeholders appear.
	 */
	private void buildPermissionWhereClause(Connection connection, User loggedInUser, ViewPermFilter vpFilter,
			StringBuilder whereClause, List<Object> params, boolean unitsEnabled, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		// With no filter, nothing is appended and params is left unchanged.
		if (vpFilter == null) {
			return;
		}

		List<String> restrictions = new ArrayList<String>();
		if (CollectionUtils.isNotEmpty(vpFilter.getAnyTypes())) {
			StringBuilder conditions = new StringBuilder();
			// objective_type IN any types
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getAnyTypes(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getAnyTypes());
			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getOwnerTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			// owner_id = loggedinuser.id and objective_type IN ( owner  types
			// )
			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" = ")
					.append("?");
			params.add(loggedInUser.getId());

			conditions.append(" AND ");

			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getOwnerTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getOwnerTypes());

			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getCreatorTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			// created_by = loggedinuser.accountId and objective_type IN (
			// creator types )
			conditions.append(alias).append(".").append("created_by".toUpperCase()).append(" = ")
					.append("?");
			params.add(loggedInUser.getAccountId());

			conditions.append(" AND ");

			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getCreatorTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getCreatorTypes());

			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		// objectives of shared types that are shared with everyone, the
		// user's unit, the user or one of the user's teams
		buildPermissionShareClause(connection, loggedInUser, vpFilter, params, unitsEnabled, restrictions, alias,
				userPlaceHolder, teamPlaceHolder);

		if (vpFilter.isHasTeamMember()) {
			// TeamMember=loggedInUser.id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			subQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "perut");
			subQ.where("perut." + "user_id".toUpperCase() + " = ?",
					new Object[] { loggedInUser.getId() });
			String subSql = subQ.getSql(UserTeamEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			// The team subquery's SQL is inlined, so its own "?" is bound from this outer params
			// list. The user id has to be added here, right after the branches before it.
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());
		}

		if (vpFilter.isHasTeamLead()) {
			// teamLead = loggedInUser.Id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(TeamEntity.class).alias(TeamEntity.class, "pert");
			subQ.where("pert." + "lead_id".toUpperCase() + " = ?", new Object[] { loggedInUser.getId() });
			String subSql = subQ.getSql(TeamEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());
		}

		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectTeams())) {
			StringBuilder conditions = new StringBuilder();
			// team_id IN indirect teams
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getIndirectTeams(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getIndirectTeams());

			restrictions.add(conditions.toString());
		}

		// This grants the objectives of the user's direct reports, and only those of type
		// OBJECTIVE_USER. The subquery's manager id is bound right after any indirect team ids.
		if (vpFilter.isHasManager()) {
			// manager =loggedInUser.Id
			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
			subQ.where("peru." + "manager_id".toUpperCase() + " = ?",
					new Object[] { loggedInUser.getId() });
			String subSql = subQ.getSql(UserEntity.class);

			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			conditions.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		// Indirect reporters are matched only for OBJECTIVE_USER objectives. Their ids come before
		// the type value in params.
		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectReporters())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");

			conditions.append(alias).append(".").append("owner_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getIndirectReporters(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getIndirectReporters());

			conditions.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			conditions.append(")");
			restrictions.add(conditions.toString());
		}

		// The permission branches are ORed together, so any one of them grants visibility. With no
		// branch at all, no restriction group is added, and the query is limited only by NOT IN
		// below. The leading " AND " assumes the caller's clause already has a condition.
		if (!restrictions.isEmpty()) {
			whereClause.append(" AND ").append("(");
			whereClause.append(String.join(" OR ", restrictions));
			whereClause.append(")");
		}

		// Hidden types are ANDed after the OR group, so they override every grant above. Their
		// values follow all branch values in params.
		if (CollectionUtils.isNotEmpty(vpFilter.getNotVisibleTypes())) {
			// objective_type NOT in notVisibleTypes
			whereClause.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" NOT IN (")
					.append(String.join(", ",
							Iterables.transform(vpFilter.getNotVisibleTypes(), Functions.constant("?"))))
					.append(")");

			params.addAll(vpFilter.getNotVisibleTypes());
		}
	}

	/**
	 * Adds one restriction: the objective is shared with value 1, or via unit, user or active
	 * team, and its type is one of the shared types. Nothing is added when there are no shared
	 * types.
	 */
	private void buildPermissionShareClause(Connection connection, User loggedInUser, ViewPermFilter vpf,
			List<Object> params, boolean unitsEnabled, List<String> restrictions, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		if (CollectionUtils.isEmpty(vpf.getSharedTypes())) {
			return;
		}

		StringBuilder conditions = new StringBuilder();
		conditions.append("((");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		// The value 1 is bound for the shared_with placeholder just above. The unit branch that
		// may follow must add its values after it.
		params.add(Integer.valueOf(1));

		if (unitsEnabled) {
			sharedWithUnitCondition(conditions, loggedInUser, params, alias);
		}

		// user sharing rows where
		// objective_id = objective.id && user_id = :userId

		JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		StringBuilder userWhere = new StringBuilder();
		userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		userWhere.append(alias).append(".").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");

		userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ?");
		params.add(loggedInUser.getId());

		userSubQuery.from(ObjectiveUserSharingEntity.class)
				.alias(ObjectiveUserSharingEntity.class, "ous")
				.where(userWhere.toString(), new Object[] { loggedInUser.getId() });

		// The subquery SQL is kept on the filter, and only userPlaceHolder goes into the
		// condition. The user id was already added to params at this point, so its "?" must end up
		// exactly where the placeholder sits.
		vpf.setPermUserSubQuery(userSubQuery.getSql(ObjectiveUserSharingEntity.class));

		conditions.append(" OR ");
		conditions.append(" EXISTS (").append(userPlaceHolder).append(")");

		// Only active teams count. If none are active, neither the team EXISTS nor its ids are
		// added, so the user branch alone remains.
		if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			List<Long> teamIds = loggedInUser.getTeams().stream().filter(t -> Boolean.TRUE.equals(t.getIsActive()))
					.map(Team::getId).collect(Collectors.toList());

			// team sharing rows where
			// objective_id = objective.id && (team_id IN (teamIds))
			if (CollectionUtils.isNotEmpty(teamIds)) {
				JdbcQuery teamSubQuery = new JdbcQuery(connection, ao, "ots." + "objective_id".toUpperCase(), false);
				StringBuilder teamWhere = new StringBuilder();
				teamWhere.append("ots.").append("objective_id".toUpperCase()).append(" = ");
				teamWhere.append(alias).append(".").append(teamSubQuery.processId("id".toUpperCase()));
				teamWhere.append(" AND ");

				teamWhere.append("ots.").append("team_id".toUpperCase()).append(" IN ( ");

				teamWhere.append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");

				params.addAll(teamIds);

				teamSubQuery.from(ObjectiveTeamSharingEntity.class)
						.alias(ObjectiveTeamSharingEntity.class, "ots")
						.where(teamWhere.toString(), teamIds.toArray());

				// The team subquery follows the same rule as the user one: its ids are already in
				// params. It may only be put where teamPlaceHolder stands, after the user
				// placeholder.
				vpf.setPermTeamSubQuery(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class));

				conditions.append(" OR ");
				conditions.append(" EXISTS (").append(teamPlaceHolder).append(")");
			}
		}

		conditions.append(")").append(" AND ");

		conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
				.append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?"))))
				.append(")");

		params.addAll(vpf.getSharedTypes());

		conditions.append(")");

		restrictions.add(conditions.toString());
	}

	/**
	 * Appends "OR (shared_with = 4 AND (...))". Example: teams A (active, unit 7) and B (inactive)
	 * give "UNIT_ID IN (?) OR UNIT_ID IS NULL" with params [4, 7]. With no active team that has a
	 * unit, only "UNIT_ID IS NULL" is written.
	 */
	private void sharedWithUnitCondition(StringBuilder conditions, User loggedInUser, List<Object> params,
			String alias) {
		conditions.append(" OR (");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(Integer.valueOf(4));

		conditions.append(" AND (");

		List<Long> units = (List) ((Set) Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()))
				.stream()
				.filter(t -> t.getUnit() != null && t.getUnit().getId() != null
						&& Boolean.TRUE.equals(t.getIsActive()))
				.map(Team::getUnit).map(Unit::getId).collect(Collectors.toList());

		boolean untitledUnit = CollectionUtils.isEmpty(units);

		if (!untitledUnit) {
			if (!units.isEmpty()) {
				conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IN ( ");
				conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");

				params.addAll(units);
			}

			// A user with any inactive team, or a team without a unit, also sees unit shares that
			// have no unit. This check runs over all teams, not just the filtered ones.
			untitledUnit = loggedInUser.getTeams().stream()
					.anyMatch(t -> !Boolean.TRUE.equals(t.getIsActive()) || t.getUnit() == null);

			if (untitledUnit) {
				conditions.append(" OR ");
			}
		}

		if (untitledUnit) {
			conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
		}

		conditions.append("))");
	}

	/**
	 * The map keys are label ids, not objective ids. Each objective in a key's list gets the team
	 * label of that key. An empty map returns early so that no empty "IN ()" is built.
	 */
	private void setTeamTypes(Connection connection, Map<Long, List<Objective>> teamTypeObjectives) {
		if (teamTypeObjectives.isEmpty()) {
			return;
		}

		try {
			StringBuilder where = new StringBuilder("ID IN (");
			where.append(
					String.join(", ", Iterables.transform(teamTypeObjectives.keySet(), Functions.constant("?"))));
			where.append(")");
			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME, LEVEL_INITIALS", false);
			q.from(LabelEntity.class);
			q.where(where.toString(), teamTypeObjectives.keySet().toArray());

			String labelSql = q.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query: " + labelSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query params: "
					+ Arrays.toString(teamTypeObjectives.keySet().toArray()));

			try (PreparedStatement stmtOt = connection.prepareStatement(labelSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery();) {
					while (rsOt.next()) {
						// The id is read as int and widened to long, so the containsKey lookup
						// boxes it to a Long that matches the map keys.
						long id = rsOt.getInt(1);
						String name = rsOt.getString(2);
						String levelInitials = rsOt.getString(3);

						if (teamTypeObjectives.containsKey(id)) {
							for (Objective obj : teamTypeObjectives.get(id)) {
								// Objectives without a team are skipped even when their label row
								// is found.
								if (obj.getTeam() != null) {
									Label label = new LabelVo(id, name);
									label.setType(Label.TEAM_LABEL);
									label.setLevelInitials(levelInitials);
									obj.getTeam().setLabel(label);
								}
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors are logged and swallowed. The objectives keep whatever team label they
			// had, and the caller is not told.
			logger.error("Error while setting team labels", e);
		}
	}

	/**
	 * Adds every label linked to the given objectives, one row per label link. The map values must
	 * be ObjectiveVo instances because of the cast below. An empty map returns early.
	 */
	private void setLabels(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		List<Long> objIds = objMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		List<String> lblFields = new ArrayList<>();
		lblFields.add("l." + "id".toUpperCase());
		lblFields.add("l." + "name".toUpperCase());
		lblFields.add("ol." + "objective_id".toUpperCase());
		String labelFieldsStr = StringUtils.join(lblFields, ",");

		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);
			labelQuery
					.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol").join(
							ObjectiveLabelEntity.class, "ol." + "label_id".toUpperCase() + " = l."
									+ "id".toUpperCase());

			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ol." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);
			labelQuery.where(whereClause.toString(), params.toArray());

			String labelQuerySql = labelQuery.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query: " + labelQuerySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query params: "
					+ Arrays.toString(params.toArray()));

			try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			) {
				labelQuery.setParameters(stmtLabels);
				try (ResultSet rsLabels = stmtLabels.executeQuery();) {
					while (rsLabels.next()) {
						long labelId = rsLabels.getLong(1);
						String labelName = rsLabels.getString(2);
						long objId = rsLabels.getLong(3);

						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						// Rows for objectives not in the map are ignored.
						if (obj != null) {
							LabelVo l = new LabelVo(labelId, labelName);
							obj.addLabel(l);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setLabels", e);
		}
	}

	/**
	 * Adds the users that each objective is shared with, one row per sharing link. Like setLabels,
	 * it needs ObjectiveVo values and returns early on an empty map.
	 */
	private void setSharedUsers(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		List<Long> objIds = objMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		List<String> uFields = new ArrayList<>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		uFields.add("ou." + "objective_id".toUpperCase());
		String uFieldsStr = StringUtils.join(uFields, ",");

		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();
		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
			query.alias(UserEntity.class, "u").alias(ObjectiveUserSharingEntity.class, "ou").join(
					ObjectiveUserSharingEntity.class, "ou." + "user_id".toUpperCase() + " = u."
							+ "id".toUpperCase());

			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ou." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			query.where(whereClause.toString(), params.toArray());

			String querySql = query.getSql(UserEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedUsers sql query: " + querySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setSharedUsers sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			) {
				query.setParameters(stmtUsers);

				try (ResultSet rsUsers = stmtUsers.executeQuery();) {
					while (rsUsers.next()) {
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						// getInt gives 0 for a SQL NULL status, so a missing status shows up as 0,
						// not null.
						Integer sharedUserStatus = rsUsers.getInt(4);
						long objId = rsUsers.getLong(5);
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							UserVo userVo = new UserVo(userId, null, userKey, userKey, null, dispName);
							userVo.setStatus(sharedUserStatus);
							obj.addSharedUser(userVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedUsers", e);
		}
	}

	/*
	 * DAO for objectives stored through ActiveObjects. The set* helpers fill related data for many
	 * objectives at once, with one JDBC query per kind of data, over a map keyed by objective id.
	 */

    /**
     * Adds to each objective in objMap the teams it is shared with, each with its label, using one
     * query for the whole map. An empty map returns before any SQL.
     */
    private void setSharedTeams(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "t" + "." + "id".toUpperCase());
        tFields.add(
                "t" + "." + "name".toUpperCase());
        tFields.add(
                "t" + "." + "is_active".toUpperCase());
        tFields.add(
                "ot" + "." + "objective_id".toUpperCase());
        tFields.add(
                "l" + "." + "id".toUpperCase());
        tFields.add(
                "l" + "." + "name".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery sharedTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);

            // Only teams with a sharing row for one of the given objectives come back, because the
            // WHERE clause tests the ot columns. A team shared with several of these objectives
            // yields one row per objective.
            sharedTeamsQuery.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(ObjectiveTeamSharingEntity.class, "ot")
                    .alias(LabelEntity.class, "l");

            sharedTeamsQuery.join(ObjectiveTeamSharingEntity.class,
                    "ot" + "." + "team_id".toUpperCase() + " = "
                            + "t" + "." + "id".toUpperCase(),
                    "LEFT");

            sharedTeamsQuery.join(LabelEntity.class,
                    "l" + "." + "id".toUpperCase() + " = "
                            + "t" + "." + "label_id".toUpperCase(), "LEFT");

            // One placeholder per objective id. For example, ids [7, 9] give "ot.OBJECTIVE_ID IN (
            // ?, ? ) " with params [7, 9]. The map is non-empty here, so the list is never empty.
            String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
            whereClause.append("ot" + "." + "objective_id".toUpperCase() + " IN ( "
                    + idCommaList + " ) ");

            params.addAll(objIds);

            sharedTeamsQuery.where(whereClause.toString(), params.toArray());

            String querySql = sharedTeamsQuery.getSql(TeamEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                sharedTeamsQuery.setParameters(stmtTeams);

                try (ResultSet rsTeams = stmtTeams.executeQuery()) {

                    while (rsTeams.next()) {

                        // Column indexes follow the order of tFields; adding or reordering a field
                        // means shifting these reads too.
                        long teamId = rsTeams.getLong(1);
                        String teamName = rsTeams.getString(2);
                        // getBoolean reads SQL NULL as false.
                        Boolean isActive = rsTeams.getBoolean(3);
                        long objId = rsTeams.getLong(4);
                        // LABEL is a LEFT join, so a team without a label comes back with label id
                        // 0 and a null name, since getLong returns 0 for SQL NULL.
                        long labelId = rsTeams.getLong(5);
                        String labelName = rsTeams.getString(6);

                        // Values of objMap must be ObjectiveVo instances. Any other type throws
                        // here, is caught below, and stops the remaining rows from being applied.
                        ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);

                        // Rows whose objective id is not a key of objMap are skipped.
                        if (obj != null) {

                            TeamVo teamVo = new TeamVo(teamId, teamName);
                            teamVo.setIsActive(isActive);

                            LabelVo labelVo = new LabelVo(labelId, labelName);
                            teamVo.setLabel(labelVo);

                            obj.addSharedTeam(teamVo);
                        }

                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so callers get objectives holding whatever teams
            // were added before the error.
            logger.error("Exception in setSharedTeams", e);
        }
    }

    /**
     * Sets each owner's teams from the user-team links, using one query for all owners. An owner
     * of several objectives appears once per objective in userIds, which only repeats a
     * placeholder.
     */
    private void setOwnerTeams(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();

        List<Long> userIds = objMap.entrySet().stream()
                .filter(o -> o.getValue().getOwner() != null)
                .map(o -> o.getValue().getOwner().getId()).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "t" + "." + "id".toUpperCase());
        tFields.add(
                "t" + "." + "name".toUpperCase());
        tFields.add(
                "t" + "." + "is_active".toUpperCase());
        tFields.add(
                "ut" + "." + "user_id".toUpperCase());
        tFields.add(
                "l" + "." + "id".toUpperCase());
        tFields.add(
                "l" + "." + "name".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery ownerTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);

            ownerTeamsQuery.from(TeamEntity.class)
                    .alias(TeamEntity.class, "t")
                    .alias(UserTeamEntity.class, "ut")
                    .alias(LabelEntity.class, "l");

            ownerTeamsQuery.join(UserTeamEntity.class,
                    "ut" + "." + "team_id".toUpperCase() + " = " + "t" + "." + "id".toUpperCase(), "LEFT");

            ownerTeamsQuery.join(LabelEntity.class,
                    "l" + "." + "id".toUpperCase() + " = "
                            + "t" + "." + "label_id".toUpperCase(), "LEFT");

            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
            whereClause.append("ut" + "." + "user_id".toUpperCase()
                    + " IN ( " + idCommaList + " ) ");

            params.addAll(userIds);

            ownerTeamsQuery.where(whereClause.toString(), params.toArray());

            String querySql = ownerTeamsQuery.getSql(TeamEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtTeams = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                ownerTeamsQuery.setParameters(stmtTeams);

                try (ResultSet rsTeams = stmtTeams.executeQuery()) {

                    while (rsTeams.next()) {

                        long teamId = rsTeams.getLong(1);
                        String teamName = rsTeams.getString(2);
                        Boolean isActive = rsTeams.getBoolean(3);
                        long userId = rsTeams.getLong(4);
                        long labelId = rsTeams.getLong(5);
                        String labelName = rsTeams.getString(6);

                        List<TeamVo> teams = userTeamsMap.get(userId);

                        // The first row for a user starts its list.
                        if (teams == null) {
                            userTeamsMap.put(userId, new ArrayList<>());
                        }

                        TeamVo teamVo = new TeamVo(teamId, teamName);
                        teamVo.setIsActive(isActive);
                        LabelVo labelVo = new LabelVo(labelId, labelName);
                        teamVo.setLabel(labelVo);

                        userTeamsMap.get(userId).add(teamVo);
                    }
                }
            }

            // ----------- update the obj map -------------
            for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {

                if (objKeyVal.getValue().getOwner() != null) {

                    Long userId = objKeyVal.getValue().getOwner().getId();

                    // Owners with no team rows keep whatever teams they already had.
                    if (userTeamsMap.get(userId) != null) {
                        // Each objective's owner gets its own set, built from the list collected
                        // for that user.
                        objKeyVal.getValue().getOwner().setTeams(new HashSet<>(userTeamsMap.get(userId)));
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Exception in setOwnerTeams", e);
        }
    }

    /**
     * Sets each owner's designation, using one query for all owners. The join to the user table is
     * inner, so users without a designation return no row and keep their current designation.
     */
    private void setOwnerDesignation(Connection connection, Map<Long, Objective> objMap) {

        if (objMap.isEmpty()) {
            return;
        }

        Map<Long, DesignationVo> userTeamsMap = new HashMap<>();

        List<Long> userIds = objMap.entrySet().stream()
                .filter(o -> o.getValue().getOwner() != null)
                .map(o -> o.getValue().getOwner().getId()).collect(Collectors.toList());

        List<String> tFields = new ArrayList<>();
        tFields.add(
                "d" + "." + "id".toUpperCase());
        tFields.add(
                "d" + "." + "name".toUpperCase());
        tFields.add(
                "u" + "." + "id".toUpperCase());

        String tFieldsStr = StringUtils.join(tFields, ",");

        List<Object> params = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();

        try {
            JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);

            query
                    .alias(DesignationEntity.class, "d")
                    .alias(UserEntity.class, "u")
                    .join(UserEntity.class, "u" + "." + "DESIGNATION_ID" + " = " + "d" + "." + "ID");

            String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));

            whereClause.append("u" + "." + "id".toUpperCase()
                    + " IN ( " + idCommaList + " ) ");

            params.addAll(userIds);

            query.where(whereClause.toString(), params.toArray());

            String querySql = query.getSql(DesignationEntity.class);

            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query: " + querySql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query params: " + Arrays.toString(params.toArray()));

            try (PreparedStatement stmtDesignations = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY)) {

                query.setParameters(stmtDesignations);

                try (ResultSet rsDesg = stmtDesignations.executeQuery()) {

                    while (rsDesg.next()) {

                        // Column order follows tFields: designation id, designation name, user id.
                        long desigId = rsDesg.getLong(1);
                        String desigName = rsDesg.getString(2);
                        long userId = rsDesg.getLong(3);

                        DesignationVo designationVo = new DesignationVo();
                        designationVo.setId(desigId);
                        designationVo.setName(desigName);

                        userTeamsMap.put(userId, designationVo);
                    }
                }
            }

            // ----------- update the obj map -------------
            for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {

                if (objKeyVal.getValue().getOwner() != null) {

                    Long userId = objKeyVal.getValue().getOwner().getId();

                    if (userTeamsMap.get(userId) != null) {
                        objKeyVal.getValue().getOwner().setDesignation(userTeamsMap.get(userId));
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Exception in setOwnerDesignation", e);
        }
    }

    /**
     * Resolves createdBy and modifiedBy keys to users with a single lookup. The set drops keys
     * repeated across objectives or within one.
     */
    private void setCreatedAndModifiedBy(Long companyId, Map<Long, Objective> objMap) {
        Set<String> userKeys = new HashSet<>();
        Map<String, UserVo> userMap = new HashMap<>();

        for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
            if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
                userKeys.add(objKeyVal.getValue().getCreatedBy());
            }
            if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
                userKeys.add(objKeyVal.getValue().getModifiedBy());
            }
        }

        List<User> users = userDao.findByKeys(companyId, userKeys);

        if (CollectionUtils.isNotEmpty(users)) {
            for (User user : users) {
                userMap.put(user.getKey(), UserVo.populate(user));
            }
        }

        // ----------- update the obj map -------------
        for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
            // A key that matched no user sets null here; a blank key leaves the field untouched.
            if (!StringUtils.isBlank(objKeyVal.getValue().getCreatedBy())) {
                String userKey = objKeyVal.getValue().getCreatedBy();
                objKeyVal.getValue().setCreatedByUser(userMap.get(userKey));
            }

            if (!StringUtils.isBlank(objKeyVal.getValue().getModifiedBy())) {
                String userKey = objKeyVal.getValue().getModifiedBy();
                objKeyVal.getValue().setModifiedByUser(userMap.get(userKey));
            }
        }
    }

    /**
     * Loads labels, then shared users and teams, for one objective.
     */
    private void setObjectiveRelatedEntity(Objective objective) {
        setObjectiveLabels(objective);
        setObjectiveSharings(objective);
    }

    private void setObjectiveLabels(Objective objective) {
        Set<Label> labels = new HashSet<>();
        // Replaces the objective's labels with those linked in the database, loading each label by
        // its id.
        Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objective.getId());
        ObjectiveLabelEntity[] labelEntities = ao.find(ObjectiveLabelEntity.class, query);
        for (ObjectiveLabelEntity entity : labelEntities) {
            LabelEntity label = ao.get(LabelEntity.class, entity.getLabel().getID());
            labels.add(LabelConverter.labelEntityToVo(label, new LabelConverterConfig()));
        }

        objective.setLabels(labels);

    }

    private void setObjectiveSharings(Objective objective) {
        // Read-only executor that does not require a new transaction. Both sharing queries run on
        // the connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute(connection -> {
                    Map<Long, Objective> objMap = new HashMap<>();
                    objMap.put(objective.getId(), objective);
                    setSharedUsers(connection, objMap);
                    setSharedTeams(connection, objMap);
                    return objective;
                }
        );
    }

    /**
     * Applies the non-null fields of objectiveVo to the stored objective, resyncs its label, user
     * and team links, and records an UPDATED history entry carrying the prior state.
     */
    @Override
    public Objective update(final Long companyId, final ObjectiveVo objectiveVo) {
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;

        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        objConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
        objConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConverterConfig);

        if (entity != null) {
            // oldState is built, and its labels and sharings loaded, before any change, so the
            // history entry compares against the stored values.
            oldState = ObjectiveConverter.toObjectiveImpl(entity, objConverterConfig);

            setObjectiveRelatedEntity(oldState);

            setObjectiveBasicFields(objectiveVo, entity);

            // A null type leaves both type and team unchanged. For OBJECTIVE_TEAM the VO must
            // carry a team, because its id is read without a check; any other type clears the
            // team.
            if (objectiveVo.getType() != null) {
                entity.setType(objectiveVo.getType());
                if (objectiveVo.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
                    TeamEntity team = ao.get(TeamEntity.class, objectiveVo.getTeam().getId());
                    entity.setTeam(team);
                }
                else {
                    entity.setTeam(null);
                }
            }

            if (objectiveVo.getConfStatus() != null) {
                entity.setConfStatus(objectiveVo.getConfStatus());
            }

            // For example, id 42 with title "Grow revenue" gives "OBJ-42 Grow revenue". A null
            // title falls back to the stored title, while an empty title gives "OBJ-42 ".
            StringBuilder okrConcat = new StringBuilder();
            okrConcat.append("OBJ-").append(objectiveVo.getId())
                    .append(" ")
                    .append(Optional.ofNullable(objectiveVo.getTitle()).map(val -> val.length() > 0 ? val : "").orElse(oldState.getTitle()));

            entity.setOkrConcat(okrConcat.toString());
            // confScore is copied even when null, unlike the fields set above.
            entity.setConfScore(objectiveVo.getConfScore());

            // A null unit clears the unit rather than keeping the stored one.
            if (objectiveVo.getUnit() != null) {
                UnitEntity unit = ao.get(UnitEntity.class, objectiveVo.getUnit().getId());
                entity.setUnit(unit);
            }
            else {
                entity.setUnit(null);
            }

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, objConverterConfig);
        // Reloads labels and sharings from the saved state. This runs before the stale links are
        // deleted below, so objective still holds them at this point.
        setObjectiveRelatedEntity(objective);

        // Links to labels, users and teams no longer present in objectiveVo are removed before new
        // entries are created.
        deleteObjectiveLabel(objective.getId(), objectiveVo);
        deleteObjectiveUsers(objective.getId(), objectiveVo);
        deleteObjectiveTeams(objective.getId(), objectiveVo);
        createObjectiveRelatedEntries(objectiveVo, objective);

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

    /**
     * Copies each field only when it is non-null, so null means keep the stored value; none of
     * these fields can be cleared through this method. Cycle and owner are looked up by id.
     */
    private void setObjectiveBasicFields(ObjectiveVo objectiveVo, ObjectiveEntity entity) {
        if (objectiveVo.getDueDate() != null) {
            entity.setDueDate(objectiveVo.getDueDate());
        }

        if (objectiveVo.getIsDeleted() != null) {
            entity.setIsDeleted(objectiveVo.getIsDeleted());
        }

        if (objectiveVo.getDescription() != null) {
            entity.setDescription(objectiveVo.getDescription());
        }

        if (objectiveVo.getProgress() != null) {
            entity.setProgress(objectiveVo.getProgress());
        }

        if (objectiveVo.getPunchInTime() != null) {
            entity.setPunchInTime(objectiveVo.getPunchInTime());
        }

        if (objectiveVo.getVisibility() != null) {
            entity.setVisibility(objectiveVo.getVisibility());
        }

        if (objectiveVo.getStartDate() != null) {
            entity.setStartDate(objectiveVo.getStartDate());
        }

        if (objectiveVo.getStatus() != null) {
            entity.setStatus(objectiveVo.getStatus());
        }

        if (objectiveVo.getTitle() != null) {
            entity.setTitle(objectiveVo.getTitle());
        }

        if (objectiveVo.getObjectiveCycle() != null) {
            ObjectiveCycleEntity cycle = ao.get(ObjectiveCycleEntity.class, objectiveVo.getObjectiveCycle().getId());
            entity.setObjectiveCycle(cycle);
        }

        if (objectiveVo.getOwner() != null) {
            UserEntity owner = ao.get(UserEntity.class, objectiveVo.getOwner().getId());
            entity.setOwner(owner);
        }

        if (objectiveVo.getIsArchived() != null) {
            entity.setIsArchived(objectiveVo.getIsArchived());
        }

    }

    @Override
    public Objective updateFromDailyJob(final Long companyId, final ObjectiveVo objectiveVo) {
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;
        if (entity != null) {
            oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

            if (objectiveVo.getStatus() != null) {
                entity.setStatus(objectiveVo.getStatus());
            }
            if (objectiveVo.getConfStatus() != null) {
                entity.setConfStatus(objectiveVo.getConfStatus());
            }
            entity.setConfScore(objectiveVo.getConfScore());

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        final Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

    /**
     * Deletes the objective's label links whose label id is not among objectiveVo's labels. A null
     * label list deletes every link.
     */
    private void deleteObjectiveLabel(Long objectiveId, ObjectiveVo objectiveVo) {
        List<Long> excludeList = new ArrayList<>();
        if (objectiveVo.getLabels() != null) {
            for (Label label : objectiveVo.getLabels()) {
                excludeList.add(label.getId());
            }
        }
        Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
        ObjectiveLabelEntity[] entities = ao.find(ObjectiveLabelEntity.class, query);

        for (ObjectiveLabelEntity entity : entities) {
            if (!excludeList.contains(entity.getLabel().getID())) {
                ao.delete(entity);
            }
        }
    }

	/*
	 * DAO implementation for objectives, their grades and alignments.
	 */

  /**
   * Removes user sharing rows that the new sharing state no longer covers. Rows are loaded and
   * deleted one by one.
   */
  private void deleteObjectiveUsers(Long objectiveId, ObjectiveVo objectiveVo) {
    // delete from objective user sharing
    List<Long> excludeList = new ArrayList<>();
    if(objectiveVo.getSharedUsers() != null) {
      for (User user : objectiveVo.getSharedUsers()) {
        excludeList.add(user.getId());
      }
    }

    // Prepare the query condition object to delete the objective records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, query);
    for (ObjectiveUserSharingEntity entity : entities) {
      // Even if you select a handful of users for sharing, you are intending to share with all
      if (!excludeList.contains(entity.getUser().getId()) || SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
        ao.delete(entity);
      }
    }
  }

  private void deleteObjectiveTeams(Long objectiveId, ObjectiveVo objectiveVo) {
    // delete from objective team sharing
    List<Long> excludeList = new ArrayList<>();
    if(objectiveVo.getSharedTeams() != null) {
      for (Team team : objectiveVo.getSharedTeams()) {
        excludeList.add(team.getId());
      }
    }

    // Prepare the query condition object to delete the objective records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveTeamSharingEntity[] entities = ao.find(ObjectiveTeamSharingEntity.class, query);
    for(ObjectiveTeamSharingEntity entity : entities) {
      // Even if you select a handful of teams for sharing, you are intending to share with all
      if( !excludeList.contains(entity.getTeam().getId()) || SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
        ao.delete(entity);
      }
    }
  }

  @Override
  public Optional<Objective> findByObjectiveId(final Long companyId, final Long objectiveId,
      final ObjectiveConverterConfig objectiveConverterConfig) {
    Objective objective  =  null;
    // Null or non-positive ids yield an empty result without a lookup. Unlike findById, this
    // returns soft-deleted objectives too.
    if(objectiveId != null && objectiveId > 0L) {
      final ObjectiveEntity entity = this.ao.get(ObjectiveEntity.class, objectiveId);
      if (entity != null) {
        objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);
      }
    }
    return Optional.ofNullable(objective);
  }

  @Override
  public Optional<Objective> findById(final Long companyId, final Long objectiveId, final ObjectiveConverterConfig objConverterConfig) {
    Objective objective = null;
    if(objectiveId != null && objectiveId > 0L) {
      Map<Long, Objective> result = this.findByIds(java.util.Arrays.asList(objectiveId), objConverterConfig);
      objective = result.get(objectiveId);
      // Only objectives whose deleted flag is explicitly FALSE are returned. A null flag is
      // treated like a deleted objective and yields an empty result.
      if (objective != null && Boolean.FALSE.equals(objective.getIsDeleted())) {
        // Labels are loaded only when the config asks for them.
        if (objConverterConfig.getLabelConverterConfig() != null) {
          setObjectiveLabels(objective);
        }

        // The unit from the converter is replaced by one re-read from its entity, and only when a
        // unit id is present.
        if (objective.getUnit() != null && objective.getUnit().getId() != null) {
          UnitEntity unit = ao.get(UnitEntity.class, objective.getUnit().getId());
          objective.setUnit(TransformUtils.toUnitImpl(unit));
        }
      } else {
        objective = null;
      }
    }
    return Optional.ofNullable(objective);
  }

  @Override
  public void delete(final Long companyId, final Objective objective) {
    Objective oldState;
    // Soft delete: mark the objective as deleted.
    ObjectiveEntity objEntity  = this.ao.get(ObjectiveEntity.class, objective.getId());
    // If no entity exists, nothing is changed and no history is written.
    if (objEntity != null) {
      // The old state is captured before the flag is changed, so the history entry holds both
      // states. Grades and links are left untouched by this soft delete.
      oldState = ObjectiveConverter.toObjectiveImpl(objEntity, new ObjectiveConverterConfig());
      objEntity.setIsDeleted(Boolean.TRUE);
      AOUtils.setAuditInfoOnModify(objEntity, authContext);
      objEntity.save();

      Objective obj = ObjectiveConverter.toObjectiveImpl(objEntity, new ObjectiveConverterConfig());
      obj.setOldState(oldState);
      this.createObjectiveHistory(obj, HistoryAction.DELETED);
    }
  }

  @Override
  public ObjectiveGrade addGrade(Long companyId, final ObjectiveGradeVo objectiveGradeVo) {
    // Create the objective grade entity.
    ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
    objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
    // Missing objective, key result or creator ids are stored as null.
    final ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
      new DBParam("okr_type".toUpperCase(), objectiveGradeVo.getOkrType()),
      new DBParam("grade".toUpperCase(), objectiveGradeVo.getGrade()),
      new DBParam("message".toUpperCase(), objectiveGradeVo.getMessage()),
      new DBParam("objective_id".toUpperCase(), (objectiveGradeVo.getObjective() != null
                                    && objectiveGradeVo.getObjective().getId() != null) ?
                                 objectiveGradeVo.getObjective().getId() : null),
      new DBParam("okr_id".toUpperCase(), (objectiveGradeVo.getKeyResult() != null
                                    && objectiveGradeVo.getKeyResult().getId() != null) ?
                                 objectiveGradeVo.getKeyResult().getId() : null),
      new DBParam("creator_id".toUpperCase(), (objectiveGradeVo.getCreator() != null
                                    && objectiveGradeVo.getCreator().getId() != null) ?
                                 objectiveGradeVo.getCreator().getId() : null));

    AOUtils.setAuditInfoOnCreate(entity, authContext);
    ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
    this.createObjectiveGradeHistory(objectiveGrade, HistoryAction.INSERTED);

    return objectiveGrade;
  }

  @Override
  public ObjectiveGrade updateGrade(Long companyId, final ObjectiveGradeVo objectiveGradeVo) {
    // Find objective grade entity
    ObjectiveGrade oldState = null;
    ObjectiveGradeEntity entity = ao.get(ObjectiveGradeEntity.class, objectiveGradeVo.getId());
    ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
    objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
    objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
    if (entity != null) {
      // The snapshot is taken before any setter runs, so the history entry records the values
      // before the update.
      oldState = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
      // Update objective grade entity details.
      entity.setOkrType(objectiveGradeVo.getOkrType());
      entity.setGrade(objectiveGradeVo.getGrade());
      entity.setMessage(objectiveGradeVo.getMessage());
      if (objectiveGradeVo.getObjective() != null
          && objectiveGradeVo.getObjective().getId() != null) {

        ObjectiveEntity objective = ao.get(ObjectiveEntity.class, objectiveGradeVo.getObjective().getId());
        entity.setObjective(objective);
      } else {
        // An absent objective or key result in the input clears the existing link rather than
        // keeping it.
        entity.setObjective(null);
      }
      if (objectiveGradeVo.getKeyResult() != null && objectiveGradeVo.getKeyResult().getId() != null) {
        KeyResultEntity keyResult = ao.get(KeyResultEntity.class, objectiveGradeVo.getKeyResult().getId());
        entity.setKeyResult(keyResult);
      } else {
        entity.setKeyResult(null);
      }

      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
    objectiveGrade.setOldState(oldState);
    this.createObjectiveGradeHistory(objectiveGrade, HistoryAction.UPDATED);

    return objectiveGrade;
  }

  @Override
  public void deleteGrade(Long companyId, final Long objectiveId) {
    // Prepare the query condition object to delete the Objective Grade records.
    final Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", objectiveId);
    ObjectiveGradeEntity[] entities = this.ao.find(ObjectiveGradeEntity.class, query);
    // Unlike objective deletion, grades are removed from the table, not flagged.
    for(ObjectiveGradeEntity e : entities) {
      ao.delete(e);
    }
  }

  @Override
  public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId,
                                                   List<Long> objectiveIds,
                                                   User loggedInUser,
                                                   ViewPermFilter vpf) {
    if (CollectionUtils.isNotEmpty(objectiveIds)) {
      Optional<Setting> visibilityOpt = settingDao.findByKey(
          companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
      // A missing setting, or any value other than "true" ignoring case, leaves units disabled.
      boolean unitsEnabled = visibilityOpt.map(Setting::getValue)
          .map(Boolean::parseBoolean).orElse(false);

      // This is a read-only executor that joins an existing transaction rather than requiring a
      // new one.
      final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
        Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
        try {
          List<Object> params = new ArrayList<>();
          StringBuilder whereClause = new StringBuilder();
          // loggedInUser must not be null here.
          buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUser.getId());
          // Permission conditions are appended to the same where clause and params after the grade
          // conditions, against alias "o". Their subquery tokens are filled in later by getGrades.
          buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                  unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$" );

          gradesMap = getGrades(connection, whereClause, params,
             vpf.getPermUserSubQuery(), vpf.getPermTeamSubQuery());
        } catch (SQLException e) {
          logger.error("Error in getGrades api", e);
        }
        return gradesMap;
      });
    }
    return Collections.emptyMap();
  }

  @Override
  public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, final List<Long> objectiveIds, final Long loggedInUserId) {
    if (CollectionUtils.isNotEmpty(objectiveIds)) {
      final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
        Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
        try {
          List<Object> params = new ArrayList<>();
          StringBuilder whereClause = new StringBuilder();
          buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUserId);

          gradesMap = getGrades(connection, whereClause, params, null, null);
        } catch (SQLException e) {
          logger.error("Error in getGrades api", e);
        }
        return gradesMap;
      });
    }
    return Collections.emptyMap();
  }

  private void buildGradeWhereClause(StringBuilder whereClause,
                                     List<Object> params,
                                     List<Long> objectiveIds,
                                     Long loggedInUserId) {

    whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" IN ( ");
    // This emits one placeholder per id, so ids [4, 9, 12] give "og.OBJECTIVE_ID IN ( ?, ?, ?)".
    // Callers check for an empty list first, because an empty list would produce "IN ( )".
    whereClause.append(StringUtils.join(Iterables.transform(objectiveIds, Functions.constant("?")),
                                        ", "));
    whereClause.append(")");
    // Parameters are added in the same order as their placeholders: the ids, then is_deleted, then
    // the creator, then the status. Reordering the clauses without reordering the params would
    // bind values to the wrong columns.
    params.addAll(objectiveIds);

    whereClause.append(" AND ");
    whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
    params.add(Boolean.FALSE);

    // A grade is returned only if the logged-in user created it or its objective is CLOSED. Either
    // condition applies only when the objective is not deleted.
    whereClause.append(" AND ").append("(");
    whereClause.append("og").append(".").append("creator_id".toUpperCase()).append(" = ?");
    params.add(loggedInUserId);

    whereClause.append(" OR ");
    whereClause.append("o.").append("status".toUpperCase()).append(" = ?");
    params.add(ObjectiveStatusEnum.CLOSED.getStatus());
    whereClause.append(")");
  }

  private Map<Long, List<ObjectiveGrade>> getGrades(Connection connection,
                                                    StringBuilder whereClause,
                                                    List<Object> params,
                                                    String userSubQuerySql,
                                                    String teamSubQuerySql) throws SQLException {

    Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
    String fields = StringUtils.join(GradeBuilder.getFields(), ", ");
    // Keep these two columns in this order and at the end of the list. The reading loop finds them
    // by position, not by name.
    fields = fields + ", oc." + "grading_type".toUpperCase() + ", oc." + "grading_settings".toUpperCase();
    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

    query.from(ObjectiveGradeEntity.class)
        .alias(ObjectiveGradeEntity.class, "og");
    query.join(ObjectiveEntity.class,
               "og." + "objective_id".toUpperCase() + " = o." + "id".toUpperCase())
        .alias(ObjectiveEntity.class,"o");
    query.join(ObjectiveCycleEntity.class,
               "o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase())
        .alias(ObjectiveCycleEntity.class, "oc");
    query.join(UserEntity.class,
            "og." + "creator_id".toUpperCase() + " = u." + "id".toUpperCase())
        .alias(UserEntity.class, "u");

    query.where(whereClause.toString(), params.toArray());

    String sql = query.getSql(ObjectiveGradeEntity.class);

    // Substitution happens on the generated SQL, after the parameters are bound. The tokens must
    // match the ones passed to buildPermissionWhereClause. The overload that takes only a user id
    // passes null for both subqueries.
    sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);
    sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);
    TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query: " + sql);
    TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query params: "
                        + Arrays.toString(params.toArray()));

    // The result set is scroll-insensitive and read-only. Rows are only read forward here.
    try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                              ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                              ResultSet.CONCUR_READ_ONLY)) {
      query.setParameters(stmt);
      query.setQueryStatementProperties(stmt);
      try (ResultSet rs = stmt.executeQuery()) {
        query.setQueryResultSetProperties(rs);

        while (rs.next()) {
          ObjectiveGrade grade = GradeBuilder.build(rs);
          // Cycle grading columns follow the grade builder fields
          int index = GradeBuilder.getFields().size();
          long gradingType = rs.getLong(++index);
          String gradingSetting = rs.getString(++index);
          // The maximum and obtained values depend on the cycle's grading type and settings, not
          // on the grade alone.
          grade.setGradeMaxLimit(ObjectiveGradeVo.getGradeMaxLimit(gradingType, gradingSetting));
          grade.setGradeObtained(ObjectiveGradeVo.getGradeObtained(gradingType,
                                                                   grade.getGrade(),
                                                                   gradingSetting));
          // Grades are grouped by objective id, keeping result-set order within each objective.
          List<ObjectiveGrade> list = gradesMap.getOrDefault(
                  grade.getObjective().getId(), new ArrayList<>());
          list.add(grade);
          gradesMap.put(grade.getObjective().getId(), list);
        }
      }
    }
    return gradesMap;
  }

  @Override
  public ObjectiveLink addAlignment(Long companyId, final ObjectiveLinkVo objectiveLinkVo) {
    // Create the objective link entity.
    final ObjectiveLinkEntity entity = this.ao.create(ObjectiveLinkEntity.class,
                                                      new DBParam("weightage".toUpperCase(), objectiveLinkVo.getWeightage()),
                                                      new DBParam("source_id".toUpperCase(), (objectiveLinkVo.getSourceObjective() != null
                                                                                 && objectiveLinkVo.getSourceObjective().getId() != null) ?
                                                                                objectiveLinkVo.getSourceObjective().getId() : null),
                                                      new DBParam("link_id".toUpperCase(), (objectiveLinkVo.getLinkObjective() != null
                                                                              && objectiveLinkVo.getLinkObjective().getId() != null) ?
                                                                             objectiveLinkVo.getLinkObjective().getId() : null));

    AOUtils.setAuditInfoOnCreate(entity, this.authContext);

    ObjectiveLinkConverterConfig objectiveLinkConverterConfig  = new ObjectiveLinkConverterConfig();
    objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
    objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
    ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);

    this.createObjectiveLinkHistory(objectiveLink, HistoryAction.INSERTED);

    return objectiveLink;
  }

  @Override
  public List<ObjectiveLink> getParentAlignments(Long companyId, final Long objectiveId,
      final ObjectiveConverterConfig objectiveConverterConfig) {
    final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    // This is resolved before the executor runs and is passed into setAlignmentData.
    boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);
    return executor.execute(connection -> {
      List<ObjectiveLink> parents = new ArrayList<>();
      try {
        // Build the query dynamically with the help of JdbcQuery
        String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");
        JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
        query.alias(ObjectiveLinkEntity.class, "l");

        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        // Parents are the links whose link side is this objective. Only links not flagged as
        // deleted are read.
        qStr.append("l").append(".").append("link_id".toUpperCase()).append(" = ?");
        params.add(objectiveId);

        qStr.append(" AND ").append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        query.where(qStr.toString(), params.toArray());

        String sql = query.getSql(ObjectiveLinkEntity.class);
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);
          try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);

            while (rs.next()) {
              ObjectiveLink parent = ObjectiveLinkBuilder.build(rs);
              parents.add(parent);
            }
          }
        }
        // The parents are enriched on the same connection while it is still open inside the
        // executor.
        setAlignmentData(parents, true, false, connection, objectiveConverterConfig,
                         teamTypeAsLevelEnabled);
      } catch (Exception e) {
        logger.error("Error in getParentAlignments", e);
      }
      return parents;
    });
  }

    @Override
    public Map<Long, List<ObjectiveLink>> getBulkChildAlignments(Long companyId, AlignmentFilter filter,
            ObjectiveConverterConfig objectiveConverterConfig) {
        // Read-only executor that joins a current transaction rather than requiring a new one. The
        // lambda's connection is shared by the query and setAlignmentData.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        final boolean teamTypeAsLevelEnabled = this.getTeamTypeAsLevelEnabled(objectiveConverterConfig);
        return (Map<Long, List<ObjectiveLink>>) executor.execute(connection -> {
            List<ObjectiveLink> children = new ArrayList<>();
            try {
                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ObjectiveLinkEntity.class, "l");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                qStr.append("l").append(".").append("is_deleted".toUpperCase())
                        .append(" = ?");
                // Parameters must be appended in the same order as their placeholders in qStr.
                // This first one binds the IS_DELETED check.
                params.add(Boolean.FALSE);
                // One placeholder per id, e.g. ids [3, 7] give "l.SOURCE_ID IN ( ?, ?)". With no
                // ids, no source filter is added and every non-deleted link matches.
                if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
                    qStr.append(" AND ").append("l").append(".")
                            .append("source_id".toUpperCase())
                            .append(" IN ( ")
                            .append(String.join(", ",
                                    Iterables.transform(filter.getObjectiveIds(), Functions.constant("?"))))
                            .append(")");
                    params.addAll(filter.getObjectiveIds());
                }

                // The objective join is added only when a cycle or status filter needs alias "o".
                // It joins on LINK_ID, so both clauses filter the linked objective, not the
                // source. Cycle parameters go in before status parameters to match the clause
                // order.
                if (CollectionUtils.isNotEmpty(filter.getCycleIds())
                        || CollectionUtils.isNotEmpty(filter.getStatusIds())) {
                    StringBuilder on = new StringBuilder();
                    on.append("l").append(".").append("link_id".toUpperCase());
                    on.append(" = ");
                    on.append("o").append(".").append("id".toUpperCase());
                    query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");
                    this.buildCycleClause(filter, qStr, params);
                    this.buildStatusClause(filter, qStr, params);
                }

                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveLinkEntity.class);
                // ORDER BY is appended after getSql and rows are added in result order. Links
                // within each source's list therefore come out oldest first.
                sql = sql + new StringBuilder(" ORDER BY ").append("l").append(".")
                        .append(query.processId("created".toUpperCase())).append(" ASC")
                        .toString();

                // scroll-insensitive, read-only result set
                try (PreparedStatement stmt = connection.prepareStatement(sql, 1004, 1007);) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveLink child = ObjectiveLinkBuilder.build(rs);
                            children.add(child);
                        }
                    }
                }
                // Only link objectives are replaced with fully loaded ones. Source objectives keep
                // what the builder set, and their ids drive the grouping below.
                this.setAlignmentData(children, false, true, connection, objectiveConverterConfig,
                        teamTypeAsLevelEnabled);
            } catch (Exception e) {
                logger.error("Error in getBulkChildAlignments", e);
            }
            // Keys are source objective ids. A source with no matching links gets no entry rather
            // than an empty list.
            Map<Long, List<ObjectiveLink>> result = new HashMap<>();
            for (ObjectiveLink link : children) {
                result.putIfAbsent(link.getSourceObjective().getId(), new ArrayList<>());
                result.get(link.getSourceObjective().getId()).add(link);
            }
            return result;
        });
    }

    private void buildCycleClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {
            // In getBulkChildAlignments qStr already holds the IS_DELETED condition, so AND is
            // always prefixed here.
            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }
            qStr.append("o").append(".").append("objective_cycle_id".toUpperCase())
                    .append(" IN ");
            qStr.append("(")
                    .append(String.join(", ",
                            Iterables.transform(filter.getCycleIds(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getCycleIds());
        }
    }

    private void buildStatusClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filter.getStatusIds())) {
            if (qStr.length() > 0)
                qStr.append(" AND ");
            qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
            qStr.append("(")
                    .append(String.join(", ",
                            Iterables.transform(filter.getStatusIds(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getStatusIds());
        }
    }

    /**
     * Gathers every needed objective id into one findByIds call. A link without an objective on
     * the chosen side contributes 0 and is left untouched afterwards. An id absent from the
     * returned map becomes null on the link.
     */
    private void setAlignmentData(List<ObjectiveLink> objLinks, boolean setSource,
            boolean setLink, Connection connection, ObjectiveConverterConfig objectiveConverterConfig,
            boolean teamTypeAsLevelEnabled) {
        List<Long> objIds = new ArrayList<>();
        if (setSource) {
            List<Long> ids = (Optional.ofNullable(objLinks).orElse(Collections.emptyList())).stream()
                    .map(link -> (Long) Optional.ofNullable(link.getSourceObjective()).map(Objective::getId)
                            .orElse(0L))
                    .collect(Collectors.toList());
            objIds.addAll(ids);
        }
        if (setLink) {
            List<Long> ids = (Optional.ofNullable(objLinks).orElse(Collections.emptyList())).stream()
                    .map(link -> (Long) Optional.ofNullable(link.getLinkObjective()).map(Objective::getId)
                            .orElse(0L))
                    .collect(Collectors.toList());
            objIds.addAll(ids);
        }
        Map<Long, Objective> objMap = this.findByIds(connection, objIds, objectiveConverterConfig,
                teamTypeAsLevelEnabled);
        if (setSource) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getSourceObjective() != null) {
                    objectiveLink.setSourceObjective(
                            (Objective) objMap.get(objectiveLink.getSourceObjective().getId()));
                }
            }
        }
        if (setLink) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getLinkObjective() != null) {
                    objectiveLink.setLinkObjective(
                            (Objective) objMap.get(objectiveLink.getLinkObjective().getId()));
                }
            }
        }
    }

    /**
     * Counts non-deleted links whose LINK_ID is this objective and whose source objective is not
     * deleted. Here "o" aliases the link table and "s" the source objective. The where arguments
     * bind in order: objectiveId, s.IS_DELETED, o.IS_DELETED.
     */
    @Override
    public Long getIsObjectiveContributing(Long companyId, Long objectiveId) {

        final String objAlias = "o";
        final String objSourceAlias = "s";
        StringBuilder qStr = new StringBuilder(objAlias).append(".")
                .append("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objSourceAlias).append(".")
                .append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
                .append(objAlias).append(".").append("is_deleted".toUpperCase())
                .append(" = ? ");

        Query query = Query.select().alias(ObjectiveLinkEntity.class, objAlias)
                .alias(ObjectiveEntity.class, objSourceAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "source_id".toUpperCase()
                        + " = " + objSourceAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), objectiveId, Boolean.FALSE, Boolean.FALSE);

        // ao.count returns an int, widened to long before boxing.
        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    /**
     * Pair order matters: a link stored with these ids swapped is not counted. Returns 0 when no
     * live link exists.
     */
    @Override
    public Long getIfAlignmentExists(Long companyId, Long linkObjId, Long sourceObjId) {

        StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("source_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select().where(qStr.toString(), linkObjId, sourceObjId, Boolean.FALSE);

        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    @Override
    public ObjectiveLink findAlignmentById(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());

        // A soft-deleted link is reported as null, the same as a missing id.
        return entity != null && entity.getIsDeleted().equals(Boolean.FALSE) ? ObjectiveLinkConverter
                .objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig) : null;
    }

    /**
     * Soft delete: the row stays, with IS_DELETED set. History is written before the flag changes,
     * so both the logged link and its old state show the link as still active.
     */
    @Override
    public void deleteAlignment(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();

        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());

        ObjectiveLink oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,
                objectiveLinkConverterConfig);

        ObjectiveLink objLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,
                objectiveLinkConverterConfig);
        objLink.setOldState(oldState);

        this.createObjectiveLinkHistory(objLink, HistoryAction.DELETED);

        entity.setIsDeleted(true);
        entity.save();
    }

    @Override
    public ObjectiveComment addObjectiveComment(Long companyId, ObjectiveCommentVo objectiveCommentVo,
            ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                new DBParam("message".toUpperCase(), objectiveCommentVo.getComment()),
                new DBParam("objective_id".toUpperCase(),
                        (objectiveCommentVo.getObjective() != null)
                                && (objectiveCommentVo.getObjective().getId() != null)
                                        ? objectiveCommentVo.getObjective().getId()
                                        : null),
                new DBParam("okr_id".toUpperCase(),
                        (objectiveCommentVo.getKeyResult() != null)
                                && (objectiveCommentVo.getKeyResult().getId() != null)
                                        ? objectiveCommentVo.getKeyResult().getId()
                                        : null),
                new DBParam("user_id".toUpperCase(),
                        (objectiveCommentVo.getUser() != null)
                                && (objectiveCommentVo.getUser().getId() != null)
                                        ? objectiveCommentVo.getUser().getId()
                                        : null),
                new DBParam("kr_type".toUpperCase(),
                        objectiveCommentVo.getKrType() != null ? objectiveCommentVo.getKrType() : null),
                new DBParam("shared_with".toUpperCase(),
                        objectiveCommentVo.getSharedWith() != null ? objectiveCommentVo.getSharedWith()
                                : null),
                new DBParam("event".toUpperCase(),
                        objectiveCommentVo.getEvent() != null ? objectiveCommentVo.getEvent() : null));
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // Sharing rows reference the comment id, so they are written only after the comment row
        // exists and has been converted.
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    private ObjectiveComment createObjectiveCommentRelatedEntries(ObjectiveCommentVo objectiveCommentVo,
            ObjectiveComment objectiveComment) {

        // For SELECT_USERS, shared users are rebuilt from stored user rows, skipping ids of 0 or
        // below, and a null list yields no sharing rows. ALL_USERS clears the list. Any other
        // value leaves what the converter set and writes no rows.
        if (SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            if (objectiveCommentVo.getSharedUsers() != null) {
                final Set<User> users = new HashSet<>();
                for (final UserVo u : objectiveCommentVo.getSharedUsers()) {
                    if (u.getId() > 0L) {
                        UserEntity userEntity = ao.get(UserEntity.class, u.getId());
                        users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(),
                                null, userEntity.getDisplayName()));
                    }
                }
                objectiveComment.setSharedUsers(users);
            } else {
                objectiveComment.setSharedUsers(null);
            }
            this.createObjectiveCommentUsers(objectiveComment);
        } else if (SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            objectiveComment.setSharedUsers(null);
        }

        return objectiveComment;
    }

    /**
     * One sharing row per user; a null set writes none.
     */
    private void createObjectiveCommentUsers(ObjectiveComment objectiveComment) {
        if (objectiveComment.getSharedUsers() != null) {
            for (final User u : objectiveComment.getSharedUsers()) {
                ao.create(ObjectiveCommentSharingEntity.class,
                        new DBParam("user_id".toUpperCase(), u.getId()),
                        new DBParam("obj_comment_id".toUpperCase(),
                                objectiveComment.getId()));
            }
        }
    }

    @Override
    public ObjectiveComment updateObjectiveComment(Long companyId, ObjectiveCommentVo objectiveCommentVo,
            ObjectiveCommentConverterConfig config) {
        // Only non-null fields overwrite stored values, except the message, which is always
        // replaced, null included.
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, objectiveCommentVo.getId());
        if (entity != null) {
            entity.setComment(objectiveCommentVo.getComment());
            if (objectiveCommentVo.getObjective() != null) {
                ObjectiveEntity objective = ao.get(ObjectiveEntity.class, objectiveCommentVo.getObjective().getId());
                entity.setObjective(objective);
            }
            if (objectiveCommentVo.getKeyResult() != null) {
                KeyResultEntity keyResult = ao.get(KeyResultEntity.class, objectiveCommentVo.getKeyResult().getId());
                entity.setKeyResult(keyResult);
            }
            if (objectiveCommentVo.getUser() != null) {
                UserEntity user = ao.get(UserEntity.class, objectiveCommentVo.getUser().getId());
                entity.setUser(user);
            }
            if (objectiveCommentVo.getKrType() != null) {
                entity.setKrType(objectiveCommentVo.getKrType());
            }
            if (objectiveCommentVo.getSharedWith() != null) {
                entity.setSharedWith(objectiveCommentVo.getSharedWith());
            }
            if (objectiveCommentVo.getEvent() != null) {
                entity.setEvent(objectiveCommentVo.getEvent());
            }
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // Existing sharing rows are removed before recreation so repeated updates do not pile up
        // duplicates. Whenever the request is not SELECT_USERS, the comment ends with no sharing
        // rows. That includes a null sharedWith, which still keeps the stored value.
        this.deleteObjectiveCommentUsers(objectiveComment.getId());
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    private void deleteObjectiveCommentUsers(Long objectiveCommentId) {
        // Removes every sharing row for the comment one at a time; finding none is a no-op.
        Query query = Query.select().where("obj_comment_id".toUpperCase() + " = ? ",
                objectiveCommentId);
        ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, query);
        for (final ObjectiveCommentSharingEntity entity : entities) {
            ao.delete(new RawEntity[]{entity});
        }
    }

    @Override
    public Page<ObjectiveComment> getComments(Long companyId, Pageable pageable, CommentFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveCommentConverterConfig commentConverterConfig) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" in any case, leaves units disabled.
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // The executor is read-only and joins an existing transaction rather than requiring a new
        // one.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<ObjectiveComment> result = executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
            List<ObjectiveComment> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase()).append(" = ").append("u").append(".").append("id".toUpperCase());
                // A LEFT join keeps comments whose user row is missing. The aliases used in the
                // join text must match the aliases given by alias().
                objCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                objCommentQuery.alias(UserEntity.class, "u");

                on = new StringBuilder();
                on.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("o").append(".").append("id".toUpperCase());
                objCommentQuery.join(ObjectiveEntity.class, on.toString());
                objCommentQuery.alias(ObjectiveEntity.class, "o");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                final StringBuilder commentSharingSubQuerySql = new StringBuilder();
                // Both builders append to the same where text and parameter list, and parameters
                // are bound by position. Calling them in another order, or adding a condition
                // between them, would shift every value onto the wrong placeholder.
                buildCommentWhereClause(connection, whereClause, params, loggedInUser, filter, commentSharingSubQuerySql);

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

                StringBuilder orderClause = new StringBuilder();

                // The sort is fixed to ascending creation time. Only CREATED is turned into SQL,
                // so any other property added here would be silently dropped from the order
                // clause.
                Sort sort = Sort.by(Sort.Direction.ASC, "created".toUpperCase());

                for (Sort.Order order : sort) {
                    String by = order.getProperty();
                    Sort.Direction dir = order.getDirection();
                    if ("CREATED".equals(by)) {
                        orderClause.append("oc." + "created".toUpperCase() + " ").append(dir.name());
                    }
                }

                objCommentQuery.where(whereClause.toString(), params.toArray());

                String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);

                // Placeholders are replaced only after getSql has rendered the text, so they
                // survive into it unescaped. The same replacements are repeated below because the
                // SQL is rendered again after limit, offset and order are set.
                sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);

                // getCommentCount takes the first column of the first row as the total. The SQL
                // built with the extra true argument must put the count there. Zero skips the
                // second query and yields an empty page.
                total = getCommentCount(connection, objCommentQuery, sql);
                if (total > 0) {
                    // Always read the most recent page-size comments, ending at the last one
                    int offset = (int) pageable.getOffset();
                    // The incoming page offset is overwritten, so every page number returns the
                    // same rows. With 25 matching comments and a page size of 10, the offset is 15
                    // and rows 16 to 25 come back in ascending creation order, oldest of the ten
                    // first.
                    offset = total - pageable.getPageSize();
                    // With fewer comments than the page size, such as 4 against 10, the offset
                    // would be -6, so it is clamped to 0 and all 4 rows come back.
                    if (offset < 0)
                        offset = 0;
                    objCommentQuery.limit(pageable.getPageSize()).offset(offset);
                    objCommentQuery.order(orderClause.toString());


                    sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                    sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());

                    sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);

                    getObjectiveComments(connection, objCommentQuery, sql, resultList);
                }
            } catch (Exception e) {
                logger.error("Exception in getComments", e);
            }

            final Page<ObjectiveComment> p = new PageImpl<ObjectiveComment>(resultList, pageable, total);
            return p;
        });

        // Shared users are loaded after the transaction, and only when a shared-users config is
        // supplied. This costs one query per comment plus one user lookup per sharing row.
        if (commentConverterConfig.getSharedUsersConverterConfig() != null) {
            for (ObjectiveComment comment : result.getContent()) {
                setCommentSharings(comment, commentConverterConfig.getSharedUsersConverterConfig());
            }
        }

        return result;
    }

    /**
     * This returns 0 when the query yields no row. The parameters bound are the same list used for
     * the page query.
     */
    private int getCommentCount(Connection connection, JdbcQuery objCommentQuery, String sql) throws SQLException {
        int total = 0;
        try (PreparedStatement stmtCount = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            objCommentQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
        }
        return total;
    }

    private void buildCommentWhereClause(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser, CommentFilter filter, StringBuilder commentSharingSubQuerySql) throws SQLException {
        // Comments on deleted objectives are always excluded, whatever the filter.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(false);

        buildCommentSharingClause(commentSharingSubQuerySql, whereClause, params, connection, loggedInUser);

        // When a key result id is given, the objective id is ignored. When neither is given, only
        // the deleted, sharing and permission conditions restrict the result.
        if (filter.getKeyResultId() != null) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("okr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }

        if (filter.getObjectiveId() != null && filter.getKeyResultId() == null) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("objective_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());

            whereClause.append(" AND ");
            // An objective filter excludes comments tied to a key result.
            whereClause.append("oc.").append("okr_id".toUpperCase()).append(" IS NULL ");
        }
    }

    private void getObjectiveComments(Connection connection, JdbcQuery objCommentQuery, String sql, List<ObjectiveComment> resultList) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            objCommentQuery.setParameters(stmt);
            objCommentQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                objCommentQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                    resultList.add(objComment);
                }
            }
        }
    }

    /**
     * Each sharing row's user is read again by id, so the converter works on a fully loaded
     * UserEntity.
     */
    private void setCommentSharings(ObjectiveComment objComment, UserConverterConfig userConverterConfig) {
        Set<User> users = new HashSet<User>();
        Query query = Query.select()
                .where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
        final ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, query);
        for (ObjectiveCommentSharingEntity entity : userEntities) {
            UserEntity user = ao.get(UserEntity.class, entity.getUser().getId());
            users.add(UserConverter.userEntityToVo(user, userConverterConfig));
        }
        objComment.setSharedUsers(users);
    }

    @Override
    public List<ObjectiveComment> findAllObjectiveComments(Long companyId, Long objectiveId) {
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<ObjectiveComment> result = new ArrayList<>();
            try {
                String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
                JdbcQuery objectiveCommentQuery = new JdbcQuery(connection, ao, fields, false);
                objectiveCommentQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                objectiveCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                objectiveCommentQuery.alias(UserEntity.class, "u");
                StringBuilder whereClause = new StringBuilder();
                // Objective-level comments have both OKR_ID and KR_TYPE null.
                // getObjectiveCommentsCount uses the same condition, so the two stay in step only
                // while both are changed together.
                whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" ").append("IS NULL");
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NULL");
                objectiveCommentQuery.where(whereClause.toString(), objectiveId);
                String sql = objectiveCommentQuery.getSql(ObjectiveCommentEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    objectiveCommentQuery.setParameters(stmt);
                    objectiveCommentQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        objectiveCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                            result.add(objComment);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findAllObjectiveComments", e);
            }
            return result;
        });
    }

    @Override
    public List<ObjectiveComment> findAllKeyResultComments(Long companyId, Long objectiveId, Long keyResultId) {
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<ObjectiveComment> result = new ArrayList<>();
            try {
                String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
                JdbcQuery keyResultCommentQuery = new JdbcQuery(connection, ao, fields, false);
                keyResultCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                keyResultCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                keyResultCommentQuery.alias(UserEntity.class, "u");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
                params.add(objectiveId);
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" = ").append("?");
                params.add(keyResultId);
                whereClause.append(" AND ");
                // Key result comments are those with the given OKR_ID and a non-null KR_TYPE.
                whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NOT NULL");
                keyResultCommentQuery.where(whereClause.toString(), params.toArray());
                String sql = keyResultCommentQuery.getSql(ObjectiveCommentEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    keyResultCommentQuery.setParameters(stmt);
                    keyResultCommentQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        keyResultCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                            result.add(objComment);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findAllKeyResultComments", e);
            }
            return result;
        });
    }

    @Override
    public ObjectiveComment findObjectiveCommentById(Long companyId, Long commentId, ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);
        ObjectiveComment objComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // When the converter yields null, for example for an unknown id, null is returned with no
        // sharing lookup.
        if (objComment != null) {
            Set<User> users = new HashSet<>();
            Query query = Query.select()
                    .where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
            final ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, query);
            for (ObjectiveCommentSharingEntity cu : userEntities) {
                UserEntity userEntity = cu.getUser();
                users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
            }
            objComment.setSharedUsers(users);
        }
        return objComment;
    }

    @Override
    public void deleteObjectiveComment(Long companyId, Long commentId) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);
        if (entity != null) {
            // Sharing rows reference the comment through OBJ_COMMENT_ID, so they are removed
            // before the comment itself.
            deleteObjectiveCommentUsers(commentId);
            ao.delete(entity);
        }
    }

    @Override
    public Long getObjectiveCommentsCount(Long companyId, Long objectiveId) {
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(objectiveId);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("okr_id".toUpperCase()).append(" IS NULL ").append(" AND ");
        whereClause.append("kr_type".toUpperCase()).append(" IS NULL ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        // The count covers objective-level comments only and does not apply deleted or sharing
        // rules.
        return Long.valueOf(ao.count(ObjectiveCommentEntity.class, q));
    }

    @Override
    public List<Objective> getObjectivesInCycle(Long cycleId, ObjectiveConverterConfig config) {
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(cycleId);
        paramArray.add(Boolean.FALSE);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ").append(" AND ");
        // Only objectives not flagged deleted in the given cycle are returned.
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, config);
    }

    @Override
    public List<Objective> getDueDatePassedObjectives(Long companyId, Date userLocalDate, List<Long> statuses, Long cycleId) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        // One "?" is written per status. For example, three statuses give "STATUS IN ( ?, ?, ?)".
        // The statuses must be non-empty, because an empty list produces "STATUS IN ( )".
        String commaList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
        // Parameter order must follow placeholder order: the statuses first, then the deleted
        // flag, the date and the optional cycle.
        paramArray.addAll(statuses);
        whereClause.append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);
        whereClause.append(" AND ");
        // The comparison is strict, so an objective due exactly at userLocalDate is not yet
        // counted as passed.
        whereClause.append("due_date".toUpperCase()).append(" < ? ");
        paramArray.add(userLocalDate);
        // A null cycleId searches objectives in all cycles.
        if (cycleId != null) {
            whereClause.append(" AND ");
            whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
            paramArray.add(cycleId);
        }
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        // The converter config is built here, with a cycle config, instead of being taken from the
        // caller.
        ObjectiveConverterConfig objectiveConverterConfig = new ObjectiveConverterConfig();
        objectiveConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        return ObjectiveConverter.objEntiColleToObjeColle(lst, objectiveConverterConfig);
    }

    @Override
    public ObjectiveRelation addObjectiveRelation(Long companyId, ObjectiveRelationVo objectiveRelationVo) {
        ObjectiveRelationEntity entity = ao.create(ObjectiveRelationEntity.class,
                new DBParam("relation_type".toUpperCase(), objectiveRelationVo.getRelationType()),
                new DBParam("source_id".toUpperCase(), (objectiveRelationVo.getSourceId() != null ? objectiveRelationVo.getSourceId() : null)),
                new DBParam("link_id".toUpperCase(), (objectiveRelationVo.getLinkId() != null ? objectiveRelationVo.getLinkId() : null))
        );
        // Audit fields are set after the row is created, using the current authentication context.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveRelationConverterConfig config = new ObjectiveRelationConverterConfig();
        config.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        config.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveRelation objectiveRelation = ObjectiveRelationConverter.toObjectiveRelationImpl(entity, config);
        // A history entry marked INSERTED is recorded for every relation created through this
        // method.
        createObjectiveRelationHistory(objectiveRelation, HistoryAction.INSERTED);
        return objectiveRelation;
    }

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getClonedToObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getClonedToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // Column names are uppercased to match the identifiers used in the join and where strings.
    // Here the relation's source_id matches the given objective, and the join on link_id means
    // only links to non-deleted objectives are returned.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getClonedFromObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getClonedFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // This mirrors getClonedToObjectives with the roles swapped. The given objective is the link
    // target, and the deletion check applies to the source objective joined on source_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getCarryForwardToObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getCarryForwardToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // The given objective is the source of a carried-forward relation. Targets whose objective is
    // marked deleted are excluded through the join on link_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("source_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  /* (non-Javadoc)
   * @see com.lantetia.apps.persistence.dao.objective.ObjectiveDao#getCarryForwardFromObjectives(java.lang.Long, java.lang.Long, com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig)
   */
  @Override
  public List<ObjectiveRelation> getCarryForwardFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig config) {
    // The given objective is the target of a carried-forward relation. Sources marked deleted are
    // excluded through the join on source_id.
    String objectiveAlies = "o";
    String objRelationAlies = "r";
    StringBuilder qStr = (new StringBuilder()).append(objRelationAlies).append(".")
        .append("link_id".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
        .append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
    Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies).alias(ObjectiveEntity.class, objectiveAlies)
        .join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
        .where(qStr.toString(), objectiveId, false, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());
    ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
    ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
    return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
  }

  @Override
  public Boolean checkIsLabelAssociated(Long companyId, Long labelId) {

    String objLabelsAlias = "ol";
    String objAlias = "o";
    String labelAlias = "l";

    // The result is true only when at least one objective that is not deleted carries this label.
    // Labels used only by deleted objectives count as unassociated.
    StringBuilder qStr = new StringBuilder().append(labelAlias).append(".").append("id".toUpperCase())
        .append(" = ? ").append(" AND ")
        .append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");

    Query query = Query.select()
        .alias(ObjectiveEntity.class, objAlias)
        .alias(ObjectiveLabelEntity.class, objLabelsAlias)
        .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objLabelsAlias + "." + "objective_id".toUpperCase())
        .alias(LabelEntity.class, labelAlias)
        .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = " + labelAlias + "." + "id".toUpperCase())
        .where(qStr.toString(), labelId, false);
    ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
    ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
    List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
    Boolean isAssociated = false;
    // A null or empty result from the converter is treated as not associated.
    if (objectives != null && !objectives.isEmpty())
      isAssociated = true;

    return isAssociated;

  }

  @Override
  public long getAllObjectivesCount(Long companyId) {

    StringBuilder whereClause = new StringBuilder();
    Query q = null;
    // Only objectives whose is_deleted flag is false are counted.
    whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
    q = Query.select().where(whereClause.toString(), false);

    return ao.count(ObjectiveEntity.class, q);
  }

  @Override
  public Map<Long, Objective> findByIds(final List<Long> objectiveIds, final ObjectiveConverterConfig objConverterConfig) {
    // The setting is read once, before the executor opens a connection. It is read only when the
    // team converter config carries a label config.
    final boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objConverterConfig);
    // The executor is read-only and joins an existing transaction rather than requiring a new one.
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> findByIds(connection, objectiveIds, objConverterConfig, teamTypeAsLevelEnabled));
  }

  private boolean getTeamTypeAsLevelEnabled(ObjectiveConverterConfig objConverterConfig) {
    boolean teamTypeAsLevelEnabled = false;
    if (objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
      // A missing setting, or a value other than "true" (ignoring case), counts as disabled.
      Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
      teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
    }
    return teamTypeAsLevelEnabled;
  }

  private Map<Long, Objective> findByIds(Connection connection, List<Long> objectiveIds, 
      ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
    Map<Long, Objective> objMap = new HashMap<>();
    // An empty or null ID list skips the query entirely and returns an empty map, since "IN ()"
    // would not be valid SQL.
    if(CollectionUtils.isNotEmpty(objectiveIds)) {
      try {
        String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
        JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
        query.from(ObjectiveEntity.class)
            .alias(ObjectiveEntity.class, "o")
            .alias(UserEntity.class, "u")
            .alias(ObjectiveCycleEntity.class, "oc")
            .alias(TeamEntity.class, "t");
        StringBuilder on = new StringBuilder();
        on.append("o").append(".").append("owner_id".toUpperCase());
        on.append(" = ");
        on.append("u").append(".").append("id".toUpperCase());
        query.join(UserEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o").append(".").append("objective_cycle_id".toUpperCase());
        on.append(" = ");
        on.append("oc").append(".").append("id".toUpperCase());
        query.join(ObjectiveCycleEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o").append(".").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t").append(".").append("id".toUpperCase());
        query.join(TeamEntity.class, on.toString(), "LEFT");
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder();
        qStr.append("o").append(".").append("id".toUpperCase()).append(" IN ");
        // Each ID gets one "?" placeholder, and the IDs are added to params in the same order. For
        // example, three IDs give "IN (?, ?, ?)".
        qStr.append("(").append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");
        params.addAll(objectiveIds);
        query.where(qStr.toString(), params.toArray());
        String sql = query.getSql(ObjectiveEntity.class);
        // A forward-only, read-only cursor is enough, because rows are read once in order and
        // never updated.
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);
          try(ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while(rs.next()) {
              Objective obj = ObjectiveBuilder.build(rs);
              // Rows are keyed by objective ID, so if the same ID appears twice the last row read
              // wins.
              objMap.put(obj.getId(), obj);
            }
          }
        } 
        setObjectiveRelatedData(connection, objMap, objConverterConfig, teamTypeAsLevelEnabled);
      } catch (Exception e) {
        logger.error("Error in findByIds", e);
      }
    }
    return objMap;
  }

  private void setObjectiveRelatedData(Connection connection, Map<Long, Objective> objMap, 
      ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
    // Each kind of related data is loaded only when its converter config is present, so a bare
    // config returns just the base columns.
    if (objConverterConfig.getSharedUsersConverterConfig() != null) {
      setSharedUsers(connection, objMap);
    }
    if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
      setSharedTeams(connection, objMap);
    }
    if (objConverterConfig.getLabelConverterConfig() != null) {
      setLabels(connection, objMap);
    }
    // This uses the same condition as getTeamTypeAsLevelEnabled, so team types are loaded only
    // when that setting was actually consulted.
    if (objConverterConfig.getTeamConverterConfig() != null && objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
      setTeamLabel(connection, objMap, teamTypeAsLevelEnabled);
    }
  }

  private void setTeamLabel(Connection connection, Map<Long, Objective> objMap, boolean teamTypeAsLevelEnabled) {
    // When the setting is off, objectives keep no team type data from this step.
    if (teamTypeAsLevelEnabled) {
      List<Objective> resultList = new ArrayList<Objective>(objMap.values());
      Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
      setTeamTypes(connection, teamTypeObjectives);
    }
  }

  @Override
  public List<Objective> findHierarchyObjectives(Long companyId, ObjectiveHierarchyFilter filter) {

    TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> {
      String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
      List<Objective> resultList = new ArrayList<>();
      try {
        JdbcQuery objQuery =  new JdbcQuery(connection, ao, fieldsStr , false);
        objQuery.from(ObjectiveEntity.class)
            .alias(ObjectiveEntity.class, "o")
            .alias(UserEntity.class, "u")
            .alias(ObjectiveCycleEntity.class, "oc")
            .alias(TeamEntity.class, "t");

        StringBuilder on = new StringBuilder();
        on.append("o.").append("owner_id".toUpperCase());
        on.append(" = ");
        on.append("u.").append("id".toUpperCase());
        objQuery.join(UserEntity.class, on.toString(), "LEFT");
        on = new StringBuilder();
        on.append("o.").append("objective_cycle_id".toUpperCase());
        on.append(" = ");
        on.append("oc.").append("id".toUpperCase());
        // Unlike the user and team joins, this join passes no join type, so it uses JdbcQuery's
        // default rather than the LEFT join used for the cycle in findByIds.
        objQuery.join(ObjectiveCycleEntity.class, on.toString());
        on = new StringBuilder();
        on.append("o.").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t.").append("id".toUpperCase());
        objQuery.join(TeamEntity.class, on.toString(), "LEFT");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        // This value binds the is_deleted placeholder above. Every later condition appends its
        // values in the same order as its placeholders.
        params.add(Boolean.FALSE);
        List<HierarchyViewNode> firstLevelObjs = new ArrayList<>();
        Map<String, Object> whereClauseMap = new HashMap<>();

        // This must run before the status and cycle conditions are added, and before
        // setHierarchyObjectivesFromQuery. It extends whereClause and params and fills
        // firstLevelObjs and whereClauseMap, which the query step reads.
        buildWhereClauseForFirstLevelObjectives(filter, objQuery, whereClause, params, firstLevelObjs, connection, whereClauseMap);

        // Status IDs are ignored when searching by a specific objective, that is, when the search
        // type is OBJECTIVE and an objective ID is set. Otherwise they apply whenever the list is
        // non-empty.
        if((!ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) || filter.getObjectiveId() == null) && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
          String commaList =  String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
          whereClause.append(" AND ");
          whereClause.append("o.").append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
          params.addAll(filter.getStatusIds());
        }
        if(CollectionUtils.isNotEmpty(filter.getCycleIds())) {
          String commaList =  String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")));
          whereClause.append(" AND ");
          whereClause.append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ")
              .append(commaList).append(")");
          params.addAll(filter.getCycleIds());
        }
        setHierarchyObjectivesFromQuery(filter, connection, resultList, objQuery, whereClause, params, firstLevelObjs,
            whereClauseMap);
        // Collectors.toMap throws IllegalStateException if two results share an ID. That exception
        // is caught below and logged, and the list is returned without labels, shared users,
        // shared teams or team types.
        Map<Long, Objective> objMap = resultList.stream().collect(Collectors.toMap(Objective::getId, obj -> obj));
        setLabels(connection, objMap);
        setSharedUsers(connection, objMap);
        setSharedTeams(connection, objMap);
        // Created-by and modified-by data is set here with a null first argument.
        setCreatedAndModifiedBy(null, objMap);
        // Team types are loaded here without checking the team-type-as-level setting, unlike
        // findByIds.
        Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
        setTeamTypes(connection, teamTypeObjectives);
      } catch (Exception e) {
        logger.error("Exception in findHierarchyObjectives", e);
      }
      return resultList;
    });
  }

  private void setHierarchyObjectivesFromQuery(ObjectiveHierarchyFilter filter, Connection connection,
      List<Objective> resultList, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params,
      List<HierarchyViewNode> firstLevelObjs, Map<String, Object> whereClauseMap) throws SQLException {
    // Only an owner or team search with its ID present takes the batched path. Every other search
    // runs the base clause once.
    if((ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null )
        || (ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null)) {
      List<Long> objIds = firstLevelObjs.stream().map(HierarchyViewNode::getId).collect(Collectors.toList());
      // IDs from the first-level search are split into chunks of up to 1000, so no single IN list
      // grows without bound. With 2500 IDs this gives three queries of 1000, 1000 and 500, each
      // adding its rows to resultList.
      List<List<Long>> batches = CommonUtils.getTypeChunkList(objIds, 1000);
      for(List<Long> batch :  batches) {
        // Each batch starts from a fresh copy of the base clause and parameters, so one batch's IN
        // list and values never carry over into the next.
        StringBuilder where = new StringBuilder(whereClause);
        List<Object> newParams = new ArrayList<>(params);
        // An empty batch adds no ID restriction, so that query runs with only the base conditions.
        if(!batch.isEmpty()) {
          String commaList =  String.join(", ", Iterables.transform(batch, Functions.constant("?")));
          where.append(" AND ");
          where.append("o.").append("id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
          newParams.addAll(batch);
        }
        // The where clause and its parameters are set again for every batch, so placeholders and
        // values always match in count and order.
        objQuery.where(where.toString(), newParams.toArray());
        String sql = objQuery.getSql(ObjectiveEntity.class);
        setHierarchyObjectives(connection, sql, objQuery, resultList, whereClauseMap);
      }
    } else {
      objQuery.where(whereClause.toString(), params.toArray());
      String sql = objQuery.getSql(ObjectiveEntity.class);
      setHierarchyObjectives(connection, sql, objQuery, resultList, whereClauseMap);
    }
  }

	/**
	 * Adds one filter to whereClause and params, chosen by filter.getSearchById(). When the
	 * matching id is null, or the search type matches no branch, the company-objective filter
	 * applies. The owner, team and unit searches also build the full hierarchy to collect
	 * first-level objectives into firstLevelObjs.
	 */
	private void buildWhereClauseForFirstLevelObjectives(ObjectiveHierarchyFilter filter, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params, List<HierarchyViewNode> firstLevelObjs, Connection connection, Map<String, Object> whereClauseMap) {
		
		if(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) && filter.getObjectiveId() != null) {
			whereClause.append(" AND "); 
			whereClause.append("o").append(".").append("id".toUpperCase()).append(" = ?");
			params.add(filter.getObjectiveId());
		} else if(ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByOwner(filter.getOwnerId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND "); 
			whereClause.append("o").append(".").append("owner_id".toUpperCase()).append(" = ?");
			params.add(filter.getOwnerId());																								
		} else if(ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByTeam(filter.getTeamId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("team_id".toUpperCase()).append(" = ?");
			params.add(filter.getTeamId());			
		} else if(ObjectiveHierarchySearchByEnum.UNIT.getType().equals(filter.getSearchById()) && filter.getUnitId() != null) {
			HierarchyViewNode rootNode = this.buildHierarchy();					
			Common.findFirstLevelObjByUnit(filter.getUnitId(), rootNode.getChildren(), firstLevelObjs);
			
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" = ?");
			params.add(filter.getUnitId());
		} else {
			whereClause.append(" AND ");
			whereClause.append("o").append(".").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			
			//build objective link SQL
			List<Object> paramObjLinkSubQuery = new ArrayList<>();			
			try {
				String objLinkSubQuery = this.buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "ol");
				// The subquery text is stored for setHierarchyObjectives, which substitutes it for
				// the placeholder after the SQL is generated.
				whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);
				
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("ol").append(".").append("link_id".toUpperCase());				
				// The LEFT join keeps objectives that have no link row. Their LINK_ID is then NULL
				// and matches the IS NULL test below.
				objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT");
				objQuery.alias(ObjectiveLinkEntity.class, "ol");
				
				// only objectives that are not linked under an active parent
				whereClause.append(" AND ");
				whereClause.append("((");
				whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
				if(objLinkSubQuery.length() > 0) {
					whereClause.append(" OR ");
					whereClause.append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
					
					//set params
					params.addAll(paramObjLinkSubQuery);
				}
				whereClause.append(")");		
			} catch(SQLException e) {
				logger.error("Exception in buildWhereClauseForFirstLevelObjectives", e);
			}
		}			
	}

	private void setHierarchyObjectives(Connection connection, String sql, JdbcQuery objQuery, List<Objective> resultList, Map<String, Object> whereClauseMap) throws SQLException {
		
		// The placeholder appears only when the company branch added it, and that branch also
		// stored objLinkSubQuery in the map. The map lookup relies on that pairing.
		if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
			sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
		}
		
		try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objQuery.setParameters(stmt);
			objQuery.setQueryStatementProperties(stmt);
						
			try(ResultSet rs = stmt.executeQuery()) {
				objQuery.setQueryResultSetProperties(rs);
				while(rs.next()) {
					
					Objective objectiveVo = ObjectiveBuilder.build(rs);			
					resultList.add(objectiveVo);
				}
			}
		}		
	}

	private HierarchyViewNode buildHierarchy() {
		// Synthetic root with id 0. Top-level objectives are added as its children, with parent id
		// 0.
		final HierarchyViewNode rootNode = new HierarchyViewNode(0L, 0L, 0L, null, 0L);
		
		// A read-only executor, since this only reads.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);		
		executor.execute(connection -> {
			
			try {				
				StringBuilder fields = new StringBuilder();
				fields.append("o").append(".").append("id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("owner_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("unit_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("team_id".toUpperCase());
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);				
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o");
				
				//join objective_link table
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("l").append(".").append("link_id".toUpperCase());				
				objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT")
						.alias(ObjectiveLinkEntity.class, "l");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				List<Object> paramObjLinkSubQuery = new ArrayList<>();
				Map<String, Object> whereClauseMap = new HashMap<>();
				String objLinkSubQuery = this.buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "l");
				whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);
				whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				whereClause.append(" AND ");
				// Top-level means either no link row at all, or no non-deleted link row for this
				// objective's LINK_ID.
				whereClause.append("((");
				whereClause.append("l").append(".").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
				// An empty subquery string means it could not be built. Then only objectives with
				// no link row at all count as top level.
				if(objLinkSubQuery.length() > 0) {
					whereClause.append(" OR ");
					whereClause.append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
					
					//set params
					params.addAll(paramObjLinkSubQuery);
				}
				whereClause.append(")");
				objQuery.where(whereClause.toString(), params.toArray());
				
				//build SQL
				String sql = objQuery.getSql(ObjectiveEntity.class);
				// The NOT EXISTS subquery is built by a separate JdbcQuery, so it is spliced into
				// the final SQL text only after getSql. Its parameters were already appended to
				// params after the outer ones, matching the order of the ? marks in the SQL.
				if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
					sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
				}
				
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmt);
					objQuery.setQueryStatementProperties(stmt);
								
					try(ResultSet rs = stmt.executeQuery()) {
						objQuery.setQueryResultSetProperties(rs);
						while(rs.next()) {						
							Long id = rs.getLong(1);
							Long ownerId = rs.getLong(2);						
							Long unitId = rs.getLong(3);
							// getLong returns 0 for SQL NULL, so wasNull restores null for unit
							// and team. The owner id is not checked, so a NULL owner reads as 0.
							if(rs.wasNull())
								unitId = null;
							Long teamId = rs.getLong(4);
							if(rs.wasNull())
								teamId = null;
							
							HierarchyViewNode node = new HierarchyViewNode(id, rootNode.getId(), teamId, ownerId, unitId);
							rootNode.addChild(node);
						}								
					}					
				}
			} catch(Exception e) {
				logger.error("Exception in buildHierarchy", e);
			}
			
			// Exceptions are logged and swallowed. The caller then receives the root with whatever
			// children were read before the failure, possibly none.
			return null;
		});
		
		//set children now
		this.setChildern(rootNode);
		
		return rootNode;
	}

	/**
	 * Builds a correlated subquery selecting non-deleted link rows whose LINK_ID equals the outer
	 * alias's LINK_ID. It returns an empty string if building fails. The FALSE parameter is
	 * appended to paramObjLinkSubQuery for the caller to bind.
	 */
	private String buildObjLinkSubQuery(Connection connection, List<Object> paramObjLinkSubQuery, String alias) throws SQLException {
		
		String linkQStr = "";
		
		try {
			JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "id".toUpperCase(), false);
			linkQ.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");
	
			StringBuilder where = new StringBuilder();
			where.append("link_id".toUpperCase()).append(" = ").append(alias).append(".").append(linkQ.processId("link_id".toUpperCase()));
			where.append(" AND ");
			where.append("is_deleted".toUpperCase()).append(" = ?");
			paramObjLinkSubQuery.add(Boolean.FALSE);
			linkQ.where(where.toString(), new Object[]{paramObjLinkSubQuery});
					
			linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
		} catch(SQLException e) {
			logger.error("Exception in buildObjLinkSubQuery", e);
		}
		
		return linkQStr;	
	}

	private void setChildern(HierarchyViewNode rootNode) {
		final Map<Long, HierarchyViewNode> localCache = new HashMap<>();
		// Seed the cache with the top-level nodes so rows whose SOURCE_ID points at a first-level
		// objective attach to the same instances held by rootNode.
		for(HierarchyViewNode n : rootNode.getChildren()) {
			localCache.put(n.getId(), n);
		}
		
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);		
		executor.execute(connection -> {
			
			try {				
				StringBuilder fields = new StringBuilder();
				fields.append("o").append(".").append("id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("owner_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("unit_id".toUpperCase()).append(", ");
				fields.append("o").append(".").append("team_id".toUpperCase()).append(", ");
				fields.append("l").append(".").append("source_id".toUpperCase());
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);				
				objQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o");
				
				//join objective_link table
				StringBuilder on = new StringBuilder();
				on.append("o").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("l").append(".").append("link_id".toUpperCase());				
				// This is an inner join, unlike the LEFT join in buildHierarchy. Only objectives
				// that have a link row are read here, and the top-level nodes come from
				// buildHierarchy.
				objQuery.join(ObjectiveLinkEntity.class, on.toString())
						.alias(ObjectiveLinkEntity.class, "l");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				whereClause.append(" AND ");
				whereClause.append("l").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				objQuery.where(whereClause.toString(), params.toArray());
				objQuery.order("source_id".toUpperCase() + " ASC");
				
				//build SQL
				String sql = objQuery.getSql(ObjectiveEntity.class);
				
				try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objQuery.setParameters(stmt);
					objQuery.setQueryStatementProperties(stmt);
								
					List<HierarchyViewNode> missedParents = new ArrayList<>();
					
					try(ResultSet rs = stmt.executeQuery()) {
						objQuery.setQueryResultSetProperties(rs);
						HierarchyViewNode parentNode = null;
						//fetch loop
						while(rs.next()) {						
							Long objId = rs.getLong(1);
							Long ownerId = rs.getLong(2);						
							Long unitId = rs.getLong(3);
							if(rs.wasNull())
								unitId = null;
							Long teamId = rs.getLong(4);
							if(rs.wasNull())
								teamId = null;
							Long parentId = rs.getLong(5);
							
							HierarchyViewNode node = new HierarchyViewNode(objId, parentId, teamId, ownerId, unitId);
							// Rows arrive sorted by SOURCE_ID, so consecutive children of one
							// parent reuse the node already looked up and skip a map lookup. The
							// lookup repeats only when the parent id changes.
							if(parentNode == null || !(parentNode.getId().equals(parentId))) {
								parentNode = localCache.get(parentId);
							}
							if(parentNode != null) {								
								parentNode.addChild(node);
							} else {
								missedParents.add(node);
							}
							
							// Every node is cached whether or not it found a parent yet, so later
							// rows and the second pass can attach to it.
							localCache.put(node.getId(), node); //add in local cache
						}
					}
					// attach nodes whose parent appeared later in the result set
					if(missedParents.isEmpty() == false) {
						for(HierarchyViewNode node : missedParents) {
							HierarchyViewNode parentNode = localCache.get(node.getParentId());
							if(parentNode != null) {
								parentNode.addChild(node);
							} else {
								logger.error("########### No parent found for obj while building hierarchy = {}", node.getId());
							}							
						}
					}					
				}
			} catch(Exception e) {
				logger.error("Exception in setChildern", e);
			}			
			return null;
		});	
	}

	@Override
	public Long findTeamAssociatedCount(final Long companyId, final Long teamId, final List<Long> typeIds) {
		
		List<Object> params = new ArrayList<>();	
		params.add(teamId);	
		params.add(Boolean.FALSE);
		params.addAll(typeIds);
		// Emits one ? per type id, for example three ids give "?, ?, ?". The type id values are
		// appended to params after the team and deleted flags, so they line up with these marks.
		String commaList = String.join( ", " , Iterables.transform(typeIds, Functions.constant("?")));
		
		StringBuilder qStr = new StringBuilder("team_id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append("objective_type".toUpperCase()).append(" IN ( ").append(commaList).append(" ) ");
		
		Query query = Query.select().where(qStr.toString(), params.toArray());
		// ao.count returns an int, which is widened to long and then boxed to Long.
		return (Long)(long)ao.count(ObjectiveEntity.class, query);
	}

	@Override
	public List<Objective> findObjSharedWithTeam(final Long companyId, final Long teamId) {
		
		String objTeamsAlias = "ot";
		String objAlias = "o";
		String teamAlias = "t";
		
		StringBuilder qStr = new StringBuilder(teamAlias).append(".").append("id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				
		Query query = Query.select()
				.alias(ObjectiveEntity.class, objAlias)
				.alias(ObjectiveTeamSharingEntity.class, objTeamsAlias)				
					.join(ObjectiveTeamSharingEntity.class, objAlias + "." + "id".toUpperCase() +
						" = " + objTeamsAlias + "." + "objective_id".toUpperCase())				
				.alias(TeamEntity.class, teamAlias)
					.join(TeamEntity.class, objTeamsAlias + "." + "team_id".toUpperCase() + 
						" = " + teamAlias + "." + "id".toUpperCase())
				.where(qStr.toString(), teamId, Boolean.FALSE);
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class,query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
		
		// Runs one extra query per objective to load its sharing rows. Objectives with no rows
		// keep whatever sharedTeams the converter set.
		for (final Objective obj : objectives) {
			ObjectiveTeamSharingEntity[] team = ao.find(ObjectiveTeamSharingEntity.class, Query.select().where("OBJECTIVE_ID = ?",
					obj.getId()));
			if (team != null && team.length > 0) {
				List<TeamEntity> teams = new ArrayList<>();
				for (final ObjectiveTeamSharingEntity entity : team) {
					teams.add(entity.getTeam());
				}
				Set<? extends Team> teamSharingsList = TransformUtils.toTeamImplCollection(teams);
				obj.setSharedTeams(teamSharingsList);
			}
		}
		return objectives;
	}

	@Override
	public Objective removeTeamSharing(Long companyId, ObjectiveVo objectiveVo) {
	
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// The entity is converted a second time so that oldState is a separate object from the one
		// that gets modified.
		Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// Related data is loaded into oldState before the team rows are deleted, so the history
		// entry records the previous sharing.
		this.setObjectiveRelatedEntity(oldState);
		
		//delete old and insert new
		this.deleteObjectiveTeams(objective.getId(), objectiveVo);
		this.createObjectiveTeams(objective, objectiveVo.getSharedTeams());
		objective.setOldState(oldState);
		this.createObjectiveHistory(objective, HistoryAction.UPDATED);
		
		return objective;
	}

	@Override
	public List<Objective> findAllLabelAssociated(final Long companyId, final Long labelId) {

		String objLabelsAlias = "ol";
		String objAlias = "o";
		String labelAlias = "l";

		StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ");
		qStr.append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
						
		Query query = Query.select().alias(ObjectiveEntity.class, objAlias)
				.alias(ObjectiveLabelEntity.class, objLabelsAlias)
					.join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() +
							" = " + objLabelsAlias + "." + "objective_id".toUpperCase())
				.alias(LabelEntity.class, labelAlias)
					.join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + 
							" = " + labelAlias + "." + "id".toUpperCase())
				
				.where(qStr.toString(),labelId, Boolean.FALSE);

		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		List<Objective> list = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
		for(Objective objective : list) {
			this.setObjectiveLabels(objective);
		}
		return list;
	}

	@Override
	public Objective removeAssociatedLabel(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
		// Labels are loaded into oldState before deleteObjectiveLabel, so the history entry
		// records the labels as they were.
		this.setObjectiveLabels(oldState);
		
		//delete old and insert new
		this.deleteObjectiveLabel(objective.getId(), objectiveVo);
		this.createObjectiveLabel(objective, objectiveVo.getLabels());
		objective.setOldState(oldState);
		this.createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}

    @Override
    public ObjectiveLink updateAlignmentWeight(Long companyId,ObjectiveLinkVo linkVo)
    {
        // Both converter configs are set so that the link and the source objective are both
        // converted along with the link.
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, linkVo.getId());
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveLink oldState = null;
        // Only links that are not deleted are updated. The old state is captured before the weight
        // changes so the history shows the previous weight.
        if (entity != null && entity.getIsDeleted().equals(Boolean.FALSE)){
            oldState  = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
            entity.setWeightage(linkVo.getWeightage());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
        objectiveLink.setOldState(oldState);
        // The history entry records the change with the old state attached.
        createObjectiveLinkHistory(objectiveLink, HistoryAction.UPDATED);
        return objectiveLink;
    }

    @Override
    public Page<ObjectiveHistory> getHistory(Long companyId, Pageable pageable, HistoryFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveHistoryConverterConfig config) {

        final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // Read-only executor that joins any transaction already open instead of starting a new one
        // (readOnly = true, requiresNew = false).
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            List<ObjectiveHistory> resultList =  new ArrayList<>();
            int totalCount = 0;
            try {

                String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
                JdbcQuery historyQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                historyQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h")
                        .alias(HistoryRevisionEntity.class, "hr")
                        .alias(ObjectiveEntity.class, "o");
                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                // LEFT join, so history rows with no matching revision still appear, with null
                // revision columns.
                historyQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");
                //where and order clause
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The history conditions are appended before the permission conditions. The order
                // of the parameters in params must match the order of the ? placeholders in
                // whereClause.
                buildHistoryWhereClause(historyQuery, whereClause, params, filter);
                buildPermissionWhereClause(connection, loggedInUser,vpf, whereClause, params, unitsEnabled, "o","$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
                StringBuilder orderClause = buildHistoryOrderClause(pageable);

                historyQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is generated before the ORDER BY is added, so it counts every
                // matching row without sorting. The page SQL is generated only after that.
                String countSql = historyQuery.getSql(ObjectiveHistoryEntity.class, true);
                historyQuery.order(orderClause.toString());
                String sql = historyQuery.getSql(ObjectiveHistoryEntity.class);

                //Replace the subquery tokens (`$USER_EXISTS_SUBQUERY$` & `$TEAM_EXISTS_SUBQUERY$`)
                //with the actual SQL strings, once both the count SQL and the main SQL are generated.

                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                // The permission placeholders are replaced in both statements only after both
                // strings exist. Replacing them earlier would leave the tokens in whichever SQL
                // was generated from the unreplaced query.
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                // The count query runs first. When it finds no rows, the page query is skipped and
                // an empty page with total 0 is returned.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                    historyQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalCount = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if(totalCount > 0){
                        //execute sql
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                            historyQuery.setParameters(stmt);
                            historyQuery.setQueryStatementProperties(stmt);
                            try (ResultSet resultSet = stmt.executeQuery()) {
                                historyQuery.setQueryResultSetProperties(resultSet);
                                while(resultSet.next()){
                                    ObjectiveHistory objHistory =  ObjectiveHistoryBuilder.build(resultSet);
                                    resultList.add(objHistory);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getHistory",e);
            }
            setHistoryRelatedData(connection, resultList, config);
            return new PageImpl(resultList, pageable, totalCount);
        });
    }

    private StringBuilder buildHistoryOrderClause(Pageable pageable) {
        StringBuilder orderClause = new StringBuilder();
        Sort sort = pageable.getSort();
        // With no sort requested, the newest revision comes first.
        if (sort.isUnsorted())
            sort = Sort.by(Sort.Direction.DESC, "created");

        for (Sort.Order order : sort) {
            String by = order.getProperty();
            Sort.Direction dir = order.getDirection();
            if ("created".equalsIgnoreCase(by)) {
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }
                orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(dir.name());
                // Rows that share a creation time are ordered by history id ascending. This keeps
                // page boundaries stable when sorting by time.
                orderClause.append(", ").append("h.").append("id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
            } else {
                // Sort properties are mapped through the ObjectiveEntity field names. A property
                // with no mapped column is dropped silently, so an all-unknown sort yields an
                // empty ORDER BY string.
                String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(", ");
                    }
                    orderClause.append("h.").append(colName).append(" ").append(dir.name());
                }
            }
        }
        return orderClause;
    }

    private void buildHistoryWhereClause(JdbcQuery historyQuery, StringBuilder whereClause, List<Object> params, HistoryFilter filter) {
        // Always the first condition, so every later condition starts with " AND ". Its FALSE
        // parameter is always the first parameter.
        whereClause .append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        if(filter.getObjectiveId()!=null){
            StringBuilder on = new StringBuilder();
            on.append("h.").append("obj_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class,on.toString());
            whereClause.append(" AND ");
            whereClause .append("h.").append("obj_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());
        }
        if(filter.getKeyResultId()!=null) {
            StringBuilder on = new StringBuilder();
            on.append("h.").append("kr_id".toUpperCase());
            on.append(" = ");
            on.append("kr.").append("id".toUpperCase());
            // Key-result history is reached through kr.OBJECTIVE_ID. The joined objective is the
            // one that owns the key result, so the deleted-objective check applies to it.
            historyQuery.join(KeyResultEntity.class,on.toString()).alias(KeyResultEntity.class, "kr");

            on = new StringBuilder();
            on.append("kr.").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class,on.toString());
            whereClause.append(" AND ");
            whereClause .append("h.").append("kr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }
        if(filter.getType()!=null){
            whereClause.append(" AND ");
            whereClause .append("h.").append("type".toUpperCase()).append(" = ?");
            params.add(filter.getType());
        }

    }

    private void setHistoryRelatedData(Connection connection, List<ObjectiveHistory> resultList, ObjectiveHistoryConverterConfig config) {

        // Custom field details are loaded only when the caller asked for them through the
        // converter config.
        if (config.getCustomFieldConverterConfig() != null)
            setHistoryCustomFields(connection, resultList);

    }

    private void setHistoryCustomFields(Connection connection, List<ObjectiveHistory> historyList) {

        // Collects distinct ids, so each custom field is fetched once however many history rows
        // refer to it. A null list or no custom fields returns before any query runs.
        Set<Long> cfIds = Optional.ofNullable(historyList).orElse(Collections.emptyList()).stream().filter(h -> h.getCustomField() != null).map(ObjectiveHistory::getCustomField).map(CustomField::getId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(cfIds))
            return;
        Map<Long, CustomFieldVo> idCfMap = new HashMap<>();

        List<String> cfFields = new ArrayList<>();
        cfFields.add("cf." + "id".toUpperCase());
        cfFields.add("cf." + "name".toUpperCase());
        cfFields.add("cf." + "type".toUpperCase());
        final String cfFieldsStr = StringUtils.join(cfFields, ",");
        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        try {

            JdbcQuery cfQuery = new JdbcQuery(connection, ao, cfFieldsStr, false);
            cfQuery.alias(CustomFieldEntity.class, "cf");
            // One ? per id. For example, three ids give "IN ( ?, ?, ? )", and params receives the
            // ids in the set's iteration order.
            String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
            whereClause.append("cf." + "id".toUpperCase() + " IN ( " + idCommaList + " ) ");
            params.addAll(cfIds);
            cfQuery.where(whereClause.toString(), params.toArray());
            String cfQuerySql = cfQuery.getSql(CustomFieldEntity.class);
            try (PreparedStatement stmtLabels = connection.prepareStatement(cfQuerySql, ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);){
                cfQuery.setParameters(stmtLabels);
                try (ResultSet rsLabels = stmtLabels.executeQuery()) {
                    while (rsLabels.next()) {
                        // Columns are read by position: 1 = ID, 2 = NAME, 3 = TYPE, in the order
                        // of cfFields.
                        long cfId = rsLabels.getLong(1);
                        String cfName = rsLabels.getString(2);
                        int cfType =  rsLabels.getInt(3);
                        CustomFieldVo cfVo = new CustomFieldVo();
                        cfVo.setId(cfId);
                        cfVo.setName(cfName);
                        cfVo.setType(cfType);
                        idCfMap.put(cfId, cfVo);
                    }
                }
            }
        }catch (Exception e){
            logger.error("Exception in setHistoryCustomFields",e);
        }
        // Every referenced custom field is replaced with the freshly loaded value. It becomes null
        // when the id was not found or the lookup failed.
        for (ObjectiveHistory objHis : historyList) {
            if (objHis.getCustomField() != null) {
                CustomFieldVo cfVo = idCfMap.get(objHis.getCustomField().getId());
                objHis.setCustomField(cfVo);
            }
        }
    }

    @Override
    public List<Team> searchForTeamPicker(Long companyId, String query, Pageable pageable, Long teamType, Boolean isActive, List<Long> units, boolean checkUnit){
        // A null query becomes "", which makes the pattern "%%" and matches every name.
        query = query != null ? query: "";

        Query q = Query.select().from(TeamEntity.class).alias(TeamEntity.class, "t");
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        // Only TRUE restricts to active teams. FALSE or null applies no active filter.
        if (Boolean.TRUE.equals(isActive)){
            qStr.append(" AND ").append("t.").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }

        // The quoted column name is reused in the ORDER BY, so filtering and sorting refer to the
        // same column.
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        qStr.append(" AND ");
        // Case-insensitive contains-match: the column and the search text are both lowercased. For
        // example, "Ops" becomes "%ops%".
        qStr.append("LOWER(t." + nameColumn + ") LIKE ?");
        params.add("%" + query.toLowerCase() + "%");

        final Optional<Setting> setting = settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        final boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        if(teamTypeAsLevelEnabled){
            // With team types used as objective levels, a null teamType selects only teams that
            // have no label.
            if(teamType != null){
                qStr.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" = ?");
                params.add(teamType);
            }else {
                qStr.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }
        // UNIT Search
        final Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        if(unitsEnabled && checkUnit) {
            // An empty unit list selects only teams that have no unit, rather than all teams.
            if(CollectionUtils.isNotEmpty(units)) {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
                qStr.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
                params.addAll(units);
            }
            else{
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IS NULL ");
            }
        }

        q.order(nameColumn + " asc");

        q.where(qStr.toString(), params.toArray());
        // Without a pageable, every matching team is returned.
        if (pageable != null) {
            q.offset((int) pageable.getOffset()).limit(pageable.getPageSize());
        }
        TeamEntity[] entities = ao.find(TeamEntity.class, q);
        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());
        return Arrays.asList(entities).stream().map(tEntity -> TeamConverter.teamEnityToVo(tEntity, teamConverterConfig)).collect(Collectors.toList());
    }

    @Override
    public List<Objective> findObjCycleAssociated(Long companyId, List<Long> statusIds, Long cycleId) {
        List<Object> params = new ArrayList<>();
        // Parameter order follows the placeholders: the deleted flag, then each status id, then
        // the cycle id.
        params.add(Boolean.FALSE);
        params.addAll(statusIds);
        params.add(cycleId);
        String commaList = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        // Ordered by id for a stable result order.
        Query q = Query.select().where(whereClause.toString(), params.toArray()).order("id".toUpperCase());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());

    }

    @Override
    public List<Objective> findAllObjCycleAssociated(Long companyId, Long cycleId, ObjectiveConverterConfig objConverterConfig) {
        List<Object> paramArray = new ArrayList<>();
        // Parameters follow placeholder order: the deleted flag, then the cycle id.
        paramArray.add(Boolean.FALSE);
        paramArray.add(cycleId);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray()).order("id".toUpperCase());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, objConverterConfig);

    }

    @Override
    public Objective updateAssociatedObjective(Long companyId, ObjectiveVo objectiveVo) {

        // Only non-null fields of the VO are applied. Null means "leave unchanged".
        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective oldState = null;

        if(entity != null){
            // The snapshot is taken before any change, so the history entry records both the
            // before and after state.
            oldState = ObjectiveConverter.toObjectiveImpl(entity , new ObjectiveConverterConfig() );
            if(objectiveVo.getIsDeleted() != null){
                entity.setIsDeleted(objectiveVo.getIsDeleted());
            }
            if(objectiveVo.getStatus() != null){
                entity.setStatus(objectiveVo.getStatus());
            }
            if(objectiveVo.getIsArchived() != null) {
                entity.setIsArchived(objectiveVo.getIsArchived());
            }
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity , new ObjectiveConverterConfig() );
        objective.setOldState(oldState);
        // The history entry is written after the save, with the snapshot attached as the old
        // state.
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return  objective;
    }

    @Override
    public Page<Objective> findAll(Long companyId, ObjectiveFilterVo filters, Pageable req, ObjectiveConverterConfig objConfig, Boolean isDeleted) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        // isDeleted is bound as given, so callers choose whether to list deleted or undeleted
        // objectives.
        paramArray.add(isDeleted);
        // Empty or null cycle and status lists add no condition and do not restrict the result.
        if(filters!=null && CollectionUtils.isNotEmpty(filters.getCycles())){
            String objCycleIdsList = String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?")));
            whereClause.append(" AND ").append("objective_cycle_id".toUpperCase()).append(" IN ( " + objCycleIdsList + " ) ");
            paramArray.addAll(filters.getCycles());
        }
        if(filters!=null && CollectionUtils.isNotEmpty(filters.getStatuses())){
            String statusList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( " + statusList + " ) ");
            paramArray.addAll(filters.getStatuses());
        }
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        // The total is counted before ORDER BY, offset and limit are added, so it covers all
        // matching rows, not just one page.
        int total = ao.count(ObjectiveEntity.class, q);
        // The offset is narrowed to int, so offsets above Integer.MAX_VALUE overflow.
        q.order("id".toUpperCase()).offset((int) req.getOffset()).limit(req.getPageSize());
        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        final ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return new PageImpl<>(ObjectiveConverter.objEntiColleToObjeColle(lst, objConfig), req, total);

    }

	/*
	 * Objective DAO backed by ActiveObjects. The two top-company OKR statistics instead run hand-built
	 * SQL on a JDBC connection from a SAL transactional executor. The companyId arguments never reach
	 * a query here.
	 */

	@Override
	public List<ObjectiveLink> findParentAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		
		// One placeholder per id, e.g. three ids give "?, ?, ?". Callers pass a non-empty list,
		// since an empty one leaves "IN ( )" with nothing to bind.
		String placeholderCommaList = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		StringBuilder whereCl = new StringBuilder();
		whereCl.append("ol.").append("link_id".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
		
		Object[] objArray = Iterables.toArray(objectiveIds, Object.class);
		List<Object> params = new ArrayList<>();
		// The ids are bound first because their placeholders come first in the clause. The
		// IS_DELETED flag is added after them.
		Collections.addAll(params, objArray);
		
		whereCl.append(" AND ").append("ol." + "is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o")
					.alias(ObjectiveLinkEntity.class, "ol")
					.join(ObjectiveLinkEntity.class, "ol." + "link_id".toUpperCase() + " = o." + "id".toUpperCase())
					.where(whereCl.toString(),params.toArray());
		
		// Only ID is selected. The join makes o.ID equal to the link's LINK_ID, so every value is
		// one of the input ids with at least one undeleted link, once per matching link row.
		ao.stream(ObjectiveEntity.class, query, entity -> addParentAlignmentId(result, entity));
		
		// Each returned link carries only the id of its link objective. No other field is filled.
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		for(Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo linkObjective = new ObjectiveVo();
			linkObjective.setId(id);
			
			olink.setLinkObjective(linkObjective);
			parentLinks.add(olink);
		}
		return parentLinks;
	}

	@Override
	public List<ObjectiveLink> findChildAlignmentsByIds(Long companyId,	List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		
		String placeholderCommaList = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		Object[] objArray = Iterables.toArray(objectiveIds, Object.class);
		
	  	StringBuilder whereCl = new StringBuilder();
	  	List<Object> params = new ArrayList<>();
		
		// Mirrors findParentAlignmentsByIds but matches on SOURCE_ID, so each returned link
		// carries only the source objective id.
		whereCl.append("ol.").append("source_id".toUpperCase()).append(" IN ( ").append(placeholderCommaList).append(")");
		Collections.addAll(params, objArray);
		
		whereCl.append(" AND ").append("ol." + "is_deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		
		Query query = Query.select(querySelect)
				.alias(ObjectiveEntity.class, "o")
				.alias(ObjectiveLinkEntity.class, "ol")
				.join(ObjectiveLinkEntity.class, "ol." + "source_id".toUpperCase() + " = o." + "id".toUpperCase())
				.where(whereCl.toString(), params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, entity -> addChildAlignmentId(result, entity));
		List<ObjectiveLink> childLinks = new ArrayList<>();
		for(Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo sourceObjective = new ObjectiveVo();
			sourceObjective.setId(id);
			olink.setSourceObjective(sourceObjective);
			childLinks.add(olink);
		}
		return childLinks;
	}

	@Override
	public Map<String, Float> getConfluenceStats(Long companyId, User user, ObjectiveViewVo viewVo, String groupBy,	ViewPermFilter vpf) {
		return null;
	}

	@Override
	public Page<Objective> getConfluenceData(Long companyId, User user, ObjectiveViewVo viewVo, PageRequest pageRequest, ViewPermFilter vpf) {
		return null;
	}

	@Override
	public List<ObjectiveGrade> getBulkGrades(Long companyId, List<Long> objectiveIds) {
		return Collections.<ObjectiveGrade>emptyList();
	}

	@Override
	public String getObjAttachmentFileUrl(String cloudUrl, String serverUrl) {
		// cloudUrl has no effect here. The server URL is returned unchanged.
		return serverUrl;
	}

	private void createObjectiveHistory(Objective objective, HistoryAction action) {
        String jsonHistVal = objective.getHistoryJson(action);
        // do not create a history entry if there is nothing in it
        if (StringUtils.isNotBlank(jsonHistVal)) {
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            if (hr != null) {
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
                		new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
                		new DBParam("obj_id".toUpperCase(), objective.getId()),
                		new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

	private void createObjectiveGradeHistory(ObjectiveGrade objectiveGrade, HistoryAction action) {
        String jsonHistVal = objectiveGrade.getHistoryJson(action);
        
        // do not create a history entry if there is nothing in it
        if (StringUtils.isNotBlank(jsonHistVal)) {
        	
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            
            if (hr != null) {
            	//create entry in DB
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
                		new DBParam("type".toUpperCase(), HistoryTypeEnum.GRADE.getType()),
                		new DBParam("obj_id".toUpperCase(), (objectiveGrade.getKeyResult() == null ? objectiveGrade.getObjective().getId() : null)),
                		new DBParam("kr_id".toUpperCase(), ((objectiveGrade.getKeyResult() != null && objectiveGrade.getKeyResult().getId() != null) ? objectiveGrade.getKeyResult().getId() : null)),
                		new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
    }

	private void createObjectiveLinkHistory(ObjectiveLink objectiveLink, HistoryAction action) {
		String jsonHistVal = objectiveLink.getHistoryJson(action);
		
        if (StringUtils.isNotBlank(jsonHistVal)) {// do not add blank history
        	
            // One revision is shared by both rows written below. When it is null, neither row is
            // written.
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            //create entry for both objectives in the link
            for (int i = 0; i < 2; i++) {
            	
            	Long objectiveId = null;
            	if (i == 0)
            		objectiveId = objectiveLink.getSourceObjective().getId();
            	else
            		objectiveId = objectiveLink.getLinkObjective().getId();
            	
            	if (hr != null) {
                	//create entry in DB
                    ao.create(ObjectiveHistoryEntity.class,
                    		new DBParam("rev_id".toUpperCase(), hr.getId()),
                    		new DBParam("type".toUpperCase(), HistoryTypeEnum.LINK.getType()),
                    		new DBParam("obj_id".toUpperCase(), objectiveId),
                    		new DBParam("action".toUpperCase(), action.value()),
                            new DBParam("value".toUpperCase(), jsonHistVal));
                }
    		}
        }
	}

	@SuppressWarnings("unused")
	private void createObjectiveRelationHistory(ObjectiveRelation objectiveRelation, HistoryAction action) {
		String jsonHistVal = objectiveRelation.getHistoryJson(action);
		
        if (StringUtils.isNotBlank(jsonHistVal)) {// do not add blank history
        	
            HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
            
            if (hr != null) {
            	//create entry in DB
                ao.create(ObjectiveHistoryEntity.class,
                		new DBParam("rev_id".toUpperCase(), hr.getId()),
                		new DBParam("type".toUpperCase(), HistoryTypeEnum.RELATION.getType()),
                		new DBParam("obj_id".toUpperCase(), objectiveRelation.getLinkId()),
                		new DBParam("action".toUpperCase(), action.value()),
                        new DBParam("value".toUpperCase(), jsonHistVal));
            }
        }
	}

	@Override
	public List<Objective> getStartDatePassedObjectives(Long companyId, Date userLocalDate, List<Long> statuses, Long cycleId) {
		 List<Object> paramArray = new ArrayList<>();
		 StringBuilder whereClause = new StringBuilder();
		 // Statuses must be non-empty, for the same reason as the id lists above.
		 String statusIdsList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
			
		 // The comparison is inclusive, so an objective starting on userLocalDate itself is
		 // returned. Parameters are added in the same order their placeholders are appended.
		 whereClause.append("start_date".toUpperCase()).append(" <= ? ");
		 paramArray.add(userLocalDate);
			
		 whereClause.append(" AND ");
		 whereClause.append("status".toUpperCase()).append(" IN ( ").append(statusIdsList).append(")");
		 paramArray.addAll(statuses);
			
		 whereClause.append(" AND ");
		 whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		 paramArray.add(false);
			
		 // A null cycleId applies no cycle filter, so objectives from every cycle match.
		 if(cycleId != null) {
			 whereClause.append(" AND ");
			 whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			 paramArray.add(cycleId);
		 }
		 Query q = Query.select().where(whereClause.toString(),paramArray.toArray());
		 ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class,q);
		 return ObjectiveConverter.objEntiColleToObjeColle(Lists.newArrayList(entities), new ObjectiveConverterConfig());
	}

	@Override
	public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer confStatusType) {
		Query query = Query.select().where("conf_status_type".toUpperCase() + " = ? ",confStatusType);
		
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, query);
		ConfidenceStatus confStatus = null;
		
		// There is no ORDER BY, so if several rows share a type, which one is returned is up to
		// the database. No row gives Optional.empty().
		if (entities.length > 0) {
			ConfidenceStatusEntity entity = entities[0];
			confStatus = ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		return Optional.ofNullable(confStatus);
	}

	@Override
	public List<ConfidenceStatus> getConfStatusSettings(Long companyId) {
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, Query.select());
		ArrayList<ConfidenceStatusEntity> lst = Lists.newArrayList(entities);
		return ConfidenceStatusConverter.toConfideceStatusImplCollection(lst);
	}

	@Override
	public ConfidenceStatus addConfStatusSetting(Long companyId, ConfidenceStatusVo confStatusVo) {
		ConfidenceStatusEntity create = ao.create(ConfidenceStatusEntity.class, 
				new DBParam("name".toUpperCase(), confStatusVo.getName()), 
				new DBParam("color_code".toUpperCase(), confStatusVo.getColorCode()),
				new DBParam("conf_status_type".toUpperCase(), confStatusVo.getConfStatusType()),
				new DBParam("score_range_from".toUpperCase(), confStatusVo.getScoreRangeFrom()),
				new DBParam("score_range_to".toUpperCase(), confStatusVo.getScoreRangeTo()));

		// Audit fields are applied after the row is created. The returned value is converted from
		// the same entity.
		AOUtils.setAuditInfoOnCreate(create, authContext);
		return ConfidenceStatusConverter.confidenceStatusEntityToVo(create);
	}

	@Override
	public ConfidenceStatus updateConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo) {
		// The row is found by confidence status type, not by id, so the type in the value object
		// picks which setting changes.
		ConfidenceStatusEntity[] confStatusEntity = ao.find(ConfidenceStatusEntity.class, Query.select().where("conf_status_type".toUpperCase() + " = ?", confidenceStatusVo.getConfStatusType()));
		if(confStatusEntity != null && confStatusEntity.length > 0) {
			ConfidenceStatusEntity entity = confStatusEntity[0];
			// Name and colour are always overwritten, null included. The score bounds change only
			// when a new value is given.
			entity.setName(confidenceStatusVo.getName());
			entity.setColorCode(confidenceStatusVo.getColorCode());
			if(confidenceStatusVo.getScoreRangeFrom() != null)
				entity.setScoreRangeFrom(confidenceStatusVo.getScoreRangeFrom());
			if(confidenceStatusVo.getScoreRangeTo() != null)
				entity.setScoreRangeTo(confidenceStatusVo.getScoreRangeTo());
			entity.save();
			return ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		// Returns null when no setting of that type exists.
		return null;
	}

	@Override
	public long findCountByStatus(Long companyId, Set<Long> statuses) {
		List params = new ArrayList<>();
        // Deleted objectives are always excluded. The trailing space lets the optional "AND"
        // clause follow directly.
        StringBuilder qStr = new StringBuilder("is_deleted".toUpperCase() + " = ? ");
        params.add(false);
        
        // A null or empty set counts every undeleted objective regardless of status.
        if (statuses != null && !statuses.isEmpty()) {
            qStr.append("AND " + "status".toUpperCase() + " IN" + " ( ");
            int i = 0;
            for (long status : statuses) {
                qStr.append("?");
                params.add(status);
                // A comma goes between placeholders but not after the last, e.g. three statuses
                // give "?,?,?".
                if (i < statuses.size() - 1) {
                    qStr.append(",");
                }
                i++;
            }
            qStr.append(")");
        }

        Query query = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), params.toArray());
        return ao.count(ObjectiveEntity.class, query);
	}

	@Override
	public long getAlignmentCountForTopCompanyOkr(Long companyId) {
		// Read-only executor. The SQL runs on the JDBC connection it hands to the callback.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            long count = 0;
        	try {
        		JdbcQuery sourceQ = new JdbcQuery(connection, ao, "ole." + "source_id".toUpperCase(), false);
        		// This correlated subquery's "?" has no value bound here. The outer parameter list
        		// supplies it.
        		sourceQ.alias(ObjectiveLinkEntity.class, "ole").where(new StringBuilder("ole.").append("source_id".toUpperCase()).append(" = oe.").append(sourceQ.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString());
        		String sourceQStr = sourceQ.getSql(ObjectiveLinkEntity.class, false);
 
                JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
                linkQ.alias(ObjectiveLinkEntity.class, "ole").where(new StringBuilder("ole.").append("link_id".toUpperCase()).append(" = oe.").append(linkQ.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString());
                String linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
              
                
        		// Counts undeleted company objectives in READY or IN_PROGRESS that are the source
        		// of at least one undeleted link and the target of none.
        		String fields =  "COUNT(oe." + linkQ.processId("id".toUpperCase()) + ")";
        		// Constructing count query		
        		JdbcQuery query2 = new JdbcQuery(connection, ao, fields, true);
        		query2.alias(ObjectiveEntity.class, "oe");
        		
        		List params = new ArrayList<>();
                  StringBuilder qStr = new StringBuilder("oe.").append("is_deleted".toUpperCase()).append(" = ? ");
                  params.add(false);
                  qStr.append(" AND ").append("oe.").append("objective_type".toUpperCase()).append(" = ? ");
                  params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                  qStr.append(" AND ").append("oe.").append("status".toUpperCase()).append(" IN (?, ?)");
                  params.add(ObjectiveStatusEnum.READY.getStatus());
                  params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                  // Each subquery brings one IS_DELETED placeholder. The false added right after
                  // each append keeps the parameter list in placeholder order, so these pairs must
                  // stay together.
                  qStr.append(" AND ").append(" EXISTS (").append(sourceQStr).append(")");
                  params.add(false);
                  qStr.append(" AND ").append("NOT EXISTS (").append(linkQStr).append(")");
                  params.add(false);
      			query2.where(qStr.toString(), params.toArray());

      			String countSql = query2.getSql(ObjectiveEntity.class, true);	
      			try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      				query2.setParameters(stmtCount);
      				try (ResultSet rsCount = stmtCount.executeQuery()) {
      		            // No row leaves the count at 0.
      		            count = rsCount.next() ? rsCount.getInt(1) : 0;	
      				}
      			} catch(SQLException e) {
    				// SQL errors are logged, not thrown, so callers get 0 on failure.
    				logger.error(" Error in getTopCompanyOkrCount ", e);
      			}
        	} catch (SQLException e) {
        		logger.error(" Error in getTopCompanyOkrCount ", e);
  		}
  		return count;
  		});
	}

	@Override
	public double getAvgPercentageForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
		  Double avg = 0d;
	  	  try {
			//sub query for objectives that have an active link
			  JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
			  sub.alias(ObjectiveLinkEntity.class, "ole")
					  .where(new StringBuilder("ole.").append("link_id".toUpperCase()).append(" = oe.").append(sub.processId("id".toUpperCase())).append(" AND ").append("ole.").append("is_deleted".toUpperCase()).append(" = ? ").toString(), false);
			  String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

			  //avg % query
			  String fields =  "AVG(oe." + sub.processId("progress_percentage".toUpperCase()) + ")";
			  JdbcQuery avgPercentageQuery = new JdbcQuery(connection, ao, fields, false);
			  avgPercentageQuery.alias(ObjectiveEntity.class, "oe");
			  List params = new ArrayList<>();
			  StringBuilder qStr = new StringBuilder("oe.").append("is_deleted".toUpperCase()).append(" = ? ");
			  params.add(false);
			  qStr.append(" AND ").append("oe.").append("objective_type".toUpperCase()).append(" = ? ");
			  params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			  // The trailing space is needed because the next fragment starts with "AND" without a
			  // leading space.
			  qStr.append(" AND ").append("oe.").append("status".toUpperCase()).append(" IN (?, ?) ");
			  params.add(ObjectiveStatusEnum.READY.getStatus());
			  params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
			  qStr.append("AND NOT EXISTS (").append(subQ).append(")");
		      params.add(false);

			  avgPercentageQuery.where(qStr.toString(), params.toArray());
			  String avgSql = avgPercentageQuery.getSql(ObjectiveEntity.class);
			  // The 0 passed in is the fallback returned when the query fails.
			  avg = getAverage(avgSql, connection, avgPercentageQuery, avg);
			} catch (SQLException e) {
			  logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
			}

            return avg;
        });
	}

	private Double getAverage(final String avgSql, final Connection connection, final JdbcQuery avgPercentageQuery, Double avg) {
		try (PreparedStatement stmt = connection.prepareStatement(avgSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			avgPercentageQuery.setParameters(stmt);
			avgPercentageQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				avgPercentageQuery.setQueryResultSetProperties(rs);
				// The aggregate yields one row. With no matching objectives, AVG is SQL NULL and
				// JDBC getDouble reads it as 0.0.
				while (rs.next()) {
					avg = rs.getDouble(1);
				}	
			}
		} catch(SQLException e) {
			// On error the incoming avg is returned unchanged, so the caller still gets its
			// fallback.
			logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
		}
		return avg;
	}

    /**
     * Fetches conf_status counts for company objectives that are ready or in progress
     * and are not linked below another objective.
     */
    @Override
    public Map<Integer, Long> getConfCountsForTopCompanyOkr(final Long companyId) {

        // Read-only executor; the query runs on the connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true /*readonly*/, false /*dontFreezeDB*/);
        Map<Integer, Long> result =            executor.execute((connection)  -> {

            Map<Integer, Long> result1 = new HashMap<>();
            try {

                // -------------------- build subQuery for links pointing at the objective -------------------
                JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
                // Correlated subquery: it matches live link rows whose LINK_ID points at the outer
                // objective. NOT EXISTS keeps only objectives no live link points at.
                sub.alias(ObjectiveLinkEntity.class, "ole").where("ole." + "link_id".toUpperCase() + " = oe." + sub.processId("id".toUpperCase())
                        + " AND " + "ole." + "is_deleted".toUpperCase() + " = ? ", false);
                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

                // -------------------- Build top query -------------------
                String fields = "oe." + "conf_status".toUpperCase() + ", COUNT(oe." + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append(" AND ").append("oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append(" AND ").append("oe." + "status".toUpperCase() + " IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                // is_deleted parameter of the link subquery
                params.add(false);
                // The subquery's is_deleted placeholder comes after the status IN (?, ?)
                // placeholders in the SQL text, so its parameter must stay last in params.
                // Reordering either side misbinds every value.
                qStr.append("AND NOT EXISTS (").append(subQ).append(")");
                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveEntity.class);
                // GROUP BY is appended after getSql, giving one row per confidence status with its
                // objective count.
                sql += " GROUP BY oe." + query.processId("conf_status".toUpperCase());

                // On any SQLException the map is returned partly filled or empty, and nothing is
                // rethrown.
                setQueryData(connection, result1, query, sql);
            } catch (SQLException e) {
                logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
            }
            return result1;

        } );

        return result;

    }

    /**
     * Fills result with confidence status to objective count. Errors are logged and leave result
     * as far as it was filled.
     */
    private void setQueryData(Connection connection, Map<Integer, Long> result, JdbcQuery query, String sql) {
        // Prepared statement configured for scrollable resultsets
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            // Bind the parameters before executing
            query.setParameters(stmt);
            // Sets query statement properties
            query.setQueryStatementProperties(stmt);

            try(ResultSet rs = stmt.executeQuery()) {
                // Sets result set properties
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    // Column 1 is the confidence status and column 2 its count. Each status occurs
                    // once after grouping.
                    int confStatus = rs.getInt(1);
                    long count = rs.getLong(2);
                    result.put(confStatus, count);
                }
            }
        } catch (SQLException e) {
            logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
        }
    }

    /**
     Fetches the average completion percentage by team when passing type as 1 and confidence counts
     by team for any other type.
     Passing teamIds will return the gadget data only for the team ids passed.
     */
    @Override
    public TeamOkrGadgetResponse getTeamOkrGadgetData(final Long companyId, final int type, final List<Long> teamIds) {
        TransactionalExecutor executor = executorFactory.createExecutor(true /*readonly*/, false /*dontFreezeDB*/);

        TeamOkrGadgetResponse response = TeamOkrGadgetResponse.createInstance();

        List<Team> teams = getTeams(response, teamIds);

        // With no teams the IN list would be empty and invalid, so the empty response is returned
        // before any query runs.
        if (teams.isEmpty()) {
            return response;
        }
        return (TeamOkrGadgetResponse) executor.execute((connection) -> {

            try {

                // This query exists only to quote column ids through processId before the real
                // field list is known.
                JdbcQuery dummyQuery = new JdbcQuery(connection, ao, StringUtils.EMPTY, false);
                String fields = "te." + "name".toUpperCase();

                if (type == 1) {
                    fields += ", AVG(oe." + dummyQuery.processId("progress_percentage".toUpperCase()) + ")";
                } else {
                    fields += ", oe." + "conf_status".toUpperCase();
                }
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                query.alias(ObjectiveEntity.class, "oe");
                query.join(ObjectiveCycleEntity.class, "oe." + "objective_cycle_id".toUpperCase() + " = oce." + "id".toUpperCase());
                query.alias(ObjectiveCycleEntity.class, "oce");
                query.join(TeamEntity.class, "oe." + "team_id".toUpperCase() + " = te." + "id".toUpperCase());
                query.alias(TeamEntity.class, "te");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append(" AND ").append("oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                qStr.append(" AND ").append("oce." + "status".toUpperCase() + " = ? ");
                params.add(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
                qStr.append(" AND ").append("oe." + "due_date".toUpperCase() + " >= ? ");
                // Only objectives due on or after the date DateFormatter.getFromDate derives from
                // now are included.
                params.add(DateFormatter.getFromDate(new Date()));
                qStr.append(" AND ");
                // Uses the ids of the teams actually loaded, not teamIds, since getTeams may have
                // fallen back to all teams. One "?" is added per id, e.g. 3 ids give "?, ?, ?".
                List<Long> newTeamIds = teams.stream().map(Team::getId).collect(Collectors.toList());
                String csvPlaceHolder = String.join(", ", Iterables.transform(newTeamIds, Functions.constant("?")));
                qStr.append("te.").append("id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
                        .append(")");
                params.addAll(newTeamIds);
                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveEntity.class);
                // Only the average is grouped, by team name. Other types return one row per
                // objective, and confidence counts are tallied in Java.
                if (type == 1) {
                    sql += " GROUP BY te." + query.processId("name".toUpperCase());
                }

                getTeamOkrGadgetData(connection, query, sql, response, type, teams);
            } catch (SQLException e) {
                logger.error(" Error in getTeamOkrGadgetData ", e);
            }
            return response;

        });

    }

    private void getTeamOkrGadgetData(Connection connection, JdbcQuery query, String sql,
                                      TeamOkrGadgetResponse response, int type, List<Team> teams) throws SQLException {
        // Prepared statement configured for scrollable resultsets
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            // Bind the parameters before executing
            query.setParameters(stmt);
            // Sets query statement properties
            query.setQueryStatementProperties(stmt);
            //Open resultset and iterate
            try(ResultSet rs = stmt.executeQuery()) {
                // Sets result set properties
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    getTeamOkrGadgetChartDataRow(rs, response, type);
                }
            }
        }

        // Teams without any rows get zero values
        for (Team team: teams) {
            // Results are keyed by team name. Every requested team appears with either one zero
            // average or three zero counts (on track, lagging, at risk).
            if (!response.getData().containsKey(team.getName())) {
                if (type == 1) {
                    Double[] stats = new Double[] { 0d } ;
                    response.getData().put(team.getName(), stats);
                } else {
                    Integer[] stats = new Integer[] { 0, 0, 0 } ;
                    response.getData().put(team.getName(), stats);
                }
            }
        }

    }

    /**
     * Handles one row: type 1 stores the team's average progress, and other types increment the
     * matching confidence counter.
     */
    private void getTeamOkrGadgetChartDataRow(ResultSet rs, TeamOkrGadgetResponse response, int type) throws SQLException {
        String team =  rs.getString(1);
        if (type == 1) {
            double progress = rs.getDouble(2);
            Double[] stats = new Double[] { progress } ;
            response.getData().put(team, stats);
        } else {
            int confStatus = rs.getInt(2);
            int index = -1;
            if (ConfidenceStatusEnum.ON_TRACK.getType().equals(confStatus)) {
                index = 0;
            } else if (ConfidenceStatusEnum.LAGGING.getType().equals(confStatus)) {
                index = 1;
            } else if (ConfidenceStatusEnum.AT_RISK.getType().equals(confStatus)) {
                index = 2;
            }
            // Confidence statuses other than the three handled ones are skipped. A team with only
            // such rows gets zero counts from the fill-in loop.
            if (index > -1) {
                if ( response.getData().containsKey(team)) {
                    // Existing team stats are updated
                    Integer[] stats = (Integer[]) response.getData().get(team);
                    // The array stored in the map is mutated in place, so no further put is
                    // needed. Within one call the non-1 path only stores Integer[], so the cast
                    // holds.
                    stats[index]++;
                } else {
                    // New team stats added
                    Integer[] stats = new Integer[] { 0, 0, 0 } ;
                    stats[index]++;
                    response.getData().put(team, stats);
                }
            }
        }
    }

    /**
     * Loads active, non-deleted teams, limited to teamIds when given and matched.
     */
    private List<Team> getTeams(TeamOkrGadgetResponse response, List<Long> teamIds) {

        List<Team> teams = new ArrayList<>();
        Query tq = Query.select(String.join(", ", Arrays.asList("id".toUpperCase(), "name".toUpperCase())))
                .from(TeamEntity.class);
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("deleted".toUpperCase()).append(" = ? ");
        params.add(false);

        qStr.append(" AND ").append("is_active".toUpperCase()).append(" = ? ");
        params.add(true);
        // noOfTeams is set only when the given ids matched at least one team.
        boolean setNoOfTeams = false;
        if (CollectionUtils.isNotEmpty(teamIds)) {
            qStr.append(" AND ");
            String csvPlaceHolder = String.join(", ", Iterables.transform(teamIds, Functions.constant("?")));
            qStr.append("id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
                    .append(")");
            params.addAll(teamIds);
            setNoOfTeams = true;
        }

        tq.where(qStr.toString(), params.toArray());
        int count = ao.count(TeamEntity.class, tq);

        // In case no team returned when a given list of teams are passed, then try to fetch all the teams
        if (CollectionUtils.isNotEmpty(teamIds) && count == 0) {
            qStr = new StringBuilder();
            qStr.append("deleted".toUpperCase()).append(" = ? ");

            qStr.append(" AND ").append("is_active".toUpperCase()).append(" = ? ");
            // To remove the teamIds from params
            params.removeAll(teamIds);
            setNoOfTeams = false;
        }

        // where is set again, so the fallback clause and params replace the first ones.
        tq.where(qStr.toString(), params.toArray());
        // Teams are ordered by name, and this order carries through to the fill-in loop.
        tq.order("name".toUpperCase() + " ASC");
        ao.stream(TeamEntity.class, tq, t -> addTeam(teams, t));

        if (setNoOfTeams) {
            // Initialize the number of teams to tabular data card
            response.setNoOfTeams(teams.size());
        }
        return teams;
    }

    @Override
    public Map<Long, List<ObjectiveComment>> getLatestComments(Long companyId, List<Long> objectiveIds, User loggedInUser) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Map<Long, List<ObjectiveComment>> allComments = new HashMap<>();
        // Returning early avoids an empty IN () list, which is invalid SQL.
        if (CollectionUtils.isEmpty(objectiveIds)) {
            return allComments;
        }
        // The executor's return value is ignored; results are collected into allComments captured
        // by the lambda.
        executor.execute((connection) -> {

            // The first query fetches the latest objective comments, the second the latest key result comments

            try {


                String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");

                JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                objCommentQuery.join(ObjectiveCommentSharingEntity.class, "oc." + "id".toUpperCase() + " = cs." + "obj_comment_id".toUpperCase(), "LEFT");

                objCommentQuery.join(UserEntity.class,
                        "oc." + "user_id".toUpperCase() + " = u." + "id".toUpperCase(),
                        "LEFT").alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                String createdSubQuerySql = StringUtils.EMPTY;

                whereClause.append("oc.").append("objective_id".toUpperCase());
                whereClause.append(" IN ( ");
                String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");

                params.addAll(objectiveIds);

                // A null user is treated as not a super admin.
                boolean isLoggedInUserSuperAdmin = loggedInUser != null && loggedInUser.isSuperAdmin();

                // Non-super-admins see only comments shared with all users, shared with them
                // through a sharing row, or created by their account id.
                if (!isLoggedInUserSuperAdmin) {
                    // Get based on shared with property
                    whereClause.append(" AND (( ");
                    whereClause.append("(oc.").append("shared_with".toUpperCase()).append(" = ? ) ");
                    params.add(SharedWithOptsEnum.ALL_USERS.getId());
                    whereClause.append("OR (cs.USER_ID = ? ))");
                    params.add(loggedInUser.getId());
                    whereClause.append("OR ");
                    whereClause.append("(oc.").append("created_by".toUpperCase()).append(" = ? ) ");
                    params.add(loggedInUser.getAccountId());
                    whereClause.append(") ");
                }

                // Only the latest comment is selected, using a MAX(created) subquery
                whereClause.append(" AND oc.").append("created".toUpperCase());

                // Placeholder select column that is later replaced with a MAX aggregate. Its name
                // must match the replaceFirst patterns below exactly.
                String fields = "CREATED_MAX_EXISTS_SUBQUERY";
                JdbcQuery createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                StringBuilder createdWhere = new StringBuilder();
                createdWhere.append("okr_id".toUpperCase()).append(" IS NULL ");

                StringBuilder groupClause = new StringBuilder();
                groupClause.append("objective_id".toUpperCase() + " ");

                createdSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);


                // The subquery is spliced in by a plain string replace after getSql, so this token
                // must pass through getSql unchanged. The created value must be among the
                // per-group maxima the subquery returns.
                whereClause.append(" IN ( ").append("$CREATED_EXISTS_SUBQUERY$").append(") ");
                objCommentQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is built from the same where clause, so the same parameters bind
                // to both statements.
                String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
                String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
                if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                    countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                }
                // The dummy column CREATED_MAX_EXISTS_SUBQUERY is rewritten here into
                // MAX(cu.CREATED), so the subquery yields the newest created value per group. It
                // must go through processId so the text matches the quoting getSql produced, and
                // only the first occurrence is replaced.
                sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");

                countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");


                TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, true);


                //second call is for key results

                objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                objCommentQuery.join(ObjectiveCommentSharingEntity.class, "oc." + "id".toUpperCase() + " = cs." + "obj_comment_id".toUpperCase(), "LEFT");

                objCommentQuery.join(UserEntity.class,
                        "oc." + "user_id".toUpperCase() + " = u." + "id".toUpperCase(),
                        "LEFT").alias(UserEntity.class, "u");


                createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                createdWhere = new StringBuilder();
                createdWhere.append("okr_id".toUpperCase()).append(" IS NOT NULL");

                groupClause = new StringBuilder();
                groupClause.append("okr_id".toUpperCase()).append(" ");


                createdSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);


                objCommentQuery.where(whereClause.toString(), params.toArray());
                countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
                sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
                if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                    countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                }
                sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");

                countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");


                TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, false);
            } catch (SQLException e) {
                logger.error(" Error in getLatestComments ", e);
            }
            // The result is read from allComments, so nothing needs returning.
            return null;

        } );
        return allComments;
    }

    /**
     * Runs countSql, then sql only when the count is positive, adding each built comment under its
     * objective id. SQLExceptions are logged, not thrown.
     */
    private void executeLatestCommentQuery(String sql, Map<Long, List<ObjectiveComment>> allComments,
                                           JdbcQuery objCommentQuery, Connection connection, String countSql, boolean isObjectiveQuery) {

        try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            objCommentQuery.setParameters(stmtCount);
            int total = 0;
            // Open resultset and iterate
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                // The count query runs first so the main query is skipped when nothing matches.
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {

                // Prepared statement configured for scrollable resultsets
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    // Bind the parameters before executing
                    objCommentQuery.setParameters(stmt);
                    // Sets query statement properties
                    objCommentQuery.setQueryStatementProperties(stmt);

                    //Open resultset and iterate
                    try (ResultSet rs = stmt.executeQuery()) {

                        ObjectiveComment objComment;

                        // Sets result set properties
                        objCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            objComment = ObjectiveCommentBuilder.build(rs);
                            // Key result comments are also keyed by their objective's id. One
                            // objective's list can therefore hold its latest objective comment
                            // plus the latest comment of each key result.
                            Long key = objComment.getObjective().getId();
                            if (isObjectiveQuery) {
                                // Objective comments have no key result type, so it is cleared for
                                // this query only.
                                objComment.setKrType(null); // Not needed in the results as these are objectives and not keyResults
                            }
                            // Both queries append to the same map, so lists grow across the two
                            // calls instead of being replaced.
                            List<ObjectiveComment> list = allComments.getOrDefault(key, new ArrayList<>());
                            list.add(objComment);
                            allComments.put(key, list);

                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(" Error in executeLatestCommentQuery ", e);
        }
    }

	/*
	 * Objective data access over Active Objects, with raw JDBC inside SAL transactional executors for
	 * joined and grouped queries.
	 */

    @Override
    public Map<Long, List<Objective>> getObjectiveParentAligments(Long companyId, List<Long> objectiveIds) {
        // One "?" per id, e.g. three ids give "?, ?, ?". The link ids are bound first and
        // IS_DELETED last, matching the where clause below.
        String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
        Map<Long, List<Objective>> result = new HashMap<>();
        // Read-only executor that joins an existing transaction rather than requiring a new one.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // An empty id list would produce "IN ( )", so the empty map is returned without touching
        // the database.
        if (!CollectionUtils.isEmpty(objectiveIds)) {
            executor.execute(connection -> {
                try {
                    String fieldsStr = new StringBuilder("o").append(".").append("id".toUpperCase())
                            .append(",").append("o").append(".").append("title".toUpperCase())
                            .append(",").append("ol").append(".").append("link_id".toUpperCase())
                            .append(",").append("o").append(".").append("objective_type".toUpperCase())
                            .append(",").append("o").append(".").append("owner_id".toUpperCase())
                            .append(",").append("o").append(".").append("team_id".toUpperCase())
                            .append(",").append("ol").append(".").append("id".toUpperCase())
                            .append(",").append("ol").append(".").append("weightage".toUpperCase())
                            .toString();
                    JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                    objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(ObjectiveLinkEntity.class, "ol");
                    // Rows are the source objectives of links whose LINK_ID is one of the
                    // requested ids, so the map goes from a requested id to the objectives that
                    // link to it.
                    objQuery.join(ObjectiveLinkEntity.class, "o" + "." + "id".toUpperCase() + " = ol" + "." + "source_id".toUpperCase());
                    StringBuilder whereClause = new StringBuilder();
                    List<Object> params = new ArrayList<>();
                    whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IN ( ")
                            .append(csvPlaceHolder)
                            .append(")");
                    params.addAll(objectiveIds);
                    whereClause.append(" AND ");
                    whereClause.append("ol").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    params.add(Boolean.FALSE);
                    objQuery.where(whereClause.toString(), params.toArray());

                    String sql = objQuery.getSql(ObjectiveEntity.class, false);
                    // The count query runs first, and the full select runs only when it finds
                    // rows; both bind the same parameters through setParameters.
                    String countSql = objQuery.getSql(ObjectiveEntity.class, true);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query: " + sql);
                    TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query params: " + Arrays.toString(params.toArray()));
                    try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        objQuery.setParameters(stmtCount);
                        int total;
                        try (ResultSet rsCount = stmtCount.executeQuery()) {
                            total = rsCount.next() ? rsCount.getInt(1) : 0;
                        }
                        if (total > 0) {
                            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                                objQuery.setParameters(stmt);
                                objQuery.setQueryStatementProperties(stmt);
                                try (ResultSet rs = stmt.executeQuery()) {
                                    objQuery.setQueryResultSetProperties(rs);
                                    retriveResult(rs, result);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error(" Error in getObjectiveParentAligments ", e);
                }
                // The executor's return value is unused; rows reach the caller through the
                // captured result map.
                return null;
            });
        }

        return result;
    }

    private void retriveResult(ResultSet rs, Map<Long, List<Objective>> result) {
        try {
            while (rs.next()) {
                // Column numbers follow the order of fieldsStr: 1 o.ID, 2 TITLE, 3 ol.LINK_ID, 4
                // OBJECTIVE_TYPE, 5 OWNER_ID, 6 TEAM_ID, 7 ol.ID, 8 WEIGHTAGE. getLong returns 0
                // for SQL NULL, so a missing owner or team arrives as 0.
                Long id = rs.getLong(1);
                String title = rs.getString(2);
                Long type = rs.getLong(4);
                Long ownerId = rs.getLong(5);
                Long teamId = rs.getLong(6);
                // linkId is the id of the link row (column 7), while the map key below is the
                // linked objective (column 3).
                Long linkId = rs.getLong(7);
                Long weightage = rs.getLong(8);
                Objective obj = new ObjectiveVo();
                obj.setOwner(getOwner(ownerId));
                obj.setTeam(getTeam(teamId));
                obj.setId(id);
                // The serial number equals the id, matching getmaxSrNo and findSrNoById.
                obj.setSrNo(id);
                obj.setTitle(title);
                obj.setType(type);
                obj.setWeightage(weightage);
                obj.setLinkId(linkId);
                Long key = rs.getLong(3);
                // Rows with the same LINK_ID accumulate in one list, in result-set order.
                List<Objective> sourceObjs = result.get(key) == null ? new ArrayList<>() : result.get(key);
                sourceObjs.add(obj);
                result.put(key, sourceObjs);
            }
        } catch (SQLException e) {
            logger.error(" Error in retriveResult ", e);
        }
    }

    private Team getTeam(Long teamId) {
        // Null, zero or negative ids yield no team, which covers the 0 that getLong gives for
        // NULL.
        if (teamId != null && teamId > 0) {
            Team team = new TeamVo();
            team.setId(teamId);
            return team;
        }
        return null;
    }

    private User getOwner(Long ownerId) {
        // Null, zero or negative ids yield no owner, which covers the 0 that getLong gives for
        // NULL.
        if (ownerId != null && ownerId > 0) {
            User owner = new UserVo();
            owner.setId(ownerId);
            return owner;
        }
        return null;
    }

    @Override
    public int countChildAlignments(Long companyId, Long sourceId, boolean checkWeightage, List<Long> cycleIds) {
        return countChildAlignments(companyId, sourceId, checkWeightage, cycleIds, null);
    }

    @Override
    public int countChildAlignments(Long companyId, Long sourceId, boolean checkWeightage,
                                    List<Long> cycleIds, List<Integer> statusIds) {
        Map<Long, Integer> result = countChildAlignments(companyId, Arrays.asList(sourceId),
                checkWeightage, cycleIds, statusIds, null, null);

        // A source with no matching links is absent from the grouped result and counts as 0, as it
        // does when the query fails.
        return result.getOrDefault(sourceId, 0);

    }

    @Override
    public Map<Long, Integer> countChildAlignments(Long companyId, List<Long> sourceIds, boolean checkWeightage,
                                                   List<Long> cycleIds, List<Integer> statusIds, User loggedInUser, ViewPermFilter vpf) {

        // Returns an immutable empty map without opening a transaction; callers must not add to
        // it.
        if (CollectionUtils.isEmpty(sourceIds)) {
            return Collections.emptyMap();
        }

        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" (case-insensitive), leaves units
        // disabled.
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Map<Long, Integer> result = new HashMap<>();
            try {
                String dummySelectField = "DUMMY_COUNT_FIELD";
                JdbcQuery query = new JdbcQuery(connection, ao, dummySelectField, false);

                // Joining on LINK_ID makes o the child objective, so the cycle and status filters
                // apply to children while counts are grouped by their source.
                query.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");
                StringBuilder on = new StringBuilder();
                on.append("ole").append(".").append("link_id".toUpperCase());
                on.append(" = ");
                on.append("o").append(".").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

                StringBuilder qStr = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // Parameters are appended in the same order as their placeholders: IS_DELETED,
                // source ids, weightage 0, cycle ids, status ids, then the permission parameters.
                // A condition inserted elsewhere shifts every later binding.
                qStr.append("ole").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                qStr.append(" AND ").append("ole").append(".").append("source_id".toUpperCase()).append(" IN ( ").
                        append(String.join(",", Iterables.transform(sourceIds, Functions.constant("?"))))
                        .append(")");

                params.addAll(sourceIds);

                // When checkWeightage is set, only links with a positive weightage are counted.
                if (checkWeightage) {
                    qStr.append(" AND ");
                    qStr.append("ole").append(".").append("weightage".toUpperCase()).append(" > ?");
                    params.add(0);
                }

                // A null or empty cycle list applies no cycle filter; the same holds for statusIds
                // below.
                if (CollectionUtils.isNotEmpty(cycleIds)) {
                    qStr.append(" AND ");
                    qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
                    qStr.append("(");
                    qStr.append(String.join(", ", Iterables.transform(cycleIds, Functions.constant("?"))));
                    params.addAll(cycleIds);
                    qStr.append(")");
                }

                if (CollectionUtils.isNotEmpty(statusIds)) {
                    qStr.append(" AND ");
                    qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
                    qStr.append("(");
                    qStr.append(String.join(", ", Iterables.transform(statusIds, Functions.constant("?"))));
                    params.addAll(statusIds);
                    qStr.append(")");
                }
                buildPermissionWhereClause(connection, loggedInUser, vpf, qStr, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                // Grouping by SOURCE_ID gives one row per source that has at least one matching
                // link.
                query.where(qStr.toString(), params.toArray()).group("source_id".toUpperCase());

                String countSql = query.getSql(ObjectiveLinkEntity.class, false);
                // Without a ViewPermFilter the generated SQL is used as is.
                if (vpf != null)
                    countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                StringBuilder countField = new StringBuilder();
                countField.append("ole").append(".").append(query.processId("source_id".toUpperCase()))
                        .append(", COUNT(ole.").append(query.processId("id".toUpperCase())).append(")");
                // The placeholder select field is swapped for "ole.SOURCE_ID, COUNT(ole.ID)", so
                // each grouped row is (source id, child count). replaceFirst reads its first
                // argument as a regex and its second as a replacement in which "$" and "\" are
                // special, and it changes only the first match. The quoted dummy name must
                // therefore appear once, in the select list.
                countSql = countSql.replaceFirst(new StringBuilder("ole").append(".").append(query.processId(dummySelectField)).toString(), countField.toString());

                TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query: " + countSql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query params: " + Arrays.toString(params.toArray()));
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    query.setParameters(stmtCount);
                    query.setQueryStatementProperties(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        query.setQueryResultSetProperties(rsCount);
                        while (rsCount.next()) {
                            long sourceId = rsCount.getLong(1);
                            int count = rsCount.getInt(2);
                            result.put(sourceId, count);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in countChildAlignments", e);
            }
            return result;
        });
    }

    @Override
    public long findCountByType(Long companyId, Long type) {
        StringBuilder qStr = new StringBuilder("objective_type".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ?");
        Query query = Query.select().where(qStr.toString(), type, Boolean.FALSE);
        return ao.count(ObjectiveEntity.class, query);
    }

    @Override
    public List<Label> getTeamTypeLevels(Long companyId, String query) {
        // A null search becomes "", giving the pattern "%%", which matches every non-null name.
        // Both sides are lowercased for a case-insensitive match.
        query = query != null ? query : "";
        StringBuilder on = new StringBuilder();
        on.append("l").append(".").append("id".toUpperCase());
        on.append(" = ");
        on.append("t").append(".").append("label_id".toUpperCase());
        Query q = Query.select().alias(LabelEntity.class, "l")
                .join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");
        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();
        qStr.append("LOWER").append("(")
                .append("l").append(".").append(nameColumn).append(")").append(" like ").append("?");
        params.add("%" + query.toLowerCase() + "%");
        qStr.append(" AND ").append("l").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
        params.add(Boolean.FALSE);
        qStr.append(" AND ").append("t").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
        params.add(Boolean.FALSE);

        // A label qualifies only if it and at least one of its teams are not deleted; distinct
        // keeps one row per label when several teams share it.
        LabelEntity[] entities = ao.find(LabelEntity.class, q.where(qStr.toString(), params.toArray()).distinct());

        List<Label> list = new ArrayList<>();
        if (entities != null) {
            for (LabelEntity labelEntity : entities) {
                LabelVo l = LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig());
                list.add(l);
            }
        }
        return list;
    }

    @Override
    public Long getmaxSrNo(Long companyId, Long id) {
        // Serial numbers are the ids themselves, so the input is returned.
        return id;
    }

    @Override
    public Optional<Objective> findBySrNo(Long companyId, Long id, ObjectiveConverterConfig objConfig) {
        // Since the serial number is the id, lookup by serial number is lookup by id.
        return findById(companyId, id, objConfig);
    }

    @Override
    public Long findSrNoById(Long companyId, Long id) {
        return id;
    }

    private Map<String, Boolean> getSomeSettings(Long companyId) {
        Map<String, Boolean> argMap = new HashMap<>();
        Optional<Setting> setting = settingDao.findByKey(companyId
                , SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        // Both settings default to false when absent or not "true". The map is keyed by the
        // setting strings.
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        argMap.put(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), teamTypeAsLevelEnabled);
        Optional<Setting> unitOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = unitOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
        return argMap;
    }

    /**
     * Joins user, cycle and team to alias o and builds the filter. Returns it under "whereClause"
     * (StringBuilder) and "params" (List), which getStatsQuery casts back. The given argMap is
     * modified.
     */
    private <K> Map<String, Object> buildStatsWhereClause(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
                                                          Connection connection, JdbcQuery objectiveQuery,
                                                          Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
        objectiveQuery.join(UserEntity.class, "o" + "." + "owner_id".toUpperCase() + " = u" + "." + "id".toUpperCase(), "LEFT");
        objectiveQuery.join(ObjectiveCycleEntity.class, "o" + "." + "objective_cycle_id".toUpperCase() + " = oc" + "." + "id".toUpperCase(), "LEFT");
        objectiveQuery.join(TeamEntity.class, "o" + "." + "team_id".toUpperCase() + " = t" + "." + "id".toUpperCase(), "LEFT");
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        whereClause.append("o" + "." + "is_deleted".toUpperCase() + " = ? ");
        // Because the cycle is LEFT JOINed, an objective without a cycle has a NULL status, and
        // "NULL != ?" is not true, so such objectives drop out here as well.
        whereClause.append(" AND ").append("oc").append(".").append("status".toUpperCase()).append(" != ? ");
        params.add(Boolean.FALSE);
        params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());

        if (c.equals(KeyResultEntity.class)) {
            // The "kr" alias is not set up here; the query passed in for key results must already
            // define it.
            whereClause.append(" AND ").append("kr" + "." + "is_deleted".toUpperCase() + " = ? ");
            params.add(Boolean.FALSE);
        }

        // These flags overwrite entries in the caller's argMap. isSystemView is true only when
        // getSystem() is Boolean.TRUE, so null counts as false.
        argMap.put("isSubFilter", false);
        argMap.put("isSystemView", Boolean.TRUE.equals(viewVo.getSystem()));
        argMap.put("isTodoPage", false);

        generateQuery(user, params, whereClause, connection, objectiveQuery, argMap, viewVo);
        // An argMap without the units entry is treated as units disabled.
        buildPermissionWhereClause(connection, user, vpf, whereClause, params,
                argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false), "o",
                "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
        Map<String, Object> result = new HashMap<>();
        result.put("whereClause", whereClause);
        result.put("params", params);
        return result;
    }

    private <K> String getStatsQuery(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection,
                                     JdbcQuery query, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
        Map<String, Object> result = buildStatsWhereClause(viewVo, user, vpf, connection, query, c, argMap);
        // The keys and types must match what buildStatsWhereClause stores.
        StringBuilder whereClause = (StringBuilder) result.get("whereClause");
        List<Object> params = (List<Object>) result.get("params");
        query.where(whereClause.toString(), params.toArray());
        String sql = query.getSql(c);
        sql = getSql(viewVo, vpf, sql);
        return sql;
    }

	/**
	 * retrieves okr reports for progress grid/tabular view
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	public Page<Objective> getProgressReportObjectives (Long companyId, ObjectiveFilterVo filters, PageRequest pageable,ViewPermFilter vpf,User loggedInUser) {
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting or any value other than "true" (case-insensitive) leaves units
		// disabled.
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		// The transaction is read-only and joins any existing one instead of forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<Objective>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
		
			List<Objective> resultList = new ArrayList<>();
			int total = 0;
			
			try  {
				JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr ,false);
				//FROM
				objectiveQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				
				//JOINS
		
				objectiveQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = " + "u." + "id".toUpperCase(),"LEFT");
				objectiveQuery.join(ObjectiveCycleEntity.class,"o." + "objective_cycle_id".toUpperCase() + " = " +"oc." + "id".toUpperCase(),"LEFT");
				objectiveQuery.join(TeamEntity.class,"o." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase(),"LEFT");
				
				
				//WHERE
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();
				
				// The deleted flag is always the first condition, so every later filter can start
				// with "AND".
				whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
				
				//Build Filters
				buildProgressReportObjFilters (filters, whereClause,params);
			
				
				//Permissions filter
				buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
				String oracleTitleOrder = "";
				
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				if(!databaseProductName.equalsIgnoreCase("oracle")) {
					orderClause.append("o.").append("title".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				}else {
					// On Oracle the sort is added as raw text after the generated SQL. It sorts on
					// the first 100 characters of the title cast to varchar2(100), so titles that
					// share those characters come back in no fixed order.
					oracleTitleOrder = " order by cast(substr(" +objectiveQuery.processId("OBJ_TITLE")+ ",1,100) as varchar2(100)) " +Sort.Direction.ASC;
				}
				
				objectiveQuery.where(whereClause.toString(), params.toArray());
				
				//LIMITS
				objectiveQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
				
		
				//Build Count SQL
				String countSql = objectiveQuery.getSql(ObjectiveEntity.class,true);
				// The count SQL is taken before the order is set, so it never carries ORDER BY.
				// The sort is added only to the paged row query.
				if(orderClause.length() > 0) {
					objectiveQuery.order(orderClause.toString());
				}
				String sql = objectiveQuery.getSql(ObjectiveEntity.class);
				// orderClause is empty only on the Oracle branch, so this appends the Oracle sort
				// exactly when no generic order was set.
				if(databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
					sql = sql+ oracleTitleOrder;
				}
				//Build query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
					objectiveQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// A count query with no rows is treated as zero. The row query only runs
						// when something matched.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if(total > 0) {
					 getObjectives(connection,objectiveQuery, sql, resultList);
					}
					}
			}catch(Exception e) {
				logger.error("Exception in getProgressReportObjectives",e);
				}
			
			return new PageImpl<Objective>(resultList,pageable,total);
		});
	}

	/**
	 * Each filter appends its own placeholders and then its values in the same order, so the
	 * params list lines up with the "?" marks. A null or empty list adds nothing. The list filters
	 * and the single team/owner values are ANDed, so both can narrow the same column.
	 */
	private void buildProgressReportObjFilters (ObjectiveFilterVo filters,StringBuilder whereClause,List<Object> params ) {
		//Levels Filter
		if(CollectionUtils.isNotEmpty(filters.getLevels())) {
			whereClause.append("AND ").append("o.").append("objective_type".toUpperCase()).append(" IN " + "( ")
				.append(String.join(", ", Iterables.transform(filters.getLevels(),Functions.constant("?"))))
			.append(") ");
			params.addAll(filters.getLevels());
		}
		//Cycles Filter
		if(CollectionUtils.isNotEmpty(filters.getCycles())) {
			whereClause.append("AND ").append("o.").append("objective_cycle_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getCycles(),Functions.constant("?"))))
			.append(") ");
			params.addAll(filters.getCycles());
		}
		//Statuses Filter
		if(CollectionUtils.isNotEmpty(filters.getStatuses())) {
			whereClause.append("AND ").append("o.").append("status".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getStatuses(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getStatuses());
		}
		//Owners Filter
		if(CollectionUtils.isNotEmpty(filters.getOwners())) {
			whereClause.append("AND ").append("o.").append("owner_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getOwners(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getOwners());

		}
		//Teams Filter
		if(CollectionUtils.isNotEmpty(filters.getTeams())) {
			whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" IN " + "( ")
			.append(String.join(", ", Iterables.transform(filters.getTeams(),Functions.constant("?"))))
			.append(" ) ");
			params.addAll(filters.getTeams());
		}
		if(filters.getTeam() != null) {
			whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" = ? ");
			params.add(filters.getTeam());
		}
		if(filters.getOwner() != null) {
			whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ? ");
			params.add(filters.getOwner());
		}
		
		
	}

	/**
	 * retrieves Teams report on the okr progress view
	 */
	
	@SuppressWarnings({ "unchecked"})
	@Override
	public Page<Team> getOkrProgressReportTeams(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,User loggedInUser, ViewPermFilter vpf) {
		// This setting is read with a null company id, unlike the units setting read per company.
		Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<Team>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(TeamBuilder.getTeamAndLabelFields(), ",");
		
			List<Team> resultList = new ArrayList<>();
			int total = 0;
			String objSubQueryQuerySql = "";
			try  {
				JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr,false);
				
				//FROM Team 
				teamsQuery.from(TeamEntity.class)
					.alias(TeamEntity.class, "t");
				
				//JOIN Label
				StringBuilder on = new StringBuilder();
				on.append("t.").append("label_id".toUpperCase());
				on.append(" = ");
				on.append("l.").append("id".toUpperCase());
				teamsQuery.join(LabelEntity.class,on.toString(),"LEFT");
				teamsQuery.alias(LabelEntity.class, "l");
				
				//WHERE
				List<Object> params = new ArrayList<Object>();
				StringBuilder whereClause = new StringBuilder();
				
				whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);
			
				// With teams picked explicitly, the objective filters and permissions are not
				// applied. Every listed team that is not deleted is returned.
				if(CollectionUtils.isNotEmpty(filters.getTeams())) {//Teams are picked from the filter
					whereClause.append("AND ").append("t.").append("id".toUpperCase()).append(" IN " + "( ");
					whereClause.append(String.join(", ", Iterables.transform(filters.getTeams(),Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(filters.getTeams());
				
				}else {//Filter by subquery
					
					final JdbcQuery objSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(),false);
					objSubQuery.from(ObjectiveEntity.class)
							.alias(ObjectiveEntity.class, "o");
			
					//Build Objective Subquery
					List<Object> objSubQueryParams = new ArrayList<Object>();
					StringBuilder objSubQueryWhere = new StringBuilder();
					
					//bind team with objective table
					objSubQueryWhere.append("o.").append("team_id".toUpperCase()).append(" = ");
					// This refers to the outer query's "t" alias, which makes the EXISTS subquery
					// correlated per team row.
					objSubQueryWhere.append("t.").append(objSubQuery.processId("id".toUpperCase()));
					objSubQueryWhere.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ? ");
					// Only team-type objectives make a team appear in this report.
					objSubQueryParams.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
					objSubQueryWhere.append("AND ").append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
					objSubQueryParams.add(Boolean.FALSE);
					
					//Build Filters
					buildProgressReportObjFilters (filters, objSubQueryWhere,objSubQueryParams);
					
					//filter team type as level
					buildTeamLevelReportFilter (teamTypeAsLevelEnabled,filters,objSubQueryWhere,objSubQueryParams);
				
					buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
					objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
					objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
					// The subquery text is spliced in where this marker sits, right after the
					// deleted check. Its params are appended after FALSE so they follow the same
					// order as the "?" marks.
					whereClause.append(" AND EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(") ");
				
					params.addAll(objSubQueryParams);
					}
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("t.").append("name".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				
				teamsQuery.where(whereClause.toString(), params.toArray());
				
				//Build Count SQL
				String countSql = teamsQuery.getSql(TeamEntity.class,true);
			
				// The order is set after the count SQL is built, so the count has no ORDER BY.
				teamsQuery.order(orderClause.toString());
				
				//LIMITS
				teamsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
			
				//SELECTS
				
				String sql = teamsQuery.getSql(TeamEntity.class);
				
				// The marker is only present when the subquery branch ran. With explicit teams
				// there is nothing to replace.
				if(sql.indexOf("$OBJECTIVE_SUBQUERY$")!=-1) {
					sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
					countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
				}
				
				//Build query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				total = getReportTeams(connection, teamsQuery, sql, countSql, resultList);
			}catch(Exception e) {
				logger.error("Exception in getOkrProgressReportTeams",e);
				}
			return new PageImpl<Team>(resultList,pageable,total);
		});
	}

	/**
	 * This only applies when team types act as objective levels. Picked types restrict the outer
	 * team's label. With none picked, only teams with no label match.
	 */
	private void buildTeamLevelReportFilter(boolean teamTypeAsLevelEnabled, ObjectiveFilterVo filters, StringBuilder objSubQueryWhere,List<Object> objSubQueryParams ) {
		if (teamTypeAsLevelEnabled) {
			if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
				objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IN ( ");
				objSubQueryWhere.append(String.join(", ", Iterables.transform(filters.getTeamTypeObjLevels(),Functions.constant("?") ))).append(")");
				objSubQueryParams.addAll(filters.getTeamTypeObjLevels());
			} else {
				// This column belongs to the outer team alias, so this condition only makes sense
				// inside the correlated team subquery.
				objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
			}
		}
	}

	/**
	 * The count runs first with the same bound params as the row query. Rows are only read when
	 * the count is positive. Teams are added to resultList in place, and the returned total is the
	 * full count, not the page size.
	 */
	private int getReportTeams(Connection connection,JdbcQuery reportTeamsQuery,String sql,String countSql,List<Team> resultList ) throws SQLException {
		int total = 0;

		try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
				ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)) {
			// Get count first
			reportTeamsQuery.setParameters(stmtCount);
			try (ResultSet rsCount = stmtCount.executeQuery()) {
				total = rsCount.next() ? rsCount.getInt(1) : 0;
				}
			if(total > 0) {
				try (PreparedStatement stmt = connection.prepareStatement(sql,
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)){
				reportTeamsQuery.setParameters(stmt);
				reportTeamsQuery.setQueryStatementProperties(stmt);				
				try (ResultSet rs = stmt.executeQuery()) {
					reportTeamsQuery.setQueryResultSetProperties(rs);
					// then process
					while (rs.next()) {
						Team teamVo = TeamBuilder.buildWithTeamFields(rs);
						resultList.add(teamVo);
					}
			   }
			}
		}
		}
		return total;
	}

	/**
	 * Retrieves Owners Report on okr progress view
	 */
	@SuppressWarnings({ "unchecked"})
	@Override
	public Page<User> getOkrProgressReportOwners(Long companyId,ObjectiveFilterVo filters, PageRequest pageable, User loggedInUser, ViewPermFilter vpf) {
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return (Page<User>) executor.execute(connection -> {
			String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
		
			List<User> resultList = new ArrayList<>();
			int total = 0;
			String objSubQueryQuerySql = "";
			try  {
				JdbcQuery userQuery = new JdbcQuery(connection, ao, fieldsStr,false);
				
				//FROM User Table
				userQuery.from(UserEntity.class)
					.alias(UserEntity.class, "u");
				
				
				//WHERE
				List<Object> params = new ArrayList<Object>();
				StringBuilder whereClause = new StringBuilder();
				
				
				// With owners picked explicitly, users are returned by id alone. Objective
				// filters, permissions and any deleted check do not apply.
				if(CollectionUtils.isNotEmpty(filters.getOwners())) { //Owners filter is available picked from the given owners
					whereClause.append("u.").append("id".toUpperCase()).append(" IN ").append("( ");
					whereClause.append(String.join(", ", Iterables.transform(filters.getOwners(),Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(filters.getOwners());
				
				}else {//Filter by subquery
					
					final JdbcQuery objSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(),false);
					objSubQuery.from(ObjectiveEntity.class)
							.alias(ObjectiveEntity.class, "o");
			
					//Build Objective Subquery
					List<Object> objSubQueryParams = new ArrayList<Object>();
					StringBuilder objSubQueryWhere = new StringBuilder();
					
					//bind user with objective table
					objSubQueryWhere.append("o.").append("owner_id".toUpperCase()).append(" = ");
					// This refers to the outer query's "u" alias, which correlates the EXISTS
					// subquery per user.
					objSubQueryWhere.append("u.").append(objSubQuery.processId("id".toUpperCase()));
					objSubQueryWhere.append(" AND ").append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
					objSubQueryParams.add(Boolean.FALSE);
				
					
					//Build Filters
					buildProgressReportObjFilters (filters, objSubQueryWhere,objSubQueryParams);
					
					
					buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$","$TEAM_EXISTS_SUBQUERY$");
					objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
					objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
					// There is no leading AND here because the where clause is still empty at this
					// point. This user query has no deleted condition before it.
					whereClause.append(" EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(") ");
					// The subquery params are the only outer params in this branch, in the same
					// order as the spliced subquery's placeholders.
					params.addAll(objSubQueryParams);
					}
				
				
				//ORDER BY
				StringBuilder orderClause = new StringBuilder();
				orderClause.append("u.").append("display_name".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				userQuery.where(whereClause.toString(), params.toArray());
				
				//Build Count SQL
				String countSql = userQuery.getSql(UserEntity.class,true);
			
				userQuery.order(orderClause.toString());
				
				//LIMITS
				userQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
			
				String sql = userQuery.getSql(UserEntity.class);
				 // The subquery marker exists only in the subquery branch. It is replaced in both
				 // the row SQL and the count SQL so the total and the page match.
				 if(sql.indexOf("$OBJECTIVE_SUBQUERY$")!=-1) {
						sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
						countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
					}
								//Build Query SQL
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),sql);
				countSql = replacePermissionSubQueries (vpf.getPermTeamSubQuery(),vpf.getPermUserSubQuery(),countSql);
				// The count uses the same parameters as the page query but without ORDER BY.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
	
					userQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if(total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY)){
							userQuery.setParameters(stmt);
							userQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								userQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									User userVo = UserBuilder.build(rs);
									resultList.add(userVo);
								}
							}
						}
					}
				}
			}catch(Exception e) {
				logger.error("Exception in getOkrProgressReportOwners",e);
				}
			
			return new PageImpl<User>(resultList,pageable,total);
		});
	}

	/**
	 * returns the confidence score history for objectives.
	 */
	@Override
	public List<ObjectiveHistory> getOkrConfScoreHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds){
		// The true flag picks confidence score history over progress history. companyId is not
		// passed on.
		return getOkrProgressOrConfScoreHistory (startDate, dueDate, objIds, true);
	}

	/**
	 * returns the progress history for objectives.
	 */
	@Override
	public  List<ObjectiveHistory> getOkrProgressHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
		// The false flag picks progress history. companyId is not passed on.
		return getOkrProgressOrConfScoreHistory (startDate, dueDate, objIds, false);
	}

	/**
	 * Returns objective history rows whose revision falls in [startDate, dueDate], in ascending
	 * creation order. They are progress changes, or confidence score and status changes when
	 * isConfScore is set.
	 */
	private List<ObjectiveHistory> getOkrProgressOrConfScoreHistory(final Date startDate, final Date dueDate, final List<Long> objIds, boolean isConfScore) {
		// 只读数据库事务
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
			List<ObjectiveHistory> resultList = new ArrayList<>();
			int total = 0;

			try {
				JdbcQuery progressOrConfScoreHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);

				progressOrConfScoreHistoryQuery
						.from(ObjectiveHistoryEntity.class)
						.alias(ObjectiveHistoryEntity.class, "h")
						.alias(HistoryRevisionEntity.class, "hr");
				progressOrConfScoreHistoryQuery
						.join(HistoryRevisionEntity.class, "h.REV_ID = hr.ID", "LEFT");
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				whereClause.append("h.").append("type".toUpperCase()).append(" = ? ");
				params.add(HistoryTypeEnum.OBJECTIVE.getType());
				// Parameter order must follow placeholder order: type, then actions, then LIKE
				// patterns, then object ids, then the two dates.
				buildHistoryActionsClause(connection, whereClause, params, isConfScore);
				// The two LIKE tests are wrapped in parentheses so the OR does not escape the
				// surrounding AND chain. Both the confScore and the confStatus change entries are
				// matched.
				if (isConfScore) {
					whereClause
							.append(" AND ")
							.append("(h.").append("value".toUpperCase()).append(" LIKE ").append(" ?");
					params.add("%\"field\":\"confScore\"%");
					whereClause.append(" OR ").append("h.").append("value".toUpperCase()).append(" LIKE ").append(" ?)");
					params.add("%\"field\":\"confStatus\"%");
				} else {
					whereClause.append(" AND ").append("h.").append("value".toUpperCase()).append(" LIKE ").append(" ?");
					params.add("%\"field\":\"progress\"%");
				}
				// An empty id list adds no filter, so history for every objective in the window is
				// returned.
				if (!objIds.isEmpty()) {
					whereClause
							.append(" AND ")
							.append("h.")
							.append("obj_id".toUpperCase())
							.append(" IN ( ");
					whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?"))));
					whereClause.append(") ");
					params.addAll(objIds);
				}
				// BETWEEN includes both ends, so revisions created exactly at startDate or dueDate
				// count.
				whereClause
						.append(" AND ")
						.append("hr.")
						.append("created".toUpperCase())
						.append(" BETWEEN ? AND ? ");
				params.add(startDate);
				params.add(dueDate);

				StringBuilder orderClause = new StringBuilder();
				orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(Sort.Direction.ASC);

				progressOrConfScoreHistoryQuery.where(whereClause.toString(), params.toArray());

				String countSql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class, true);

				progressOrConfScoreHistoryQuery.order(orderClause.toString());

				String sql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class);
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
															   ResultSet.CONCUR_READ_ONLY)) {
					progressOrConfScoreHistoryQuery
							.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = (rsCount.next()) ? rsCount.getInt(1) : 0;
					}

					// The row query is skipped when the count is zero, and the empty list is
					// returned.
					if (total > 0) {
						try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
																  ResultSet.CONCUR_READ_ONLY)) {
							progressOrConfScoreHistoryQuery.setParameters(stmt);
							progressOrConfScoreHistoryQuery.setQueryStatementProperties(stmt);
							try (ResultSet rs = stmt.executeQuery()) {
								progressOrConfScoreHistoryQuery.setQueryResultSetProperties(rs);
								while (rs.next()) {
									ObjectiveHistory h = ObjectiveHistoryBuilder.build(rs);
									resultList.add(h);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure is logged and the rows collected so far are returned. An error
				// therefore yields a partial or empty list rather than an exception.
				logger.error("Exception in getOkrProgressHistory", e);
			}

			return resultList;
		});
	}

	private void buildHistoryActionsClause(Connection connection, StringBuilder whereClause, List<Object> params, boolean isConfScore) throws SQLException {
		List<String> historyActions = new ArrayList<>();
		historyActions.add(HistoryAction.UPDATED.value());
		if (isConfScore) {
			historyActions.add(HistoryAction.INSERTED.value());
		}
		String historyActionsCsv = String.join(", ", Iterables.transform(historyActions, Functions.constant("?")));

		String dbProdName = connection.getMetaData().getDatabaseProductName().toLowerCase();
		// On Oracle the ACTION column is cast to VARCHAR2(100) before the IN comparison. Other
		// databases compare the column as is.
		if (dbProdName.equalsIgnoreCase("oracle")) {
			whereClause
					.append(" AND ")
					.append(" CAST(").append("h.").append("action".toUpperCase()).append(" AS VARCHAR2(100))")
					.append(" IN ( ")
					.append(historyActionsCsv)
					.append(")");
		} else {
			whereClause
					.append(" AND ")
					.append("h.")
					.append("action".toUpperCase())
					.append(" IN ( ")
					.append(historyActionsCsv)
					.append(")");
		}
		// The action values go into params right after the type value. The caller must invoke this
		// before adding any later parameters, so that the order matches the SQL.
		params.addAll(historyActions);
	}

	@Override
	public Page<Objective> getAlignmentSuggestions(final Long companyId, final User loggedInUser, final PageRequest req,
												   final Objective objective, final Long alignmentType, final ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		// Only an explicit FALSE denies access. A null result falls through to the query.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			return new PageImpl<>(Collections.emptyList(), req, 0);
		}

		Map<String, Boolean> argMap = getSomeSettings(companyId);

		// 只读数据库事务
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(connection -> {
			List<Objective> content = new ArrayList<>();
			long total = 0;

			try {
				String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, true);

				query.
						from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc")
						.alias(TeamEntity.class, "t");
				query.join(UserEntity.class,
						new StringBuilder("o.")
							.append("owner_id".toUpperCase()).append(" = u.").append("id".toUpperCase())
							.toString(),
						"LEFT");
				query.join(ObjectiveCycleEntity.class,
						new StringBuilder("o.")
							.append("objective_cycle_id".toUpperCase()).append(" = oc.").append("id".toUpperCase())
							.toString(),
						"LEFT"
				);
				query.join(TeamEntity.class,
						new StringBuilder("o.").append("team_id".toUpperCase()).append(" = t.").append("id".toUpperCase())
							.toString(),
						"LEFT");

				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();

				buildAlignmentSuggestionWhereClause(whereClause, params, objective, alignmentType, loggedInUser,
						argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false));
				buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
						argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
						"o",
						"$USER_EXISTS_SUBQUERY$",
						"$TEAM_EXISTS_SUBQUERY$");

                query.where(whereClause.toString(), params.toArray());

				// The count SQL is taken before limit, offset and order are set, so it counts
				// every match. It shares the where clause and the parameters with the page query.
				String countSql = query.getSql(ObjectiveEntity.class, true);

				// This token stands in for ORDER BY text that is only built after the subqueries
				// are spliced in. It is replaced in sql only, so the count query never carries an
				// ORDER BY.
				String orderClausePlaceholder = "ORDER_CLAUSE_PLACEHOLDER";
				query
						.limit(req.getPageSize())
						.offset((int) req.getOffset())
						.order(orderClausePlaceholder);

				String sql = query.getSql(ObjectiveEntity.class);

                // The placeholders are replaced in both the page query and the count query so that
                // both still line up with the same parameter list that setParameters binds.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

				if (sql.indexOf("$OWNER_EXISTS_SUBQUERY$") != -1) {
					String subSql = buildAlignmentUserSubQuery(connection, loggedInUser);
					sql = sql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
					countSql = countSql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
				}

				if (sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
					String subSql = buildAlignmentExistsSubQuery(connection);
					sql = sql.replace("$OBJECTIVE_SUBQUERY$", subSql);
					countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", subSql);
				}

				StringBuilder order = new StringBuilder();
				order.append("o.").append(query.processId("objective_type".toUpperCase()))
						.append(" DESC, ");
				// The user id is written into the SQL as a literal rather than a "?". This keeps
				// the parameter list unchanged. Rows owned by the caller sort first within each
				// objective type.
				order.append("CASE o.").append(query.processId("owner_id".toUpperCase()))
						.append(" WHEN ").append(loggedInUser.getId())
						.append(" THEN 0 ELSE 1 END ASC");
				// processId applies the same identifier quoting to the token that the query
				// applied when it rendered the ORDER clause, so the lookup finds it.
				sql = sql.replace(query.processId(orderClausePlaceholder), order);

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query
							.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					if (total > 0) {
						getObjectives(connection, query, sql, content);
						setSearchData(connection, content, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
								argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
					}

				}

			} catch (Exception e) {
				logger.error("Exception in getAlignmentSuggestions", e);
			}

			return new PageImpl<>(content, req, total);
		});
	}

	/**
	 * Common filters: not deleted, cycle not deleted, not this objective, status not closed,
	 * abandoned or carried forward, and the same unit when units are enabled.
	 */
	private void buildAlignmentSuggestionWhereClause(StringBuilder whereClause, List<Object> params,
													 final Objective objective, final Long alignmentType, final User loggedInUser, boolean unitsEnabled) {
		whereClause
				.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);
		whereClause.append(" AND ");
		whereClause
				.append("oc.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);
		whereClause.append(" AND ");
		// Excludes the objective itself from its own suggestions.
		whereClause
				.append("o.").append("id".toUpperCase()).append(" != ? ");
		params.add(objective.getId());

		whereClause.append(" AND ");
		whereClause
				.append("o.").append("status".toUpperCase()).append(" NOT IN (?, ?, ?)");
		params.add(ObjectiveStatusEnum.CLOSED.getStatus());
		params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
		params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

		if (unitsEnabled) {
			whereClause.append(" AND ");
			// "= NULL" never matches in SQL, so an objective without a unit is paired with IS
			// NULL.
			if (objective.getUnit() == null) {
				whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
			} else {
				whereClause.append("o.").append("unit_id".toUpperCase()).append(" = ?");
				params.add(objective.getUnit().getId());
			}
		}

		if (ObjectiveLink.CONTRIBUTES_TO.equals(alignmentType)) {
			// suggest those to contribute to
			buildContributesToWhere(whereClause, params, objective, loggedInUser);
		} else {
			// suggest those to receive contribution
			buildReceiveContriWhere(whereClause, params, objective, loggedInUser);
		}
	}

	/**
	 * A candidate to contribute to must start no later and end no earlier than this objective, so
	 * its span covers this one.
	 */
	private void buildContributesToWhere(StringBuilder where, List<Object> params,
										 final Objective objective, final User loggedInUser) {
		where
				.append(" AND ");
		where
				.append("o.").append("start_date".toUpperCase()).append(" <= ? ");
		params.add(DateFormatter.getToDate(objective.getStartDate()));
		where
				.append(" AND ");
		where
				.append("o.").append("due_date".toUpperCase()).append(" >= ?");
		params.add(DateFormatter.getFromDate(objective.getDueDate()));
		where
				.append(" AND ");

		Long type = objective.getType();
		List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
				.orElse(Collections.emptySet())
				.stream()
				.map(Team::getId)
				.collect(Collectors.toList());
		// A user objective may contribute to team objectives of the caller's teams, or to user
		// objectives owned by the caller's manager.
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			where
					.append(" AND ");
			where
					.append("o.").append("team_id".toUpperCase()).
					append(" IN ( ");
			// "IN ()" is not valid SQL, so an empty team list binds the single value -1 to keep
			// the placeholder count and syntax intact.
			if (ownerTeams.isEmpty()) {
				where.append("?");
				params.add(-1L);
			} else {
				where.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?"))));
				params.addAll(ownerTeams);
			}
			where.append(")) OR ");

			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			where
					.append(" AND ");
			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?))");
			// A user without a manager still needs a value for the "?" already written above, so
			// -1 is bound in its place.
			params.add((loggedInUser.getManager() != null) ?
					loggedInUser.getManager().getId() : -1L);
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			// Without teams, only the company branch remains. The closing parenthesis below
			// balances either form.
			if (!ownerTeams.isEmpty()) {
				where
						.append(" OR ");
				where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
				params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

				where
						.append(" AND ");

				where
						.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
						.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).append("))");
				params.addAll(ownerTeams);
			}
			where.append(")");
		} else {
			where
					.append("o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
		}
	}

	/**
	 * A candidate that receives contribution must lie within this objective's start and due dates.
	 * Candidates that already have a live link are dropped.
	 */
	private void buildReceiveContriWhere(StringBuilder where, List<Object> params,
										 final Objective objective, final User loggedInUser) {
		where.append(" AND ");
		where
				.append("o.").append("start_date".toUpperCase()).append(" >= ?");
		params.add(DateFormatter.getFromDate(objective.getStartDate()));
		where
				.append(" AND ");
		where
				.append("o.").append("due_date".toUpperCase()).append(" <= ? ");
		params.add(DateFormatter.getToDate(objective.getDueDate()));
		where
				.append(" AND ");

		Long type = objective.getType();
		// A user objective receives from user objectives owned by the caller or by the caller's
		// direct reports.
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			where
					.append("o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			where
					.append(" AND ");

			where
					.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
			params.add(loggedInUser.getId());
			where
					.append(" OR ");
			where
					.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
			// The subquery that replaces $OWNER_EXISTS_SUBQUERY$ has one "?" (the manager id), so
			// its value is added to the outer list here, at the placeholder's text position. Bound
			// parameters are matched by position, so each placeholder must contribute exactly as
			// many values, at this spot, as its subquery has "?" marks.
			params.add(loggedInUser.getId());
			where
					.append(")");
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

			where
					.append(" AND ");

			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
			params.add(loggedInUser.getId());

			where
					.append(" OR ");
			where
					.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			where
					.append(" AND ");
			where
					.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
			params.add(loggedInUser.getId());
			where
					.append(" OR ");
			where
					.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
			params.add(loggedInUser.getId());
			where
					.append(")))");

		} else { // Company OKR
			where
					.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
			params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());

			where
					.append(" AND ");

			where
					.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
			params.add(loggedInUser.getId());

			List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
					.orElse(Collections.emptySet())
					.stream()
					.map(Team::getId)
					.collect(Collectors.toList());
			if (!ownerTeams.isEmpty()) {
				where
						.append(" OR ");
				where
						.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
				params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

				where
						.append(" AND ");

				where
						.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
						.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).append("))");
				params.addAll(ownerTeams);
			}
			where.append(")");
		}
		// skip objectives that already have a live link
		where
				.append(" AND NOT EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(")");
		// Value for the single "?" (link IS_DELETED) inside the $OBJECTIVE_SUBQUERY$ text. It is
		// added last because the placeholder is the last thing appended to the where clause.
		params.add(Boolean.FALSE);
	}

	private String buildAlignmentUserSubQuery(final Connection connection, final User loggedInUser) throws SQLException {
		JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue.".concat("id".toUpperCase()), false);
		subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
		StringBuilder qStr = new StringBuilder();
		qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		// The subquery is correlated to the outer alias "o". It matches users whose manager is the
		// bound id, so EXISTS holds when o's owner reports directly to that user.
		qStr.append("ue.").append("id".toUpperCase())
				.append(" = o.").append(subQuery.processId("owner_id".toUpperCase()));
		subQuery.where(qStr.toString(), new Object[]{loggedInUser.getId()});
		return subQuery.getSql(UserEntity.class);
	}

	private String buildAlignmentExistsSubQuery(final Connection connection) throws SQLException {
		JdbcQuery subQuery = new JdbcQuery(connection, ao, "link.".concat("id".toUpperCase()), false);
		subQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "link");
		StringBuilder qStr = new StringBuilder();
		// The subquery is correlated to the outer "o". A candidate is excluded when a non-deleted
		// link row points at it through LINK_ID.
		qStr.append("link.").append("link_id".toUpperCase())
				.append(" = o.").append(subQuery.processId("id".toUpperCase()));
		qStr.append(" AND ");
		qStr.append("link.").append("is_deleted".toUpperCase()).append(" = ?");
		subQuery.where(qStr.toString(), new Object[]{Boolean.FALSE});
		return subQuery.getSql(ObjectiveLinkEntity.class);
	}

	/*
	 * Usage-report counts and move history are read with hand-built JDBC queries. Unit cleanup goes
	 * through ActiveObjects.
	 */

	@Override
	public Map<Long, UsageReportVo> getReport(Long companyId, 
			   Date endDate,
			   Date startDate, 
			   Map<Long, UsageReportVo> map,
			   List<Long> userIds,
			   List<String> usernames) {
		// One day is added to the end date because BETWEEN compares timestamps. For example, an
		// end date of 10 Mar 00:00 becomes 11 Mar 00:00, so rows created during 10 Mar are
		// counted. A null end date is passed on as null.
		Calendar c = Calendar.getInstance();
		if (endDate != null) {
			c.setTime(endDate);
			c.add(Calendar.DATE, 1);
		}
		Date newEndDate=endDate!=null?c.getTime():endDate;
		
		// The executor is read-only and does not require a new transaction. All five counts share
		// its one connection.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			// Each count fills a different field on the same map values, so the order of these
			// calls doesn't affect the result. Each helper logs and swallows its own SQLException,
			// so one failed count leaves its field unchanged and the others still run.
			try {				
				getObjectiveCreatedCount(newEndDate, startDate, map, usernames, connection); 				
				getKrCreatedCount(newEndDate, startDate, map, usernames, connection); 				
				getProgressCount(newEndDate, startDate, map, userIds, connection); 
				getObjectiveCommentCount(newEndDate, startDate, map, usernames, connection); 
				getAttachementCount(newEndDate, startDate, map, usernames, connection);
				
			} catch (SQLException e) {
				logger.error(" Error in getReport ", e);
			}
			return map;
		});
	}

	private void getObjectiveCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		// This query is only used for processId, which quotes the identifier for the current
		// database, before the real select list is known.
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery objectiveCreatedCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		
		objectiveCreatedCountQuery.from(ObjectiveEntity.class)
			.alias(ObjectiveEntity.class, "o");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		// There is one "?" per username. For example, 3 usernames give "?, ?, ?". The parameter
		// list must follow the same order: the usernames, then start, then end.
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		objectiveCreatedCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = objectiveCreatedCountQuery.getSql(ObjectiveEntity.class);

		// GROUP BY is appended to the generated SQL, so it follows the WHERE clause. It groups on
		// the same column as the first selected field.
		sql += " GROUP BY o." + objectiveCreatedCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveCreatedCountQuery.setParameters(stmt);
			objectiveCreatedCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				objectiveCreatedCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					// Every row scans the whole map, and all entries with a matching account id
					// get the count. Users with no matching rows keep their previous value.
					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo ur = entry.getValue();
						if (ur.getUser().getAccountId().equals(key)) {
							ur.setObjectivesCreatedCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getKrCreatedCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		
		String fieldStr = "k."+ "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(k." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery krCreatedCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		
		krCreatedCountQuery.from(KeyResultEntity.class)
			.alias(KeyResultEntity.class, "k");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = Joiner.on(", ").join(Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		krCreatedCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();

		String sql = krCreatedCountQuery.getSql(KeyResultEntity.class);

		sql += " GROUP BY k." + krCreatedCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			krCreatedCountQuery.setParameters(stmt);
			krCreatedCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				krCreatedCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setKrsCreatedCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getProgressCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<Long> userIds, Connection connection) throws SQLException {
		
		// Progress updates are attributed to the revision's author and matched by numeric user id,
		// not by account id.
		String fieldStr = "rev."+ "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(h." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery progressCountQuery = new JdbcQuery(connection, ao, fieldStr, false);
		progressCountQuery.from(ObjectiveHistoryEntity.class)
				.alias(ObjectiveHistoryEntity.class, "h")
				.join(HistoryRevisionEntity.class, "rev.ID = h.REV_ID")
				.alias(HistoryRevisionEntity.class, "rev");
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
		
		whereClause.append("rev.")
				.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(") AND rev.")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? AND h.VALUE LIKE ?");
		params.addAll(userIds);
		params.add(startDate);
		params.add(endDate);
		// This matches history JSON containing "field":"progress" exactly as written, with no
		// spaces around the colon.
		params.add("%\"field\":\"progress\"%");
		
		progressCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = progressCountQuery.getSql(ObjectiveHistoryEntity.class);

		sql += " GROUP BY rev." + progressCountQuery.processId("created_by".toUpperCase());
		
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			progressCountQuery.setParameters(stmt);
			progressCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				progressCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					// getLong returns 0 for a SQL NULL, and 0 is then compared against user ids.
					Long key = rs.getLong(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						// Matching here uses the user's id, because the query groups by the
						// numeric creator column.
						if (usageReport.getUser().getId().equals(key)) {
							usageReport.setProgressUpdateCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getObjectiveCommentCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery objectiveCommentCountQuery = new JdbcQuery(connection, ao, fieldStr, false);

		objectiveCommentCountQuery.from(ObjectiveCommentEntity.class)
				.alias(ObjectiveCommentEntity.class, "o");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? ");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		
		objectiveCommentCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = objectiveCommentCountQuery.getSql(ObjectiveCommentEntity.class);

		sql += " GROUP BY o." + objectiveCommentCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objectiveCommentCountQuery.setParameters(stmt);
			objectiveCommentCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				objectiveCommentCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setObjCommentsCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	private void getAttachementCount(Date endDate, Date startDate, Map<Long, UsageReportVo> map, List<String> usernames, Connection connection) throws SQLException {
		String fieldStr = "o." + "created_by".toUpperCase();
		
		JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);

		fieldStr += ", COUNT(o." + q.processId("id".toUpperCase()) + ")";
		
		JdbcQuery attachmentCountQuery = new JdbcQuery(connection, ao, fieldStr, false);

		attachmentCountQuery.from(AttachmentEntity.class)
				.alias(AttachmentEntity.class, "o");

		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		String csvPlaceHolder = String.join(", ", Iterables.transform(usernames, Functions.constant("?")));
		
		whereClause.append("created_by".toUpperCase())
				.append(" IN ( ")
				.append(csvPlaceHolder)
				.append(")")
				.append(" AND ")
				.append("created".toUpperCase())
				.append(" BETWEEN ? AND ? AND (o.")
				.append("entity_type".toUpperCase())
				.append(" = ? OR ")
				.append("entity_type".toUpperCase())
				.append(" = ?)");
		params.addAll(usernames);
		params.add(startDate);
		params.add(endDate);
		// Only attachments on objectives and key results are counted. These two values fill the
		// last two placeholders, in order.
		params.add("objective");
		params.add("keyresult");
		
		attachmentCountQuery.where(whereClause.toString(), params.toArray())
								  .distinct();
		String sql = attachmentCountQuery.getSql(AttachmentEntity.class);

		sql += " GROUP BY o." + attachmentCountQuery.processId("created_by".toUpperCase());

		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			attachmentCountQuery.setParameters(stmt);
			attachmentCountQuery.setQueryStatementProperties(stmt);

			try (ResultSet rs = stmt.executeQuery()) {
				attachmentCountQuery.setQueryResultSetProperties(rs);

				while (rs.next()) {
					String key = rs.getString(1);
					Integer count = rs.getInt(2);

					for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
						UsageReportVo usageReport = entry.getValue();
						if (usageReport.getUser().getAccountId().equals(key)) {
							usageReport.setObjAttachmentsCount(count);
						}
					}
				}
			}
		} catch (SQLException e) {
			logger.error(" Error in getReport ", e);
		}
	}

	@Override
	public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long objectiveId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<ObjectiveHistory> resultList = new ArrayList<>();
			try {
				String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
				
				JdbcQuery moveHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				
				moveHistoryQuery.from(ObjectiveHistoryEntity.class)
					.alias(ObjectiveHistoryEntity.class, "h")
					.alias(HistoryRevisionEntity.class, "hr");

				StringBuilder on = new StringBuilder();
				on.append("h.").append("rev_id".toUpperCase());
				on.append(" = ");
				on.append("hr.").append("id".toUpperCase());
				
				// The LEFT join keeps history rows that have no revision row.
				moveHistoryQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");
				
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<Object>();

				whereClause.append("h.").append("action".toUpperCase()).append(" = ? "); params.add(HistoryAction.UPDATED.value());
				// Only updates that touched the objectiveCycle field count as moves. The pattern
				// assumes compact JSON with no spaces.
				whereClause.append(" AND ").append("h.").append("value".toUpperCase()).append(" LIKE ? "); params.add("%\"field\":\"objectiveCycle\"%");

				StringBuilder revisionSubQuerySql = new StringBuilder();
				// This appends the EXISTS clause and the sub-query's parameters, in that order:
				// false, objectiveId, then the relation type. If building it throws, the exception
				// is logged and nothing is appended, so only the action and value filters apply.
				buildRevisionSubQuery(connection, whereClause, params, revisionSubQuerySql, objectiveId);
				
				StringBuilder orderClause = new StringBuilder();
				// Newest revisions come first.
				orderClause.append("hr.").append("created".toUpperCase()).append("\t\t ").append(Sort.Direction.DESC);
				
				moveHistoryQuery.where(whereClause.toString(), params.toArray());
				moveHistoryQuery.order(orderClause.toString());
				
				String sql = moveHistoryQuery.getSql(ObjectiveHistoryEntity.class);
				
				// The sub-query SQL can only be spliced in after getSql has rendered the outer
				// query. Its parameters were already appended after the outer ones, which matches
				// where the EXISTS sits, at the end of the WHERE clause.
				if(sql.indexOf("$REVISION_SUBQUERY$") != -1) {
				 sql = sql.replace("$REVISION_SUBQUERY$", revisionSubQuerySql);
				}
				
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					moveHistoryQuery.setParameters(stmt);
					moveHistoryQuery.setQueryStatementProperties(stmt);

					try (ResultSet rs = stmt.executeQuery()) {
						moveHistoryQuery.setQueryResultSetProperties(rs);

						while (rs.next()) {
							ObjectiveHistory history = ObjectiveHistoryBuilder.build(rs);
							resultList.add(history);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Exception in getMoveHistoryLinks", e);
			}
			return resultList;
		});
	}

	private void buildRevisionSubQuery(Connection connection, StringBuilder whereClause, List<Object> params, StringBuilder revisionSubQuerySql, Long objectiveId) {
		try {
			JdbcQuery revisionSubQuery = new JdbcQuery(connection, ao, "hrs." + "id".toUpperCase() , false);
			StringBuilder revisionWhere = new StringBuilder();
			List<Object> revisionParams = new ArrayList<Object>();
			
			revisionWhere.append("os.").append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ").append("os.").append("id".toUpperCase()).append(" = ? "); 
			// This binds to is_deleted, the first placeholder. objectiveId binds to the second.
			revisionParams.add(false);
			revisionParams.add(objectiveId);
			
			revisionWhere.append(" AND ").append("ohs.").append("type".toUpperCase()).append(" = ? ");
			revisionParams.add(HistoryTypeEnum.RELATION.getType());
			
			revisionSubQuery.from(HistoryRevisionEntity.class)
				.alias(HistoryRevisionEntity.class, "hrs")
				.alias(ObjectiveHistoryEntity.class, "ohs")
				.alias(ObjectiveEntity.class, "os");
			
			StringBuilder on = new StringBuilder();
			on.append("hrs.").append("id".toUpperCase());
			on.append(" = ");
			on.append("ohs.").append("rev_id".toUpperCase());
			revisionSubQuery.join(ObjectiveHistoryEntity.class, on.toString());
			
			on = new StringBuilder();
			on.append("ohs.").append("obj_id".toUpperCase());
			on.append(" = ");
			on.append("os.").append("id".toUpperCase());
			revisionSubQuery.join(ObjectiveEntity.class, on.toString());
			
			revisionSubQuery.where(revisionWhere.toString(), revisionParams.toArray());
			revisionSubQuerySql.append(revisionSubQuery.getSql(HistoryRevisionEntity.class));
			
			// The placeholder is replaced with the sub-query SQL once the outer query is built
			whereClause.append(" AND ");
			// The token must stay identical to the one searched for in getMoveHistoryLinks, or the
			// literal token reaches the database.
			whereClause.append(" EXISTS (").append("$REVISION_SUBQUERY$").append(")");
			
			params.addAll(revisionParams);
		} catch (Exception e) {
			logger.error("Exception in buildRevisionSubQuery",e);
		}
	}

	@Override
	public int countUnitObjectives(Long companyId, Long unitId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" = ?");
		// Arguments bind in order: false for is_deleted, then unitId.
		return ao.count(ObjectiveEntity.class, Query.select().where(qStr.toString(), false, unitId));
	}

	@Override
	public void clearUnitData(Long companyId) {
		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" IS NOT NULL");

		Query q = Query.select()
				.from(ObjectiveEntity.class)
				.where(qStr.toString(), false);

		// Only objectives that are not deleted and still have a unit are cleared.
		int total = ao.count(ObjectiveEntity.class, q);

		ObjectiveEntity[] objectives;

		ObjectiveConverterConfig config = new ObjectiveConverterConfig();

		// Each pass sets unit to null on up to 250 rows, which moves them out of the filter, so
		// the re-count shrinks. A pass that leaves matching rows unchanged would repeat forever.
		while (total > 0) {
			objectives = ao.find(ObjectiveEntity.class, q.limit(250));
			if (objectives != null && objectives.length > 0) {
				for (ObjectiveEntity obj : objectives) {
					// The state is captured before any change so the history entry can carry both
					// the old and the new values.
					Objective oldState = ObjectiveConverter.toObjectiveImpl(obj, config);
					obj.setUnit(null);
					// Visibility limited to the unit is widened to all users, since the objective
					// no longer has a unit.
					if (SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId().equals(obj.getVisibility())) {
						obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
					}
					// The entity is saved before being converted again, so the new state reflects
					// the persisted values.
					obj.save();
					Objective updated = ObjectiveConverter.toObjectiveImpl(obj, config);
					updated.setOldState(oldState);
					createObjectiveHistory(updated, HistoryAction.UPDATED);
				}
			}

			total = ao.count(ObjectiveEntity.class, q);
		}

		clearUnitVisibilityData();
	}

	/*
	 * Data access for objectives, run through Active Objects and, for the pie charts, raw JDBC
	 * queries. Both caches are keyed by Jira issue id; the linked-issue set sits under the single key
	 * "LINKED_ISSUES_KEY".
	 */

    @Override
    public void moveAllToUnit(Long companyId, Long unitId) {
        // If the target unit does not exist, nothing is moved.
        UnitEntity unit = ao.get(UnitEntity.class, unitId);
        if(unit == null){
            return ;
        }

        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase()).append(" IS NULL ");
        Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), new Object[] { false });
        int total = ao.count(ObjectiveEntity.class, q);
        // Pages of up to 250 rows are read without an offset. Each saved row gets a non-null unit
        // and leaves the filter, so the next find returns fresh rows. The count is re-run after
        // every batch to tell when none are left.
        while (total > 0) {
            ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
            if (objectives != null && objectives.length > 0) {
                for (ObjectiveEntity obj : objectives) {
                    obj.setUnit(unit);
                    obj.save();
                }
            }
            total = ao.count(ObjectiveEntity.class, q);
        }
    }

    private void clearUnitVisibilityData() {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("shared_with".toUpperCase()).append(" = ?");
        Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(),
                new Object[] { false, SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId() });
        int total = ao.count(ObjectiveEntity.class, q);
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        // The loop works like the one in moveAllToUnit. Switching a row to ALL_USERS removes it
        // from the filter, so each pass takes the next 250 rows until the count reaches zero.
        while (total > 0) {
            ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
            if (objectives != null && objectives.length > 0) {
                for (ObjectiveEntity obj : objectives) {
                    // The snapshot must be taken before setVisibility so the history entry records
                    // both the old and the new visibility.
                    Objective oldState = ObjectiveConverter.toObjectiveImpl(obj, config);
                    obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
                    obj.save();
                    Objective updatedObj = ObjectiveConverter.toObjectiveImpl(obj, config);
                    updatedObj.setOldState(oldState);
                    createObjectiveHistory(updatedObj, HistoryAction.UPDATED);
                }
            }
            total = ao.count(ObjectiveEntity.class, q);
        }
    }

    @Override
    public boolean teamObjExistsForTeamHierarchy(Long companyId, Long teamId) {
        StringBuilder qPrefix = new StringBuilder();
        qPrefix.append("is_deleted".toUpperCase()).append(" = ?");
        // The prefix stops at the column name so it can end in either "= ?" or an "IN (...)" list.
        qPrefix.append(" AND ").append("team_id".toUpperCase());
        Query query = Query.select().where(new StringBuilder(qPrefix).append(" = ?").toString(),
                new Object[] { false, teamId });
        int count = ao.count(ObjectiveEntity.class, query);
        if (count > 0) {
            return true;
        }
        // This walks the team tree one level at a time. Each pass replaces the where clause of the
        // same query with the ids of the next level. It returns on the first level that holds a
        // live objective. It stops only when a level has no live children, so parent links must
        // not form a cycle.
        List<Long> teamIds = Arrays.asList(teamId);
        do {
            teamIds = findChildren(teamIds);
            if (!teamIds.isEmpty()) {
                List<Object> params = new ArrayList<>();
                params.add(false);
                StringBuilder qStr = new StringBuilder(qPrefix);
                qStr.append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
                params.addAll(teamIds);
                query.where(qStr.toString(), params.toArray());
                count = ao.count(ObjectiveEntity.class, query);
                if (count > 0) {
                    return true;
                }
            }
        } while (!teamIds.isEmpty());
        return false;
    }

    /**
     * Returns the ids of non-deleted teams whose parent is in teamIds. For [4, 9] the clause is
     * "PARENT_ID IN ( ?, ? ) AND DELETED = ?" with params [4, 9, false]. Callers pass only
     * non-empty lists, which keeps "IN ( )" from being produced.
     */
    private List<Long> findChildren(List<Long> teamIds) {
        List<Long> result = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("parent_id".toUpperCase());
        qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?"))))
                .append(")");
        params.addAll(teamIds);
        qStr.append(" AND ").append("deleted".toUpperCase()).append(" = ?");
        params.add(false);
        Query query = Query.select("id".toUpperCase()).where(qStr.toString(), params.toArray());
        ao.stream(TeamEntity.class, query, entity -> result.addAll(Arrays.asList(entity.getID())));
        return result;
    }

    @Override
    public List<Objective> findForIssueCustomFields(Long companyId, Long issueId) {
        Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
        // The linked-issue set is checked first, so issues without links return an empty list and
        // never touch the per-issue cache.
        if (linkedIssues.contains(issueId)) {
            return issueObjCache.get(issueId);
        }
        return Collections.emptyList();
    }

    /**
     * Warms the per-issue cache only when an OKR attribute custom field is present. The value from
     * get is discarded; the call is made for its effect on the cache.
     */
    public void primeIssueObjectivesCache() {
        List<com.atlassian.jira.issue.fields.CustomField> customFields = customFieldManager.getCustomFieldObjects();
        boolean okrCustomAttrConfigured = false;
        if (customFields != null && !customFields.isEmpty()) {
            for (com.atlassian.jira.issue.fields.CustomField cf : customFields) {
                if(cf.getCustomFieldType().getClass().isAssignableFrom(OkrAttributeCFType.class)){
                    okrCustomAttrConfigured = true;
                }
            }
        }
        if(okrCustomAttrConfigured){
        Set<Long> s = linkedIssuesCache.get("LINKED_ISSUES_KEY");
        for (Long issueId : s) {
            issueObjCache.get(issueId);
            }
        }
    }

    @Override
    public Map<String, Integer> getPieChartData(Long companyId, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            OkrPieChartAttributesEnum attribute) {
        // The executor is read-only; the chart queries only select.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // LinkedHashMap keeps the buckets in the order their queries ran, which is the order
        // callers receive them in.
        Map<String, Integer> stats = new LinkedHashMap<>();
        // Users without view permission get an empty map and no query is run.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(user))) {
            return stats;
        }
        final Map<String, Boolean> argMap = getSomeSettings(companyId);
        return (Map<String, Integer>) executor.execute(connection -> {
            try {
                if (OkrPieChartAttributesEnum.DUE_DATE.equals(attribute)) {
                    getDueDatePieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else if (OkrPieChartAttributesEnum.PROGRESS.equals(attribute)) {
                    getProgressPieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
                    getLabelsPieChartData(connection, viewVo, user, vpf, stats, argMap);
                } else {
                    String fieldStr = getPieChartSelectClause(connection, attribute, null);
                    JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
                    Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);
                    String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, argMap);
                    sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
                    readPieChartData(connection, query, sql, attribute, stats);
                }
            } catch (SQLException e) {
                logger.error(" Error in getPieChartData ", e);
            }
            return stats;
        });
    }

    private Class<? extends RawEntity<Long>> getPieChartQueryClass(JdbcQuery query, OkrPieChartAttributesEnum attribute) {
        Class<? extends RawEntity<Long>> c = ObjectiveEntity.class;
        query.alias(ObjectiveEntity.class, "o")
                .alias(UserEntity.class, "u")
                .alias(ObjectiveCycleEntity.class, "oc")
                .alias(TeamEntity.class, "t"); 
        // KR_TYPE counts key results, joined to their objective. LABELS counts labels, joined
        // through the objective-label link table to the objective.
        if (OkrPieChartAttributesEnum.KR_TYPE.equals(attribute)) {
            c = KeyResultEntity.class;
            StringBuilder on = new StringBuilder();
            on.append("kr").append(".").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o").append(".").append("id".toUpperCase());
            query.alias(KeyResultEntity.class, "kr");
            query.join(ObjectiveEntity.class, on.toString());
        } else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
            c = LabelEntity.class;
            StringBuilder on = new StringBuilder();
            on.append("l").append(".").append("id".toUpperCase());
            on.append(" = ");
            on.append("ol").append(".").append("label_id".toUpperCase());
            query.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol");
            query.join(ObjectiveLabelEntity.class, on.toString());
            on = new StringBuilder();
            on.append("ol").append(".").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o").append(".").append("id".toUpperCase());
            query.join(ObjectiveEntity.class, on.toString());
        }
        return c;
    }

    private void getDueDatePieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", OkrPieChartAttributesEnum.DUE_DATE);
        final TimeZone tz = Optional.ofNullable(user.getTimeZone()).map(TimeZone::getTimeZone)
                .orElse(TimeZone.getDefault());
        LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
        // "Today" is midnight of the user's local date, turned into an instant via the server
        // zone.
        final Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        argMap.put("selectVal", "Overdue");
        argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" < ? "));
        argMap.put("params", Arrays.asList(currentDate));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        // The buckets share the same start and overlap. If today is the 10th, Overdue is before
        // the 10th, the first BETWEEN spans the 10th to the 17th, and the second spans the 10th to
        // the 24th.
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(currentDate);
        cal.add(Calendar.DAY_OF_MONTH, 7);
        argMap.put("selectVal", "Due in 7 days");
        argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" BETWEEN ? AND ? "));
        argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        // The calendar is advanced again from its last value, so this end date is 14 days after
        // today.
        cal.add(Calendar.DAY_OF_MONTH, 7);
        argMap.put("selectVal", "Due in 15 days");
        argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }

    private void getPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Boolean> settingMap, Map<String, Object> argMap, Map<String, Integer> stats)
                    throws SQLException {
        OkrPieChartAttributesEnum attribute = (OkrPieChartAttributesEnum) argMap.get("attribute");
        String fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
        // "PLACEHOLDER" gives the generated SQL a select column that is later swapped for the
        // bucket expression in fieldStr.
        JdbcQuery query = new JdbcQuery(connection, ao, "PLACEHOLDER", false);
        query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
        .alias(UserEntity.class, "u")
        .alias(ObjectiveCycleEntity.class, "oc")
        .alias(TeamEntity.class, "t");
        // For LABELS, the select clause and the row reader switch to the DUE_DATE layout, which is
        // one value column and one count. The LEFT join keeps objectives with no label row, so
        // "ol.LABEL_ID IS NULL" can match them.
        if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
            attribute = OkrPieChartAttributesEnum.DUE_DATE;
            fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
            query.alias(ObjectiveLabelEntity.class, "ol");
            query.join(ObjectiveLabelEntity.class,
                    new StringBuilder("o.").append("id".toUpperCase()).append(" = ").append("ol.")
                    .append("objective_id".toUpperCase()).toString(),
                    "LEFT");
        }
        Map<String, Object> queryData = buildStatsWhereClause(viewVo, user, vpf, connection, query, ObjectiveEntity.class, settingMap);
        final StringBuilder whereClause = (StringBuilder) queryData.get("whereClause");
        final List<Object> params = (List<Object>) queryData.get("params");
        // The bucket condition and its params are appended last, so the params stay in the same
        // order as the placeholders in the SQL.
        whereClause.append(" AND ").append((StringBuilder) argMap.get("whereClause"));
        params.addAll((List<Object>) argMap.get("params"));
        query.where(whereClause.toString(), params.toArray());
        String sql = query.getSql(ObjectiveEntity.class);
        sql = getSql(viewVo, vpf, sql);
        // swap the placeholder column for the bucket's select expression
        sql = sql.replaceFirst("o." + query.processId("PLACEHOLDER"), fieldStr);
        readPieChartData(connection, query, sql, attribute, stats);
    }

    private void getProgressPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", OkrPieChartAttributesEnum.PROGRESS);
        // The ranges are inclusive at both ends: 0-25, 26-50, 51-75, then anything above 75.
        // argMap is reused, and the BETWEEN clause is kept for the first three calls.
        argMap.put("selectVal", "0-25");
        argMap.put("whereClause",
                new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" BETWEEN ? AND ? "));
        argMap.put("params", Arrays.asList(0, 25));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "26-50");
        argMap.put("params", Arrays.asList(26, 50));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "51-75");
        argMap.put("params", Arrays.asList(51, 75));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
        argMap.put("selectVal", "76 and above");
        // Only the last bucket swaps in a different where clause.
        argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" > ? "));
        argMap.put("params", Arrays.asList(75));
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }

    private void getLabelsPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf,
            Map<String, Integer> stats, Map<String, Boolean> settingMap) throws SQLException {
        OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.LABELS;
        // Counts per label come first. The "NA" bucket that follows counts visible objectives that
        // have no label at all.
        String fieldStr = getPieChartSelectClause(connection, attribute, null);
        JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
        Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);
        String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, settingMap);
        sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
        readPieChartData(connection, query, sql, attribute, stats);
        Map<String, Object> argMap = new HashMap<>();
        argMap.put("attribute", attribute);
        argMap.put("selectVal", "NA");
        argMap.put("whereClause", new StringBuilder("ol.").append("label_id".toUpperCase()).append(" IS NULL "));
        argMap.put("params", Collections.emptyList());
        getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
    }

    private void readPieChartData(Connection connection, JdbcQuery objectiveQuery, String sql,
            OkrPieChartAttributesEnum attribute, Map<String, Integer> stats) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // The parameters bound here are the ones collected by the JdbcQuery, so the SQL must
            // come from that same query object.
            objectiveQuery.setParameters(stmt);
            objectiveQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                objectiveQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    populatePieChartData(rs, attribute, stats);
                }
            }
        }
    }

    /**
     * Column positions depend on the attribute's select clause. A repeated label overwrites the
     * earlier count, and attributes not listed here add nothing.
     */
    private void populatePieChartData(ResultSet rs, OkrPieChartAttributesEnum attribute, Map<String, Integer> stats)
            throws SQLException {
        switch (attribute) {
        case OWNER:
        case OBJ_CYCLE:
        case LABELS:
            String label;
            int count;
            label = rs.getString(2);
            count = rs.getInt(3);
            stats.put(label, count);
            break;
        case STATUS:
        case KR_TYPE:
            // Status and key-result type ids are stored as their numeric string, for example "3".
            label = String.valueOf(rs.getLong(1));
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case DUE_DATE:
        case PROGRESS:
            label = rs.getString(1);
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case CONF_SCORE:
        case CONF_STATUS:
            label = String.valueOf(rs.getInt(1));
            count = rs.getInt(2);
            stats.put(label, count);
            break;
        case TEAM:
            label = rs.getString(2);
            // A team with a null name is reported under "NA".
            if (rs.wasNull()) {
                label = "NA";
            }
            count = rs.getInt(3);
            stats.put(label, count);
            break;
        default:
            break;
        }
    }

    /**
     * Builds the SELECT list for one pie-chart bucket: the bucket key, an optional label column,
     * and a count. DUE_DATE and PROGRESS select selectVal as a quoted literal, so every row in
     * that query falls under one label.
     */
    private String getPieChartSelectClause(Connection connection, OkrPieChartAttributesEnum attribute, String selectVal) throws SQLException {

        // Used only for processId on the counted column.
        JdbcQuery q = new JdbcQuery(connection, ao, "ID", false);

        StringBuilder str = new StringBuilder();
        switch (attribute){
            case OWNER:
                str.append("u.").append("id".toUpperCase()).append(", ")
                        .append("u.").append("display_name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case OBJ_CYCLE:
                str.append("oc.").append("id".toUpperCase()).append(", ")
                        .append("oc.").append("title".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case LABELS:
                str.append("l.").append("id".toUpperCase()).append(", ")
                        .append("l.").append("name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case STATUS:
                str.append("o.").append("status".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                    break;
            case KR_TYPE:
                // KR_TYPE counts key-result ids, not objective ids.
                str.append("kr.").append("okr_type".toUpperCase()).append(", ")
                        .append(" COUNT(").append("kr.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case DUE_DATE:
                str.append("'").append(selectVal).append("', ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case PROGRESS:
                str.append("'").append(selectVal).append("', ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                    break;
            case CONF_SCORE:
            case CONF_STATUS:
                str.append("o.").append("conf_status".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case TEAM:
                str.append("t.").append("id".toUpperCase()).append(", ")
                        .append("t.").append("name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
        }

        return str.toString();
    }

    /**
     * Yields the GROUP BY columns that match the non-aggregate columns of the select clause.
     * DUE_DATE and PROGRESS have no case here and yield an empty string.
     */
    private String getPieChartGroupClause(JdbcQuery q, OkrPieChartAttributesEnum attribute){

        StringBuilder str = new StringBuilder();
        switch (attribute){
            case OWNER:
                str.append("u.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("u.").append(q.processId("display_name".toUpperCase()));
                break;
            case OBJ_CYCLE:
                str.append("oc.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("oc.").append(q.processId("title".toUpperCase()));
                break;
            case LABELS:
                str.append("l.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("l.").append(q.processId("name".toUpperCase()));
                break;
            case STATUS:
                // STATUS groups on one column because the select clause has no separate label for
                // it.
                str.append("o.").append(q.processId("status".toUpperCase()));
                break;
            case KR_TYPE:
                str.append("kr.").append(q.processId("okr_type".toUpperCase()));
                break;
            case CONF_SCORE:
            case CONF_STATUS:
                str.append("o.").append(q.processId("conf_status".toUpperCase()));
                break;
            case TEAM:
                str.append("t.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("t.").append(q.processId("name".toUpperCase()));
                break;
        }

        return str.toString();
    }

    @Override
    public Map<Long, List<ObjectiveGrade>> getGradesByObjId(Long companyId, Long objectiveId) {
        // Read-only executor that does not demand a new transaction.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
            try {
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                gradesByObjIdWhereClause(whereClause, params, objectiveId);

                gradesMap = getGrades(connection, whereClause, params, null, null);
            } catch (SQLException e){
                logger.error("Error in getGradesByObjId api", e);
            }
            return gradesMap;
        });
    }

    /**
     * Soft-deleted objectives are left out. The caller's query must expose both the "og" and "o"
     * aliases. Parameters are bound in the order objective id, then false.
     */
    private void gradesByObjIdWhereClause(StringBuilder whereClause, List<Object> params, Long objectiveId){
        whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" = ? ");
        params.add(objectiveId);

        whereClause.append(" AND ");
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(false);
    }

    @Override
    public Page<ActivityResponseVo<OKRActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageReq, ViewPermFilter vpf) {

        // Only an explicit FALSE from the permission check returns the empty page; any other
        // result goes on to the query.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            return new PageImpl<>(Collections.emptyList(), pageReq, 0L);
        }
        final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" in any letter case, leaves units
        // disabled.
        final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // Read-only executor that does not demand a new transaction.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(conn -> {
            List<ActivityResponseVo<OKRActivity>> result = new ArrayList<>();
            int total = 0;
            StringBuilder fieldsStr = new StringBuilder();
            fieldsStr.append("a.").append("id".toUpperCase()).append(", ")
                    .append("a.").append("actor_id".toUpperCase()).append(", ")
                    .append("a.").append("entity_id".toUpperCase()).append(", ")
                    .append("a.").append("entity_type".toUpperCase()).append(", ")
                    .append("a.").append("activity_type".toUpperCase()).append(", ")
                    .append("a.").append("created".toUpperCase()).append(", ")
                    .append("a.").append("child_entity_id".toUpperCase()).append(", ")
                    .append("a.").append("info".toUpperCase());

            try {
                JdbcQuery query = new JdbcQuery(conn, ao, fieldsStr.toString(), false);
                query.from(ActivityEntity.class).alias(ActivityEntity.class, "a");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
                params.add(EntityTypeEnum.OKR.getType());
                whereClause.append(" AND ");
                whereClause.append("( ");
                List<Object> paramObjectiveSubQuery = new ArrayList<>();
                String objectiveSubQuerySql = buildObjectiveActivitySubquery(conn, loggedInUser,
                        paramObjectiveSubQuery, vpf, unitsEnabled);
                // The subquery is inlined later through this placeholder, so its parameters are
                // appended here, in the same order as the placeholder sits in the WHERE text. The
                // OR branches and their addAll calls must stay in step or the positional ? values
                // bind to the wrong columns.
                whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_EXISTS_SUBQUERY$").append(")");
                params.addAll(paramObjectiveSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjCommentSubQuery = new ArrayList<>();
                // Each branch gets its own copy of the filter, so each keeps its own team and user
                // permission subqueries. They are swapped in under separate placeholder names
                // below.
                ViewPermFilter vpfComment = ViewPermFilter.populate(vpf);
                String objectiveCommentSubQuerySql = buildObjectiveCommentActivitySubquery(conn, loggedInUser,
                        paramObjCommentSubQuery, vpfComment, unitsEnabled);
                whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_COMMENT_SUBQUERY$").append(")");
                params.addAll(paramObjCommentSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjectiveLinkSubQuery = new ArrayList<>();
                ViewPermFilter vpfLink = ViewPermFilter.populate(vpf);
                String objectiveLinkSubQuerySql = buildObjectiveLinkActivitySubquery(conn, loggedInUser,
                        paramObjectiveLinkSubQuery, vpfLink, unitsEnabled);
                whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_LINK_SUBQUERY$").append(")");
                params.addAll(paramObjectiveLinkSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjCycleSubQuery = new ArrayList<>();
                String objCycleSubQuerySql = buildObjCycleActivitySubquery(conn, paramObjCycleSubQuery);
                whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_CYCLE_SUBQUERY$").append(")");
                params.addAll(paramObjCycleSubQuery);
                whereClause.append(")");

                query.where(whereClause.toString(), params.toArray());
                query.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());


                // The count SQL is taken before ORDER BY is added, so the count query carries no
                // ordering.
                String countSql = query.getSql(ActivityEntity.class, true);
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
                query.order(orderClause.toString());

                String sql = query.getSql(ActivityEntity.class);

                // The placeholders are swapped for the real subqueries once the outer SQL is built
                if (sql.indexOf("$OBJECTIVE_EXISTS_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
                }
                if (sql.indexOf("$OBJECTIVE_COMMENT_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
                }

                if (sql.indexOf("$OBJECTIVE_LINK_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
                }
                if (sql.indexOf("$OBJECTIVE_CYCLE_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
                }

                // This must run after the subquery placeholders are replaced. The permission
                // placeholders only appear in the SQL once the subquery text has been inlined.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                sql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(), vpfComment.getPermUserSubQuery(), sql);
                countSql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(), vpfComment.getPermUserSubQuery(), countSql);

                sql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), sql);
                countSql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), countSql);

                try (final PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                    // Both statements get the same parameter list, because both went through
                    // identical placeholder replacement and hold the same ? markers in the same
                    // order.
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // When the count is zero, the page query is skipped and the result stays
                    // empty.
                    if (total > 0) {
                        buildActivityStreamResult(conn, sql, query, result);
                    }
                }

            } catch (SQLException e) {
                // On an SQL error the page still returns, with whatever rows and total were read
                // before the failure.
                logger.error("Exception in getActivityStream", e);
            }
            // The page is rebuilt from page number and size only, so any sort on the incoming
            // request is not carried over.
            PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());
            return new PageImpl<>(result, pageRequest, total);
        });
    }

    /**
     * Returns SQL selecting objective ids the user may view, with the parameters appended to
     * paramObjectiveSubQuery. The returned SQL still contains the user and team placeholders,
     * which the caller must replace.
     */
    private String buildObjectiveActivitySubquery(Connection connection, User loggedInUser,
                                                  List<Object> paramObjectiveSubQuery, ViewPermFilter vpf, boolean unitVisibilityEnabled) throws SQLException {

        JdbcQuery okrSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(), false);
        okrSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
        StringBuilder objSubWhere = new StringBuilder();
        // This is a correlated subquery. It relies on the outer activity table being aliased "a".
        objSubWhere.append("o.").append("id".toUpperCase()).append(" = a.").append(okrSubQuery.processId("entity_id".toUpperCase()));
        buildPermissionWhereClause(connection, loggedInUser, vpf, objSubWhere, paramObjectiveSubQuery, unitVisibilityEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
        List<Long> activityTypes =  Arrays.asList(
                ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType(),
                ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType(),
                ActivityTypeEnum.OKR_KR_CREATED.getType(), ActivityTypeEnum.OKR_KR_EDITED.getType(), ActivityTypeEnum.OKR_KR_DELETED.getType(), ActivityTypeEnum.OKR_KR_MOVED.getType(),
                ActivityTypeEnum.OKR_KR_PUNCH_IN.getType(), ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType(), ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
        // One ? per activity type. The current list of 17 types gives "?, ?, ... ?" with 17
        // markers.
        objSubWhere.append(" AND ").append("(").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ")
                .append(String.join( ", ", Iterables.transform(activityTypes, Functions.constant("?"))))
                .append(")");
        // The type values follow the permission parameters, because the IN list is appended after
        // the permission clause in the WHERE text.
        paramObjectiveSubQuery.addAll(activityTypes);
        objSubWhere.append(") ");
        okrSubQuery.where(objSubWhere.toString(), new Object[]{paramObjectiveSubQuery});

        return okrSubQuery.getSql(ObjectiveEntity.class);
    }

    /**
     * Returns SQL selecting cycle ids tied to archive or restore activities. It adds exactly two
     * parameters.
     */
    private String buildObjCycleActivitySubquery(Connection connection, List<Object> paramObjCycleSubQuery) throws SQLException {
        String objCycleAlias = "ocl" +  ".";
        JdbcQuery objCycleSubQuery = new JdbcQuery(connection, ao, objCycleAlias + "id".toUpperCase(), false);
        objCycleSubQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "ocl");
        // Cycle archive and restore activities are matched by cycle id alone, with no permission
        // filter. The two ? take exactly the two types added below.
        StringBuilder objCycleSubQueryWhere = new StringBuilder(objCycleAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(objCycleSubQuery.processId("entity_id".toUpperCase()))
                .append(" AND ").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ").append("?, ?)");
        paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType());
        paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_RESTORED.getType());
        objCycleSubQuery.where(objCycleSubQueryWhere.toString(), paramObjCycleSubQuery.toArray());
        return objCycleSubQuery.getSql(ObjectiveCycleEntity.class);
    }

    /**
     * Returns SQL selecting aligned objective ids, matched on the activity's child entity id,
     * limited to alignment added or removed events and filtered by the link permission filter.
     */
    private String buildObjectiveLinkActivitySubquery(Connection connection, User loggedInUser, List<Object> paramObjectiveLinkSubQuery, ViewPermFilter vpfLink, boolean unitVisibilityEnabled) throws SQLException {
        String objLinkAlias = "olink" +  ".";
        JdbcQuery okrlinkSubQuery = new JdbcQuery(connection, ao, objLinkAlias + "id".toUpperCase(), false);
        okrlinkSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "olink");
        // Here the IN list comes before the permission clause, so the two alignment types must be
        // added before buildPermissionWhereClause appends its parameters.
        StringBuilder okrLinkSubQueryWhere = new StringBuilder(objLinkAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(okrlinkSubQuery.processId("child_entity_id".toUpperCase()))
                .append(" AND ").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ").append("?, ?)");
        paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType());
        paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
        // The link subquery uses its own user and team placeholder names so its permission
        // subqueries do not collide with the objective branch's.
        buildPermissionWhereClause(connection, loggedInUser, vpfLink, okrLinkSubQueryWhere, paramObjectiveLinkSubQuery, unitVisibilityEnabled, "olink", "$USER_EXISTS_LINK_SUBQUERY$", "$TEAM_EXISTS_LINK_SUBQUERY$");
        okrlinkSubQuery.where(okrLinkSubQueryWhere.toString(), paramObjectiveLinkSubQuery.toArray());
        return okrlinkSubQuery.getSql(ObjectiveEntity.class);

    }

    /**
     * Builds the correlated subquery that ties an activity row (alias "a") to a comment row, for
     * add-comment and update-comment activities only. Parameters are appended to
     * paramObjCommentSubQuery in the order their "?" marks appear: the two activity types, then
     * the sharing values, then the permission values. The returned SQL has the sharing subquery
     * already inlined.
     */
    private String buildObjectiveCommentActivitySubquery(Connection connection, User loggedInUser, List<Object> paramObjCommentSubQuery, ViewPermFilter vpfComment, boolean unitVisibilityEnabled) throws SQLException{
        String commentAlias = "oc.";
        JdbcQuery okrCommentSubQuery = new JdbcQuery(connection, ao, commentAlias + "id".toUpperCase(), false);
        okrCommentSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc").alias(ObjectiveEntity.class, "obj");
        okrCommentSubQuery.join(ObjectiveEntity.class, commentAlias + "objective_id".toUpperCase()+ " = obj." + "id".toUpperCase());
        StringBuilder okrCmntSubQueryWhere = new StringBuilder(commentAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(okrCommentSubQuery.processId("child_entity_id".toUpperCase())).append(" AND ")
                .append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");
        paramObjCommentSubQuery.add(ActivityTypeEnum.ADD_COMMENT.getType());
        paramObjCommentSubQuery.add(ActivityTypeEnum.UPDATE_COMMENT.getType());
        
        StringBuilder commentSharingSubQuerySql = new StringBuilder();

        buildCommentSharingClause(commentSharingSubQuerySql, okrCmntSubQueryWhere, paramObjCommentSubQuery, connection, loggedInUser);

        //permission query
        buildPermissionWhereClause(connection, loggedInUser, vpfComment, okrCmntSubQueryWhere, paramObjCommentSubQuery, unitVisibilityEnabled, "obj", "$USER_EXISTS_COMMENT_SUBQUERY$", "$TEAM_EXISTS_COMMENT_SUBQUERY$");

        okrCommentSubQuery.where(okrCmntSubQueryWhere.toString(), paramObjCommentSubQuery.toArray());
        String okrCommentSubQuerySql = okrCommentSubQuery.getSql(ObjectiveCommentEntity.class);
        
        // put the comment sharing EXISTS subquery in place of its placeholder
        okrCommentSubQuerySql = CommonUtils.replaceIfExists(okrCommentSubQuerySql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());

        return okrCommentSubQuerySql;
    }

    private void buildCommentSharingClause(StringBuilder commentSharingSubQuerySql, StringBuilder okrCmntSubQueryWhere, List<Object> params, Connection connection, User loggedInUser) throws SQLException {
        // A super admin gets no sharing restriction at all. A null user counts as not a super
        // admin, so it still gets the restriction.
        boolean isLoggedInUserSuperAdmin = loggedInUser != null && loggedInUser.isSuperAdmin();
        if(!isLoggedInUserSuperAdmin){

            // The three sharing options are wrapped in one parenthesised OR group so they combine
            // as a single AND term with the id and activity-type conditions already in the where
            // text.
            okrCmntSubQueryWhere.append(" AND ");
            okrCmntSubQueryWhere.append("( ");
            okrCmntSubQueryWhere.append("oc.").append("shared_with".toUpperCase()).append(" = ?");
            params.add(SharedWithOptsEnum.ALL_USERS.getId());

            okrCmntSubQueryWhere.append(" OR ");

            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "cu." + "obj_comment_id".toUpperCase(), false);
            userSubQuery.from(ObjectiveCommentSharingEntity.class).alias(ObjectiveCommentSharingEntity.class, "cu");

            List<Object> userParams = new ArrayList<>();
            StringBuilder userWhere = new StringBuilder();
            userWhere.append("cu.").append("obj_comment_id".toUpperCase());
            userWhere.append(" = ");
            userWhere.append("oc.").append(userSubQuery.processId("id".toUpperCase()));
            userWhere.append(" AND ");
            userWhere.append("cu.").append("user_id".toUpperCase()).append(" = ?");
            // A null user binds 0 here, so the statement always has a value for this "?".
            userParams.add(loggedInUser != null? loggedInUser.getId() : 0L);

            userSubQuery.where(userWhere.toString(), new Object[]{userParams});

            commentSharingSubQuerySql.append(userSubQuery.getSql(ObjectiveCommentSharingEntity.class));
            okrCmntSubQueryWhere.append(" EXISTS (").append("$COMMENT_SHARING_EXISTS_SUBQUERY$").append(")");
            // The user id is added to the outer params exactly where the EXISTS placeholder sits
            // in the where text. After the placeholder is replaced, the inlined "?" must line up
            // with this value, so keep this call between the shared_with value and the created_by
            // value.
            params.addAll(userParams);

            okrCmntSubQueryWhere.append(" OR ");
            okrCmntSubQueryWhere.append("oc.").append("created_by".toUpperCase()).append(" = ?");
            // A null user binds an empty string for the creator match.
            params.add(loggedInUser != null ? loggedInUser.getAccountId() : "");
            okrCmntSubQueryWhere.append(")");
        }
    }

    /**
     * Expects columns in this order: 1 to 5 as longs, 6 as the timestamp, 7 as the nullable child
     * entity id, 8 as the info text. Rows are appended to result in query order.
     */
    private void buildActivityStreamResult(Connection connection, String sql, JdbcQuery activityQuery, List<ActivityResponseVo<OKRActivity>> result) throws SQLException {
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            activityQuery.setParameters(stmt);
            activityQuery.setQueryStatementProperties(stmt);
            try(ResultSet rs = stmt.executeQuery()){
                activityQuery.setQueryResultSetProperties(rs);
                while(rs.next()){
                    OKRActivity act = new OKRActivity();
                    ActivityResponseVo<OKRActivity> res = new ActivityResponseVo<OKRActivity>(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), null, rs.getLong(5), rs.getTimestamp(6));
                    long childEntityIdValue = rs.getLong(7);
                    // getLong returns 0 for SQL NULL, so wasNull decides whether a child id
                    // exists. It reports on the last column read, so it must come right after
                    // getLong(7) and before getString(8). Without a child id, the key result and
                    // action are never set.
                    if(!rs.wasNull()){
                        Long childEntityId = childEntityIdValue;
                        res.setChildEntityId(childEntityId);
                        setKrAndAction(res, childEntityId, act);
                    }
                    res.setInfo(rs.getString(8));
                    setObjectiveAndCommentActivity(act, res);
                    // For alignment activities the entity id is the source objective and the child
                    // id is the linked objective. The link is built only when both ends are known.
                    if(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType().equals(res.getActivityType())
                            || ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType().equals(res.getActivityType())){
                        if(res.getChildEntityId() != null) {
                            ObjectiveLinkVo link = new ObjectiveLinkVo();
                            ObjectiveVo sourceLink = new ObjectiveVo();
                            sourceLink.setId(res.getEntityId());
                            link.setSourceObjective(sourceLink);
                            ObjectiveVo linkedLink = new ObjectiveVo();
                            linkedLink.setId(res.getChildEntityId());
                            link.setLinkObjective(linkedLink);
                            act.setLink(link);
                        }
                    }
                    // For cycle archive and restore activities, the entity id is the cycle id.
                    if(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType().equals(res.getActivityType())
                            || ActivityTypeEnum.OKR_CYCLE_RESTORED.getType().equals(res.getActivityType())){
                        if(res.getEntityId() != null) {
                            ObjectiveCycleVo cycle = new ObjectiveCycleVo();
                            cycle.setId(res.getEntityId());
                            act.setCycle(cycle);
                        }
                    }
                    res.setEntity(act);
                    result.add(res);
                }
            }
        }
    }

    /**
     * Objective activity types take the objective from the entity id. Comment activity types take
     * the comment from the child id, and only when that id is present.
     */
    private void setObjectiveAndCommentActivity(OKRActivity act, ActivityResponseVo<OKRActivity> res) {
        if(ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType().equals(res.getActivityType())){
            ObjectiveVo obj = new ObjectiveVo();
            obj.setId(res.getEntityId());
            act.setObjective(obj);
        }

        if((ActivityTypeEnum.ADD_COMMENT.getType().equals(res.getActivityType()) || ActivityTypeEnum.UPDATE_COMMENT.getType().equals(res.getActivityType())) && res.getChildEntityId() != null){
            ObjectiveCommentVo cmnt = new ObjectiveCommentVo();
            cmnt.setId(res.getChildEntityId());
            act.setComment(cmnt);
        }
    }

    /**
     * Only called with a non-null child id. Key result types and key result action types both use
     * that id, each for its own object.
     */
    private void setKrAndAction(ActivityResponseVo<OKRActivity> res, Long childEntityId, OKRActivity act) {
        if(ActivityTypeEnum.OKR_KR_CREATED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_EDITED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_DELETED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_MOVED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_PUNCH_IN.getType().equals(res.getActivityType())){
            KeyResultVo kr = new KeyResultVo();
            kr.setId(childEntityId);
            act.setKeyResult(kr);
        }

        if (ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType().equals(res.getActivityType()) ||
            ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType().equals(res.getActivityType())){
            KeyResultActionVo kra = new KeyResultActionVo();
            kra.setId(childEntityId);
            act.setKeyResultAction(kra);
        }
    }

    /**
     * Builds one "?" per id. For {4, 9} the clause is "ID IN ( ?, ?)" with params [4, 9]. The
     * converter config is nested so each comment is converted along with its key result, its
     * objective, the objective's team and the team's labels.
     */
    @Override
    public List<ObjectiveComment> findCommentsByIds(Long companyId, Set<Long> commentsIds) {
        List params = new ArrayList();

        StringBuilder qStr = new StringBuilder();
        qStr.append("id".toUpperCase())
            .append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(commentsIds, Functions.constant("?"))))
                .append(")");
        params.addAll(commentsIds);

        ObjectiveCommentEntity[] result = ao.find(ObjectiveCommentEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());
        ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConfig.setTeamConverterConfig(teamConfig);
        config.setObjectiveConverterConfig(objConfig);
        return ObjectiveCommentConverter.objCommentEntiColleToObjeCommentColle(Lists.newArrayList(result), config);
    }

    /**
     * Objective and key result are optional and stored as null when absent. The revision and the
     * custom field are dereferenced directly, so both must be set. Each row is always written with
     * action INSERTED and type CUSTOM_FIELD.
     */
    @Override
    public void saveCustomFieldHistory(Long companyId, CustomFieldHistoryVo cfHistory) {
        ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), cfHistory.getHistoryRevision().getId()),
                new DBParam("obj_id".toUpperCase(), cfHistory.getObjective() != null ? cfHistory.getObjective().getId() : null),
                new DBParam("kr_id".toUpperCase(), cfHistory.getKeyResult() != null ? cfHistory.getKeyResult().getId() : null),
                new DBParam("custom_field_id".toUpperCase(), cfHistory.getCustomField().getId()),
                new DBParam("value".toUpperCase(), cfHistory.getHistoryValue()),
                new DBParam("action".toUpperCase(), HistoryAction.INSERTED.value()),
                new DBParam("type".toUpperCase(), HistoryTypeEnum.CUSTOM_FIELD.getType()));
    }

    /**
     * Cache loader whose key is not used. It loads the distinct issue ids of key results that are
     * not deleted and whose objective is also not deleted.
     */
    private class LinkedIssuesCacheLoader implements CacheLoader<String, Set<Long>>{

        @Override
        public Set<Long> load(String s) {
            // Read-only executor that does not require a new transaction.
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Set<Long> issueIds = new HashSet<>();
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, "kr" + "." + "issue_id".toUpperCase(), false);
                    query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o");
                    StringBuilder on = new StringBuilder();
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    on.append(" = ");
                    on.append("o.").append("id".toUpperCase());
                    query.join(ObjectiveEntity.class, on.toString());
                    StringBuilder clause = new StringBuilder();
                    clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
                    List<Object> params = new ArrayList<>();
                    params.add(Boolean.FALSE);
                    params.add(Boolean.FALSE);
                    query.distinct().where(clause.toString(), params.toArray());
                    String sql = query.getSql(KeyResultEntity.class);
                    try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        try(ResultSet rs = stmt.executeQuery()){
                            query.setQueryResultSetProperties(rs);
                            while (rs.next()){
                                long issueId = rs.getLong(1);
                                issueIds.add(issueId);
                            }
                        }
                    }
                }catch (SQLException e1){
                    // An SQLException makes the loader return null. Any other exception falls
                    // through and returns the ids gathered so far.
                    logger.error("SQLException in findObjForIssueCustomFields", e1);
                    return null;
                }catch (Exception e){
                    logger.error("Exception in findObjForIssueCustomFields", e);
                }
                return issueIds;
            });
        }
    }

    /**
     * Cache loader for one issue id. It loads the objectives, not deleted, that have a non-deleted
     * key result on that issue, joined with their cycle for the issue-cache fields.
     */
    private class IssueCustomFieldsObjCacheLoader implements CacheLoader<Long, List<Objective>> {

        @Override
        public List<Objective> load(Long issueId) {
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                List<Objective> result = new ArrayList<>();
                try {
                    // The select list comes from ObjectiveBuilder.getIssueCacheFields, so
                    // buildWithIssueCacheFields must read columns in that same order.
                    String fields = StringUtils.join(ObjectiveBuilder.getIssueCacheFields(), ", ");
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                    query.from(ObjectiveEntity.class).
                            alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o")
                            .alias(ObjectiveCycleEntity.class, "oc");
                    StringBuilder on = new StringBuilder();
                    on.append("o.").append("id".toUpperCase());
                    on.append(" = ");
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    query.join(KeyResultEntity.class, on.toString());
                    on = new StringBuilder();
                    on.append("o.").append("objective_cycle_id".toUpperCase());
                    on.append(" = ");
                    on.append("oc.").append("id".toUpperCase());
                    query.join(ObjectiveCycleEntity.class, on.toString());
                    StringBuilder clause = new StringBuilder();
                    clause.append("kr").append(".").append("issue_id".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
                    List<Object> params = new ArrayList<>();
                    params.add(issueId);
                    params.add(Boolean.FALSE);
                    params.add(Boolean.FALSE);
                    query.where(clause.toString(), params.toArray());
                    // Keyed by objective id and holding the same instances as result, so the
                    // shared users and teams set below are visible through the returned list.
                    Map<Long, Objective> objMap = new HashMap<>();
                    String sql = query.getSql(ObjectiveEntity.class);
                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            query.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                Objective obj = ObjectiveBuilder.buildWithIssueCacheFields(rs);
                                result.add(obj);
                                objMap.put(obj.getId(), obj);
                            }
                        }
                    }
                    // Runs after the result set is closed, on the same connection. If any step
                    // fails, the error is logged and the objectives collected so far are returned,
                    // possibly without shared users or teams.
                    setSharedUsers(connection, objMap);
                    setSharedTeams(connection, objMap);
                }catch (Exception e){
                    logger.error("Error in IssueCustomFieldsObjCacheLoader.load", e);
                }
                return result;
            });
        }
    }

    /**
     * Row handlers of findParentAlignmentsByIds / findChildAlignmentsByIds: collect the selected id.
     */
    private void addParentAlignmentId(List<Long> result, ObjectiveEntity entity) {
        result.add(entity.getId());
    }

    private void addChildAlignmentId(List<Long> result, ObjectiveEntity entity) {
        result.add(entity.getId());
    }

    /**
     * Row handler of getTeams: only ID and NAME are selected, so the team carries just those.
     */
    private void addTeam(List<Team> teams, TeamEntity t) {
        teams.add(new TeamVo(t.getId(), t.getName()));
    }
}
