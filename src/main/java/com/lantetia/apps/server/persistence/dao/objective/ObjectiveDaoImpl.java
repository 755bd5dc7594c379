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
import com.atlassian.sal.api.rdbms.TransactionCallback;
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
import com.lantetia.apps.persistence.entity.directory.Designation;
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

@Component
@SuppressWarnings("unchecked")
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    /**
     * This logs failures that the query methods swallow rather than rethrow.
     */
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

    /**
     * Appends AND-joined conditions for objective alias "o" to the builder. Each "?" written to
     * the SQL gets its value added to params in the same order, so the filter builders must run in
     * this order. Larger subqueries go into the SQL as "$...$" tokens, and their text is stored on
     * the filter object under the same name, to be substituted later.
     */
    private void generateQuery(User user, List<Object> params, StringBuilder stringBuilder, Connection connection,
            JdbcQuery jdbcQuery, Map<String, Boolean> map, ObjectiveViewVo objectiveViewVo) {
        ObjectiveFilterVo filters;
        // When the flag is set, the sub-filters are read instead of the main filters. Builders
        // that get subFilter then use different token names and aliases, so the main and sub
        // clauses can coexist in one statement.
        boolean subFilter = map.getOrDefault("isSubFilter", false);
        if (!subFilter) {
            filters = objectiveViewVo.getFilters();
        } else {
            filters = objectiveViewVo.getSubFilters();
        }
        // A match in either the title or the concatenated text column is enough. Each LIKE marker
        // needs its own parameter, so the same lowercased pattern is added twice, in marker order.
        if (StringUtils.isNotEmpty(filters.getTitle())) {
            stringBuilder.append(" AND (LOWER(");
            stringBuilder.append("o.").append(jdbcQuery.processId("title".toUpperCase()));
            stringBuilder.append(") LIKE ? ");
            params.add("%" + filters.getTitle().toLowerCase() + "%");
            stringBuilder.append(" OR LOWER(");
            stringBuilder.append("o.").append(jdbcQuery.processId("okr_concat".toUpperCase()));
            stringBuilder.append(") LIKE ?) ");
            params.add("%" + filters.getTitle().toLowerCase() + "%");

        }
        buildCycleFilter(filters, stringBuilder, params);
        buildObjLevelFilter(filters, stringBuilder, params, map.getOrDefault("isSystemView", false), map, user,
                connection);
        buildOwnerFilter(filters, connection, user, subFilter, stringBuilder, params);
        // Archived objectives are excluded only when no status is selected. An explicit status
        // list takes precedence, even if the view asks to exclude archived ones.
        if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
            String commaList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));
            stringBuilder.append(" AND ").append("o.").append("status".toUpperCase()).append(" IN ( ")
                    .append(commaList).append(" ) ");
            params.addAll(filters.getStatuses());
        } else if (objectiveViewVo.isExcludeArchived()) {
            stringBuilder.append(" AND ").append("o.").append("is_archived".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }
        buildConfStatusFilter(filters, subFilter, connection, stringBuilder, params);
        buildLabelFilter(filters, subFilter, connection, stringBuilder, params);
        buildDateFilters(user, stringBuilder, filters, params, connection,
                map.getOrDefault("isSubFilter", false), objectiveViewVo.getIsProfileOkr());
        buildFallsBetweenDateClause(stringBuilder, filters, params, jdbcQuery);
        buildProgressFilter(stringBuilder, filters, params, subFilter, connection);
        buildConfScoreFilter(stringBuilder, filters, params, subFilter, connection);
        buildCreatorFilter(stringBuilder, filters, params, subFilter, connection, user);
        buildModifierFilter(stringBuilder, filters, params, subFilter, connection, user);
        buildCustomeFieldFilter(user, filters, subFilter, connection, stringBuilder, params);

        // The to-do page leaves out objectives already returned by the to-do subquery. Nothing is
        // added when that subquery comes back blank.
        if (Boolean.TRUE.equals(map.getOrDefault("isTodoPage", false))) {
            List<Object> objectList = new ArrayList();
            String todoSubQuery = buildTodoSubQuery(connection, user, objectList);
            if (StringUtils.isNotBlank(todoSubQuery)) {
                stringBuilder.append(" AND ");
                stringBuilder.append("o.").append("id".toUpperCase()).append(" NOT IN ");

                stringBuilder.append("(");
                String placeHolder = "$TODO_SUBQUERY$";
                stringBuilder.append(placeHolder);
                stringBuilder.append(") ");
                filters.setTodoSubQuery(todoSubQuery);
                params.addAll(objectList);
            }
        }
        // The unit condition is added only when the setting is present and true. A missing key
        // counts as off.
        boolean supportMultipleUnits = Boolean.TRUE.equals(map.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false));

        if (supportMultipleUnits) {
            buildUnitFilter(stringBuilder, params, filters);
        }
        buildObjAlignmentFilter(filters, subFilter, connection, stringBuilder, params);
    }

    /**
     * Keeps objectives whose start-to-due range contains the given date. BETWEEN includes both
     * ends, so an objective due on that date still matches. The date is bound before the two
     * columns because its marker comes first.
     */
    private void buildFallsBetweenDateClause(StringBuilder stringBuilder, ObjectiveFilterVo filters, List<Object> params, JdbcQuery jdbcQuery) {
        if (filters.getFallsBetweenDate() != null) {
            stringBuilder.append(" AND ");
            stringBuilder.append("(");
            stringBuilder.append("?");
            params.add(DateFormatter.getFromDate(filters.getFallsBetweenDate()));
            stringBuilder.append(" BETWEEN ");
            stringBuilder.append("o.").append(jdbcQuery.processId("start_date".toUpperCase()));
            stringBuilder.append(" AND ");
            stringBuilder.append("o.").append(jdbcQuery.processId("due_date".toUpperCase()));
            stringBuilder.append(")");
        }
    }

    private void buildCustomeFieldFilter(User user, ObjectiveFilterVo filters, boolean subFilter, Connection connection,
            StringBuilder stringBuilder, List<Object> params) {
        // Custom field filters apply only to the main filter and are never added for sub-filters.
        if (!subFilter) {
            //main filter
            if (filters.getCustomFields() != null && !filters.getCustomFields().isEmpty()) {
                for (CustomField field : filters.getCustomFields()) {
                    // Fields with no entry in the filter map, keyed by field id, add no condition.
                    OKRCustomFieldFilterVo customFieldsFilterVo = filters.getCustomFieldFilters().get(field.getId());
                    if (customFieldsFilterVo != null) {
                        //call different custom field filter according to customfield type.
                        buildCustomeFieldQuery(user, filters, connection, stringBuilder, params, customFieldsFilterVo,
                                field);
                    }
                }
            }

        }
    }

    /**
     * Text fields are filtered only when search text is given. All other types are filtered only
     * when a condition is given. Any other field type is ignored.
     */
    private void buildCustomeFieldQuery(User user, ObjectiveFilterVo filters, Connection connection, StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldsFilterVo, CustomField field) {
        if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == field.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            List<Long> optionList = getNonDeletedOptions(field, customFieldsFilterVo.getValue());
            buildSingleMultiSelectFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getCondition(), optionList, field.getId());
        } else if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == field.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildSingleMultiSelectFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getCondition(), customFieldsFilterVo.getValue(), field.getId());
        } else if ((CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == field.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == field.getType()) && StringUtils.isNotEmpty(customFieldsFilterVo.getText())) {
            buildSingleMultiLineTextFilter(filters, connection, stringBuilder, params, customFieldsFilterVo.getText(), field.getId());
        } else if (CustomFieldTypeEnum.DATE_PICKER.value() == field.getType() && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildCustomFieldDateFilter(user, filters, connection, stringBuilder, params, customFieldsFilterVo, field.getId());
        } else if (CustomFieldTypeEnum.NUMBER.value() == field.getType() && StringUtils.isNotEmpty(customFieldsFilterVo.getCondition())) {
            buildCustomFieldNumberFilter(filters, connection, stringBuilder, params, customFieldsFilterVo, field.getId());
        }
    }

    /**
     * Keeps only the selected ids that still exist among the field's options, in the order they
     * were selected. If none remain, the list is empty, and anyOf, allOf and noneOf then add no
     * condition.
     */
    private List<Long> getNonDeletedOptions(CustomField field, List<Long> value) {
        List<Long> selectedOptions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(value)) {
            for (Long selectedOptionId : value) {
                Optional<? extends CustomFieldOption> option = field.getOptions().stream()
                        .filter(optionItem -> optionItem.getId().equals(selectedOptionId)).findFirst();
                if (option.isPresent()) {
                    selectedOptions.add(selectedOptionId);
                }
            }
        }
        return selectedOptions;
    }

    private void buildSingleMultiSelectFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, String condition, List<Long> value, Long fieldId) {
        try {
            // A blank condition or "all" places no restriction on the field.
            if (StringUtils.isBlank(condition) ||
                    "all".equals(condition)) {
                return;
            }
            if (("noneOf".equals(condition) ||
                    "anyOf".equals(condition) ||
                    "allOf".equals(condition)) && CollectionUtils.isEmpty(value)) {
                return;
            }
            JdbcQuery customFieldDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
            StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
            okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFieldDetailSubQuery.processId("ID"));
            customFieldDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
            okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");

            // allOf and noneOf need one correlated EXISTS per option. For options [5, 7], allOf
            // gives "EXISTS(..) AND EXISTS(..)" with params [fieldId, 5, fieldId, 7], and noneOf
            // puts NOT before each EXISTS. These params go straight into params, while the SQL
            // itself goes to the field's token.
            if ("allOf".equals(condition) || "noneOf".equals(condition)) {
                stringBuilder.append(" AND ");
                stringBuilder.append("(");

                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("long_value".toUpperCase()).append(" = ?");
                StringBuilder existsSubQuery = new StringBuilder();
                singleMultiSelectAllOfClause(value, okrCustomFieldSubQueryClause, params, existsSubQuery, customFieldDetailSubQuery, condition, fieldId);
                // The field id makes the token unique per field, so several custom field filters
                // can be stored on the same filter object without clashing.
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery.toString());
            } else {
                // Here the subquery is a single EXISTS. anyOf limits it to the listed option
                // values. Other conditions only test whether the objective has a row for the
                // field, with buildEmptyClause writing what comes before EXISTS.
                List<Object> okrCustomFieldParams = new ArrayList<>();
                okrCustomFieldParams.add(fieldId);
                if ("anyOf".equals(condition)) {
                    okrCustomFieldSubQueryClause.append(" AND ");
                    okrCustomFieldSubQueryClause.append("ocf.").append("long_value".toUpperCase()).append(" IN ( ");
                    String commaValueList = String.join(", ",
                            Iterables.transform(value, Functions.constant("?")));
                    okrCustomFieldSubQueryClause.append(commaValueList).append(")");
                    okrCustomFieldParams.addAll(value);
                }
                customFieldDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFieldDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                buildEmptyClause(condition, stringBuilder);

                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                // The field id comes first, then any option values, matching the marker order
                // inside the subquery.
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildSingleMultiSelectFilter", e);
        }
    }

    private void singleMultiSelectAllOfClause(List<Long> value, StringBuilder okrCustomFieldSubQueryClause,
            List<Object> params, StringBuilder existsSubQuery, JdbcQuery customFielDetailSubQuery, String condition, Long fieldId) {
        try {
            // The counter places AND between the per-option EXISTS clauses and never after the
            // last one.
            int i = 1;
            for (Long selectedOption : value) {
                List<Object> okrCustomFieldParams = new ArrayList<>();
                okrCustomFieldParams.add(fieldId);
                okrCustomFieldParams.add(selectedOption);

                customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                params.addAll(okrCustomFieldParams);
                if ("noneOf".equals(condition)) {
                    existsSubQuery.append(" NOT ");
                }
                existsSubQuery.append(" EXISTS (").append(customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class)).append(")");
                if (i < value.size()) {
                    existsSubQuery.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in singleMultiSelectAllOfClause", e);
        }
    }

    private void buildSingleMultiLineTextFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, String text, Long fieldId) {
        try {
            JdbcQuery customFielDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
            StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
            okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFielDetailSubQuery.processId("ID"));
            customFielDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
            okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");

            List<Object> okrCustomFieldParams = new ArrayList<>();
            okrCustomFieldParams.add(fieldId);

            okrCustomFieldSubQueryClause.append(" AND ");
            String column = DaoHelper.quote("string_value".toUpperCase(), ao);

            okrCustomFieldSubQueryClause.append(" (LOWER(")
                    .append("ocf.").append(column).append(") LIKE ? )");
            // Case-insensitive substring match on the field's string value.
            okrCustomFieldParams.add("%" + text.toLowerCase() + "%");

            customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
            String existsSubQuery = customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class);

            stringBuilder.append(" AND ");
            stringBuilder.append(" EXISTS (");
            String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
            stringBuilder.append(placeHolder).append(") ");
            params.addAll(okrCustomFieldParams);
            filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
        } catch (Exception e) {
            logger.error("Exception in buildSingleMultiLineTextFilter", e);
        }
    }

    private void buildCustomFieldDateFilter(User user, ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldFilterVo,
            Long fieldId) {
        try {
            List<Object> okrCustomFieldParams = new ArrayList<>();
            DateConditionVo dateConditionVo = new DateConditionVo(customFieldFilterVo.getCondition(),
                    "datetime_value".toUpperCase(), customFieldFilterVo.getDateFrom(),
                    customFieldFilterVo.getDateTo());
            // The date clause may add its own parameters. It is written before the custom field id
            // marker, so its params must come before the field id that is added below.
            StringBuilder dateClause = CommonServerUtil.buildDateClause(user, dateConditionVo, okrCustomFieldParams, "ocf");

            // An empty date clause means the condition produced no restriction, so neither a
            // subquery nor a token is added.
            if (dateClause.length() > 0) {
                JdbcQuery customFielDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
                StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
                okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFielDetailSubQuery.processId("ID"));
                customFielDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
                okrCustomFieldSubQueryClause.append(" AND ").append(dateClause);
                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
                okrCustomFieldParams.add(fieldId);

                customFielDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFielDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildCustomFieldDateFilter", e);
        }
    }

    private void buildCustomFieldNumberFilter(ObjectiveFilterVo filters, Connection connection,
            StringBuilder stringBuilder, List<Object> params, OKRCustomFieldFilterVo customFieldFilterVo,
            Long fieldId) {
        try {
            List<Object> okrCustomFieldParams = new ArrayList<>();

            StringBuilder numberClause = new StringBuilder();
            // Numeric custom fields reuse the progress range logic on the double value column. As
            // with dates, the range params come before the field id.
            CommonServerUtil.buildProgressClause(numberClause, okrCustomFieldParams, "ocf", "double_value".toUpperCase(),
                    customFieldFilterVo.getCondition(), customFieldFilterVo.getMinValue(), customFieldFilterVo.getMaxValue());

            if (numberClause.length() > 0) {
                JdbcQuery customFieldDetailSubQuery = new JdbcQuery(connection, ao, "ocf.OBJECTIVE_ID", false);
                StringBuilder okrCustomFieldSubQueryClause = new StringBuilder();
                okrCustomFieldSubQueryClause.append("ocf.").append("objective_id".toUpperCase()).append(" = o.").append(customFieldDetailSubQuery.processId("ID"));
                customFieldDetailSubQuery.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
                okrCustomFieldSubQueryClause.append(" AND ").append(numberClause);
                okrCustomFieldSubQueryClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" = ?");
                okrCustomFieldParams.add(fieldId);

                customFieldDetailSubQuery.where(okrCustomFieldSubQueryClause.toString(), okrCustomFieldParams.toArray());
                String existsSubQuery = customFieldDetailSubQuery.getSql(OkrCustomFieldEntity.class);
                stringBuilder.append(" AND ");
                stringBuilder.append(" EXISTS (");
                String placeHolder = "$" + fieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + fieldId + "$";
                stringBuilder.append(placeHolder).append(") ");
                params.addAll(okrCustomFieldParams);
                filters.addCustomFieldSubQueries(fieldId, existsSubQuery);
            }
        } catch (Exception e) {
            logger.error("Exception in buildCustomFieldDateFilter", e);
        }
    }

    /**
     * Matches objectives whose creator is in the user subquery, or, via an OR in the same
     * parentheses, that have a key result created by such a user.
     */
    private void buildCreatorFilter(StringBuilder stringBuilder, ObjectiveFilterVo filters, List<Object> params,
            boolean subFilter, Connection connection, User user) {
        List<Object> objectList1 = new ArrayList();
        String creatorSubQuery = buildUserSubQuery(connection, user, filters.getCreatedByCondition(),
                filters.getCreatedBy(), true, objectList1);
        if (StringUtils.isNotBlank(creatorSubQuery)) {
            stringBuilder.append(" AND ");
            stringBuilder.append("(");
            stringBuilder.append("o.").append("created_by".toUpperCase()).append(" IN ").append("(");
            // Sub-filters use their own token and alias, so the main and sub creator subqueries
            // stay distinct in the combined SQL.
            String placeHolder = subFilter ? "$CREATOR_SUBQUERY_FILTER$" : "$CREATOR_SUBQUERY$";
            stringBuilder.append(placeHolder).append(")");
            filters.setCreatorSubQuery(creatorSubQuery);
            params.addAll(objectList1);
            String krCrAlias = subFilter ? "crOkr1" : "crOkr";
            List<Object> objectList = new ArrayList();
            // The creator token is passed in so the key result subquery can embed the creator
            // subquery.
            String krSubQuery = getKrAuditorSubQuery(connection, krCrAlias,
                    "created_by".toUpperCase(), params, placeHolder, objectList);
            if (StringUtils.isNotBlank(krSubQuery)) {
                stringBuilder.append(" OR ");
                stringBuilder.append(" EXISTS (");
                String krPlaceholder = subFilter ? "$KR_CREATOR_SUBQUERY_FILTER$" : "$KR_CREATOR_SUBQUERY$";
                stringBuilder.append(krPlaceholder).append(")");
                // The key result subquery's own params come first, followed by the creator params
                // again for the creator subquery embedded inside it. Changing this order misaligns
                // the markers.
                objectList.addAll(objectList1);
                params.addAll(objectList);
                filters.setKrCreatorSubQuery(krSubQuery);

            }
            stringBuilder.append(") ");
        }
    }

  private void buildModifierFilter(
      StringBuilder whereClause,
      ObjectiveFilterVo filters,
      List<Object> params,
      boolean isSubFilter,
      Connection connection,
      User loggedInUser) {
    List<Object> modifierParams = new ArrayList<>();
    String modifierSubQuery =
        buildUserSubQuery(
            connection,
            loggedInUser,
            filters.getUpdatedByCondition(),
            filters.getUpdatedBy(),
            true,
            modifierParams);

    if (StringUtils.isNotBlank(modifierSubQuery)) {
      whereClause.append(" AND ");
      whereClause
          .append("(")
          .append("o")
          .append(".")
          .append("modified_by".toUpperCase())
          .append(" IN ")
          .append("(");
      // The placeholder token stands in for the subquery SQL stored on the filter object below;
      // the sub-filter variant uses a distinct token so both the main and nested filter can be
      // expanded in one statement without colliding.
      String placeHolder = isSubFilter ? "$MODIFIER_SUBQUERY_FILTER$" : "$MODIFIER_SUBQUERY$";
      whereClause.append(placeHolder).append(")");
      filters.setModifierSubQuery(modifierSubQuery);
      // Parameters are appended in the order their "?" markers appear in the final SQL, so the
      // modifier subquery's values must be added before any key result parameters that follow.
      params.addAll(modifierParams);
      // Key results modified by the same users
      String krAlias = isSubFilter ? "mrOkr1" : "mrOkr";
      String fieldName = "modified_by".toUpperCase();
      List<Object> subParams = new ArrayList<>();
      // The full params list is passed but not appended to; only subParams collects the key result
      // subquery's own values, which are added to params after the modifier values below.
      String krSubQ = getKrAuditorSubQuery(connection, krAlias, fieldName, params, placeHolder, subParams);
      if (StringUtils.isNotBlank(krSubQ)) {
      	whereClause.append(" OR ").append(" EXISTS (")
		.append(isSubFilter ? "$KR_MODIFIER_SUBQUERY_FILTER$" : "$KR_MODIFIER_SUBQUERY$")
		.append(")");
      	// The key result subquery embeds the same modifier placeholder, so the modifier values are
      	// bound a second time, after the key result prefix values, to match the expanded SQL.
      	subParams.addAll(modifierParams);
	params.addAll(subParams);
	filters.setKrModifierSubQuery(krSubQ);
      }
      // Closes the parenthesis opened before the IN, grouping the objective check and the key
      // result EXISTS into one OR so the outer AND applies to both.
      whereClause.append(") ");
    }
  }

  /**
   * Builds a key result subquery matching rows whose given auditor column is in the placeholder
   * subquery. Returns null if the SQL cannot be built, and the caller then omits the EXISTS
   * branch.
   */
  private String getKrAuditorSubQuery(
	Connection connection,
	String krAlias,
	String fieldName,
	List<Object> params,
	String placeHolder,
	List<Object> subParams) {
    try {
      JdbcQuery subQ = getKrSubQuery(connection, krAlias);
      StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
      subWhere.append(" AND ");
      subWhere.append(krAlias).append(".").append(fieldName).append(" IN ").append("(");
      subWhere.append(placeHolder).append(")");
      // Only subParams are bound here; the values for the embedded placeholder are added to
      // subParams by the caller afterwards.
      subQ.where(subWhere.toString(), subParams.toArray());
      return subQ.getSql(KeyResultEntity.class);

    } catch (SQLException e) {
      logger.error("Error in getKrAuditorSubQuery", e);
    }
    return null;
  }

  /**
   * Restricts objectives to the selected confidence statuses, or to objectives with at least one
   * key result in those statuses. Does nothing when no statuses are selected.
   */
  private void buildConfStatusFilter(
      ObjectiveFilterVo filters,
      boolean isSubFilter,
      Connection connection,
      StringBuilder whereClause,
      List<Object> params) {
    if (CollectionUtils.isEmpty(filters.getConfStatuses())) {
      return;
    }

    // One "?" per status, for example three statuses give "?, ?, ?".
    String statusCommaList =
        String.join(", ", Iterables.transform(filters.getConfStatuses(), Functions.constant("?")));
    whereClause
        .append(" AND ")
        .append("(")
        .append("o")
        .append(".")
        .append("conf_status".toUpperCase())
        .append(" IN ( ")
        .append(statusCommaList)
        .append(")");
    // The status values are bound twice: once here for the objective column and again below for
    // the key result subquery.
    params.addAll(filters.getConfStatuses());

    // Confidence status of the key results
    try {

      String krAlias = isSubFilter ? "cstOkr1" : "cstOkr";

      JdbcQuery subQ = getKrSubQuery(connection, krAlias);

      List<Object> subParams = new ArrayList<>();
      StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);

      subWhere.append(" AND ");
      subWhere
          .append(krAlias)
          .append(".")
          .append("conf_status".toUpperCase())
          .append(" IN ( ")
          .append(statusCommaList)
          .append(")");
      subParams.addAll(filters.getConfStatuses());

      subQ.where(subWhere.toString(), subParams.toArray());

      String sql = subQ.getSql(KeyResultEntity.class);

      whereClause
          .append(" OR ")
          .append(" EXISTS (")
          .append(
              isSubFilter ? "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$" : "$CONF_STATUS_SUBQUERY_PLACEHOLDER$")
          .append(")");

      params.addAll(subParams);
      filters.setConfStatusSubQuery(sql);

    } catch (SQLException e) {
      // On failure the EXISTS branch is skipped, but the opening parenthesis must still be closed
      // below, so the clause stays balanced and filters on the objective status alone.
      logger.error("Exception in buildConfStatusFilter", e);
    }
    whereClause.append(")");
  }

  /**
   * Adds a predicate restricting the team label to team type labels in the selected team levels
   * that are not deleted. Appends nothing to orPredicates when no team levels are selected or the
   * subquery fails.
   */
  private void buildTeamLevelFilter(
      ObjectiveFilterVo filters,
      boolean isSubFilter,
      Connection connection,
      List<String> orPredicates,
      List<Object> params) {

    StringBuilder whereClause = new StringBuilder();

    if (CollectionUtils.isNotEmpty(filters.getTeamLevels())) {
      try {
        String teamAlies = "tl1";
        // A different alias in the sub-filter keeps the two label subqueries from clashing when
        // both are expanded into one statement.
        if (isSubFilter) teamAlies = "tl2";

        JdbcQuery teamLabelSubQuery =
            new JdbcQuery(connection, ao, teamAlies + "." + "id".toUpperCase(), false);

        StringBuilder teamLabelWhere = new StringBuilder();
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("id".toUpperCase())
            .append(" IN ( ");
        teamLabelWhere.append(
            String.join(
                ", ",
                Iterables.transform(filters.getTeamLevels(), Functions.constant("?"))));

        teamLabelWhere.append(")");

        List<Object> teamLabelParams = new ArrayList<>();
        teamLabelParams.addAll(filters.getTeamLevels());
        teamLabelWhere.append(" AND ");
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("deleted".toUpperCase())
            .append(" = ?");
        teamLabelParams.add(Boolean.FALSE);
        teamLabelWhere.append(" AND ");
        teamLabelWhere
            .append(teamAlies)
            .append(".")
            .append("type".toUpperCase())
            .append(" = ?");
        teamLabelParams.add(Label.TEAM_LABEL);

        // The whole parameter list is passed as a single array element here, unlike the other
        // subqueries; the values are bound through params below instead.
        teamLabelSubQuery
            .from(LabelEntity.class)
            .alias(LabelEntity.class, teamAlies)
            .where(
                teamLabelWhere.toString(),
                new Object[] {
                  teamLabelParams
                });
        String teamLabelSubQuerySql = teamLabelSubQuery.getSql(LabelEntity.class);

        whereClause.append("t").append(".").append("label_id".toUpperCase());
        whereClause.append(" IN ( ").append(
		isSubFilter ? "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$" : "$TEAM_LEVEL_EXISTS_SUBQUERY$").append(") ");

        filters.setTeamLabelSubQuery(teamLabelSubQuerySql);

        params.addAll(teamLabelParams);
      } catch (SQLException e) {
        logger.error("Error in buildTeamLevelFilter", e);
      }
    }
    // Only adds the predicate when a clause was built, so a failure leaves the caller's AND list
    // unchanged.
    if (whereClause.length() > 0) {
      orPredicates.add("(" + whereClause.toString() + ")");
    }
  }

  private void buildUnitFilter(
      StringBuilder whereClause, List<Object> params, ObjectiveFilterVo filters) {
    if (CollectionUtils.isNotEmpty(filters.getUnits())) {
      whereClause.append(" AND ");
      whereClause
          .append("o")
          .append(".")
          .append("unit_id".toUpperCase())
          .append(" IN ( ");
      whereClause
          .append(
              String.join(
                  ", ", Iterables.transform(filters.getUnits(), Functions.constant("?"))))
          .append(")");
      params.addAll(filters.getUnits());
    } else if (filters.isCheckUnit()) {
      whereClause.append(" AND ");
      whereClause
          .append("o")
          .append(".")
          .append("unit_id".toUpperCase())
          .append(" IS NULL ");
    }
  }

  /**
   * Combines team type levels, team filters and objective levels into one OR group ANDed onto the
   * where clause. The grouping changes when the team type as level setting is on.
   */
  private void buildObjLevelFilter(
      ObjectiveFilterVo filters,
      StringBuilder whereClause,
      List<Object> params,
      boolean isSystemView,
      Map<String, Boolean> argMap,
      User loggedInUser,
      Connection connection) {

    boolean teamTypeAsLevelEnabled =
        argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false);

    List<String> orPredicates = new ArrayList<>();

    List<String> predicates = new ArrayList<>();
    boolean isTeamFilter = isTeamFilter(filters);

    // With the setting on, team type levels, team filters and plain levels each form their own OR
    // alternative; otherwise only the level and team filter path applies, always treated as a
    // system view.
    if (teamTypeAsLevelEnabled
        && (isTeamFilter
            || CollectionUtils.isNotEmpty(filters.getLevels())
            || CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels()))) {

      if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())
          || isTeamFilter) {

        List<String> andPredicates = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {

          // Objective owned by a team whose label is one of the team type levels
          String commaList =
              String.join(
                  ", ",
                  Iterables.transform(filters.getTeamTypeObjLevels(), Functions.constant("?")));

          StringBuilder clause = new StringBuilder();
          clause
              .append("t")
              .append(".")
              .append("label_id".toUpperCase())
              .append(" IN ( ")
              .append(commaList)
              .append(") ");

          andPredicates.add(clause.toString());
          params.addAll(filters.getTeamTypeObjLevels());
        }

        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);

        // If every helper added nothing this yields "()", so this branch is only entered when team
        // type levels or a team filter are present.
        predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
      }

      if (CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
        buildTeamTypeAsLevelEnabledFilter(
            filters, params, isSystemView, predicates, loggedInUser, connection, argMap);
      }

    } else {

      if (CollectionUtils.isNotEmpty(filters.getLevels()) || isTeamFilter) {
        buildTeamTypeAsLevelEnabledFilter(
            filters, params, true, predicates, loggedInUser, connection, argMap);
      }
    }

    if (!predicates.isEmpty()) {
      orPredicates.add("(" + StringUtils.join(predicates, " OR ") + ")");
      whereClause.append(" AND ").append("(");
      whereClause.append(StringUtils.join(orPredicates, " OR "));
      whereClause.append(") ");
    }
  }

  /**
   * A team filter applies when the condition asks for the logged in user's teams, or when teams or
   * team levels are selected.
   */
  private boolean isTeamFilter(ObjectiveFilterVo filters) {
	  return "loggedInUserTeams".equals(filters.getTeamCondition())
	  	|| CollectionUtils.isNotEmpty(filters.getTeams())
	  	|| CollectionUtils.isNotEmpty(filters.getTeamLevels());
  }

  /**
   * Adds one OR alternative per selected objective level. Team objectives carry the team and team
   * level conditions. In the sub-filter those conditions are added even when the team level is not
   * selected.
   */
  private void buildTeamTypeAsLevelEnabledFilter(
      ObjectiveFilterVo filters,
      List<Object> params,
      boolean isSystemView,
      List<String> predicates,
      User loggedInUser,
      Connection connection,
      Map<String, Boolean> argMap) {

    List<String> andPredicates = new ArrayList<>();

    boolean isSubFilter = argMap.getOrDefault("isSubFilter", false);

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      // Outside the system view, with team type level checking on, team objectives count only when
      // their team has no label, so they are not also matched by a team type level alternative.
      if (!isSystemView && filters.getCheckTeamTypeLevels()) {
        clause
            .append("(")
            .append("o")
            .append(".")
            .append("objective_type".toUpperCase())
            .append(" = ?")
            .append(" AND ")
            .append("t")
            .append(".")
            .append("label_id".toUpperCase())
            .append(" IS NULL)");
      } else {
        clause
            .append("o")
            .append(".")
            .append("objective_type".toUpperCase())
            .append(" = ?");
      }
      andPredicates.add(clause.toString());

      params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());

      // The team conditions are added here only for the main filter; the sub-filter adds them
      // below so they apply regardless of the selected levels.
      if (!isSubFilter) {
        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);
      }
    }

      if (isSubFilter) {
        buildTeamFilter(filters, loggedInUser, andPredicates, params);

        buildTeamLevelFilter(
            filters,
            argMap.getOrDefault("isSubFilter", false),
            connection,
            andPredicates,
            params);
      }

    // The team alternative is added before the company and user alternatives, and params follows
    // that same order.
    if (!andPredicates.isEmpty()) {
      predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
    }

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      clause
          .append("o")
          .append(".")
          .append("objective_type".toUpperCase())
          .append(" = ?");
      predicates.add(clause.toString());
      params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
    }

    if (CollectionUtils.isNotEmpty(filters.getLevels())
        && filters.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {

      StringBuilder clause = new StringBuilder();
      clause
          .append("o")
          .append(".")
          .append("objective_type".toUpperCase())
          .append(" = ?");
      predicates.add(clause.toString());
      params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
    }
  }

  private void buildCycleFilter(
      ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {

    // A non-negative cycle condition filters by cycle status and overrides any listed cycles; a
    // null or negative value falls through to the cycle id list.
    if (filters.getCycleCondition() != null && filters.getCycleCondition() >= 0) {
      Long status = filters.getCycleCondition().longValue();
      whereClause.append(" AND ");
      whereClause
          .append("oc")
          .append(".")
          .append("status".toUpperCase())
          .append(" = ?");
      params.add(status);
    } else if (filters.getCycles() != null && filters.getCycles().size() > 0) {
      whereClause.append(" AND ");
      whereClause
          .append("oc")
          .append(".")
          .append("id".toUpperCase())
          .append(" IN ( ");
      whereClause
          .append(
              String.join(
                  ", ", Iterables.transform(filters.getCycles(), Functions.constant("?"))))
          .append(")");
      params.addAll(filters.getCycles());
    }
  }

  /**
   * Matches objectives owned by the selected users or by members of the selected teams, or having
   * an undeleted key result owned by them. Any error is logged and leaves the where clause
   * unchanged.
   */
  private void buildOwnerFilter(
      ObjectiveFilterVo filters,
      Connection connection,
      User loggedInUser,
      boolean isSubFilter,
      StringBuilder whereClause,
      List<Object> params) {

    try {

      List<Object> userParams = new ArrayList<>();
      String userSubQuerySql =
          buildUserSubQuery(
              connection,
              loggedInUser,
              filters.getOwnerCondition(),
              filters.getOwners(),
              false,
              userParams);

      List<Object> otParams = new ArrayList<>();
      String ownerTeamsSql = buildOwnerTeamSubQuery(connection, filters, otParams);

      // Subquery SQL is referenced by placeholder and stored on the filter object; nested filters
      // use separate tokens and aliases so both can coexist in one statement.
      String ownerPlaceHolder = isSubFilter
	      		? "$OWNER_EXISTS_SUBQUERY_FILTER$"
			: "$OWNER_EXISTS_SUBQUERY$";

      String ownerTeamPlaceHolder = isSubFilter
	      		? "$OWNER_TEAM_SUBQUERY_FILTER$"
			: "$OWNER_TEAM_SUBQUERY$";

      String krPlaceHolder = isSubFilter ? "$KR_SUBQUERY_FILTER$" : "$KR_SUBQUERY$";

      String krAlies = isSubFilter ? "kr1" : "kr";

      if (StringUtils.isNotBlank(userSubQuerySql) || StringUtils.isNotBlank(ownerTeamsSql)) {

        // KEY RESULT OWNER IN FILTER
        JdbcQuery krOwnerSubQuery =
            new JdbcQuery(connection, ao, krAlies + "." + "objective_id".toUpperCase(), false);
        krOwnerSubQuery.alias(KeyResultEntity.class, krAlies);

        StringBuilder keyResultOwnerWhere = new StringBuilder();
        List<Object> krOwnerParams = new ArrayList<>();
        keyResultOwnerWhere.append(krAlies).append(".").append("objective_id".toUpperCase());
        keyResultOwnerWhere.append(" = ");
        // The key result row is correlated to the outer objective through the "o" alias, so this
        // subquery is valid only inside the outer objective query.
        keyResultOwnerWhere
            .append("o")
            .append(".")
            .append(krOwnerSubQuery.processId("ID"));
        keyResultOwnerWhere.append(" AND ");
        keyResultOwnerWhere
            .append(krAlies)
            .append(".")
            .append("is_deleted".toUpperCase())
            .append(" = ")
            .append("?");
        krOwnerParams.add(Boolean.FALSE);

        keyResultOwnerWhere.append(" AND ");

        StringBuilder orClause = new StringBuilder();

        // The parameter order must follow the placeholder order in each clause: user values before
        // team values, in both the key result subquery and the objective clause.
        if (StringUtils.isNotBlank(userSubQuerySql) && StringUtils.isNotBlank(ownerTeamsSql)) {
          keyResultOwnerWhere.append("(");
          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          krOwnerParams.addAll(userParams);

          keyResultOwnerWhere.append(" OR ");

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          krOwnerParams.addAll(otParams);

          keyResultOwnerWhere.append(")");

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          params.addAll(userParams);

          orClause.append(" OR ");

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          params.addAll(otParams);

        } else if (StringUtils.isNotBlank(userSubQuerySql)) {

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          krOwnerParams.addAll(userParams);

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerPlaceHolder)
              .append(")");
          params.addAll(userParams);
        } else {

          keyResultOwnerWhere
              .append(krAlies)
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          krOwnerParams.addAll(otParams);

          orClause
              .append("o")
              .append(".")
              .append("owner_id".toUpperCase())
              .append(" IN ")
              .append("(")
              .append(ownerTeamPlaceHolder)
              .append(")");
          params.addAll(otParams);
        }

        krOwnerSubQuery.where(keyResultOwnerWhere.toString(), krOwnerParams.toArray());
        String krOwnerSql = krOwnerSubQuery.getSql(KeyResultEntity.class);

        orClause.append(" OR ");
        orClause.append(" EXISTS ").append("(").append(krPlaceHolder).append(")");
        // The key result subquery's values are added last because its EXISTS comes last in the OR
        // clause.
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
   * Builds SQL selecting the ids of users who belong to any of the selected owner teams. Returns
   * null when no teams are selected or the SQL cannot be built.
   */
  private String buildOwnerTeamSubQuery(
      Connection connection, ObjectiveFilterVo filters, List<Object> otParams) {
    String ownerTeamsSql = null;

    if (CollectionUtils.isNotEmpty(filters.getOwnerTeams())) {

      try {
        JdbcQuery subQuery =
            new JdbcQuery(connection, ao, "ue." + "id".toUpperCase(), false);
        StringBuilder on = new StringBuilder();
        on.append("ue.")
            .append("id".toUpperCase())
            .append(" = ")
            .append("ute.")
            .append("user_id".toUpperCase());
        subQuery
            .alias(UserEntity.class, "ue")
            .join(UserTeamEntity.class, on.toString())
            .alias(UserTeamEntity.class, "ute");

        StringBuilder otClause = new StringBuilder();
        otClause
            .append("ute.")
            .append("team_id".toUpperCase())
            .append(" IN ( ")
            .append(
                String.join(
                    ", ",
                    Iterables.transform(filters.getOwnerTeams(), Functions.constant("?"))))
            .append(")");
        // otParams is shared with the caller, which binds these values again wherever the owner
        // team placeholder appears.
        otParams.addAll(filters.getOwnerTeams());
        subQuery.where(otClause.toString(), otParams.toArray());
        ownerTeamsSql = subQuery.getSql(UserEntity.class);

      } catch (SQLException e) {
        logger.error("Error in buildOwnerTeamSubQuery", e);
      }
    }
    return ownerTeamsSql;
  }

    /**
     * build query for user filter parameter
     */
    private String buildUserSubQuery(Connection connection, User loggedInUser, String condition, List<Long> users, boolean selectKey, List<Object> subParams) {
        String subQuerySql = "";
        String field = selectKey ? "key".toUpperCase() : "id".toUpperCase();
        try {
            final JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + field, false);
            subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
            StringBuilder qStr = new StringBuilder();
            if("directReports".equals(condition)) {
                qStr.append("ue.").append("manager_id".toUpperCase())
                        .append(" = ?");
                subParams.add(loggedInUser.getId());
            } else if("teamMates".equals(condition)) {
                StringBuilder on = new StringBuilder();
                on.append("ue.").append("id".toUpperCase())
                        .append(" = ").append("ute.").append("user_id".toUpperCase());
                subQuery.join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ute");

                List<Long> teams = CollectionUtils.isNotEmpty(loggedInUser.getTeams()) ? loggedInUser.getTeams().stream()
                        .map(Team::getId).collect(Collectors.toList())
                        : Arrays.asList(-1L);
                qStr.append("ute.").append("user_id".toUpperCase()).append(" != ? ")
                        .append(" AND ").append("ute.").append("team_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(teams, Functions.constant("?")))).append(")");
                subParams.add(loggedInUser.getId());
                subParams.addAll(teams);
            } else {
                // When users is non-empty this list is the caller's own, so the logged-in or
                // manager id added below also lands in the caller's list.
                List<Long> usersLocal = CollectionUtils.isNotEmpty(users) ? users : new ArrayList<>();
                if("loggedIn".equals(condition)) {
                    usersLocal.add(loggedInUser.getId());
                } else if ("manager".equals(condition)) {
                    // A user without a manager adds -1, so the query matches no one instead of
                    // dropping the condition and matching everyone listed.
                    usersLocal.add(Optional.ofNullable(loggedInUser.getManager())
                            .map(User::getId)
                            .orElse(-1L));
                }
                if(usersLocal.isEmpty()) {
                    return null;
                }
                qStr.append("ue.").append("id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(usersLocal, Functions.constant("?")))).append(")");
                subParams.addAll(usersLocal);
            }
            // The where text and subParams must hold the same number of "?" markers in the same
            // order; subParams may already hold values from the caller, and all of them are passed
            // here.
            subQuery.where(qStr.toString(), subParams.toArray());
            subQuerySql = subQuery.getSql(UserEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildUserSubQuery", e);
        }
        return subQuerySql;
    }

    private String buildTodoSubQuery(Connection connection, User loggedInUser, List<Object> subParams) {
        String subQuerySql = "";
        String field = "ENTITY_ID";
        try {
            final JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);
            subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
            StringBuilder qStr = new StringBuilder();
            qStr.append("tei.").append("TYPE").append(" = ?");
            subParams.add(SearchEntityEnum.OBJECTIVE.getType());
            qStr.append(" AND ").append("tei.").append("USER_ID").append(" = ?");
            subParams.add(loggedInUser.getId());
            subQuery.where(qStr.toString(), subParams.toArray());
            subQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildTodoSubQuery", e);
        }
        return subQuerySql;
    }

    /**
     * build query for team filter parameter.
     */
    private void buildTeamFilter(ObjectiveFilterVo filters, User loggedInUser,
            List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if ("loggedInUserTeams".equals(filters.getTeamCondition())) {
            List<Long> teams = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                teams = loggedInUser.getTeams().stream().map(Team::getId)
                        .collect(Collectors.toList());
            } else {
                // Same -1 guard as in the teams sub query: it keeps "IN ( )" from being empty when
                // the user belongs to no team.
                teams.add(-1L);
            }
            String teamCommaList = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
            whereClause.append("o.").append("team_id".toUpperCase())
                    .append(" IN ( ").append(teamCommaList).append(" ) ");
            params.addAll(teams);
        } else if (CollectionUtils.isNotEmpty(filters.getTeams())) {
            whereClause.append("o.").append("team_id".toUpperCase())
                    .append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filters.getTeams(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filters.getTeams());
            // The t alias is not set here, so the outer query must join the team table as "t"
            // whenever explicit teams are chosen.
            whereClause.append(" AND ");
            whereClause.append("t.").append("deleted".toUpperCase())
                    .append(" = ? ");
            params.add(Boolean.FALSE);
        }
        if (whereClause.length() > 0) {
            // Parenthesised so the caller can OR this predicate with others without operator
            // precedence mixing in its inner AND.
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Appends EXISTS / NOT EXISTS placeholders for the objective link (alignment) filter
     * and stores the generated sub queries on the filter.
     */
    private void buildObjAlignmentFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause,
            List<Object> params) {
        try {
            if (filters != null && CollectionUtils.isNotEmpty(filters.getObjAllignments())) {
                clause.append(" AND ");
                clause.append("(");
                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                        || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
                    clause.append("(");
                    clause.append(" EXISTS (");
                    final JdbcQuery isLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isLinkClause = new StringBuilder();
                    isLinkClause.append("(");
                    isLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isLinkClause.append(" AND ");
                    isLinkClause.append("(");
                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.CONTRIBUTES.getType(),
                            ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType(), isLinkClause, isLinkSubQuery);
                    isLinkClause.append("))");
                    isLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    // Only is_deleted is bound; the join conditions added by
                    // setAlignmentFilterJoinOn have no placeholders, so one value is enough.
                    isLinkSubQuery.where(isLinkClause.toString(), new Object[] { Boolean.FALSE });
                    String isLinkQuerySql = isLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_LINK_EXISTS_SUBQUERY_FILTER$" : "$IS_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");
                    filters.setIsLinkSubQuery(isLinkQuerySql);
                    // This FALSE is the is_deleted value of the sub query that will replace the
                    // marker above.
                    params.add(Boolean.FALSE);
                }
                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType())
                        || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType())) {
                    // Adds " OR " only when the EXISTS branch above was written, so the NOT EXISTS
                    // branch never starts with a stray OR.
                    appendAlignmentFilterOrClause(filters, clause);
                    clause.append("(NOT EXISTS (");
                    final JdbcQuery isNotLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isNotLinkClause = new StringBuilder();
                    isNotLinkClause.append("(");
                    isNotLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isNotLinkClause.append(" AND ");
                    isNotLinkClause.append("(");
                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType(),
                            ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType(), isNotLinkClause, isNotLinkSubQuery);
                    isNotLinkClause.append("))");
                    isNotLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isNotLinkSubQuery.where(isNotLinkClause.toString(), new Object[] { Boolean.FALSE });
                    String isNotLinkQuerySql = isNotLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$" : "$IS_NOT_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");
                    filters.setIsNotLinkSubQuery(isNotLinkQuerySql);
                    params.add(Boolean.FALSE);
                }
                clause.append(")");
            }
        } catch (Exception e) {
            logger.error("Exception in buildObjAlignmentFilter", e);
        }
    }

    /**
     * Adds the OR between the positive and negative alignment branches. It checks the same
     * condition that decides whether the EXISTS branch was written.
     */
    private void appendAlignmentFilterOrClause(ObjectiveFilterVo filters, StringBuilder clause) {
        if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
            clause.append(" OR ");
        }
    }

    /**
     * Joins the link sub query on the link side for the first type and on the source side for the second.
     */
    private void setAlignmentFilterJoinOn(ObjectiveFilterVo filters, Integer firstEnum, Integer secondEnum,
            StringBuilder isLinkClause, JdbcQuery isLinkSubQuery) {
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

    private void buildLabelFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause,
            List<Object> params) {
        try {
            // Sub filters always use anyOf and ignore the filter's own label condition.
            String condition = isSubFilter ? "anyOf" : filters.getLabelCondition();
            // A blank condition or "all" adds no label restriction.
            if (StringUtils.isBlank(condition) || "all".equals(condition)) {
                return;
            }
            if (("noneOf".equals(condition) || "anyOf".equals(condition)
                    || "allOf".equals(condition)) && CollectionUtils.isEmpty(filters.getLabels())) {
                return;
            }
            final JdbcQuery labelsSubQuery = new JdbcQuery(connection, ao, "olm.OBJECTIVE_ID", false);
            StringBuilder labelsClause = new StringBuilder();
            labelsClause.append("olm.").append("objective_id".toUpperCase()).append(" = o.")
                    .append(labelsSubQuery.processId("ID"));
            labelsSubQuery.from(ObjectiveLabelEntity.class).alias(ObjectiveLabelEntity.class, "olm");
            // Besides anyOf, this branch also serves "empty" and any other condition. Those get no
            // label_id restriction, so EXISTS only checks whether the objective has any label at
            // all, and "empty" turns it into NOT EXISTS.
            if (!"allOf".equals(condition) && !"noneOf".equals(condition)) {
                List<Object> labelsParams = new ArrayList<>();
                if ("anyOf".equals(condition)) {
                    labelsClause.append(" AND ");
                    labelsClause.append("olm.").append("label_id".toUpperCase()).append(" IN ( ")
                            .append(String.join(", ", Iterables.transform(filters.getLabels(), Functions.constant("?"))))
                            .append(")");
                    labelsParams.addAll(filters.getLabels());
                }
                labelsSubQuery.where(labelsClause.toString(), labelsParams.toArray());
                String labelsQuerySql = labelsSubQuery.getSql(ObjectiveLabelEntity.class);
                clause.append(" AND ");
                buildEmptyClause(condition, clause);
                clause.append(" EXISTS (").append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                // The label ids are added at the marker's position, matching the order the sub
                // query's placeholders will have once it is substituted.
                params.addAll(labelsParams);
                filters.setLabelSubQuery(labelsQuerySql);
            } else {
                // one EXISTS / NOT EXISTS sub query per label, joined with AND
                clause.append(" AND ");
                clause.append("(");
                labelsClause.append(" AND olm.").append("label_id".toUpperCase()).append(" = ?");
                StringBuilder allOfClause = new StringBuilder();
                labelAllOfClause(filters, labelsClause, params, allOfClause, labelsSubQuery, condition);
                clause.append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                filters.setLabelSubQuery(allOfClause.toString());
            }
        } catch (Exception e) {
            logger.error("Exception in buildLabelFilter", e);
        }

    }

    private Object getLabelSubQueryPlaceHolderName(boolean isSubFilter) {
        // Markers are spelled "LAVEL"; whatever substitutes them must use this same spelling.
        return isSubFilter ? "$LAVEL_EXISTS_SUBQUERY_FILTER$" : "$LAVEL_EXISTS_SUBQUERY$";
    }

    private void buildEmptyClause(String condition, StringBuilder clause) {
        if ("empty".equals(condition)) {
            clause.append("NOT ");
        }
    }

    /**
     * With labels 5 and 7 and allOf this gives " EXISTS (...) AND  EXISTS (...)", and noneOf
     * prefixes each EXISTS with NOT. One label id is added to params per sub query, in list order.
     */
    private void labelAllOfClause(ObjectiveFilterVo filters, StringBuilder labelsClause, List<Object> params,
            StringBuilder allOfClause, JdbcQuery labelsSubQuery, String condition) {
        try {
            int i = 1;
            for (Long label : filters.getLabels()) {
                // where is reset on each pass, so each EXISTS takes only its own label as its bind
                // value.
                labelsSubQuery.where(labelsClause.toString(), new Object[] { label });
                params.add(label);
                if ("noneOf".equals(condition)) {
                    allOfClause.append(" NOT ");
                }
                allOfClause.append(" EXISTS (").append(labelsSubQuery.getSql(ObjectiveLabelEntity.class)).append(")");
                // The counter only moves while an AND is added, so no AND follows the last label.
                if (i < filters.getLabels().size()) {
                    allOfClause.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in labelAllOfClause", e);
        }
    }

    /**
     * build created, modified, start, due and last punch-in date filters and store their key result sub queries.
     */
    private void buildDateFilters(User loggedInUser, StringBuilder whereClause,
            ObjectiveFilterVo filters, List<Object> params, Connection connection, boolean isSubFilter, boolean isProfileOkr) {
        DateConditionVo data = new DateConditionVo(filters.getCreatedDateCondition(), "created".toUpperCase(),
                filters.getCreatedDateFrom(), filters.getCreatedDateTo());
        StringBuilder clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        String placeHolder = isSubFilter ? "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";
        // The same map is reused for every date type; only PLACEHOLDER changes between calls.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("isSubFilter", isSubFilter);
        dataMap.put("PLACEHOLDER", placeHolder);
        dataMap.put("isProfileOkr", isProfileOkr);
        data.setCondition(filters.getCreatedDateCondition());
        String sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setCreatedDateSubQuery(sql);
        data = new DateConditionVo(filters.getUpdatedDateCondition(), "modified".toUpperCase(),
                filters.getUpdatedDateFrom(), filters.getUpdatedDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getUpdatedDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setModifiedDateSubQuery(sql);
        data = new DateConditionVo(filters.getStartDateCondition(), "start_date".toUpperCase(), filters.getStartDateFrom(),
                filters.getStartDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$START_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getStartDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setStartDateSubQuery(sql);
        data = new DateConditionVo(filters.getDueDateCondition(), "due_date".toUpperCase(), filters.getDueDateFrom(),
                filters.getDueDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$DUE_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getDueDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setDueDateSubQuery(sql);
        data = new DateConditionVo(filters.getLastPunchInCondition(), "punch_in_time".toUpperCase(), filters.getLastPunchInFrom(),
                filters.getLastPunchInTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getLastPunchInCondition());
        // key results store the punch-in time under a different column name
        data.setFieldName("punched_in_time".toUpperCase());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setPunchInDateSubQuery(sql);
    }

    /**
     * build KR subquery date filter and append to original query
     */
    private String buildKRDateFilterAndAppend(Connection connection, StringBuilder whereClause, List<Object> params,
                                            User loggedInUser, DateConditionVo data, StringBuilder clause,
                                            Map<String, Object> argMap) {
        String sql = null;
        // An empty clause means that date condition is unset, so nothing is appended and null is
        // returned.
        if(clause.length() > 0) {
            whereClause.append(" AND ").append("(").append(clause);
            // For profile OKRs the key result alternative is skipped, and only the objective's own
            // dates are checked.
            if(Boolean.FALSE.equals((Boolean)argMap.get("isProfileOkr"))) {
                List<Object> subParams = new ArrayList<>();
                sql = getKRDateFilterSubQuery(loggedInUser, data, subParams, connection, (Boolean)argMap.get("isSubFilter"));
                if(StringUtils.isNotBlank(sql)) {
                    // An objective matches if its own date matches or if any of its live key
                    // results matches the same date condition.
                    whereClause.append(" OR ").append(" EXISTS (")
                                .append((String)argMap.get("PLACEHOLDER")).append(")");
                    params.addAll(subParams);
                }
            }
            whereClause.append(")");
        }
        return sql;
    }

    /**
     * build key result query for date condition and return sql
     */
    private String getKRDateFilterSubQuery(User loggedInUser, DateConditionVo data, List<Object> subParams,
                                         Connection connection, boolean isSubFilter) {
        try {
            // A different alias for sub filters keeps this key result alias from clashing with the
            // outer query's alias when both appear in one statement.
            String krAlias = isSubFilter ? "dtOkr1" : "dtOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            // Builds the same date condition as for the objective, but against the key result
            // alias. Its params follow the is_deleted FALSE added by the prefix.
            subWhere.append(CommonServerUtil.buildDateClause(loggedInUser, data, subParams, krAlias));
            subQ.where(subWhere.toString(), subParams.toArray());
            return subQ.getSql(KeyResultEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildKRDateFilter", e);
            // Null makes the caller skip the EXISTS branch, so a failed build narrows the match to
            // the objective's own dates.
            return null;
        }
    }

    /**
     * KR subquery where prefix string builder
     */
    private StringBuilder getKrSubQueryWherePrefix(String krAlias, JdbcQuery subQ, List<Object> subParams) {
        StringBuilder subWhere = new StringBuilder();
        // Links each key result to the outer objective row and excludes deleted key results. The
        // FALSE bound here must be the first sub query param.
        subWhere.append(krAlias).append(".").append("objective_id".toUpperCase());
        subWhere.append(" = ")
                .append("o.").append(subQ.processId("id".toUpperCase()));
        subWhere.append(" AND ").append(krAlias).append(".").append("is_deleted".toUpperCase())
                .append(" = ? ");
        subParams.add(Boolean.FALSE);
        return subWhere;
    }

	private JdbcQuery getKrSubQuery(Connection connection, String krAlias) throws SQLException {
		JdbcQuery subQ = new JdbcQuery(connection, ao, new StringBuilder(krAlias)
				.append(".").append("objective_id".toUpperCase()).toString(), false);
		subQ.alias(KeyResultEntity.class, krAlias);
		return subQ;
	}

	/**
	 * Adds "AND ((objective progress clause) OR EXISTS (key-result progress subquery))", so an
	 * objective matches when it, or any of its key results, meets the progress condition. Nothing
	 * is added when the condition yields no clause.
	 */
	private void buildProgressFilter(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		CommonServerUtil.buildProgressClause(objClause, params,
				"o", "progress_percentage".toUpperCase(),
				filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(").append("(")
					.append(objClause).append(")");
			// Sub-filters get a separate alias and placeholder so a filter and a sub-filter can
			// both sit in one statement without their key-result aliases or placeholders clashing.
			String s = isSubFilter ? "prOkr1" : "prOkr";
			try {
				String krAlias = s;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				CommonServerUtil.buildProgressClause(subWhere, subParams,
						krAlias, "progress_percentage".toUpperCase(),
						filters.getProgressCondition(), filters.getMinProgress(), filters.getMaxProgress());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);
				// Only a placeholder token goes into the WHERE text here; getSql later swaps in
				// the rendered key-result subquery stored on the filters, so sql and countSql both
				// get it. Renaming a token means changing the replacer to match.
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$"
								: "$PROGRESS_SUBQUERY_PLACEHOLDER$")
						.append(")");
				// The subquery's parameters follow the objective-level ones in params, matching
				// the order of their '?' markers: objective clause first, then the EXISTS
				// subquery.
				params.addAll(subParams);
				filters.setKrProgressSubQuery(sql);
			} catch (SQLException e) {
				logger.error("Exception in buildProgressFilter", e);
			}
			// The closing bracket is added even when building the subquery failed, so the opening
			// brackets above are always balanced.
			whereClause.append(")");
		}
	}

	/**
	 * Same shape as buildProgressFilter, matching objectives whose own confidence score or any key
	 * result's score meets the condition.
	 */
	private void buildConfScoreFilter(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, boolean isSubFilter, Connection connection) {
		StringBuilder objClause = new StringBuilder();
		buildScoreClause(objClause, filters, params,
				"o", "conf_score".toUpperCase());
		if (objClause.length() > 0) {
			whereClause.append(" AND ").append("(").append("(")
					.append(objClause).append(")");
			String s = isSubFilter ? "csOkr1" : "csOkr";
			try {
				String krAlias = s;
				JdbcQuery subQ = getKrSubQuery(connection, krAlias);
				List<Object> subParams = new ArrayList<>();
				StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
				subWhere.append(" AND ");
				buildScoreClause(subWhere, filters, subParams,
						krAlias, "conf_score".toUpperCase());
				subQ.where(subWhere.toString(), subParams.toArray());
				String sql = subQ.getSql(KeyResultEntity.class);
				whereClause.append(" OR ").append(" EXISTS (")
						.append(isSubFilter ? "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$"
								: "$CONF_SCORE_SUBQUERY_PLACEHOLDER$")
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
	 * Appends at most one condition. A condition whose bound is null adds nothing, and "between"
	 * needs both bounds; it is inclusive at both ends while lessThan and moreThan are strict. Each
	 * '?' gets its value added to params in the same order.
	 */
	private void buildScoreClause(StringBuilder whereClause, ObjectiveFilterVo filters,
			List<Object> params, String alias, String fieldName) {
		if ("equalTo".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" = ? ");
			params.add(filters.getMinScore());
		} else if ("lessThan".equals(filters.getConfScoreCondition())
				&& filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" < ? ");
			params.add(filters.getMaxScore());
		} else if ("moreThan".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" > ? ");
			params.add(filters.getMinScore());
		} else if ("between".equals(filters.getConfScoreCondition())
				&& filters.getMinScore() != null && filters.getMaxScore() != null) {
			whereClause.append(alias).append(".").append(fieldName).append(" >= ? ");
			params.add(filters.getMinScore());
			whereClause.append(" AND ").append(alias).append(".").append(fieldName).append(" <= ? ");
			params.add(filters.getMaxScore());
		} else if ("notAvailable".equals(filters.getConfScoreCondition())) {
			whereClause.append(alias).append(".").append(fieldName).append(" IS NULL ");
		}
	}

	@Override
	public SearchResponseVo search(Long companyId, User loggedInUser, PageRequest pageable, ObjectiveViewVo view,
			ViewPermFilter vpf, ObjectiveConverterConfig objConverterConfig) {
		// The executor is created read-only before the permission check, so a user without view
		// rights gets an empty page with total 0 and no query runs.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
			List<Objective> results = new ArrayList<>();
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
			Page<Objective> page = new PageImpl<>(results, pageRequest, 0);
			return new SearchResponseVo(page, view.getColumns());
		}
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			List<Objective> resultList = new ArrayList<>();
			Sort sort = pageable.getSort();
			int total = 0;
			try {
				JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objectiveQuery.from(ObjectiveEntity.class)
						.alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
						.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
				objectiveQuery.join(UserEntity.class,
						"o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
				objectiveQuery.join(ObjectiveCycleEntity.class,
						"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(), "LEFT");
				objectiveQuery.join(TeamEntity.class,
						"o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
				Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objectiveQuery,
						argMap, vpf);
				StringBuilder whereClause = (StringBuilder) map.get("whereClause");
				List<Object> params = (List<Object>) map.get("params");
				// The status placeholder stays in the WHERE text so setSortQuery can put the
				// status ORDER BY there; the count query strips it because a count needs no
				// ordering.
				whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
				objectiveQuery.where(whereClause.toString(), params.toArray());
				objectiveQuery.limit(pageable.getPageSize())
						.offset(view.getStartFrom() != null ? view.getStartFrom().intValue() : (int)pageable.getOffset());
				// The count SQL is taken before any ORDER BY is set, so the count never carries
				// the sort clause.
				String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
				countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
				StringBuilder orderClause = new StringBuilder();
				String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
				String oracleTitleOrder = buildObjSearchOrderClause(objectiveQuery, sort, orderClause,
						databaseProductName, argMap);
				// When status sorting is on, the ORDER BY is not set on the query; setSortQuery
				// places the CASE ordering into the SQL instead.
				boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
				if (orderClause.length() > 0 && !isSortByStatus) {
					objectiveQuery.order(orderClause.toString());
				}
				String sql = objectiveQuery.getSql(ObjectiveEntity.class);
				sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder,
						isSortByStatus, sql);
				// Placeholders are replaced in both statements the same way, so the count and the
				// page see the same filters and permission subqueries.
				sql = getSql(view, vpf, sql);
				countSql = getSql(view, vpf, countSql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query: "+sql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl search sql query params: "+ Arrays.toString(params.toArray()));
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					objectiveQuery.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as 0 rows, and the row query and
						// enrichment are skipped when nothing matches.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						TimeLogger.logEntry("###### ObjectiveDaoImpl search getObjectives");
						getObjectives(connection, objectiveQuery, sql, resultList);
						TimeLogger.logExit("###### ObjectiveDaoImpl search getObjectives");
						TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData");
						setSearchData(connection, resultList, objConverterConfig,
								argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
								argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), false));
						TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData");
					}
				}

			} catch (Exception e) {
				logger.error("Exception in search", e);
			}
			List<Objective> results = new ArrayList<>(resultList);
			PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
			Page<Objective> page = new PageImpl<>(results, pageRequest, total);
			return new SearchResponseVo(page, view.getColumns());
		});
	}

	private void getObjectives(Connection connection, JdbcQuery objectiveQuery, String sql,
			List<Objective> resultList) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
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

	private void setSearchData(Connection connection, List<Objective> resultList,
			ObjectiveConverterConfig objConverterConfig, boolean unitsEnabled, boolean teamTypeAsLevelEnabled) {
		// Collectors.toMap throws on duplicate ids, so the row query must return each objective
		// once.
		Map<Long, Objective> objMap = resultList.stream()
				.collect(Collectors.toMap(Objective::getId, Function.identity()));
		if (objConverterConfig.getLabelConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setLabels");
			setLabels(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setLabels");
		}
		if (objConverterConfig.getSharedUsersConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setSharedUsers");
			setSharedUsers(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setSharedUsers");
		}
		if (objConverterConfig.getSharedTeamsConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setSharedTeams");
			setSharedTeams(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setSharedTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null &&
				objConverterConfig.getOwnerConverterConfig().getTeamConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setOwnerTeams");
			setOwnerTeams(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setOwnerTeams");
		}
		if (objConverterConfig.getOwnerConverterConfig() != null &&
				objConverterConfig.getOwnerConverterConfig().getDesignationConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setOwnerDesignation");
			setOwnerDesignation(connection, objMap);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setOwnerDesignation");
		}
		// Team types are loaded per team label id, grouping objectives so each label is fetched
		// once for all its objectives.
		if (teamTypeAsLevelEnabled && objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setTeamTypes");
			setTeamTypes(connection, teamTypeObjectives);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setTeamTypes");
		}
		if (unitsEnabled && objConverterConfig.getUnitConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveDaoImpl search setSearchData setUnits");
			setUnits(connection, resultList);
			TimeLogger.logExit("###### ObjectiveDaoImpl search setSearchData setUnits");
		}
	}

	/**
	 * Objectives with no team or no team label are left out of the map.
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

	private String buildObjSearchOrderClause(JdbcQuery objectiveQuery, Sort sort,
			StringBuilder orderClause, String databaseProductName,
			Map<String, Boolean> argMap) {
		String oracleTitleOrder = "";
		// With no sort given, status then due_date descending is the default; since status breaks
		// the loop, in practice only the status order applies.
		if (sort.isUnsorted()) {
			sort = Sort.by(Sort.Direction.DESC, "status", "due_date");
		}
		for (Sort.Order order : sort) {
			String by = order.getProperty();
			Sort.Direction dir = order.getDirection();
			if ("owner".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("u.DISPLAY_NAME ").append(dir.name());
				continue;
			} else if ("lastPunchIn".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("o." + "punch_in_time".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("objectiveCycle".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("oc." + "title".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("team".equals(by)) {
				checkAndAppendComma(orderClause);
				orderClause.append("t." + "name".toUpperCase() + " ").append(dir.name());
				continue;
			} else if ("status".equals(by)) {
				// Status sort replaces any earlier order and ranks the statuses explicitly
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
				// Setting this flag in the shared argMap tells search to leave ORDER BY off the
				// query and let setSortQuery insert the CASE clause.
				argMap.put("isSortByStatus", true);
                // Properties after status are ignored, because the CASE ranking is the whole
                // order.
                break;
			}
			// On Oracle, title sorting uses a cast of the first 100 characters instead of the
			// plain column, and it is returned separately rather than added to orderClause.
			if (databaseProductName.equalsIgnoreCase("oracle") && "title".equals(by)) {
				oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE")
						+ ",1,100) as varchar2(100)) " + dir.name();
				continue;
			}
			checkDefaultOrderCloumns(by, dir, orderClause);
		}
		return oracleTitleOrder;
	}

	/**
	 * Properties that map to no ObjectiveEntity column are skipped silently, so unknown sort keys
	 * never reach the SQL.
	 */
	private void checkDefaultOrderCloumns(String by, Sort.Direction dir, StringBuilder orderClause) {
		String colName = AOUtils.getFieldName(by, ObjectiveEntity.class);
		if(StringUtils.isNotBlank(colName)) {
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
	 * Permission subqueries are always replaced; filter and sub-filter placeholders only when the
	 * view has those filters.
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

    private Map<String, Object> buildSearchWhereClause(final User loggedInUser, ObjectiveViewVo view,
                                                       Connection connection, JdbcQuery objectiveQuery,
                                                       Map<String, Boolean> argMap, ViewPermFilter vpf) throws SQLException {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();

        // Both the objective and its cycle must be undeleted. Because the cycle is LEFT joined, an
        // objective with no cycle has a NULL flag, fails "= ?" and is excluded.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        whereClause.append(" AND ");

        whereClause.append("oc.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        
        ObjectiveFilterVo filters = view.getFilters();
        // The flags in argMap steer generateQuery. The first pass builds the main view filter with
        // its real system-view flag.
        argMap.put("isSubFilter", false);
        argMap.put("isSystemView", Boolean.TRUE.equals(view.getSystem()));
        generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);

        // The second pass appends the sub-filter conditions to the same clause and parameter list.
        // It is never treated as a system view.
        if (view.getSubFilters() != null) {
            argMap.put("isSubFilter", true);
            argMap.put("isSystemView", false);
            generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);
        }

        // The permission clause holds named markers instead of subqueries. They are replaced in
        // the final SQL string, outside the bound-parameter list.
        buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
                "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

        if (filters.getIds() != null) {
            // One ? per id keeps the placeholder count equal to the ids added to params. For
            // example, three ids give "?, ?, ?".
            String idCommaList = String.join(", ", Iterables.transform(filters.getIds(), Functions.constant("?")));
            whereClause.append(" AND ")
                    .append("o.").append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(filters.getIds());
        }
        // The clause is returned as a StringBuilder so the caller can keep appending to it, as
        // with the status marker.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("whereClause", whereClause);
        map.put("params", params);
        return map;
    }

    public TodoSearchResults getObjectiveTodos(final Long companyId, final User loggedInUser,
            final PageRequest pageable, final ObjectiveViewVo view, final ViewPermFilter vpf, int offset,
            final TodoSearchResults results) {

        // The executor is created read-only, since this path only selects.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // Users without view permission get the incoming results back untouched, before any
        // settings are loaded or SQL is run.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser)))
            return results;

        Map<String, Boolean> argMap = getSomeSettings(companyId);
        argMap.put("isTodoPage", true);
        final int limit = 10 - results.getTodos().size();

        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
            int total = 0;
            List<TodoItem<Objective>> resultList = new ArrayList<>();

            Sort sort = pageable.getSort();
            try {
                JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objQuery
                        .from(ObjectiveEntity.class)
                        .alias(ObjectiveEntity.class, "o")
                        .alias(UserEntity.class, "u")
                        .alias(ObjectiveCycleEntity.class, "oc")
                        .alias(TeamEntity.class, "t");

                // LEFT joins keep objectives that have no owner, cycle or team. Those rows get
                // NULLs in the joined columns.
                objQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = " + "u." + "id".toUpperCase(), "LEFT");
                objQuery.join(ObjectiveCycleEntity.class, "o." + "objective_cycle_id".toUpperCase() + " = " + "oc." + "id".toUpperCase(), "LEFT");
                objQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase(), "LEFT");

                Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objQuery, argMap, vpf);
                StringBuilder whereClause = (StringBuilder) map.get("whereClause");
                List<Object> params = (List<Object>) map.get("params");
                // The marker sits at the end of the WHERE text so that a status sort can later be
                // spliced into it. setSortQuery swaps it for the order clause, or removes it when
                // status sorting is off.
                whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
                objQuery.where(whereClause.toString(), params.toArray());
                objQuery.limit(pageable.getPageSize()).offset(offset);

                // The count SQL is taken before any ORDER BY is attached, so totals never carry an
                // ordering. The status marker is stripped from it at once because the count never
                // sorts.
                String countSql = objQuery.getSql(ObjectiveEntity.class, true);
                countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
                StringBuilder orderClause = new StringBuilder();
                // The product name is lowercased here. The check in setSortQuery also ignores
                // case.
                String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

                // The Oracle title order is returned separately. It is only used when no other
                // order clause was produced.
                String oracleTitleOrder = buildObjSearchOrderClause(objQuery, sort, orderClause, databaseProductName, argMap);
                boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
                // A status sort is not added as an ORDER BY here. It goes in through the marker
                // instead.
                if (orderClause.length() > 0 && !isSortByStatus) {
                    objQuery.order(orderClause.toString());
                }

                String sql = objQuery.getSql(ObjectiveEntity.class);
                sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
                // View and permission markers are resolved in both the row SQL and the count SQL,
                // so both filter the same way.
                sql = getSql(view, vpf, sql);
                countSql = getSql(view, vpf, countSql);

                // The count and row queries share objQuery's parameter list. Both SQL strings must
                // keep the same ? placeholders in the same order.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    objQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery();) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // The row query runs only when the count found matches, which saves a second
                    // round trip for empty searches.
                    if (total > 0) {
                        List<Objective> objectives = new ArrayList<Objective>();
                        getObjectives(connection, objQuery, sql, objectives);
                        objectives.forEach(objective -> resultList.add(new TodoItem<Objective>(SearchEntityEnum.OBJECTIVE.getType(), objective)));
                    }
                }
            } catch (SQLException e) {
                // On an SQL error the total stays 0 and any rows not yet read are dropped. The
                // caller still gets the results object back, updated as shown below.
                logger.error("Exception in getObjectiveTodos", e);
            }

            boolean showMore = limit > resultList.size() ? false : total > limit;
            results.setShowMore(showMore);
            // The next call resumes after the rows just fetched. For example, offset 20 plus 6
            // rows gives start index 26.
            results.setStartIndex(offset + resultList.size());
            results.getTodos().addAll(resultList);

            return results;
        });
    }

    /**
     * This must run on SQL that still holds the status marker. Every path removes the marker, so
     * it never reaches the database.
     */
    private String setSortQuery(StringBuilder orderClause, String databaseProductName, String oracleTitleOrder,
            boolean isSortByStatus, String sql) {
        // On Oracle, with no other ordering, the title order is appended to the end of the SQL.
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
     * Groups objectives by unit id so that one query fetches every needed unit name. Each
     * objective's unit is then replaced with a UnitVo holding only the id and name.
     */
    private void setUnits(Connection connection, List<Objective> resultList) {
        Map<Long, List<Objective>> unitMap = new HashMap<>();
        resultList.stream().filter(o -> o.getUnit() != null).collect(Collectors.toList())
                .forEach(o -> {
                    if (!unitMap.containsKey(o.getUnit().getId())) {
                        unitMap.put(o.getUnit().getId(), new ArrayList<Objective>());
                    }
                    unitMap.get(o.getUnit().getId()).add(o);
                });

        // With no units there is nothing to look up, and an empty IN list is avoided.
        if (unitMap.isEmpty())
            return;

        try {
            StringBuilder where = new StringBuilder("ID IN (");
            where.append(String.join(", ", Iterables.transform(unitMap.keySet(), Functions.constant("?"))));
            where.append(")");
            JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME", false);

            q.from(UnitEntity.class);
            q.where(where.toString(), unitMap.keySet().toArray());
            String unitSql = q.getSql(UnitEntity.class);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query: " + unitSql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query params: " + Arrays.toString(unitMap.keySet().toArray()));
            try (PreparedStatement stmtOt = connection.prepareStatement(unitSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                q.setParameters(stmtOt);
                try (ResultSet rsOt = stmtOt.executeQuery();) {
                    while(rsOt.next()) {
                        long id = rsOt.getLong(1);
                        String name = rsOt.getString(2);
                        // Unit ids missing from the table leave those objectives' units as they
                        // were. So does an SQL error, which is only logged.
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

    /**
     * Permission subqueries are spliced in as raw SQL text. Any ? they contain is not covered by
     * objQuery's parameters.
     */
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

    /**
     * Main-filter markers are swapped for the subquery text each filter built.
     */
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

        if(filters.getCustomFieldSubQueries() != null) {
            for(Long customeFieldId : filters.getCustomFieldSubQueries().keySet()) {
                // Custom field markers carry the field id on both sides. For example, id 42 gives
                // "$42_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_42$", so each field's subquery lands in
                // its own slot.
                sql = CommonUtils.replaceIfExists(sql, "$" + customeFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customeFieldId + "$", filters.getCustomFieldSubQueries().get(customeFieldId));
            }
        }
        return sql;
    }

    /**
     * Sub-filter markers use _FILTER or _SUB_ suffixes. This keeps them apart from the main-filter
     * markers, so both sets can sit in one SQL string and be filled from different filter objects.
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
	 * Appends " AND (r1 OR r2 ...)" to whereClause, where each r is one way the logged-in user may
	 * see an objective, and then an optional NOT IN on types. Each "?" is added to params at the
	 * same moment its text is appended, so params stays in placeholder order; reordering the
	 * blocks means moving both together. A null filter adds nothing and leaves params untouched.
	 */
	private void buildPermissionWhereClause(Connection connection, final User loggedInUser, ViewPermFilter vpFilter,
			StringBuilder whereClause, List<Object> params, boolean unitsEnabled, String alias, String userPlaceHolder,
			String teamPlaceHolder) throws SQLException {
		if (vpFilter == null) {
			return;
		}
		List<String> restrictions = new ArrayList<String>();

		if (CollectionUtils.isNotEmpty(vpFilter.getAnyTypes())) {

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getAnyTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getAnyTypes());
			restrictions.add(conditions.toString());

		}

		if (CollectionUtils.isNotEmpty(vpFilter.getOwnerTypes())) {
			StringBuilder conditions = new StringBuilder();
			conditions.append("(");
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

		// The share clause is added here, so its params sit after the owner and creator params and
		// before the team-member ones, matching where its text falls in the OR list.
		buildPermissionShareClause(connection, loggedInUser, vpFilter, params, unitsEnabled, restrictions, alias,
				userPlaceHolder, teamPlaceHolder);

		if (vpFilter.isHasTeamMember()) {

			// The subquery text is inlined and its own "?" is bound again through params, because
			// only params is applied to the outer statement.
			JdbcQuery subQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			subQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "perut");
			subQ.where("perut." + "user_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
			String subSql = subQ.getSql(UserTeamEntity.class);
			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());

		}

		if (vpFilter.isHasTeamLead()) {

			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(TeamEntity.class).alias(TeamEntity.class, "pert");
			subQ.where("pert." + "lead_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
			String subSql = subQ.getSql(TeamEntity.class);
			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(subSql).append(")");
			params.add(loggedInUser.getId());

			restrictions.add(conditions.toString());

		}

		if (CollectionUtils.isNotEmpty(vpFilter.getIndirectTeams())) {

			StringBuilder conditions = new StringBuilder();
			conditions.append(alias).append(".").append("team_id".toUpperCase()).append(" IN ( ")
					.append(String.join(", ", Iterables.transform(vpFilter.getIndirectTeams(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getIndirectTeams());

			restrictions.add(conditions.toString());

		}

		if (vpFilter.isHasManager()) {

			JdbcQuery subQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
			subQ.from(UserEntity.class).alias(UserEntity.class, "peru");
			subQ.where("peru." + "manager_id".toUpperCase() + " = ?", new Object[]{loggedInUser.getId()});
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

		// With no restriction collected, no OR group is added, so only the NOT IN below (if any)
		// limits visibility.
		if (!restrictions.isEmpty()) {
			whereClause.append(" AND ").append("(");
			whereClause.append(String.join(" OR ", restrictions));
			whereClause.append(")");
		}

		// Appended after the OR group, so excluded types are hidden even when a restriction above
		// would match them.
		if (CollectionUtils.isNotEmpty(vpFilter.getNotVisibleTypes())) {
			whereClause.append(" AND ").append(alias).append(".").append("objective_type".toUpperCase())
					.append(" NOT IN (").append(String
							.join(", ", Iterables.transform(vpFilter.getNotVisibleTypes(), Functions.constant("?"))))
					.append(")");
			params.addAll(vpFilter.getNotVisibleTypes());
		}

	}

	/**
	 * Adds one restriction: (SHARED_WITH = 1, or the unit share, or an explicit user share, or a
	 * team share) AND type IN sharedTypes. Nothing is added when sharedTypes is empty.
	 */
	private void buildPermissionShareClause(Connection connection, final User loggedInUser, ViewPermFilter vpf,
			List<Object> params, boolean unitsEnabled, List<String> restrictions, String alias,
			String userPlaceHolder, String teamPlaceHolder) throws SQLException {
		if (CollectionUtils.isEmpty(vpf.getSharedTypes())) {
			return;
		}

		StringBuilder conditions = new StringBuilder();
		conditions.append("((");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(1);

		if (unitsEnabled) {
			sharedWithUnitCondition(conditions, loggedInUser, params, alias);
		}

		// The user and team subqueries are not inlined. The clause holds userPlaceHolder and
		// teamPlaceHolder, and the subquery SQL is stored on the filter. The caller must swap each
		// placeholder for its stored SQL before running the statement, because the user id and
		// team id params are already in params at the placeholder's position.
		JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "ous." + "objective_id".toUpperCase(), false);
		StringBuilder userWhere = new StringBuilder();
		userWhere.append("ous.").append("objective_id".toUpperCase()).append(" = ");
		userWhere.append(alias).append(".").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");
		userWhere.append("ous.").append("user_id".toUpperCase()).append(" = ?");
		// Binds the "?" in the user subquery; it stays here so the order matches where
		// userPlaceHolder sits in the clause.
		params.add(loggedInUser.getId());

		userSubQuery.from(ObjectiveUserSharingEntity.class)
				.alias(ObjectiveUserSharingEntity.class, "ous")
				.where(userWhere.toString(), new Object[]{loggedInUser.getId()});

		vpf.setPermUserSubQuery(userSubQuery.getSql(ObjectiveUserSharingEntity.class));
		conditions.append(" OR ");
		conditions.append(" EXISTS (").append(userPlaceHolder).append(")");

		// Only active teams count. If the user has no active team, no team placeholder is written
		// and no team SQL is stored on the filter.
		if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
			List<Long> teamIds = loggedInUser.getTeams().stream().filter(t -> Boolean.TRUE.equals(t.getIsActive())).map(Team::getId)
					.collect(Collectors.toList());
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

				vpf.setPermTeamSubQuery(teamSubQuery.getSql(ObjectiveTeamSharingEntity.class));
				conditions.append(" OR ");
				conditions.append(" EXISTS (").append(teamPlaceHolder).append(")");
			}
		}
		// Closes the inner OR group, so the type list limits every share route, including
		// SHARED_WITH = 1.
		conditions.append(")").append(" AND ");
		conditions.append(alias).append(".").append("objective_type".toUpperCase()).append(" IN ( ")
				.append(String.join(", ", Iterables.transform(vpf.getSharedTypes(), Functions.constant("?"))))
				.append(")");
		params.addAll(vpf.getSharedTypes());
		conditions.append(")");
		restrictions.add(conditions.toString());
	}

	/**
	 * Appends " OR (SHARED_WITH = 4 AND (unit test))". The unit test is UNIT_ID IN (the units of
	 * active teams), UNIT_ID IS NULL, or both joined by OR.
	 */
	private void sharedWithUnitCondition(StringBuilder conditions, final User loggedInUser, List<Object> params,
			String alias) {
		conditions.append(" OR (");
		conditions.append(alias).append(".").append("shared_with".toUpperCase()).append(" = ")
				.append("?");
		params.add(4);

		conditions.append(" AND (");

		// Units of the logged in user's active teams that have a unit
		List<Long> units = Optional.ofNullable(loggedInUser.getTeams()).orElse(Collections.emptySet()).stream()
				.filter(t -> (t.getUnit() != null) && t.getUnit().getId() != null && Boolean.TRUE.equals(t.getIsActive())).map(Team::getUnit)
				.map(Unit::getId).collect(Collectors.toList());

		// True when no active team of the logged in user has a unit
		boolean untitledUnit = CollectionUtils.isEmpty(units);

		// For example, with active team A in unit 7 and active team B with no unit, this gives
		// "UNIT_ID IN ( ? ) OR UNIT_ID IS NULL " with param 7. With only team A, it gives just the
		// IN part. With no active team in a unit, it gives just IS NULL.
		if (!untitledUnit) {
			if (!units.isEmpty()) {
				conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IN ( ");
				conditions.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
				params.addAll(units);
			}
			// any team that is inactive or has no unit
			untitledUnit = loggedInUser.getTeams().stream()
					.anyMatch(t -> !Boolean.TRUE.equals(t.getIsActive()) || t.getUnit() == null);
			if (untitledUnit) {
				conditions.append(" OR ");
			}
		}
		if (untitledUnit) {
			// Objectives shared with units are also visible when they have no unit
			conditions.append(alias).append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
		}
		conditions.append("))");
	}

	/**
	 * The map is keyed by label id, not objective id. Each matching objective with a non-null team
	 * gets its own LabelVo of type TEAM_LABEL on that team.
	 */
	private void setTeamTypes(Connection connection, Map<Long, List<Objective>> teamTypeObjectives) {
		if (teamTypeObjectives.isEmpty()) {
			return;
		}
		try {
			StringBuilder where = new StringBuilder("ID IN (");
			where.append(String.join(", ", Iterables.transform(teamTypeObjectives.keySet(), Functions.constant("?"))));
			where.append(")");

			JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME, LEVEL_INITIALS", false);
			q.from(LabelEntity.class);
			q.where(where.toString(), teamTypeObjectives.keySet().toArray());
			String labelSql = q.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query: " + labelSql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setTeamTypes sql query params: "
					+ Arrays.toString(teamTypeObjectives.keySet().toArray()));
			try (PreparedStatement stmtOt = connection.prepareStatement(labelSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				q.setParameters(stmtOt);
				try (ResultSet rsOt = stmtOt.executeQuery()) {
					while (rsOt.next()) {
						// The id is read as an int and widened, so it autoboxes to Long and
						// matches the map keys.
						long id = rsOt.getInt(1);
						String name = rsOt.getString(2);
						String levelInitials = rsOt.getString(3);
						if (teamTypeObjectives.containsKey(id)) {
							for (Objective obj : teamTypeObjectives.get(id)) {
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
			logger.error("Error while setting team labels", e);
		}

	}

	/**
	 * Adds each label to its objective using one query over all ids, with one row per
	 * objective–label pair. The values are cast to ObjectiveVo, so every entry must be one.
	 */
	private void setLabels(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		// fetch list of objective ids
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

		// label fields
		List<String> lblFields = new ArrayList<String>();
		lblFields.add("l." + "id".toUpperCase());
		lblFields.add("l." + "name".toUpperCase());
		lblFields.add("ol." + "objective_id".toUpperCase());
		String labelFieldsStr = StringUtils.join(lblFields, ",");

		List<Object> params = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery labelQuery = new JdbcQuery(connection, ao, labelFieldsStr, false);
			labelQuery.alias(LabelEntity.class, "l").alias(ObjectiveLabelEntity.class, "ol")
					.join(ObjectiveLabelEntity.class,
							"ol." + "label_id".toUpperCase() + " = l."
									+ "id".toUpperCase());
			String idCommaList = String.join(", ",
					Iterables.transform(objIds, com.google.common.base.Functions.constant("?")));
			whereClause.append("ol." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			labelQuery.where(whereClause.toString(), params.toArray());
			String labelQuerySql = labelQuery.getSql(LabelEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setLabels sql query: " + labelQuerySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setLabels sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtLabels = connection.prepareStatement(labelQuerySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				labelQuery.setParameters(stmtLabels);
				try (ResultSet rsLabels = stmtLabels.executeQuery()) {
					while (rsLabels.next()) {
						long labelId = rsLabels.getLong(1);
						String labelName = rsLabels.getString(2);
						long objId = rsLabels.getLong(3);
						// A row whose objective id is not in the map is skipped.
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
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
	 * Adds the users each objective is explicitly shared with, using one query that joins the
	 * user-sharing rows to users. The values must be ObjectiveVo.
	 */
	private void setSharedUsers(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		// fetch list of objective ids
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());

		// user fields
		List<String> uFields = new ArrayList<String>();
		uFields.add("u." + "id".toUpperCase());
		uFields.add("u." + "key".toUpperCase());
		uFields.add("u." + "display_name".toUpperCase());
		uFields.add("u." + "status".toUpperCase());
		uFields.add("ou." + "objective_id".toUpperCase());
		String uFieldsStr = StringUtils.join(uFields, ",");

		List<Object> params = new ArrayList<Object>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery query = new JdbcQuery(connection, ao, uFieldsStr, false);
			query.alias(UserEntity.class, "u").alias(ObjectiveUserSharingEntity.class, "ou")
					.join(ObjectiveUserSharingEntity.class,
							"ou." + "user_id".toUpperCase() + " = u."
									+ "id".toUpperCase());
			String idCommaList = String.join(", ",
					Iterables.transform(objIds, com.google.common.base.Functions.constant("?")));
			whereClause.append("ou." + "objective_id".toUpperCase() + " IN ( " + idCommaList
					+ " ) ");
			params.addAll(objIds);

			query.where(whereClause.toString(), params.toArray());
			String querySql = query.getSql(UserEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedUsers sql query: " + querySql);
			TimeLogger.debugLog(
					"###### ObjectiveDaoImpl setSharedUsers sql query params: " + Arrays.toString(params.toArray()));

			try (PreparedStatement stmtUsers = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtUsers);
				try (ResultSet rsUsers = stmtUsers.executeQuery()) {
					while (rsUsers.next()) {
						long userId = rsUsers.getLong(1);
						String userKey = rsUsers.getString(2);
						String dispName = rsUsers.getString(3);
						// getInt returns 0 for a SQL NULL, so a null status comes through as 0.
						Integer sharedUserStatus = rsUsers.getInt(4);
						long objId = rsUsers.getLong(5);
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							// The user key is passed in two constructor positions, and the other
							// fields this query does not read are left null.
							UserVo userVo = new UserVo(Long.valueOf(userId), null, userKey, userKey, null, dispName);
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

	/**
	 * Loads the teams each objective is shared with and adds them to the matching objective in
	 * objMap, keyed by objective id. Any failure is logged and swallowed, so objectives may be
	 * left with no shared teams.
	 */
	private void setSharedTeams(Connection connection, Map<Long, Objective> objMap) {
		// An empty map would produce "IN (  )", which is invalid SQL, so return before building
		// the query.
		if (objMap.isEmpty()) {
			return;
		}
		List<Long> objIds = objMap.entrySet().stream().map(Map.Entry::getKey)
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();
		tFields.add("t." + "id".toUpperCase());
		tFields.add("t." + "name".toUpperCase());
		tFields.add("t." + "is_active".toUpperCase());

		tFields.add("ot." + "objective_id".toUpperCase());

		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery sharedTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
			sharedTeamsQuery
			.from(TeamEntity.class).alias(TeamEntity.class, "t")
			.alias(ObjectiveTeamSharingEntity.class, "ot")
			.alias(LabelEntity.class, "l");
			// LEFT join to the sharing table, but the WHERE filter on ot.OBJECTIVE_ID drops teams
			// with no sharing row, so only shared teams come back.
			sharedTeamsQuery
			.join(ObjectiveTeamSharingEntity.class,
					"ot." + "team_id".toUpperCase() + " = t."
							+ "id".toUpperCase(),
							"LEFT");
			// LEFT join so a team without a label still yields a row; getLong then reads its
			// missing label id as 0 and its name as null.
			sharedTeamsQuery
			.join(LabelEntity.class,
					"l." + "id".toUpperCase() + " = t."
							+ "label_id".toUpperCase(),
							"LEFT");
			// One "?" placeholder per objective id, e.g. ids [7, 9] give "?, ?"; the ids are bound
			// through params, never concatenated into the SQL.
			String idCommaList = String.join(", ", Iterables.transform(objIds, Functions.constant("?")));
			whereClause.append("ot." + "objective_id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(objIds);

			sharedTeamsQuery.where(whereClause.toString(), params.toArray());

			String querySql = sharedTeamsQuery.getSql(TeamEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setSharedTeams sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				sharedTeamsQuery.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					// Column indexes follow the order of tFields above; reordering the field list
					// requires changing these reads.
					while (rsTeams.next()) {
						long teamId = rsTeams.getLong(1);
						String teamName = rsTeams.getString(2);
						Boolean isActive = rsTeams.getBoolean(3);
						long objId = rsTeams.getLong(4);
						long labelId = rsTeams.getLong(5);
						String labelName = rsTeams.getString(6);
						// Rows whose objective id is not in objMap are ignored.
						ObjectiveVo obj = (ObjectiveVo) objMap.get(objId);
						if (obj != null) {
							TeamVo teamVo = new TeamVo(Long.valueOf(teamId), teamName);
							teamVo.setIsActive(isActive);
							LabelVo labelVo = new LabelVo(labelId, labelName);
							teamVo.setLabel(labelVo);
							obj.addSharedTeam(teamVo);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setSharedTeams", e);
		}
	}

	/**
	 * Collects the teams of every objective owner and sets them on the owner object. Failures are
	 * logged and swallowed, leaving owners' teams unchanged.
	 */
	private void setOwnerTeams(Connection connection, Map<Long, Objective> objMap) {
		// Return early because an empty map would otherwise build an empty IN list.
		if (objMap.isEmpty()) {
			return;
		}

		Map<Long, List<TeamVo>> userTeamsMap = new HashMap<>();
		// Objectives without an owner are skipped. The list may hold the same user id more than
		// once, which only repeats a placeholder.
		List<Long> userIds = objMap.entrySet().stream()
				.filter(o -> o.getValue().getOwner() != null)
				.map(o -> o.getValue().getOwner().getId())
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();
		tFields.add("t." + "id".toUpperCase());
		tFields.add("t." + "name".toUpperCase());
		tFields.add("t." + "is_active".toUpperCase());

		tFields.add("ut." + "user_id".toUpperCase());

		tFields.add("l." + "id".toUpperCase());
		tFields.add("l." + "name".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery ownerTeamsQuery = new JdbcQuery(connection, ao, tFieldsStr, false);
			ownerTeamsQuery
			.from(TeamEntity.class).alias(TeamEntity.class, "t")
			.alias(UserTeamEntity.class, "ut").alias(LabelEntity.class, "l");
			ownerTeamsQuery
			.join(UserTeamEntity.class,
					"ut." + "team_id".toUpperCase() + " = t."
							+ "id".toUpperCase(),
							"LEFT");
			ownerTeamsQuery
			.join(LabelEntity.class,
					"l." + "id".toUpperCase() + " = t."
							+ "label_id".toUpperCase(),
							"LEFT");
			// If every objective lacks an owner, userIds is empty and the "IN ( )" clause is
			// invalid; the resulting exception is caught below.
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("ut." + "user_id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(userIds);

			ownerTeamsQuery.where(whereClause.toString(), params.toArray());

			String querySql = ownerTeamsQuery.getSql(TeamEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerTeams sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtTeams = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ownerTeamsQuery.setParameters(stmtTeams);
				try (ResultSet rsTeams = stmtTeams.executeQuery()) {
					while (rsTeams.next()) {
						long teamId = rsTeams.getLong(1);
						String teamName = rsTeams.getString(2);
						Boolean isActive = rsTeams.getBoolean(3);
						long userId = rsTeams.getLong(4);
						long labelId = rsTeams.getLong(5);
						String labelName = rsTeams.getString(6);
						// Groups rows by user id, creating the list on the first row seen for a
						// user.
						List<TeamVo> teams = userTeamsMap.get(userId);
						if (teams == null) {
							userTeamsMap.put(userId, new ArrayList<TeamVo>());
						}
						TeamVo teamVo = new TeamVo(Long.valueOf(teamId), teamName);
						teamVo.setIsActive(isActive);
						LabelVo labelVo = new LabelVo(labelId, labelName);
						teamVo.setLabel(labelVo);
						userTeamsMap.get(userId).add(teamVo);
					}
				}
			}
			for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
				if (objKeyVal.getValue().getOwner() != null) {
					Long userId = objKeyVal.getValue().getOwner().getId();
					// Owners with no team rows keep their existing teams rather than getting an
					// empty set.
					if (userTeamsMap.get(userId) != null) {
						// A HashSet collapses duplicate TeamVo entries only as far as TeamVo
						// equality allows.
						objKeyVal.getValue().getOwner().setTeams(new HashSet<>(userTeamsMap.get(userId)));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setOwnerTeams", e);
		}
	}

	/**
	 * Sets each owner's designation from an inner join of designation and user, so users without a
	 * designation produce no row and keep their current one. Errors are logged and swallowed.
	 */
	private void setOwnerDesignation(Connection connection, Map<Long, Objective> objMap) {
		if (objMap.isEmpty()) {
			return;
		}

		Map<Long, DesignationVo> userTeamsMap = new HashMap<>();
		List<Long> userIds = objMap.entrySet().stream()
				.filter(o -> o.getValue().getOwner() != null)
				.map(o -> o.getValue().getOwner().getId())
				.collect(Collectors.toList());

		List<String> tFields = new ArrayList<>();

		tFields.add("d." + "id".toUpperCase());
		tFields.add("d." + "name".toUpperCase());

		tFields.add("u." + "id".toUpperCase());

		String tFieldsStr = StringUtils.join(tFields, ",");
		List<Object> params = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder();

		try {
			JdbcQuery query = new JdbcQuery(connection, ao, tFieldsStr, false);
			query.alias(DesignationEntity.class, "d").alias(UserEntity.class, "u")
			.join(UserEntity.class, "u." + "designation_id".toUpperCase() + " = d."
					+ "id".toUpperCase());
			String idCommaList = String.join(", ", Iterables.transform(userIds, Functions.constant("?")));
			whereClause.append("u." + "id".toUpperCase()
					+ " IN ( " + idCommaList + " ) ");
			params.addAll(userIds);

			query.where(whereClause.toString(), params.toArray());

			String querySql = query.getSql(DesignationEntity.class);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query: " + querySql);
			TimeLogger.debugLog("###### ObjectiveDaoImpl setOwnerDesignation sql query params: "
					+ Arrays.toString(params.toArray()));
			try (PreparedStatement stmtDesignations = connection.prepareStatement(querySql,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmtDesignations);
				try (ResultSet rsDesg = stmtDesignations.executeQuery()) {
					while (rsDesg.next()) {
						long desigId = rsDesg.getLong(1);
						String desigName = rsDesg.getString(2);
						long userId = rsDesg.getLong(3);
						DesignationVo designationVo = new DesignationVo();
						designationVo.setId(desigId);
						designationVo.setName(desigName);
						// A user id maps to at most one designation; a later row for the same user
						// replaces the earlier one.
						userTeamsMap.put(userId, designationVo);
					}
				}
			}
			for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
				if (objKeyVal.getValue().getOwner() != null) {
					Long userId = objKeyVal.getValue().getOwner().getId();
					if (userTeamsMap.get(userId) != null) {
						// The cast relies on DesignationVo being a Designation.
						objKeyVal.getValue().getOwner().setDesignation((Designation) userTeamsMap.get(userId));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception in setOwnerDesignation", e);
		}
	}

	/**
	 * Resolves the createdBy and modifiedBy user keys to UserVo objects with one lookup for all
	 * keys. Blank keys are skipped, and a key with no matching user sets null.
	 */
	private void setCreatedAndModifiedBy(Long companyId, Map<Long, Objective> objMap) {
		// A set, so a user who both created and modified objectives is looked up only once.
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

		for (Map.Entry<Long, Objective> objKeyVal : objMap.entrySet()) {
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

	private void setObjectiveRelatedEntity(Objective objective) {
		setObjectiveLabels(objective);
		setObjectiveSharings(objective);
	}

	private void setObjectiveLabels(Objective objective) {
		Set<Label> labels = new HashSet<>();
		Query query = Query.select().where(
				"objective_id".toUpperCase() + " = ? ",
				objective.getId());
		ObjectiveLabelEntity[] labelEntities = ao.find(ObjectiveLabelEntity.class, query);
		for (final ObjectiveLabelEntity entity : labelEntities) {
			LabelEntity label = ao.get(LabelEntity.class, entity.getLabel().getID());
			labels.add(LabelConverter.labelEntityToVo(label, new LabelConverterConfig()));
		}
		objective.setLabels(labels);
	}

	/**
	 * Loads shared users and teams inside a read-only transaction, reusing the batch loaders with
	 * a single-entry map.
	 */
	private void setObjectiveSharings(Objective objective) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		executor.execute((Connection connection) -> {
			Map<Long, Objective> objMap = new HashMap<>();
			objMap.put(objective.getId(), objective);

			setSharedUsers(connection, objMap);
			setSharedTeams(connection, objMap);

			return objective;
		});
	}

	@Override
	public Objective update(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class,
				objectiveVo.getId());
		Objective oldState = null;
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		objConverterConfig
		.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
		TeamConverterConfig teamConverterConfig = new TeamConverterConfig();
		teamConverterConfig
		.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConverterConfig);
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity,
					objConverterConfig);
			// Labels and sharings are loaded into oldState before any write so the history keeps
			// the previous links.
			setObjectiveRelatedEntity(oldState);
			setObjectiveBasicFields(objectiveVo, entity);
			if (objectiveVo.getType() != null) {
				entity.setType(objectiveVo.getType());
				// Only a team objective keeps a team; any other type clears it. A team objective
				// needs objectiveVo.getTeam() to be non-null.
				if (objectiveVo.getType().equals(
						ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
					TeamEntity team = ao.get(TeamEntity.class,
							objectiveVo.getTeam().getId());
					entity.setTeam(team);
				} else {
					entity.setTeam(null);
				}
			}
			if (objectiveVo.getConfStatus() != null) {
				entity.setConfStatus(objectiveVo.getConfStatus());
			}
			StringBuilder okrConcat = new StringBuilder();
			// okrConcat is "OBJ-<id> <title>", e.g. id 42 with title "Grow sales" gives "OBJ-42
			// Grow sales". A null title falls back to the stored title, but an empty title stays
			// empty.
			okrConcat.append("OBJ-").append(objectiveVo.getId()).append(" ")
			.append(Optional.ofNullable(objectiveVo.getTitle()).
		            map(val -> val.length() > 0 ? val : "").
		            orElse(oldState.getTitle()));
			entity.setOkrConcat(okrConcat.toString());
			// Unlike most fields, confScore and unit are always written, so a null in the value
			// object clears them.
			entity.setConfScore(objectiveVo.getConfScore());
			if (objectiveVo.getUnit() != null) {
				UnitEntity unit = ao.get(UnitEntity.class,
						objectiveVo.getUnit().getId());
				entity.setUnit(unit);
			}else{
				entity.setUnit(null);
			}
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		// Converts again after the save so the returned object reflects the new values.
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity,
				objConverterConfig);
		setObjectiveRelatedEntity(objective);

		// Deletions run before createObjectiveRelatedEntries so that the links are replaced rather
		// than added to.
		deleteObjectiveLabel(objective.getId(), objectiveVo);
		deleteObjectiveUsers(objective.getId(), objectiveVo);
		deleteObjectiveTeams(objective.getId(), objectiveVo);
		createObjectiveRelatedEntries(objectiveVo, objective);
		objective.setOldState(oldState);
		createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}

	/**
	 * Copies the non-null basic fields of the value object onto the entity.
	 */
	private void setObjectiveBasicFields(ObjectiveVo objectiveVo,
			ObjectiveEntity entity) {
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
			ObjectiveCycleEntity cycle = ao.get(ObjectiveCycleEntity.class,
					objectiveVo.getObjectiveCycle().getId());
			entity.setObjectiveCycle(cycle);
		}
		if (objectiveVo.getOwner() != null) {
			UserEntity owner = ao.get(UserEntity.class, objectiveVo
					.getOwner().getId());
			entity.setOwner(owner);
		}
		if (objectiveVo.getIsArchived() != null) {
			entity.setIsArchived(objectiveVo.getIsArchived());
		}
	}

	@Override
	public Objective updateFromDailyJob(Long companyId, ObjectiveVo objectiveVo) {
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class,
				objectiveVo.getId());
		Objective oldState = null;
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity,
					new ObjectiveConverterConfig());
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
		Objective objective = ObjectiveConverter.toObjectiveImpl(entity,
				new ObjectiveConverterConfig());
		objective.setOldState(oldState);
		createObjectiveHistory(objective, HistoryAction.UPDATED);
		return objective;
	}

	// Removes the objective's label links that are no longer present in the given objective
	private void deleteObjectiveLabel(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getLabels() != null) {
			for (Label label : objectiveVo.getLabels()) {
				excludeList.add(label.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveLabelEntity[] entities = ao.find(ObjectiveLabelEntity.class, query);
		for (ObjectiveLabelEntity entity : entities) {
			// A null label list counts as empty, so every label link of the objective is removed.
			if (!excludeList.contains(entity.getLabel().getID())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	// Removes user sharings that are no longer present, or all of them when shared with all users
	private void deleteObjectiveUsers(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getSharedUsers() != null) {
			for (User user : objectiveVo.getSharedUsers()) {
				excludeList.add(user.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveUserSharingEntity[] entities = ao.find(ObjectiveUserSharingEntity.class, query);
		for (ObjectiveUserSharingEntity entity : entities) {
			// Deletes a sharing row if its user is no longer listed. When visibility is all users,
			// every row is deleted regardless of the list.
			if (!excludeList.contains(entity.getUser().getId())
					|| SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	// Removes team sharings that are no longer present, or all of them when shared with all users
	private void deleteObjectiveTeams(Long objectiveId, ObjectiveVo objectiveVo) {
		List<Long> excludeList = new ArrayList<>();
		if (objectiveVo.getSharedTeams() != null) {
			for (Team team : objectiveVo.getSharedTeams()) {
				excludeList.add(team.getId());
			}
		}
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveTeamSharingEntity[] entities = ao.find(ObjectiveTeamSharingEntity.class, query);
		for (ObjectiveTeamSharingEntity entity : entities) {
			if (!excludeList.contains(entity.getTeam().getId())
					|| SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveVo.getVisibility())) {
				ao.delete(new RawEntity[] { entity });
			}
		}
	}

	@Override
	public Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId, ObjectiveConverterConfig objectiveConverterConfig) {
		Objective objective = null;
		if (objectiveId != null && objectiveId > 0) {
			ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveId);
			if (entity != null) {
				objective = ObjectiveConverter.toObjectiveImpl(entity, objectiveConverterConfig);
			}
		}
		return Optional.ofNullable(objective);
	}

	@Override
	public Optional<Objective> findById(Long companyId, Long objectiveId, ObjectiveConverterConfig objConverterConfig) {
		Objective objective = null;
		if (objectiveId != null && objectiveId > 0) {
			Map<Long, Objective> result = findByIds(Arrays.asList(objectiveId), objConverterConfig);
			objective = result.get(objectiveId);
			if (objective != null && Boolean.FALSE.equals(objective.getIsDeleted())) {
				if(objConverterConfig.getLabelConverterConfig() != null) {
					setObjectiveLabels(objective);
				}
				if(objective.getUnit() != null && objective.getUnit().getId() != null) {
					// The unit is reloaded from its entity so the returned objective carries a
					// fully converted unit rather than the partial one from the converter.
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
	public void delete(Long companyId, Objective objective) {
		// Soft delete: the row is kept with isDeleted set to TRUE. The pre-change snapshot is
		// taken before the flag is set so the history entry has both states. An unknown id does
		// nothing and records no history.
		ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objective.getId());
		Objective oldState = null;
		if (entity != null) {
			oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
			entity.setIsDeleted(Boolean.TRUE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
			Objective obj = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
			obj.setOldState(oldState);
			createObjectiveHistory(obj, HistoryAction.DELETED);
		}
	}

	@Override
	public ObjectiveGrade addGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo) {

		ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
		objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

		// A null nested objective, key result or creator, or one with a null id, stores a null
		// foreign key.
		ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
				new DBParam("okr_type".toUpperCase(), objectiveGradeVo.getOkrType()),
				new DBParam("grade".toUpperCase(), objectiveGradeVo.getGrade()), new DBParam("message".toUpperCase(), objectiveGradeVo.getMessage()),
				new DBParam("objective_id".toUpperCase(), objectiveGradeVo.getObjective() != null
						&& objectiveGradeVo.getObjective().getId() != null ? objectiveGradeVo.getObjective().getId() : null),
				new DBParam("okr_id".toUpperCase(), objectiveGradeVo.getKeyResult() != null
						&& objectiveGradeVo.getKeyResult().getId() != null ? objectiveGradeVo.getKeyResult().getId() : null),
				new DBParam("creator_id".toUpperCase(), objectiveGradeVo.getCreator() != null
						&& objectiveGradeVo.getCreator().getId() != null ? objectiveGradeVo.getCreator().getId() : null));
		// Audit fields are set after ao.create, which has already inserted the row, so the setter
		// is relied on to persist them.
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);

		createObjectiveGradeHistory(objectiveGrade, HistoryAction.INSERTED);
		return objectiveGrade;
	}

	@Override
	public ObjectiveGrade updateGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo) {

		// If the grade id does not exist, nothing is saved. The conversion below still receives a
		// null entity, and history is still written.
		ObjectiveGradeEntity entity = ao.get(ObjectiveGradeEntity.class, objectiveGradeVo.getId());
		ObjectiveGrade oldState = null;

		ObjectiveGradeConverterConfig objGradeConverterConfig = new ObjectiveGradeConverterConfig();
		objGradeConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		objGradeConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());

		if (entity != null) {
			oldState = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
			entity.setOkrType(objectiveGradeVo.getOkrType());
			entity.setGrade(objectiveGradeVo.getGrade());
			entity.setMessage(objectiveGradeVo.getMessage());

			if (objectiveGradeVo.getObjective() != null && objectiveGradeVo.getObjective().getId() != null) {
				ObjectiveEntity objective = ao.get(ObjectiveEntity.class,
						objectiveGradeVo.getObjective().getId());
				entity.setObjective(objective);
			} else {
				// A missing objective or key result reference clears the link instead of keeping
				// the old one. Callers must always send the full state. The creator is never
				// changed on update.
				entity.setObjective(null);
			}

			if (objectiveGradeVo.getKeyResult() != null && objectiveGradeVo.getKeyResult().getId() != null) {
				KeyResultEntity keyResult = ao.get(KeyResultEntity.class,
						objectiveGradeVo.getKeyResult().getId());
				entity.setKeyResult(keyResult);
			} else {
				entity.setKeyResult(null);
			}

			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		ObjectiveGrade objectiveGrade = ObjectiveGradeConverter.objectiveGradeEntityToVo(entity, objGradeConverterConfig);
		objectiveGrade.setOldState(oldState);
		createObjectiveGradeHistory(objectiveGrade, HistoryAction.UPDATED);
		return objectiveGrade;
	}

	@Override
	public void deleteGrade(Long companyId, Long objectiveId) {
		// This is a hard delete of every grade of the objective, with no history recorded, unlike
		// the other grade operations.
		Query query = Query.select().where("objective_id".toUpperCase() + " = ? ", new Object[] { objectiveId });
		ObjectiveGradeEntity[] entities = ao.find(ObjectiveGradeEntity.class, query);
		for (ObjectiveGradeEntity e : entities) {
			ao.delete(e);
		}
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, User loggedInUser, ViewPermFilter vpf) {
		// An empty or null id list returns an empty map without querying, which also avoids
		// building "IN ( )".
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			Optional<com.lantetia.apps.persistence.entity.settings.Setting> visibilityOpt = settingDao
					.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());

			// The multiple-units setting is stored as text. A missing setting, or any value other
			// than "true", counts as disabled.
			boolean unitsEnabled = visibilityOpt.map(com.lantetia.apps.persistence.entity.settings.Setting::getValue)
					.map(Boolean::parseBoolean).orElse(false);

			// A read-only executor. SQLExceptions are logged and an empty or partial map is
			// returned rather than thrown, so callers can't tell a failure from no grades.
			TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((Connection connection) -> {
				Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
				try {
					List<Object> params = new ArrayList<Object>();
					StringBuilder whereClause = new StringBuilder();
					buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUser.getId());
					// The permission clause adds the literal placeholders the inner getGrades
					// replaces with the subqueries from vpf. This overload dereferences
					// loggedInUser and vpf without null checks.
					buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
					gradesMap = getGrades(connection, whereClause, params, vpf.getPermUserSubQuery(), vpf.getPermTeamSubQuery());
				} catch (SQLException e) {
					logger.error("Error in getGrades api", e);
				}
				return gradesMap;
			});
		}

		return Collections.emptyMap();
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, Long loggedInUserId) {
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((Connection connection) -> {
				Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
				try {
					List<Object> params = new ArrayList<Object>();
					StringBuilder whereClause = new StringBuilder();
					buildGradeWhereClause(whereClause, params, objectiveIds, loggedInUserId);
					// With no permission placeholders in the clause, null subqueries are passed
					// and the replacement step has nothing to substitute.
					gradesMap = getGrades(connection, whereClause, params, null, null);
				} catch (SQLException e) {
					logger.error("Error in getGrades api", e);
				}
				return gradesMap;
			});
		}
		return Collections.emptyMap();
	}

	private void buildGradeWhereClause(StringBuilder whereClause, List<Object> params, List<Long> objectiveIds,
			Long loggedInUserId) {
		// Builds the filter: one '?' per objective id, the objective not deleted, and the grade
		// either created by the given user or on a closed objective. The '?' marks and the params
		// list are appended in the same order and must stay matched. For ids [4, 9], this adds the
		// params 4, 9, FALSE, userId, CLOSED status.
		whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" IN ( ");
		whereClause.append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");
		params.addAll(objectiveIds);
		whereClause.append(" AND ");

		whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(Boolean.FALSE);

		whereClause.append(" AND (");

		whereClause.append("og").append(".").append("creator_id".toUpperCase()).append(" = ?");
		params.add(loggedInUserId);

		whereClause.append(" OR ");

		whereClause.append("o.").append("status".toUpperCase()).append(" = ?");
		params.add(ObjectiveStatusEnum.CLOSED.getStatus());

		whereClause.append(")");
	}

	/**
	 * Runs one joined query (grade og, objective o, cycle oc, creator u) and groups the rows by
	 * objective id. Objectives with no matching grade have no key in the result, so callers must
	 * treat a missing key as an empty list. Each grade's max limit and obtained value are derived
	 * from its objective's cycle grading type and settings.
	 */
	private Map<Long, List<ObjectiveGrade>> getGrades(Connection connection, StringBuilder whereClause,
			List<Object> params, String userSubQuerySql, String teamSubQuerySql) throws SQLException {
		Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
		String fields = StringUtils.join(GradeBuilder.getFields(), ", ");
		fields = fields + ", oc." + "grading_type".toUpperCase() + ", oc." + "grading_settings".toUpperCase();
		JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
		query.from(ObjectiveGradeEntity.class).alias(ObjectiveGradeEntity.class, "og");
		query.join(ObjectiveEntity.class,
				"og." + "objective_id".toUpperCase() + " = o." + "id".toUpperCase()).alias(ObjectiveEntity.class, "o");
		query.join(ObjectiveCycleEntity.class,
				"o." + "objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase()).alias(ObjectiveCycleEntity.class, "oc");
		query.join(UserEntity.class,
				"og." + "creator_id".toUpperCase() + " = u." + "id".toUpperCase())
		.alias(UserEntity.class, "u");
		query.where(whereClause.toString(), params.toArray());
		String sql = query.getSql(ObjectiveGradeEntity.class);
		// The placeholders are swapped for the permission subqueries only after AO has rendered
		// the SQL. Any parameters inside those subqueries must already be in params in the same
		// order as their '?' marks appear in the final SQL.
		sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);
		sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);
		TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query: " + sql);
		TimeLogger.debugLog("###### ObjectiveDaoImpl getGrades sql query params: " + Arrays.toString(params.toArray()));
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			query.setParameters(stmt);
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery();) {
				query.setQueryResultSetProperties(rs);
				while (rs.next()) {
					ObjectiveGrade grade = GradeBuilder.build(rs);
					// The two cycle columns are appended after the GradeBuilder fields, so they
					// are read at 1-based positions size+1 and size+2. With 8 builder fields,
					// grading type is column 9 and grading settings column 10. Changing the field
					// order breaks this.
					int index = GradeBuilder.getFields().size();
					long gradingType = rs.getLong(++index);
					String gradingSetting = rs.getString(++index);
					grade.setGradeMaxLimit(ObjectiveGradeVo.getGradeMaxLimit(gradingType, gradingSetting));
					grade.setGradeObtained(
							ObjectiveGradeVo.getGradeObtained(gradingType, grade.getGrade(), gradingSetting));
					// getOrDefault followed by put keeps each objective's grades in result-set
					// order under a single list.
					List<ObjectiveGrade> list = gradesMap.getOrDefault(grade.getObjective().getId(), new ArrayList<>());
					list.add(grade);
					gradesMap.put(grade.getObjective().getId(), list);
				}
			}
		}
		return gradesMap;
	}

	@Override
	public ObjectiveLink addAlignment(Long companyId, ObjectiveLinkVo objectiveLinkVo) {
		// The source and target link ids become null when either objective or its id is absent.
		// The history entry is written from the converted link, after the audit info is set.
		ObjectiveLinkEntity entity = ao.create(ObjectiveLinkEntity.class,
				new DBParam("weightage".toUpperCase(), objectiveLinkVo.getWeightage()),
				new DBParam("source_id".toUpperCase(), objectiveLinkVo.getSourceObjective() != null
						&& objectiveLinkVo.getSourceObjective().getId() != null
						? objectiveLinkVo.getSourceObjective().getId() : null),
				new DBParam("link_id".toUpperCase(), objectiveLinkVo.getLinkObjective() != null
						&& objectiveLinkVo.getLinkObjective().getId() != null
						? objectiveLinkVo.getLinkObjective().getId() : null));
		AOUtils.setAuditInfoOnCreate(entity, authContext);

		ObjectiveLinkConverterConfig objectiveLinkConverterConfig= new ObjectiveLinkConverterConfig();
		objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
		objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
		ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
		createObjectiveLinkHistory(objectiveLink, HistoryAction.INSERTED);
		return objectiveLink;
	}

    @Override
    public List<ObjectiveLink> getParentAlignments(Long companyId, Long objectiveId, ObjectiveConverterConfig objectiveConverterConfig) {

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);

        // Runs on a read-only transactional connection. Exceptions are logged and swallowed, so a
        // failure returns whichever parents were read before it, possibly an empty list.
        return executor.execute(connection -> {
            List<ObjectiveLink> parents = new ArrayList<>();

            try {

                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");

                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                query.alias(ObjectiveLinkEntity.class, "l");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                // Parents are the links whose LINK_ID equals this objective, and their source
                // objectives are then loaded through setAlignmentData with setSource set.
                qStr.append("l").append(".").append("link_id".toUpperCase()).append(" = ?");
                params.add(objectiveId);
                qStr.append(" AND ").append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                params.add(false);
                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(ObjectiveLinkEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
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
                this.setAlignmentData(parents, true, false, connection, objectiveConverterConfig, teamTypeAsLevelEnabled);

            } catch (Exception e) {

                logger.error("Error in getParentAlignments", e);
            }
            return parents;
        });
    }

    @Override
    public Map<Long, List<ObjectiveLink>> getBulkChildAlignments(Long companyId, AlignmentFilter filter, ObjectiveConverterConfig objectiveConverterConfig) {

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);

        return executor.execute(connection -> {
            List<ObjectiveLink> children = new ArrayList<>();

            try {

                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");

                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                query.alias(ObjectiveLinkEntity.class, "l");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                qStr.append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                params.add(false);

                // One "?" is emitted per id and the ids are bound in the same order, so
                // placeholder count and parameter order always match. An empty or null id list
                // adds no restriction, and then every non-deleted link is matched.
                if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
                    qStr.append(" AND ").append("l").append(".").append("source_id".toUpperCase()).append(" IN ( ")
                            .append(String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")))).append(")");
                    params.addAll(filter.getObjectiveIds());
                }

                // The objective table is joined only when a cycle or status filter needs its
                // columns, because both clauses reference the "o" alias. Adding another clause on
                // "o" without extending this condition would produce SQL with an unknown alias.
                if (CollectionUtils.isNotEmpty(filter.getCycleIds()) || CollectionUtils.isNotEmpty(filter.getStatusIds())) {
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
                // ORDER BY is appended after the SQL is generated, so it must come after any WHERE
                // or join text produced by the query. processId applies the database's identifier
                // quoting to the column name.
                sql += new StringBuilder(" ORDER BY ").append("l").append(".").append(query.processId("created".toUpperCase())).append(" ASC").toString();

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    query.setParameters(stmt);

                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {

                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {

                            ObjectiveLink child = ObjectiveLinkBuilder.build(rs);
                            children.add(child);
                        }
                    }
                }

                this.setAlignmentData(children, false, true, connection, objectiveConverterConfig, teamTypeAsLevelEnabled);

            } catch (Exception e) {

                logger.error("Error in getBulkChildAlignments", e);
            }

            // On any exception during the query or enrichment, the error is only logged and
            // whatever links were collected so far are grouped and returned, so callers may see a
            // partial or empty map instead of an error.
            Map<Long, List<ObjectiveLink>> result = new HashMap<>();

            // Groups children by source objective id in query order, which is ascending by
            // creation time. A link whose source was not found by the lookup ends up with a null
            // source objective, and reading its id here would throw outside the try block.
            for (ObjectiveLink link : children) {
                result.putIfAbsent(link.getSourceObjective().getId(), new ArrayList<>());

                result.get(link.getSourceObjective().getId()).add(link);
            }

            return result;
        });
    }

    private void buildCycleClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {

        if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {

            // qStr already holds the is-deleted condition when called from getBulkChildAlignments,
            // so " AND " is always added there. The length check only matters if this is reused
            // with an empty builder.
            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }

            qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
            qStr.append("(").append(String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")))).append(")");

            params.addAll(filter.getCycleIds());
        }
    }

    private void buildStatusClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {

        if (CollectionUtils.isNotEmpty(filter.getStatusIds())) {

            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }

            qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
            qStr.append("(").append(String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")))).append(")");

            params.addAll(filter.getStatusIds());
        }
    }

    /**
     * Replaces the placeholder objectives on each link with fully loaded ones, batching all ids
     * into one lookup through the same connection. A link with no source or link objective
     * contributes id 0 to the lookup and is left untouched afterwards. If an id is absent from the
     * result map, the objective is replaced with null.
     */
    private void setAlignmentData(List<ObjectiveLink> objLinks, boolean setSource, boolean setLink, Connection connection,
                                  ObjectiveConverterConfig objectiveConverterConfig,
                                  boolean teamTypeAsLevelEnabled) {

        List<Long> objIds = new ArrayList<>();

        if(setSource) {
            // A null list is treated as empty, so the lookup receives no ids and nothing changes.
            final List<Long> ids = Optional.ofNullable(objLinks).orElse(Collections.emptyList()).stream().map(link ->
                    Optional.ofNullable(link.getSourceObjective()).map(Objective::getId).orElse(0L)).collect(Collectors.toList());

            objIds.addAll(ids);
        }

        if(setLink) {
            final List<Long> ids = Optional.ofNullable(objLinks).orElse(Collections.emptyList()).stream().map(link ->
                    Optional.ofNullable(link.getLinkObjective()).map(Objective::getId).orElse(0L)).collect(Collectors.toList());

            objIds.addAll(ids);
        }

        Map<Long, Objective> objMap = this.findByIds(connection, objIds, objectiveConverterConfig, teamTypeAsLevelEnabled);

        if(setSource) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getSourceObjective() != null) {
                    objectiveLink.setSourceObjective(objMap.get(objectiveLink.getSourceObjective().getId()));
                }
            }
        }

        if(setLink) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getLinkObjective() != null) {
                    objectiveLink.setLinkObjective(objMap.get(objectiveLink.getLinkObjective().getId()));
                }
            }
        }
    }

    /**
     * Counts non-deleted links pointing at this objective whose source objective is also not
     * deleted, so links from deleted sources do not count. The three "?" are bound in the order
     * objective id, false, false.
     */
    @Override
    public Long getIsObjectiveContributing(Long companyId, Long objectiveId) {
        String objAlias = "o";
        String objSourceAlias = "s";
        StringBuilder qStr = new StringBuilder(objAlias).append(".").append("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objSourceAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select()
                .alias(ObjectiveLinkEntity.class, objAlias)
                .alias(ObjectiveEntity.class, objSourceAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "source_id".toUpperCase() + " = "
                        + objSourceAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), objectiveId, false, false);
        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    /**
     * The count is above 1 only if duplicate non-deleted links exist for the same pair; callers
     * can treat any non-zero value as existing.
     */
    @Override
    public Long getIfAlignmentExists(Long companyId, Long linkObjId, Long sourceObjId) {
        StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("source_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select().where(qStr.toString(), linkObjId, sourceObjId, false);

        return (long) ao.count(ObjectiveLinkEntity.class, query);

    }

    @Override
    public ObjectiveLink findAlignmentById(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        return entity != null && entity.getIsDeleted().equals(false) ? ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig) : null;
    }

    @Override
    public void deleteAlignment(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        // Two separate conversions of the same entity: one becomes the old-state snapshot attached
        // to the other, so the history entry records the link as it was before the deleted flag is
        // set. The entity must exist; a null from the lookup is not checked before conversion.
        ObjectiveLink oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,objectiveLinkConverterConfig);
        ObjectiveLink objLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,objectiveLinkConverterConfig);
        objLink.setOldState(oldState);
        // History is written before the flag flips and the row is saved, so the recorded state
        // still shows the link as not deleted. Deletion is soft: the row stays and only IS_DELETED
        // changes.
        createObjectiveLinkHistory(objLink, HistoryAction.DELETED);
        entity.setIsDeleted(true);
        entity.save();
    }

    @Override
    public ObjectiveComment addObjectiveComment(Long companyId, com.lantetia.apps.vo.objective.ObjectiveCommentVo objectiveCommentVo, ObjectiveCommentConverterConfig config) {
        // Each reference column is written as null when its object or id is missing. The audit
        // info is set after the entity is created.
        ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                new DBParam("message".toUpperCase(), objectiveCommentVo.getComment()),
                new DBParam("objective_id".toUpperCase(), (objectiveCommentVo.getObjective() != null && objectiveCommentVo.getObjective().getId() != null) ? objectiveCommentVo.getObjective().getId() : null),
                new DBParam("okr_id".toUpperCase(), (objectiveCommentVo.getKeyResult() != null && objectiveCommentVo.getKeyResult().getId() != null) ? objectiveCommentVo.getKeyResult().getId() : null),
                new DBParam("user_id".toUpperCase(), (objectiveCommentVo.getUser() != null && objectiveCommentVo.getUser().getId() != null) ? objectiveCommentVo.getUser().getId() : null),
                new DBParam("kr_type".toUpperCase(), objectiveCommentVo.getKrType() != null ? objectiveCommentVo.getKrType() : null),
                new DBParam("shared_with".toUpperCase(), objectiveCommentVo.getSharedWith() != null ? objectiveCommentVo.getSharedWith() : null),
                new DBParam("event".toUpperCase(), objectiveCommentVo.getEvent() != null ? objectiveCommentVo.getEvent() : null));
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    /**
     * For SELECT_USERS, shared users are rebuilt from stored user rows and a sharing row is
     * created per user. Ids of 0 or below are skipped, and a null list stores no sharing rows. For
     * ALL_USERS the list is cleared and no sharing rows are written. Any other value leaves the
     * converted shared users unchanged.
     */
    private ObjectiveComment createObjectiveCommentRelatedEntries(ObjectiveCommentVo objectiveCommentVo, ObjectiveComment objectiveComment) {
        // create shared users
        if(SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            if(objectiveCommentVo.getSharedUsers() != null) {
                // The set is built from UserVo objects, so duplicates are removed only if UserVo
                // defines equality; otherwise the same user can be stored twice.
                Set<User> users = new HashSet<User>();
                for (UserVo u : objectiveCommentVo.getSharedUsers()) {
                    // A null id here would throw when it is unboxed for the comparison, and an id
                    // with no stored user makes the following lookup return null.
                    if(u.getId() > 0) {
                        UserEntity userEntity = ao.get(UserEntity.class, u.getId());
                        users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
                    }
                }
                objectiveComment.setSharedUsers(users);
            } else {
                objectiveComment.setSharedUsers(null);
            }
            this.createObjectiveCommentUsers(objectiveComment);
        } else if(SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            objectiveComment.setSharedUsers(null);
        }
        return objectiveComment;
    }

    private void createObjectiveCommentUsers(ObjectiveComment objectiveComment) {
        if(objectiveComment.getSharedUsers() != null){
            for(User u : objectiveComment.getSharedUsers()){
                ao.create(ObjectiveCommentSharingEntity.class,new DBParam("user_id".toUpperCase(),u.getId()),
                        new DBParam("obj_comment_id".toUpperCase(), objectiveComment.getId()));
            }
        }
    }

    @Override
    public ObjectiveComment updateObjectiveComment(Long companyId, com.lantetia.apps.vo.objective.ObjectiveCommentVo objectiveCommentVo, ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, objectiveCommentVo.getId());
        if(entity != null) {
            entity.setComment(objectiveCommentVo.getComment());
            // Only non-null fields overwrite stored values, so a null in the request keeps the
            // existing value rather than clearing it. The message is the exception and is always
            // replaced.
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

        // Runs even when no comment exists for the id, in which case a null entity is passed to
        // the converter. Existing sharing rows are always deleted before new ones are created, so
        // the stored sharing list matches the request exactly.
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        this.deleteObjectiveCommentUsers(objectiveComment.getId());
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    /**
     * Removes every sharing row of the comment one by one. No rows found means nothing happens.
     */
    private void deleteObjectiveCommentUsers(Long objectiveCommentId) {
        Query query = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objectiveCommentId);
        ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, query);

        for (ObjectiveCommentSharingEntity entity: entities) {
            ao.delete(new RawEntity[]{entity});
        }
    }

	@Override
	public Page<ObjectiveComment> getComments(Long companyId, final Pageable pageable, CommentFilter commentFilter, User loggedInUser, ViewPermFilter permFilter, ObjectiveCommentConverterConfig objectiveCommentConverterConfig) {
		//Query if support multiple units is enabled or not
		Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());	
		// If the setting is missing, units support counts as disabled.
		final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
				
		// The executor is created as read-only, and the whole query runs inside its connection
		// callback.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		Page<ObjectiveComment> result = executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
			List<ObjectiveComment> resultList = new ArrayList<>();
			int total = 0;
			try {
				JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
				StringBuilder on = new StringBuilder();
				on.append("oc").append(".").append("user_id".toUpperCase()).append(" = ").append("u").append(".").append("id".toUpperCase());
				objCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
				objCommentQuery.alias(UserEntity.class, "u");
				on = new StringBuilder();
				on.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("o").append(".").append("id".toUpperCase());
				objCommentQuery.join(ObjectiveEntity.class, on.toString());
				objCommentQuery.alias(ObjectiveEntity.class, "o");
				StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				
				StringBuilder commentSharingSubQuerySql = new StringBuilder();
				buildCommentWhereClause(connection, whereClause, params, loggedInUser, commentFilter, commentSharingSubQuerySql);
				// This must run after buildCommentWhereClause, which opens the where clause. Each
				// call appends to both whereClause and params, so clause text and bound values
				// stay in the same order as the "?" markers.
				buildPermissionWhereClause(connection, loggedInUser, permFilter, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
				
				// Order by creation date, ascending
				StringBuilder orderClause = new StringBuilder();
				Sort sort = Sort.by(Sort.Direction.ASC, "created".toUpperCase());
				for (Sort.Order order : sort) {
					String by = order.getProperty();
					Sort.Direction dir = order.getDirection();
					if ("CREATED".equals(by)) {
						orderClause.append("oc." + "created".toUpperCase() + " ").append(dir.name());
					}
				}
				// The where text may contain placeholder tokens instead of sub queries. They are
				// swapped into the generated SQL later, and the parameters passed here must match
				// the "?" markers that remain.
				objCommentQuery.where(whereClause.toString(), params.toArray());	

				// Count the matching comments, with the placeholder sub queries filled in
				String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
				// The comment sharing sub query is filled in by buildCommentWhereClause, so this
				// replacement only works after that call has run.
				countSql = CommonUtils.replaceIfExists(countSql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
				countSql = replacePermissionSubQueries(permFilter.getPermTeamSubQuery(), permFilter.getPermUserSubQuery(), countSql);
				total = getCommentCount(connection, objCommentQuery, countSql);
				// With no matches, the page query is skipped and an empty page with a total of 0
				// is returned.
				if (total > 0) {
					// Do search for the page of results
					int offset = (int) pageable.getOffset();
					// With 7 matching comments and a page size of 5, this gives an offset of 2.
					// The page is therefore taken from the end of the ascending list, not from the
					// pageable's own offset.
					offset = total - pageable.getPageSize();
					// A page size larger than the total would make the offset negative, so it is
					// clamped to the first row.
					if (offset < 0) offset = 0;
					objCommentQuery.limit(pageable.getPageSize()).offset(offset);
					// The ordering is set only now, so the earlier count SQL is built without an
					// ORDER BY.
					objCommentQuery.order(orderClause.toString());
					String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
					sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
					sql = replacePermissionSubQueries(permFilter.getPermTeamSubQuery(), permFilter.getPermUserSubQuery(), sql);
					getObjectiveComments(connection, objCommentQuery, sql, resultList);
				}

			} catch (Exception e) {
				logger.error("Exception in getComments", e);
			}
			// On any failure the page still comes back, possibly empty and with a total of 0 or of
			// whatever was counted before the error.
			return new PageImpl<>(resultList, pageable, total);
		});

		// Sharing users are loaded only when the config asks for them. This costs one query per
		// comment, plus one user lookup per sharing row, outside the read executor.
		if (objectiveCommentConverterConfig.getSharedUsersConverterConfig() != null)
			for (ObjectiveComment comment : result.getContent())
				setCommentSharings(comment, objectiveCommentConverterConfig.getSharedUsersConverterConfig());

		return result;
	}

	/**
	 * Returns 0 when the count query yields no row.
	 */
	private int getCommentCount(Connection connection, JdbcQuery objCommentQuery, String countSql) throws SQLException {
		int total = 0;
		try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			objCommentQuery.setParameters(stmtCount);
			try (ResultSet rsCount = stmtCount.executeQuery()) {
				total = rsCount.next() ? rsCount.getInt(1) : 0;
			}
		}
		return total;
	}

	/**
	 * Appends the comment conditions to whereClause and adds one value to params for each "?", in
	 * the same order. Comments on deleted objectives are always excluded.
	 */
	private void buildCommentWhereClause(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser, CommentFilter commentFilter, StringBuilder commentSharingSubQuerySql) throws SQLException {
		whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
		// The sharing clause is added here, between the deletion check and the filter conditions,
		// so its parameters keep this position in params.
		buildCommentSharingClause(commentSharingSubQuerySql, whereClause, params, connection, loggedInUser);
		if (commentFilter.getKeyResultId() != null) {
			whereClause.append(" AND ");
			whereClause.append("oc.").append("okr_id".toUpperCase()).append(" = ?");
			params.add(commentFilter.getKeyResultId());
		}
		// A key result filter takes precedence. Only when there is none does the objective filter
		// apply, and then it keeps only comments that are not tied to a key result.
		if (commentFilter.getObjectiveId() != null && commentFilter.getKeyResultId() == null) {
			whereClause.append(" AND ");
			whereClause.append("oc.").append("objective_id".toUpperCase()).append(" = ?");
			params.add(commentFilter.getObjectiveId());
			whereClause.append(" AND ");
			whereClause.append("oc.").append("okr_id".toUpperCase()).append(" IS NULL ");
		}
	}

	/**
	 * Appends every row of the result set, as built by ObjectiveCommentBuilder, to resultList.
	 */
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
	 * Replaces the comment's shared users with the users from its sharing rows. Because the users
	 * are collected in a set, the same user listed twice appears once, as far as the user object's
	 * equality allows.
	 */
	private void setCommentSharings(ObjectiveComment objComment, UserConverterConfig userConverterConfig) {
		Set<User> users = new HashSet<>();
		Query sharingQuery = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
		ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, sharingQuery);
		for (ObjectiveCommentSharingEntity entity : userEntities) {
			UserEntity user = ao.get(UserEntity.class, entity.getUser().getId());
			users.add(UserConverter.userEntityToVo(user, userConverterConfig));
		}
		objComment.setSharedUsers(users);
	}

	@Override
	public List<ObjectiveComment> findAllObjectiveComments(Long companyId, Long objectiveId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<ObjectiveComment> result = new ArrayList<>();
			try {
				String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
				JdbcQuery objectiveCommentQuery = new JdbcQuery(connection, ao, fields, false);
				objectiveCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
				StringBuilder on = new StringBuilder();
				on.append("oc").append(".").append("user_id".toUpperCase());
				on.append(" = ");
				on.append("u").append(".").append("id".toUpperCase());
				objectiveCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
				objectiveCommentQuery.alias(UserEntity.class, "u");
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
				whereClause.append(" AND ");
				// Only objective level comments are kept: rows with neither a key result id nor a
				// key result type.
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
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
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
				List<Object> params = new ArrayList<Object>();
				whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
				params.add(objectiveId);
				whereClause.append(" AND ");
				whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" = ").append("?");
				params.add(keyResultId);
				whereClause.append(" AND ");
				// Key result comments are those with a key result type set, on top of matching
				// both the objective and the key result id.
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
		if (objComment != null) {
			// Now Set Users
			Set<User> users = new HashSet<>();
			Query sharingQuery = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
			ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, sharingQuery);
			for (ObjectiveCommentSharingEntity cu : userEntities) {
				UserEntity userEntity = cu.getUser();
				// Shared users are built here from the stored user key, with the key used for two
				// fields and the other fields left null. getComments instead goes through
				// UserConverter.
				users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
			}
			objComment.setSharedUsers(users);
		}
		return objComment;
	}

	@Override
	public void deleteObjectiveComment(Long companyId, Long commentId) {
		// An unknown id leaves everything unchanged.
		ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);		
		if (entity != null) {
			// Need to delete mapped entities first
			deleteObjectiveCommentUsers(commentId);
			ao.delete(entity);
		}
	}

	@Override
	public Long getObjectiveCommentsCount(Long companyId, Long objectiveId) {
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(objectiveId);
		StringBuilder whereClause = new StringBuilder();
		// Counts only objective level comments, using the same conditions as
		// findAllObjectiveComments but without the user join.
		whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
		whereClause.append("okr_id".toUpperCase()).append(" IS NULL ").append(" AND ");
		whereClause.append("kr_type".toUpperCase()).append(" IS NULL ");
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		return (long) ao.count(ObjectiveCommentEntity.class, q);
	}

	@Override
	public List<Objective> getObjectivesInCycle(Long cycleId, ObjectiveConverterConfig config) {
		List<Object> paramArray = new ArrayList<>();
		paramArray.add(cycleId);
		// Deleted objectives are excluded.
		paramArray.add(false);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ").append(" AND ");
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

		// One "?" is produced per status, for example three statuses give "?, ?, ?". The statuses
		// are then bound in that order. An empty list yields "IN ( )".
		String commaList =  String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
		whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
		paramArray.addAll(statuses);

		whereClause.append(" AND ");
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		paramArray.add(false);

		whereClause.append(" AND ");
		// The comparison is strict, so an objective due exactly at userLocalDate does not count as
		// passed.
		whereClause.append("due_date".toUpperCase()).append(" < ? ");
		paramArray.add(userLocalDate);

		// With no cycle id, objectives from all cycles are included.
		if (cycleId != null) {
			whereClause.append(" AND ");
			whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			paramArray.add(cycleId);
		}

		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
		// The cycle converter config is set so that the converted objectives carry their cycle.
		ObjectiveConverterConfig objectiveConverterConfig = new ObjectiveConverterConfig();
		objectiveConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
		return ObjectiveConverter.objEntiColleToObjeColle(lst, objectiveConverterConfig);
	}

	@Override
	public ObjectiveRelation addObjectiveRelation(Long companyId, ObjectiveRelationVo objectiveRelationVo) {
		ObjectiveRelationEntity entity = ao.create(ObjectiveRelationEntity.class, 
				new DBParam("relation_type".toUpperCase(), objectiveRelationVo.getRelationType()), 
				new DBParam("source_id".toUpperCase(), objectiveRelationVo.getSourceId() != null ? objectiveRelationVo.getSourceId() : null),
				new DBParam("link_id".toUpperCase(), objectiveRelationVo.getLinkId() != null ? objectiveRelationVo.getLinkId() : null));
				// Audit fields are set after creation, from the current authentication context.
				AOUtils.setAuditInfoOnCreate(entity, authContext);
		
		// Empty configs for both ends mean the source and link objectives are converted with
		// default settings.
		ObjectiveRelationConverterConfig config = new ObjectiveRelationConverterConfig();
		config.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
		config.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
		
		ObjectiveRelation objectiveRelation = ObjectiveRelationConverter.toObjectiveRelationImpl(entity, config);
		
		// History is recorded from the converted relation after the entity exists, marked as an
		// insert.
		createObjectiveRelationHistory(objectiveRelation, HistoryAction.INSERTED);
		return objectiveRelation;
	}

	@Override
    public List<ObjectiveRelation> getClonedToObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		// Column names are upper-cased to match how the mapped entity columns are named; the three
		// "?" are bound in order to objectiveId, false for is_deleted, and the relation type.
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("source_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getClonedFromObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("link_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getCarryForwardToObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("source_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "link_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public List<ObjectiveRelation> getCarryForwardFromObjectives(Long companyId, Long objectiveId,
			ObjectiveRelationConverterConfig config) {
		final String objectiveAlies = "o";
		final String objRelationAlies = "r";
		
		final StringBuilder qStr = new StringBuilder(objRelationAlies).append(".").append("link_id".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objectiveAlies).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
				.append(" AND ").append(objRelationAlies).append(".").append("relation_type".toUpperCase()).append(" = ? ");
		Query q = Query.select().alias(ObjectiveRelationEntity.class, objRelationAlies)
				.alias(ObjectiveEntity.class, objectiveAlies)
				.join(ObjectiveEntity.class, objectiveAlies + "." + "id".toUpperCase() + " = " + objRelationAlies + "." + "source_id".toUpperCase())
				.where(qStr.toString(), objectiveId, Boolean.FALSE, ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType());

		ObjectiveRelationEntity[] entities = ao.find(ObjectiveRelationEntity.class, q);
		ArrayList<ObjectiveRelationEntity> lst = Lists.newArrayList(entities);
        return ObjectiveRelationConverter.toObjectiveRelationImplCollection(lst, config);
	}

	@Override
    public Boolean checkIsLabelAssociated(Long companyId, Long labelId) {
		final String objLabelsAlias = "ol";
		final String objAlias = "o";
		final String labelAlias = "l";
		
		final StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ")
				  .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
		Query query =Query.select()
				  .alias(ObjectiveEntity.class, objAlias)
				  .alias(ObjectiveLabelEntity.class, objLabelsAlias)
				  .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " +
						  objLabelsAlias + "." + "objective_id".toUpperCase())
				  .alias(LabelEntity.class, labelAlias)
				  .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = "  +
						  labelAlias + "." + "id".toUpperCase())
				  .where(qStr.toString(), labelId, Boolean.FALSE);
		  
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
		ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
				  
		// True as soon as any non-deleted objective carries the label; every matching objective is
		// still loaded and converted to decide that.
		List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
        Boolean isAssociated = false;
		if(objectives != null && !objectives.isEmpty()){
            isAssociated = true;
        }
		return isAssociated;
	}

	@Override
    public long getAllObjectivesCount(Long companyId) {
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		// Counts every objective that is not deleted; companyId does not narrow the count.
		Query q = Query.select().where(whereClause.toString(), Boolean.FALSE);
		return ao.count(ObjectiveEntity.class, q);
	}

	@Override
	public Map<Long, Objective> findByIds(List<Long> objectiveIds, ObjectiveConverterConfig objConverterConfig) {
		final boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objConverterConfig);

		// The first executor flag is passed as true here and in findHierarchyObjectives; every
		// query in the call runs on the one connection the executor provides.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> findByIds(connection, objectiveIds, objConverterConfig, teamTypeAsLevelEnabled));
	}

	private boolean getTeamTypeAsLevelEnabled(ObjectiveConverterConfig objConverterConfig) {
		boolean teamTypeAsLevelEnabled = false;

		// The team-type setting is read only when team labels will be loaded; otherwise the flag
		// stays false and no settings lookup happens.
		if(objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
			// A missing setting, or any value other than "true" ignoring case, leaves the feature
			// off.
			teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
		}
		return teamTypeAsLevelEnabled;
	}

	private Map<Long, Objective> findByIds(Connection connection, List<Long> objectiveIds, ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
		Map<Long, Objective> objMap = new HashMap<>();
		// An empty or null id list skips the database entirely and returns an empty map.
		if(CollectionUtils.isNotEmpty(objectiveIds)) {
			try {
				String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
				query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
						.alias(UserEntity.class, "u").alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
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
				// One "?" is produced per id, for example three ids give "(?, ?, ?)", and the ids
				// are then added to params in the same order so each placeholder gets its value.
				qStr.append("(").append(String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")))).append(")");

				params.addAll(objectiveIds);

				query.where(qStr.toString(), params.toArray());
				String sql = query.getSql(ObjectiveEntity.class);
				// The statement is opened scrollable and read-only to match what JdbcQuery
				// configures on the statement and result set; both are closed by
				// try-with-resources even if building an objective fails.
				try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmt);
					query.setQueryStatementProperties(stmt);
					try (ResultSet rs = stmt.executeQuery()) {
						query.setQueryResultSetProperties(rs);
						while (rs.next()) {
							Objective obj = ObjectiveBuilder.build(rs);
							// Rows are keyed by objective id, so if the joins return more than one
							// row for an objective, the last row read replaces the earlier ones.
							objMap.put(obj.getId(), obj);
						}
					}
				}
				// Related data is loaded only after the main query has filled objMap, because each
				// loader works from the ids already in the map.
				setObjectiveRelatedData(connection, objMap, objConverterConfig, teamTypeAsLevelEnabled);
			} catch (Exception e) {
				logger.error("Error in findByIds", e);
			}
		}
		return objMap;
	}

	private void setObjectiveRelatedData(Connection connection, Map<Long, Objective> objMap, ObjectiveConverterConfig objConverterConfig, boolean teamTypeAsLevelEnabled) {
		if(objConverterConfig.getSharedUsersConverterConfig() != null) {
			setSharedUsers(connection, objMap);
		}
		if(objConverterConfig.getSharedTeamsConverterConfig() != null) {
			setSharedTeams(connection, objMap);
		}
		if(objConverterConfig.getLabelConverterConfig() != null) {
			setLabels(connection, objMap);
		}
		// Team labels need both a team config and a label config inside it, which is the same
		// check getTeamTypeAsLevelEnabled makes before reading the setting.
		if(objConverterConfig.getTeamConverterConfig() != null &&
				objConverterConfig.getTeamConverterConfig().getLabelConverterConfig() != null) {
			setTeamLabel(connection, objMap, teamTypeAsLevelEnabled);
		}
	}

	private void setTeamLabel(Connection connection, Map<Long, Objective> objMap, boolean teamTypeAsLevelEnabled) {
		if(teamTypeAsLevelEnabled) {
			List<Objective> resultList = new ArrayList<>(objMap.values());
			Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
			setTeamTypes(connection, teamTypeObjectives);
		}
	}

	public List<Objective> findHierarchyObjectives(Long companyId, final ObjectiveHierarchyFilter filter) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
			List<Objective> resultList = new ArrayList<>();
			try {
				JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
				objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o")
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
				// Unlike the user and team joins, the cycle join has no "LEFT" argument, so
				// objectives without a matching cycle row may be dropped from the hierarchy.
				objQuery.join(ObjectiveCycleEntity.class, on.toString());

				on = new StringBuilder();
				on.append("o.").append("team_id".toUpperCase());
				on.append(" = ");
				on.append("t.").append("id".toUpperCase());
				objQuery.join(TeamEntity.class, on.toString(), "LEFT");

				final StringBuilder whereClause = new StringBuilder();
				List<Object> params = new ArrayList<>();
				whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
				params.add(Boolean.FALSE);

				List<HierarchyViewNode> firstLevelObjs = new ArrayList<>();
				Map<String, Object> whereClauseMap = new HashMap<>();
				// Non Parent Obj Filters
				buildWhereClauseForFirstLevelObjectives(filter, objQuery, whereClause, params, firstLevelObjs, connection, whereClauseMap);

				// STATUS
				if (!(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById()) &&
						filter.getObjectiveId() != null) && CollectionUtils.isNotEmpty(filter.getStatusIds())) {
					String commaList = String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")));
					whereClause.append(" AND ");
					whereClause.append("o.").append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					params.addAll(filter.getStatusIds());
				}
				// CYCLE
				if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {
					String commaList = String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")));
					whereClause.append(" AND ");
					whereClause.append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					params.addAll(filter.getCycleIds());
				}

				setHierarchyObjectivesFromQuery(filter, connection, resultList, objQuery, whereClause, params, firstLevelObjs, whereClauseMap);

				// toMap throws on a duplicate id, and that exception falls to the catch below;
				// resultList is still returned, but its related data may be only partly set.
				Map<Long, Objective> objMap =  resultList.stream()
						.collect(Collectors.toMap(Objective::getId, obj -> obj));
				setLabels(connection, objMap);
				setSharedUsers(connection, objMap);
				setSharedTeams(connection, objMap);
				setCreatedAndModifiedBy(null, objMap);

				Map<Long, List<Objective>> teamTypeObjectives = getTeamTypeObjMap(resultList);
				setTeamTypes(connection, teamTypeObjectives);
			} catch (Exception e) {
				logger.error("Exception in findHierarchyObjectives", e);
			}
			return resultList;
		});
	}

	private void setHierarchyObjectivesFromQuery(ObjectiveHierarchyFilter filter, Connection connection, List<Objective> resultList, JdbcQuery objQuery, StringBuilder whereClause, List<Object> params, List<HierarchyViewNode> firstLevelObjs, Map<String, Object> whereClauseMap) throws SQLException {
		// Owner and team searches only take the batched path when their id is set; any other
		// search, or a missing owner or team id, runs the single query built from the where clause
		// as it stands.
		if ((ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById()) && filter.getOwnerId() != null) ||
				ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById()) && filter.getTeamId() != null) {
			// Owner/Team filter: fetch the first-level objectives by their ids, in batches
			List<Long> objIds = firstLevelObjs.stream().map(HierarchyViewNode::getId).collect(Collectors.toList());
			// Id lists are split into chunks of at most 1000 so that no single IN list grows past
			// that many bind parameters; with 2,500 first-level ids this runs three queries of
			// 1000, 1000 and 500 ids, all appending into the same resultList.
			List<List<Long>> batches = CommonUtils.getTypeChunkList(objIds, 1000);
			for (List<Long> batch : batches) {
				// Each batch starts from a fresh copy of the shared where clause and parameters,
				// so ids from one batch never leak into the next; the placeholders and the values
				// must stay in the same order.
				StringBuilder where = new StringBuilder(whereClause);
				List<Object> newParams = new ArrayList<>(params);
				// An empty batch adds no IN filter at all, so that query falls back to the base
				// filters alone and can return far more than the first-level objectives.
				if (!batch.isEmpty()) {
					String commaList = String.join(", ", Iterables.transform(batch, Functions.constant("?")));
					where.append(" AND ");
					where.append("o.").append("id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
					newParams.addAll(batch);
				}

				// The same JdbcQuery is reused for every batch, so its where clause is replaced
				// before each getSql call; building the SQL before setting the where clause would
				// run the previous batch's filter.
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
     * Appends conditions to whereClause and values to params in the same order as their '?'
     * markers. For owner, team and unit searches it also fills firstLevelObjs from the in-memory
     * hierarchy. Only the first matching search type whose id is non-null applies. Otherwise it
     * falls back to company objectives with no live link.
     */
    private void buildWhereClauseForFirstLevelObjectives(ObjectiveHierarchyFilter filter, JdbcQuery objQuery, StringBuilder whereClause,
                                                         List<Object> params, List<HierarchyViewNode> firstLevelObjs, Connection connection,
                                                         Map<String, Object> whereClauseMap)   {
        if(ObjectiveHierarchySearchByEnum.OBJECTIVE.getType().equals(filter.getSearchById())
                && filter.getObjectiveId() != null) {
            whereClause.append(" AND ").append("o.").append("id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());

        } else if(ObjectiveHierarchySearchByEnum.OWNER.getType().equals(filter.getSearchById())
                && filter.getOwnerId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            // The hierarchy is built with a fresh read-only executor, independent of the
            // connection passed in.
            Common.findFirstLevelObjByOwner(filter.getOwnerId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(filter.getOwnerId());

        } else if(ObjectiveHierarchySearchByEnum.TEAM.getType().equals(filter.getSearchById())
                && filter.getTeamId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            Common.findFirstLevelObjByTeam(filter.getTeamId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ?");
            // A team search restricts results to team-type objectives as well as the team id.
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            whereClause.append(" AND ").append("o.").append("team_id".toUpperCase()).append(" = ?");
            params.add(filter.getTeamId());

        } else if(ObjectiveHierarchySearchByEnum.UNIT.getType().equals(filter.getSearchById())
                && filter.getUnitId() != null) {
            HierarchyViewNode rootNode = buildHierarchy();
            Common.findFirstLevelObjByUnit(filter.getUnitId(), rootNode.getChildren(), firstLevelObjs);
            whereClause.append(" AND ").append("o.").append("unit_id".toUpperCase()).append(" = ?");
            params.add(filter.getUnitId());

        } else {
            // The fallback is top-level company objectives: company type, and either unlinked or
            // with only deleted links.
            whereClause.append(" AND ").append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());

            List<Object> paramObjLinkSubQuery = new ArrayList<>();
            try {
                String objLinkSubQuery = buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "ol");
                whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("ol.").append("link_id".toUpperCase());

                // The alias "ol" must match the alias passed to buildObjLinkSubQuery, because the
                // subquery refers to ol.LINK_ID.
                objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT");
                objQuery.alias(ObjectiveLinkEntity.class, "ol");
                whereClause.append(" AND ").append("((").append("ol.").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
                if(!objLinkSubQuery.isEmpty()) {
                    whereClause.append(" OR ").append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
                    params.addAll(paramObjLinkSubQuery);
                }
                whereClause.append(")");
            } catch (SQLException e) {
                logger.error("Exception in buildWhereClauseForFirstLevelObjectives", e);
            }
        }
    }

    private void setHierarchyObjectives(Connection connection, String sql, JdbcQuery objQuery, List<Objective> resultList,
                                        Map<String, Object> whereClauseMap) throws SQLException {

        // The NOT EXISTS subquery is built as separate SQL and spliced in only after the outer SQL
        // is generated. The placeholder goes at the end of the WHERE clause, so the subquery's
        // parameters come last in params. Moving the placeholder earlier would misalign the
        // positional bindings.
        if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
            sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
        }

        // The scroll-insensitive, read-only settings are passed here; JdbcQuery then applies its
        // own statement and result-set properties.
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            objQuery.setParameters(stmt);
            objQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery()) {
                objQuery.setQueryResultSetProperties(rs);

                while (rs.next()) {
                    Objective objectiveVo = ObjectiveBuilder.build(rs);

                    resultList.add(objectiveVo);
                }
            }

        }
    }

    private HierarchyViewNode buildHierarchy() {
        // This is a synthetic root with id 0 that holds all first-level objectives as children. It
        // is never stored.
        HierarchyViewNode rootNode = new HierarchyViewNode(0L, 0L, 0L, null, 0L);

        // The executor is read-only and does not require a new transaction. Exceptions inside are
        // logged and not rethrown, so the caller may receive a partial or empty tree.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute((Connection connection) -> {
            try {

                StringBuilder fields = new StringBuilder();
                fields.append("o.").append("id".toUpperCase()).append(", ");
                fields.append("o.").append("owner_id".toUpperCase()).append(", ");
                fields.append("o.").append("unit_id".toUpperCase()).append(", ");
                fields.append("o.").append("team_id".toUpperCase());

                JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("link_id".toUpperCase());

                objQuery.join(ObjectiveLinkEntity.class, on.toString(), "LEFT").alias(ObjectiveLinkEntity.class, "l");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                List<Object> paramObjLinkSubQuery = new ArrayList<>();
                Map<String, Object> whereClauseMap = new HashMap<>();

                String objLinkSubQuery = buildObjLinkSubQuery(connection, paramObjLinkSubQuery, "l");
                whereClauseMap.put("objLinkSubQuery", objLinkSubQuery);

                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                // An objective is first-level when it has no link row at all, or when every link
                // row for it is deleted (NOT EXISTS over non-deleted links). The LEFT join keeps
                // unlinked objectives in the result with a NULL LINK_ID.
                whereClause.append(" AND ").append("((").append("l.").append("link_id".toUpperCase()).append(" IS NULL ").append(")");
                if(!objLinkSubQuery.isEmpty()) {
                    whereClause.append(" OR ").append("(NOT EXISTS (").append("$OBJ_LINK_NOT_EXISTS_SUBQUERY$").append("))");
                    params.addAll(paramObjLinkSubQuery);
                }
                whereClause.append(")");

                objQuery.where(whereClause.toString(), params.toArray());

                String sql = objQuery.getSql(ObjectiveEntity.class);
                // The same splice as in setHierarchyObjectives. If objLinkSubQuery is empty, the
                // placeholder was never appended, so no replacement happens.
                if(sql.indexOf("$OBJ_LINK_NOT_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJ_LINK_NOT_EXISTS_SUBQUERY$", whereClauseMap.get("objLinkSubQuery").toString());
                }

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    objQuery.setParameters(stmt);
                    objQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        objQuery.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            Long id = rs.getLong(1);
                            Long ownerId = rs.getLong(2);
                            Long unitId = rs.getLong(3);
                            // wasNull applies to the column read just before it, so each check
                            // must follow its own getLong.
                            if (rs.wasNull()) unitId = null;
                            Long teamId = rs.getLong(4);
                            if (rs.wasNull()) teamId = null;

                            // Every first-level node gets the synthetic root's id 0 as its parent.
                            HierarchyViewNode node = new HierarchyViewNode(id, rootNode.getId(), teamId, ownerId, unitId);
                            rootNode.addChild(node);
                        }
                    }

                }
            } catch (Exception e) {
                logger.error("Exception in buildHierarchy", e);
            }
            return null;
        });

        // Children are attached in a second, separate query once the first-level nodes are known.
        setChildern(rootNode);
        return rootNode;
    }

    /**
     * Returns the subquery SQL, or an empty string if building it failed. Callers only add the NOT
     * EXISTS branch when the result is non-empty.
     */
    private String buildObjLinkSubQuery(Connection connection, List<Object> paramObjLinkSubQuery, String alias) throws SQLException {
        String linkQStr = "";
        try {
            JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "id".toUpperCase(), false);
            linkQ.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");

            StringBuilder where = new StringBuilder();
            where.append("link_id".toUpperCase()).append(" = ").append(alias).append(".").append(linkQ.processId("link_id".toUpperCase()));
            where.append(" AND ").append("is_deleted".toUpperCase()).append(" = ?");
            paramObjLinkSubQuery.add(Boolean.FALSE);
            // The subquery's own is_deleted flag is also added to paramObjLinkSubQuery, and
            // callers append that list to their outer parameter list. Its position there has to
            // match where the placeholder text sits in the final SQL.
            linkQ.where(where.toString(), new Object[] {paramObjLinkSubQuery});

            linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);
        } catch (SQLException e) {
            logger.error("Exception in buildObjLinkSubQuery", e);
        }
        return linkQStr;
    }

    private void setChildern(HierarchyViewNode rootNode) {
        Map<Long, HierarchyViewNode> localCache = new HashMap<>();
        for(HierarchyViewNode n: rootNode.getChildren()) {
            localCache.put(n.getId(), n);
        }

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        executor.execute((Connection connection) -> {
            try {

                StringBuilder fields = new StringBuilder();
                fields.append("o.").append("id".toUpperCase()).append(", ");
                fields.append("o.").append("owner_id".toUpperCase()).append(", ");
                fields.append("o.").append("unit_id".toUpperCase()).append(", ");
                fields.append("o.").append("team_id".toUpperCase()).append(", ");
                fields.append("l.").append("source_id".toUpperCase());

                JdbcQuery objQuery = new JdbcQuery(connection, ao, fields.toString(), false);
                objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("o.").append("id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("link_id".toUpperCase());

                // This is an inner join, so only objectives with a live (non-deleted) link row are
                // returned. These are exactly the non-root children.
                objQuery.join(ObjectiveLinkEntity.class, on.toString()).alias(ObjectiveLinkEntity.class, "l");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                whereClause.append(" AND ").append("l.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);

                objQuery.where(whereClause.toString(), params.toArray());
                // Ordering by SOURCE_ID groups the children of one parent together. The loop below
                // then reuses parentNode and only looks up the cache when the parent changes.
                objQuery.order("source_id".toUpperCase()+" ASC");

                String sql = objQuery.getSql(ObjectiveEntity.class);

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    objQuery.setParameters(stmt);
                    objQuery.setQueryStatementProperties(stmt);

                    List<HierarchyViewNode> missedParents = new ArrayList<>();
                    try (ResultSet rs = stmt.executeQuery()) {
                        objQuery.setQueryResultSetProperties(rs);

                        HierarchyViewNode parentNode = null;
                        while (rs.next()) {
                            Long objId = rs.getLong(1);
                            Long ownerId = rs.getLong(2);
                            Long unitId = rs.getLong(3);
                            if (rs.wasNull()) unitId = null;
                            Long teamId = rs.getLong(4);
                            if (rs.wasNull()) teamId = null;
                            // getLong returns 0 for SQL NULL. Owner and parent ids are not
                            // null-checked, so a NULL becomes 0. Team and unit ids below are reset
                            // to null instead.
                            Long parentId = rs.getLong(5);

                            HierarchyViewNode node = new HierarchyViewNode(objId, parentId, teamId, ownerId, unitId);

                            // The cache starts with the first-level nodes from buildHierarchy.
                            // Every row's node is added after it is read, so a parent that is
                            // itself a child is found once its own row has been seen.
                            if(parentNode == null || !parentNode.getId().equals(parentId)) {
                                parentNode = localCache.get(parentId);
                            }

                            if(parentNode != null) {
                                parentNode.addChild(node);
                            } else {
                                // A parent whose row comes later in the result is not yet cached.
                                // The node is kept and attached after the full pass, when every
                                // returned objective is in localCache.
                                missedParents.add(node);
                            }
                            localCache.put(node.getId(), node);
                        }
                    }

                    if(!missedParents.isEmpty()) {
                        for(HierarchyViewNode node: missedParents) {
                            // By now localCache holds every node, so a miss here means the parent
                            // was not returned at all, for example a deleted or
                            // first-level-excluded objective. The node is then left out of the
                            // tree.
                            HierarchyViewNode parentNode = localCache.get(node.getParentId());
                            if(parentNode != null) {
                                parentNode.addChild(node);
                            } else {
                                logger.error("########### No parent found for obj while building hierarchy = {}", node.getId());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in setChildern", e);
            }
            return null;
        });
    }

    public Long findTeamAssociatedCount(Long companyId, Long teamId, List<Long> typeIds) {
        List<Object> params = new ArrayList<>();
        params.add(teamId);
        params.add(Boolean.FALSE);
        params.addAll(typeIds);
        // Produces one '?' per type id, e.g. typeIds [3, 5] gives "?, ?". Params are added as team
        // id, FALSE, then the type ids, matching the marker order.
        String commaList =  String.join(", ", Iterables.transform(typeIds, Functions.constant("?")));
        StringBuilder qStr = new StringBuilder("team_id".toUpperCase()).append(" = ? ")
                .append(" AND ")
                .append("is_deleted".toUpperCase()).append(" = ? ")
                .append(" AND ")
                .append("objective_type".toUpperCase()).append(" IN ( ").append(commaList).append(" ) ");


        Query query = Query.select().where(qStr.toString(), params.toArray());
        return (long) ao.count(ObjectiveEntity.class, query);
    }

    public List<Objective> findObjSharedWithTeam(Long companyId, Long teamId) {
        String objTeamsAlias = "ot";
        String objAlias = "o";
        String teamAlias = "t";
        StringBuilder qStr = new StringBuilder(teamAlias).append(".").append("id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");

        // Objectives are reached through the sharing table to the team. An objective appears once
        // for each sharing row that matches the team id.
        Query query = Query.select()
                .alias(ObjectiveEntity.class, objAlias)
                .alias(ObjectiveTeamSharingEntity.class, objTeamsAlias)
                .join(ObjectiveTeamSharingEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objTeamsAlias + "." + "objective_id".toUpperCase())
                .alias(TeamEntity.class, teamAlias)
                .join(TeamEntity.class, objTeamsAlias + "." + "team_id".toUpperCase() + " = " + teamAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), teamId, Boolean.FALSE);

        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);

        List<Objective> objectives = ObjectiveConverter.objEntiColleToObjeColle(lst,new ObjectiveConverterConfig());

        // One extra query runs per objective to load all teams it is shared with, not only teamId.
        // sharedTeams is left untouched when there are none.
        for (Objective obj : objectives) {
            ObjectiveTeamSharingEntity[] team = ao.find(ObjectiveTeamSharingEntity.class,
                    Query.select().where("OBJECTIVE_ID = ?", obj.getId()));

            if (team != null && team.length > 0) {
                List<TeamEntity> teams = new ArrayList<>();

                for (ObjectiveTeamSharingEntity entity : team) {
                    teams.add(entity.getTeam());
                }
                Set<? extends Team> teamSharingsList = TransformUtils.toTeamImplCollection(teams);
                obj.setSharedTeams(teamSharingsList);
            }
        }
        return objectives;
    }

    public Objective removeTeamSharing(Long companyId, ObjectiveVo objectiveVo) {

        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        // A second, separate conversion serves as the before-image for history. Related entities
        // are loaded into it before deleteObjectiveTeams changes them.
        Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        setObjectiveRelatedEntity(oldState);

        // Existing sharings are deleted first and then recreated from objectiveVo's teams. The net
        // effect is that the stored set equals the one in the VO.
        deleteObjectiveTeams(objective.getId(), objectiveVo);

        createObjectiveTeams(objective, objectiveVo.getSharedTeams());

        objective.setOldState(oldState);
        // History is written after the change, with oldState attached, so the record holds both
        // states.
        createObjectiveHistory(objective, HistoryAction.UPDATED);

        return objective;
    }

    public List<Objective> findAllLabelAssociated(Long companyId,Long labelId) {
        String objLabelsAlias = "ol";
        String objAlias = "o";
        String labelAlias = "l";
        StringBuilder qStr = new StringBuilder(labelAlias).append(".").append("id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ?");
        // A label-to-objective join restricted to non-deleted objectives. Each result then gets
        // its full label set loaded.
        Query query = Query.select()
                .alias(ObjectiveEntity.class, objAlias)
                .alias(ObjectiveLabelEntity.class, objLabelsAlias)
                .join(ObjectiveLabelEntity.class, objAlias + "." + "id".toUpperCase() + " = " + objLabelsAlias + "." + "objective_id".toUpperCase())
                .alias(LabelEntity.class, labelAlias)
                .join(LabelEntity.class, objLabelsAlias + "." + "label_id".toUpperCase() + " = " + labelAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), labelId, Boolean.FALSE);

        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, query);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);

        List<Objective> list = ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());

        for(Objective objective: list) {
            setObjectiveLabels(objective);
        }
        return list;

    }

    public Objective removeAssociatedLabel(Long companyId,ObjectiveVo objectiveVo) {

        ObjectiveEntity entity = ao.get(ObjectiveEntity.class, objectiveVo.getId());
        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

        // The before-image is loaded with labels before deleteObjectiveLabel runs, so history can
        // show the removed labels.
        Objective oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        setObjectiveLabels(oldState);

        deleteObjectiveLabel(objective.getId(), objectiveVo);

        // Labels are rebuilt from objectiveVo after the delete, leaving exactly the VO's labels
        // stored.
        createObjectiveLabel(objective, objectiveVo.getLabels());

        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);
        return objective;
    }

    /**
     * Updates only the weightage of a link that exists and is not deleted, then records an UPDATED
     * history entry either way; oldState stays null when nothing was changed.
     */
    public ObjectiveLink updateAlignmentWeight(Long companyId, ObjectiveLinkVo linkVo) {

        ObjectiveLinkEntity entity =  ao.get(ObjectiveLinkEntity.class, linkVo.getId());

        ObjectiveLinkConverterConfig objectiveLinkConverterConfig =  new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveLink oldState = null;
        if (entity != null && entity.getIsDeleted().equals(Boolean.FALSE)) {
            oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);

            entity.setWeightage(linkVo.getWeightage());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }

        // Converts the entity even when the lookup returned null or a deleted link; the history
        // entry is written regardless.
        ObjectiveLink objectiveLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig);
        objectiveLink.setOldState(oldState);
        createObjectiveLinkHistory(objectiveLink, HistoryAction.UPDATED);
        return objectiveLink;
    }

    public Page<ObjectiveHistory> getHistory(Long companyId, Pageable pageable, HistoryFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveHistoryConverterConfig config) {

        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
        // Executor is created with read-only true and requiresNew false, so the history read joins
        // any surrounding transaction instead of opening its own.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute( connection -> {

            List<ObjectiveHistory> resultList = new ArrayList<ObjectiveHistory>();
            int totalCount = 0;

            try {

                final String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
                JdbcQuery historyQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                historyQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h")
                        .alias(HistoryRevisionEntity.class, "hr").alias(ObjectiveEntity.class, "o");

                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                historyQuery.join(HistoryRevisionEntity.class, on.toString(), "LEFT");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                buildHistoryWhereClause(historyQuery, whereClause, params, filter);
                // Only the placeholder tokens are put into the WHERE text here; the real
                // permission subqueries from vpf are swapped in after the SQL is generated, so
                // both the count SQL and the page SQL must go through replacePermissionSubQueries
                // before they are prepared.
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                StringBuilder orderClause = buildHistoryOrderClause(pageable);

                historyQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is taken before the ORDER clause is added, so the count query
                // carries the filters and parameters but no ordering; both statements bind the
                // same parameter list.
                String countSql = historyQuery.getSql(ObjectiveHistoryEntity.class, true);
                historyQuery.order(orderClause.toString());

                String sql = historyQuery.getSql(ObjectiveHistoryEntity.class);

                // Both strings get the same substitution; if only one were replaced, the total and
                // the page rows would be computed against different permission rules.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    historyQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalCount = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // The page query is skipped when the count is zero, so an empty result costs
                    // one round trip.
                    if (totalCount > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {

                            historyQuery.setParameters(stmt);
                            historyQuery.setQueryStatementProperties(stmt);

                            try (ResultSet resultSet = stmt.executeQuery()) {

                                historyQuery.setQueryResultSetProperties(resultSet);

                                while (resultSet.next()) {
                                    ObjectiveHistory objHistory = ObjectiveHistoryBuilder.build(resultSet);
                                    resultList.add(objHistory);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getHistory", e);
            }

            // Runs even after a failed query, on a possibly empty list; custom field lookup
            // returns early when no history row references a custom field.
            setHistoryRelatedData(connection, resultList, config);

            // The total is the full match count from the count query, not the size of this page,
            // so PageImpl can report page counts correctly.
            return new PageImpl(resultList, pageable, totalCount);
        });
    }

    /**
     * Builds the ORDER BY text for history. With no sort requested it defaults to newest revision
     * first; e.g. an unsorted request yields "hr.CREATED DESC, h.ID ASC".
     */
    private StringBuilder buildHistoryOrderClause(final Pageable pageable) {

        StringBuilder orderClause = new StringBuilder();

        Sort sort = pageable.getSort();
        if (sort.isUnsorted()) {
            sort = Sort.by(Sort.Direction.DESC, "created");
        }

        for (Sort.Order order : sort) {
            final String by = order.getProperty();
            final Sort.Direction dir = order.getDirection();

            if ("CREATED".equalsIgnoreCase(by)) {
                if (orderClause.length() > 0) {
                    orderClause.append(", ");
                }

                orderClause.append("hr.").append("created".toUpperCase()).append(" ").append(dir.name());
                // h.ID is added as a tie breaker so rows sharing one revision time keep a stable
                // order across pages.
                orderClause.append(", ").append("h.").append("id".toUpperCase()).append(" ").append(Sort.Direction.ASC);
            } else {
                // Other properties are mapped to a column name by ObjectiveEntity; names that do
                // not map are silently dropped, and if none map the clause may stay empty.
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

    /**
     * Appends to whereClause and params in step, so the n-th "?" always matches the n-th
     * parameter; any new condition must add both together.
     */
    private void buildHistoryWhereClause(JdbcQuery historyQuery, StringBuilder whereClause, List<Object> params, HistoryFilter filter) {
        // This condition references alias "o", so the query only binds it when a join to
        // ObjectiveEntity is added below; with neither objective nor key result id set there is no
        // such join here.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        if (filter.getObjectiveId() != null) {
            StringBuilder on = new StringBuilder();
            on.append("h.").append("obj_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class, on.toString());

            whereClause.append(" AND ");
            whereClause.append("h.").append("obj_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());
        }

        // A key result filter reaches the objective through kr.OBJECTIVE_ID; if an objective id is
        // given too, ObjectiveEntity is joined a second time.
        if (filter.getKeyResultId() != null) {

            StringBuilder on = new StringBuilder();
            on.append("h.").append("kr_id".toUpperCase());
            on.append(" = ");
            on.append("kr.").append("id".toUpperCase());
            historyQuery.join(KeyResultEntity.class, on.toString()).alias(KeyResultEntity.class, "kr");

            on = new StringBuilder();
            on.append("kr.").append("objective_id".toUpperCase());
            on.append(" = ");
            on.append("o.").append("id".toUpperCase());
            historyQuery.join(ObjectiveEntity.class, on.toString());

            whereClause.append(" AND ");
            whereClause.append("h.").append("kr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }

        if (filter.getType() != null) {
            whereClause.append(" AND ");
            whereClause.append("h.").append("type".toUpperCase()).append(" = ?");
            params.add(filter.getType());
        }
    }

    private void setHistoryRelatedData(Connection connection, List<ObjectiveHistory> resultList, ObjectiveHistoryConverterConfig config){

        if(config.getCustomFieldConverterConfig()!=null) {
            setHistoryCustomFields(connection, resultList);
        }
    }

    /**
     * Replaces each history row's custom field stub with a CustomFieldVo read in one IN query over
     * the distinct ids; rows whose field was not found get null.
     */
    private void setHistoryCustomFields(Connection connection, List<ObjectiveHistory> historyList) {

        Set<Long> cfIds = Optional.ofNullable(historyList).orElse(Collections.emptyList()).stream()
                .filter(h -> h.getCustomField() != null)
                .map(ObjectiveHistory::getCustomField)
                .map(CustomField::getId)
                .collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(cfIds)) {
            return;
        }

        Map<Long,CustomFieldVo> idCfMap = new HashMap<>();
            List<String> cfFields = new ArrayList<String>();
            cfFields.add("cf." + "id".toUpperCase());
            cfFields.add("cf." + "name".toUpperCase());
            cfFields.add("cf." + "type".toUpperCase());
            final String cfFieldsStr = StringUtils.join(cfFields, ",");

            List<Object> params = new ArrayList<>();
            StringBuilder whereClause = new StringBuilder();
            try {

                JdbcQuery cfQuery = new JdbcQuery(connection, ao, cfFieldsStr, false);
                cfQuery.alias(CustomFieldEntity.class, "cf");
                // One "?" per distinct id, e.g. ids {4, 9} give "?, ?"; the ids themselves are
                // bound as parameters in the same set iteration order.
                final String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
                whereClause.append( "cf."+"id".toUpperCase() + " IN ( " + idCommaList + " ) ");
                params.addAll(cfIds);
                cfQuery.where(whereClause.toString(), params.toArray());
                String cfQuerySql = cfQuery.getSql(CustomFieldEntity.class);

                try (PreparedStatement stmtLabels = connection.prepareStatement(cfQuerySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    cfQuery.setParameters(stmtLabels);

                    try (ResultSet rsLabels = stmtLabels.executeQuery()) {
                        while (rsLabels.next()) {

                            long cfId = rsLabels.getLong(1);
                            String cfName = rsLabels.getString(2);
                            int cfType = rsLabels.getInt(3);

                            CustomFieldVo cfVo = new CustomFieldVo();

                            cfVo.setId(cfId);
                            cfVo.setName(cfName);
                            cfVo.setType(cfType);

                            idCfMap.put(cfId, cfVo);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in setHistoryCustomFields", e);
            }

            for (ObjectiveHistory objHis: historyList){

                if(objHis.getCustomField()!=null) {
                    CustomFieldVo cfVo = idCfMap.get(objHis.getCustomField().getId());
                    objHis.setCustomField(cfVo);
                }
            }
    }

    /**
     * Case-insensitive substring search over non-deleted teams, sorted by name; a null query
     * matches every name.
     */
    public List<Team> searchForTeamPicker(Long companyId, String query,
                                                   Pageable pageable, Long teamType, Boolean isActive,
                                                   List<Long> units, boolean checkUnit) {

        query = (query != null) ? query : "";

        Query q = Query.select()
                .from(TeamEntity.class)
                .alias(TeamEntity.class, "t");
        StringBuilder qStr = new StringBuilder();
        final List params = new ArrayList<>();
        qStr.append("t.").append("deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);

        // The active filter is applied only for TRUE; FALSE or null both return active and
        // inactive teams.
        if(Boolean.TRUE.equals(isActive)){
            qStr.append(" AND ").append("t.").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }

        String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
        qStr.append(" AND ");
        qStr.append("LOWER(t.").append(nameColumn).append(") LIKE ?");
        // The search text is not escaped, so "%" or "_" typed by the user act as wildcards.
        params.add("%" + query.toLowerCase() + "%");

        Optional<Setting> setting = settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());

        // When team types serve as objective levels, a null teamType means teams with no label
        // rather than any label.
        if (teamTypeAsLevelEnabled) {

            if (teamType != null) {

                qStr.append(" AND ");
                qStr.append("t.").append("label_id".toUpperCase()).append(" = ?");
                params.add(teamType);
            } else {

                qStr.append(" AND ");
                qStr.append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }

        Optional<Setting> opt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = opt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(Boolean.FALSE);
        // With units enabled and checked, an empty or null unit list restricts to teams without a
        // unit instead of returning all.
        if (unitsEnabled && checkUnit) {
            if (CollectionUtils.isNotEmpty(units)) {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
                qStr.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");

                params.addAll(units);
            } else {
                qStr.append(" AND ").append("t.").append("unit_id".toUpperCase()).append(" IS NULL ");
            }
        }

        q.order(nameColumn + " asc");
        q.where(qStr.toString(), params.toArray());

        // A null pageable returns every match with no offset or limit.
        if (pageable != null) {
            q.offset((int) (pageable.getOffset())).limit(pageable.getPageSize());
        }

        TeamEntity[] entities = ao.find(TeamEntity.class, q);

        TeamConverterConfig teamConverterConfig = new TeamConverterConfig();

        teamConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        teamConverterConfig.setLeadConverterConfig(new UserConverterConfig());

        return Arrays.asList(entities)
                .stream().map(tEntity -> TeamConverter.teamEnityToVo(tEntity, teamConverterConfig))
                .collect(Collectors.toList());
    }

    /**
     * statusIds must not be empty: an empty list produces "IN ( )", which is not valid SQL.
     * Parameter order is false, each status, then cycleId, matching the "?" order in the clause.
     */
    public List<Objective> findObjCycleAssociated(Long companyId, List<Long> statusIds, Long cycleId) {

        List<Object> params = new ArrayList<>();
        params.add(Boolean.FALSE);
        params.addAll(statusIds);
        params.add(cycleId);

        final String commaList = String.join(", ", Iterables.transform(statusIds, Functions.constant("?")));
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(whereClause.toString(), params.toArray())
                .order("id".toUpperCase());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return ObjectiveConverter.objEntiColleToObjeColle(lst, new ObjectiveConverterConfig());
    }

    /**
     * Returns every non-deleted objective in the cycle, ordered by id, converted with the caller's
     * config.
     */
    public List<Objective> findAllObjCycleAssociated(Long companyId, Long cycleId, ObjectiveConverterConfig objConverterConfig) {

        List<Object> paramArray = new ArrayList<>();
        paramArray.add(Boolean.FALSE);
        paramArray.add(cycleId);

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(whereClause.toString(), paramArray.toArray())
                .order("id".toUpperCase());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return ObjectiveConverter.objEntiColleToObjeColle(lst, objConverterConfig);
    }

    /**
     * Applies only the non-null fields among isDeleted, status and isArchived; a null leaves the
     * stored value unchanged. The history entry is written even when no entity was found.
     */
    public Objective updateAssociatedObjective(Long companyId, ObjectiveVo objectiveVo) {

        ObjectiveEntity entity =  ao.get(ObjectiveEntity.class, objectiveVo.getId());

        Objective oldState = null;
        if (entity != null) {

            oldState = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());

            if (objectiveVo.getIsDeleted() != null) {
                entity.setIsDeleted(objectiveVo.getIsDeleted());
            }

            if (objectiveVo.getStatus() != null) {
                entity.setStatus(objectiveVo.getStatus());
            }

            if (objectiveVo.getIsArchived() != null) {
                entity.setIsArchived(objectiveVo.getIsArchived());
            }

            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();

        }

        Objective objective = ObjectiveConverter.toObjectiveImpl(entity, new ObjectiveConverterConfig());
        objective.setOldState(oldState);
        createObjectiveHistory(objective, HistoryAction.UPDATED);

        return objective;
    }

    /**
     * Counts before ordering and paging are added to q, so the total covers all matches; the same
     * Query is then reused for the page. Null filters or empty filter lists add no condition.
     */
    public Page<Objective> findAll(Long companyId, ObjectiveFilterVo filters, Pageable req, ObjectiveConverterConfig objConfig, Boolean isDeleted) {

        List<Object> paramArray = new ArrayList<>();

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(isDeleted);

        if (filters != null && CollectionUtils.isNotEmpty(filters.getCycles())) {

            String objCycleIdsList = String.join(", ", Iterables.transform(filters.getCycles(), Functions.constant("?")));

            whereClause.append(" AND ").append("objective_cycle_id".toUpperCase()).append(" IN ( " + objCycleIdsList + " ) ");
            paramArray.addAll(filters.getCycles());
        }

        if (filters != null && CollectionUtils.isNotEmpty(filters.getStatuses())) {

            String statusList = String.join(", ", Iterables.transform(filters.getStatuses(), Functions.constant("?")));

            whereClause.append(" AND ").append("status".toUpperCase()).append(" IN ( " + statusList + " ) ");
            paramArray.addAll(filters.getStatuses());
        }


        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());

        // ao.count runs on the filtered query only; adding order, offset or limit before this line
        // would change the count on some databases.
        int total = ao.count(ObjectiveEntity.class, q);

        q.order("id".toUpperCase())
                .offset((int) req.getOffset())
                .limit(req.getPageSize());

        final ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);

        final List<ObjectiveEntity> lst = Lists.newArrayList(entities);

        return new PageImpl(ObjectiveConverter.objEntiColleToObjeColle(lst, objConfig), req, total);
    }

	/**
	 * Method to find all parent alignment related to set of objective Ids
	 */
	@Override
	public List<ObjectiveLink> findParentAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		// One "?" per id, in list order, so the id values can be bound in the same order.
		String placeholders = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		StringBuilder whereCl = new StringBuilder();
		whereCl.append("ol." + "link_id".toUpperCase()).append( " IN ( " ).append(placeholders).append(")");
		Object [] objArray = Iterables.toArray(objectiveIds, Object.class); 
		List<Object> params = new ArrayList<>();
        Collections.addAll(params, objArray);
		
        // The deleted flag is bound after the ids, matching the order of placeholders.
        whereCl.append(" AND ").append("ol."+"is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o").
				alias(ObjectiveLinkEntity.class, "ol").join(ObjectiveLinkEntity.class, "ol." + "link_id".toUpperCase()+ " = o."+querySelect).
				where(whereCl.toString(),params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, row -> {
			result.add(row.getId());
		});
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		for (Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo linkObjective = new ObjectiveVo();
			linkObjective.setId(id);
			olink.setLinkObjective(linkObjective);
			parentLinks.add(olink);
		}
		
		return parentLinks;
	}

	/**
	 * Method to find all child alignment related to set of objective Ids
	 */
	@Override
	public List<ObjectiveLink> findChildAlignmentsByIds(Long companyId, List<Long> objectiveIds) {
		List<Long> result = new ArrayList<>();
		String querySelect = "id".toUpperCase();
		String placeholders = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
		Object [] objArray = Iterables.toArray(objectiveIds, Object.class); 
		StringBuilder whereCl = new StringBuilder();
		List<Object> params = new ArrayList<>();
		whereCl.append("ol." + "source_id".toUpperCase()).append( " IN ( " ).append(placeholders).append(")");
        Collections.addAll(params, objArray);
		
        whereCl.append(" AND ").append("ol."+"is_deleted".toUpperCase()).append(" = ? ");
		params.add(Boolean.FALSE);
		
		Query query = Query.select(querySelect).alias(ObjectiveEntity.class, "o").
				alias(ObjectiveLinkEntity.class, "ol").join(ObjectiveLinkEntity.class, "ol." + "source_id".toUpperCase()+ " = o."+querySelect).
				where(whereCl.toString(),params.toArray());
		
		ao.stream(ObjectiveEntity.class, query, row -> {
			result.add(row.getId());
		});
		List<ObjectiveLink> childLinks = new ArrayList<>();
		for (Long id : result) {
			ObjectiveLinkVo olink = new ObjectiveLinkVo();
			ObjectiveVo sourceObjective = new ObjectiveVo();
			sourceObjective.setId(id);
			olink.setSourceObjective(sourceObjective);
			childLinks.add(olink);
		}
		
		return childLinks;
	}

	/**
	 * The view's counts grouped by the pie chart attribute named by groupBy.
	 */
	@Override
	public Map<String, Float> getConfluenceStats(Long companyId, User user, ObjectiveViewVo viewVo, String groupBy,
			ViewPermFilter vpf) {
		Map<String, Float> stats = new LinkedHashMap<>();
		getPieChartData(companyId, viewVo, user, vpf, OkrPieChartAttributesEnum.valueOf(groupBy.toUpperCase()))
				.forEach((key, count) -> stats.put(key, count.floatValue()));
		return stats;
	}

	/**
	 * One page of the view's objectives, as the OKR list searches them.
	 */
	@Override
	public Page<Objective> getConfluenceData(Long companyId, User user, ObjectiveViewVo viewVo,
			PageRequest pageRequest, ViewPermFilter vpf) {
		return search(companyId, user, pageRequest, viewVo, vpf, new ObjectiveConverterConfig()).getPage();
	}

	/**
	 * This always returns an empty list, so callers get no grades.
	 */
	@Override
	public List<ObjectiveGrade> getBulkGrades(Long companyId, List<Long> objectiveIds) {
		return Collections.emptyList();
	}

	/**
	 * The cloud URL is ignored, and the server URL is always returned.
	 */
	@Override
	public String getObjAttachmentFileUrl(String cloudUrl, String serverUrl) {
		return serverUrl;
	}

	/**
	 * A history row is written only when the JSON is non-blank and a revision is bound to the
	 * current HistoryRevisionContext. Otherwise the call does nothing.
	 */
	private void createObjectiveHistory(Objective objective, HistoryAction action) {
		String jsonHistVal = objective.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("type".toUpperCase(), HistoryTypeEnum.OBJECTIVE.getType()),
						new DBParam("obj_id".toUpperCase(), objective.getId()),
						new DBParam("action".toUpperCase(), action.value()),
						new DBParam("value".toUpperCase(), jsonHistVal));
			}

		}
	}

	/**
	 * For a grade on a key result, obj_id is left null and kr_id holds the key result id.
	 * Otherwise obj_id holds the objective id and kr_id stays null.
	 */
	private void createObjectiveGradeHistory(ObjectiveGrade objectiveGrade, HistoryAction action) {
		String jsonHistVal = objectiveGrade.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
						new DBParam("type".toUpperCase(), HistoryTypeEnum.GRADE.getType()),
						new DBParam("obj_id".toUpperCase(), objectiveGrade.getKeyResult() == null ? objectiveGrade.getObjective().getId() : null),
						new DBParam("kr_id".toUpperCase(), objectiveGrade.getKeyResult() != null && objectiveGrade.getKeyResult().getId() != null ? objectiveGrade.getKeyResult().getId() : null),
						new DBParam("action".toUpperCase(), action.value()), new DBParam("value".toUpperCase(), jsonHistVal));
			}

		}
	}

	/**
	 * Writes the same history value twice: first under the source objective's id, then under the
	 * link objective's id. That way the change shows in both objectives' histories. Both ends must
	 * be non-null.
	 */
	private void createObjectiveLinkHistory(ObjectiveLink objectiveLink, HistoryAction action) {
		String jsonHistVal = objectiveLink.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			for (int i = 0; i < 2; i++) {
				Long objectiveId = null;

				if (i == 0) {
					objectiveId = objectiveLink.getSourceObjective().getId();
				} else {
					objectiveId = objectiveLink.getLinkObjective().getId();
				}

				if (hr != null) {
					ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
							new DBParam("type".toUpperCase(), HistoryTypeEnum.LINK.getType()),
							new DBParam("obj_id".toUpperCase(), objectiveId),
							new DBParam("action".toUpperCase(), action.value()),
							new DBParam("value".toUpperCase(), jsonHistVal));
				}

			}
		}
	}

	private void createObjectiveRelationHistory(ObjectiveRelation objectiveRelation, HistoryAction action) {
		String jsonHistVal = objectiveRelation.getHistoryJson(action);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			// check if the history revision is available from the HistoryRevisionContext
			HistoryRevision hr = HistoryRevisionContext.getInstance().getHistoryRevision(null);
			if (hr != null) {
				ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), hr.getId()),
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
		String statusIdsList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
		
		whereClause.append("start_date".toUpperCase()).append(" <= ? ");
		paramArray.add(userLocalDate);
		
		whereClause.append(" AND ");
		whereClause.append("status".toUpperCase()).append(" IN ( ").append( statusIdsList).append(")");
		paramArray.addAll(statuses);
		
		whereClause.append(" AND ");
		whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
		paramArray.add(Boolean.FALSE);
		
		if (cycleId != null) {
			whereClause.append(" AND ");
			whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
			paramArray.add(cycleId);
		}
		
		Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
		ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
		return ObjectiveConverter.objEntiColleToObjeColle(Lists.newArrayList(entities), new ObjectiveConverterConfig());
	}

	/**
	 * Only the first row with the given type is used. The result is empty when there is none.
	 */
	@Override
	public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer confStatusType) {
		Query query = Query.select().where("conf_status_type".toUpperCase() + " = ? ", confStatusType);
		ConfidenceStatusEntity[] entities = ao.find(ConfidenceStatusEntity.class, query);
		ConfidenceStatus confStatus = null;
		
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

	/**
	 * The type is stored as given, with no check for an existing row of the same type. Audit
	 * fields are set after the row is created.
	 */
	@Override
	public ConfidenceStatus addConfStatusSetting(Long companyId, ConfidenceStatusVo confStatusVo) {
		ConfidenceStatusEntity create = ao.create(ConfidenceStatusEntity.class,
				new DBParam("name".toUpperCase(), confStatusVo.getName()),
				new DBParam("color_code".toUpperCase(), confStatusVo.getColorCode()),
				new DBParam("conf_status_type".toUpperCase(), confStatusVo.getConfStatusType()),
				new DBParam("score_range_from".toUpperCase(), confStatusVo.getScoreRangeFrom()),
				new DBParam("score_range_to".toUpperCase(), confStatusVo.getScoreRangeTo())
				);
		AOUtils.setAuditInfoOnCreate(create, authContext);
		return ConfidenceStatusConverter.confidenceStatusEntityToVo(create);

	}

	/**
	 * The row is matched by confidence type, and only the first match is changed. The name and
	 * color are always overwritten. The score range bounds change only when a new value is
	 * supplied. The method returns null when no row has that type.
	 */
	@Override
	public ConfidenceStatus updateConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo) {
		ConfidenceStatusEntity[] confStatusEntity  = ao.find(ConfidenceStatusEntity.class, 
				Query.select().where("conf_status_type".toUpperCase() + " = ?",  confidenceStatusVo.getConfStatusType()));
		if (confStatusEntity != null && confStatusEntity.length > 0) {
			ConfidenceStatusEntity entity = confStatusEntity[0];
			entity.setName(confidenceStatusVo.getName());
			entity.setColorCode(confidenceStatusVo.getColorCode());
			if (confidenceStatusVo.getScoreRangeFrom() != null) {
				entity.setScoreRangeFrom(confidenceStatusVo.getScoreRangeFrom());
			}
			
			if (confidenceStatusVo.getScoreRangeTo() != null) {
				entity.setScoreRangeTo(confidenceStatusVo.getScoreRangeTo());
			}
			entity.save();
			return ConfidenceStatusConverter.confidenceStatusEntityToVo(entity);
		}
		return null;

	}

	/**
	 * With null or empty statuses, this counts all non-deleted objectives. Otherwise it adds one
	 * placeholder per status, separated by commas. For example, 3 statuses give "IN ( ?,?,?)".
	 */
	@Override
	public long findCountByStatus(Long companyId, Set<Long> statuses) {
		List params = new ArrayList();
		StringBuilder qStr = new StringBuilder("is_deleted".toUpperCase() + " = ? ");
		params.add(Boolean.valueOf(false));
		if (statuses != null && !statuses.isEmpty()) {
			qStr.append("AND " + "status".toUpperCase() + " IN ( ");
			int i = 0;
			for (Long statusId : statuses) {
				long status = statusId;
				qStr.append("?");
				params.add(Long.valueOf(status));
				// A comma is added after every placeholder except the last.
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

	/**
	 * Counts non-deleted company objectives in READY or IN_PROGRESS that are the source of at
	 * least one live link but the target of none. The executor is created read-only with its own
	 * transaction flags as given by the two booleans.
	 */
	@Override
	public long getAlignmentCountForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Long count = 0L;
			try {

				JdbcQuery sourceQ = new JdbcQuery(connection, ao, "ole."
						+ "source_id".toUpperCase(), false);
				sourceQ.alias(ObjectiveLinkEntity.class, "ole")
						.where("ole." + "source_id".toUpperCase() + " = oe."
								+ sourceQ.processId("id".toUpperCase()) + " AND " + "ole." + "is_deleted".toUpperCase()
								+ " = ? ", new Object[0]);
				String sourceQStr = sourceQ.getSql(ObjectiveLinkEntity.class, false);

				JdbcQuery linkQ = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
				linkQ.alias(ObjectiveLinkEntity.class, "ole").where(
						"ole." + "link_id".toUpperCase() + " = oe." + linkQ.processId("id".toUpperCase()) + " AND "
								+ "ole." + "is_deleted".toUpperCase() + " = ? ", new Object[0]);
				String linkQStr = linkQ.getSql(ObjectiveLinkEntity.class, false);

				String fields = "COUNT(oe." + linkQ.processId("id".toUpperCase()) + ")";
				JdbcQuery query2 = new JdbcQuery(connection, ao, fields, true);
				query2.alias(ObjectiveEntity.class, "oe");
				List params = new ArrayList();
				StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
				params.add(Boolean.valueOf(false));
				qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
				params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
				qStr.append(" AND " + "oe." + "status".toUpperCase() + " IN (?, ?)");
				params.add(ObjectiveStatusEnum.READY.getStatus());
				params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
				// Both subqueries are built with no bound values, so their "is_deleted = ?"
				// placeholders are filled from this list. The order must match the SQL text: the
				// deleted flag, the type, two statuses, then one FALSE for EXISTS and one for NOT
				// EXISTS.
				qStr.append(" AND " + " EXISTS (" + sourceQStr + ")");
				params.add(Boolean.FALSE);
				qStr.append(" AND " + "NOT EXISTS (" + linkQStr + ")");
				params.add(Boolean.FALSE);
				query2.where(qStr.toString(), params.toArray());
				String countSql = query2.getSql(ObjectiveEntity.class, true);
				// 1004 and 1007 are ResultSet.TYPE_SCROLL_INSENSITIVE and
				// ResultSet.CONCUR_READ_ONLY.
				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, 1004, 1007)) {
					query2.setParameters(stmtCount);
					try (ResultSet rsCount = stmtCount.executeQuery();) {
						// The count stays 0 when no row comes back or when either SQLException is
						// caught and logged.
						count = Long.valueOf(rsCount.next() ? rsCount.getInt(1) : 0);
					}
				} catch (SQLException e) {
					logger.error(" Error in getTopCompanyOkrCount ", e);
				}
			} catch (SQLException e) {
				logger.error(" Error in getTopCompanyOkrCount ", e);
			}
			return count;
		});
	}

	/**
	 * Averages progress over non-deleted company objectives in READY or IN_PROGRESS that are not
	 * the target of any live link. It returns 0.0 when the query fails.
	 */
	@Override
	public double getAvgPercentageForTopCompanyOkr(Long companyId) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Double avg = Double.valueOf(0.0D);

			try {
				// This subquery binds its own FALSE, so the outer list below also adds one. The
				// outer bound values must stay in the same order as the placeholders in the final
				// SQL.
				JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
				sub.alias(ObjectiveLinkEntity.class, "ole").where(
						"ole." + "link_id".toUpperCase() + " = oe." + sub.processId("id".toUpperCase()) + " AND " + "ole"
								+ "." + "is_deleted".toUpperCase() + " = ? ",
						new Object[] { Boolean.valueOf(false) });
				String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

				String fields = "AVG(oe." + sub.processId("progress_percentage".toUpperCase()) + ")";
				JdbcQuery avgPercentageQuery = new JdbcQuery(connection, ao, fields, false);
				avgPercentageQuery.alias(ObjectiveEntity.class, "oe");
				List params = new ArrayList();
				StringBuilder qStr = new StringBuilder("oe" + "." + "is_deleted".toUpperCase() + " = ? ");
				params.add(Boolean.valueOf(false));
				qStr.append(" AND " + "oe" + "." + "objective_type".toUpperCase() + " = ? ");
				params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
				qStr.append(" AND " + "oe" + "." + "status".toUpperCase() + " IN (?, ?) ");
				params.add(ObjectiveStatusEnum.READY.getStatus());
				params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
				qStr.append("AND NOT EXISTS (" + subQ + ")");
				params.add(Boolean.FALSE);
				avgPercentageQuery.where(qStr.toString(), params.toArray());
				String avgSql = avgPercentageQuery.getSql(ObjectiveEntity.class);
				avg = getAverage(avgSql, connection, avgPercentageQuery, avg);
			} catch (SQLException e) {
				logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
			}

			return avg;
		});
	}

	/**
	 * The avg argument is the fallback value. It is returned unchanged when there are no rows or
	 * when an SQLException is logged. If more than one row comes back, the last one wins. An AVG
	 * over no rows gives SQL NULL, and getDouble reads that as 0.0.
	 */
	private Double getAverage(String avgSql, Connection connection, JdbcQuery avgPercentageQuery, Double avg) {
		try (PreparedStatement stmt = connection.prepareStatement(avgSql, 1004, 1007);) {
			avgPercentageQuery.setParameters(stmt);
			avgPercentageQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery();) {
				avgPercentageQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					avg = Double.valueOf(rs.getDouble(1));
				}

			}
		} catch (SQLException e) {
			logger.error(" Error in getAvgPercentageForTopCompanyOkr ", e);
		}
		return avg;
	}

   /**
    * Counts ready or in-progress company objectives per confidence status. On an SQLException the
    * map may be empty or partly filled, and is still returned.
    */
   public Map<Integer, Long> getConfCountsForTopCompanyOkr(final Long companyId) {
      // Opens a read-only executor that does not require a new transaction.
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
            Map<Integer, Long> result = new HashMap<Integer, Long>();
            try {
               // The correlated subquery looks for a live link row whose link id equals the outer
               // objective's ID. Company objectives with such a row are left out, so only those
               // not linked under another objective are counted.
               JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
               sub.alias(ObjectiveLinkEntity.class, "ole")
                  .where("ole." + "link_id".toUpperCase()
                            + " = oe." + sub.processId("id".toUpperCase()) + " AND "
                            + "ole." + "is_deleted".toUpperCase() + " = ? ", false);

               String subQ = sub.getSql(ObjectiveLinkEntity.class, false);
               String fields = "oe." + "conf_status".toUpperCase() + ", COUNT(oe." + sub.processId("id".toUpperCase()) + ")";
               JdbcQuery query1 = new JdbcQuery(connection, ao, fields, false);
               query1.alias(ObjectiveEntity.class, "oe");

               List<Object> params = new ArrayList<>();
               StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
               params.add(false);
               qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
               params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
               qStr.append(" AND " + "oe." + "status".toUpperCase() + " IN (?, ?) ");
               params.add(ObjectiveStatusEnum.READY.getStatus());
               params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
               // This false binds the is_deleted placeholder inside the NOT EXISTS subquery. The
               // subquery text is appended after the status IN clause, so this value must stay
               // last and in this position.
               params.add(false);
               // The subquery placeholder is counted in params above, so adding any condition
               // after this one means inserting its value after that final false.
               qStr.append("AND NOT EXISTS (" + subQ + ")");
               query1.where(qStr.toString(), params.toArray());

               String sql = query1.getSql(ObjectiveEntity.class);
               // GROUP BY is appended to the generated SQL text, so each confidence status becomes
               // one row of the form (status, count).
               sql = sql + " GROUP BY oe." + query1.processId("conf_status".toUpperCase());
               setQueryData(connection, result, query1, sql);
            } catch (SQLException e) {
               logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
            }
            return result;
      });
   }

   private void setQueryData(Connection connection,
                             Map<Integer, Long> result, JdbcQuery query,
                             String sql) {
      // Column 1 is read as the confidence status and column 2 as its count, matching the select
      // list built by the caller. A null status reads as 0, and a repeated status overwrites the
      // earlier count.
      try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         query.setParameters(stmt);
         query.setQueryStatementProperties(stmt);
         try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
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
    * Type 1 returns the average progress per team name. Any other type returns per-team counts of
    * on-track, lagging and at-risk objectives. Only live team objectives are included, those in an
    * active cycle and due on or after today.
    */
   public TeamOkrGadgetResponse getTeamOkrGadgetData(final Long companyId, final int type,
                                                     List<Long> teamIds) {
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      final TeamOkrGadgetResponse response = TeamOkrGadgetResponse.createInstance();
      final List<Team> teams = getTeams(response, teamIds);
      // With no active teams there is nothing to filter by, and an empty IN () list would not be
      // valid SQL. The empty response is returned without opening a transaction.
      if(teams.isEmpty()) {
         return response;
      }
      return executor.execute(connection -> {
            try {
               JdbcQuery dummyQuery = new JdbcQuery(connection, ao, "", false);
               String fields = "te."+ "name".toUpperCase();
               if(type == 1) {
                  fields += ", AVG(oe."+dummyQuery.processId("progress_percentage".toUpperCase())+")";
               } else {
                  fields += ", oe."+"conf_status".toUpperCase();
               }
               JdbcQuery query = new JdbcQuery(connection, ao, fields , false);
               query.alias(ObjectiveEntity.class, "oe");
               query.join(ObjectiveCycleEntity.class, "oe." + "objective_cycle_id".toUpperCase() + " = oce." + "id".toUpperCase());
               query.alias(ObjectiveCycleEntity.class, "oce");
               query.join(TeamEntity.class, "oe." + "team_id".toUpperCase() + " = te." + "id".toUpperCase());
               query.alias(TeamEntity.class, "te");

               List<Object> params = new ArrayList<>();
               StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
               params.add(false);
               qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
               params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
               qStr.append(" AND " + "oce." + "status".toUpperCase() + " = ? ");
               params.add(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
               qStr.append(" AND " + "oe." + "due_date".toUpperCase() + " >= ? ");
               // Due dates are compared against the value DateFormatter derives from now, so
               // objectives already past due drop out.
               params.add(DateFormatter.getFromDate(new Date()));
               qStr.append(" AND ");
               List<Long> newTeamIds = teams.stream().map(Team::getId).collect(Collectors.toList());
               // One "?" is emitted per team id. With two teams, 7 and 9, this gives "IN ( ?, ? )"
               // and appends 7 and 9 to params in the same order.
               qStr.append("te." + "id".toUpperCase() + " IN ( " + String.join(", ", Iterables.transform(newTeamIds, Functions.constant("?")))+ ")");
               params.addAll(newTeamIds);
               query.where(qStr.toString(), params.toArray());

               String sql = query.getSql(ObjectiveEntity.class);
               // Only the average needs grouping. For status counts every objective comes back as
               // its own row and is tallied in Java.
               if(type == 1) {
                  sql = sql + " GROUP BY te."+query.processId("name".toUpperCase());
               }
               getTeamOkrGadgetData(connection, query, sql, response, type, teams);
            } catch (SQLException e) {
               logger.error(" Error in getTeamOkrGadgetData ", e);
            }
            return response;
      });
   }

   private void getTeamOkrGadgetData(Connection connection, JdbcQuery query,
                                     String sql, final TeamOkrGadgetResponse response,
                                     int type,
                                     List<Team> teams) throws SQLException {
      try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         query.setParameters(stmt);
         query.setQueryStatementProperties(stmt);
         try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
               getTeamOkrGadgetChartDataRow(rs, response, type);
            }
         }
      }

      // Teams with no matching objectives still appear in the data, as [0.0] or [0, 0, 0]. Data is
      // keyed by team name, so two teams with the same name share one entry.
      for(Team team : teams) {
         if(!response.getData().containsKey(team.getName())) {
            if(type == 1) {
               Double[] stats = new Double[1];
               stats[0] = 0d;
               response.getData().put(team.getName(), stats);
            } else {
               Integer[] stats = new Integer[3];
               stats[0] = 0;
               stats[1] = 0;
               stats[2] = 0;
               response.getData().put(team.getName(), stats);
            }
         }
      }
   }

   /**
    * The row layout depends on type. It is (name, average progress) for type 1, and (name,
    * confidence status) otherwise.
    */
   private void getTeamOkrGadgetChartDataRow(ResultSet rs,
                                             final TeamOkrGadgetResponse response, int type) throws SQLException {
      String team = rs.getString(1);
      if(type == 1) {
         double progress = rs.getDouble(2);
         Double[] stats = new Double[1];
         stats[0] = progress;
         // Grouping by name gives one row per team, so putting the value here replaces any earlier
         // one instead of accumulating.
         response.getData().put(team, stats);
      } else {
         int confStatus = rs.getInt(2);
         // Slot order is fixed: 0 on track, 1 lagging, 2 at risk. For example, rows (A, ON_TRACK),
         // (A, AT_RISK), (A, AT_RISK) give A = [1, 0, 2].
         int index = -1;
         if(ConfidenceStatusEnum.ON_TRACK.getType().equals(confStatus)) {
            index = 0;
         } else if(ConfidenceStatusEnum.LAGGING.getType().equals(confStatus)) {
            index = 1;
         } else if(ConfidenceStatusEnum.AT_RISK.getType().equals(confStatus)) {
            index = 2;
         }
         // Statuses outside the three known ones are skipped, and such a row creates no entry for
         // its team.
         if(index > -1) {
            if(response.getData().containsKey(team)) {
               Integer[] stats = (Integer[]) response.getData().get(team);
               stats[index]++;
            } else {
               Integer[] stats = new Integer[3];
               stats[0] = 0;
               stats[1] = 0;
               stats[2] = 0;
               stats[index]++;
               response.getData().put(team, stats);
            }
         }
      }
   }

   /**
    * Returns the live, active teams named in teamIds. If none of those ids match, it falls back to
    * all live, active teams. noOfTeams is only set when the id filter is kept.
    */
   private List<Team> getTeams(TeamOkrGadgetResponse response, List<Long> teamIds) {
      List<Team> teams = new ArrayList<>();
      Query tq = Query.select(String.join(", ", Arrays.asList("id".toUpperCase(), "name".toUpperCase()))).
         from(TeamEntity.class);
      StringBuilder qStr = new StringBuilder();
      List<Object> params = new ArrayList<>();
      qStr.append("deleted".toUpperCase() + " = ? ");
      params.add(false);
      qStr.append(" AND ");
      qStr.append("is_active".toUpperCase() + " = ? ");
      params.add(true);
      boolean setNoOfTeams = false;
      if(CollectionUtils.isNotEmpty(teamIds)) {
         qStr.append(" AND ");
         qStr.append("id".toUpperCase() + " IN ( " +
               String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))+ ")");
         params.addAll(teamIds);
         setNoOfTeams = true;
      }
      tq.where(qStr.toString(), params.toArray());
      // The count is taken only to decide whether the id filter matches anything.
      int count = ao.count(TeamEntity.class, tq);
      if(CollectionUtils.isNotEmpty(teamIds) && count == 0) {
         qStr = new StringBuilder();
         qStr.append("deleted".toUpperCase() + " = ? ");
         qStr.append(" AND ");
         qStr.append("is_active".toUpperCase() + " = ? ");
         // The id values are removed so the params again match the two placeholders left in the
         // rebuilt clause.
         params.removeAll(teamIds);
         setNoOfTeams = false;
      }
      // The where clause is set again so that the fallback clause replaces the filtered one when
      // it was rebuilt.
      tq.where(qStr.toString(), params.toArray());
      // Teams are streamed in name order, which gives the order used for the zero-filled entries.
      tq.order("name".toUpperCase()+" ASC");
      ao.stream(TeamEntity.class, tq, t -> addTeam(teams, t));

      if(setNoOfTeams) {
         response.setNoOfTeams(teams.size());
      }
      return teams;
   }

   /**
    * Returns the latest visible comments keyed by objective id. With null or empty objectiveIds,
    * no query runs and an empty map is returned. The executor's own return value is unused,
    * because results are collected in allComments.
    */
   public Map<Long, List<ObjectiveComment>> getLatestComments(Long companyId,
                                                              List<Long> objectiveIds,
                                                              User loggedInUser) {
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      Map<Long, List<ObjectiveComment>> allComments = new HashMap<Long, List<ObjectiveComment>>();

      if (!CollectionUtils.isEmpty(objectiveIds)) {
         executor.execute(connection -> {
               try {
                  //objective comments query
                  String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
                  JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                  //from clause
                  objCommentQuery.from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                  //join clause
                  objCommentQuery
                        .join(ObjectiveCommentSharingEntity.class,
                              "oc."+"id".toUpperCase()+" = cs."+"obj_comment_id".toUpperCase(),
                              "LEFT");

                  objCommentQuery
                        .join(UserEntity.class,
                              "oc."+"user_id".toUpperCase()+" = u."+"id".toUpperCase(),
                              "LEFT")
                        .alias(UserEntity.class, "u");

                  //add where clause
                  StringBuilder whereClause = new StringBuilder();
                  List<Object> params = new ArrayList<Object>();

                  //latest comment subquery
                  String createdSubQuerySql="";

                  //add in clause on objective comment's objective id
                  whereClause.append("oc." + "objective_id".toUpperCase() + " IN ( ");
                  // One "?" is emitted per objective id, and the ids are bound in the same order.
                  String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
                  whereClause.append(csvPlaceHolder).append(")");
                  params.addAll(objectiveIds);

                  // when user is super admin show comments of all users
                  // otherwise - only comments shared with or created by the LoggedIn user
                  boolean isLoggedInUserSuperAdmin = loggedInUser!=null?loggedInUser.isSuperAdmin():false;
                  // Visible means one of three things: the comment is shared with all users, a
                  // sharing row names this user, or this user created it. The three values are
                  // added in the same order as their placeholders.
                  if(!isLoggedInUserSuperAdmin){
                     //add where clause to get shared or visible comments to the logged in user
                     whereClause
                           .append(" AND (( ")
                           .append("(oc." + "shared_with".toUpperCase() + " = ? ) ");
                     params.add(SharedWithOptsEnum.ALL_USERS.getId());

                     //sharing with logged in specific user id
                     whereClause
                           .append("OR (cs.USER_ID = ? ))");
                     params.add(loggedInUser.getId());

                     whereClause
                           .append("OR ");
                     whereClause
                           .append("(oc.").append("created_by".toUpperCase()).append(" = ? ) ");
                     params.add(loggedInUser.getAccountId());

                     whereClause.append(") ");
                  }

                  //add condition of the latest comment grouped by objective_id
                  whereClause.append(" AND oc.").append("created".toUpperCase());

                  //subquery
                  String fields = "CREATED_MAX_EXISTS_SUBQUERY";
                  JdbcQuery createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                  StringBuilder createdWhere = new StringBuilder();
                  // The first pass covers objective-level comments, with no OKR id, grouped by
                  // objective.
                  createdWhere.append("okr_id".toUpperCase()).append(" IS NULL ");

                  StringBuilder groupClause = new StringBuilder();
                  groupClause.append("objective_id".toUpperCase()+" ");

                  createdSubQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                  createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);
                  //we need to append the /#EXISTS_SUBQUERY#/ or add a placeholder and replace it later
                  whereClause.append(" IN ( ").append("$CREATED_EXISTS_SUBQUERY$").append(") ");

                  objCommentQuery.where(whereClause.toString(), params.toArray());
                  //objComment with max created query end

                  String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class,true);
                  String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                  if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                     sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                     countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                  }
                  //return the max query result
                  sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");
                  countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");

                  TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query: " + sql);
                  TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                  // Passing true marks these rows as objective comments, so their key result type
                  // is cleared.
                  executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, true);
                  /* key result okrs latest comments: */
                  //objective comments query
                  objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                  //from clause
                  objCommentQuery.from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                  //join clause
                  objCommentQuery
                        .join(ObjectiveCommentSharingEntity.class,
                              "oc."+"id".toUpperCase()+" = cs."+"obj_comment_id".toUpperCase(),
                              "LEFT");

                  objCommentQuery
                        .join(UserEntity.class,
                              "oc."+"user_id".toUpperCase()+" = u."+"id".toUpperCase(),
                              "LEFT")
                        .alias(UserEntity.class, "u");

                  //latest comment subquery
                  createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                  createdWhere = new StringBuilder();
                  // The second pass covers key result comments, taking the latest per OKR id.
                  createdWhere.append("okr_id".toUpperCase()).append(" IS NOT NULL");

                  groupClause = new StringBuilder();
                  groupClause.append("okr_id".toUpperCase()+" ");

                  createdSubQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                  createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);

                  // The visibility and IN conditions, with their params, are reused unchanged.
                  // Only the spliced subquery differs, so both passes filter the same objectives
                  // for the same user.
                  objCommentQuery.where(whereClause.toString(), params.toArray());
                  //objComment with max created query end

                  countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class,true);
                  sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                  if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                     sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                     countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                  }
                  //return the max query result
                  sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");
                  countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");

                  TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query: " + sql);
                  TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                  // Results from this pass are added to the same map, so an objective's list can
                  // hold both kinds of comment.
                  executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, false);
               } catch(SQLException e) {
                  logger.error(" Error in getLatestComments ", e);
               }
               return null;
         });
      }
      return allComments;
   }

   /**
    * The count query runs first, and the main query runs only when it reports at least one row. On
    * an SQLException the error is logged, and whatever was already added to the map is kept.
    */
   private void executeLatestCommentQuery(String sql, final Map<Long, List<ObjectiveComment>> allComments,
                                          final JdbcQuery objCommentQuery, Connection connection,
                                          String countSql, boolean isObjectiveQuery) {
      try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         // The count query carries the same placeholders, so it binds the same params.
         objCommentQuery.setParameters(stmtCount);
         int total = 0;
         try(ResultSet rsCount = stmtCount.executeQuery()){
            total = rsCount.next() ? rsCount.getInt(1) : 0;
         }
         if (total > 0) {
            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                  ResultSet.CONCUR_READ_ONLY)) {
               objCommentQuery.setParameters(stmt);
               objCommentQuery.setQueryStatementProperties(stmt);
               try(ResultSet rs = stmt.executeQuery()) {
                  objCommentQuery.setQueryResultSetProperties(rs);
                  while (rs.next()) {
                     ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                     Long key = objComment.getObjective().getId();
                     if(isObjectiveQuery) {
                        objComment.setKrType(null);
                     }
                     // Comments are grouped under their objective's id, and the list is created on
                     // the first hit.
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

	@Override
	public Map<Long, List<Objective>> getObjectiveParentAligments(Long companyId, List<Long> objectiveIds) {
		// The placeholder list is built before the empty check. It is only used inside the guarded
		// block, so an empty id list never reaches SQL as "IN ()".
		String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, (d) -> "?"));
		Map<Long, List<Objective>> result = new HashMap<>();

		// The SAL executor is created read-only and joins any current transaction instead of
		// starting a new one. Queries here only read.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		// With no ids the executor is never run, and the caller gets an empty map rather than
		// null.
		if (!CollectionUtils.isEmpty(objectiveIds)) {
			executor.execute((Connection connection) -> {
				try {
					// o.id, o.title, ol.link_id, o.objective_type, o.owner_id, o.team_id,
					// ol.id, ol.weightage
					// results are grouped on ol.link_id

					String fieldsStr = new StringBuilder("o").append(".").append("id".toUpperCase()) .append(",o").append(".").append("title".toUpperCase()).append(",ol").append(".")
							.append("link_id".toUpperCase()).append(",o").append(".").append("objective_type".toUpperCase()).append(",o").append(".").append("owner_id".toUpperCase()).append(",o").append(".")
							.append("team_id".toUpperCase()).append(",ol").append(".").append("id".toUpperCase()).append(",ol").append(".").append("weightage".toUpperCase()).toString();

					JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
					objQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(ObjectiveLinkEntity.class, "ol");

					objQuery.join(ObjectiveLinkEntity.class, "o" + "." + "id".toUpperCase() + " = ol" + "." + "source_id".toUpperCase());

					StringBuilder whereClause = new StringBuilder();
					List<Object> params = new ArrayList<Object>();

					whereClause.append("ol").append(".").append("link_id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder).append(")");
					params.addAll(objectiveIds);

					whereClause.append(" AND ");
					whereClause.append("ol").append(".").append("is_deleted".toUpperCase()).append(" = ?");
					params.add(Boolean.FALSE);

					objQuery.where(whereClause.toString(), params.toArray());

					// get sql
					String sql = objQuery.getSql(ObjectiveEntity.class, false);
					// The count form of the same query runs first, so the full select and the row
					// mapping are skipped when nothing matches.
					String countSql = objQuery.getSql(ObjectiveEntity.class, true);

					TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query: " + sql);
					TimeLogger.debugLog("###### ObjectiveDaoImpl getObjectiveParentAligments sql query params: " + Arrays.toString(params.toArray()));

					try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
						objQuery.setParameters(stmtCount);

						int total = 0;
						try (ResultSet rsCount = stmtCount.executeQuery()) {
							// A count query that returns no row is treated as zero matches.
							total = rsCount.next() ? rsCount.getInt(1) : 0;
						}

						if (total > 0) {
							try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
								objQuery.setParameters(stmt);

								objQuery.setQueryStatementProperties(stmt);

								try (ResultSet rs = stmt.executeQuery()) {
									objQuery.setQueryResultSetProperties(rs);
									// while there are still rows
									retriveResult(rs, result);
								}
							}
						}
					}
				} catch (SQLException e) {
					// SQL errors are logged and swallowed. The caller then gets whatever groups
					// were filled before the failure, possibly none.
					logger.error(" Error in getObjectiveParentAligments ", e);
				}
				// The lambda's return value is ignored. Results reach the caller only through the
				// captured result map.
				return null;
			});

		}
		return result;
	}

	/**
	 * Fills result keyed by ol.link_id. Each value lists the objectives whose link points at that
	 * key, appended in result set order. Column positions must match the select list built in
	 * getObjectiveParentAligments.
	 */
	private void retriveResult(ResultSet rs, Map<Long, List<Objective>> result) {
		try {
			while (rs.next()) {
				// o.id, o.title, ol.link_id, o.objective_type, o.owner_id, o.team_id, ol.id,
				// ol.weightage
				Long id = rs.getLong(1);
				String title = rs.getString(2);
				Long type = rs.getLong(4);
				Long ownerId = rs.getLong(5);
				Long teamId = rs.getLong(6);
				// Column 7 is ol.id, the link row's own id, not ol.link_id. That is why linkId
				// differs from the grouping key read from column 3.
				Long linkId = rs.getLong(7);
				Long weightage = rs.getLong(8);

				Objective obj = new ObjectiveVo();
				obj.setOwner(getOwner(ownerId));
				obj.setTeam(getTeam(teamId));
				obj.setId(id);
				// The serial number is the same as the id, consistent with findSrNoById and
				// getmaxSrNo.
				obj.setSrNo(id);
				obj.setTitle(title);
				obj.setType(type);
				obj.setWeightage(weightage);
				obj.setLinkId(linkId);

				// Here the source id is the link id while querying
				Long key = rs.getLong(3);
				// The first row for a key creates its list. Later rows for the same key append to
				// it.
				List<Objective> sourceObjs = result.get(key) == null ? new ArrayList<>() : result.get(key);
				sourceObjs.add(obj);
				result.put(key, sourceObjs);
			}
		} catch (SQLException e) {
			logger.error(" Error in retriveResult ", e);
		}
	}

	private Team getTeam(Long teamId) {
		Team team = null;
		// Null, zero or negative ids yield no team. This covers the 0 that getLong returns for
		// NULL.
		if (null != teamId && teamId > 0) {
			team = new TeamVo();
			team.setId(teamId);
		}
		return team;
	}

	private User getOwner(Long ownerId) {
		User owner = null;
		// Null, zero or negative ids yield no owner, for the same reason as getTeam.
		if (null != ownerId && ownerId > 0) {
			owner = new UserVo();
			owner.setId(ownerId);
		}
		return owner;
	}

	@Override
	public int countChildAlignments(final Long companyId, final Long sourceId, boolean checkWeightage, final List<Long> cycleIds) {
		// A null statusIds list adds no status filter.
		return countChildAlignments(companyId, sourceId, checkWeightage, cycleIds, null);
	}

	@Override
	public int countChildAlignments(final Long companyId, final Long sourceId, boolean checkWeightage, final List<Long> cycleIds, final List<Integer> statusIds) {
		Map<Long, Integer> result = countChildAlignments(companyId, Arrays.asList(sourceId), checkWeightage, cycleIds, statusIds, null, null);
		// Sources with no matching links produce no group row. They are missing from the map and
		// reported as 0.
		return result.getOrDefault(sourceId, 0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, Integer> countChildAlignments(final Long companyId, final List<Long> sourceIds, boolean checkWeightage, final List<Long> cycleIds, final List<Integer> statusIds, User loggedInUser, ViewPermFilter vpf) {
		// An empty source list returns early. Otherwise the query would contain an empty "IN ()".
		if (CollectionUtils.isEmpty(sourceIds)) {
			return Collections.emptyMap();
		}

		// Get setting SUPPORT_MULTIPLE_UNITS to determine if user/team permission exist
		Optional<Setting> visibilityOpt = this.settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting or a non-"true" value counts as units disabled.
		boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute((Connection connection) -> {
			Map<Long, Integer> result = new HashMap<>();
			try {
				// Because we can not do only stats query. We are alwasys returning objective
				// record list
				// But for stats query we care only about counts. We do not care about record
				// list.
				// We are reducing entity mapping on records by using temporary field name
				String dummySelectField = "DUMMY_COUNT_FIELD";
				JdbcQuery query = new JdbcQuery(connection, ao, dummySelectField, false);
				query.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "ole");

				StringBuilder on = new StringBuilder();
				on.append("ole").append(".").append("link_id".toUpperCase());
				on.append(" = ");
				on.append("o").append(".").append("id".toUpperCase());
				// This is an inner join, so links whose target objective row is absent are not
				// counted.
				query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");

				StringBuilder qStr = new StringBuilder();
				List<Object> params = new ArrayList<>();

				// Delete check for objective link
				qStr.append("ole").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
				params.add(Boolean.FALSE);

				qStr.append(" AND ");
				qStr.append("ole").append(".").append("source_id".toUpperCase()).append(" IN ( ").append(String.join(",", Iterables.transform(sourceIds, (d1) -> "?"))).append(")");
				params.addAll(sourceIds);

				// Only check for weightage when specified.
				if (checkWeightage) {
					qStr.append(" AND ");
					qStr.append("ole").append(".").append("weightage".toUpperCase()).append(" > ?");
					// With checkWeightage only links with positive weightage count. For example,
					// weights 0, 0 and 30 give a count of 1.
					params.add(0);
				}

				// check for cycle
				if (CollectionUtils.isNotEmpty(cycleIds)) {
					qStr.append(" AND ");
					qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
					qStr.append("(");
					qStr.append(String.join(", ", Iterables.transform(cycleIds, (d1) -> "?")));
					params.addAll(cycleIds);
					qStr.append(")");
				}

				// check for status
				if (CollectionUtils.isNotEmpty(statusIds)) {
					qStr.append(" AND ");
					qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
					qStr.append("(");
					qStr.append(String.join(", ", Iterables.transform(statusIds, (d1) -> "?")));
					params.addAll(statusIds);
					qStr.append(")");
				}

				// Check user permission
				buildPermissionWhereClause(connection, loggedInUser, vpf, qStr, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

				// Append group by
				query.where(qStr.toString(), params.toArray()).group("source_id".toUpperCase());

				String countSql = query.getSql(ObjectiveLinkEntity.class, false);
				if (vpf != null) {
					// Subqueries are spliced in after getSql, so their text passes through the
					// query builder unchanged.
					countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
				}

				StringBuilder countField = new StringBuilder();
				countField.append("ole").append(".").append(query.processId("source_id".toUpperCase())).append(", COUNT(ole").append(".").append(query.processId("id".toUpperCase())).append(")");
				// replaceFirst takes a regex, and only the first occurrence of the qualified
				// placeholder is replaced, which is the select list.
				countSql = countSql.replaceFirst(new StringBuilder("ole").append(".").append(query.processId(dummySelectField)).toString(), countField.toString());

				TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query: " + countSql);
				TimeLogger.debugLog("###### ObjectiveDaoImpl countChildAlignments sql query params: " + Arrays.toString(params.toArray()));

				try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
		StringBuilder qStr = new StringBuilder("objective_type".toUpperCase());
		qStr.append(" = ? ").append(" AND ");
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		// Only objectives that are not soft-deleted are counted.
		Query query = Query.select().where(qStr.toString(), type, false);
		return ao.count(ObjectiveEntity.class, query);
	}

	@Override
	public List<Label> getTeamTypeLevels(Long companyId, String query) {
		// A null search term becomes "", so the pattern is "%%" and every non-deleted label joined
		// to a non-deleted team matches.
		if (query == null) {
			query = "";
		}
		StringBuilder on = new StringBuilder();
		on.append("l").append(".").append("id".toUpperCase());
		on.append(" = ");
		on.append("t").append(".").append("label_id".toUpperCase());
		Query q = Query.select().alias(LabelEntity.class, "l").join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");

		String nameColumn = DaoHelper.quote("name".toUpperCase(), ao);
		StringBuilder qStr = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// Both the column and the term are lower-cased, so the match is a case-insensitive
		// "contains".
		qStr.append("LOWER").append("(").append("l").append(".").append(nameColumn).append(")").append(" like ").append("?");
		params.add("%" + query.toLowerCase() + "%");

		qStr.append(" AND ");
		qStr.append("l").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
		params.add(Boolean.FALSE);

		qStr.append(" AND ");
		qStr.append("t").append(".").append("deleted".toUpperCase()).append(" = ").append("?");
		params.add(Boolean.FALSE);

		// The join yields one row per team using a label, so distinct keeps each label only once.
		LabelEntity[] entities = ao.find(LabelEntity.class, q.where(qStr.toString(), params.toArray()).distinct());
		List<Label> list = new ArrayList<Label>();
		// An empty result gives an empty list, never null.
		if (null != entities) {
			for (LabelEntity labelEntity : entities) {
				LabelVo l = LabelConverter.labelEntityToVo(labelEntity, new LabelConverterConfig());
				list.add(l);
			}
		}
		return list;
	}

	@Override
	public Long getmaxSrNo(Long companyId, Long id) {
		// Serial numbers equal ids, so the given id is returned as the maximum.
		return id;
	}

	@Override
	public Optional<Objective> findBySrNo(Long companyId, Long id, ObjectiveConverterConfig objConfig) {
		// Lookup by serial number is a lookup by id, because the two are equal.
		return findById(companyId, id, objConfig);
	}

	@Override
	public Long findSrNoById(Long companyId, Long id) {
		return id;
	}

	/**
	 * Both flags default to false when the setting is missing or its value is not "true".
	 */
	private Map<String, Boolean> getSomeSettings(Long companyId) {
		// get setting TEAM_TYPE_AS_OBJ_LEVEL_ENABLED
		Map<String, Boolean> argMap = new HashMap<>();
		Optional<Setting> setting = this.settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		boolean teamTypeAsLevelEnabled = (setting.isPresent() && Boolean.parseBoolean(setting.get().getValue()));
		argMap.put(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), teamTypeAsLevelEnabled);

		// Get setting SUPPORT_MULTIPLE_UNITS to determine if user/team permission exist
		Optional<Setting> unitOpt = this.settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		boolean unitsEnabled = unitOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
		argMap.put(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), unitsEnabled);
		return argMap;
	}

	private <K> Map<String, Object> buildStatsWhereClause(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection, JdbcQuery objectiveQuery, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
		// Add join to get the reference in where clause
		objectiveQuery.join(UserEntity.class, "o" + "." + "owner_id".toUpperCase() + " = u" + "." + "id".toUpperCase(), "LEFT");
		objectiveQuery.join(ObjectiveCycleEntity.class, "o" + "." + "objective_cycle_id".toUpperCase() + " = oc" + "." + "id".toUpperCase(), "LEFT");
		objectiveQuery.join(TeamEntity.class, "o" + "." + "team_id".toUpperCase() + " = t" + "." + "id".toUpperCase(), "LEFT");
		
		StringBuilder whereClause = new StringBuilder();
		List<Object> params = new ArrayList<>();

		whereClause.append("o" + "." + "is_deleted".toUpperCase() + " = ? ");
		whereClause.append(" AND ").append("oc").append(".").append("status".toUpperCase()).append(" != ? ");

		params.add(Boolean.FALSE);
		params.add(ObjectiveCycleStatusEnum.ARCHIVED.getStatus());
		
		// The "kr" alias exists only for key result queries. This condition must be added only
		// when the caller's query joins key results under that alias.
		if (c.equals(KeyResultEntity.class)) {
			whereClause.append(" AND kr" + "." + "is_deleted".toUpperCase() + " = ? ");
			params.add(Boolean.FALSE);	
		}
		
		
		// Build where clause for filtering
		argMap.put("isSubFilter", false);
		argMap.put("isSystemView", Boolean.TRUE.equals(viewVo.getSystem()));
		argMap.put("isTodoPage", false);
		generateQuery(user, params, whereClause, connection, objectiveQuery, argMap, viewVo);

		// Check user permission
		buildPermissionWhereClause(connection, user, vpf, whereClause, params, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
				"o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		Map<String, Object> result = new HashMap<>();
		// The keys "whereClause" and "params" are read back by getStatsQuery with unchecked casts,
		// so their names and types must stay in step.
		result.put("whereClause", whereClause);
		result.put("params", params);
		return result;
	}

	@SuppressWarnings("unchecked")
	private <K> String getStatsQuery(ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Connection connection, JdbcQuery query, Class<? extends RawEntity<K>> c, Map<String, Boolean> argMap) throws SQLException {
		Map<String, Object> result = buildStatsWhereClause(viewVo, user, vpf, connection, query, c, argMap);
		StringBuilder whereClause = (StringBuilder) result.get("whereClause");
		List<Object> params = (List<Object>) result.get("params");

		// The where clause must be set before getSql, which builds the SQL from the query's
		// current state.
		query.where(whereClause.toString(), params.toArray());

		// get sql, param
		String sql = query.getSql(c);
		sql = getSql(viewVo, vpf, sql);
		return sql;
	}

    public Page<Objective> getProgressReportObjectives(Long companyId, ObjectiveFilterVo filters,
                                                       PageRequest pageable, ViewPermFilter vpf,
                                                       User loggedInUser) {
        // If the multiple-units setting is missing or not "true", the permission clause is built
        // with units turned off.
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        // The executor is created read-only and without requiring a new transaction. Every
        // statement in the callback runs on the one connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
            List<Objective> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objectiveQuery.from(ObjectiveEntity.class)
                        .alias(ObjectiveEntity.class, "o")
                        .alias(UserEntity.class, "u")
                        .alias(ObjectiveCycleEntity.class, "oc")
                        .alias(TeamEntity.class, "t");
                objectiveQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
                objectiveQuery.join(ObjectiveCycleEntity.class,
                        "o."+"objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(),
                        "LEFT");
                objectiveQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The bind values in params must follow the order of the '?' markers in the WHERE
                // text. That order is: is_deleted first, then the report filters, then the
                // permission clause. Adding a clause out of that order shifts every later
                // parameter.
                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                buildProgressReportObjFilters(filters, whereClause, params);
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                        unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                String oracleTitleOrder = "";
                StringBuilder orderClause = new StringBuilder();
                String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                if (!databaseProductName.equalsIgnoreCase("oracle")) {
                    orderClause.append("o.").append("title".toUpperCase())
                            .append(" ").append(Sort.Direction.ASC);
                } else {
                    // On Oracle, titles are sorted by their first 100 characters cast to
                    // VARCHAR2(100), not by the column itself. For example, two titles that share
                    // their first 100 characters compare as equal here.
                    oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE")
                            + ",1,100) as varchar2(100)) " + Sort.Direction.ASC;
                }
                objectiveQuery.where(whereClause.toString(), params.toArray());
                objectiveQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                // The count SQL is taken before the ORDER BY is added, so the count query carries
                // no ordering. Keep this call ahead of the order() call below.
                String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
                if (orderClause.length() > 0) {
                    objectiveQuery.order(orderClause.toString());
                }
                String sql = objectiveQuery.getSql(ObjectiveEntity.class);
                // The Oracle ordering is added as raw text after the SQL is generated, because
                // JdbcQuery has no ORDER BY for it. It is added only to the page query, never to
                // the count.
                if (databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
                    sql += oracleTitleOrder;
                }
                // The permission placeholders written by buildPermissionWhereClause are replaced
                // only after getSql. Both the page SQL and the count SQL must get the same text,
                // or the count and the page will disagree.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    objectiveQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The page query runs only when the count is positive. An empty result gives
                    // an empty page with total 0.
                    if (total > 0) {
                        getObjectives(connection, objectiveQuery, sql, resultList);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getProgressReportObjectives", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Appends one "AND ..." condition per non-empty filter and adds its values to params in the
     * same order. Each IN list gets one '?' per element; for example, three levels give "IN ( ?,
     * ?, ? )". Null or empty collections add nothing. Callers must already have a leading
     * condition in whereClause, because every branch starts with AND.
     */
    private void buildProgressReportObjFilters(ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filters.getLevels())) {
            whereClause.append("AND ").append("o.").append("objective_type".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getLevels(), Functions.constant("?"))))
                    .append(") ");
            params.addAll(filters.getLevels());
        }

        if (CollectionUtils.isNotEmpty(filters.getCycles())) {
            whereClause.append("AND ").append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getCycles(), Functions.constant("?"))))
                    .append(") ");
            params.addAll(filters.getCycles());
        }

        if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
            whereClause.append("AND ").append("o.").append("status".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getStatuses(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getStatuses());
        }

        if (CollectionUtils.isNotEmpty(filters.getOwners())) {
            whereClause.append("AND ").append("o.").append("owner_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getOwners(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getOwners());
        }

        if (CollectionUtils.isNotEmpty(filters.getTeams())) {
            whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getTeams(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getTeams());
        }

        // The single team and owner filters are applied as well as any IN lists. When both are
        // set, a row must match both.
        if (filters.getTeam() != null) {
            whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" = ? ");
            params.add(filters.getTeam());
        }

        if (filters.getOwner() != null) {
            whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ? ");
            params.add(filters.getOwner());
        }
    }

    public Page<Team> getOkrProgressReportTeams(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,
                                                User loggedInUser, ViewPermFilter vpf) {
        // This setting is looked up with a null company, unlike the units setting, which is looked
        // up per company.
        Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(TeamBuilder.getTeamAndLabelFields(), ",");
            List<Team> resultList = new ArrayList<>();
            int total = 0;
            String objSubQueryQuerySql = "";
            try {
                JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");
                StringBuilder on = new StringBuilder();
                on.append("t.").append("label_id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("id".toUpperCase());
                teamsQuery.join(LabelEntity.class, on.toString(), "LEFT");
                teamsQuery.alias(LabelEntity.class, "l");
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                // Explicit team ids in the filter replace the objective subquery completely. In
                // that case, teams are listed whether or not they have matching objectives, and no
                // permission clause is applied.
                if (CollectionUtils.isNotEmpty(filters.getTeams())) {
                    whereClause.append("AND ").append("t.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ",
                            Iterables.transform(filters.getTeams(), Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(filters.getTeams());
                } else {
                    // Without explicit team ids, a team is listed only if at least one undeleted
                    // team-level objective matches the filters and permissions. The subquery
                    // refers to the outer alias "t", so it is correlated and cannot run by itself.
                    JdbcQuery objSubQuery = new JdbcQuery(connection, ao,
                            "o." + "id".toUpperCase(), false);
                    objSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
                    List<Object> objSubQueryParams = new ArrayList<>();
                    StringBuilder objSubQueryWhere = new StringBuilder();
                    objSubQueryWhere.append("o.").append("team_id".toUpperCase())
                            .append(" = ");
                    // processId applies the database's identifier quoting to the outer column
                    // name. The "t." prefix is added by hand because this text is not run through
                    // the outer query's alias handling.
                    objSubQueryWhere.append("t.").append(objSubQuery.processId("id".toUpperCase()));
                    objSubQueryWhere.append(" AND ").append("o.").
                            append("objective_type".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                    objSubQueryWhere.append("AND ").append("o.").
                            append("is_deleted".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(Boolean.FALSE);
                    buildProgressReportObjFilters(filters, objSubQueryWhere, objSubQueryParams);
                    buildTeamLevelReportFilter(teamTypeAsLevelEnabled, filters, objSubQueryWhere, objSubQueryParams);
                    buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams,
                            unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$",
                            "$TEAM_EXISTS_SUBQUERY$");
                    objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
                    // The subquery SQL is generated now but added later through the
                    // $OBJECTIVE_SUBQUERY$ placeholder. Its bind values are appended to the outer
                    // params at the matching position inside EXISTS.
                    objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
                    // The placeholder text is replaced in both the page SQL and the count SQL
                    // after generation, so it must not otherwise appear in the query.
                    whereClause.append(" AND EXISTS (")
                            .append("$OBJECTIVE_SUBQUERY$")
                            .append(") ");
                    params.addAll(objSubQueryParams);
                }
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("t.").append("name".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);
                teamsQuery.where(whereClause.toString(), params.toArray());
                // The count is taken before order() and limit/offset, so it covers every matching
                // team, not just one page.
                String countSql = teamsQuery.getSql(TeamEntity.class, true);
                teamsQuery.order(orderClause.toString());
                teamsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql =  teamsQuery.getSql(TeamEntity.class);
                // The placeholder exists only when the EXISTS branch was taken. With explicit team
                // ids, the SQL is left unchanged.
                if(sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                    countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                }
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                total = getReportTeams(connection, teamsQuery, sql, countSql, resultList);
            } catch (Exception e) {
                logger.error("Exception in getOkrProgressReportTeams", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Used only inside the team objective subquery, which refers to the outer "t" alias. When team
     * types are enabled, selected types restrict teams to those labels; with no types selected,
     * only teams with no label match. When the feature is off, nothing is added.
     */
    private void buildTeamLevelReportFilter(boolean teamTypeAsLevelEnabled, ObjectiveFilterVo filters,
                                            StringBuilder objSubQueryWhere, List<Object> objSubQueryParams) {
        if (teamTypeAsLevelEnabled) {
            if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
                objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase())
                        .append(" IN ( ");
                objSubQueryWhere.append(String.join(", ",
                                Iterables.transform(filters.getTeamTypeObjLevels(),
                                        Functions.constant("?"))))
                        .append(")");
                objSubQueryParams.addAll(filters.getTeamTypeObjLevels());
            } else {
                objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }
    }

    /**
     * Runs the count first and then the page query on the same bound parameters. Returns the total
     * count, which can be larger than the number of rows added to resultList.
     */
    private int getReportTeams(Connection connection, JdbcQuery reportTeamsQuery, String sql,
                               String countSql, List<Team> resultList) throws SQLException {
        int total = 0;
        try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Both statements are bound from the same JdbcQuery, so the count SQL and the page SQL
            // must contain the same '?' markers in the same order.
            reportTeamsQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    reportTeamsQuery.setParameters(stmt);
                    // The statement and result-set properties set by JdbcQuery are applied only to
                    // the page query, not to the count.
                    reportTeamsQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        reportTeamsQuery.setQueryResultSetProperties(rs);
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

    public Page<User> getOkrProgressReportOwners(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,
                                                 User loggedInUser, ViewPermFilter vpf) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
            List<User> resultList = new ArrayList<>();
            int total = 0;
            String objSubQueryQuerySql = "";
            try {
                JdbcQuery userQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                userQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                // Explicit owner ids skip the objective subquery, so those users are listed even
                // if they own no matching objective. Unlike the team report, there is no deleted
                // check on users here.
                if (CollectionUtils.isNotEmpty(filters.getOwners())) {
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ",
                            Iterables.transform(filters.getOwners(), Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(filters.getOwners());
                } else {
                    JdbcQuery objSubQuery = new JdbcQuery(connection, ao,
                            "o." + "id".toUpperCase(), false);
                    objSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
                    List<Object> objSubQueryParams = new ArrayList<>();
                    StringBuilder objSubQueryWhere = new StringBuilder();
                    // The correlated subquery matches objectives owned by the outer user "u". It
                    // has no objective-type restriction, so owners of any level count.
                    objSubQueryWhere.append("o.").append("owner_id".toUpperCase())
                            .append(" = ");
                    objSubQueryWhere.append("u.").append(objSubQuery.processId("id".toUpperCase()));
                    objSubQueryWhere.append(" AND ").append("o.").
                            append("is_deleted".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(Boolean.FALSE);
                    buildProgressReportObjFilters(filters, objSubQueryWhere, objSubQueryParams);
                    buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams,
                            unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$",
                            "$TEAM_EXISTS_SUBQUERY$");
                    objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
                    objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
                    // There is no leading AND here, because this is the first and only condition
                    // in the user WHERE clause.
                    whereClause.append(" EXISTS (")
                            .append("$OBJECTIVE_SUBQUERY$")
                            .append(") ");
                    params.addAll(objSubQueryParams);
                }
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("u.").append("display_name".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);
                userQuery.where(whereClause.toString(), params.toArray());
                // The count is generated before order() and limit/offset are applied, as in the
                // other reports.
                String countSql = userQuery.getSql(UserEntity.class, true);
                userQuery.order(orderClause.toString());
                userQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = userQuery.getSql(UserEntity.class);
                if(sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                    countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                }
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    userQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY)) {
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
            } catch (Exception e) {
                logger.error("Exception in getOkrProgressReportOwners", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Both history lookups ignore companyId. The boolean chooses confidence-score history (true)
     * or progress history (false).
     */
    public List<ObjectiveHistory> getOkrConfScoreHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
        return getOkrProgressOrConfScoreHistory(startDate, dueDate, objIds, true);
    }

    public List<ObjectiveHistory> getOkrProgressHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
        return getOkrProgressOrConfScoreHistory(startDate, dueDate, objIds, false);
    }

    private List<ObjectiveHistory> getOkrProgressOrConfScoreHistory(final Date startDate,
                                                                    final Date dueDate,
                                                                    final List<Long> objIds,
                                                                    final boolean isConfScore) {
        // This read-only executor returns the lambda's result, which is cast back to the list
        // type.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
            List<ObjectiveHistory> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery progressOrConfScoreHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                progressOrConfScoreHistoryQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h").
                        alias(HistoryRevisionEntity.class, "hr");
                progressOrConfScoreHistoryQuery.join(HistoryRevisionEntity.class,
                        "h." + "rev_id".toUpperCase() + " = hr." + "id".toUpperCase(), "LEFT");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                whereClause.append("h.").append("type".toUpperCase()).append(" = ? ");
                params.add(HistoryTypeEnum.OBJECTIVE.getType());
                buildHistoryActionsClause(connection, whereClause, params, isConfScore);
                // The history VALUE column holds JSON text, and a row is matched by a substring on
                // its "field" key. Both confidence fields are ORed inside parentheses so the OR
                // does not escape the surrounding AND chain.
                if(isConfScore) {
                    whereClause.append(" AND ").append("(h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?");
                    params.add("%\"field\":\"confScore\"%");
                    whereClause.append(" OR ").
                            append("h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?)");
                    params.add("%\"field\":\"confStatus\"%");
                } else {
                    whereClause.append(" AND ").append("h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?");
                    params.add("%\"field\":\"progress\"%");
                }
                // An empty objIds list adds no id filter at all, so every objective's history in
                // the date range is returned rather than none.
                if(!objIds.isEmpty()) {
                    whereClause.append(" AND ").append("h.").append("obj_id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(objIds);
                }

                // BETWEEN is inclusive at both ends, so revisions created exactly at startDate or
                // dueDate are included.
                whereClause.append(" AND ").append("hr.").append("created".toUpperCase())
                        .append(" BETWEEN ? AND ? ");
                params.add(startDate);
                params.add(dueDate);
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("hr.").append("created".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);

                progressOrConfScoreHistoryQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is generated before order() is set, so the count query carries no
                // ORDER BY.
                String countSql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class, true);

                progressOrConfScoreHistoryQuery.order(orderClause.toString());
                String sql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    progressOrConfScoreHistoryQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The row query is skipped when the count is zero. The result is then an empty
                    // list.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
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
                logger.error("Exception in getOkrProgressHistory", e);
            }
            return resultList;
        });
    }

    private void buildHistoryActionsClause(Connection connection,
                                           StringBuilder whereClause,
                                           List<Object> params,
                                           boolean isConfScore) throws SQLException {
        List<String> historyActions = new ArrayList<>();
        historyActions.add(HistoryAction.UPDATED.value());
        // Confidence-score history also counts inserts, since an objective's first score can
        // arrive on creation. Progress history counts only updates.
        if(isConfScore) {
            historyActions.add(HistoryAction.INSERTED.value());
        }

        String historyActionsCsv = String.join(", ", Iterables.transform(historyActions, Functions.constant("?")));
        String dbProdName = connection.getMetaData().getDatabaseProductName().toLowerCase();
        // On Oracle the ACTION column is cast to VARCHAR2(100) before the IN comparison, with the
        // string action values as parameters. Other databases compare the column directly.
        if(dbProdName.equalsIgnoreCase("oracle")) {
            whereClause.append(" AND ").append(" CAST(").append("h.").append("action".toUpperCase())
                    .append(" AS ").append("VARCHAR2")
                    .append("(100))").append(" IN ( ")
                    .append(historyActionsCsv).append(")");
        } else {
            whereClause.append(" AND ").append("h.").append("action".toUpperCase())
                    .append(" IN ( ").append(historyActionsCsv).append(")");
        }
        // Action values are appended after the clause text so their order matches the ? markers
        // emitted above. The caller already added the type parameter first.
        params.addAll(historyActions);
    }

    public Page<Objective> getAlignmentSuggestions(final Long companyId,
                                                   final User loggedInUser,
                                                   final PageRequest req,
                                                   final Objective objective,
                                                   final Long alignmentType,
                                                   final ViewPermFilter vpf,
                                                   final ObjectiveConverterConfig objConverterConfig) {

        // A user without view permission gets an empty page without touching the database.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            return new PageImpl<Objective>(Collections.<Objective>emptyList(), req, 0L);
        }

        Map<String, Boolean> argMap = getSomeSettings(companyId);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Objective>) executor.execute(connection -> {
            List<Objective> content = new ArrayList<>();
            long total = 0L;
            try {
                String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");

                JdbcQuery query = new JdbcQuery(connection, ao, fields, true);
                query.from(ObjectiveEntity.class).
                        alias(ObjectiveEntity.class, "o").
                        alias(UserEntity.class, "u").
                        alias(ObjectiveCycleEntity.class, "oc").
                        alias(TeamEntity.class, "t");

                query.join(UserEntity.class, new StringBuilder("o.").
                        append("owner_id".toUpperCase()).
                        append(" = u.").append("id".toUpperCase()).toString(), "LEFT");
                query.join(ObjectiveCycleEntity.class, new StringBuilder("o.").
                        append("objective_cycle_id".toUpperCase()).
                        append(" = oc.").append("id".toUpperCase()).toString(), "LEFT");
                query.join(TeamEntity.class, new StringBuilder("o.").
                        append("team_id".toUpperCase()).
                        append(" = t.").append("id".toUpperCase()).toString(), "LEFT");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // The suggestion filter is appended before the permission filter, and the
                // parameters follow the same order as the clause text.
                buildAlignmentSuggestionWhereClause(whereClause, params, objective, alignmentType, loggedInUser,
                        argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE));

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                        argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE),
                        "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

                query.where(whereClause.toString(), params.toArray());
                // The count SQL is taken before limit, offset and order are applied, so the total
                // covers every matching row rather than one page.
                String countSql = query.getSql(ObjectiveEntity.class, true);

                // Replaced below, once the SQL is generated, by the real ordering
                String orderClausePlaceholder = "ORDER_CLAUSE_PLACEHOLDER";
                query.limit(req.getPageSize()).offset((int) req.getOffset()).order(orderClausePlaceholder);
                String sql = query.getSql(ObjectiveEntity.class);

                // The same substitution is applied to the count SQL so that both statements bind
                // the identical params array.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                // The $...$ tokens stay as literal text through getSql and are replaced here in
                // both the page SQL and the count SQL. The subquery SQL carries its own ? markers,
                // whose values were already placed in params at the token's position by the where
                // builders.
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
                order.append("o.").append(query.processId("objective_type".toUpperCase())).append(" DESC, ");
                order.append("CASE o.").append(query.processId("owner_id".toUpperCase())).
                        append(" WHEN ").append(loggedInUser.getId()).append(" THEN 0 ELSE 1 END ASC");
                // The token is matched in the form processId produced, because order() ran it
                // through the same identifier processing. Only the page SQL has an ORDER BY, so
                // countSql is left untouched. For a user with id 42 this yields "o.OBJECTIVE_TYPE
                // DESC, CASE o.OWNER_ID WHEN 42 THEN 0 ELSE 1 END ASC", which puts the user's own
                // objectives first within each type.
                sql = sql.replace(query.processId(orderClausePlaceholder), order);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // The count goes through getInt, so totals above Integer.MAX_VALUE do not
                        // fit.
                        total = rsCount.next() ? rsCount.getInt(1) : 0L;
                    }
                    if (total > 0L) {
                        getObjectives(connection, query, sql, content);
                        setSearchData(connection, content, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE),
                                argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), Boolean.FALSE));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getAlignmentSuggestions", e);
            }
            return new PageImpl<Objective>(content, req, total);
        });
    }

    private void buildAlignmentSuggestionWhereClause(StringBuilder whereClause,
                                                     List<Object> params,
                                                     Objective objective,
                                                     Long alignmentType,
                                                     User loggedInUser,
                                                     boolean unitsEnabled) {
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        whereClause.append("oc.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        // The objective itself is excluded from its own suggestions.
        whereClause.append("o.").append("id".toUpperCase()).append(" != ? ");
        params.add(objective.getId());
        whereClause.append(" AND ");
        whereClause.append("o.").append("status".toUpperCase()).append(" NOT IN (?, ?, ?)");
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

        // With multiple units enabled, suggestions must share the objective's unit. A null unit
        // matches only objectives without a unit.
        if(unitsEnabled) {
            whereClause.append(" AND ");
            if (objective.getUnit() == null) {
                whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
            } else {
                whereClause.append("o.").append("unit_id".toUpperCase()).append(" = ?");
                params.add(objective.getUnit().getId());
            }
        }

        // Any alignment type other than CONTRIBUTES_TO, including null, is treated as receiving
        // contributions.
        if (ObjectiveLink.CONTRIBUTES_TO.equals(alignmentType)) {
            buildContributesToWhere(whereClause, params, objective, loggedInUser);
        } else {
            buildReceiveContriWhere(whereClause, params, objective, loggedInUser);
        }
    }

    /**
     * This builds the candidate parents the objective may contribute to. The parent's dates must
     * enclose the objective's dates, and the allowed parent type depends on the objective's own
     * type: user to own teams or the manager, team to company or own teams, anything else to
     * company.
     */
    private void buildContributesToWhere(StringBuilder where,
                                         List<Object> params,
                                         Objective objective,
                                         User loggedInUser) {
        where.append(" AND ");
        where.append("o.").append("start_date".toUpperCase()).append(" <= ? ");
        params.add(DateFormatter.getToDate(objective.getStartDate()));
        where.append(" AND ");
        where.append("o.").append("due_date".toUpperCase()).append(" >= ?");
        params.add(DateFormatter.getFromDate(objective.getDueDate()));
        where.append(" AND ");

        Long type = objective.getType();
        List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
                .orElse(Collections.<Team>emptySet())
                .stream()
                .map(Team::getId)
                .collect(Collectors.toList());

        if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            where.append(" AND ");
            where.append("o.").append("team_id".toUpperCase()).
                    append(" IN ( ");
            // "IN ()" is invalid SQL, so an empty team list binds -1. This assumes no team has
            // that id, so the branch matches nothing.
            if (ownerTeams.isEmpty()) {
                where.append("?");
                params.add(-1L);
            } else {
                where.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?"))));
                params.addAll(ownerTeams);
            }
            where.append(")) OR ");
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?))");
            // Without a manager, -1 is bound so the user-owner branch matches no row.
            params.add((loggedInUser.getManager() != null) ? loggedInUser.getManager().getId().longValue() : -1L);
        } else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
            // With no teams, the team branch is omitted entirely, leaving only company objectives.
            if (!ownerTeams.isEmpty()) {
                where.append(" OR ");
                where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                where.append(" AND ");
                where.append("o.").append("team_id".toUpperCase()).
                        append(" IN ( ").
                        append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).
                        append("))");
                params.addAll(ownerTeams);
            }
            where.append(")");
        } else {
            where.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }
    }

    /**
     * This builds the candidate children that could contribute to the objective. The child's dates
     * must fall inside the objective's dates, and children already linked (a live link row exists)
     * are excluded by the NOT EXISTS.
     */
    private void buildReceiveContriWhere(StringBuilder where,
                                         List<Object> params,
                                         Objective objective,
                                         User loggedInUser) {
        where.append(" AND ");
        where.append("o.").append("start_date".toUpperCase()).append(" >= ?");
        params.add(DateFormatter.getFromDate(objective.getStartDate()));
        where.append(" AND ");
        where.append("o.").append("due_date".toUpperCase()).append(" <= ? ");
        params.add(DateFormatter.getToDate(objective.getDueDate()));
        where.append(" AND ");

        Long type = objective.getType();
        // A user objective accepts the user's own objectives or those of direct reports, as
        // resolved by $OWNER_EXISTS_SUBQUERY$.
        if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
            where.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
            // This parameter belongs to the single ? inside $OWNER_EXISTS_SUBQUERY$. The subquery
            // text is spliced into the SQL only after generation, so its value must be added here,
            // in the position where the token sits, or every later parameter binds to the wrong
            // placeholder.
            params.add(loggedInUser.getId());
            where.append(")");
        } else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
            // This binds the ? of the spliced $OWNER_EXISTS_SUBQUERY$ (the manager id). Its
            // position must match where the token appears in the clause.
            params.add(loggedInUser.getId());
            where.append(")))");
        } else {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
            params.add(loggedInUser.getId());
            List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
                    .orElse(Collections.<Team>emptySet())
                    .stream()
                    .map(Team::getId)
                    .collect(Collectors.toList());
            // With no teams, only the user's own user objectives qualify.
            if (!ownerTeams.isEmpty()) {
                where.append(" OR ");
                where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                where.append(" AND ");
                where.append("o.").append("team_id".toUpperCase()).
                        append(" IN ( ").
                        append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).
                        append("))");
                params.addAll(ownerTeams);
            }
            where.append(")");
        }
        where.append(" AND NOT EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(")");
        // This binds the is_deleted ? of the spliced $OBJECTIVE_SUBQUERY$. It is added last
        // because the token is the last thing appended to the clause.
        params.add(Boolean.FALSE);
    }

    /**
     * This matches owners whose manager is the logged-in user. It is correlated to the outer alias
     * "o", so it is only valid when spliced into the main query. Its ? value is supplied by the
     * where builder, not by this method's parameter array.
     */
    private String buildAlignmentUserSubQuery(final Connection connection, final User loggedInUser) throws SQLException {
        JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + "id".toUpperCase(), false);
        subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
        StringBuilder qStr = new StringBuilder();
        qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("ue.").append("id".toUpperCase()).append(" = o.").
                append(subQuery.processId("owner_id".toUpperCase()));
        subQuery.where(qStr.toString(), new Object[]{loggedInUser.getId()});
        return subQuery.getSql(UserEntity.class);
    }

    /**
     * This is correlated on o's id and finds non-deleted link rows whose LINK_ID is that
     * objective. Its ? is bound through the outer params.
     */
    private String buildAlignmentExistsSubQuery(final Connection connection) throws SQLException {
        JdbcQuery subQuery = new JdbcQuery(connection, ao, "link." + "id".toUpperCase(), false);
        subQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "link");
        StringBuilder qStr = new StringBuilder();
        qStr.append("link.").append("link_id".toUpperCase()).append(" = o.").
                append(subQuery.processId("id".toUpperCase()));
        qStr.append(" AND ");
        qStr.append("link.").append("is_deleted".toUpperCase()).
                append(" = ?");
        subQuery.where(qStr.toString(), new Object[]{Boolean.FALSE});
        return subQuery.getSql(ObjectiveLinkEntity.class);
    }

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId,
                                              Date endDate,
                                              Date startDate,
                                              Map<Long, UsageReportVo> map,
                                              List<Long> userIds,
                                              List<String> usernames)
    {
        Calendar c = Calendar.getInstance();
        if (endDate != null)
        {
            c.setTime(endDate);
            // The upper bound is pushed one day forward so that rows created during the end date
            // itself still fall inside the inclusive BETWEEN used by every count query; for
            // example an end date of the 10th becomes the 11th at the same time of day.
            c.add(Calendar.DATE, 1);
        }

        // When no end date is given the upper bound stays null, so every BETWEEN filter below
        // receives a null bound.
        Date newEndDate = endDate != null ? c.getTime() : endDate;

        // The executor is created with true and false, the same flags used for the move history
        // lookup, and every count query runs on the one connection it hands to the callback.
        TransactionalExecutor executor =
                executorFactory.createExecutor(true, false);
        // The map passed in is filled in place and returned as is; users with no matching rows
        // keep whatever counts they already had.
        return executor.execute((TransactionCallback<Map<Long, UsageReportVo>>) connection -> {

            try
            {
                //Get Objective Created Count.
                getObjectiveCreatedCount(newEndDate,
                                         startDate,
                                         map,
                                         usernames,
                                         connection);

                //Get KR Created Count.
                getKrCreatedCount(newEndDate,
                                  startDate,
                                  map,
                                  usernames,
                                  connection);

                //Progress count..
                getProgressCount(newEndDate,
                                 startDate,
                                 map,
                                 userIds,
                                 connection);

                //Get Objective Comment Count.
                getObjectiveCommentCount(newEndDate,
                                         startDate,
                                         map,
                                         usernames,
                                         connection);

                //Get Attachment Count.
                getAttachementCount(newEndDate,
                                    startDate,
                                    map,
                                    usernames,
                                    connection);
            }
            catch (SQLException e)
            {
                // Each helper catches its own SQL errors, so a failing query leaves only its own
                // count unset and the remaining counts still run.
                logger.error(" Error in getReport ", e);
            }

            return map;

        });
    }

    /**
     * Counts objectives per creator in the date range and writes each count onto every report
     * entry whose user account id equals the CREATED_BY value.
     */
    private void getObjectiveCreatedCount(Date endDate,
                                          Date startDate,
                                          Map<Long, UsageReportVo> map,
                                          List<String> usernames,
                                          Connection connection)
        throws SQLException
    {
        // This first query object is used only to quote the ID column for the COUNT expression;
        // the real query is built again with the full field list.
        String fieldStr = "o." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery objectiveCreatedCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        objectiveCreatedCountQuery.from(ObjectiveEntity.class)
                                  .alias(ObjectiveEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // One placeholder is made per username, so three names give "?, ?, ?"; an empty list gives
        // "IN ( )", which is not valid SQL on common databases.
        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? ");

        // Parameters are added in the same order as their placeholders: the usernames first, then
        // the start bound, then the end bound.
        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        objectiveCreatedCountQuery.where(whereClause.toString(), params.toArray())
                                  .distinct();
        String sql = objectiveCreatedCountQuery.getSql(ObjectiveEntity.class);
        // GROUP BY is appended to the finished SQL text so that each row holds one creator and
        // that creator's count.
        sql += " GROUP BY o." +
               objectiveCreatedCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            objectiveCreatedCountQuery.setParameters(stmt);
            objectiveCreatedCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                objectiveCreatedCountQuery.setQueryResultSetProperties(rs);

                // Each row is checked against every map entry, so the work grows with rows times
                // users, and an entry whose user matches more than one row keeps the count of the
                // last row read.
                while (rs.next())
                {
                    // Column 1 is the creator and column 2 the count, matching the order of the
                    // fields in the select list.
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo ur = entry.getValue();
                        if (ur.getUser().getAccountId().equals(key))
                        {
                            ur.setObjectivesCreatedCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts key results per creator in the same way as objectives, matching on the user account
     * id.
     */
    private void getKrCreatedCount(Date endDate,
                                   Date startDate,
                                   Map<Long, UsageReportVo> map,
                                   List<String> usernames,
                                   Connection connection)
        throws SQLException
    {
        String fieldStr = "k." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(k." + q.processId("id".toUpperCase()) +
                ")";

        JdbcQuery krCreatedCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        krCreatedCountQuery.from(KeyResultEntity.class)
                           .alias(KeyResultEntity.class, "k");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // This gives the same joined placeholder string as String.join in the other methods, only
        // through Guava's Joiner.
        String csvPlaceHolder =
                Joiner.on(", ").join(Iterables.transform(usernames, Functions.constant("?")));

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
        sql += " GROUP BY k." +
               krCreatedCountQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            krCreatedCountQuery.setParameters(stmt);
            krCreatedCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                krCreatedCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setKrsCreatedCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts progress updates per revision author; unlike the other counts it filters and matches
     * on numeric user ids, not account ids.
     */
    private void getProgressCount(Date endDate,
                                  Date startDate,
                                  Map<Long, UsageReportVo> map,
                                  List<Long> userIds,
                                  Connection connection)
        throws SQLException
    {
        String fieldStr = "rev." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(h." + q.processId("id".toUpperCase()) +
                ")";

        JdbcQuery progressCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        // Each history row is joined to its revision, because the revision is what carries the
        // author and the creation time.
        progressCountQuery.from(ObjectiveHistoryEntity.class)
                          .alias(ObjectiveHistoryEntity.class, "h")
                          .join(HistoryRevisionEntity.class, "rev.ID = h.REV_ID")
                          .alias(HistoryRevisionEntity.class, "rev");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(userIds, Functions.constant("?")));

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
        // Only history rows whose JSON value contains a field named progress are counted; the
        // pattern depends on the exact spelling and spacing of that JSON text.
        params.add("%\"field\":\"progress\"%");

        progressCountQuery.where(whereClause.toString(), params.toArray())
                          .distinct();
        String sql = progressCountQuery.getSql(ObjectiveHistoryEntity.class);
        sql += " GROUP BY rev." +
               progressCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            progressCountQuery.setParameters(stmt);
            progressCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                progressCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    // The key is read as a number here, because the grouping column holds the
                    // numeric user id that is compared with the user's getId.
                    Long key = rs.getLong(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getId().equals(key))
                        {
                            usageReport.setProgressUpdateCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts objective comments per creator, matching on the user account id like the objective
     * and key result counts.
     */
    private void getObjectiveCommentCount(Date endDate,
                                          Date startDate,
                                          Map<Long, UsageReportVo> map,
                                          List<String> usernames,
                                          Connection connection)
        throws SQLException
    {
        String fieldStr = "o." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery objectiveCommentCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        objectiveCommentCountQuery.from(ObjectiveCommentEntity.class)
                                  .alias(ObjectiveCommentEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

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

        objectiveCommentCountQuery.where(whereClause.toString(),
                                         params.toArray())
                                  .distinct();
        String sql =
                objectiveCommentCountQuery.getSql(ObjectiveCommentEntity.class);
        sql += " GROUP BY o." +
               objectiveCommentCountQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            objectiveCommentCountQuery.setParameters(stmt);
            objectiveCommentCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                objectiveCommentCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setObjCommentsCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts attachments per creator, limited to attachments whose entity type is one of the two
     * values bound below.
     */
    private void getAttachementCount(Date endDate,
                                     Date startDate,
                                     Map<Long, UsageReportVo> map,
                                     List<String> usernames,
                                     Connection connection)
        throws SQLException
    {
        String fieldStr = "o." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery attachmentCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        attachmentCountQuery.from(AttachmentEntity.class)
                            .alias(AttachmentEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? AND ")
                   .append("(")
                   .append("o.")
                   .append("entity_type".toUpperCase())
                   .append(" = ? ")
                   .append("OR")
                   .append(" ")
                   .append("entity_type".toUpperCase())
                   .append(" = ?")
                   .append(")");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);
        // These two values go to the two entity type placeholders in the order they appear in the
        // OR group.
        params.add("objective");
        params.add("keyresult");

        attachmentCountQuery.where(whereClause.toString(), params.toArray())
                            .distinct();
        String sql = attachmentCountQuery.getSql(AttachmentEntity.class);
        sql += " GROUP BY o." +
               attachmentCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            attachmentCountQuery.setParameters(stmt);
            attachmentCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                attachmentCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setObjAttachmentsCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Returns UPDATED history rows that record an objectiveCycle change, kept only where the
     * relation subquery for the given objective finds a match, newest revision first; any error is
     * logged and whatever was collected is returned.
     */
    @Override
    public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long objectiveId)
    {
        TransactionalExecutor executor =
                executorFactory.createExecutor(true, false);
        return executor.execute((TransactionCallback<List<ObjectiveHistory>>) connection -> {

            List<ObjectiveHistory> resultList = new ArrayList<>();
            try
            {
                String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS,
                                                    ",");
                JdbcQuery moveHistoryQuery =
                        new JdbcQuery(connection, ao, fieldsStr, false);
                moveHistoryQuery.from(ObjectiveHistoryEntity.class)
                                .alias(ObjectiveHistoryEntity.class, "h")
                                .alias(HistoryRevisionEntity.class, "hr");
                // A LEFT join keeps a history row even when it has no matching revision.
                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                moveHistoryQuery.join(HistoryRevisionEntity.class,
                                      on.toString(),
                                      "LEFT");

                //Where clause..
                StringBuilder whereClause = new StringBuilder();

                List<Object> params = new ArrayList<>();

                whereClause.append("h.")
                           .append("action".toUpperCase())
                           .append(" = ? ");
                params.add(HistoryAction.UPDATED.value());

                //objectiveCycle
                whereClause.append(" AND ")
                           .append("h.")
                           .append("value".toUpperCase())
                           .append(" LIKE ? ");
                // Matches history rows whose JSON value holds a field named objectiveCycle.
                params.add("%\"field\":\"objectiveCycle\"%");

                StringBuilder revisionSubQuerySql = new StringBuilder();

                // This appends an EXISTS marker to the where clause and its parameters to the
                // list, so it must run after the action and value parameters and before the where
                // clause is handed to the query.
                buildRevisionSubQuery(connection,
                                      whereClause,
                                      params,
                                      revisionSubQuerySql,
                                      objectiveId);

                //Order Clause..
                StringBuilder orderClause = new StringBuilder();
                // Rows are ordered by revision creation time, newest first.
                orderClause.append("hr.")
                           .append("created".toUpperCase())
                           .append("\t\t ")
                           .append(Sort.Direction.DESC);

                moveHistoryQuery.where(whereClause.toString(),
                                       params.toArray());
                moveHistoryQuery.order(orderClause.toString());

                String sql =
                        moveHistoryQuery.getSql(ObjectiveHistoryEntity.class);

                // The subquery text is put in only after the main SQL is built, replacing the
                // marker; if building the subquery failed, the marker is never added and no
                // replacement happens.
                if (sql.indexOf("$REVISION_SUBQUERY$") !=
                    -1)
                {
                    sql =
                            sql.replace("$REVISION_SUBQUERY$", revisionSubQuerySql);
                }

                try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                          ResultSet.CONCUR_READ_ONLY))
                {
                    moveHistoryQuery.setParameters(stmt);
                    moveHistoryQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery())
                    {
                        moveHistoryQuery.setQueryResultSetProperties(rs);

                        while (rs.next())
                        {
                            //Create Objective History Object..
                            ObjectiveHistory history =
                                    ObjectiveHistoryBuilder.build(rs);
                            resultList.add(history);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                logger.error("Exception in getMoveHistoryLinks", e);
            }

            return resultList;
        });
    }

    /**
     * Builds a subquery on revisions that have RELATION history for the given objective while that
     * objective is not deleted, and links it to the outer where clause through a text marker.
     */
    private void buildRevisionSubQuery(Connection connection,
                                       StringBuilder whereClause,
                                       List<Object> params,
                                       StringBuilder revisionSubQuerySql,
                                       Long objectiveId)
    {
        try
        {
            JdbcQuery revisionSubQuery =
                    new JdbcQuery(connection,
                                  ao,
                                  "hrs." + "id".toUpperCase(),
                                  false);
            StringBuilder revisionWhere = new StringBuilder();
            List<Object> revisionParams = new ArrayList<>();
            revisionWhere.append("os.")
                         .append("is_deleted".toUpperCase())
                         .append(" = ? ")
                         .append(" AND ")
                         .append("os.")
                         .append("id".toUpperCase())
                         .append(" = ? ");
            // These parameters line up with IS_DELETED and ID in that order; the type parameter is
            // added next, matching the order of the placeholders.
            revisionParams.add(false);
            revisionParams.add(objectiveId);

            revisionWhere.append(" AND ")
                         .append("ohs.")
                         .append("type".toUpperCase())
                         .append(" = ? ");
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

            revisionSubQuery.where(revisionWhere.toString(),
                                   revisionParams.toArray());
            revisionSubQuerySql.append(revisionSubQuery.getSql(HistoryRevisionEntity.class));
            // The subquery SQL itself goes into revisionSubQuerySql, while the where clause gets
            // only a marker, so the outer query sees the subquery's parameters after its own.
            whereClause.append(" AND ");

            whereClause.append(" EXISTS (")
                       .append("$REVISION_SUBQUERY$")
                       .append(")");
            // The subquery parameters are appended last, matching where the EXISTS appears in the
            // outer where clause.
            params.addAll(revisionParams);
        }
        catch (Exception e)
        {
            logger.error("Exception in buildRevisionSubQuery", e);
        }
    }

    /**
     * Counts objectives in the given unit that are not deleted; the companyId argument is not used
     * in the filter.
     */
    @Override
    public int countUnitObjectives(Long companyId, Long unitId)
    {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase())
            .append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase()).append(" = ?");
        return ao.count(ObjectiveEntity.class,
                        Query.select().where(qStr.toString(),
                                             false,
                                             unitId));
    }

    /**
     * Detaches every objective that is not deleted from its unit, moving unit-only visibility to
     * all users and recording history for each change.
     */
    @Override
    public void clearUnitData(Long companyId)
    {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase())
            .append(" IS NOT NULL");

        Query q = Query.select().from(ObjectiveEntity.class)
                                .where(qStr.toString(), false);
        // The loop ends only when the count reaches zero, which relies on each saved objective no
        // longer matching the UNIT_ID IS NOT NULL filter.
        int total = ao.count(ObjectiveEntity.class, q);
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        while (total > 0)
        {
            //Fetch in batches of 250..
            ObjectiveEntity[] objectives =
                    ao.find(ObjectiveEntity.class,
                                                q.limit(250));
            if (objectives != null && objectives.length > 0)
            {
                for (ObjectiveEntity obj : objectives)
                {
                    // The state before the change is captured first so that the history entry can
                    // show the old unit and visibility.
                    Objective oldState =
                            ObjectiveConverter.toObjectiveImpl(obj, config);

                    obj.setUnit(null);
                    //If visibility is ALL_USERS_IN_UNIT then change the visibility to ALL_USERS..
                    if (SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId()
                                                             .equals(obj.getVisibility()))
                    {
                        obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
                    }
                    // Saving here is what removes the objective from the filter, so the next count
                    // goes down.
                    obj.save();

                    Objective updated = ObjectiveConverter.toObjectiveImpl(obj,
                                                                           config);
                    updated.setOldState(oldState);

                    //Create Objective History for the unit change..
                    createObjectiveHistory(updated,
                                           HistoryAction.UPDATED);
                }
            }

            //Check for remaining objectives..
            total = ao.count(ObjectiveEntity.class, q);
        }

        //visibility data..
        clearUnitVisibilityData();
    }

	/*
	 * Data access for objectives and the OKR pie-chart statistics built over them.
	 */

	public void moveAllToUnit(Long companyId, Long unitId) {
		UnitEntity unit = ao.get(UnitEntity.class, unitId);

		if (unit == null) {
			return;
		}

		StringBuilder qStr = new StringBuilder();
		qStr.append("is_deleted".toUpperCase()).append(" = ?");
		qStr.append(" AND ");
		qStr.append("unit_id".toUpperCase()).append(" IS NULL ");

		Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), false);

		// companyId is not used here, so objectives without a unit are moved regardless of
		// company. Nothing happens if unitId names no unit.
		int total = ao.count(ObjectiveEntity.class, q);
		// The query has no offset. Each saved row gets a unit, so it no longer matches "UNIT_ID IS
		// NULL", and the next find returns the next 250. The loop ends only when the count reaches
		// zero.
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

		Query q = Query.select().from(ObjectiveEntity.class).where(qStr.toString(), false, SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId());

		// Same batching as moveAllToUnit. Switching visibility to ALL_USERS drops a row out of the
		// SHARED_WITH filter, so there is no offset and the loop re-counts.
		int total = ao.count(ObjectiveEntity.class, q);
		ObjectiveConverterConfig config = new ObjectiveConverterConfig();
		while (total > 0) {
			ObjectiveEntity[] objectives = ao.find(ObjectiveEntity.class, q.limit(250));
			if (objectives != null && objectives.length > 0) {
				for (ObjectiveEntity obj : objectives) {
					// The old state must be converted before the visibility change and save, or
					// the history entry would show no difference.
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

	/**
	 * Returns true if any non-deleted objective belongs to the team or to any non-deleted
	 * descendant team.
	 */
	public boolean teamObjExistsForTeamHierarchy(Long companyId, Long teamId) {

		StringBuilder qPrefix = new StringBuilder();
		qPrefix.append("is_deleted".toUpperCase()).append(" = ?");
		qPrefix.append(" AND ").append("team_id".toUpperCase());

		Query query = Query.select().where(new StringBuilder(qPrefix).append(" = ?").toString(), false, teamId);
		int count = ao.count(ObjectiveEntity.class, query);
		if (count > 0)
			return true;

		// Walk down the team hierarchy level by level
		List<Long> teamIds = Arrays.asList(teamId);
		// Breadth-first walk, one query per level. For example, team 1 with children 2 and 3
		// checks 1, then IN (2, 3), then their children, and stops at the first empty level.
		do {
			teamIds = findChildren(teamIds);
			if (!teamIds.isEmpty()) {
				List<Object> params = new ArrayList<>();
				params.add(false);
				StringBuilder qStr = new StringBuilder(qPrefix);
				// One "?" per id, so for ids [2, 3] this yields "IN ( ?, ?)" with params [false,
				// 2, 3]. The false fills the IS_DELETED placeholder in qPrefix.
				qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
				params.addAll(teamIds);

				// The same Query object is reused, and where() replaces the previous condition for
				// this level.
				query.where(qStr.toString(), params.toArray());
				count = ao.count(ObjectiveEntity.class, query);
				if (count > 0)
					return true;
			}
		} while (!teamIds.isEmpty());

		return false;
	}

	/**
	 * Returns the ids of the non-deleted direct children of all given teams together. Returns an
	 * empty list when none have children, which ends the caller's loop.
	 */
	private List<Long> findChildren(List<Long> teamIds) {
		List<Long> result = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		StringBuilder qStr = new StringBuilder("parent_id".toUpperCase());
		qStr.append(" IN ( ").append(String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))).append(")");
		params.addAll(teamIds);
		qStr.append(" AND ").append("deleted".toUpperCase()).append(" = ?");
		params.add(false);
		Query query = Query.select("id".toUpperCase()).where(qStr.toString(), params.toArray());
		ao.stream(TeamEntity.class, query, team -> result.add(team.getId()));
		return result;
	}

	@Override
	public List<Objective> findForIssueCustomFields(Long companyId, Long issueId) {
		// Checking the cached set of linked issue ids first means issueObjCache is only consulted
		// for issues that have objectives. Any other issue gets an empty list.
		Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
		if (linkedIssues.contains(issueId)) {
			return issueObjCache.get(issueId);
		} else {
			return Collections.emptyList();
		}
	}

	public void primeIssueObjectivesCache() {
		List<com.atlassian.jira.issue.fields.CustomField> customFields = customFieldManager.getCustomFieldObjects();
		boolean okrCustomAttrConfigured = false;
		if (customFields != null && !customFields.isEmpty()) {
			for (com.atlassian.jira.issue.fields.CustomField cf : customFields) {
				if (((Object) cf.getCustomFieldType()).getClass().isAssignableFrom(OkrAttributeCFType.class)) {
					okrCustomAttrConfigured = true;
				}
			}
		}
		if (okrCustomAttrConfigured) {
			Set<Long> linkedIssues = linkedIssuesCache.get("LINKED_ISSUES_KEY");
			for (Long issueId : linkedIssues) {
				issueObjCache.get(issueId);
			}
		}
	}

	@Override
	public Map<String, Integer> getPieChartData(Long companyId, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, OkrPieChartAttributesEnum attribute) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		// LinkedHashMap keeps the buckets in the order they are queried, for example Overdue, then
		// 7 days, then 15 days.
		final Map<String, Integer> stats = new LinkedHashMap<>();
		// Users without view permission get an empty map, and no transaction is started.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(user))) {
			return stats;
		}
		Map<String, Boolean> argMap = getSomeSettings(companyId);
		return executor.execute(connection -> {
			try {
				if (OkrPieChartAttributesEnum.DUE_DATE.equals(attribute)) {
					// Separate processing for pie chart due date statistics.
					getDueDatePieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else if (OkrPieChartAttributesEnum.PROGRESS.equals(attribute)) {
					// Separate processing for pie chart progress statistics.
					getProgressPieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
					// Separate processing for labels pie chart statistics.
					getLabelsPieChartData(connection, viewVo, user, vpf, stats, argMap);
				} else {
					final String fieldStr = getPieChartSelectClause(connection, attribute, null);
					JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);

					Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);

					String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, argMap);
					sql += " GROUP BY " + getPieChartGroupClause(query, attribute);
					readPieChartData(connection, query, sql, attribute, stats);
				}

			} catch (SQLException e) {
				// On a SQL error the buckets filled so far are still returned.
				logger.error(" Error in getPieChartData ", e);
			}
			return stats;
		});
	}

	private Class<? extends RawEntity<Long>> getPieChartQueryClass(JdbcQuery query, OkrPieChartAttributesEnum attribute) {
		Class<? extends RawEntity<Long>> c = ObjectiveEntity.class;

		query.alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
				.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");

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

	private void getDueDatePieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", OkrPieChartAttributesEnum.DUE_DATE);
		// Falls back to the server default time zone when the user has none set.
		TimeZone tz = Optional.ofNullable(user.getTimeZone()).map(TimeZone::getTimeZone).orElse(TimeZone.getDefault());
		LocalDate localDate = DateFormatter.getLocalDateInUserTimeZone(new Date(), tz);
		// Today's date in the user's zone, taken as midnight in the system zone. This is the
		// boundary for all three buckets.
		Date currentDate = Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());

		argMap.put("selectVal", "Overdue");
		argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" < ? "));
		argMap.put("params", Arrays.asList(currentDate));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		// cal starts at today and moves forward. For example, with today as the 10th, the 7-day
		// bucket is 10th to 17th and the 15-day bucket is 10th to 24th.
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(currentDate);
		cal.add(Calendar.DATE, 7);

		argMap.put("selectVal", "Due in 7 days");
		argMap.put("whereClause", new StringBuilder("o.").append("due_date".toUpperCase()).append(" BETWEEN ? AND ? "));
		argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		// A second +7 gives today+14. The range still starts at today, so this bucket includes
		// everything in the 7-day bucket.
		cal.add(Calendar.DATE, 7);

		argMap.put("selectVal", "Due in 15 days");
		// whereClause is kept from the 7-day bucket; only the end date changes.
		argMap.put("params", Arrays.asList(currentDate, cal.getTime()));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	/**
	 * Counts objectives for one named bucket. argMap carries "attribute", "selectVal" (the bucket
	 * label), "whereClause" (extra condition) and "params" (its values, in order).
	 */
	private void getPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Boolean> settingMap,
			Map<String, Object> argMap, Map<String, Integer> stats) throws SQLException {
		OkrPieChartAttributesEnum attribute = (OkrPieChartAttributesEnum) argMap.get("attribute");
		String fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
		// "PLACEHOLDER" stands in as a select column so the query can be built. Its generated name
		// is swapped for the real select expression after the SQL is produced.
		JdbcQuery query = new JdbcQuery(connection, ao, "PLACEHOLDER", false);

		query.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o").alias(UserEntity.class, "u")
				.alias(ObjectiveCycleEntity.class, "oc").alias(TeamEntity.class, "t");
		// For labels, rows are read with the DUE_DATE layout: label in column 1 and count in
		// column 2.
		if (OkrPieChartAttributesEnum.LABELS.equals(attribute)) {
			attribute = OkrPieChartAttributesEnum.DUE_DATE;
			fieldStr = getPieChartSelectClause(connection, attribute, (String) argMap.get("selectVal"));
			query.alias(ObjectiveLabelEntity.class, "ol");
			// A LEFT join keeps objectives that have no label, with a null LABEL_ID, which the
			// "NA" bucket relies on.
			query.join(ObjectiveLabelEntity.class,
					new StringBuilder("o.").append("id".toUpperCase()).append(" = ")
							.append("ol.").append("objective_id".toUpperCase()).toString(),
					"LEFT");
		}

		Map<String, Object> queryData = buildStatsWhereClause(viewVo, user, vpf, connection, query, ObjectiveEntity.class, settingMap);
		StringBuilder whereClause = (StringBuilder) queryData.get("whereClause");
		List<Object> params = (List<Object>) queryData.get("params");
		// The bucket's params are appended after the base params, matching the order of the "?"
		// placeholders in the combined clause.
		whereClause.append(" AND ").append((StringBuilder) argMap.get("whereClause"));
		params.addAll((List) argMap.get("params"));

		query.where(whereClause.toString(), params.toArray());
		String sql = query.getSql(ObjectiveEntity.class);
		sql = getSql(viewVo, vpf, sql);
		// Swap the placeholder column for the computed select expression
		sql = sql.replaceFirst("o." + query.processId("PLACEHOLDER"), fieldStr);

		readPieChartData(connection, query, sql, attribute, stats);
	}

	private void getProgressPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", OkrPieChartAttributesEnum.PROGRESS);

		// The bounds are inclusive: 0-25, 26-50 and 51-75 via BETWEEN. The last bucket takes
		// anything above 75.
		argMap.put("selectVal", "0-25");
		argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" BETWEEN ? AND ? "));
		argMap.put("params", Arrays.asList(0, 25));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "26-50");
		argMap.put("params", Arrays.asList(26, 50));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "51-75");
		argMap.put("params", Arrays.asList(51, 75));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);

		argMap.put("selectVal", "76 and above");
		// The whereClause is replaced only here. The earlier buckets share the BETWEEN clause and
		// change only their params.
		argMap.put("whereClause", new StringBuilder("o.").append("progress_percentage".toUpperCase()).append(" > ? "));
		argMap.put("params", Arrays.asList(75));
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	private void getLabelsPieChartData(Connection connection, ObjectiveViewVo viewVo, User user, ViewPermFilter vpf, Map<String, Integer> stats,
			Map<String, Boolean> settingMap) throws SQLException {
		OkrPieChartAttributesEnum attribute = OkrPieChartAttributesEnum.LABELS;
		final String fieldStr = getPieChartSelectClause(connection, attribute, null);
		JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);

		Class<? extends RawEntity<Long>> c = getPieChartQueryClass(query, attribute);

		String sql = getStatsQuery(viewVo, user, vpf, connection, query, c, settingMap);
		sql += " GROUP BY " + getPieChartGroupClause(query, attribute);

		// First, one row per label with its count. Then a separate pass adds objectives with no
		// label under "NA".
		readPieChartData(connection, query, sql, attribute, stats);

		// Objectives without any label
		Map<String, Object> argMap = new HashMap<>();
		argMap.put("attribute", attribute);
		argMap.put("selectVal", "NA");
		argMap.put("whereClause", new StringBuilder("ol.").append("label_id".toUpperCase()).append(" IS NULL "));
		argMap.put("params", Collections.emptyList());
		getPieChartData(connection, viewVo, user, vpf, settingMap, argMap, stats);
	}

	private void readPieChartData(Connection connection, JdbcQuery objectiveQuery, String sql, OkrPieChartAttributesEnum attribute,
			Map<String, Integer> stats) throws SQLException {
		// Parameters and statement properties must be applied before executeQuery, and result-set
		// properties before reading rows.
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
	 * Column positions depend on the select clause for each attribute. Rows that repeat a label
	 * overwrite the earlier count.
	 */
	private void populatePieChartData(ResultSet rs, OkrPieChartAttributesEnum attribute, Map<String, Integer> stats) throws SQLException {
		switch (attribute) {
			case STATUS:
			case KR_TYPE:
				// Status and KR type come back as numeric ids, which are stored as their string
				// form.
				String label = String.valueOf(rs.getLong(1));
				int count = rs.getInt(2);
				stats.put(label, count);
				break;
			case OWNER:
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case TEAM:
				label = rs.getString(2);
				// Objectives with no team are grouped under "NA".
				if (rs.wasNull()) {
					label = "NA";
				}
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case DUE_DATE:
			case PROGRESS:
				label = rs.getString(1);
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case CONF_SCORE:
				label = String.valueOf(rs.getInt(1));
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case CONF_STATUS:
				label = String.valueOf(rs.getInt(1));
				count = rs.getInt(2);
				stats.put(label, count);
				break;
			case LABELS:
				// Column 1 holds the id and column 2 the display name used as the label.
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
			case OBJ_CYCLE:
				label = rs.getString(2);
				count = rs.getInt(3);
				stats.put(label, count);
				break;
		}
	}

	/**
	 * Builds the SELECT list for one pie-chart slice, and it must stay in step with
	 * getPieChartGroupClause. Every non-aggregated column chosen here has to appear in that GROUP
	 * BY for the same attribute. DUE_DATE and PROGRESS select only the quoted selectVal label plus
	 * a count, so they have no group column. An attribute with no case yields an empty string.
	 */
	private String getPieChartSelectClause(Connection connection, OkrPieChartAttributesEnum attribute, String selectVal)
			throws SQLException {
		// The "ID" field list is never read here; the query object is only used for processId,
		// which quotes the counted id column.
		final JdbcQuery q = new JdbcQuery(connection, ao, "ID", false);
		final StringBuilder str = new StringBuilder();
		switch (attribute) {
		case OWNER:
			str.append("u.").append("id".toUpperCase()).append(", ");
			str.append("u.").append("display_name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case OBJ_CYCLE:
			str.append("oc.").append("id".toUpperCase()).append(", ");
			str.append("oc.").append("title".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case LABELS:
			str.append("l.").append("id".toUpperCase()).append(", ");
			str.append("l.").append("name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case STATUS:
			str.append("o.").append("status".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case KR_TYPE:
			str.append("kr.").append("okr_type".toUpperCase()).append(", ");
			str.append(" COUNT(").append("kr.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case DUE_DATE:
		case PROGRESS:
			str.append("'").append(selectVal).append("', ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case CONF_SCORE:
		case CONF_STATUS:
			str.append("o.").append("conf_status".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		case TEAM:
			str.append("t.").append("id".toUpperCase()).append(", ");
			str.append("t.").append("name".toUpperCase()).append(", ");
			str.append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
			break;
		default:
			break;
		}
		return str.toString();
	}

	/**
	 * Mirror of getPieChartSelectClause: the same attribute must name the same columns in the same
	 * order, or the grouped query will not match the selected columns.
	 */
	private String getPieChartGroupClause(JdbcQuery q, OkrPieChartAttributesEnum attribute) {
		final StringBuilder str = new StringBuilder();
		switch (attribute) {
		case OWNER:
			str.append("u.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("u.").append(q.processId("display_name".toUpperCase()));
			break;
		case OBJ_CYCLE:
			str.append("oc.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("oc.").append(q.processId("title".toUpperCase()));
			break;
		case LABELS:
			str.append("l.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("l.").append(q.processId("name".toUpperCase()));
			break;
		case STATUS:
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
			str.append("t.").append(q.processId("id".toUpperCase())).append(", ");
			str.append("t.").append(q.processId("name".toUpperCase()));
			break;
		default:
			break;
		}
		return str.toString();
	}

	@Override
	public Map<Long, List<ObjectiveGrade>> getGradesByObjId(final Long companyId, final Long objectiveId) {
		// Read-only executor that joins the current transaction instead of forcing a new one.
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
			try {
				List<Object> params = new ArrayList<>();
				final StringBuilder whereClause = new StringBuilder();
				gradesByObjIdWhereClause(whereClause, params, objectiveId);
				gradesMap = getGrades(connection, whereClause, params, null, null);
			} catch (SQLException e) {
				logger.error("Error in getGradesByObjId api", e);
			}
			return gradesMap;
		});
	}

	/**
	 * Each value is added to params right after its "?" is appended, so the bind order matches the
	 * placeholder order.
	 */
	private void gradesByObjIdWhereClause(StringBuilder whereClause, List<Object> params, Long objectiveId) {
		whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" = ? ");
		params.add(objectiveId);
		whereClause.append(" AND ");
		// Grades of deleted objectives are excluded even when the objective id matches.
		whereClause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ?");
		params.add(false);
	}

	@Override
	public Page<ActivityResponseVo<OKRActivity>> getActivityStream(final Long companyId, final User loggedInUser,
			final PageRequest pageReq, ViewPermFilter vpf) {
		// Users without view permission get an empty page without touching the database.
		if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser)))
			return new PageImpl<>(Collections.emptyList(), pageReq, 0);

		final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
				SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// A missing setting, or any value other than "true", counts as units disabled.
		final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

		TransactionalExecutor executor = executorFactory.createExecutor(true, false);

		return executor.execute(conn -> {
			final List<ActivityResponseVo<OKRActivity>> result = new ArrayList<>();
			int total = 0;

			final StringBuilder fieldsStr = new StringBuilder();
			fieldsStr.append("a.").append("id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("actor_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("entity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("activity_type".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("created".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("child_entity_id".toUpperCase()).append(", ");
			fieldsStr.append("a.").append("info".toUpperCase());

			try {
				final JdbcQuery query = new JdbcQuery(conn, ao, fieldsStr.toString(), false);
				query.from(ActivityEntity.class).alias(ActivityEntity.class, "a");
				final StringBuilder whereClause = new StringBuilder();
				final List<Object> params = new ArrayList<>();
				whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
				params.add(EntityTypeEnum.OKR.getType());
				whereClause.append(" AND ");
				whereClause.append("(").append(" ");

				// build sub query to filter full OKR activities
				final List<Object> paramObjectiveSubQuery = new ArrayList<>();
				String objectiveSubQuerySql = buildObjectiveActivitySubquery(conn, loggedInUser,
						paramObjectiveSubQuery, vpf, unitsEnabled);
				// The subquery goes in as a named placeholder and its SQL is substituted after
				// getSql, because where() only takes one flat clause string. The placeholder text
				// must not collide with real SQL.
				whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_EXISTS_SUBQUERY$").append(")");
				params.addAll(paramObjectiveSubQuery);

				whereClause.append(" OR ");
				// build sub query to filter OKR comment activities
				final List<Object> paramObjCommentSubQuery = new ArrayList<>();
				// The comment and link subqueries each get their own filter copy. Their permission
				// subqueries are tracked separately and replaced through their own placeholder
				// sets further down.
				final ViewPermFilter vpfComment = ViewPermFilter.populate(vpf);
				String objectiveCommentSubQuerySql = buildObjectiveCommentActivitySubquery(conn, loggedInUser,
						paramObjCommentSubQuery, vpfComment, unitsEnabled);
				whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ")
						.append("$OBJECTIVE_COMMENT_SUBQUERY$").append(")");
				params.addAll(paramObjCommentSubQuery);

				whereClause.append(" OR ");
				// build sub query to filter OKR link activities
				final List<Object> paramObjectiveLinkSubQuery = new ArrayList<>();
				final ViewPermFilter vpfLink = ViewPermFilter.populate(vpf);
				String objectiveLinkSubQuerySql = buildObjectiveLinkActivitySubquery(conn, loggedInUser,
						paramObjectiveLinkSubQuery, vpfLink, unitsEnabled);
				whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ")
						.append("$OBJECTIVE_LINK_SUBQUERY$").append(")");
				params.addAll(paramObjectiveLinkSubQuery);
				
				whereClause.append(" OR ");
				// build sub query to filter OKR Cycle activities
				final List<Object> paramObjCycleSubQuery = new ArrayList<>();
				String objCycleSubQuerySql = buildObjCycleActivitySubquery(conn, paramObjCycleSubQuery);
				whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ")
				.append("$OBJECTIVE_CYCLE_SUBQUERY$").append(")");
               params.addAll(paramObjCycleSubQuery);

				whereClause.append(")");

				query.where(whereClause.toString(), params.toArray());
				// Limit and offset are set before the count SQL is taken. The count flag of getSql
				// is relied on to produce a row count over the whole filter rather than the page.
				query.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());

				String countSql = query.getSql(ActivityEntity.class, true);

				// Ordering is added only after the count SQL is captured, so the count statement
				// carries no ORDER BY.
				final StringBuilder orderClause = new StringBuilder();
				orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
				query.order(orderClause.toString());
				String sql = query.getSql(ActivityEntity.class);

				// replace the search sub query placeholders with the sub queries
				if (sql.indexOf("$OBJECTIVE_EXISTS_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
				}

				// replace the comment sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_COMMENT_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
				}
				// replace the link sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_LINK_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
				}
				// replace the Cycle sub query placeholder with the sub query
				if (sql.indexOf("$OBJECTIVE_CYCLE_SUBQUERY$") != -1) {
					sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
					countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
				}

				// replace the team and user permission subqueries if they are present in the sql
				sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
				countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

				// replace comment subquery sql if it is present
				sql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(),
						vpfComment.getPermUserSubQuery(), sql);
				countSql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(),
						vpfComment.getPermUserSubQuery(), countSql);

				// replace link subquery sql if it is present
				sql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), sql);
				countSql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(),
						countSql);

				// count the matching activities, then load the requested page
				try (PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					query.setParameters(stmtCount);

					try (ResultSet rsCount = stmtCount.executeQuery()) {
						// An empty count result is treated as zero rows.
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}

					// The page query runs only when something matched, which avoids a second round
					// trip for an empty stream.
					if (total > 0) {
						this.buildActivityStreamResult(conn, sql, query, result);
					}
				}

			} catch (SQLException e) {
				logger.error("Exception in getActivityStream", e);
			}

			// The returned page carries only the number and size of the request, not its sort.
			PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());
			return new PageImpl<>(result, pageRequest, total);
		});
	}

	/**
	 * Builds a subquery of objective ids correlated to the outer activity alias "a", restricted by
	 * the viewer's permissions and to objective and KR activity types. Its parameters go into
	 * paramObjectiveSubQuery in placeholder order: permission values first, then the activity
	 * types.
	 */
	private String buildObjectiveActivitySubquery(final Connection connection, final User loggedInUser,
			final List<Object> paramObjectiveSubQuery, final ViewPermFilter vpf, final boolean unitVisibilityEnabled)
			throws SQLException {

		final JdbcQuery okrSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(), false);
		okrSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
		final StringBuilder objSubWhere = new StringBuilder();
		objSubWhere.append("o.").append("id".toUpperCase()).append(" = a.")
				.append(okrSubQuery.processId("entity_id".toUpperCase()));

		// append permission check to the where clause
		buildPermissionWhereClause(connection, loggedInUser, vpf, objSubWhere, paramObjectiveSubQuery,
				unitVisibilityEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

		// filter objective activities by types
		final List<Long> activityTypes = Arrays.asList(ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType(),
				ActivityTypeEnum.OKR_KR_CREATED.getType(), ActivityTypeEnum.OKR_KR_EDITED.getType(),
				ActivityTypeEnum.OKR_KR_DELETED.getType(), ActivityTypeEnum.OKR_KR_MOVED.getType(),
				ActivityTypeEnum.OKR_KR_PUNCH_IN.getType(), ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType(),
				ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType(),
				ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
		// One "?" per activity type. The 17 types above give "?, ?, ... ?" with 17 marks, followed
		// by the 17 values in the same order.
		objSubWhere.append(" AND ").append("(").append("a.").append("activity_type".toUpperCase())
				.append(" IN ( ")
				.append(String.join(", ", Iterables.transform(activityTypes, Functions.constant("?"))))
				.append(")");
		paramObjectiveSubQuery.addAll(activityTypes);
		objSubWhere.append(") ");

		okrSubQuery.where(objSubWhere.toString(), new Object[] { paramObjectiveSubQuery });
		return okrSubQuery.getSql(ObjectiveEntity.class);

	}

	/**
	 * Cycle archive and restore activities, matched on entity_id against the cycle table. No
	 * permission filter is added for cycles.
	 */
	private String buildObjCycleActivitySubquery(final Connection connection, final List<Object> paramObjCycleSubQuery)
			throws SQLException {
		final String objCycleAlias = "ocl.";
		final JdbcQuery objCycleSubQuery = new JdbcQuery(connection, ao,
				objCycleAlias + "id".toUpperCase(), false);
		objCycleSubQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "ocl");
		final StringBuilder objCycleSubQueryWhere = new StringBuilder(objCycleAlias)
				.append("id".toUpperCase()).append(" = ").append("a.")
				.append(objCycleSubQuery.processId("entity_id".toUpperCase())).append(" AND ")
				.append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");

		paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType());
		paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_RESTORED.getType());
		objCycleSubQuery.where(objCycleSubQueryWhere.toString(), paramObjCycleSubQuery.toArray());

		return objCycleSubQuery.getSql(ObjectiveCycleEntity.class);

	}

	/**
	 * Alignment activities are matched through child_entity_id, the other objective in the link,
	 * and are filtered by the viewer's permission on that objective.
	 */
	private String buildObjectiveLinkActivitySubquery(final Connection connection, final User loggedInUser,
			final List<Object> paramObjectiveLinkSubQuery, final ViewPermFilter vpfLink,
			final boolean unitVisibilityEnabled) throws SQLException {

		final String objLinkAlias = "olink.";
		final JdbcQuery okrlinkSubQuery = new JdbcQuery(connection, ao,
				objLinkAlias + "id".toUpperCase(), false);
		okrlinkSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "olink");
		final StringBuilder okrLinkSubQueryWhere = new StringBuilder(objLinkAlias)
				.append("id".toUpperCase()).append(" = ").append("a.")
				.append(okrlinkSubQuery.processId("child_entity_id".toUpperCase())).append(" AND ")
				.append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");

		// The type values are added before buildPermissionWhereClause appends its own, because
		// their "?" marks come first in the clause.
		paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType());
		paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());

		// Link-specific placeholder names keep these permission subqueries apart from the
		// objective ones, so replacePermissionLinkSubQueries fills only this subquery.
		buildPermissionWhereClause(connection, loggedInUser, vpfLink, okrLinkSubQueryWhere, paramObjectiveLinkSubQuery,
				unitVisibilityEnabled, "olink", "$USER_EXISTS_LINK_SUBQUERY$", "$TEAM_EXISTS_LINK_SUBQUERY$");

		okrlinkSubQuery.where(okrLinkSubQueryWhere.toString(), paramObjectiveLinkSubQuery.toArray());

		return okrlinkSubQuery.getSql(ObjectiveEntity.class);
	}

	/**
	 * Builds the SQL for comment activities on objectives the user may see, tied to the outer
	 * activity row through alias "a". Parameters are appended to paramObjCommentSubQuery in
	 * placeholder order, and the caller must bind them in that order.
	 */
	private String buildObjectiveCommentActivitySubquery(Connection cn, final User loggedInUser,
			final List<Object> paramObjCommentSubQuery, final ViewPermFilter vpfComment,
			final boolean unitVisibilityEnabled) throws SQLException {
		final String commentAlias = "oc."; // Objective Comment Alias
		final JdbcQuery okrCommentSubQuery = new JdbcQuery(cn, ao, commentAlias + "id".toUpperCase(), false);
		okrCommentSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
				.alias(ObjectiveEntity.class, "obj");
		okrCommentSubQuery
				.join(ObjectiveEntity.class, commentAlias + "objective_id".toUpperCase() + " = obj." + "id".toUpperCase());
		final StringBuilder okrCmntSubQueryWhere = new StringBuilder(commentAlias).append("id".toUpperCase())
				.append(" = ").append("a.").append(okrCommentSubQuery.processId("child_entity_id".toUpperCase()))
				.append(" AND ").append("a.").append("activity_type".toUpperCase())
				.append(" IN ( ").append("?, ?)");
		// These two values bind the "?, ?" of the IN list just appended; they must come before any
		// parameter added by the sharing or permission clauses, which append text after it.
		paramObjCommentSubQuery.add(ActivityTypeEnum.ADD_COMMENT.getType());
		paramObjCommentSubQuery.add(ActivityTypeEnum.UPDATE_COMMENT.getType());
		// BUILDING COMMENT SHARING WHERE CLAUSE
		final StringBuilder commentSharingSubQuerySql = new StringBuilder();
		// Sharing must be applied before the permission clause, since both append to the same
		// where text and params list and their order must match.
		buildCommentSharingClause(commentSharingSubQuerySql, okrCmntSubQueryWhere, paramObjCommentSubQuery, cn,
				loggedInUser);

		// The placeholder names given here mark the user and team EXISTS subqueries for this
		// comment query, so they stay apart from markers used by other subqueries.
		buildPermissionWhereClause(cn, loggedInUser, vpfComment, okrCmntSubQueryWhere, paramObjCommentSubQuery,
				unitVisibilityEnabled, "obj", "$USER_EXISTS_COMMENT_SUBQUERY$", "$TEAM_EXISTS_COMMENT_SUBQUERY$");
		okrCommentSubQuery.where(okrCmntSubQueryWhere.toString(), paramObjCommentSubQuery.toArray());
		String okrCommentSubQuerySql = okrCommentSubQuery.getSql(ObjectiveCommentEntity.class);
		// put the comment sharing subquery in place of its placeholder
		okrCommentSubQuerySql = CommonUtils.replaceIfExists(okrCommentSubQuerySql, "$COMMENT_SHARING_EXISTS_SUBQUERY$",
				commentSharingSubQuerySql.toString());
		return okrCommentSubQuerySql;
	}

	/**
	 * Appends "AND (shared with all OR shared with this user OR created by this user)" to the
	 * comment where clause. The sharing subquery SQL goes into commentSharingSubQuerySql, and only
	 * a marker goes into the where text.
	 */
	private void buildCommentSharingClause(final StringBuilder commentSharingSubQuerySql,final StringBuilder okrCmntSubQueryWhere,
			final List<Object> params, final Connection cn, final User loggedInUser) throws SQLException {
		// A super admin sees every comment, so no sharing filter is added; a null user is treated
		// as not super admin and gets the filter.
		final boolean isLoggedInUserSuperAdmin = loggedInUser!=null ? loggedInUser.isSuperAdmin():false;
		if (isLoggedInUserSuperAdmin) {
			return;
		}
		okrCmntSubQueryWhere.append(" AND ");
		okrCmntSubQueryWhere.append("( ");
		okrCmntSubQueryWhere.append("oc.").append("shared_with".toUpperCase()).append(" = ?");
		params.add(SharedWithOptsEnum.ALL_USERS.getId());
		okrCmntSubQueryWhere.append(" OR ");
		final JdbcQuery userSubQuery = new JdbcQuery(cn, ao, "cu." + "obj_comment_id".toUpperCase(), false);
		userSubQuery.from(ObjectiveCommentSharingEntity.class).alias(ObjectiveCommentSharingEntity.class, "cu");
		final List<Object> userParams = new ArrayList<>();
		final StringBuilder userWhere = new StringBuilder();
		userWhere.append("cu.").append("obj_comment_id".toUpperCase());
		userWhere.append(" = ");
		userWhere.append("oc.").append(userSubQuery.processId("id".toUpperCase()));
		userWhere.append(" AND ");
		userWhere.append("cu.").append("user_id".toUpperCase()).append(" = ?");
		// With no logged-in user, id 0 and an empty account id are bound, so the user matches only
		// comments shared with all users.
		userParams.add(loggedInUser!=null ? loggedInUser.getId():0);
		// The where clause has a single placeholder, so the values are bound through the outer
		// query: they are appended to params after the EXISTS text, keeping placeholder order left
		// to right.
		userSubQuery.where(userWhere.toString(), new Object[] { userParams });
		commentSharingSubQuerySql.append(userSubQuery.getSql(ObjectiveCommentSharingEntity.class));
		// The placeholder is swapped for the sharing subquery SQL only after the outer query's
		// getSql, in buildObjectiveCommentActivitySubquery, so this marker text must match the one
		// replaced there exactly.
		okrCmntSubQueryWhere.append(" EXISTS (").append("$COMMENT_SHARING_EXISTS_SUBQUERY$").append(")");
		params.addAll(userParams);
		okrCmntSubQueryWhere.append(" OR ");
		okrCmntSubQueryWhere.append("oc.").append("created_by".toUpperCase()).append(" = ?");
		params.add(loggedInUser!=null ? loggedInUser.getAccountId():"");
		okrCmntSubQueryWhere.append(")");
	}

	/**
	 * Reads activity rows into result. Columns are read by position, so the outer select must list
	 * them as: five longs, a timestamp, the nullable child entity id, then info.
	 */
	private void buildActivityStreamResult(final Connection cn, final String sql, final JdbcQuery acitvityQuery,
			final List<ActivityResponseVo<OKRActivity>> result) throws SQLException {
		try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			acitvityQuery.setParameters(stmt);
			acitvityQuery.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				acitvityQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					final OKRActivity act = new OKRActivity();
					final ActivityResponseVo<OKRActivity> res = new ActivityResponseVo<>(rs.getLong(1), rs.getLong(2),
							rs.getLong(3), rs.getLong(4), null, rs.getLong(5), rs.getTimestamp(6));
					// getLong returns 0 for SQL NULL, so wasNull tells a real child id from a
					// missing one; with no child, none of the key result, action, comment or
					// alignment parts get set.
					Long childEntityId = rs.getLong(7);
					if (!rs.wasNull()) {
						res.setChildEntityId(childEntityId);
						setKrAndAction(res, childEntityId, act);

					}
					res.setInfo(rs.getString(8));

					setObjectiveAndCommentActivity(act, res);
					// Alignment rows hold the source objective in the entity id and the linked
					// objective in the child id.
					if ((ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType().equals(res.getActivityType())
							|| ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType().equals(res.getActivityType()))
							&& res.getChildEntityId() != null) {
						ObjectiveLinkVo link = new ObjectiveLinkVo();
						ObjectiveVo sourceLink = new ObjectiveVo();
						sourceLink.setId(res.getEntityId());
						link.setSourceObjective(sourceLink);
						ObjectiveVo linkedLink = new ObjectiveVo();
						linkedLink.setId(res.getChildEntityId());
						link.setLinkObjective(linkedLink);
						act.setLink(link);

					}
					// For cycle archive and restore, the entity id is the cycle id, not an
					// objective id.
					if ((ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType().equals(res.getActivityType())
							|| ActivityTypeEnum.OKR_CYCLE_RESTORED.getType().equals(res.getActivityType()))
							&& res.getEntityId() != null) {
						ObjectiveCycleVo cycle = new ObjectiveCycleVo();
						cycle.setId(res.getEntityId());
						act.setCycle(cycle);

					}
					res.setEntity(act);
					result.add(res);
				}
			}
		}
	}

	/**
	 * Objective activity types take the entity id as the objective; comment activity types take
	 * the child id as the comment and are skipped when it is null.
	 */
	private void setObjectiveAndCommentActivity(OKRActivity act, ActivityResponseVo<OKRActivity> res) {

		if (ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType().equals(res.getActivityType())) {
			ObjectiveVo obj = new ObjectiveVo();
			obj.setId(res.getEntityId());
			act.setObjective(obj);
		}
		if ((ActivityTypeEnum.ADD_COMMENT.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.UPDATE_COMMENT.getType().equals(res.getActivityType()))
				&& res.getChildEntityId() != null) {
			ObjectiveCommentVo cmnt = new ObjectiveCommentVo();
			cmnt.setId(res.getChildEntityId());
			act.setComment(cmnt);

		}
	}

	/**
	 * Called only with a non-null child id, which means the key result or the key result action,
	 * depending on the activity type.
	 */
	private void setKrAndAction(ActivityResponseVo<OKRActivity> res, Long childEntityId, OKRActivity act) {
		if (ActivityTypeEnum.OKR_KR_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_EDITED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_DELETED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_MOVED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_PUNCH_IN.getType().equals(res.getActivityType())) {
			KeyResultVo kr = new KeyResultVo();
			kr.setId(childEntityId);
			act.setKeyResult(kr);
		}
		if (ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType().equals(res.getActivityType())
				|| ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType().equals(res.getActivityType())) {
			KeyResultActionVo kra = new KeyResultActionVo();
			kra.setId(childEntityId);
			act.setKeyResultAction(kra);

		}
	}

	@Override
	public List<ObjectiveComment> findCommentsByIds(final Long companyId, final Set<Long> commentsIds) {
		final List params = new ArrayList();
		final StringBuilder qStr = new StringBuilder();
		// An empty id set gives "ID IN ( )", which is not valid SQL on common databases, so
		// callers should pass at least one id.
		qStr.append("id".toUpperCase()).append(" IN ( ");
		qStr.append(String.join(", ",
				Iterables.transform(commentsIds, Functions.constant("?"))))
				.append(")");
		params.addAll(commentsIds);
		final ObjectiveCommentEntity[] result = ao.find(ObjectiveCommentEntity.class,
				Query.select().where(qStr.toString(), params.toArray()));
		// The nested configs set how far the conversion goes: key results, and objectives with
		// their teams and labels.
		final ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
		config.setKeyResultConverterConfig(new KeyResultConverterConfig());
		final ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
		final TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConfig.setTeamConverterConfig(teamConfig);
		config.setObjectiveConverterConfig(objConfig);
		return ObjectiveCommentConverter.objCommentEntiColleToObjeCommentColle(Lists.newArrayList(result), config);
	}

	@Override
	public void saveCustomFieldHistory(final Long companyId, final CustomFieldHistoryVo cfHistory) {
		// The objective and key result ids may each be null, but the history revision and custom
		// field must be present or this throws a NullPointerException.
		ao.create(ObjectiveHistoryEntity.class,
				new DBParam("rev_id".toUpperCase(), cfHistory.getHistoryRevision().getId()),
				new DBParam("obj_id".toUpperCase(),
						cfHistory.getObjective() != null ? cfHistory.getObjective().getId() : null),
				new DBParam("kr_id".toUpperCase(),
						cfHistory.getKeyResult() != null ? cfHistory.getKeyResult().getId() : null),
				new DBParam("custom_field_id".toUpperCase(), cfHistory.getCustomField().getId()),
				new DBParam("value".toUpperCase(), cfHistory.getHistoryValue()),
				new DBParam("action".toUpperCase(), HistoryAction.INSERTED.value()),
				new DBParam("type".toUpperCase(), HistoryTypeEnum.CUSTOM_FIELD.getType()));
	}

	/**
	 * Loads the distinct issue ids linked to key results where neither the key result nor its
	 * objective is deleted. The key is not used in the query.
	 */
	private class LinkedIssuesCacheLoader implements CacheLoader<String, Set<Long>> {

		@Override
		public Set<Long> load(final String key) {
			final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((final Connection cn) -> {
				final Set<Long> issueIds = new HashSet<>();
				try {
					final JdbcQuery query = new JdbcQuery(cn, ao,
							new StringBuilder().append("kr").append(".").append("issue_id".toUpperCase()).toString(), false);
					query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr")
							.alias(ObjectiveEntity.class, "o");
					StringBuilder on = new StringBuilder();
					on.append("kr").append(".").append("objective_id".toUpperCase());
					on.append(" = ");
					on.append("o.").append("id".toUpperCase());
					query.join(ObjectiveEntity.class, on.toString());
					StringBuilder clause = new StringBuilder();
					clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
					clause.append(" AND ");
					clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
					List<Object> params = new ArrayList();
					params.add(Boolean.FALSE);
					params.add(Boolean.FALSE);
					query.distinct().where(clause.toString(), params.toArray());
					final String sql = query.getSql(KeyResultEntity.class);
					try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						query.setParameters(stmt);
						query.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							query.setQueryResultSetProperties(rs);
							while (rs.next()) {
									final long issueId = rs.getLong(1);
									issueIds.add(issueId);
							}
						}
					}
				} catch (final SQLException e1) {
					logger.error("SQLException in findObjForIssueCustomFields", e1);
					// On SQLException the loader returns null instead of the ids. On any other
					// error it returns the ids gathered so far, which may be partial.
					return null;
				} catch (final Exception e) {
					logger.error("Exception in findObjForIssueCustomFields", e);
				}
				return issueIds;
			});
		}
	}

	/**
	 * Loads the live objectives whose live key results point at the given issue, with their cycle
	 * and sharing data. On error it logs and returns what was loaded before the failure.
	 */
	private class IssueCustomFieldsObjCacheLoader implements CacheLoader<Long, List<Objective>> {

		@Override
		public List<Objective> load(final Long issueId) {
			final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
			return executor.execute((final Connection cn) -> {
				final List<Objective> result = new ArrayList<>();
				try {
					final String fields = StringUtils.join(ObjectiveBuilder.getIssueCacheFields(), ", ");
					final JdbcQuery query = new JdbcQuery(cn, ao, fields, false);
					// The query starts from ObjectiveEntity, and aliases are given to every table
					// the joins and the selected fields refer to.
					query.from(ObjectiveEntity.class).alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o")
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
					List<Object> params = new ArrayList();
					params.add(issueId);
					params.add(Boolean.FALSE);
					params.add(Boolean.FALSE);
					query.where(clause.toString(), params.toArray());
					final Map<Long, Objective> objMap = new HashMap<>();
					final String sql = query.getSql(ObjectiveEntity.class);
					try (final PreparedStatement stmt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
						query.setParameters(stmt);
						query.setQueryStatementProperties(stmt);
						try (ResultSet rs = stmt.executeQuery()) {
							query.setQueryResultSetProperties(rs);
							while (rs.next()) {
									final Objective obj = ObjectiveBuilder.buildWithIssueCacheFields(rs);
									result.add(obj);
									// An objective with several key results on the same issue
									// appears once per key result in result, but only the last one
									// is kept in objMap.
									objMap.put(obj.getId(), obj);
							}
						}
					}
					// Shared users and teams are filled through objMap. When duplicates exist,
					// only the instance kept in the map gets them, while the other copies in
					// result stay without them.
					setSharedUsers(cn, objMap);
					setSharedTeams(cn, objMap);
				} catch (final Exception e) {
					logger.error("Error in IssueCustomFieldsObjCacheLoader.load", e);
				}
				return result;
			});
		}
	}

	/**
	 * Row handler of getTeams: only ID and NAME are selected, so the team carries just those.
	 */
	private void addTeam(List<Team> teams, TeamEntity t) {
		teams.add(new TeamVo(t.getId(), t.getName()));
	}
}
