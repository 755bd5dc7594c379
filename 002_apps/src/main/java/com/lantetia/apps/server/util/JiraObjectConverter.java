/*
 * Converts Jira issue events, issues, users, statuses and custom fields into the app's own value
 * objects. getIssue does most of the work. It renders the description and the latest visible
 * comment with the wiki renderer, then fills in type, priority, status, resolution, custom fields,
 * subtasks, due date and assignee. Custom field values come only from fields whose ids appear in
 * the two stored progress-calculation settings, plus every field named "Epic Link". Those settings
 * are read and parsed again on each conversion, because the class keeps no state beyond its
 * injected managers.
 */
package com.lantetia.apps.server.util;

import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.jira.IssueEvent;
import com.lantetia.apps.vo.jira.IssueType;
import com.lantetia.apps.vo.jira.JiraCustomField;
import com.lantetia.apps.vo.jira.Priority;
import com.lantetia.apps.vo.jira.Status;
import com.lantetia.apps.vo.jira.StatusCategory;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 
 * JiraObjectConverter to convert jira objects to app objects.
 * 
 *
 */
@Component
public class JiraObjectConverter {

    /**
     * Used to look up the custom field objects whose ids are listed in the progress settings, and
     * the fields named "Epic Link".
     */
    private final CustomFieldManager customFieldManager;
    /**
     * Supplies the JSON progress-calculation settings; getProgressCalCFIds reads it on every
     * getIssue call.
     */
    private final SettingDao<Setting> settingDao;
    private static Logger logger = LoggerFactory.getLogger(JiraObjectConverter.class);
    /**
     * Gives getIssue the wiki renderer used for both the description and the latest comment.
     */
    private final RendererManager rendererManager;
    
    @Inject
    public JiraObjectConverter(@ComponentImport CustomFieldManager customFieldManager, 
            SettingDao<Setting> settingDao, @ComponentImport RendererManager rendererManager) {
        this.customFieldManager = customFieldManager;
        this.settingDao = settingDao;
        this.rendererManager = rendererManager;
    }
    
    /**
     * Returns null when either the event or its issue is missing. The issue is converted without a
     * viewing user, so the resulting event never carries a latest comment.
     */
    public IssueEvent getIssueEvent(com.atlassian.jira.event.issue.IssueEvent issueEvent) {
        IssueEvent event = null;
        if (issueEvent != null && issueEvent.getIssue() != null) {
            event = new IssueEvent();
            event.setIssue(getIssue(issueEvent.getIssue(), null));
            event.setEventTypeId(issueEvent.getEventTypeId());
        }
        return event;
    }
    /**
     * Returns null for a null issue. appUser only decides whether a latest comment is attached;
     * every other field is filled the same way for any caller.
     */
    public Issue getIssue(com.atlassian.jira.issue.Issue jiraIssue, ApplicationUser appUser) {

        if (jiraIssue == null) {
            return null;
        }
        Issue issue = new Issue();
        issue.setId(jiraIssue.getId());
        issue.setKey(jiraIssue.getKey());
        issue.setSummary(jiraIssue.getSummary());
        issue.setProjectId(jiraIssue.getProjectId());
        JiraRendererPlugin wikiRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
        IssueRenderContext renderContext = new IssueRenderContext(jiraIssue);
        // The description is rendered twice with the same context: once to HTML here and once to
        // plain text below, so both forms stay in step.
        String html = wikiRenderer.render(jiraIssue.getDescription(), renderContext);
        issue.setDescription(html);

        String text = wikiRenderer.renderAsText(jiraIssue.getDescription(), renderContext);
        issue.setTextDescription(text);
        // Runs before the remaining attributes but does not depend on them. It only writes
        // latestComment.
        setIssueLatestComment(jiraIssue, appUser, issue, wikiRenderer, renderContext);

        /**
         * Set other attributes for issue object
         */
        issue.setIssueType(getIssueType(jiraIssue.getIssueType()));
        issue.setPriority(getPriority(jiraIssue.getPriority()));
        issue.setStatus(getStatus(jiraIssue.getStatus()));
        issue.setResolution(getResolution(jiraIssue.getResolution()));
        // Besides returning the value map, getCustomFields sets parentEpicKey on this same issue
        // object as a side effect.
        issue.setCustomFields(getCustomFields(jiraIssue, issue));
        // Each subtask goes through getIssue again with a null user, so subtasks carry their own
        // fields and nested subtasks but never a latest comment.
        issue.setSubTaskObjects(getSubtasks(jiraIssue.getSubTaskObjects()));
        // Built from the same collection as the subtask objects. Null or empty input gives an
        // empty list rather than null.
        issue.setSubTaskIds(getSubtaskIds(jiraIssue.getSubTaskObjects()));
        issue.setParentIssueId(jiraIssue.getParentId());
        issue.setDueDate(getDueDate(jiraIssue.getDueDate()));
        // An unassigned issue gives a null assignee through getApplicationUser.
        issue.setAssignee(getApplicationUser(jiraIssue.getAssignee()));

        return issue;
    }

