package com.lantetia.apps.service.external;

import com.lantetia.apps.exception.RestApiException;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.jira.JiraCustomField;
import com.lantetia.apps.vo.jira.WorkLogVo;
import com.lantetia.apps.vo.plugin.PluginVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jira access per company. Almost every call takes companyId to scope it. getUserByName,
 * getUserByKey, getUpraiseLogo, getLoginRedirectUrl and updateSyntheticTestMetric take none.
 */
public interface JiraService {

    /**
     * update the add-on property
     */
    Integer updateAddonProperty(final Long companyId, final String key, final String value);

    /**
     * Fetch and update user property.
     */
    Integer updateUserProperty(final Long companyId, final String userKey, final String key, String value);

    /**
     * Returns a {User} for the given user key. This resource cannot be accessed anonymously.
     *
     * @param active if true, a null is returned if the user is not active
     */
    User getUser(final Long companyId, final String userKey, final boolean active);

    /**
     * It returns a list of users for the given user keys. This resource cannot be accessed anonymously.
     */
    Set<User> getUsers(Long companyId, Set<String> userKeys);

    /**
     * Returns a list of users that match the search string. This resource cannot be accessed anonymously.
     *
     * @param query search string that is matched against user attributes (displayName, emailAddress) to find relevant
     *              users. The string can match the prefix of the attribute's value.
     *              For example, query "john" will match a user whose displayName is "John Smith" and "smith" will
     *              match "John Smith"
     */
    Set<User> searchUsersByQuery(Long companyId, String query);

    /**
     * Takes an accountId despite the method name, and no companyId.
     */
    User getUserByName(String accountId);

    /**
     * Key-based user lookup, also without companyId.
     */
    User getUserByKey(String userKey);

    /**
     * It creates an add-on property for a project. If value is not specified, then update add-on property.
     * It returns a map of added entity property for the specified project.
     * {
     * "self"   :   "self_url",
     * "key"    :   "key of the property",
     * "value"  :   {value object}
     * }
     */
    JsonObject updateProjectProperty(Long companyId, String projectKey, String key);

    /**
     * Same as the three-argument form, but with the value to store under key given explicitly.
     */
    JsonObject updateProjectProperty(Long companyId, String projectKey, String key, String value);

    /**
     * To delete the property of a project.
     */
    JsonObject deleteProjectProperty(Long companyId, String projectKey, String key);

    /**
     * Returns true if a custom field found with the specified id
     */
    boolean checkCustomFieldExists(Long companyId, Long customFieldId);

    /**
     * To get the custom field object based on provided Id.
     */
    JiraCustomField getCustomField(Long companyId, Long customFieldId);

    /**
     * It fetches @Custom Fields that were directly created in JIRA.
     * There can be other Custom Fields in installed plugins, that are not reported by this API.
     */
    List<JiraCustomField> getCustomFields(Long companyId);

    /**
     * It is used to fetch custom field for dropdown list
     */
    default List<JiraCustomField> getCustomFieldPicker(Long companyId, String query) {
        // A null query becomes empty. Every string contains the empty string, so a null or empty
        // query returns all fields.
        query = query != null ? query : "";
        List<JiraCustomField> result = new ArrayList<>();
        List<JiraCustomField> list = getCustomFields(companyId);
        // A null list from getCustomFields is read as empty, so the result is an empty list rather
        // than an exception.
        for (JiraCustomField cf : Optional.ofNullable(list).orElse(Collections.emptyList())) {
            // Case-insensitive substring match: query "epic" matches both "Epic Link" and "Epic
            // Name". Every field must have a non-null name, or this throws.
            if (cf.getName().toLowerCase().contains(query.toLowerCase())) {
                result.add(cf);
            }
        }
        // Matches keep the order getCustomFields returned, in a new mutable list on every call.
        return result;
    }

    /**
     * To get the epic custom field id.
     */
    Long getEpicCustomFieldOfIssue(Long companyId);

    /**
     * Returns all issues matching the list of issue ids. This resource cannot be accessed anonymously.
     */
    List<Issue> getIssuesByIds(Long companyId, List<Long> issueIds);

    /**
     * To get the details of specified issue id.
     */
    Issue getIssueById(Long companyId, Long issueId);

