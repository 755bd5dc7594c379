/*
 * Serves objective search, summary lists, the activity feed, hierarchy trees, change history and
 * the cycle status compliance report, built on the objective, key-result, view and user DAOs plus
 * the user, team, setting, label and Jira services. Searches build an ObjectiveViewVo and a
 * converter config, run dao.search under the caller's ViewPermFilter, then enrich the returned
 * page in place with key results, actions, comments, grades, alignment sources, custom-field
 * values and creator or modifier users. Hierarchy methods build trees of ObjectiveHierarchyVo
 * nodes, then fill owner details, child counts, leaf markers and row keys in that order, sharing a
 * userMap and assigneeMap cache within one call. History and activity methods reshape stored JSON
 * or bulk-load referenced entities so each page needs one query per kind of relation. Fields hold
 * only collaborators and constants, and the class-level @Transactional runs public calls made
 * through the Spring bean inside a transaction.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.IssueConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UnitConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.HierarchyShowTypeEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.lantetia.apps.vo.jira.ApplicationUser;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceReportVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceRptResponseVo;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo.NodeType;
import com.lantetia.apps.vo.objective.ObjectiveHistoryItemVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Function;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.domain.Pageable;

/**
 * Spring bean whose fields are only collaborators and string constants; per-request caches such as
 * userMap, assigneeMap and the history visibility maps are method locals, so nothing carries over
 * between calls.
 */