    /**
     * Set the latest comment of the issue, if the user can view it.
     * 
     * @param jiraIssue
     * @param appUser
     * @param issue
     * @param wikiRenderer
     * @param renderContext
     */
    private void setIssueLatestComment(com.atlassian.jira.issue.Issue jiraIssue, ApplicationUser appUser, Issue issue,
            JiraRendererPlugin wikiRenderer, IssueRenderContext renderContext) {
        // Only the single last comment of the issue is considered. It is attached only when a user
        // is given and that comment's id is among the comments getCommentsForUser returns for that
        // user. For example, if the last comment has id 42 and the user's visible list holds ids
        // 40 and 41, nothing is set, even though earlier comments are visible.
        CommentManager commentManager = ComponentAccessor.getCommentManager();
        if (commentManager != null) {
            Comment comment = commentManager.getLastComment(jiraIssue);
            if (comment != null && appUser != null) {
                List<Comment> getAllViewAccess = ComponentAccessor.getCommentManager().getCommentsForUser(jiraIssue,
                        appUser);

                if (CollectionUtils.isNotEmpty(getAllViewAccess)) {
                    boolean idIsPresent = getAllViewAccess.stream().anyMatch(c -> c.getId().equals(comment.getId()));
                    if (idIsPresent) {
                        // The HTML body uses the issue's own render context, while the plain-text
                        // version below uses the context passed in from getIssue.
                        String commentBodyHtml = wikiRenderer.render(comment.getBody(), jiraIssue.getIssueRenderContext());
                        com.lantetia.apps.vo.jira.Comment c = new com.lantetia.apps.vo.jira.Comment(commentBodyHtml,
                                getApplicationUser(comment.getAuthorApplicationUser()), comment.getCreated());

                        String commentText = wikiRenderer.renderAsText(comment.getBody(), renderContext);
                        c.setCommentText(commentText);
                        issue.setLatestComment(c);
                    }
                }
            }
        }

    }

    /**
     * Collects only ids, in the iteration order of the collection. A null or empty collection
     * yields an empty list.
     */
    private List<Long> getSubtaskIds(Collection<com.atlassian.jira.issue.Issue> subTaskObjects) {
        ArrayList<Long> subTaskIds = new ArrayList<>();
        if (subTaskObjects != null && !subTaskObjects.isEmpty()) {
            subTaskObjects.stream().forEach(issue -> {
                subTaskIds.add(issue.getId());
            });
        }
        return subTaskIds;
    }

    /**
     * accountId and key both receive the Jira user key. The active flag is mapped to User.ACTIVE
     * or User.INACTIVE, and a null user maps to null.
     */
    private com.lantetia.apps.vo.jira.ApplicationUser getApplicationUser(ApplicationUser appUser) {
        com.lantetia.apps.vo.jira.ApplicationUser user = null;
        if (appUser != null) {
            user = new com.lantetia.apps.vo.jira.ApplicationUser();
            user.setAccountId(appUser.getKey());
            user.setKey(appUser.getKey());
            user.setDisplayName(appUser.getDisplayName());
            user.setStatus(appUser.isActive() ? User.ACTIVE : User.INACTIVE);
        }
        return user;
    }

    /**
     * Copies the timestamp's epoch milliseconds into a plain Date, dropping the Timestamp type. A
     * null timestamp stays null.
     */
    private Date getDueDate(Timestamp duedateTimeStamp) {

        Date dueDate = null;
        if (duedateTimeStamp != null) {
            try {
                dueDate = new Date(duedateTimeStamp.getTime());
            } catch (Exception e) {
                dueDate = null;
            }

        }
        return dueDate;
    }