    /**
     * It returns details of the issue for a provided issue key.
     */
    Issue getIssueByKey(Long companyId, String issueKey);

    /**
     * It returns list of issues for a provided JQL.
     * JQL query can also have custom field values validation also.
     */
    List<Issue> getIssuesByJql(Long companyId, String jql, User user) throws Exception;

    /**
     * Returns all issues matching the list of issue keys.
     * This resource cannot be accessed anonymously.
     */
    List<Issue> getIssuesByKeys(Long companyId, List<String> keys);

    /**
     * Returns a User by email . This resource cannot be accessed anonymously.
     */
    User getUserByEmail(Long companyId, String email);

    /**
     * Returns true if app installed
     */
    Boolean checkAddonInstalled(Long companyId);

    /**
     * get issues contained in epic
     */
    List<Issue> getEpicContainedIssues(Long companyId, Long epicIssueIdFieldId, Long issueId);

    /**
     * To get the email of the user by provided userKey.
     */
    String getUserEmail(String userKey, Long companyId);

    /**
     * To fetch the attributes property of user and get user email.
     *
     * @return map of users with userkey and mail
     */
    Map<String, String> getUserEmailBulk(Set<String> userKeys, Long companyId);

    /**
     * To get the upraise current application version.
     */
    String getCurrentAppVersion(Long companyId);

    /**
     * To get the details of issue list based on issue ids for the user.
     */
    List<Issue> getIssuesByIdsForUser(Long companyId, String userKey, List<Long> issueIds);

    /**
     * To fetch the single issue based on provided issue id.
     */
    Issue getIssueByIdForUser(Long companyId, Long issueId);

    /**
     * To get the list of issue that are available in epic.
     */
    List<Issue> getEpicContainedIssuesForUser(Long companyId, Long epicFieldId, Long issueId);

    /**
     * To get the check whether user has access in group or not.
     */
    boolean isUserInGroup(Long companyId, String userId, String groupName);

    /**
     * To get the users in group information for the given group.
     */
    List<User> getUsersInGroup(Long companyId, String groupName) throws RestApiException;

    /**
     * To get the group names for the provided user.
     */
    List<String> getGroupNamesForUser(Long companyId, String userKey, String value);

    /**
     * To check the group exist in jira or not.
     */
    boolean groupExists(Long companyId, String groupName);

    /**
     * To fetch the upraise logo for worklog.
     */
    String getUpraiseLogo();

    /**
     * To get the list of issues available in epic.
     */
    List<Issue> getEpicContainedIssuesByKey(Long companyId, String issueKey);

    /**
     * To get the complete user worklog details for the given user.
     */
    List<WorkLogVo> getUserWorkLog(Long companyId, Long userId);

    /**
     * To get the list of all deleted worklogs in the given project.
     */
    List<Long> getDeletedWorkLogIds(Long companyId, Long projectId);

    /**
     * To validate the jql
     */
    Map<String, String> validateJql(Long companyId, String jql);

    /**
     * To get the issues list with worklog available.
     */
    List<Issue> getWorkLogIssues(Long companyId, String jql, User user);

    /**
     * To get the details of specific issue field details based on provided field id.
     */
    Map<String, Object> getIssueField(Long companyId, String issueTypeId);

    /**
     * To check whether the provided custom field id is custom field or not.
     */
    boolean checkIssueFieldIsCustom(Long companyId, String fieldId);

    /**
     * To get jira custom field value for the specific issue and custom field id.
     */
    Object getCustomFieldValue(Long companyId, Long issueId, String fieldDetails);

    /**
     * To get the jira system field value for the specific issue and system field id.
     */
    double getSystemFieldValue(Long companyId, Long issueId, String fieldDetails);

    /**
     * To get the score of satisfaction field.
     */
    double getSatisfactionFieldValue(Object object);

    /**
     * To get the user and check whether user has project access or not.
     */
    boolean hasProjectAccess(Long companyId, Long projectId);

    /**
     * To get the users in bulk and return them as a collection of data.
     */
    Set<User> getUsersForBulkSync(Long companyId, Set<String> userKeys);

    /**
     * To check the project is next gen project or classic project.
     */
    boolean isNextGenProject(Long companyId, Long projectId);

    /**
     * To all child issues of an issue
     */
    List<Issue> getChildIssues(Long companyId, Long issueId);

