package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {
    private final ObjectiveDao<Objective> dao;
    private final KeyResultDao<KeyResult> keyResultDao;
    private final UserService userService;
    private final TeamService teamService;
    private final JiraService jiraService;
    private final ViewDao<View> viewDao;
    private final UserDao<User> userDao;
    private final CustomFieldService<CustomField> customFieldService;
    private final ObjectiveCycleService objCycleService;

    /**
     * Resolves the view to search with. When applyView is TRUE the unsaved view from the request
     * is used as is and marked editable. Otherwise the stored view with the requested id is used,
     * falling back to the user's last view. Returns null only when neither exists.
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
            // A null, zero or negative view id skips the lookup and goes straight to the last-used
            // view.
            if (reqParams.getViewId() != null && reqParams.getViewId() > 0) {
                TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findByIdForUser");
                view = viewDao.findByIdForUser(companyId, reqParams.getViewId(), loggedInUserId).orElse(null);
                TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findByIdForUser");
            }
            if (view == null) {
                TimeLogger.logEntry("###### ObjectiveSearchServiceImpl getSelectedView viewDao.getLastView");
                // The literal 1 is passed as a view kind to getLastView, while findFilterView
                // below is passed 2. The two lookups query different kinds of stored view.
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
        // Sub filters come from a separate stored view and are attached to the selected view
        // whichever branch produced it. If that view is missing, sub filters are set to null.
        View subFiltersView = viewDao.findFilterView(companyId, loggedInUserId, 2, new ViewConverterConfig()).orElse(null);
        TimeLogger.logExit("###### ObjectiveSearchServiceImpl getSelectedView viewDao.findFilterView");

        selectedView.setSubFilters(Optional.ofNullable(subFiltersView)
                .map(view -> Common.toObjectiveViewVo(view, loggedInUserId))
                .map(ObjectiveViewVo::getFilters)
                .orElse(null));

        return selectedView;
    }

    /**
     * Attaches the custom field definitions named in the view's custom field filters. Only fields
     * that are active or already in use are kept. If none qualify, the view's custom fields are
     * left untouched rather than set to an empty list.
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
        // Collects ids per kind of referenced object. Each Optional chain skips activities whose
        // entity or sub-object is absent, so null ids never reach the bulk lookups.
        for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {
            if (a != null) {
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getObjective).map(ObjectiveVo::getId).ifPresent(objIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResult).map(KeyResultVo::getId).ifPresent(okrIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResultAction).map(KeyResultActionVo::getId).ifPresent(okrActionsIds::add);
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getComment).map(ObjectiveCommentVo::getId).ifPresent(commentIds::add);
                // The actor id is added unconditionally, so it may be null or repeat across
                // activities.
                actorIds.add(a.getActorId());
                // Relative creation time is rendered in the viewer's time zone, not the server's.
                a.setCreatedPretty(DateFormatter.getPrettyTime(a.getCreated(), loggedInUser.getTimeZone()));

                // Linked Objectives
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getSourceObjective).map(ObjectiveVo::getId).ifPresent(linkObjIds::add);
                // Both ends of a link go into one id list, so both sides are resolved by the same
                // permission-filtered search.
                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getLinkObjective).map(ObjectiveVo::getId).ifPresent(linkObjIds::add);

                Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getCycle).map(ObjectiveCycleVo::getId).ifPresent(objCycleIds::add);
            }
        }
        // fetch objective details
        List<Objective> objectives = new ArrayList<Objective>();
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
            // Ids go through a HashSet, so duplicate key results referenced by several activities
            // are fetched once.
            krList = keyResultDao.findByIds(companyId, new HashSet<>(okrIds), keyResultConverterConfig, true);
            // Key results backed by issues are hidden or filled in according to what the viewing
            // user can see in Jira.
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

        // Merging must happen after all bulk lookups, because it pairs each activity with the
        // loaded objects.
        setActivityStreamData(activity, objectives, krList, krActionList, commentList, actors, linkObjectives, cycleList);

        // Punch-in comments are resolved last, one lookup per activity. They may overwrite the
        // comment set during the merge.
        setPunchInCommentData(companyId, activity, loggedInUser);

        return activity;
    }

    /**
     * Resolves linked objectives through the regular search with the viewer's permission filter.
     * Only objectives the user may see come back, and each is marked visible. The page size is
     * fixed at 100, so at most 100 linked objectives per page are resolved.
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
     * For Jira issue actions, copies the due date, details and assignee from issues the user can
     * see in Jira. Actions whose issue is not returned are marked invisible and have those fields
     * cleared. When no action refers to an issue, nothing is changed.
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
            // Every action in the list is checked here, including non-Jira ones; those with an
            // issue id not in the map are marked invisible too.
            for (KeyResultAction a : krActionList) {
                if (issueMap.containsKey(a.getIssueId())) {
                    a.setIsVisible(Boolean.TRUE);
                    Issue issue = issueMap.get(a.getIssueId());
                    a.setDueDate(issue.getDueDate());
                    a.setIssueDetails(issue.getIssueDetails());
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
     * Same visibility rule as for actions, applied to key results of the Jira issue type.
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
     * Unlike actions, a visible key result keeps its existing owner when the issue assignee cannot
     * be resolved to a user.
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
     * Maps the issue assignee to a local user by account id, falling back to the Jira user record.
     * Returns null for unassigned issues or when neither lookup finds the account.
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

    private void setPunchInCommentData(Long companyId, Page<ActivityResponseVo<OKRActivity>> activity, User loggedInUser) {
        for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {
            // Only objective and key result punch-in activities carry a comment reference in their
            // info JSON.
            if (a.getActivityType().equals(ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType()) || a.getActivityType().equals(ActivityTypeEnum.OKR_KR_PUNCH_IN.getType())) {
                if (StringUtils.isNotBlank(a.getInfo())) {
                    setComment(companyId, loggedInUser, a);
                }
            }
        }
    }

    private void setComment(Long companyId, User loggedInUser, ActivityResponseVo<OKRActivity> a) {
        JsonParser jsonParser = new JsonParser();
        // The info text must be a JSON object; a different JSON shape fails this cast.
        JsonObject json = (JsonObject) jsonParser.parse(a.getInfo());
        // toString on a JSON element keeps quotes around string values. For example, "12" becomes
        // "\"12\"", and parseLong then throws, so the id is expected as a JSON number.
        String commentId = json.get("commentId") != null ? json.get("commentId").toString() : "";
        if (StringUtils.isNotBlank(commentId)) {
            ObjectiveComment comment = dao.findObjectiveCommentById(companyId, Long.parseLong(commentId), new ObjectiveCommentConverterConfig());
            if (comment != null && canView(loggedInUser, comment)) {
                // The comment is attached only when the viewer passes the sharing check.
                a.getEntity().setComment(ObjectiveCommentVo.populate(comment));
            }
        }
    }

    /**
     * A viewer may see a comment when they are a super admin, its creator, or it is shared with
     * all users. Otherwise they must appear in its shared user list; an empty list denies access.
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
}