    /**
     * Converts each subtask recursively through getIssue. The collection is iterated directly,
     * with no null check before streaming.
     */
    private Collection<Issue> getSubtasks(Collection<com.atlassian.jira.issue.Issue> subTaskObjects) {
        ArrayList<Issue> subTasks = new ArrayList<>();
        subTaskObjects.stream().forEach(issue -> {
            subTasks.add(getIssue(issue, null));
        });
        return subTasks;
    }

    /**
     * Get all CFs
     * 
     * @param jiraIssue
     * @param issue
     * @return
     */
    private Map<String, Object> getCustomFields(com.atlassian.jira.issue.Issue jiraIssue, Issue issue) {
        // Values are keyed by the custom field id string and stored exactly as Jira returns them.
        // Any exception stops the loop, is logged, and the fields gathered so far are still
        // returned.
        Map<String, Object> attributes = new HashMap<>();
        try {
            // The entry and exit calls bracket only the field lookup, so its time can be measured
            // per issue key.
            TimeLogger.logEntry("getCustomFieldObjects " + issue.getKey());
            List<CustomField> customFieldObjects = getCusomFieldObjects();
            TimeLogger.logExit("getCustomFieldObjects " + issue.getKey());
            for (CustomField customField : customFieldObjects) {
                Object fieldVal = customField.getValue(jiraIssue);
                attributes.put(customField.getId(), fieldVal);
                TimeLogger.debugLog("Set CF value for issue = " + issue.getKey() + ", cf id = " + customField.getId()
                        + ", value = " + fieldVal);
                // The match is by exact display name. A non-null value is cast to a Jira issue,
                // and its key becomes the parent epic key. If the cast fails, the outer catch ends
                // processing of the remaining fields.
                if (customField.getName().equals("Epic Link") && fieldVal != null) {
                    com.atlassian.jira.issue.Issue epicIssue = (com.atlassian.jira.issue.Issue) fieldVal;
                    issue.setParentEpicKey(epicIssue.getKey());
                }
            }
        } catch (Exception e) {
            logger.error("Error while getting custum fields from custom field manager = {}", e.getMessage());
        }
        return attributes;
    }
    
    /**  Get all custom fields used in configuration.
     * 
     * @return
     */
    private List<CustomField> getCusomFieldObjects() {

        // Configured ids are resolved first; then every field named "Epic Link" is appended, so
        // the epic key can be derived in getCustomFields.
        List<CustomField> customFieldObjects = new ArrayList<>();
        Set<Long> cfIds = getProgressCalCFIds();
        TimeLogger.debugLog("Progress calculation custom field ids = " + cfIds);
        for (Long id : cfIds) {
            CustomField cf = customFieldManager.getCustomFieldObject(id);
            TimeLogger.debugLog("Custom field for id = " + id + " is " + cf);
            // An id from the settings that no longer matches a custom field resolves to null and
            // is skipped.
            if (cf != null) {
                customFieldObjects.add(cf);
            }
        }

        Collection<CustomField> epicLinks = customFieldManager.getCustomFieldObjectsByName("Epic Link");
        TimeLogger.debugLog("Number of epic links " + CollectionUtils.size(epicLinks));
        if (CollectionUtils.isNotEmpty(epicLinks)) {
            customFieldObjects.addAll(epicLinks);
        }
        return customFieldObjects;
    }

    /**
     * Returns the union of the ids found in the epic and non-epic progress settings. For example,
     * if both settings name progress field 10010, the set holds it once.
     */
    private Set<Long> getProgressCalCFIds() {
        Set<Long> ids = new HashSet<>();
        
        /**
         * Get progress calculation setting from data and find cf ids
         */
        String epicSettingJson = settingDao.findByKey(null, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting())
                .map(Setting::getValue).orElse(null);
        // A missing setting passes null to parseSetting. Only a non-null result is searched for
        // ids, so an absent or unparsable setting adds nothing.
        JsonElement epicSetting = parseSetting(epicSettingJson);
        if (epicSetting != null) {
            addCFIdsFromSetting(ids, epicSetting);
        }

        String nonEpicSettingJson = settingDao
                .findByKey(null, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting())
                .map(Setting::getValue).orElse(null);
        
        JsonElement nonEpicSetting = parseSetting(nonEpicSettingJson);
        if (nonEpicSetting != null) {
            addCFIdsFromSetting(ids, nonEpicSetting);
        }
       
        return ids;
    }