@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {

    private static Logger logger = LoggerFactory.getLogger(ObjectiveSearchServiceImpl.class);

    private static final String COMMENT_ID = "commentId";

    /**
     * Objective DAO used for searches, alignments, comments, grades, history rows, activity and
     * srNo lookups.
     */
    private final ObjectiveDao<Objective> dao;

    /**
     * Key-result DAO used for key results, actions, progress configurations, child links and bulk
     * counts.
     */
    private final KeyResultDao<KeyResult> keyResultDao;

    private final I18n i18n;

    private final UserService userService;

    private final TeamService teamService;

    private final SettingService settingService;

    private final JiraService jiraService;

    /**
     * Saved views: an explicit view, the last used view, the sub-filter view and the hierarchy
     * filter view are all read through this DAO.
     */
    private final ViewDao<View> viewDao;

    /**
     * Direct user lookups by account key or account id, used when a Jira assignee must be matched
     * to a local user.
     */
    private final UserDao<User> userDao;

    private final UnitService unitService;

    private final CustomFieldService<CustomField> customFieldService;

    /**
     * Used to refresh Jira issue visibility on search rows and to load the objective that owns a
     * key result.
     */
    private final ObjectiveService objService;

    private final LabelService labelService;

    private static final String ELEMENT = "element";

    private static final String ROOT_OBJ = "rootObjective";

    private static final String VALUE = "value";

    private static final String FIELD = "field";

    private static final String OLD = "old";

    private static final String NEW = "new";

    private static final String TOTAL_TEAMS = "totalTeams";

    private static final String TOTAL_USERS = "totalUsers";

    private static final String COMPANY_OBJ_ENABLED = "companyObjEnabled";

    private static final String TEAM_OBJ_ENABLED = "teamObjEnabled";

    private static final String IND_OBJ_ENABLED = "indObjEnabled";

    private static final String TEAM_TYPE_AS_LEVEL_ENABLED = "teamTypeAsLevelEnabled";

    private static final String LEVEL = "level";

    /**
     * Cycle lookups for the activity feed.
     */
    private final ObjectiveCycleService objCycleService;

    /**
     * Constructor injection; every collaborator is stored as given and never replaced afterwards.
     */
    @Inject
    public ObjectiveSearchServiceImpl(ObjectiveDao<Objective> dao, I18n i18n, KeyResultDao<KeyResult> keyResultDao,
            UserService userService, TeamService teamService, SettingService settingService, JiraService jiraService,
            ViewDao<View> viewDao, UserDao<User> userDao, UnitService unitService,
            CustomFieldService<CustomField> customFieldService, ObjectiveService objService, ObjectiveCycleService objCycleService,
            LabelService labelService) {
        this.dao = dao;
        this.i18n = i18n;
        this.keyResultDao = keyResultDao;
        this.userService = userService;
        this.teamService = teamService;
        this.settingService = settingService;
        this.jiraService = jiraService;
        this.viewDao = viewDao;
        this.userDao = userDao;
        this.unitService = unitService;
        this.customFieldService = customFieldService;
        this.objService = objService;
        this.objCycleService = objCycleService;
        this.labelService = labelService;
    }

    /**
     * Returns the first page of 10 objectives visible to the user, sorted by status ascending, for
     * a picker. It forces excludeArchived on the caller's selectedView, so the view object is
     * changed after the call. setSearchData is not run here, so no key results, comments, grades,
     * users or custom-field values are attached; only teams with their labels are converted.
     */
    @Override
    public List<Objective> searchObjectivesPicker(Long companyId, User loggedInUser, ObjectiveViewVo selectedView) {
        Sort sort = Sort.by(Sort.Direction.ASC, "status");
        PageRequest req = PageRequest.of(0, 10, sort);

        // The permission filter is handed to the DAO so the query itself is restricted to
        // objectives this user may see.
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConfig);
        // Archived objectives are left out of picker results whatever the view says.
        selectedView.setExcludeArchived(Boolean.TRUE);
        SearchResponseVo response = dao.search(companyId, loggedInUser, req, selectedView, vpf, objConverterConfig);
        return response.getPage().getContent();
    }

    /**
     * Resolves the view from the request, derives paging and sorting, resolves custom-field filter
     * definitions, and delegates to the five-argument search with a converter config that converts
     * every relation the grid can show.
     */
    @Override
    public SearchResponseVo search(Long companyId, Long loggedInUserId, SearchRequestVo reqParams) {
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView");
        ObjectiveViewVo view = getSelectedView(companyId, loggedInUserId, reqParams);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView");
        // With no ad-hoc, explicit or last-used view the call returns an empty page of size 10
        // rather than searching with no view at all.
        if (view == null) {
            List<Objective> results = new ArrayList<>();
            PageRequest pageRequest = PageRequest.of(0, 10);
            Page<Objective> page = new PageImpl<Objective>(results, pageRequest, 0);
            return new SearchResponseVo(page, null);
        }

        // Archived objectives are always excluded from grid searches, overriding the stored view.
        view.setExcludeArchived(Boolean.TRUE);

        // Page index defaults to 0; page size comes from the view's maxResults and falls back to
        // 10 when it is null, zero or negative, e.g. maxResults 25 gives 25 and maxResults 0 gives
        // 10.
        int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
        int size = Optional.ofNullable(view.getFilters().getMaxResults())
                .map(n -> n.intValue() > 0 ? n.intValue() : 10).orElse(10);
        // Sort field defaults to status; Sort.Direction.fromString throws IllegalArgumentException
        // for an unrecognised direction, which is swallowed so ASC stays in place.
        String sortBy = StringUtils.isNotBlank(reqParams.getSortBy()) ? reqParams.getSortBy() : "status";
        Sort.Direction dir = Sort.Direction.ASC;
        try {
            dir = Sort.Direction.fromString(reqParams.getSortDirection());
        } catch (IllegalArgumentException e) {
            // no need to throw exception. will use default value.
        }

        // Must run before the query so the view's filters carry the active or in-use custom-field
        // definitions named by its custom-field filter keys.
        setCustomeFields(companyId, view);

        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        // The converter config chooses which relations are converted: labels, shared users and
        // teams, owner with teams, unit, team with labels, key results with actions, latest
        // comment, contributes-to, grades and issues. setSearchData checks several of these for
        // null, so dropping one here also switches off the matching enrichment step.
        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
        objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
        UserConverterConfig ownerConfig = new UserConverterConfig();
        ownerConfig.setTeamConverterConfig(new TeamConverterConfig());
        objConverterConfig.setOwnerConverterConfig(ownerConfig);        
        objConverterConfig.setUnitConverterConfig(new UnitConverterConfig());
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConfig);
        KeyResultConverterConfig kRConverterConfig = new KeyResultConverterConfig();
        kRConverterConfig.setActionConverterConfig(new KeyResultActionConverterConfig());
        objConverterConfig.setKeyResultConverterConfig(kRConverterConfig);
        objConverterConfig.setLatestCommentConverterConfig(new ObjectiveCommentConverterConfig());
        objConverterConfig.setContributesToConverterConfig(new ObjectiveConverterConfig());
        objConverterConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());
        objConverterConfig.setIssuesConverterConfig(new IssueConverterConfig());
        return search(companyId, loggedInUserId, req, view, objConverterConfig);
    }

    /**
     * Parses view columns named custom_<id> into custom-field ids, e.g. column custom_42 yields
     * 42, and puts the active or in-use definitions for them on the response as column headers.
     * Every parsed id is returned, including ids of inactive fields, and setSearchData uses the
     * list to load values. A suffix that is not a number makes Long.parseLong throw
     * NumberFormatException.
     */
    private List<Long> setCustomFieldsForSearchResponse(Long companyId, ObjectiveViewVo view, SearchResponseVo response) {
        List<Long> customFieldIds = new ArrayList<>();
        List<String> columns = view.getColumns() != null ? view.getColumns() : null;
        if (columns != null) {
            for (String column : columns) {
                if (column.startsWith("custom_")) {
                    column = column.substring("custom_".length());
                    customFieldIds.add(Long.valueOf(Long.parseLong(column)));
                }
            }

            // Definitions are looked up only when at least one custom column exists; otherwise the
            // response's custom fields stay unset.
            if (!customFieldIds.isEmpty()) {
                List<CustomField> customFields =
                        customFieldService.findByIds(companyId, customFieldIds, null, new CustomFieldConverterConfig());
                // A definition is kept when getIsActive or getIsUsed is TRUE; a null flag counts
                // as false, so a field with both flags null is dropped.
                List<CustomField> customFieldsActiveOrInUse =
                        customFields.stream()
                                .filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
                                .collect(Collectors.toList());
                response.setCustomFields(customFieldsActiveOrInUse);
            }
        }
        return customFieldIds;
    }

    /**
     * Core search used by the request-based search and the summary methods: loads the logged-in
     * user, builds the permission filter, runs the DAO search, parses custom columns and then
     * enriches the rows. Each TimeLogger entry and exit pair brackets one step for timing only.
     */
    @Override
    public SearchResponseVo search(Long companyId, Long loggedInUserId, PageRequest req, ObjectiveViewVo view,
            ObjectiveConverterConfig objConverterConfig) {
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search userService.findById");
        Optional<User> user =
                userService.findById(companyId, loggedInUserId, UserConverterConfig.getLoggedInUserConverterConfig());
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search userService.findById");
        // A missing user becomes null and is passed on; setSearchData reads this user's id,
        // account id and time zone when the page has rows, so callers are expected to pass an
        // existing user id.
        User loggedInUser = user.orElse(null);
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search OkrPermission.getViewPermissionFilter");
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search OkrPermission.getViewPermissionFilter");
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search dao.search");
        SearchResponseVo response = dao.search(companyId, loggedInUser, req, view, vpf, objConverterConfig);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search dao.search");
        // Custom-field ids are parsed after the search and before setSearchData, which needs them
        // to load per-row values.
        List<Long> customFieldIds = setCustomFieldsForSearchResponse(companyId, view, response);
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search setSearchData");
        setSearchData(response, view, companyId, loggedInUser, customFieldIds, objConverterConfig);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search setSearchData");
        return response;
    }

    /**
     * Same user lookup and permission filter as search, but the raw DAO result is returned with no
     * enrichment: no key results, comments, grades, users or custom-field values are added.
     */
    @Override
    public SearchResponseVo searchObjectives(Long companyId, Long loggedInUserId, PageRequest req, ObjectiveViewVo view,
            ObjectiveConverterConfig objectiveConverterConfig) {
        Optional<User> user =
                userService.findById(companyId, loggedInUserId, UserConverterConfig.getLoggedInUserConverterConfig());
        User loggedInUser = user.orElse(null);
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        return dao.search(companyId, loggedInUser, req, view, vpf, objectiveConverterConfig);
    }

    /**
     * Enriches the current page in place and returns the same response. Order matters: key results
     * and actions are attached first because collecting action users, the manual punch-in check
     * and issue visibility all walk objective children; grades are set inside setOtherSearchData
     * before grade modifiers are collected; and all collected account ids are resolved in one user
     * query near the end.
     */
    public SearchResponseVo setSearchData(SearchResponseVo response, ObjectiveViewVo view, Long companyId,
            User loggedInUser, List<Long> customFieldIds, ObjectiveConverterConfig objConverterConfig) {
        // An empty page is returned untouched, skipping every lookup below.
        if (!response.getPage().hasContent()) {
            return response;
        }

        // The page's objective ids drive every bulk query that follows, so each relation is
        // fetched once per page rather than once per row.
        List<Long> objectiveIds = response.getPage().getContent().stream().map(Objective::getId).collect(Collectors.toList());
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setSearchDataKrAndActions");
        setSearchDataKrAndActions(companyId, response, objConverterConfig, objectiveIds, view);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setSearchDataKrAndActions");
        // Both maps start empty so setOtherSearchData can read them without null checks when the
        // matching column is off.
        Map<Long, List<ObjectiveComment>> commentsMap = new HashMap<>();
        Map<Long, List<Objective>> parentObjectives = new HashMap<>();
        // Latest comments are loaded only when the view shows that column and the converter config
        // asks for comments.
        if (view.isLatestCommentSelected() && objConverterConfig.getLatestCommentConverterConfig() != null) {
            TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData dao.getLatestComments");
            commentsMap = dao.getLatestComments(companyId, objectiveIds, loggedInUser);
            TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData dao.getLatestComments");
        }
        if (view.isContributesToSelected() && objConverterConfig.getContributesToConverterConfig() != null) {
            TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData dao.getObjectiveParentAligments");
            parentObjectives = dao.getObjectiveParentAligments(companyId, objectiveIds);
            TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData dao.getObjectiveParentAligments");
        }
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData dao.getGrades");
        // Grades follow the same rule; otherwise an immutable empty map gives every objective an
        // empty grade list.
        Map<Long, List<ObjectiveGrade>> gradesMap = view.isGradeSelected() && objConverterConfig.getGradesConverterConfig() != null
                ? dao.getGrades(companyId, objectiveIds, loggedInUser.getId())
                : Collections.emptyMap();
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData dao.getGrades");
        // Account ids of creators and modifiers across objectives, key results, actions and
        // grades; filled in two passes and resolved together in setSearchDataCreatorAndModifiedBy.
        Set<String> actionUsers = new HashSet<>();
        if (CollectionUtils.isNotEmpty(view.getColumns())
                && (view.getColumns().contains("createdBy") || view.getColumns().contains("modifiedBy"))) {
            TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setOkrActionUsers");
            setOkrActionUsers(response, actionUsers);
            TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setOkrActionUsers");
        }
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setOtherSearchData");
        setOtherSearchData(companyId, response, loggedInUser, commentsMap, parentObjectives, gradesMap);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setOtherSearchData");
        // Must come after setOtherSearchData, because that is where grades are placed on the
        // objectives.
        if (CollectionUtils.isNotEmpty(view.getColumns()) && view.getColumns().contains("gradeModifiedBy")) {
            setOkrGradeActionUsers(response, actionUsers);
        }
        // Issue visibility is refreshed only when issues are requested; the page content passed
        // here already holds the key results and actions attached above.
        if (objConverterConfig.getIssuesConverterConfig() != null) {
            TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setKrAndActionIssueVisibility");
            objService.setKrAndActionIssueVisibility(companyId, loggedInUser.getAccountId(), response.getPage().getContent());
            TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setKrAndActionIssueVisibility");
        }

        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setSearchDataCreatorAndModifiedBy");
        setSearchDataCreatorAndModifiedBy(companyId, view, actionUsers, response);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setSearchDataCreatorAndModifiedBy");

        // CustomFields
        if (!objectiveIds.isEmpty() && !customFieldIds.isEmpty()) {
            // Values are loaded only when the view has custom columns; objectiveIds is never empty
            // at this point because an empty page returned at the top.
            setCustomFieldDataForObjAndKr(response, view, companyId, customFieldIds, objectiveIds);
        }
        return response;
    }

    /**
     * Loads custom-field values for the page in two bulk queries, one for objective-level values
     * and one for key-result values as chosen by the boolean argument, resolves user-picker values
     * to users, then hands each objective and key result its own values. When custom fields are
     * not selected in the view both lists stay empty and no objective or key result is given a
     * list.
     */
    private void setCustomFieldDataForObjAndKr(SearchResponseVo response, ObjectiveViewVo view, Long companyId,
            List<Long> customFieldIds, List<Long> objectiveIds) {
        List<OkrCustomField> okrCustomFields = new ArrayList<>();
        List<OkrCustomField> krCustomFields = new ArrayList<>();
        Map<Long, User> usersMap = new HashMap<>();
        if (view.isCustomFieldsSelected()) {
            OkrCustomFieldConverterConfig okrCustomFieldConverterConfig = new OkrCustomFieldConverterConfig();
            CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
            customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
            okrCustomFieldConverterConfig.setCustFieldConverterConfig(customFieldConverterConfig);
            okrCustomFields = customFieldService.findOkrCfListByObjAndCfIds(companyId, objectiveIds, customFieldIds,
                    true, okrCustomFieldConverterConfig);
            krCustomFields = customFieldService.findOkrCfListByObjAndCfIds(companyId, objectiveIds, customFieldIds,
                    false, okrCustomFieldConverterConfig);
            // User ids from both lists are resolved together so one user query covers the whole
            // page.
            usersMap = getSingleSelectMultiSelectUserIds(companyId, okrCustomFields, krCustomFields);
        }
        for (Objective objectiveImpl : response.getPage().getContent()) {
            // Each objective scans every loaded objective-level value and keeps those on itself
            // with no key result, so work grows with rows times values.
            if (!okrCustomFields.isEmpty()) {
                List<OkrCustomField> okrCFs = new ArrayList<>();
                for (OkrCustomField ocf : okrCustomFields) {
                    // The user value is attached during the scan; later objectives repeat the
                    // assignment with the same user from usersMap.
                    setUserValueDataForOkrCustomField(ocf, usersMap);
                    if (ocf.getObjective().getId().equals(objectiveImpl.getId()) && ocf.getKeyResult() == null) {
                        okrCFs.add(ocf);
                    }
                }
                objectiveImpl.setOkrCustomFields(okrCFs);
            }
            setCustomFieldDataForKeyResults(objectiveImpl, krCustomFields, usersMap);
        }
    }

    /**
     * Collects the ids stored in single and multi user-picker values of both lists and loads those
     * users in one query with page size Integer.MAX_VALUE, sorted by display name and keyed by id.
     * Without any picker values no query is made and the map is empty.
     */
    private Map<Long, User> getSingleSelectMultiSelectUserIds(Long companyId, List<OkrCustomField> okrCustomFields,
            List<OkrCustomField> krCustomFields) {
        Set<Long> userIds = new HashSet<>();
        Map<Long, User> usersMap = new HashMap<>();
        getUserIdsFromOkrCustomFields(okrCustomFields, userIds);
        getUserIdsFromOkrCustomFields(krCustomFields, userIds);
        if (!userIds.isEmpty()) {
            UserFilter filter = UserFilter.init().ids(new ArrayList<>(userIds)).build();
            Sort sort = Sort.by(Sort.Direction.ASC, "display_name");
            PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
            Page<User> users = userService.findAll(companyId, filter, req, null, new UserConverterConfig());
            if (users.hasContent()) {
                for (User u : users) {
                    usersMap.put(u.getId(), u);
                }
            }
        }
        return usersMap;
    }

	/**
	 * Each OkrCustomField row carries one longValue, so a row adds at most one id; rows with a
	 * null longValue are skipped and the set collapses repeated ids.
	 */
	private void getUserIdsFromOkrCustomFields(List<OkrCustomField> okrCustomFields, Set<Long> userIds) {
		for (OkrCustomField ocf : okrCustomFields) {
			if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == ocf.getCustomField().getType().intValue()
					|| CustomFieldTypeEnum.MULTI_USER_PICKER.value() == ocf.getCustomField().getType().intValue())
					&& ocf.getLongValue() != null) {
				userIds.add(ocf.getLongValue());
			}
		}
	}

	/**
	 * Gives each key result of the objective a new list of key-result values whose key result id
	 * matches its own, empty when none match. Nothing is assigned when there are no key-result
	 * values or the objective has no key results.
	 */
	private void setCustomFieldDataForKeyResults(Objective objectiveImpl, List<OkrCustomField> krCustomFields,
			Map<Long, User> usersMap) {
		if (!krCustomFields.isEmpty() && !objectiveImpl.getChildren().isEmpty()) {
			for (KeyResult kr : objectiveImpl.getChildren()) {
				List<OkrCustomField> krCFs = new ArrayList<>();
				for (OkrCustomField ocf : krCustomFields) {
					setUserValueDataForOkrCustomField(ocf, usersMap);

					if (ocf.getKeyResult().getId().equals(kr.getId())) {
						krCFs.add(ocf);
					}
				}

				kr.setOkrCustomFields(krCFs);
			}
		}
	}

	/**
	 * For user-picker values, replaces the stored id with the loaded User; an id absent from
	 * usersMap, e.g. a user the lookup did not return, leaves userValue as it was.
	 */
	private void setUserValueDataForOkrCustomField(OkrCustomField ocf, Map<Long, User> usersMap) {
		if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == ocf.getCustomField().getType().intValue()
				|| CustomFieldTypeEnum.MULTI_USER_PICKER.value() == ocf.getCustomField().getType().intValue())
				&& ocf.getLongValue() != null) {
			User user = usersMap.get(ocf.getLongValue());
			if (user != null) {
				ocf.setUserValue(user);
			}
		}
	}

	/**
	 * Walks objectives, their key results and each key result's actions, adding every non-null
	 * createdBy and modifiedBy account id to actionUsers. Objective children are never null here
	 * because setSearchDataKrAndActions defaults them to an empty list.
	 */
	private void setOkrActionUsers(SearchResponseVo response, Set<String> actionUsers) {
		for (Objective objectiveImpl : response.getPage().getContent()) {
			Optional<String> objCreatedOpt = Optional.ofNullable(objectiveImpl.getCreatedBy());
			objCreatedOpt.ifPresent(actionUsers::add);

			Optional<String> objModifiedOpt = Optional.ofNullable(objectiveImpl.getModifiedBy());
			objModifiedOpt.ifPresent(actionUsers::add);

			// collecting unique ids
			for (KeyResult objectiveKeyResult : objectiveImpl.getChildren()) {
				Optional<String> krCreatedOpt = Optional.ofNullable(objectiveKeyResult.getCreatedBy());
				krCreatedOpt.ifPresent(actionUsers::add);

				Optional<String> krModifiedOpt = Optional.ofNullable(objectiveKeyResult.getModifiedBy());
				krModifiedOpt.ifPresent(actionUsers::add);

				if (CollectionUtils.isNotEmpty(objectiveKeyResult.getChildren())) {
					for (KeyResultAction a : objectiveKeyResult.getChildren()) {

						Optional<String> kraCreatedOpt = Optional.ofNullable(a.getCreatedBy());
						kraCreatedOpt.ifPresent(actionUsers::add);

						Optional<String> kraModifiedOpt = Optional.ofNullable(a.getModifiedBy());
						kraModifiedOpt.ifPresent(actionUsers::add);
					}

				}
			}
		}
	}

	/**
	 * Adds the modifier account of every grade; it reads grades set by setOtherSearchData, so it
	 * must run after that step.
	 */
	private void setOkrGradeActionUsers(SearchResponseVo response, Set<String> actionUsers) {
		for (Objective objective : response.getPage().getContent()) {
			if (CollectionUtils.isNotEmpty(objective.getGrades())) {
				for (ObjectiveGrade grade : objective.getGrades()) {
					Optional<String> gradeModifiedOpt = Optional.ofNullable(grade.getModifiedBy());
					gradeModifiedOpt.ifPresent(actionUsers::add);
				}
			}
		}
	}

	/**
	 * For each row: links key results back to the objective and copies its status, links actions
	 * to their key result, computes the manual punch-in flag, and sets latest comments, grades,
	 * alignment sources and a due date formatted in the viewer's time zone.
	 */
	private void setOtherSearchData(Long companyId, SearchResponseVo response, User loggedInUser,
			Map<Long, List<ObjectiveComment>> commentsMap, Map<Long, List<Objective>> parentObjectives,
			Map<Long, List<ObjectiveGrade>> gradesMap) {

		for (Objective objectiveImpl : response.getPage().getContent()) {
			int progContriKrCount = 0;

			for (KeyResult objectiveKeyResult : objectiveImpl.getChildren()) {
				// Key results take the parent objective's status and a back-reference to it, so
				// later code can reach the objective from a key result.
				objectiveKeyResult.setStatus(objectiveImpl.getStatus());
				objectiveKeyResult.setObjective(objectiveImpl);
				objectiveKeyResult.setSrNo(objectiveKeyResult.getSrNo());
				if (objectiveKeyResult.getChildren() != null) {
					for (KeyResultAction a : objectiveKeyResult.getChildren()) {
						a.setKeyResult(objectiveKeyResult);
					}
				}

				// Counts key results with weightage above zero for the manual punch-in rule below.
				if (objectiveKeyResult.getWeightage() > 0) {
					progContriKrCount++;
				}

			}

			// set manual progress flag
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setOtherSearchData dao.countChildAlignments");
			// Manual punch-in is allowed only when no key result has weight and the objective has
			// no counted child alignments; the count query runs once per objective and && skips it
			// when a weighted key result exists. Example: weightages 0 and 0 with no child
			// alignments give true, a single weightage of 20 gives false without querying.
			boolean canManualPunchIn = (progContriKrCount == 0
					&& dao.countChildAlignments(companyId, objectiveImpl.getId(), true, null) == 0);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setOtherSearchData dao.countChildAlignments");
			objectiveImpl.setCanManualPunchIn(canManualPunchIn);

			// set comments
			List<ObjectiveComment> objComments = commentsMap.getOrDefault(objectiveImpl.getId(),
					Collections.emptyList());
			// Objectives without comments, and all rows when the comment column is off, get an
			// empty list rather than null.
			objectiveImpl.setLatestComment(objComments);

			// set grade
			List<ObjectiveGrade> grades = gradesMap.getOrDefault(objectiveImpl.getId(), Collections.emptyList());
			objectiveImpl.setGrades(grades);
			// sourceList uses get rather than getOrDefault, so it is null for objectives with no
			// parent alignment or when contributes-to is off.
			objectiveImpl.setSourceList(parentObjectives.get(objectiveImpl.getId()));

			// adding pretty
			objectiveImpl.setPrettyDueDate(DateFormatter.getPrettyTime(objectiveImpl.getDueDate(),
					loggedInUser.getTimeZone()));
		}

	}

	/**
	 * Loads key results for all page objectives in one query, optionally all their actions in a
	 * second, and sets each objective's children, defaulting to an empty list. When the view shows
	 * the ownerTeams column it first changes the caller's key-result converter config to convert
	 * owners with teams, and that change stays on the config afterwards.
	 */
	private void setSearchDataKrAndActions(Long companyId, SearchResponseVo response,
			ObjectiveConverterConfig objConverterConfig, List<Long> objectiveIds, ObjectiveViewVo view) {

		if (objConverterConfig.getKeyResultConverterConfig() != null && CollectionUtils.isNotEmpty(view.getColumns())
				&& view.getColumns().contains("ownerTeams")) {
			UserConverterConfig ownerConverterConfig = new UserConverterConfig();
			ownerConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
			objConverterConfig.getKeyResultConverterConfig().setOwnerConverterConfig(ownerConverterConfig);
		}
		TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.findByObjectiveIds");
		Map<Long, List<KeyResult>> objKrsMap = keyResultDao.findByObjectiveIds(companyId, objectiveIds,
				objConverterConfig.getKeyResultConverterConfig());
		TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.findByObjectiveIds");

		// Flattens the per-objective lists into one set of key-result ids with a three-argument
		// collect, e.g. {1: [10, 11], 2: [12]} gives {10, 11, 12}.
		Set<Long> krIds = objKrsMap.values().stream().map(list -> list).collect(HashSet::new,
				(krIdSet, list) -> krIdSet.addAll(list.stream().map(KeyResult::getId).collect(Collectors.toList())),
				(result, krIdSet) -> result.addAll(krIdSet));

		// Actions are loaded only when the key-result config has an action config; each key result
		// then gets its actions, or an empty list, and an actionCount equal to that size.
		if (objConverterConfig.getKeyResultConverterConfig() != null
				&& objConverterConfig.getKeyResultConverterConfig().getActionConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.getBulkActions");
			Map<Long, List<KeyResultAction>> krActionsMap = keyResultDao.getBulkActions(companyId, krIds);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.getBulkActions");

			for (List<KeyResult> krList : objKrsMap.values()) {
				for (KeyResult kr : krList) {
					kr.setChildren(krActionsMap.getOrDefault(kr.getId(), new ArrayList<>()));
					kr.setActionCount((long) kr.getChildren().size());
				}
			}
		}

		// Every objective on the page gets a non-null children list, which later steps iterate
		// without null checks.
		for (Objective objective : response.getPage().getContent()) {
			objective.setChildren(objKrsMap.getOrDefault(objective.getId(), new ArrayList<>()));
		}
	}

	/**
	 * Resolves all collected account ids with one findByAccountIds call, indexes the users by
	 * account id, then assigns them to objectives, key results and actions when a createdBy or
	 * modifiedBy column is shown, and to grades when gradeModifiedBy is shown. Does nothing when
	 * no ids were collected, the view has no columns or no users come back.
	 */
	private void setSearchDataCreatorAndModifiedBy(Long companyId, final ObjectiveViewVo view, Set<String> actionUsers,
			SearchResponseVo response) {

		if (CollectionUtils.isNotEmpty(actionUsers) && CollectionUtils.isNotEmpty(view.getColumns())) {
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataCreatorAndModifiedBy userService.findByAccountIds");
			List<User> users = userService.findByAccountIds(companyId, actionUsers);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataCreatorAndModifiedBy userService.findByAccountIds");

			if (CollectionUtils.isNotEmpty(users)) {
				Map<String, User> usersMap = new HashMap<>();
				for (User u : users) {
					// If two returned users share an account id, the one returned last wins.
					usersMap.put(u.getAccountId(), u);
				}
				if (view.getColumns().contains("createdBy") || view.getColumns().contains("modifiedBy")) {
					setObjectiveCreatorAndModifiedBy(response, usersMap);
				}
				if (view.getColumns().contains("gradeModifiedBy")) {
					setObjectiveGradesModifiedBy(response, usersMap);
				}
			}
		}
	}

	/**
	 * An account id with no matching user sets null, so unresolved creators and modifiers show as
	 * empty instead of keeping an earlier value.
	 */
	private void setObjectiveCreatorAndModifiedBy(SearchResponseVo response, Map<String, User> usersMap) {

		response.getPage().getContent().forEach(objectiveImpl -> {
			objectiveImpl.setCreatedByUser(usersMap.get(objectiveImpl.getCreatedBy()));
			objectiveImpl.setModifiedByUser(usersMap.get(objectiveImpl.getModifiedBy()));
			setKeyResultCreatorAndModifiedBy(usersMap, objectiveImpl);
		});
	}

	/**
	 * Grade modifiers are resolved with the same map; unmatched ids give null.
	 */
	private void setObjectiveGradesModifiedBy(SearchResponseVo response, Map<String, User> usersMap) {
		for (Objective objective : response.getPage().getContent()) {
			if (CollectionUtils.isNotEmpty(objective.getGrades())) {
				for (ObjectiveGrade grade : objective.getGrades()) {
					grade.setModifiedByUser(usersMap.get(grade.getModifiedBy()));
				}
			}
		}
	}

	/**
	 * Applies the same map one and two levels down, to key results and their actions; empty or
	 * null child lists are skipped.
	 */
	private void setKeyResultCreatorAndModifiedBy(Map<String, User> usersMap, Objective objectiveImpl) {
		List<KeyResult> children = objectiveImpl.getChildren();

		if (CollectionUtils.isNotEmpty(children)) {
			children.forEach(objectiveKeyResult -> {
				objectiveKeyResult.setCreatedByUser(usersMap.get(objectiveKeyResult.getCreatedBy()));
				objectiveKeyResult.setModifiedByUser(usersMap.get(objectiveKeyResult.getModifiedBy()));

				// set action persons names
				List<KeyResultAction> actions = objectiveKeyResult.getChildren();

				if (CollectionUtils.isNotEmpty(actions)) {
					for (KeyResultAction a : actions) {
						a.setCreatedByUser(usersMap.get(a.getCreatedBy()));
						a.setModifiedByUser(usersMap.get(a.getModifiedBy()));
					}
				}
			});
		}
	}

	/**
	 * Delegates to the DAO with every filter argument passed through unchanged.
	 */
	@Override
	public List<Team> searchForTeamPicker(Long companyId, String query, Pageable pageable, Long teamType,
			Boolean isActive, List<Long> units, boolean checkUnit) {

		return dao.searchForTeamPicker(companyId, query, pageable, teamType, isActive, units, checkUnit);
	}

	/**
	 * Summary widget of company-level objectives, filtered by fallsBetweenDate set to the current
	 * moment with archived objectives excluded, run through the full enriching search. No columns
	 * are set on the view and only teams with labels are configured for conversion.
	 */
	@Override
	public ServiceResponse<SearchResponseVo> getCompanyOkrsOnSummary(Long companyId, Long loggedInUserId,
			PageRequest req) {
		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo selectedView = new ObjectiveViewVo();
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		List<Integer> levels = new ArrayList<>();
		levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
		filters.setLevels(levels);
		filters.setFallsBetweenDate(new Date());

		selectedView.setFilters(filters);
		selectedView.setExcludeArchived(true);

		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUserId, req, selectedView, objConverterConfig);

		response.setInstance(result);
		return response;
	}

	/**
	 * Same as the company summary, but filtered to objectives owned by the logged-in user instead
	 * of by level.
	 */
	@Override
	public ServiceResponse<SearchResponseVo> getMyOkrsOnSummary(Long companyId, Long loggedInUserId, PageRequest req) {
		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo view = new ObjectiveViewVo();

		ObjectiveFilterVo myOkrfilters = new ObjectiveFilterVo();
		List<Long> owners = new ArrayList<>();
		owners.add(loggedInUserId);
		myOkrfilters.setOwners(owners);
		myOkrfilters.setFallsBetweenDate(new Date());
		view.setFilters(myOkrfilters);
		view.setExcludeArchived(true);

		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUserId, req, view, objConverterConfig);

		response.setInstance(result);
		return response;
	}

	/**
	 * Team-level objectives of one team of the logged-in user, using the user's first team when
	 * teamId is null. The user's teams are put on the result; with team types as levels enabled,
	 * each labelled team's name gets its label appended, e.g. Platform (Engineering).
	 */
	@Override
	public ServiceResponse<SearchResponseVo> getMyTeamOkrsOnSummary(Long companyId, User loggedInUser, Long teamId, PageRequest req) {

		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo view = new ObjectiveViewVo();

		ObjectiveFilterVo myTeamfilters = new ObjectiveFilterVo();

		List<Integer> levels = new ArrayList<>();
		levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
		myTeamfilters.setLevels(levels);

		myTeamfilters.setFallsBetweenDate(new Date());

		Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		// Boolean.valueOf accepts only the text true in any case, so any other value, or a missing
		// setting, leaves the option off.
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.valueOf(setting.get().getValue());

		List<Team> loggedInUserTeams = teamService.getLoggedInUserTeams(loggedInUser);
		for (Team team : loggedInUserTeams) {
			if (teamTypeAsLevelEnabled && team.getLabel() != null) {
				team.setName(team.getName() + " (" + team.getLabel().getName() + ")");
			}
		}

		// With no teamId and no teams, teamId stays null and a one-element list holding null
		// becomes the team filter.
		if (teamId == null && CollectionUtils.isNotEmpty(loggedInUserTeams) && !loggedInUserTeams.isEmpty()) {
			teamId = loggedInUserTeams.get(0).getId();
		}

		List<Long> teams = new ArrayList<>();
		teams.add(teamId);
		myTeamfilters.setTeams(teams);

		view.setFilters(myTeamfilters);
		view.setExcludeArchived(true);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUser.getId(), req, view, objConverterConfig);

		result.setTeams(loggedInUserTeams);

		response.setInstance(result);
		return response;
	}

    /**
     * Chooses the view for a search request: an ad-hoc editable view built from the request when
     * applyView is TRUE, otherwise the saved view with the requested id as returned by
     * findByIdForUser, then the result of getLastView with argument 1, and null when neither
     * exists. In both non-null cases the filters of the user's findFilterView result for argument
     * 2, if any, are attached as sub-filters.
     */
    private ObjectiveViewVo getSelectedView(Long companyId, Long loggedInUserId, SearchRequestVo reqParams) {
        ObjectiveViewVo selectedView = new ObjectiveViewVo();

        if (Boolean.TRUE.equals(reqParams.getApplyView())) {
            selectedView.setId(reqParams.getViewId());
            selectedView.setName(reqParams.getName());
            selectedView.setColumns(reqParams.getColumns());
            selectedView.setFilters(reqParams.getFilters());
            selectedView.setPermissions(reqParams.getPermissions());
            selectedView.setEditable(true);
        } else {

            View view = null;
            // Null or non-positive ids skip the lookup; an id that findByIdForUser does not return
            // also falls through to the last view.
            if (reqParams.getViewId() != null && reqParams.getViewId() > 0) {
                TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findByIdForUser");
                view = viewDao.findByIdForUser(companyId, reqParams.getViewId(), loggedInUserId).orElse(null);
                TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findByIdForUser");
            }
            if (view == null) {
                TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView viewDao.getLastView");
                view = viewDao.getLastView(companyId, loggedInUserId, 1);
                TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView viewDao.getLastView");
                if (view == null) {
                    return null; // No view found
                }
            }

            selectedView = Common.toObjectiveViewVo(view, loggedInUserId);
        }

        // Find sub filters
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findFilterView");
        View subFiltersView = viewDao.findFilterView(companyId, loggedInUserId, 2, new ViewConverterConfig()).orElse(null);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findFilterView");

        // Only the filters of the sub-filter view are kept; with no such view subFilters is set to
        // null, replacing anything already there.
        selectedView.setSubFilters(Optional.ofNullable(subFiltersView)
                .map(view -> Common.toObjectiveViewVo(view, loggedInUserId))
                .map(ObjectiveViewVo::getFilters)
                .orElse(null));

        return selectedView;
    }

    /**
     * Resolves the custom-field ids used as filter keys into full definitions with their options
     * before the query runs. Definitions that are neither active nor in use are dropped, and when
     * none remain the filter's customFields are left as they were.
     */
    private void setCustomeFields(Long companyId, ObjectiveViewVo view) {
        if (view.getFilters() != null && view.getFilters().getCustomFieldFilters() != null) {
            Set<Long> customFieldIds = view.getFilters().getCustomFieldFilters().keySet();
            CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
            customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());

            List<CustomField> customFields = customFieldService.findByIds(companyId, new ArrayList<>(customFieldIds), null, customFieldConverterConfig);
            List<CustomField> customFieldsActiveOrInUse = customFields.stream()
                    .filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
                    .collect(Collectors.toList());

            if (!customFieldsActiveOrInUse.isEmpty()) {
                view.getFilters().setCustomFields(customFieldsActiveOrInUse);
            }
        }
    }

    /**
     * Activity feed for objectives visible to the user. After the DAO returns a page of
     * activities, the method gathers ids of each related kind, bulk-loads objectives, key results,
     * actions, comments, actors, linked objectives and cycles, and swaps in populated value
     * objects. Punch-in activities then take their comment from the JSON info field when canView
     * allows it.
     */
    @Override
    @Transactional
    public Page<ActivityResponseVo<OKRActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageReq) {
        Page<ActivityResponseVo<OKRActivity>> activity = null;

        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        // Get activities against Objectives visible for the loggedInUser
        activity = dao.getActivityStream(companyId, loggedInUser, pageReq, vpf);

        // Bulk Fetch
        List<Long> objIds = new ArrayList<>();
        List<Long> okrIds = new ArrayList<>();
        List<Long> okrActionsIds = new ArrayList<>();
        List<Long> commentIds = new ArrayList<>();
        List<Long> actorIds = new ArrayList<>();
        List<Long> linkObjIds = new ArrayList<>();
        List<Long> objCycleIds = new ArrayList<>();
        // Each Optional chain adds an id only when every step is non-null, so activities without a
        // relation are skipped for that kind; ids can repeat, and the key result, action and
        // comment lists are turned into sets before querying.
        for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {
            if (a != null) {
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getObjective).map(ObjectiveVo::getId).ifPresent(objIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResult).map(KeyResultVo::getId).ifPresent(okrIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResultAction).map(KeyResultActionVo::getId).ifPresent(okrActionsIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getComment).map(ObjectiveCommentVo::getId).ifPresent(commentIds::add);
                // Actor ids are added for every non-null activity, repeats and nulls included, and
                // the whole list goes to findByIds.
                actorIds.add(a.getActorId());
                // Relative creation time is computed in the viewer's time zone.
                a.setCreatedPretty(DateFormatter.getPrettyTime(a.getCreated(), loggedInUser.getTimeZone()));

                // Linked Objectives
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getSourceObjective).map(ObjectiveVo::getId).ifPresent(linkObjIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getLinkObjective).map(ObjectiveVo::getId).ifPresent(linkObjIds::add);

                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getCycle).map(ObjectiveCycleVo::getId).ifPresent(objCycleIds::add);
            }
        }
        // fetch objective details
        List<Objective> objectives = new ArrayList<Objective>();
        // Objectives are reloaded by id with teams and labels; the map values are copied into a
        // list that setActivityStreamData scans by id.
        if (!objIds.isEmpty()) {
            ObjectiveConverterConfig config = new ObjectiveConverterConfig();
            TeamConverterConfig teamConfig = new TeamConverterConfig();
            teamConfig.setLabelConverterConfig(new LabelConverterConfig());
            config.setTeamConverterConfig(teamConfig);
            Map<Long, Objective> idObjMap = dao.findByIds(objIds, config);
            if (idObjMap.size() > 0) {
                for (Objective obj : idObjMap.values()) {
                    objectives.add(obj);
                }
            }
        }
        // fetch key result details
        List<KeyResult> krList = new ArrayList<KeyResult>();
        if (!okrIds.isEmpty()) {
            KeyResultConverterConfig keyResultConverterConfig = new KeyResultConverterConfig();
            keyResultConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
            // Key results are loaded with owners, then the Jira-issue ones have visibility, due
            // date, details and owner refreshed for this user.
            krList = keyResultDao.findByIds(companyId, new HashSet<>(okrIds), keyResultConverterConfig, true);
            setKrJiraIssueVisibility(companyId, krList, loggedInUser);
        }
        // fetch key result action details
        List<KeyResultAction> krActionList = new ArrayList<KeyResultAction>();
        if (!okrActionsIds.isEmpty()) {
            krActionList = keyResultDao.findActionsByIds(companyId, new HashSet<>(okrActionsIds));
            setKrActionJiraIssueVisibility(companyId, krActionList, loggedInUser);
        }
        //Fetch Comments Details
        List<ObjectiveComment> commentList = new ArrayList<>();
        if (!commentIds.isEmpty()) {
            commentList = dao.findCommentsByIds(companyId, new HashSet<>(commentIds));
        }
        List<User> actors = userService.findByIds(companyId, actorIds);

        List<Objective> linkObjectives = new ArrayList<Objective>();
        setLinkedObjectives(companyId, loggedInUser, vpf, linkObjIds, linkObjectives);

        List<ObjectiveCycle> cycleList = new ArrayList<ObjectiveCycle>();
        if (!objCycleIds.isEmpty()) {
            cycleList = objCycleService.findByIds(companyId, objCycleIds);
        }

        setActivityStreamData(activity, objectives, krList, krActionList, commentList, actors, linkObjectives, cycleList);

        // Runs after setActivityStreamData, so for punch-in activities a comment named in the info
        // JSON and visible to the user replaces the one set from the bulk lookup.
        setPunchInCommentData(companyId, activity, loggedInUser);

        return activity;
    }

    /**
     * Reloads the linked objectives through dao.search with the permission filter, so only
     * objectives the user may see come back, each marked visible and appended to the caller's
     * list. The request is page 0 of size 100, so results beyond the first 100 are not loaded.
     */
    private void setLinkedObjectives(Long companyId, User loggedInUser, ViewPermFilter vpf, List<Long> linkObjIds,
                                     List<Objective> linkObjectives) {
        if (!linkObjIds.isEmpty()) {
            PageRequest req = PageRequest.of(0, 100);
            ObjectiveFilterVo filters = new ObjectiveFilterVo();
            filters.setIds(linkObjIds);
            ObjectiveViewVo view = new ObjectiveViewVo();
            view.setFilters(filters);
            SearchResponseVo result = dao.search(companyId, loggedInUser, req, view, vpf, new ObjectiveConverterConfig());
            if(!result.getPage().getContent().isEmpty()) {
                for(Objective obj: result.getPage().getContent()) {
                    obj.setIsVisible(true);
                    linkObjectives.add(obj);
                }
            }
        }
    }

    /**
     * For Jira-issue actions, asks Jira once for all their issue ids with this user's account id.
     * Actions whose issue comes back get isVisible TRUE and due date, issue details and owner from
     * the issue; those whose issue does not come back get isVisible FALSE and those fields
     * cleared. When no action is Jira-typed, Jira is not called at all.
     */
    private void setKrActionJiraIssueVisibility(Long companyId, List<KeyResultAction> krActionList, User loggedInUser) {
        List<Long> issueIds = new ArrayList<Long>();
        for (KeyResultAction keyResultAction : krActionList) {
            if (keyResultAction.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType())) {
                issueIds.add(keyResultAction.getIssueId());
            }
        }
        Map<Long, Issue> issueMap = new HashMap<Long, Issue>();
        if (!issueIds.isEmpty()) {
            List<Issue> issues = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
            if (CollectionUtils.isNotEmpty(issues)) {
                for (Issue issue : issues) {
                    issueMap.put(issue.getId(), issue);
                }
            }
            // Only Jira issue actions are checked here; other actions are left as they are.
            for (KeyResultAction a : krActionList) {
                if (!a.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType())) {
                    continue;
                }
                if (issueMap.containsKey(a.getIssueId())) {
                    a.setIsVisible(Boolean.TRUE);
                    Issue issue = issueMap.get(a.getIssueId());
                    a.setDueDate(issue.getDueDate());
                    a.setIssueDetails(issue.getIssueDetails());
                    // Owner is resolved from the issue assignee and can be null for an unassigned
                    // issue; unlike setKrVisibility, a null owner overwrites the current one here.
                    a.setOwner(getIssueOwner(companyId, issue));
                } else {
                    a.setIsVisible(Boolean.FALSE);
                    a.setOwner(null);
                    a.setDueDate(null);
                    a.setIssueDetails(null);
                }
            }
        }
    }

    /**
     * Key-result counterpart: one Jira call for all Jira-typed key results, then setKrVisibility
     * for each key result; skipped when none are Jira-typed.
     */
    private void setKrJiraIssueVisibility(Long companyId, List<KeyResult> krList, User loggedInUser) {
        List<Long> issueIds = new ArrayList<Long>();
        for (KeyResult keyResult : krList) {
            if (keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
                issueIds.add(keyResult.getIssueId());
            }
        }
        Map<Long, Issue> issueMap = new HashMap<Long, Issue>();
        if (!issueIds.isEmpty()) {
            List<Issue> issues = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
            if (CollectionUtils.isNotEmpty(issues)) {
                for (Issue issue : issues) {
                    issueMap.put(issue.getId(), issue);
                }
            }
            for (KeyResult kr : krList) {
                setKrVisibility(companyId, issueMap, kr);
            }
        }
    }

    /**
     * Issue returned: copy due date and details, and replace the owner only when one resolves, so
     * an unassigned issue keeps the key result's stored owner. Issue not returned: mark invisible
     * and clear owner, due date and details. Key results of other types are unchanged.
     */
    private void setKrVisibility(Long companyId, Map<Long, Issue> issueMap, KeyResult keyresult) {
        if (keyresult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
            if (issueMap.containsKey(keyresult.getIssueId())) {
                keyresult.setIsVisible(Boolean.TRUE);
                Issue issue = issueMap.get(keyresult.getIssueId());
                keyresult.setDueDate(issue.getDueDate());
                keyresult.setIssueDetails(issue.getIssueDetails());
                User u = getIssueOwner(companyId, issue);
                if (u != null)
                    keyresult.setOwner(u);
            } else {
                keyresult.setIsVisible(Boolean.FALSE);
                keyresult.setOwner(null);
                keyresult.setDueDate(null);
                keyresult.setIssueDetails(null);
            }
        }
    }

    /**
     * Maps a Jira assignee to a user: first the local user with that account id, teams converted,
     * otherwise the user from jiraService.getUser. Null when the issue has no assignee or neither
     * lookup finds one.
     */
    private User getIssueOwner(Long companyId, Issue jiraIssue) {
        User u = null;
        if (jiraIssue.getAssignee() != null) {
            UserConverterConfig ownerConfig = new UserConverterConfig();
            ownerConfig.setTeamConverterConfig(new TeamConverterConfig());
            Optional<User> upraiseUser = userDao.findByKey(companyId, jiraIssue.getAssignee().getAccountId(), ownerConfig);
            if (!upraiseUser.isPresent()) {
                User jiraUser = jiraService.getUser(companyId, jiraIssue.getAssignee().getAccountId(), false);
                if (jiraUser != null)
                    u = jiraUser;
            } else {
                u = upraiseUser.get();
            }
        }
        return u;
    }

    /**
     * Only objective and key-result punch-in activities with non-blank info are checked for a
     * commentId.
     */
    private void setPunchInCommentData(Long companyId, Page<ActivityResponseVo<OKRActivity>> activity, User loggedInUser) {
        for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {
            if (a.getActivityType().equals(ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType()) || a.getActivityType().equals(ActivityTypeEnum.OKR_KR_PUNCH_IN.getType())) {
                if (StringUtils.isNotBlank(a.getInfo())) {
                    setComment(companyId, loggedInUser, a);
                }
            }
        }
    }

    /**
     * Parses info as a JSON object and, when it has commentId, loads that comment and attaches it
     * if canView allows. JsonElement.toString returns the JSON text, so the id must be stored as a
     * bare number for Long.parseLong; info that is not a JSON object fails the cast.
     */
    private void setComment(Long companyId, User loggedInUser, ActivityResponseVo<OKRActivity> a) {
        JsonParser jsonParser = new JsonParser();
        JsonObject json = (JsonObject) jsonParser.parse(a.getInfo());
        String commentId = json.get("commentId") != null ? json.get("commentId").toString() : "";
        if (StringUtils.isNotBlank(commentId)) {
            ObjectiveComment comment = dao.findObjectiveCommentById(companyId, Long.parseLong(commentId), new ObjectiveCommentConverterConfig());
            if (comment != null && canView(loggedInUser, comment)) {
                a.getEntity().setComment(ObjectiveCommentVo.populate(comment));
            }
        }
    }

    /**
     * Grants access to super admins, the comment's creator matched by account id, and comments
     * shared with all users; otherwise only to users listed in sharedUsers, matched by user id.
     * Example: a comment shared with users 5 and 9 is visible to user 9 and not to user 7.
     */
    public boolean canView(User loggedIn, ObjectiveComment comment) {
        if (!Boolean.TRUE.equals(loggedIn.isSuperAdmin())
                && !comment.getCreatedBy().equals(loggedIn.getAccountId())
                && !SharedWithOptsEnum.ALL_USERS.getId().equals(comment.getSharedWith())) {

            boolean hasAccess = false;
            for(User sharing: comment.getSharedUsers()) {
                if(sharing.getId().equals(loggedIn.getId())) {
                    hasAccess = true;
                }
            }
            return hasAccess;
        } else {
            return true;
        }
    }

	/**
	 * For each activity, finds the loaded entity with the same id in each list and replaces the
	 * reference with a populated value object, scanning each list linearly per activity.
	 */
	private void setActivityStreamData(Page<ActivityResponseVo<OKRActivity>> activity,
			List<Objective> objectives, List<KeyResult> krList, List<KeyResultAction> krActionList, List<ObjectiveComment> commentList, List<User> actors,
			List<Objective> linkObjectives,  List<ObjectiveCycle> cycleList) {		
		for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {	
			if(a != null) {
				// When the activity lacks an objective, or its id is not among the loaded ones,
				// ifPresent does nothing and the original object stays.
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> objectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								ob -> a.getEntity().setObjective(ObjectiveVo.populate(ob))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResult).map(KeyResultVo::getId)
				.ifPresent(
						id -> krList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								kr -> a.getEntity().setKeyResult(KeyResultVo.populate(kr))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResultAction).map(KeyResultActionVo::getId)
				.ifPresent(
						id -> krActionList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								kra -> a.getEntity().setKeyResultAction(KeyResultActionVo.populate(kra))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getComment).map(ObjectiveCommentVo::getId)
				.ifPresent(
						id -> commentList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								c -> a.getEntity().setComment(ObjectiveCommentVo.populate(c))));
				
				Optional<User> actOpt = actors.stream().filter(u -> u.getId().equals(a.getActorId())).findFirst();										
				// Unlike the other relations, the actor is always overwritten, with null when no
				// loaded user matches.
				a.setActor(actOpt.isPresent() ? UserVo.populate(actOpt.get()) : null);
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getSourceObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> linkObjectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								o -> a.getEntity().getLink().setSourceObjective(ObjectiveVo.populate(o))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getLinkObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> linkObjectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								o -> a.getEntity().getLink().setLinkObjective(ObjectiveVo.populate(o))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getCycle).map(ObjectiveCycleVo::getId)
				.ifPresent(
						id -> cycleList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								c -> a.getEntity().setCycle(ObjectiveCycleVo.populate(c))));
			}
		}
	}

	/**
	 * Builds one hierarchy node per objective id, keyed by id, then adds key-result and
	 * child-alignment children and completes owner details, child counts, leaf markers and row
	 * keys. The user's saved hierarchy filter view, if any, supplies cycle, status and show-type
	 * options, else a default filter is used. Ids that findByIds does not return get no entry.
	 */
	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkObjectiveHierarchy(Long companyId, User loggedInUser, List<Long> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		// With cascade invisibility on, child objectives the user cannot see are dropped instead
		// of shown with the not-visible title.
		boolean cascadeInvisibilityEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting());
		// Account id to User cache, filled while nodes are built and read by setUserDetails so
		// owners already loaded need no further query.
		Map<String, User> userMap = new HashMap<>();

		Optional<ObjectiveViewVo> hieararchyFilterView = getHieararchyFilterView(companyId, loggedInUser.getId());
		ObjectiveHierarchyFilter filter = hieararchyFilterView
				.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());

		ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
		Map<Long, Objective> objectives = dao.findByIds(ids, objConverterConfig);
		// buildBulkObjJsonMap caches the owners of visible objectives in userMap before any
		// children are added.
		Map<Long, ObjectiveHierarchyVo> result = buildBulkObjJsonMap(loggedInUser, objectives, userMap);

		addBulkObjHierarchyChildren(companyId, objectives, result, loggedInUser, filter, userMap, cascadeInvisibilityEnabled);
		return result;
	}

	/**
	 * Loads the user's findFilterView result for argument 3 and converts it; empty when there is
	 * none or the conversion returns null.
	 */
	@Override
	@Transactional
	public Optional<ObjectiveViewVo> getHieararchyFilterView(Long companyId, Long userId) {
		Optional<View> vOpt = viewDao.findFilterView(companyId, userId, 3, new ViewConverterConfig());
		return vOpt.flatMap(v -> Optional.ofNullable(Common.toObjectiveViewVo(v, userId)));
	}

	/**
	 * One node per loaded objective, under the same keys as the input map.
	 */
	private Map<Long, ObjectiveHierarchyVo> buildBulkObjJsonMap(User loggedInUser, Map<Long, Objective> objectives, Map<String, User> userMap) {
		Map<Long, ObjectiveHierarchyVo> result = new HashMap<>();
		for (Map.Entry<Long,Objective> entry : objectives.entrySet()) {
			result.put(entry.getKey(), getJsonObjective(entry.getValue(), loggedInUser, userMap));
		}
		return result;
	}

	/**
	 * Builds an objective node. Visible objectives get full details, labels, edit permission, team
	 * and owner, and the owner is cached in userMap for setUserDetails; objectives the user cannot
	 * view get a localized not-visible title, their type and an empty due date. A null objective
	 * yields an empty node with no node type.
	 */
	private ObjectiveHierarchyVo getJsonObjective(Objective objective, User loggedInUser, Map<String, User> userMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		if (objective == null) {
			return ele;
		}
		ele.setId(objective.getId());
		ele.setSrNo(objective.getSrNo());
		if (OkrPermission.hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			ele.setIsObjective(true);
			ele.setIsVisible(true);
			ele.setTitle(objective.getTitle());
			ele.setObjType(objective.getType());
			ele.setDueDate(objective.getDisplayDueDate());
			ele.setStartDate(objective.getStartDate());
			ele.setEndDate(objective.getDueDate());
			ele.setProgressPercent(objective.getProgress());
			ele.setConfStatus(objective.getConfStatus());
			ele.setConfScore(objective.getConfScore());
			ele.setStatus(objective.getStatus());
			ele.setLastPunchedIn(objective.getDisplayPunchInDate());
			ele.setUnit(objective.getUnit());
			setJsonObjectiveLabels(objective, ele);
			ele.setCanEdit(OkrPermission.validateEditObjectivePermissions(objective, loggedInUser, userService, teamService));
			// Team-level objectives also carry the team name, which reads the team without a null
			// check.
			if (objective.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
				ele.setTeamName(objective.getTeam().getName());
			}
			if (objective.getTeam() != null)
				ele.setTeam(TeamVo.populate(objective.getTeam()));
			// The owner is read without a null check; caching it lets setUserDetails fill owner
			// fields without another query.
			userMap.put(objective.getOwner().getAccountId(), objective.getOwner());
			ele.setOwnerAccountId(objective.getOwner().getAccountId());

		} else {
			ele.setTitle(i18n.getText("com.lantetia.apps.okrs.objective.not.visible.to.you"));
			ele.setObjType(objective.getType());
			ele.setDueDate("");
			ele.setIsVisible(false);
		}
		ele.setNodeType(ObjectiveHierarchyVo.NodeType.OBJECTIVE);
		return ele;
	}

	/**
	 * Labels stay unset, not an empty list, when the objective has none.
	 */
	private void setJsonObjectiveLabels(Objective objective, ObjectiveHierarchyVo ele) {
		if (CollectionUtils.isNotEmpty(objective.getLabels())) {
			List<LabelVo> lst = new ArrayList<>();
			for (Label lbl : objective.getLabels()) {				
				lst.add(LabelVo.populate(lbl));
			}
			ele.setLabels(lst);
		}
	}

	/**
	 * Root for the default hierarchy: with a positive objectiveId the root is that objective's
	 * node, and the entity is also returned under rootObjective for setChildren; otherwise a node
	 * with id 0, progress 0 and the organisation name setting as title. Both values travel in a
	 * map under the element and rootObjective keys.
	 */
	private Map<String, Object> getRootNode(Long companyId, ObjectiveHierarchyFilter filter, User loggedInUser, Map<String, User> userMap) {
		Map<String, Object> result = new HashMap<>();
		if (filter.getObjectiveId() != null && filter.getObjectiveId() > 0) {
			ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
			objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
			objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
			objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
			TeamConverterConfig teamConfig = new TeamConverterConfig();
			teamConfig.setLabelConverterConfig(new LabelConverterConfig());
			objConverterConfig.setTeamConverterConfig(teamConfig);
			Optional<Objective> objectiveOp = dao.findById(companyId, filter.getObjectiveId(), objConverterConfig);
			Objective objective = objectiveOp.orElse(null);
			ObjectiveHierarchyVo ele = getJsonObjective(objective, loggedInUser, userMap);
			if (objective != null) {
				 setUserDetails(ele, objective.getOwner());
			}
			result.put("element", ele);
			result.put("rootObjective", objective);

		} else {
			Optional<Setting> rootObjectiveName = settingService.findByKey(companyId, SettingsEnum.ORGANISATION_NAME.getSetting());
			ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();

			if(rootObjectiveName.isPresent()) {
				ele.setTitle(rootObjectiveName.get().getValue());
			}
			// Id 0 means this root is not an objective; children's row keys use it as their parent
			// id.
			ele.setId(0l);
			ele.setProgressPercent((double) 0);
			ele.setIsVisible(Boolean.TRUE);
			result.put("element", ele);
		}
		return result;
	}

	/**
	 * Averages the children's progress; a null progress adds nothing to the sum but still counts
	 * in the divisor, e.g. 40, null and 80 give (40 + 80) / 3 = 40. No children gives 0.
	 */
	private void setAvgProgressPercent(ObjectiveHierarchyVo ele, List<ObjectiveHierarchyVo> childrens) {
		Double progressPercent = 0d;
		for (ObjectiveHierarchyVo hierarchyVo : Optional.ofNullable(childrens).orElse(Collections.emptyList())) {
			if(hierarchyVo.getProgressPercent() != null) {
				progressPercent = progressPercent + hierarchyVo.getProgressPercent();
			}
		}
		if(CollectionUtils.isNotEmpty(childrens)) {
			progressPercent = progressPercent / CollectionUtils.size(childrens);
		}
		ele.setAvgProgressPercent(progressPercent); 
	}

	/**
	 * Turns ele into a unit root, with id 0, the unit name, progress 0, relationship 001 and the
	 * unit, when the unit exists; otherwise ele stays empty.
	 */
	private void getRootUnitNode(Long companyId, Long unitId, ObjectiveHierarchyVo ele) {
		Optional<Unit> unit = unitService.findById(companyId, unitId);
		ObjectiveHierarchyVo element = ele;
		unit.ifPresent(u -> {			
			element.setId(0l);
			element.setTitle(u.getName());
			element.setProgressPercent((double )0);
			element.setIsVisible(Boolean.TRUE);
			element.setRelationship("001");
			ele.setUnit(u);
		});
	} 

	/**
	 * Owner root titled with the user's display name and carrying owner details, with the owner
	 * cached in userMap; a missing user leaves ele empty.
	 */
	private void getRootOwnerNode(Long companyId, Long ownerId, ObjectiveHierarchyVo ele, Map<String, User> userMap) {
		ObjectiveHierarchyVo element = ele;
		Optional<User> ownerOp = userService.findById(companyId, ownerId, new UserConverterConfig());
		ownerOp.ifPresent(owner -> {
			userMap.put(owner.getAccountId(), owner);
			element.setTitle(owner.getDisplayName());
			element.setId(0l);
			element.setRelationship("001");
			element.setIsVisible(true);
			setUserDetails(element, owner);
		});
	}

	/**
	 * Team root titled with the team name; unlike the unit and owner roots it does not set
	 * isVisible.
	 */
	private void getRootTeamNode(Long companyId, Long teamId, ObjectiveHierarchyVo ele) {
		Optional<Team> team = teamService.findById(companyId, teamId, new TeamConverterConfig());
		ObjectiveHierarchyVo element = ele;
		team.ifPresent(t -> {
			element.setTitle(team.get().getName());
			element.setId(0l);
			element.setRelationship("001");			
		});
	}