    /**
     * Next-gen goes straight to child issues. Classic first resolves the epic custom field id,
     * which costs an extra call.
     */
    default List<Issue> getEpicContainedIssuesForNexGenOrClassicProjects(Long companyId, Long issueId, boolean isNextGen) {
        if (isNextGen) {
            return getChildIssues(companyId, issueId);
        } else {
            // Whatever id comes back, null included, is passed on unchecked.
            Long customFieldId = getEpicCustomFieldOfIssue(companyId);
            return getEpicContainedIssues(companyId, customFieldId, issueId);
        }
    }

    /**
     * Works out the project type itself, so issue must be non-null and carry a project id. Here
     * the classic path looks up by issue key, not by epic field id.
     */
    default List<Issue> getEpicContainedIssuesForNexGenOrClassicProjects(Long companyId, Issue issue) {
        boolean isNextGen = isNextGenProject(companyId, issue.getProjectId());
        if (isNextGen) {
            return getChildIssues(companyId, issue.getId());
        } else {
            return getEpicContainedIssuesByKey(companyId, issue.getKey());
        }
    }

    /**
     * Next-gen sub-tasks come from child issues. Classic ones come from the issue itself or from a
     * fresh fetch by id.
     */
    default List<Issue> getSubTasksForNextGenOrClassicProjects(Long companyId, Issue issue, boolean isNextGenProject) {
        if (isNextGenProject) {
            return getChildIssues(companyId, issue.getId());
        } else {
            // Copies the embedded sub-task objects so the returned list never aliases the issue's
            // own list. getSubTaskObjects must not return null here.
            List<Issue> subTasks = new ArrayList<>(issue.getSubTaskObjects());
            // When sub-task ids exist, the fetched issues replace the copied objects entirely.
            // Null or empty ids keep the copy.
            if (CollectionUtils.isNotEmpty(issue.getSubTaskIds())) {
                subTasks = getIssuesByIds(companyId, issue.getSubTaskIds());
            }
            return subTasks;
        }
    }

    /**
     * Scoped only by companyId; no user is passed in.
     */
    boolean isJiraAdmin(Long companyId);

    User hrmsGetUserByField(Long companyId, String field);

    /**
     * Parallels getGroupNamesForUser, with a groupKey in place of value.
     */
    List<String> getGroupNamesForUserWithoutContext(Long companyId, String userKey, String groupKey);

    /**
     * To get the check whether user has access in group or not.
     * This API is same as isUserInGroup, just that as an input it looks for the plain tcId (e.g. 105) to be passed instead of the v2 tcId ("ari:cloud:identity::user/105") as required by isUserInGroup API
     */
    boolean isUserInGroupWithoutContext(Long companyId, String userId, String groupName);

    String getLocale(Long companyId);

    PluginVo getPluginDetails(Long companyId);

    /**
     * To get jira login url to redirect.
     */
    String getLoginRedirectUrl(HttpServletRequest request);

    /**
     * To check if the given key is available for the application.
     */
    boolean hasApplicationAccess(Long companyId, String key);

    /**
     * To update the details of synthetic operations.
     */
    void updateSyntheticTestMetric(JsonArray jsonArray);

    /**
     * To check whether the user can edit the given jira gadget.
     */
    boolean canEditJiraGadget(Long companyId, String gadgetKey, long addonId);

    /**
     * To report personal data erase request.
     */
    List<String> reportPersonalData(Long companyId, JsonObject requestDetail);

    /**
     * Project ids permitted to the given userKey within the company.
     */
    List<Long> getPermittedProjects(Long companyId, String userKey);

    Boolean isAddonUnInstalled(Long companyId);

    /**
     * get the recent migrations made.
     */
    String getRecentMigrations(Long id);

    /**
     * To update the details of migration.
     */
    void updateMigration(Long companyId, String migrationDetails);

    /**
     * Key-based counterpart of getIssueByIdForUser; like it, this takes no userKey.
     */
    Issue getIssueByKeyForUser(Long companyId, String issueKey);

    /**
     * to update property of an issue
     */
    void setIssueProperty(final Long companyId, final String issueKey,
                          final Long issueId, final String issueJson);

    /**
     * to delete property of an issue
     */
    void deleteIssueProperty(final Long companyId, final String issueKey,
                             final Long issueId);
}