    /**
     * Any parse failure is logged together with the raw text and turned into null, so one broken
     * setting does not stop the other from being read.
     */
    private JsonElement parseSetting(String json) {
        try {
            /**
             * Parse the json setting
             */
            JsonParser parser = new JsonParser();
            return parser.parse(json);
        } catch (Exception e) {
            logger.error("Error parsing json = {}, Exception = {}", json, e.getMessage());
            return null;
        }
    }

    /**
     * Only a JSON object is searched, and only under its "subTasks", "linkedIssues" and "self"
     * keys, each of which must itself be an object. For example,
     * {"self":{"progressCustomFldId":10010,"weightageCustomFldId":10011}} adds 10010 and 10011.
     */
    private void addCFIdsFromSetting(Set<Long> ids, JsonElement setting) {
        if (setting.isJsonObject()) {
            JsonObject obj = setting.getAsJsonObject();
            String subTaskStr = "subTasks";
            if (obj.has(subTaskStr) && obj.get(subTaskStr).isJsonObject()) {
                JsonObject subTask = obj.get(subTaskStr).getAsJsonObject();
                addCFIdsFromJson(ids, subTask);
            }

            String linkedIssuesStr = "linkedIssues";
            if (obj.has(linkedIssuesStr) && obj.get(linkedIssuesStr).isJsonObject()) {
                JsonObject linkedIssues = obj.get(linkedIssuesStr).getAsJsonObject();
                addCFIdsFromJson(ids, linkedIssues);
            }

            String selfStr = "self";
            if (obj.has(selfStr) && obj.get(selfStr).isJsonObject()) {
                JsonObject self = obj.get(selfStr).getAsJsonObject();
                addCFIdsFromJson(ids, self);
            }

        }
    }

    /**
     * Each id is read in its own try block, so a non-numeric progress id is logged without
     * preventing the weightage id from being added.
     */
    private void addCFIdsFromJson(Set<Long> ids, JsonObject json) {
        if (json.has("progressCustomFldId")) {
            try {
                ids.add(json.get("progressCustomFldId").getAsLong());
            } catch (Exception e) {
                logger.error("Error reading progressCustomFldId {}", e.getMessage());
            }
        }

        if (json.has("weightageCustomFldId")) {
            try {
                ids.add(json.get("weightageCustomFldId").getAsLong());
            } catch (Exception e) {
                logger.error("Error reading weightageCustomFldId {}", e.getMessage());
            }
        }
    }

    /**
     * Convert jira resolution to VO resolution.
     * 
     * @param resolution
     * @return
     */
    private com.lantetia.apps.vo.jira.Resolution getResolution(
            com.atlassian.jira.issue.resolution.Resolution resolution) {
        // Keeps only the resolution's id and name. An unresolved issue gives null.
        com.lantetia.apps.vo.jira.Resolution r = null;
        if (resolution != null) {
            r = new com.lantetia.apps.vo.jira.Resolution(resolution.getId(), resolution.getName());
        }
        return r;

    }

    private Status getStatus(com.atlassian.jira.issue.status.Status status) {
        Status s = null;
        if (status != null) {
            // Only the category's color name is carried over to the value object, alongside the
            // status name.
            StatusCategory statusCategory = new StatusCategory(status.getStatusCategory().getColorName());
            s = new Status(status.getName(), statusCategory);
        }

        return s;
    }

    private Priority getPriority(com.atlassian.jira.issue.priority.Priority priority) {
        Priority p = null;
        if (priority != null) {
            // Only the icon URL is kept from the Jira priority.
            p = new Priority(priority.getIconUrl());
        }
        return p;
    }

    private IssueType getIssueType(com.atlassian.jira.issue.issuetype.IssueType issueType) {
        // The icon path is made absolute by prefixing the base URL from the RouteHelper bean,
        // which is looked up on every call. For example, a relative icon path
        // /images/icons/task.svg becomes the base URL followed by that path.
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        String iconUrl = routeHelper.getBaseUrl(null) + issueType.getIconUrl();
        return new IssueType(issueType.getName(), issueType.isSubTask(), iconUrl);
    }

    /**
     * Get Jira custom field from jira domain object.
     * @param customField
     * @return
     */
    public JiraCustomField getCustomField(CustomField customField) {
        // Copies the string id, name, numeric id and field type name. A null field returns null.
        if (customField != null) {
            return new JiraCustomField(customField.getId(), customField.getName(), customField.getIdAsLong(),
                    customField.getCustomFieldType().getName());
        }
        return null;
    }

}