/**
 * Adds one child per action: Jira-issue actions become issue nodes with one Jira call each, JQL
 * actions become leaf nodes, and actions of other types are left out.
 */
private void addActionNodes(Long companyId, Objective objective, ObjectiveHierarchyVo ele, List<KeyResultAction> actions, 
		ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {

	for (KeyResultAction action : actions) {
		if (action.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType())) {
			ObjectiveHierarchyVo el = getIssueActionNode(companyId, action, objective, filter, userMap, assigneeMap);
			ele.addChild(el);
		} else if (action.getType().equals(KeyResultActionTypeEnum.JQL.getType())) {
			ObjectiveHierarchyVo el = getActionJQLNode(action, objective);
			ele.addChild(el);
		}
	}
}

/**
 * Leaf node, relationship 110, for a JQL action; the action's stored issue details become the
 * issue key and owner fields come from the action's own owner.
 */
private ObjectiveHierarchyVo getActionJQLNode(KeyResultAction action, Objective objective) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	ele.setRelationship("110");
	ele.setTitle(action.getTitle());
	ele.setId(action.getId());
	ele.setActionType(action.getType().intValue());
	ele.setObjType(objective.getType());
	ele.setIssueKey(action.getIssueDetails());
	if (action.getOwner() != null) {
		ele.setOwnerKey(action.getOwner().getKey());
		ele.setOwnerAccountId(action.getOwner().getAccountId());
		ele.setOwnerName(action.getOwner().getDisplayName());
	}
	ele.setNodeType(ObjectiveHierarchyVo.NodeType.ACTION);
	return ele;
}

