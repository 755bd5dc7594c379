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

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {

    private static Logger logger = LoggerFactory.getLogger(ObjectiveSearchServiceImpl.class);

    private static final String COMMENT_ID = "commentId";

    private final ObjectiveDao<Objective> dao;

    private final KeyResultDao<KeyResult> keyResultDao;

    private final I18n i18n;

    private final UserService userService;

    private final TeamService teamService;

    private final SettingService settingService;

    private final JiraService jiraService;

    private final ViewDao<View> viewDao;

    private final UserDao<User> userDao;

    private final UnitService unitService;

    private final CustomFieldService<CustomField> customFieldService;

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

    private final ObjectiveCycleService objCycleService;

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

    @Override
    public List<Objective> searchObjectivesPicker(Long companyId, User loggedInUser, ObjectiveViewVo selectedView) {
        Sort sort = Sort.by(Sort.Direction.ASC, "status");
        PageRequest req = PageRequest.of(0, 10, sort);

        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConverterConfig.setTeamConverterConfig(teamConfig);
        selectedView.setExcludeArchived(Boolean.TRUE);
        SearchResponseVo response = dao.search(companyId, loggedInUser, req, selectedView, vpf, objConverterConfig);
        return response.getPage().getContent();
    }

    @Override
    public SearchResponseVo search(Long companyId, Long loggedInUserId, SearchRequestVo reqParams) {
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView");
        ObjectiveViewVo view = getSelectedView(companyId, loggedInUserId, reqParams);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView");
        // No selected view yields an empty first page of size 10 rather than an error, so callers
        // always get a page object back.
        if (view == null) {
            List<Objective> results = new ArrayList<>();
            PageRequest pageRequest = PageRequest.of(0, 10);
            Page<Objective> page = new PageImpl<Objective>(results, pageRequest, 0);
            return new SearchResponseVo(page, null);
        }

        view.setExcludeArchived(Boolean.TRUE);

        // Missing page number means the first page (0); Spring pages are zero-based.
        int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
        // Page size comes from the view's filters, not the request; a missing, zero or negative
        // maxResults falls back to 10.
        int size = Optional.ofNullable(view.getFilters().getMaxResults())
                .map(n -> n.intValue() > 0 ? n.intValue() : 10).orElse(10);
        String sortBy = StringUtils.isNotBlank(reqParams.getSortBy()) ? reqParams.getSortBy() : "status";
        Sort.Direction dir = Sort.Direction.ASC;
        // An unknown or missing sort direction keeps ascending order instead of failing the
        // search.
        try {
            dir = Sort.Direction.fromString(reqParams.getSortDirection());
        } catch (IllegalArgumentException e) {
            // no need to throw exception. will use default value.
        }

        setCustomeFields(companyId, view);

        Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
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
     * Returns the custom field ids found in the view's columns, which is an empty list when there
     * are no columns, and stores their definitions on the response as a side effect.
     */
    private List<Long> setCustomFieldsForSearchResponse(Long companyId, ObjectiveViewVo view, SearchResponseVo response) {
        List<Long> customFieldIds = new ArrayList<>();
        // Columns named "custom_<id>" select custom fields; the suffix must be a numeric id,
        // otherwise Long.parseLong throws NumberFormatException and the whole search fails. For
        // example "custom_42" adds 42 to the list.
        List<String> columns = view.getColumns() != null ? view.getColumns() : null;
        if (columns != null) {
            for (String column : columns) {
                if (column.startsWith("custom_")) {
                    column = column.substring("custom_".length());
                    customFieldIds.add(Long.valueOf(Long.parseLong(column)));
                }
            }

            if (!customFieldIds.isEmpty()) {
                List<CustomField> customFields =
                        customFieldService.findByIds(companyId, customFieldIds, null, new CustomFieldConverterConfig());
                // Only fields that are active or still in use are sent back as column definitions,
                // but the returned id list still holds every requested id, so values of inactive
                // unused fields are still loaded.
                List<CustomField> customFieldsActiveOrInUse =
                        customFields.stream()
                                .filter(cf -> Boolean.TRUE.equals(cf.getIsActive()) || Boolean.TRUE.equals(cf.getIsUsed()))
                                .collect(Collectors.toList());
                response.setCustomFields(customFieldsActiveOrInUse);
            }
        }
        return customFieldIds;
    }

    @Override
    public SearchResponseVo search(Long companyId, Long loggedInUserId, PageRequest req, ObjectiveViewVo view,
            ObjectiveConverterConfig objConverterConfig) {
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search userService.findById");
        Optional<User> user =
                userService.findById(companyId, loggedInUserId, UserConverterConfig.getLoggedInUserConverterConfig());
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search userService.findById");
        // A user id that does not resolve leaves loggedInUser null; the permission filter and the
        // DAO then receive null, and setSearchData dereferences it when grades or issue visibility
        // are requested.
        User loggedInUser = user.orElse(null);
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search OkrPermission.getViewPermissionFilter");
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search OkrPermission.getViewPermissionFilter");
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search dao.search");
        SearchResponseVo response = dao.search(companyId, loggedInUser, req, view, vpf, objConverterConfig);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search dao.search");
        // Runs after dao.search so the response object already exists to hold the custom field
        // definitions.
        List<Long> customFieldIds = setCustomFieldsForSearchResponse(companyId, view, response);
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl search setSearchData");
        setSearchData(response, view, companyId, loggedInUser, customFieldIds, objConverterConfig);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl search setSearchData");
        return response;
    }

    @Override
    public SearchResponseVo searchObjectives(Long companyId, Long loggedInUserId, PageRequest req, ObjectiveViewVo view,
            ObjectiveConverterConfig objectiveConverterConfig) {
        Optional<User> user =
                userService.findById(companyId, loggedInUserId, UserConverterConfig.getLoggedInUserConverterConfig());
        User loggedInUser = user.orElse(null);
        ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
        return dao.search(companyId, loggedInUser, req, view, vpf, objectiveConverterConfig);
    }

    public SearchResponseVo setSearchData(SearchResponseVo response, ObjectiveViewVo view, Long companyId,
            User loggedInUser, List<Long> customFieldIds, ObjectiveConverterConfig objConverterConfig) {
        // An empty page skips all enrichment, so none of the batch lookups below run with an empty
        // id list.
        if (!response.getPage().hasContent()) {
            return response;
        }

        // The ids of the current page drive every batch lookup below, so extra data is fetched
        // once per page rather than once per objective.
        List<Long> objectiveIds = response.getPage().getContent().stream().map(Objective::getId).collect(Collectors.toList());
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setSearchDataKrAndActions");
        setSearchDataKrAndActions(companyId, response, objConverterConfig, objectiveIds, view);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setSearchDataKrAndActions");
        Map<Long, List<ObjectiveComment>> commentsMap = new HashMap<>();
        Map<Long, List<Objective>> parentObjectives = new HashMap<>();
        // Extra data is loaded only when the view shows the column and the converter config asks
        // for it; otherwise the empty map leaves the objectives without that data.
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
        // Requires a non-null loggedInUser whenever grades are selected.
        Map<Long, List<ObjectiveGrade>> gradesMap = view.isGradeSelected() && objConverterConfig.getGradesConverterConfig() != null
                ? dao.getGrades(companyId, objectiveIds, loggedInUser.getId())
                : Collections.emptyMap();
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData dao.getGrades");
        // Collects user references from createdBy, modifiedBy and gradeModifiedBy so they can be
        // resolved together in setSearchDataCreatorAndModifiedBy, which must therefore run after
        // both collectors.
        Set<String> actionUsers = new HashSet<>();
        if (CollectionUtils.isNotEmpty(view.getColumns())
                && (view.getColumns().contains("createdBy") || view.getColumns().contains("modifiedBy"))) {
            TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setOkrActionUsers");
            setOkrActionUsers(response, actionUsers);
            TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setOkrActionUsers");
        }
        TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchData setOtherSearchData");
        // Runs before the grade action users are collected, presumably because it attaches the
        // grades those users come from.
        setOtherSearchData(companyId, response, loggedInUser, commentsMap, parentObjectives, gradesMap);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchData setOtherSearchData");
        if (CollectionUtils.isNotEmpty(view.getColumns()) && view.getColumns().contains("gradeModifiedBy")) {
            setOkrGradeActionUsers(response, actionUsers);
        }
        // Requires a non-null loggedInUser, since its account id is passed on.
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
            setCustomFieldDataForObjAndKr(response, view, companyId, customFieldIds, objectiveIds);
        }
        return response;
    }

    /**
     * Attaches objective-level custom field values to each objective and key-result-level values
     * through setCustomFieldDataForKeyResults. If the view does not select custom fields, both
     * lists stay empty, objectives keep their current okrCustomFields, and key results get the
     * empty list.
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
            // The boolean picks objective-level values (true) or key-result-level values (false)
            // for the same objectives and fields.
            okrCustomFields = customFieldService.findOkrCfListByObjAndCfIds(companyId, objectiveIds, customFieldIds,
                    true, okrCustomFieldConverterConfig);
            krCustomFields = customFieldService.findOkrCfListByObjAndCfIds(companyId, objectiveIds, customFieldIds,
                    false, okrCustomFieldConverterConfig);
            usersMap = getSingleSelectMultiSelectUserIds(companyId, okrCustomFields, krCustomFields);
        }
        for (Objective objectiveImpl : response.getPage().getContent()) {
            if (!okrCustomFields.isEmpty()) {
                List<OkrCustomField> okrCFs = new ArrayList<>();
                // Scans every value for each objective, so the cost is objectives times values.
                // The user value is set again for each objective, which gives the same result each
                // time.
                for (OkrCustomField ocf : okrCustomFields) {
                    setUserValueDataForOkrCustomField(ocf, usersMap);
                    // Values with a key result belong to key results and are left out here, even
                    // if they carry the objective's id.
                    if (ocf.getObjective().getId().equals(objectiveImpl.getId()) && ocf.getKeyResult() == null) {
                        okrCFs.add(ocf);
                    }
                }
                // Only objectives on a page that has objective-level values are replaced; an
                // objective with no matching value gets an empty list.
                objectiveImpl.setOkrCustomFields(okrCFs);
            }
            setCustomFieldDataForKeyResults(objectiveImpl, krCustomFields, usersMap);
        }
    }

    /**
     * Resolves all user ids referenced by select-type custom field values in one user query, keyed
     * by user id; ids that do not resolve are simply absent from the map.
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
            // A single page of Integer.MAX_VALUE rows loads every requested user at once; the sort
            // has no effect on the map that is built.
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

}