/**
 * Leaf node for an automatic progress configuration, titled and keyed by its JQL and given the JQL
 * action type; no node type or objective type is set.
 */
private ObjectiveHierarchyVo getProgressConfigJQLNode(KeyResultProgConfig config) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	ele.setRelationship("110");
	ele.setTitle(config.getJql());
	ele.setId(config.getId());
	ele.setActionType(KeyResultActionTypeEnum.JQL.getType().intValue());
	ele.setIssueKey(config.getJql());
	return ele;
}

/**
 * Loads the action's issue. When Jira returns it, the node comes from getJiraIssueNode and the
 * owner is the action's owner if set, else the issue assignee; when Jira returns null, it is a
 * leaf titled with the action title, flagged issue-invisible, with owner fields cleared. Id,
 * progress, objective type, action type and node type are then overwritten, so the node is keyed
 * by action id, not issue id.
 */
private ObjectiveHierarchyVo getIssueActionNode(Long companyId, KeyResultAction action, Objective objective, 
		ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	Issue issue = jiraService.getIssueByIdForUser(companyId, action.getIssueId());
	
	if (issue != null) {		
		ele = getJiraIssueNode(companyId, issue, filter, assigneeMap);		
		ele.setIssueDetails(action.getIssueDetails());
	
		if(action.getOwner() != null) {
			userMap.put(action.getOwner().getAccountId(), action.getOwner());
			ele.setOwnerAccountId(action.getOwner().getAccountId());
		} else if (issue.getAssignee() != null) {
			assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
			ele.setOwnerAccountId(issue.getAssignee().getAccountId());
		}	
	}  else {		
		ele.setIsIssueVisible(false);
		ele.setTitle(action.getTitle());
		ele.setOwnerKey(null);
		ele.setOwnerAccountId(null);
		ele.setOwnerName(null);
		ele.setRelationship("110");
	}
	ele.setId(action.getId());
	ele.setProgressPercent(action.getProgress());
	ele.setObjType(objective.getType());
	ele.setActionType(action.getType().intValue());
	ele.setNodeType(ObjectiveHierarchyVo.NodeType.ACTION);
	return ele;
}

	/**
	 * Key-result counterpart of getIssueActionNode: issue details when Jira returns the issue,
	 * otherwise a leaf titled with the key result and flagged issue-invisible. Key-result fields
	 * such as id, srNo, progress, confidence, values and weightage then overwrite the issue's, and
	 * the node type becomes KR.
	 */
	private ObjectiveHierarchyVo getIssueKrNode(Long companyId, KeyResult kr, Objective objective, ObjectiveHierarchyFilter filter,
			Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
        Issue issue = jiraService.getIssueByIdForUser(companyId, kr.getIssueId());
        if (issue != null) {
        	ele = getJiraIssueNode(companyId, issue, filter, assigneeMap);
        	ele.setIssueDetails(kr.getIssueDetails());
        	if (kr.getOwner() != null) {
            	userMap.put(kr.getOwner().getAccountId(), kr.getOwner());
            	ele.setOwnerAccountId(kr.getOwner().getAccountId());
            }
        	else if (issue.getAssignee() != null) {
        		assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
        		ele.setOwnerAccountId(issue.getAssignee().getAccountId());
        	}
        }
        else {
        	ele.setIsIssueVisible(false);
        	ele.setTitle(kr.getTitle());
        	ele.setOwnerKey(null);
        	ele.setOwnerAccountId(null);
        	ele.setOwnerName(null);
            ele.setRelationship("110");
        }

		ele.setId(kr.getId());
		ele.setSrNo(kr.getSrNo());
		ele.setObjType(objective.getType());
        ele.setProgressPercent(kr.getProgress());
        ele.setOkrType(kr.getType().intValue());
        ele.setConfStatus(kr.getConfStatus());
		ele.setConfScore(kr.getConfScore());
		ele.setCurrentValue(kr.getCurrentValue());
		ele.setTargetValue(kr.getTargetValue());
		ele.setOriginalValue(kr.getOriginalValue());
        ele.setWeightage(kr.getWeightage());
        ele.setObjId(objective.getId());
        ele.setObjStatus(objective.getStatus());
		ele.setNodeType(NodeType.KR);
		return ele;
	}

    /**
     * Node for a Jira issue with its type name, icon, status and status colour, due date, assignee
     * and summary. Epic and non-epic issues use different rules, driven by the filter's show
     * types, to decide whether the node has children or is a leaf. Progress becomes 0.0 unless
     * already set, and a null issue gives an empty node.
     */
    private ObjectiveHierarchyVo getJiraIssueNode(final Long companyId, final Issue issue, ObjectiveHierarchyFilter filter, Map<String, ApplicationUser> assigneeMap) {
        final ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
        if (issue == null) {
            return ele;
        }
        String iconUrl = null;
        String issueType = "";
        ele.setIssue(issue);
        ele.setIssueKey(issue.getKey());
        ele.setIssueId(issue.getId());
        // Issue nodes use the Jira issue id as node id; callers that build action or key-result
        // nodes overwrite it afterwards.
        ele.setId(issue.getId());
        boolean isEpic = false;
        if (issue.getIssueType() != null) {
            issueType = issue.getIssueType().getName();
            isEpic = issue.getIssueType().isEpic();
            iconUrl = issue.getIssueType().getIconUrl();
        }
        // The due date is kept both as formatted text and as the raw date in endDate, which
        // sortNodes compares.
        ele.setDueDate(DateFormatter.formatDate(issue.getDueDate(), false));
        ele.setEndDate(issue.getDueDate());
        if (issue.getAssignee() != null) {
        	assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
        	ele.setOwnerAccountId(issue.getAssignee().getAccountId());
        }
        ele.setTitle(issue.getSummary());
        if (isEpic) {
            setEpicIssueDetails(companyId, ele, issue, filter.hasShowType(HierarchyShowTypeEnum.ISSUES_IN_EPIC));
        } else {
            setNonEpicIssueDetails(ele, issue, filter.hasShowType(HierarchyShowTypeEnum.SUB_TASKS_IN_ISSUES));
        }
        ele.setIssueIconUrl(iconUrl);
        ele.setIssueType(issueType);
        if (issue.getStatus() != null) {
            ele.setIssueStatus(issue.getStatus().getName());
            ele.setIssueStatusColor(issue.getStatus().getStatusCategory().getColorName());
        }
        if (ele.getProgressPercent() == null) {
            ele.setProgressPercent(0.0);
        }
        ele.setNodeType(NodeType.ISSUE);
        return ele;
    }

    /**
     * With issues-in-epic shown, counts the issues contained in the epic through one Jira call and
     * uses that as the child count; with the option off or zero contained issues the node becomes
     * a leaf, relationship 110.
     */
    private void setEpicIssueDetails(final Long companyId, final ObjectiveHierarchyVo ele, final Issue issue, boolean showContainedIssues) {
        List<Issue> epicIssues;
        Integer issueCount = 0;
        if (showContainedIssues) {
            epicIssues = jiraService.getEpicContainedIssuesForNexGenOrClassicProjects(companyId, issue);
            issueCount = (epicIssues != null && !epicIssues.isEmpty()) ? epicIssues.size() : 0;
        }
        if (showContainedIssues && issueCount > 0) {
            ele.setChildCount(issueCount);
        } else {
            ele.setRelationship("110");
        }
    }

    /**
     * Same rule for sub-tasks, counted from the sub-task objects already on the issue, so no Jira
     * request is made.
     */
    private void setNonEpicIssueDetails(final ObjectiveHierarchyVo ele, final Issue issue, boolean showSubTasks) {
        Integer issueCount = 0;
        if (showSubTasks) {
            final Collection<Issue> subTasks = (issue.getSubTaskObjects() != null && !issue.getSubTaskObjects().isEmpty())
                    ? issue.getSubTaskObjects() : null;
            if (subTasks != null) {
                issueCount = subTasks.size();
            }
        }
        if (showSubTasks && issueCount > 0) {
            ele.setChildCount(issueCount);
        } else {
            ele.setRelationship("110");
        }
    }

	/**
	 * Leaf node for a JQL key result, using the key result's issue details as issue key and
	 * filling owner fields directly from its owner; the owner is not added to userMap.
	 */
	private ObjectiveHierarchyVo getKrJQLNode(KeyResult kr, Objective objective) {
		final ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		ele.setRelationship("110");
		ele.setTitle(kr.getTitle());
		ele.setId(kr.getId());
		ele.setSrNo(kr.getSrNo());
		ele.setOkrType(kr.getType().intValue());
		ele.setObjType(objective.getType());
		ele.setProgressPercent(kr.getProgress());
		ele.setIssueKey(kr.getIssueDetails());
		ele.setConfStatus(kr.getConfStatus());
		ele.setConfScore(kr.getConfScore());
		if (kr.getOwner() != null) {
			ele.setOwnerKey(kr.getOwner().getKey());
			ele.setOwnerAccountId(kr.getOwner().getAccountId());
			ele.setOwnerName(kr.getOwner().getDisplayName());
		}
		ele.setWeightage(kr.getWeightage());
		ele.setObjId(objective.getId());
		ele.setObjStatus(objective.getStatus());
		ele.setNodeType(NodeType.KR);
		return ele;
	}

	/**
	 * Expands one key result: its node, then action children and progress-calculation children as
	 * the filter's show types ask, an optional date sort for roadmap view, its child count and
	 * leaf marker, owner details, row keys and the counts of its children. Returns an empty node
	 * when the key result does not exist.
	 */
	@Override
	public ObjectiveHierarchyVo getKrHierarchyView(Long companyId, Long loggedInUserId, ObjectiveHierarchyFilter filter) {

		Optional<KeyResult> keyResultOpt = keyResultDao.findById(companyId, filter.getKeyResultId());
		KeyResult kr = keyResultOpt.orElse(null);

		if (kr != null) {
			Optional<Objective> objectiveOpt = objService.findByObjectiveId(companyId, kr.getObjective().getId(),
					new ObjectiveConverterConfig());
			// When the objective cannot be loaded an empty ObjectiveVo is used, so objective type,
			// id and status on the nodes come from that empty object.
			Objective objective = objectiveOpt.isPresent() ? objectiveOpt.get() : new ObjectiveVo();
			boolean showActions = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.KR_ACTIONS.getType());
			boolean showProgressCalculations = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS.getType());
			Map<String, User> userMap = new HashMap<>();
			Map<String, ApplicationUser> assigneeMap = new HashMap<>();
			ObjectiveHierarchyVo ele = getKrNode(kr, objective, userMap);
			if (showActions) {
				List<KeyResultAction> actions = keyResultDao.getActions(companyId, kr.getId());
				addActionNodes(companyId, objective, ele, actions, filter, userMap, assigneeMap);
			}
			if (showProgressCalculations) {
				addProgressCalculationNodes(companyId, kr, objective, userMap, ele, assigneeMap, filter);
			}
			if (filter.getIsRoadMapView()) {
				sortNodes(ele);
			}
			// The key result's own count is the number of children actually attached; the
			// children's counts are then computed by setChildrenCounts with bulk queries.
			ele.setChildCount(CollectionUtils.size(ele.getChildren()));
			if (ele.getChildCount() == 0) {
				ele.setRelationship("110");
			}
			setUserDetails(companyId, ele, userMap, assigneeMap);
			setExplorerRowKey(ele);
			// Called with cascade invisibility off and no user, so the objective counts in this
			// subtree are not filtered by view permission.
			setChildrenCounts(companyId, Optional.ofNullable(ele.getChildren()).orElse(Collections.emptyList()), filter, false, null);
			return ele;
		} else {
			return new ObjectiveHierarchyVo();
		}

	}

	/**
	 * Fills the root's children. With an objective root: its key results when the user can view it
	 * and key results are shown, then its child alignments filtered by cycle and status.
	 * Otherwise: objectives from findHierarchyObjectives, grouped first under unit nodes when
	 * units are enabled and nothing narrows the view, with the rest added directly. Owner details
	 * and nested child counts are then computed across the tree.
	 */
	private void setChildren(Long companyId, Objective rootObjective, User loggedInUser, ObjectiveHierarchyVo root,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap) {

		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		final boolean cascadeInvisibilityEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting());

		if (filter.getObjectiveId() != null && filter.getObjectiveId() > 0L) {
			boolean showKrs = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.KEY_RESULTS.getType());
			// Key results of the root objective are added only for users with view access to it.
			if (OkrPermission.hasViewObjectiveAccess(rootObjective, loggedInUser, userService, teamService) && showKrs) {
				addChildrens(companyId, root, filter, rootObjective, userMap, assigneeMap);
			}

			ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
			objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
			AlignmentFilter alignmentFilter = AlignmentFilter.init().
					objectiveId(filter.getObjectiveId()).
					cycleIds(filter.getCycleIds()).
					statusIds(filter.getStatusIds()).build();
			// Child alignments are listed whether or not the user can view the root objective
			// itself.
			List<ObjectiveLink> childAlignments = dao.getChildAlignments(companyId, alignmentFilter, objConverterConfig);
			addChildAlignmentNodes(root, loggedInUser, childAlignments, cascadeInvisibilityEnabled, userMap);
		} else {
			boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			List<Objective> objectives = dao.findHierarchyObjectives(companyId, filter);
			// Each Optional check treats null and 0 alike, so unit grouping applies only when no
			// objective, team, owner or unit id is set and the view is not roadmap.
			if (unitsEnabled
					&& Optional.ofNullable(filter.getObjectiveId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getTeamId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getOwnerId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getUnitId()).map(u -> u == 0).orElse(true)
					&& !filter.getIsRoadMapView()) {

				List<Unit> units = unitService.findAll(companyId, "");
				// buildUnitNodes removes each grouped objective from the list, so the following
				// addChildrens adds only objectives with no matching unit.
				buildUnitNodes(loggedInUser, units, objectives, userMap, cascadeInvisibilityEnabled, root);
			}
			addChildrens(loggedInUser, objectives, cascadeInvisibilityEnabled, userMap, root);
		}

		// Owner details are filled once all nodes exist, so owners cached by any node builder are
		// reused across the whole tree.
		setUserDetails(companyId, root, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> children = Optional.ofNullable(root.getChildren()).orElse(Collections.emptyList());
		setChildrenCounts(companyId, children, filter, cascadeInvisibilityEnabled, loggedInUser);
	}

	/**
	 * Depth-first walk that collects nodes of one type keyed by id, keeping only visible ones when
	 * checkVisible is set. Nodes sharing an id overwrite each other, so only the last one found
	 * receives later count updates.
	 */
	private void addNodesOfTypeToMap(NodeType nodeType, List<ObjectiveHierarchyVo> children,
			Map<Long, ObjectiveHierarchyVo> nodeMap, boolean checkVisible) {
		for (ObjectiveHierarchyVo node : children) {
			if (nodeType.equals(node.getNodeType()) && (!checkVisible || node.getIsVisible())) {
				nodeMap.put(node.getId(), node);
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				addNodesOfTypeToMap(nodeType, node.getChildren(), nodeMap, checkVisible);
			}
		}
	}

	/**
	 * Adds objective nodes in list order, skipping ones the user cannot see only when cascade
	 * invisibility is on.
	 */
	private void addChildrens(User loggedInUser, List<Objective> objectives, boolean cascadeInvisibilityEnabled,
			Map<String, User> userMap, ObjectiveHierarchyVo root) {
		for (Objective obj : objectives) {
			ObjectiveHierarchyVo child = getJsonObjective(obj, loggedInUser, userMap);
			if (cascadeInvisibilityEnabled && !child.getIsVisible()) {
				continue;
			}
			root.addChild(child);
		}
	}

    /**
     * Adds one node per key result of filter.getObjectiveId(), building each with the node type
     * that matches the key result.
     */
    private void addChildrens(Long companyId, final ObjectiveHierarchyVo root,
    		final ObjectiveHierarchyFilter filter, Objective rootObjective, Map<String, User> userMap,
    		Map<String, ApplicationUser> assigneeMap) {
		List<KeyResult> krs = keyResultDao.getKeyResults(companyId, filter.getObjectiveId());
        addKrNodes(companyId, rootObjective, krs, filter, root, assigneeMap, userMap);
    }

	/**
	 * Adds a node per aligned child objective, carrying the link's weightage and id plus the
	 * parent objective's id and status; a null list adds nothing.
	 */
	private void addChildAlignmentNodes(ObjectiveHierarchyVo root, User loggedInUser,
			List<ObjectiveLink> childAlignments, boolean cascadeInvisibilityEnabled, Map<String, User> userMap) {
		for (ObjectiveLink objectiveLink : Optional.ofNullable(childAlignments).orElse(Collections.emptyList())) {
			ObjectiveHierarchyVo child = getJsonObjective(objectiveLink.getLinkObjective(), loggedInUser, userMap);
			if (cascadeInvisibilityEnabled && !child.getIsVisible()) {
				continue;
			}
			child.setWeightage(objectiveLink.getWeightage());
			child.setLinkId(objectiveLink.getId());
			child.setObjId(objectiveLink.getSourceObjective().getId());
			child.setObjStatus(objectiveLink.getSourceObjective().getStatus());
			root.addChild(child);
		}
	}

	/**
	 * Order matters: objective counts are set first and overwrite, key-result, action and link
	 * counts are then added on top, and only after that are nodes with zero children marked as
	 * leaves.
	 */
	private void setChildrenCounts(Long companyId, List<ObjectiveHierarchyVo> children, ObjectiveHierarchyFilter filter,
			boolean cascadeInvisibilityEnabled, User loggedInUser) {
		setObjTypeChildrenCount(companyId, children, filter, cascadeInvisibilityEnabled, loggedInUser);
		setKRTypeChildrenCount(companyId, children, filter);
		setRelationShip(children);
	}

	/**
	 * Marks every node in the subtree whose child count is 0 as a leaf, relationship 110; it never
	 * removes that mark from nodes that have children.
	 */
	private void setRelationShip(List<ObjectiveHierarchyVo> children) {
		for (ObjectiveHierarchyVo node : children) {
			if (node.getChildCount() == 0) {
				node.setRelationship("110");
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				setRelationShip(node.getChildren());
			}
		}
	}

	/**
	 * Adds to each key-result node its action count when actions are shown; when progress
	 * calculations are shown, one for an automatic key result and the child-link count for metric
	 * or to-do key results. Example: actions shown with 3 actions on a metric key result that has
	 * 2 child links gives 0 + 3 + 2 = 5.
	 */
	private void setKRTypeChildrenCount(Long companyId, List<ObjectiveHierarchyVo> children, ObjectiveHierarchyFilter filter) {
		boolean showActions = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
				.contains(HierarchyShowTypeEnum.KR_ACTIONS.getType());
		boolean showProgressCalculations = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
				.contains(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS.getType());
		Map<Long, ObjectiveHierarchyVo> krNodes = new HashMap<>();

		// Key-result nodes are collected only when one of the two options is on, so with neither
		// no count query runs.
		if (showActions || showProgressCalculations) {
			addNodesOfTypeToMap(NodeType.KR, children, krNodes, false);
		}

		if (showActions && !krNodes.isEmpty()) {
			List<Long> krIds = new ArrayList<>(krNodes.keySet());
			Map<Long, Long> actionCounts = keyResultDao.getBulkActionCount(companyId, krIds);
			for (Entry<Long, ObjectiveHierarchyVo> entry : krNodes.entrySet()) {
				ObjectiveHierarchyVo node = entry.getValue();
				int count = node.getChildCount();
				count += actionCounts.getOrDefault(entry.getKey(), 0L);
				node.setChildCount(count);
			}
		}

		if (showProgressCalculations) {
			krNodes.
					entrySet().
					forEach(entry -> {
						ObjectiveHierarchyVo node = entry.getValue();
						// An automatic key result counts one child for its progress configuration
						// node.
						if (KrProgCalModeEnum.AUTOMATIC.getType().equals(node.getProgCalMode()))
						{
							int count = node.getChildCount();
							count++;
							node.setChildCount(count);
						}
					});
			// Only metric and to-do key results have child links counted, so all others are
			// removed from the map before the bulk query; automatic ones keep the one added above.
			krNodes.
			entrySet().
			removeIf(entry -> !KrProgCalModeEnum.METRIC_KRS.getType().equals(entry.getValue().getProgCalMode()) &&
							  !KrProgCalModeEnum.TODO_KRS.getType().equals(entry.getValue().getProgCalMode()));

			List<Long> krIds = new ArrayList<>(krNodes.keySet());
			Map<Long, Long> linkCounts = keyResultDao.getBulkChildLinkCounts(companyId, krIds);
			for (Entry<Long, ObjectiveHierarchyVo> entry : krNodes.entrySet()) {
				ObjectiveHierarchyVo node = entry.getValue();
				int count = node.getChildCount();
				count += linkCounts.getOrDefault(entry.getKey(), 0L);
				node.setChildCount(count);
			}
		}
	}

	/**
	 * Sets each objective node's child count to its child alignment count, filtered by cycle and
	 * status and, with cascade invisibility on, by what the user can see; when key results are
	 * shown it then adds each visible objective's key-result count. Example: 2 alignments and 4
	 * key results give 6.
	 */
	private void setObjTypeChildrenCount(Long companyId, List<ObjectiveHierarchyVo> children,
			ObjectiveHierarchyFilter filter, boolean cascadeInvisibilityEnabled, User loggedInUser) {
		Map<Long, ObjectiveHierarchyVo> objNodes = new HashMap<>();
		this.addNodesOfTypeToMap(ObjectiveHierarchyVo.NodeType.OBJECTIVE, children, objNodes, false);
		if (!objNodes.isEmpty()) {
			List<Long> objectiveIds = new ArrayList<Long>(objNodes.keySet());
			ViewPermFilter vpf = cascadeInvisibilityEnabled
					? OkrPermission.getViewPermissionFilter(loggedInUser, this.userService, this.teamService)
					: null;
			Map<Long, Integer> childCounts = this.dao.countChildAlignments(companyId, objectiveIds, false,
					filter.getCycleIds(), filter.getStatusIds(), loggedInUser, vpf);
			for (Map.Entry<Long, ObjectiveHierarchyVo> entry : objNodes.entrySet()) {
				int count = childCounts.getOrDefault(entry.getKey(), 0);
				entry.getValue().setChildCount(count);
			}
		}
		// The map is refilled for the key-result pass, this time with visible objectives only.
		objNodes.clear();
		boolean showKrs = ((List) Optional.ofNullable(filter.getShowTypeIds())
				.orElse(Collections.emptyList())).contains(HierarchyShowTypeEnum.KEY_RESULTS.getType());
		if (showKrs) {
			this.addNodesOfTypeToMap(ObjectiveHierarchyVo.NodeType.OBJECTIVE, children, objNodes, true);
		}
		if (!objNodes.isEmpty()) {
			List<Long> objectiveIds = new ArrayList<>(objNodes.keySet());
			Map<Long, Long> krCounts = keyResultDao.getBulkKRCount(companyId, objectiveIds);
			for (Map.Entry<Long, ObjectiveHierarchyVo> entry : objNodes.entrySet()) {
				Long count = krCounts.getOrDefault(entry.getKey(), 0L);
				ObjectiveHierarchyVo node = entry.getValue();
				node.setChildCount(count.intValue() + node.getChildCount());
			}
		}
	}

	/**
	 * Standard key-result node with progress, confidence, values, dates, behaviour and weightage,
	 * with the owner cached in userMap; a null key result gives a bare KR node.
	 */
	private ObjectiveHierarchyVo getKrNode(KeyResult kr, Objective objective, Map<String, User> userMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		if (kr != null) {
			ele.setTitle(kr.getTitle());
			ele.setId(kr.getId());
			ele.setSrNo(kr.getSrNo());
			ele.setProgCalMode(kr.getProgressCalMode());
			ele.setObjType(objective.getType());
			ele.setDueDate(kr.getDisplayDueDate());
			ele.setProgressPercent(kr.getProgress());
			ele.setConfStatus(kr.getConfStatus());
			ele.setConfScore(kr.getConfScore());
			ele.setOkrType(kr.getType().intValue());
			ele.setCurrentValue(kr.getCurrentValue());
			ele.setTargetValue(kr.getTargetValue());
			ele.setOriginalValue(kr.getOriginalValue());
			ele.setLastPunchedIn(kr.getDisplayPunchInDate());
			if (kr.getOwner() != null) {
				userMap.put(kr.getOwner().getAccountId(), kr.getOwner());
				ele.setOwnerAccountId(kr.getOwner().getAccountId());
			}
			ele.setWeightage(kr.getWeightage());
			ele.setObjId(objective.getId());
			ele.setObjStatus(objective.getStatus());
			ele.setIssueDetails(kr.getIssueDetails());
			ele.setBehavior(kr.getBehavior());
			ele.setMinTargetValue(kr.getMinTargetValue());
			ele.setStartDate(kr.getStartDate());
			ele.setEndDate(kr.getDueDate());
		}
		ele.setNodeType(ObjectiveHierarchyVo.NodeType.KR);
		return ele;
	}

	private void addKrNodes(Long companyId, Objective objective, List<KeyResult> krs, ObjectiveHierarchyFilter filter,
			ObjectiveHierarchyVo root, Map<String, ApplicationUser> assigneeMap, Map<String, User> userMap) {
		for (KeyResult kr : krs) {
			ObjectiveHierarchyVo ele = this.addKrNode(companyId, kr, objective, filter, userMap, assigneeMap);
			root.addChild(ele);
		}
	}

	/**
	 * Picks the node builder by key-result type: Jira issue, JQL or standard.
	 */
	private ObjectiveHierarchyVo addKrNode(Long companyId, KeyResult kr, Objective objective,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			return this.getIssueKrNode(companyId, kr, objective, filter, userMap, assigneeMap);
		} else if (KeyResultsEnum.JQL.getSelection().equals(kr.getType())) {
			return this.getKrJQLNode(kr, objective);
		} else {
			return this.getKrNode(kr, objective, userMap);
		}
	}

	/**
	 * Adds a unit node per unit holding that unit's objectives as children. The iterator removes
	 * each matched objective from the caller's list, including ones skipped under cascade
	 * invisibility, so an objective appears under at most one unit and never again at root level.
	 * Units with no kept children become leaves with count 0.
	 */
	private void buildUnitNodes(User loggedInUser, List<Unit> units, List<Objective> objectives,
			Map<String, User> userMap, boolean cascadeInvisibilityEnabled, ObjectiveHierarchyVo root) {
		ObjectiveHierarchyVo ele = null;
		for (Unit unit : units) {
			ele = new ObjectiveHierarchyVo();
			ele.setTitle(unit.getName());
			// Every unit node has id 0; getExplorerRowKey adds the unit id, so the row keys of
			// unit nodes still differ.
			ele.setId(0L);
			ele.setNodeType(ObjectiveHierarchyVo.NodeType.UNIT);
			ele.setUnit(unit);
			List<ObjectiveHierarchyVo> childs = new ArrayList<>();
			ListIterator<Objective> itr = objectives.listIterator();
			Objective objective;
			ObjectiveHierarchyVo child;
			while (itr.hasNext()) {
				objective = itr.next();
				if (objective.getUnit() != null && unit.getId().equals(objective.getUnit().getId())) {
					child = this.getJsonObjective(objective, loggedInUser, userMap);
					if (!cascadeInvisibilityEnabled || child.getIsVisible()) {
						childs.add(child);
					}
					itr.remove();
				}
			}
			if (childs.isEmpty()) {
				ele.setChildCount(0);
				ele.setRelationship("110");
			} else {
				ele.setChildCount(childs.size());
				ele.setChildren(childs);
			}
			root.addChild(ele);
		}
	}

	/**
	 * Recursively gives each descendant a row key built from its own fields and its parent's id;
	 * the node passed in keeps whatever key it already had.
	 */
	private void setExplorerRowKey(ObjectiveHierarchyVo ele) {
		for (ObjectiveHierarchyVo el : Optional.ofNullable(ele.getChildren()).orElse(Collections.emptyList())) {
			el.setRowKey(getExplorerRowKey(el, ele.getId()));
			this.setExplorerRowKey(el);
		}
	}

	/**
	 * Joins the non-null type fields, the unit id, the parent id and the node id with dashes.
	 * Example: node type text T, objective type 2, key-result type 1, parent 15 and id 42 give
	 * T-2-1-15-42. Parent and node ids are always included, as the text null when missing.
	 */
	private String getExplorerRowKey(ObjectiveHierarchyVo el, Long parentId) {
		List<String> key = new ArrayList<String>();
		if (el.getNodeType() != null) {
			key.add(el.getNodeType().toString());
		}
		if (el.getObjType() != null) {
			key.add(el.getObjType().toString());
		}
		if (el.getOkrType() != null) {
			key.add(el.getOkrType().toString());
		}
		if (el.getActionType() != null) {
			key.add(el.getActionType().toString());
		}
		if (el.getLinkType() != null) {
			key.add(el.getLinkType().toString());
		}
		if (el.getUnit() != null) {
			key.add(el.getUnit().getId().toString());
		}
		key.add(String.valueOf(parentId));
		key.add(String.valueOf(el.getId()));
		return String.join("-", key);
	}

	/**
	 * Expands one Jira issue and returns an empty node when Jira returns nothing. With a positive
	 * keyResultId the node is that key result's issue node, left empty if the key result or its
	 * objective is missing; otherwise it is a plain issue node. It is then given the issue's id
	 * and key and the Jira-issue link type, and epic issues or sub-tasks become children as the
	 * filter asks.
	 */
	@Override
	public ObjectiveHierarchyVo getIssueHierarchyView(Long companyId, Long issueId,
			ObjectiveHierarchyFilter filter) {

		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		Issue issue = this.jiraService.getIssueByIdForUser(companyId, issueId);

		if (issue == null) {
			return ele;
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		if (filter.getKeyResultId() != null && filter.getKeyResultId() > 0L) {
			Optional<KeyResult> keyResultOpt = this.keyResultDao.findById(companyId, filter.getKeyResultId());
			if (keyResultOpt.isPresent()) {
				KeyResult kr = keyResultOpt.get();
				Optional<Objective> objectiveOpt = objService.findByObjectiveId(companyId,
						kr.getObjective().getId(), new ObjectiveConverterConfig());
				if (objectiveOpt.isPresent()) {
					Objective objective = objectiveOpt.get();
					ele = this.getIssueKrNode(companyId, kr, objective, filter,
							userMap, assigneeMap);
				}
			}
		} else {
			ele = this.getJiraIssueNode(companyId, issue, filter, assigneeMap);
		}
		// The id is reset to the issue id even in the key-result case, where getIssueKrNode had
		// set the key-result id.
		ele.setId(issue.getId());
		ele.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
		ele.setIssueKey(issue.getKey());
		addIssueChildren(companyId, ele, filter, assigneeMap);
		ele.setChildCount(CollectionUtils.size(ele.getChildren()));
		if (ele.getChildCount() == 0) {
			ele.setRelationship("110");
		}
		// user details
		setUserDetails(companyId, ele, userMap, assigneeMap);
		setExplorerRowKey(ele);
		return ele;
	}

	/**
	 * Picks epic or non-epic expansion from the node's issue type; nodes with no issue attached
	 * get no children.
	 */
	private void addIssueChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter,
			Map<String, ApplicationUser> assigneeMap) {
		if (ele.getIssue() != null) {
			if (ele.getIssue().getIssueType() != null && ele.getIssue().getIssueType().isEpic()) {
				this.getEpicChildren(companyId, ele, filter, ele.getIssue(), assigneeMap);
			} else {
				this.getNonEpicChildren(companyId, ele, filter, ele.getIssue(), assigneeMap);
			}
		}
	}

	/**
	 * With issues-in-epic shown, adds a node per issue contained in the epic, with progress from
	 * KeyResultService using the epic or plain formula by issue type. The service is fetched with
	 * BeanCreator.getBean on each call.
	 */
	private void getEpicChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter, Issue issue,
			Map<String, ApplicationUser> assigneeMap) {

		if (filter.hasShowType(HierarchyShowTypeEnum.ISSUES_IN_EPIC)) {
			KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
			List<Issue> epicIssues = this.jiraService
					.getEpicContainedIssuesForNexGenOrClassicProjects(companyId, issue);
			if (epicIssues != null) {
				for (Issue issueEle : epicIssues) {
					ObjectiveHierarchyVo el = this.getJiraIssueNode(companyId, issueEle, filter, assigneeMap);
					el.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
					el.setProgressPercent(issueEle != null && issueEle.getIssueType().isEpic()
							? krService.calculateEpicIssueProgress(companyId, issueEle)
							: krService.calculateIssueProgress(companyId, issueEle));
					ele.addChild(el);
				}
			}
		}
	}

	/**
	 * Adds sub-task nodes when sub-tasks are shown, with each sub-task's due date formatted and
	 * its progress computed as for epic children; null entries are dropped.
	 */
	private void getNonEpicChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter,
			Issue issue, Map<String, ApplicationUser> assigneeMap) {
		if (!filter.hasShowType(HierarchyShowTypeEnum.SUB_TASKS_IN_ISSUES)) {
			return;
		}
		Collection<Issue> subTasks = (Collection) Optional.ofNullable(issue.getSubTaskObjects())
				.map(list -> list).orElse(new ArrayList<Issue>());
		// When sub-task ids are present they are reloaded from Jira and replace the sub-task
		// objects carried on the issue.
		if (CollectionUtils.isNotEmpty(issue.getSubTaskIds())) {
			subTasks = this.jiraService.getIssuesByIds(companyId, issue.getSubTaskIds());
		}
		KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
		for (Issue subTask : subTasks.stream().filter(Objects::nonNull).collect(Collectors.toList())) {
			ObjectiveHierarchyVo el = this.getJiraIssueNode(companyId, subTask, filter, assigneeMap);
			el.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
			el.setDueDate(DateFormatter.formatDate((subTask != null ? subTask.getDueDate() : null), false));
			el.setProgressPercent(subTask != null && subTask.getIssueType().isEpic()
					? krService.calculateEpicIssueProgress(companyId, subTask)
					: krService.calculateIssueProgress(companyId, subTask));
			ele.addChild(el);
		}
	}

	/**
	 * Depth-first fill of owner fields. A cached User wins; otherwise, only for Jira-typed nodes
	 * by key-result, action or link type, the account is looked up in the user table and cached,
	 * falling back to the Jira assignee from assigneeMap. Other nodes with no cached owner keep
	 * their fields.
	 */
	private void setUserDetails(Long companyId, ObjectiveHierarchyVo ele, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {

		User user = userMap.get(ele.getOwnerAccountId());
		if (user == null) {
			if (Integer.valueOf(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue()).equals(ele.getOkrType())
					|| Integer.valueOf(KeyResultActionTypeEnum.JIRA_ISSUES.getType().intValue())
							.equals(ele.getActionType())
					|| Integer.valueOf(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue()).equals(ele.getLinkType())) {

				user = this.userDao.findByAccountId(companyId, ele.getOwnerAccountId(), new UserConverterConfig());
				if (user != null) {
					setUserDetails(ele, user);
					userMap.put(ele.getOwnerAccountId(), user);
				} else if (assigneeMap.containsKey(ele.getOwnerAccountId())) {
					setUserDetails(ele, assigneeMap.get(ele.getOwnerAccountId()));
				}
			}
		} else {
			setUserDetails(ele, user);
		}
		if (CollectionUtils.isNotEmpty(ele.getChildren())) {
			setUserDetails(companyId, ele.getChildren(), userMap, assigneeMap);
		}
	}

	private void setUserDetails(Long companyId, List<ObjectiveHierarchyVo> childrens, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {
		for (ObjectiveHierarchyVo ele : childrens) {
			setUserDetails(companyId, ele, userMap, assigneeMap);
		}
	}

	/**
	 * Copies the local user's account id, also used as owner key, display name, id and status.
	 */
	private void setUserDetails(ObjectiveHierarchyVo element, User user) {
		element.setOwnerKey(user.getAccountId());
		element.setOwnerAccountId(user.getAccountId());
		element.setOwnerName(user.getDisplayName());
		element.setOwnerId(user.getId());
		element.setOwnerStatus(user.getStatus());
	}

	/**
	 * Jira assignee variant; there is no local user id, so ownerId is left as it was.
	 */
	private void setUserDetails(ObjectiveHierarchyVo element, ApplicationUser applicationUser) {
		element.setOwnerKey(applicationUser.getAccountId());
		element.setOwnerAccountId(applicationUser.getAccountId());
		element.setOwnerName(applicationUser.getDisplayName());
		element.setOwnerStatus(applicationUser.getStatus());
	}

	/**
	 * An automatic key result gets one JQL leaf from its progress configuration, whose id is
	 * parsed from progressCalFormula; NumberUtils.toLong gives 0 for a null or non-numeric value.
	 * Metric and to-do key results get a node per child-link key result with weightage set to
	 * null. Other modes add nothing.
	 */
	private void addProgressCalculationNodes(Long companyId, KeyResult kr, Objective objective, Map<String, User> userMap,
			ObjectiveHierarchyVo ele, Map<String, ApplicationUser> assigneeMap, ObjectiveHierarchyFilter filter) {
		if (KrProgCalModeEnum.AUTOMATIC.getType().equals(kr.getProgressCalMode())) {
			KeyResultProgConfig keyResultProgConfig = this.keyResultDao.findKrProgConfigById(companyId, kr.getId(),
					NumberUtils.toLong(kr.getProgressCalFormula()), new KeyResultProgConfigConverterConfig());
			if (keyResultProgConfig != null) {
				ObjectiveHierarchyVo el = this.getProgressConfigJQLNode(keyResultProgConfig);
				ele.addChild(el);
			}
		} else if (KrProgCalModeEnum.METRIC_KRS.getType().equals(kr.getProgressCalMode())
				|| KrProgCalModeEnum.TODO_KRS.getType().equals(kr.getProgressCalMode())) {
			KeyResultConverterConfig krConfig = new KeyResultConverterConfig();
			krConfig.setOwnerConverterConfig(new UserConverterConfig());
			List<KeyResultLink> links = keyResultDao.getChildLinks(companyId, kr.getId(), krConfig);
			for (KeyResultLink link : links) {
				ObjectiveHierarchyVo el = this.addKrNode(companyId, link.getLinkKeyResult(), objective,
						filter, userMap, assigneeMap);
				el.setWeightage(null);
				ele.addChild(el);
			}
		}
	}

    /**
     * Entry point for the hierarchy explorer: builds the filter from the view with the unit and
     * roadmap flags, picks the root in the order team, owner, unit when units are enabled, then
     * objective or organisation, fills children, sorts by dates for roadmap view and sets the
     * root's count. Team and owner roots with children also get an average progress, and row keys
     * are assigned last with 0 as the root's parent id.
     */
    @Override
	@Transactional
	public ObjectiveHierarchyVo getHierarchyView(Long companyId, User loggedInUser,
			ObjectiveViewVo view, boolean isRoadMapView) {
		Objective rootObjective = null;
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		boolean unitsEnabled = settingService
				.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		// The unit flag given to buildHierarchyFilter is the same setting that allows the unit
		// root below.
		ObjectiveHierarchyFilter filter = view.getFilters().buildHierarchyFilter(unitsEnabled, isRoadMapView);
		Map<String, User> userMap = new HashMap<>();
		if (filter.getTeamId() != null && filter.getTeamId() > 0) {
			getRootTeamNode(companyId, filter.getTeamId(), ele);
	    } else if (filter.getOwnerId() != null && filter.getOwnerId() > 0) {
	    	getRootOwnerNode(companyId, filter.getOwnerId(), ele, userMap);
	    } else if (unitsEnabled && filter.getUnitId() != null && filter.getUnitId() > 0) {
			getRootUnitNode(companyId, filter.getUnitId(), ele);
		} else {
			Map<String, Object> result = getRootNode(companyId, filter, loggedInUser, userMap);
			// Values come back from the untyped map built by getRootNode; rootObjective is null
			// for the organisation root.
			ele = (ObjectiveHierarchyVo) result.get("element");
			rootObjective = (Objective) result.get("rootObjective");
		}
		setChildren(companyId, rootObjective, loggedInUser, ele, filter, userMap);
		if (filter.getIsRoadMapView()) {
			sortNodes(ele);
		}
		// The root's count is its number of direct children; setChildren already set the counts of
		// nodes below it.
		ele.setChildCount(CollectionUtils.size(ele.getChildren()));
		if (ele.getChildCount() == 0) {
			ele.setRelationship("110");
		} else if ((filter.getTeamId() != null && filter.getTeamId() > 0)
				|| (filter.getOwnerId() != null && filter.getOwnerId() > 0)) {
			// Average progress is computed only for team and owner roots that have at least one
			// child.
			setAvgProgressPercent(ele, ele.getChildren());
		}
		ele.setRowKey(getExplorerRowKey(ele, 0L));
		setExplorerRowKey(ele);
		return ele;
	}

	/**
	 * Sorts direct children only: a missing start date sorts first, then by start date; equal or
	 * both-missing start dates fall back to end date, again with missing first. Example: starts of
	 * null, later and earlier come out as null, earlier, later.
	 */
	private void sortNodes(ObjectiveHierarchyVo ele) {
		if (CollectionUtils.isNotEmpty(ele.getChildren())) {
			ele.getChildren().sort((e1, e2) -> {
				Date sd1 = e1.getStartDate();
				Date ed1 = e1.getEndDate();
				Date sd2 = e2.getStartDate();
				Date ed2 = e2.getEndDate();
				if(sd1 == null && sd2 != null) {
					return -1;
				} else if(sd2 == null && sd1 != null) {
					return 1;
				} else if((sd1 == null && sd2 == null) || sd1.equals(sd2)){
					if(ed1 == null && ed2 != null) {
						return -1;
					} else if(ed2 == null && ed1 != null) {
						return 1;
					} else if(ed2 == null && ed1 == null) {
						return 0;
					}
					return ed1.compareTo(ed2);
				}
				return sd1.compareTo(sd2);
			});
		}
	}

	/**
	 * Adds key-result and then alignment children to every bulk node, then fills owner details,
	 * counts and row keys across all nodes together, so each counting query covers every tree at
	 * once.
	 */
	private void addBulkObjHierarchyChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap, boolean cascadeInvisibilityEnabled) {
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		addObjKrChildren(companyId, objectives, result, loggedInUser, filter, userMap, assigneeMap);
		addObjLinkChildren(companyId, objectives, result, loggedInUser, filter, userMap, cascadeInvisibilityEnabled);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		setChildrenCounts(companyId, nodes, filter, cascadeInvisibilityEnabled, loggedInUser);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	/**
	 * When key results are shown, runs one permission-filtered key-result search for all
	 * objectives with page size Integer.MAX_VALUE and groups the results by objective id before
	 * adding nodes.
	 */
	private void addObjKrChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {
		KeyResultFilter krFilter = KeyResultFilter.init().objectiveIds(new ArrayList<Long>(objectives.keySet())).build();
		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE);
		Page<KeyResult> krs = filter.hasShowType(HierarchyShowTypeEnum.KEY_RESULTS) ?
				keyResultDao.search(companyId, loggedInUser, krFilter, req, vpf) : null;
		Map<Long, List<KeyResult>> krMap = new HashMap<>();
		if (krs != null && krs.hasContent()) {
			for (KeyResult kr : krs) {
				// putIfAbsent then get builds each objective's list, keeping the order the search
				// returned.
				krMap.putIfAbsent(kr.getObjective().getId(), new ArrayList<>());
				krMap.get(kr.getObjective().getId()).add(kr);
			}
		}
		for (Map.Entry<Long, List<KeyResult>> entry : krMap.entrySet()) {
			// The objective and its node are both looked up by the group key, so each group lands
			// on its own objective's node.
			addKrNodes(companyId, objectives.get(entry.getKey()), entry.getValue(), filter, result.get(entry.getKey()), assigneeMap,
					userMap);
		}
	}

	/**
	 * One bulk alignment query, filtered by cycle and status, covers all objectives; children go
	 * to the node under the same objective id.
	 */
	private void addObjLinkChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap, boolean cascadeInvisibilityEnabled) {
		AlignmentFilter alignmentFilter = AlignmentFilter.init().cycleIds(filter.getCycleIds()).
				statusIds(filter.getStatusIds()).objectiveIds(new ArrayList<Long>(objectives.keySet())).build();
		ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
		objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		Map<Long, List<ObjectiveLink>> linkMap = dao.getBulkChildAlignments(companyId, alignmentFilter, objConverterConfig);
		for (Map.Entry<Long, List<ObjectiveLink>> entry : linkMap.entrySet()) {
			addChildAlignmentNodes(result.get(entry.getKey()), loggedInUser, entry.getValue(), cascadeInvisibilityEnabled, userMap);
		}
	}

	/**
	 * Bulk version of the key-result expansion, keyed by key-result id. With isIssueKr each node
	 * is the key result's Jira issue node and its children are epic issues or sub-tasks; otherwise
	 * nodes are standard key-result nodes with action and progress-calculation children. Ids not
	 * returned by findByIds get no entry.
	 */
	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkKrHierarchy(Long companyId, User loggedInUser, List<Long> krIds, boolean isIssueKr) {
		if (CollectionUtils.isEmpty(krIds)) {
			return Collections.emptyMap();
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		Optional<ObjectiveViewVo> hieararchyView = getHieararchyFilterView(companyId, loggedInUser.getId());
		ObjectiveHierarchyFilter filter = hieararchyView.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		HashSet<Long> keyResultIds = new HashSet<>(krIds);
		List<KeyResult> krList = keyResultDao.findByIds(companyId, keyResultIds, krConverterConfig, false);
		// Collectors.toMap throws IllegalStateException if two loaded key results share an id.
		Map<Long, KeyResult> keyResults = krList.stream().collect(Collectors.toMap(KeyResult::getId, Function.identity()));
		Map<Long, ObjectiveHierarchyVo> result = buildBulkKrJsonMap(companyId, keyResults, userMap, assigneeMap, filter, isIssueKr);
		if (isIssueKr) {
			addBulkIssueHierarchyChildren(companyId, result, filter, userMap, assigneeMap);
		} else {
			addBulkKrHierarchyChildren(companyId, keyResults, result, loggedInUser, filter, userMap);
		}
		return result;
	}

	/**
	 * Expands each issue node, then fills owner details and row keys; child counts are not
	 * recomputed on this path.
	 */
	private void addBulkIssueHierarchyChildren(Long companyId, Map<Long, ObjectiveHierarchyVo> result, ObjectiveHierarchyFilter filter,
												   Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		for (Map.Entry<Long, ObjectiveHierarchyVo> entry : result.entrySet()) {
			addIssueChildren(companyId, entry.getValue(), filter, assigneeMap);
		}
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	/**
	 * Node fields that come from the objective use the objective loaded with each key result
	 * through its objective converter config.
	 */
	private Map<Long, ObjectiveHierarchyVo> buildBulkKrJsonMap(Long companyId, Map<Long, KeyResult> keyResults,
															   Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap,
															   ObjectiveHierarchyFilter filter, boolean isIssueKr) {
		Map<Long, ObjectiveHierarchyVo> result = new HashMap<>();
		for (Map.Entry<Long, KeyResult> entry : keyResults.entrySet()) {
			if (isIssueKr) {
				result.put(entry.getKey(), getIssueKrNode(companyId, entry.getValue(), entry.getValue().getObjective(), filter, userMap, assigneeMap));
			} else {
				result.put(entry.getKey(), getKrNode(entry.getValue(), entry.getValue().getObjective(), userMap));
			}
		}
		return result;
	}

	/**
	 * Uses its own assigneeMap, separate from the one used while building the nodes; child counts
	 * run with cascade invisibility off.
	 */
	private void addBulkKrHierarchyChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap) {
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		addKrActionChildren(companyId, keyResults, result, filter, userMap, assigneeMap);
		addKrProgCalChildren(companyId, keyResults, result, filter, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		setChildrenCounts(companyId, nodes, filter, false, loggedInUser);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	/**
	 * One bulk action query for all key results; only key results present in the action map get
	 * action children.
	 */
	private void addKrActionChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		if (filter.hasShowType(HierarchyShowTypeEnum.KR_ACTIONS)) {
			Map<Long, List<KeyResultAction>> actionMap = keyResultDao.getBulkActions(companyId, keyResults.keySet());
			for (Map.Entry<Long, List<KeyResultAction>> entry : actionMap.entrySet()) {
				// The action map is keyed by the same key-result ids as the input map, so this
				// lookup finds the action's key result.
				KeyResult kr = keyResults.get(entry.getKey());
				addActionNodes(companyId, kr.getObjective(),
						result.get(entry.getKey()), entry.getValue(), filter, userMap, assigneeMap);
			}
		}
	}

	/**
	 * Progress-calculation children are added key result by key result, each with its own DAO
	 * query.
	 */
	private void addKrProgCalChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		if (filter.hasShowType(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS)) {
			for (Map.Entry<Long, KeyResult> entry : keyResults.entrySet()) {
				KeyResult kr = entry.getValue();
				addProgressCalculationNodes(companyId, kr, kr.getObjective(), userMap, result.get(entry.getKey()), assigneeMap, filter);
			}
		}
	}

	/**
	 * Bulk issue expansion keyed by issue id: issues returned by Jira for this user's account
	 * become issue nodes with children, and requested ids Jira did not return get an empty node
	 * carrying only the link type.
	 */
	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkIssueHierarchy(Long companyId, User loggedInUser, List<Long> issueIds) {
		if (CollectionUtils.isEmpty(issueIds)) {
			return Collections.emptyMap();
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		Optional<ObjectiveViewVo> hieararchyView = getHieararchyFilterView(companyId, loggedInUser.getId());
		ObjectiveHierarchyFilter filter = hieararchyView.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());
		List<Issue> issueList = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
		Map<Long, ObjectiveHierarchyVo> result = buildBulkIssueJsonMap(companyId, issueList, assigneeMap, filter, issueIds);
		addBulkIssueHierarchyChildren(companyId, result, filter, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
		return result;
	}

	private Map<Long, ObjectiveHierarchyVo> buildBulkIssueJsonMap(Long companyId, List<Issue> issueList,
																  Map<String, ApplicationUser> assigneeMap, ObjectiveHierarchyFilter filter,
																  List<Long> issueIds) {
		// Collectors.toMap throws IllegalStateException if Jira returns the same issue twice.
		Map<Long, ObjectiveHierarchyVo> result = issueList.stream()
				.map(issue -> getJiraIssueNode(companyId, issue, filter, assigneeMap))
				.collect(Collectors.toMap(ObjectiveHierarchyVo::getIssueId, Function.identity()));
		for (Long id : issueIds) {
			if (result.containsKey(id)) {
				result.get(id).setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
				continue;
			}
			ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
			ele.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
			// Empty node for an id that Jira did not return
			result.put(id, ele);
		}
		return result;
	}

	/**
	 * Groups the DAO's page of history rows into one ObjectiveHistoryVo per revision, in row
	 * order. Each row's JSON value is rewritten for display, with per-call maps caching whether an
	 * objective or issue is visible so repeated references cost one lookup. The returned page's
	 * total is the number of revisions built, not the DAO's total.
	 */
	@Override
	public ServiceResponse<Page<ObjectiveHistoryVo>> getHistory(Long companyId, User loggedInUser, Pageable pageable,
																HistoryFilter filter, ObjectiveHistoryConverterConfig config) {
		ServiceResponse<Page<ObjectiveHistoryVo>> response = ServiceResponse.createInstance();
		List<ObjectiveHistoryVo> historyList = new ArrayList<>();
		Map<Long, Boolean> objectiveLocalCache = new HashMap<>();
		Map<Long, Boolean> issueLocalCache = new HashMap<>();
		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
		Page<ObjectiveHistory> objectiveHistory = dao.getHistory(companyId, pageable, filter, loggedInUser, vpf, config);
		if (objectiveHistory != null && CollectionUtils.isNotEmpty(objectiveHistory.getContent())) {
			List<ObjectiveHistory> objectiveHistoryList = objectiveHistory.getContent();
			List<ObjectiveHistoryItemVo> historyItems = new ArrayList<>();
			boolean isRevisionEnd;
			// Rows of one revision must be consecutive: a group closes when the next row has
			// another revision id or the list ends, e.g. revisions A, A, B, B give two entries of
			// two items each.
			for (int i = 0; i < objectiveHistoryList.size(); i++) {
				ObjectiveHistory item = objectiveHistoryList.get(i);
				ObjectiveHistoryItemVo historyItem = getHistoryItem(companyId, item, loggedInUser, objectiveLocalCache, issueLocalCache);
				addHistoryItem(historyItems, item, historyItem);
				isRevisionEnd = checkIfRevisionChanged(objectiveHistoryList, i, item);
				if (isRevisionEnd && item.getHistoryRevision().getId() != null) {
					ObjectiveHistoryVo historyEntry = new ObjectiveHistoryVo(
							HistoryRevisionVo.populate(item.getHistoryRevision()), historyItems);
					// The responsible user is looked up once per revision; when not found,
					// createdBy stays unset.
					Optional<User> responsible = userService.findById(companyId,
							item.getHistoryRevision().getCreatedBy(), new UserConverterConfig());
					if (responsible.isPresent()) {
						historyEntry.setCreatedBy(UserVo.populate(responsible.get()));
					}
					historyList.add(historyEntry);
					historyItems = new ArrayList<>();
				}
			}
		}
		// Only page number and size are carried over; any sort on the incoming Pageable is not
		// kept.
		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
		response.setInstance(new PageImpl(historyList, pageRequest, historyList.size()));
		return response;
	}

	/**
	 * Objective-creation items go to index 0 of the current revision and all others keep arrival
	 * order, so two creation items in one revision end up in reverse order.
	 */
	private void addHistoryItem(List<ObjectiveHistoryItemVo> historyItems,
			ObjectiveHistory item, ObjectiveHistoryItemVo historyItem) {
		if (HistoryAction.INSERTED.value().equals(item.getAction())
				&& HistoryTypeEnum.OBJECTIVE.getType().equals(item.getType())) {
			// Objective inserted activity should always appear at top
			historyItems.add(0, historyItem);
		} else {
			historyItems.add(historyItem);
		}
	}


	/**
	 * True when row i is the last row or the next row belongs to a different revision.
	 */
	private boolean checkIfRevisionChanged(List<ObjectiveHistory> objectiveHistoryList, int i, ObjectiveHistory item) {
		boolean isRevisionEnd = false;
		if (i + 1 < objectiveHistoryList.size()) {
			ObjectiveHistory nextHistory = objectiveHistoryList.get(i + 1);
			if (!item.getHistoryRevision().getId().equals(nextHistory.getHistoryRevision().getId())) {
				isRevisionEnd = true;
			}
		} else
			isRevisionEnd = true;
		return isRevisionEnd;
	}

	/**
	 * Copies action, value and type, adding the field definition for custom-field rows. The value
	 * member of the stored JSON is rewritten by updateJson and wrapped again as an object with a
	 * value member; a null stored value becomes an object whose value is an empty array.
	 */
	private ObjectiveHistoryItemVo getHistoryItem(Long companyId, ObjectiveHistory item, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		ObjectiveHistoryItemVo historyItem = new ObjectiveHistoryItemVo(item.getAction(), item.getValue(),
				item.getType());
		if (HistoryTypeEnum.CUSTOM_FIELD.getType().equals(item.getType()))
			historyItem.setCustomField(CustomFieldVo.populate(item.getCustomField()));
		if (historyItem.getValue() != null) {
			// The stored text must parse to a JSON object, otherwise the cast fails.
			JsonObject json = (JsonObject) JsonParser.parseString(historyItem.getValue());
			JsonElement valueElement = json.get("value");
			JsonElement updatedJson = updateJson(companyId, valueElement, item, loggedInUser, objectiveLocalCache,
					issueLocalCache);
			historyItem.setValue(updatedJson.toString());
		} else {
			JsonObject mainObj = new JsonObject();
			mainObj.add("value", new JsonArray());
			historyItem.setValue(mainObj.toString());
		}
		return historyItem;
	}

	/**
	 * Only array values are processed, each object element being rewritten in place by
	 * updateHistoryField; other values are wrapped unchanged.
	 */
	private JsonElement updateJson(Long companyId, JsonElement valueElement, ObjectiveHistory objHistory,
			User loggedInUser, Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		if (valueElement.isJsonArray()) {
			for (JsonElement ele : (JsonArray) valueElement) {
				if (ele.isJsonObject()) {
					JsonObject obj = (JsonObject) ele;
					updateHistoryField(companyId, objHistory, obj, loggedInUser, objectiveLocalCache, issueLocalCache);
				}
			}
		}

		JsonObject mainObj = new JsonObject();
		mainObj.add("value", valueElement);
		return mainObj;
	}

	/**
	 * Dispatches on each change's field name to a formatter that turns stored ids and codes into
	 * display text; branches are tried in order, so a common field never reaches the later ones.
	 */
	private void updateHistoryField(Long companyId, ObjectiveHistory objHistory, JsonObject obj, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		if (isCommonField(obj)) {
			updateCommonFields(obj);
		} else if (obj.get("field").getAsString().equals("visibility")) {
			updateVisibilityField(obj);
		} else if (obj.get("field").getAsString().equals("type")
				&& HistoryTypeEnum.OBJECTIVE.getType().equals(objHistory.getType())) {
			updateTypeField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("dueDate") || obj.get("field").getAsString().equals("startDate")
				|| obj.get("field").getAsString().equals("datePicker")) {
			updateDateField(obj);
		} else if (obj.get("field").getAsString().equals("sourceObjective")
				|| obj.get("field").getAsString().equals("linkObjective")
				|| obj.get("field").getAsString().equals("objective")) {
			// Both sides of an objective link change are rewritten, sharing one visibility cache.
			updateSourceLinkObjective(companyId, obj, "new", loggedInUser, objectiveLocalCache);
			updateSourceLinkObjective(companyId, obj, "old", loggedInUser, objectiveLocalCache);
		} else if (obj.get("field").getAsString().equals("issueDetails")) {
			updateIssueDetails(companyId, obj, loggedInUser, issueLocalCache);
		} else if (obj.get("field").getAsString().equals("sourceId")) {
			updateSourceIdField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("field")) {
			updateKRProgressCalcField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("number")
				&& HistoryTypeEnum.CUSTOM_FIELD.getType().equals(objHistory.getType())) {
			updateCustomNumberField(obj);
		}

		// Runs after formatting, so a custom-field change is formatted under its stored field name
		// before that name is replaced with the custom field's name.
		setCustomFieldName(objHistory, obj);
	}

	// Set custom field name from history
	public void setCustomFieldName(ObjectiveHistory objHistory, JsonObject obj) {
		// Only custom-field rows with a loaded definition are renamed; remove then add places the
		// field key last in the object.
		if (HistoryTypeEnum.CUSTOM_FIELD.getType().equals(objHistory.getType())) {
			if (objHistory.getCustomField() != null) {
				obj.remove("field");
				obj.addProperty("field", objHistory.getCustomField().getName());
			}
		}
	}

	/**
	 * Replaces old and new with display strings from getHistoryValueByFieldName, writing empty
	 * strings for an absent side, so both keys exist afterwards.
	 */
	private void updateCommonFields(JsonObject obj) {
		String oldValue = (obj.get("old") != null)
				? getHistoryValueByFieldName(obj.get("old"), obj.get("field").getAsString())
				: "";
		obj.remove("old");
		obj.addProperty("old", oldValue);
		String newValue = (obj.get("new") != null)
				? getHistoryValueByFieldName(obj.get("new"), obj.get("field").getAsString())
				: "";
		obj.remove("new");
		obj.addProperty("new", newValue);
	}

	/**
	 * Matching on the field name is exact and case-sensitive.
	 */
	private boolean isCommonField(JsonObject obj) {
		return obj.get("field").getAsString().equals("labels") || obj.get("field").getAsString().equals("owner")
				|| obj.get("field").getAsString().equals("sharedUsers")
				|| obj.get("field").getAsString().equals("sharedTeams")
				|| obj.get("field").getAsString().equals("objectiveCycle")
				|| obj.get("field").getAsString().equals("team")
				|| obj.get("field").getAsString().equals("singleSelectList")
				|| obj.get("field").getAsString().equals("multiSelectList")
				|| obj.get("field").getAsString().equals("singleUserPicker")
				|| obj.get("field").getAsString().equals("multiUserPicker");
	}

	// Update custom number field value in History
	private void updateCustomNumberField(JsonObject obj) {
		// Rounds to a whole number with %.0f, which rounds half up, e.g. 12.5 gives 13 and 7.0
		// gives 7; a non-numeric value makes Double.valueOf throw NumberFormatException.
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Double dbl = Double.valueOf(obj.get("old").getAsString());
				String rounded = String.format("%.0f", dbl);
				obj.remove("old");
				obj.addProperty("old", rounded);
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Double dbl = Double.valueOf(obj.get("new").getAsString());
				String rounded = String.format("%.0f", dbl);
				obj.remove("new");
				obj.addProperty("new", rounded);
			}
		}
	}

	/**
	 * For progress-calculation field changes, swaps each stored Jira field id for the label entry
	 * from jiraService.getIssueField; an empty result leaves the id, and a non-empty result is
	 * read for its label without a null check.
	 */
	private void updateKRProgressCalcField(Long companyId, JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Map<String, Object> field = jiraService.getIssueField(companyId, obj.get("old").getAsString());
				if (field.size() > 0) {
					obj.remove("old");
					obj.addProperty("old", field.get("label").toString());
				}
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Map<String, Object> field = jiraService.getIssueField(companyId, obj.get("new").getAsString());
				if (field.size() > 0) {
					obj.remove("new");
					obj.addProperty("new", field.get("label").toString());
				}
			}
		}
	}

	/**
	 * The new side holds JSON text with an issue id and key. If the issue is not returned for this
	 * user, new is replaced by an object with only id and key, dropping the other issue details.
	 * Any failure, such as an absent new value or text that is not JSON, is logged at info and the
	 * change stays as stored.
	 */
	private void updateIssueDetails(Long companyId, JsonObject obj, User loggedInUser,
			Map<Long, Boolean> issueLocalCache) {
		try {
			JsonElement jsE = obj.get("new");
			JsonParser jsonParser = new JsonParser();
			JsonObject objlink = (JsonObject) jsonParser.parse(jsE.getAsString());
			String id = objlink.get("id").toString();

			long issueId = Long.parseLong(id);

			if (!issueLocalCache.containsKey(issueId)) {
				List<Long> issueIds = new ArrayList<>();
				issueIds.add(issueId);
				List<Issue> issues = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
				// Jira is asked once per distinct issue id per history call, and whether any issue
				// came back is cached.
				issueLocalCache.put(issueId, !issues.isEmpty());
			}

			if (!issueLocalCache.get(issueId)) {
				String issueKey = objlink.get("key").toString();
				objlink = new JsonObject();
				objlink.addProperty("id", issueId);
				objlink.addProperty("key", issueKey);
				obj.add("new", objlink);
			}
		} catch (Exception e) {
			logger.info("Ignore updateIssueDetails exception {}", e.getMessage());
		}
	}

	/**
	 * For objective link changes, the named side, old or new, is an object with an id. If the user
	 * cannot view that objective, checked once per id, the side is cut down to just its id; in
	 * either case the current srNo is added. An absent side is skipped and any error is logged at
	 * info and ignored.
	 */
	private void updateSourceLinkObjective(Long companyId, JsonObject obj, String propertyName, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache) {
		try {

			if (!obj.has(propertyName)) {
				return;
			}
			JsonElement jsE = obj.get(propertyName);

			JsonObject objlink = (JsonObject) jsE;

			String id = objlink.get("id").toString();

			// The id comes from JsonElement.toString, so it must be stored as a bare JSON number;
			// a quoted id fails Long.parseLong and lands in the catch.
			long objectiveId = Long.parseLong(id);

			if (!objectiveLocalCache.containsKey(objectiveId)) {
				ServiceResponse<Objective> objectiveResponse = findByObjectiveId(companyId, loggedInUser, objectiveId,
						new ObjectiveConverterConfig());
				objectiveLocalCache.put(objectiveId, !objectiveResponse.hasAnyErrors());
			}

			if (!objectiveLocalCache.get(objectiveId)) {
				objlink = new JsonObject();
				objlink.addProperty("id", objectiveId);
			}

			// The srNo lookup runs for visible and hidden objectives alike, once per side.
			Long srNo = dao.findSrNoById(companyId, Long.valueOf(id));
			objlink.addProperty("srNo", srNo);
			obj.add(propertyName, objlink);
		} catch (Exception e) {
			logger.info("Ignore this exception {}", e.getMessage());
		}
	}

	/**
	 * Wraps the lookup in a ServiceResponse: an error message when the objective does not exist or
	 * the user lacks view access, otherwise the objective. The history code only checks
	 * hasAnyErrors, so both errors count as not visible.
	 */
	private ServiceResponse<Objective> findByObjectiveId(Long companyId, User loggedInUser, Long objectiveId,
			ObjectiveConverterConfig objectiveConverterConfig) {
		ServiceResponse<Objective> response = ServiceResponse.createInstance();
		Optional<Objective> objectiveOpt = findByObjectiveId(companyId, objectiveId, objectiveConverterConfig);
		if (!objectiveOpt.isPresent()) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.objective.invalid"));
		}

		Objective objective = objectiveOpt.get();

		if (!OkrPermission.hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {

			return response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.view.obj.permission.error"));
		}

		return response.setInstance(objective);
	}

	private Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId,
			ObjectiveConverterConfig objectiveConverterConfig) {
		return dao.findByObjectiveId(companyId, objectiveId, objectiveConverterConfig);
	}

	/**
	 * Adds the srNo of the objective id held in new; old is left as stored, and an absent or null
	 * new adds nothing. getAsLong needs a numeric value.
	 */
	private void updateSourceIdField(Long companyId, JsonObject obj) {
		Long id = obj.has("new") && !obj.get("new").isJsonNull() ? obj.get("new").getAsLong() : null;
		if (id != null) {
			Long srNo = dao.findSrNoById(companyId, id);
			obj.addProperty("srNo", srNo);
		}
	}

	/**
	 * Replaces stored visibility codes on both sides with labels from
	 * SharedWithOptsEnum.getStatusLabel; absent or null sides stay, and a non-numeric code makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private void updateVisibilityField(JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Long oldVisibility = Long.valueOf(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", SharedWithOptsEnum.getStatusLabel(oldVisibility));
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Long newVisibility = Long.valueOf(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", SharedWithOptsEnum.getStatusLabel(newVisibility));
			}
		}
	}

	/**
	 * Replaces stored objective type codes with the company's level display names from
	 * Common.getObjLevelDisplayName; only reached for objective rows.
	 */
	private void updateTypeField(Long companyId, JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Long oldType = Long.valueOf(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", Common.getObjLevelDisplayName(companyId, oldType, null));
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Long newType = Long.valueOf(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", Common.getObjLevelDisplayName(companyId, newType, null));
			}
		}
	}

	/**
	 * Reformats both sides through getFormatedDate; a date that cannot be parsed becomes an empty
	 * string instead of keeping the stored text.
	 */
	private void updateDateField(JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				String formattedDate = getFormatedDate(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", formattedDate);
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				String formattedDate = getFormatedDate(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", formattedDate);
			}
		}
	}

	/**
	 * Parses the stored dd-MM-yyyy text and formats it with DateFormatter; on a parse error it
	 * logs at error level and returns an empty string. SimpleDateFormat is lenient by default, so
	 * out-of-range parts roll over instead of failing.
	 */
	private String getFormatedDate(String oldDate) {
		String formattedDate = "";
		try {
			Date d = new SimpleDateFormat("dd-MM-yyyy").parse(oldDate);
			formattedDate = DateFormatter.formatDate(d, false);
		} catch (ParseException e) {
			logger.error("Exception parsing date value in history", e);
		}
		return formattedDate;
	}

	/**
	 * Builds per-level compliance statistics for objectives matching the request filters; users
	 * without report page access get an empty list. Page 0 gives company, team and individual
	 * reports for enabled levels, and when team types as levels is on every page adds one team
	 * report per label in a page of five labels. All matching objectives, key results and
	 * alignments are loaded first and each report filters them in memory; the request's filters
	 * object is changed along the way.
	 */
	@Override
	public CycleStatusComplianceRptResponseVo getCycleStatusComplianceReport(Long companyId, User loggedInUser,
			SearchRequestVo reqParams) {
		CycleStatusComplianceRptResponseVo rpt = new CycleStatusComplianceRptResponseVo();

		ObjectiveFilterVo filters = reqParams.getFilters();
		if (!DirectoryPermission.hasShowReportPage(loggedInUser)) {
			rpt.setReports(Collections.emptyList());
			return rpt;
		}

		// Page index defaults to 0; it pages the team-type labels, not the objectives.
		int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);

		List<Integer> levels = new ArrayList<>();
		Long totalTeams = 0L;
		Long totalUsers = 0L;
		boolean companyObjEnabled = false;
		boolean teamObjEnabled = false;
		boolean indObjEnabled = false;
		ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
		Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.TRUE.equals(Boolean.valueOf(setting.get().getValue()));
		// Totals and the three standard level reports are produced on page 0 only; later pages
		// leave the flags false so only label reports are built.
		if (pageI == 0) {
			companyObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			if (companyObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
			}
			teamObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			if (teamObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
				if (teamTypeAsLevelEnabled) {
					// With team types as levels, the plain team report counts only teams without a
					// label; each label report counts its own teams later.
					totalTeams = teamService.findLabelNotAssoTeamCount(companyId);
				} else {
					totalTeams = teamService.findCount(companyId);
				}
				TeamConverterConfig teamConfig = new TeamConverterConfig();
				teamConfig.setLabelConverterConfig(new LabelConverterConfig());
				objConfig.setTeamConverterConfig(teamConfig);
			}
			indObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			if (indObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
				// The individual level counts only users with ACTIVE status.
				totalUsers = userService.findCountByStatus(companyId, new HashSet<>(Arrays.asList(User.ACTIVE)));
				objConfig.setOwnerConverterConfig(new UserConverterConfig());
			}
		}

		// Runs before the objective fetch because it may write this page's label ids into the
		// filters as team-type levels.
		Page<Label> labels = complianceRptFetchTeamTypeAndBuildFltr(companyId, rpt, filters, pageI,
				teamTypeAsLevelEnabled);

		// Overwrites any levels in the request filters; on later pages this is an empty list.
		filters.setLevels(levels);

		// fetch the filtered objectives and their key results and links
		List<Objective> objectives = complianceRptFetchObjectives(companyId, loggedInUser, filters, objConfig);
		List<Long> objectiveIds = objectives.stream().map(Objective::getId).collect(Collectors.toList());
		Map<Long, List<KeyResult>> keyResults = new HashMap<>();
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		List<ObjectiveLink> childLinks = new ArrayList<>();
		complianceRptFetchObjRelatedData(companyId, objectiveIds, keyResults, parentLinks, childLinks);

		// Untyped bag of report inputs; the level and totalTeams entries are overwritten before
		// each report, so each builder reads the values current at its call.
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("totalTeams", totalTeams);
		dataMap.put("totalUsers", totalUsers);
		dataMap.put("companyObjEnabled", companyObjEnabled);
		dataMap.put("teamObjEnabled", teamObjEnabled);
		dataMap.put("indObjEnabled", indObjEnabled);
		dataMap.put("teamTypeAsLevelEnabled", teamTypeAsLevelEnabled);

		List<CycleStatusComplianceReportVo> reports = getComplianceReports(companyId, dataMap, labels, objectives,
				keyResults, parentLinks, childLinks);
		rpt.setReports(reports);
		return rpt;
	}

	/**
	 * Report order is company, team, individual, then one per label in label order; every report
	 * reads the same objective, key-result and link data.
	 */
	private List<CycleStatusComplianceReportVo> getComplianceReports(Long companyId, Map<String, Object> dataMap,
			Page<Label> labels, List<Objective> objectives, Map<Long, List<KeyResult>> keyResults,
			List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks) {
		List<CycleStatusComplianceReportVo> reports = new ArrayList<>();
		// These casts depend on getCycleStatusComplianceReport having stored Boolean values under
		// these keys.
		boolean companyObjEnabled = (Boolean) dataMap.get("companyObjEnabled");
		boolean teamObjEnabled = (Boolean) dataMap.get("teamObjEnabled");
		boolean indObjEnabled = (Boolean) dataMap.get("indObjEnabled");
		boolean teamTypeAsLevelEnabled = (Boolean) dataMap.get("teamTypeAsLevelEnabled");

		if (companyObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			CycleStatusComplianceReportVo companyReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(companyReport);
		}

		if (teamObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			CycleStatusComplianceReportVo teamReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(teamReport);
		}

		if (indObjEnabled) {
			dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			CycleStatusComplianceReportVo userReport = getCycleStatusComplianceLevelReport(companyId, objectives,
					keyResults, parentLinks, childLinks, dataMap, null);
			reports.add(userReport);
		}

		if (teamTypeAsLevelEnabled && labels != null && CollectionUtils.isNotEmpty(labels.getContent())) {
			for (Label lbl : labels.getContent()) {
				// Each label's team total comes from its own count query and replaces the shared
				// totalTeams for that report.
				Long totalTeams = teamService.findLabelAssoTeamCount(companyId, lbl.getId());
				dataMap.put("level", ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
				dataMap.put("totalTeams", totalTeams);
				CycleStatusComplianceReportVo teamTypeReport = getCycleStatusComplianceLevelReport(companyId, objectives,
						keyResults, parentLinks, childLinks, dataMap, lbl);
				reports.add(teamTypeReport);
			}
		}

		return reports;
	}

	/**
	 * Filters the objectives for one level, and label when given, then fills counts by status,
	 * key-result count and counts by type, the share of objectives that contribute to or receive
	 * alignments, teams or users covered and the title.
	 */
	private CycleStatusComplianceReportVo getCycleStatusComplianceLevelReport(Long companyId, List<Objective> objList,
			Map<Long, List<KeyResult>> keyResults, List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks,
			Map<String, Object> dataMap, Label lbl) {
		Long totalTeams = (Long) dataMap.get("totalTeams");
		Long totalUsers = (Long) dataMap.get("totalUsers");
		Long level = (Long) dataMap.get("level");
		boolean teamTypeAsLevelEnabled = (Boolean) dataMap.get("teamTypeAsLevelEnabled");
		Set<Long> teamsHavingObj = new HashSet<>();
		Set<Long> usersHavingObj = new HashSet<>();
		CycleStatusComplianceReportVo reportVo = new CycleStatusComplianceReportVo();
		List<Objective> objectives = null;

		// With team types as levels, team objectives are split by the team's label
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level) && teamTypeAsLevelEnabled) {
			// A label report keeps team objectives whose team has that label; the report without a
			// label keeps team objectives whose team has none. Team objectives are read without a
			// null check on the team.
			if (lbl != null) {
				objectives = objList.stream()
						.filter(obj -> obj.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())
								&& obj.getTeam().getLabel() != null
								&& obj.getTeam().getLabel().getId().equals(lbl.getId()))
						.collect(Collectors.toList());
				reportVo.setLabelTitle(lbl.getName());
			} else {
				objectives = objList.stream()
						.filter(obj -> obj.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())
								&& obj.getTeam().getLabel() == null)
						.collect(Collectors.toList());
			}
		} else {
			// Other levels keep objectives whose type equals the level, e.g. the individual level
			// keeps only individual objectives.
			objectives = objList.stream().filter(obj -> obj.getType().equals(level)).collect(Collectors.toList());
		}

		reportVo.setLevel(level);
		reportVo.setObjectiveCount(objectives.size());
		complianceRptSetObjectiveCountByStatus(reportVo, objectives);

		Map<String, Object> resultDataMap = complianceRptSetKrAndAlignmentData(keyResults, parentLinks, childLinks,
				level, teamsHavingObj, usersHavingObj, objectives);
		Integer receiveCount = (Integer) resultDataMap.get("receiveCount");
		Integer contributeCount = (Integer) resultDataMap.get("contributeCount");
		List<KeyResult> krList = (List<KeyResult>) resultDataMap.get("objKrList");

		reportVo.setKeyResultCount(krList.size());
		complianceRptSetKrByTypeCount(reportVo, krList);
		complianceRptSetObjReceivePercent(receiveCount, reportVo, objectives);
		complianceRptSetObjContributePercent(contributeCount, reportVo, objectives);
		reportVo.setTeamHavingObjCount(teamsHavingObj.size());
		reportVo.setUserHavingObjCount(usersHavingObj.size());
		reportVo.setContributeCount(contributeCount);
		reportVo.setReceiveCount(receiveCount);
		complianceRptSetTeamAndUserLevelData(totalTeams, totalUsers, level, teamsHavingObj, usersHavingObj, reportVo,
				objectives);
		complianceRptSetTitle(companyId, lbl, level, reportVo);
		return reportVo;
	}

	/**
	 * For the team and individual levels, sets how many teams or users have no objectives and the
	 * average objectives per team or user, rounded to two places half up. Example: 7 objectives
	 * over 3 teams gives 2.33, and with 2 of the 3 teams covered, 1 team has none. Averages stay
	 * unset when there are no objectives or the total is 0, so no division by zero occurs.
	 */
	private void complianceRptSetTeamAndUserLevelData(Long totalTeams, Long totalUsers, Long level,
			Set<Long> teamsHavingObj, Set<Long> usersHavingObj, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level)) {
			reportVo.setTeamNotHavingObjCount(totalTeams.intValue() - teamsHavingObj.size());
			reportVo.setTotalTeams(totalTeams.intValue());
			if (!objectives.isEmpty() && totalTeams.intValue() > 0) {
				Double averagePerTeam = Double.valueOf(objectives.size()) / Double.valueOf(totalTeams.intValue());
				if (averagePerTeam > 0) {
					averagePerTeam = BigDecimal.valueOf(averagePerTeam).setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
				}
				reportVo.setAveragePerTeam(averagePerTeam);
			}
		} else if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(level)) {
			reportVo.setUserNotHavingObjCount(totalUsers.intValue() - usersHavingObj.size());
			reportVo.setTotalUsers(totalUsers.intValue());
			if (!objectives.isEmpty() && totalUsers.intValue() > 0) {
				Double averagePerUser = Double.valueOf(objectives.size()) / Double.valueOf(totalUsers.intValue());
				if (averagePerUser > 0) {
					averagePerUser = BigDecimal.valueOf(averagePerUser).setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
				}
				reportVo.setAveragePerUser(averagePerUser);
			}
		}
	}

	/**
	 * The title is the level display name, or the label name, followed by the localized level text
	 * and upper-cased, e.g. a label named Sales gives SALES followed by that text.
	 */
	private void complianceRptSetTitle(Long companyId, Label lbl, Long level, CycleStatusComplianceReportVo reportVo) {
		String i18nLevelKey = "com.lantetia.apps.okr.level";
		String title = "";
		if (lbl == null) {
			title = Common.getObjLevelDisplayName(companyId, level, null) + " " + i18n.getText(i18nLevelKey);
		} else {
			title = lbl.getName() + " " + i18n.getText(i18nLevelKey);
		}
		reportVo.setTitle(title.toUpperCase());
	}

	/**
	 * Build key result and alignment related data for the cycle status compliance
	 * report
	 */
	private Map<String, Object> complianceRptSetKrAndAlignmentData(Map<Long, List<KeyResult>> keyResults,
			List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks, Long level, Set<Long> teamsHavingObj,
			Set<Long> usersHavingObj, List<Objective> objectives) {
		// Returns receiveCount, contributeCount and objKrList in a map. An objective adds one to
		// contributeCount when it is the link objective of any parent link and one to receiveCount
		// when it is the source of any child link, however many links match. The link lists are
		// scanned once per objective, so work grows with objectives times links.
		Integer receiveCount = 0;
		Integer contributeCount = 0;
		List<KeyResult> objKrList = new ArrayList<>();
		Map<String, Object> resultDataMap = new HashMap<>();

		for (Objective obj : objectives) {

			// Objectives with no loaded key results add nothing to the list.
			objKrList.addAll(keyResults.getOrDefault(obj.getId(), Collections.<KeyResult>emptyList()));

			if (CollectionUtils.isNotEmpty(parentLinks)) {
				List<ObjectiveLink> links = parentLinks.stream()
						.filter(link -> link.getLinkObjective().getId().equals(obj.getId()))
						.collect(Collectors.toList());
				if (!links.isEmpty()) {
					contributeCount++;
				}
			}
			if (CollectionUtils.isNotEmpty(childLinks)) {
				List<ObjectiveLink> links = childLinks.stream()
						.filter(link -> link.getSourceObjective().getId().equals(obj.getId()))
						.collect(Collectors.toList());
				if (!links.isEmpty()) {
					receiveCount++;
				}
			}

			complianceRptSetTeamAndUserHavingObj(level, teamsHavingObj, usersHavingObj, obj);
		}

		resultDataMap.put("receiveCount", receiveCount);
		resultDataMap.put("contributeCount", contributeCount);
		resultDataMap.put("objKrList", objKrList);
		return resultDataMap;
	}

	/**
	 * Records the team for the team level or the owner for the individual level; the company level
	 * records nothing.
	 */
	private void complianceRptSetTeamAndUserHavingObj(Long level, Set<Long> teamsHavingObj, Set<Long> usersHavingObj,
			Objective obj) {
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(level)) {
			teamsHavingObj.add(obj.getTeam().getId());
		} else if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(level)) {
			usersHavingObj.add(obj.getOwner().getId());
		}
	}

	/**
	 * Share of the level's objectives that contribute, as a percentage rounded to two places half
	 * up, e.g. 1 of 3 gives 33.33. Left unset when the count is 0, so the divisor is never an
	 * empty list.
	 */
	private void complianceRptSetObjContributePercent(Integer contributeCount, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		if (contributeCount > 0) {
			Double contributePercent = Double.valueOf(contributeCount) / Double.valueOf(objectives.size()) * 100;
			if (contributePercent > 0) {
				contributePercent = BigDecimal.valueOf(contributePercent).setScale(2, RoundingMode.HALF_UP)
						.doubleValue();
			}
			reportVo.setContributePercent(contributePercent);
		}
	}

	/**
	 * Same calculation for objectives that receive alignments, e.g. 2 of 3 gives 66.67.
	 */
	private void complianceRptSetObjReceivePercent(Integer receiveCount, CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		if (receiveCount > 0) {
			Double receivePercent = Double.valueOf(receiveCount) / Double.valueOf(objectives.size()) * 100;
			if (receivePercent > 0) {
				receivePercent = BigDecimal.valueOf(receivePercent).setScale(2, RoundingMode.HALF_UP).doubleValue();
			}
			reportVo.setReceivePercent(receivePercent);
		}
	}

	/**
	 * Writes a count for every key-result type, zero included, into the map returned by
	 * getKrByTypeCounts, which is read without a null check.
	 */
	private void complianceRptSetKrByTypeCount(CycleStatusComplianceReportVo reportVo, List<KeyResult> krList) {
		for (KeyResultsEnum krEnum : KeyResultsEnum.values()) {
			List<KeyResult> krs = krList.stream().filter(kr -> kr.getType().equals(krEnum.getSelection()))
					.collect(Collectors.toList());
			Map<Long, Integer> typeCountMap = reportVo.getKrByTypeCounts();
			typeCountMap.put(krEnum.getSelection(), krs.size());
			reportVo.setKrByTypeCounts(typeCountMap);
		}
	}

	/**
	 * Writes a count for every objective status, zero included, into the map from
	 * getObjByStatusCounts.
	 */
	private void complianceRptSetObjectiveCountByStatus(CycleStatusComplianceReportVo reportVo,
			List<Objective> objectives) {
		for (ObjectiveStatusEnum statusEnum : ObjectiveStatusEnum.values()) {
			List<Objective> objs = objectives.stream().filter(obj -> obj.getStatus().equals(statusEnum.getStatus()))
					.collect(Collectors.toList());
			Map<Long, Integer> typeCountMap = reportVo.getObjByStatusCounts();
			typeCountMap.put(statusEnum.getStatus(), objs.size());
			reportVo.setObjByStatusCounts(typeCountMap);
		}
	}

	/**
	 * Loads key results, parent alignments and child alignments for chunks of up to 500 objective
	 * ids from CommonUtils.getTypeChunkList, merging each chunk's results into the caller's
	 * collections; an empty id list loads nothing.
	 */
	private void complianceRptFetchObjRelatedData(Long companyId, List<Long> objectiveIds,
			Map<Long, List<KeyResult>> keyResults, List<ObjectiveLink> parentLinks, List<ObjectiveLink> childLinks) {
		if (CollectionUtils.isNotEmpty(objectiveIds)) {
			List<List<Long>> objIdsChunks = CommonUtils.getTypeChunkList(objectiveIds, 500);

			for (List<Long> objIds : objIdsChunks) {
				Map<Long, List<KeyResult>> krs = keyResultDao.findByObjectiveIds(companyId, objIds,
						new KeyResultConverterConfig());
				if (krs != null && krs.size() > 0) {
					keyResults.putAll(krs);
				}

				List<ObjectiveLink> plinks = dao.findParentAlignmentsByIds(companyId, objIds);
				if (!CollectionUtils.isEmpty(plinks)) {
					parentLinks.addAll(plinks);
				}
				List<ObjectiveLink> cLinks = dao.findChildAlignmentsByIds(companyId, objIds);
				if (!CollectionUtils.isEmpty(cLinks)) {
					childLinks.addAll(cLinks);
				}
			}
		}
	}

	/**
	 * Maps company, team and individual types to their enable settings; any other type, a missing
	 * setting or a value other than true in any case means disabled.
	 */
	private boolean isObjTypeEnabled(Long companyId, Long type) {
		Optional<Setting> setting = Optional.empty();
		if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting());
		} else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting());
		} else if (ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(type)) {
			setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting());
		}

		return setting.isPresent() && Boolean.valueOf(setting.get().getValue());
	}

	/**
	 * Pages through the permission-filtered search 500 at a time, following nextPageable while
	 * another page exists, so every matching objective is held in memory before the reports are
	 * built.
	 */
	private List<Objective> complianceRptFetchObjectives(Long companyId, User loggedInUser, ObjectiveFilterVo filters,
			ObjectiveConverterConfig objConfig) {
		List<Objective> objectives = new ArrayList<>();
		ObjectiveViewVo view = new ObjectiveViewVo();
		view.setFilters(filters);

		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);

		PageRequest req = PageRequest.of(0, 500);
		SearchResponseVo result = dao.search(companyId, loggedInUser, req, view, vpf, objConfig);
		objectives.addAll(result.getPage().getContent());

		while (result.getPage().hasNext()) {
			req = (PageRequest) result.getPage().nextPageable();

			result = dao.search(companyId, loggedInUser, req, view, vpf, objConfig);
			objectives.addAll(result.getPage().getContent());
		}

		return objectives;
	}

	/**
	 * When team types as levels is on, loads one page of five team labels sorted by name using the
	 * report page index, sets showMore when another label page exists and puts this page's label
	 * ids into the filters as team-type levels. Returns null when the option is off and leaves the
	 * filters untouched when the page is empty.
	 */
	private Page<Label> complianceRptFetchTeamTypeAndBuildFltr(Long companyId, CycleStatusComplianceRptResponseVo rpt,
			ObjectiveFilterVo filters, int pageI, boolean teamTypeAsLevelEnabled) {
		Page<Label> labels = null;
		if (teamTypeAsLevelEnabled) {
			Sort labelSort = Sort.by(Sort.Direction.ASC, "name");
			PageRequest labelPageReq = PageRequest.of(pageI, 5, labelSort);
			labels = labelService.findAllByType(companyId, Label.TEAM_LABEL, labelPageReq, false);

			List<Long> labelIds = labels.getContent().stream().map(Label::getId).collect(Collectors.toList());
			rpt.setShowMore(labels.hasNext());

			if (CollectionUtils.isNotEmpty(labelIds)) {
				filters.setTeamTypeObjLevels(labelIds);
			}
		}
		return labels;
	}

}
