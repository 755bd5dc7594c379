/*
 * Adapts the plugin's JiraService contract to the in-process Jira API, turning Jira users, issues,
 * custom fields, worklogs, groups, dashboards and issue properties into the plugin's own value
 * objects. Plain reads go straight to Jira managers. Permission-aware reads go through
 * SearchService or IssueService, using either the logged-in user from the authentication context
 * or a user looked up by key. Every search-based method ends in getIssuesFromSearchResult, which
 * picks the result accessor by reflection and converts each issue through JiraObjectConverter.
 * Most methods take a companyId, which the shown bodies only pass along or write into log
 * messages.
 */
package com.lantetia.apps.server.service.external.impl;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.util.JiraObjectConverter;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.AvatarVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.jira.JiraCustomField;
import com.lantetia.apps.vo.jira.WorkLogVo;
import com.lantetia.apps.vo.plugin.PluginVo;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.DeletedWorklog;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.index.ThreadLocalSearcherCache;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.atlassian.fugue.Option;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraServiceImpl implements JiraService {

    /**
     * Link type names that getEpicContainedIssues follows. The match uses List.contains, so it is
     * exact and case-sensitive, and an outward link of any other type is skipped.
     */
    private static final String[] LEGAL_SUB_EPIC_LINKS = { "Epic-Story Link" };
    private final ProjectManager    projectManager;
    private final GroupManager groupManager;
    private final IssueManager      issueManager;
    private final UserManager       userManager;
    private final WorklogManager    worklogManager;
    private final UserUtil          userUtil;
    private final TimeZoneService   tzService;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final CustomFieldManager        customFieldManager;
    private final FieldManager      fieldManager;           

    private final IssueLinkManager  issueLinkManager;
    private final IssueService issueService;
    private final AvatarService avatarService;

    /**
     * Used by the catch blocks that log a failure and then return an empty list, null or false to
     * the caller instead of rethrowing.
     */
    private Logger logger = LoggerFactory.getLogger(JiraServiceImpl.class);

    private final SearchService         searchService;
    private final JiraObjectConverter   jiraObjectConverter;
    private final LoginUriProvider      loginUriProvider;
    private final ApplicationRoleManager    applicationRoleManager;
    private final PortalPageManager     portalPageManager;
    private final PortletConfigurationManager   portletConfigurationManager;
    private final IssuePropertyService      issuePropertyService;

    @Inject
    public JiraServiceImpl(@ComponentImport ProjectManager projectManager,
                           @ComponentImport IssueManager issueManager,
                           @ComponentImport UserManager userManager,
                           @ComponentImport WorklogManager worklogManager,
                           @ComponentImport TimeZoneService tzService,
                           @ComponentImport PermissionManager permissionManager,
                           @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                           @ComponentImport CustomFieldManager customFieldManager,
                           @ComponentImport ManagedConfigurationItemService itemService,
                           @ComponentImport AvatarService avatarService,
                           @ComponentImport SearchService searchService,
                           @ComponentImport IssueLinkManager issueLinkManager,
                           JiraObjectConverter jiraObjectConverter,
                           @ComponentImport GroupManager groupManager,
                           @ComponentImport UserUtil userUtil,
                           @ComponentImport FieldManager fieldManager,
                           @ComponentImport IssueService issueService,
                           @ComponentImport LoginUriProvider loginUriProvider,
                           @ComponentImport ApplicationRoleManager applicationRoleManager,
                           @ComponentImport PortalPageManager portalPageManager,
                           @ComponentImport PortletConfigurationManager portletConfigurationManager,
                           @ComponentImport IssuePropertyService issuePropertyService) {

        this.projectManager = projectManager;
        this.issueManager = issueManager;
        this.userManager = userManager;
        this.worklogManager = worklogManager;
        this.tzService = tzService;
        this.permissionManager = permissionManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.customFieldManager = customFieldManager;
        this.avatarService = avatarService;
        this.searchService = searchService;
        this.issueLinkManager = issueLinkManager;
        this.jiraObjectConverter = jiraObjectConverter;
        this.groupManager = groupManager;
        this.userUtil = userUtil;
        this.fieldManager = fieldManager;
        this.issueService = issueService;
        this.loginUriProvider = loginUriProvider;
        this.applicationRoleManager = applicationRoleManager;
        this.portalPageManager = portalPageManager;
        this.portletConfigurationManager = portletConfigurationManager;
        this.issuePropertyService = issuePropertyService;

    }

    @Override
    public Integer updateAddonProperty(Long companyId, String propertyKey, String value)
    {   
        return 200;
    }

    @Override
    public Integer updateUserProperty(Long companyId, String propertyKey, String value, String userKey)
    {
        return null;
    }

    @Override
    public User getUserByName(String name) {
        // An unknown name gives a null ApplicationUser, which toUpRaiseUser turns into a null
        // result.
        ApplicationUser appUser = userManager.getUserByName(name);
        return toUpRaiseUser(appUser);
    }

    @Override
    public User getUserByKey(String userKey) {
        ApplicationUser appUser = userManager.getUserByKey(userKey);
        return toUpRaiseUser(appUser);
    }

    /**
     * Converts a Jira user into the plugin's User, or returns null for a null input. The Jira key
     * fills both the second and third UserVo constructor arguments and the first is left null. The
     * status comes from isActive. Each of the four avatar sizes is requested as an absolute URL,
     * with the user passed as both viewer and owner.
     */
    private User toUpRaiseUser(ApplicationUser appUser) {
        User user = null;
        if (appUser != null) {
            user = new UserVo(null, appUser.getKey(), appUser.getKey(), appUser.getName(), appUser.getDisplayName());
            user.setEmail(appUser.getEmailAddress());
            // The time zone is resolved per user through getTimeZone, so it falls back to "UTC"
            // when Jira has no usable id.
            user.setTimeZone(getTimeZone(appUser));
            user.setStatus(appUser.isActive() ? User.ACTIVE : User.INACTIVE);
            URI smallURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.SMALL);
            URI normalURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.NORMAL);
            URI mediumURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.MEDIUM);
            URI largeURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.LARGE);
            AvatarVo avatarVo = new AvatarVo(smallURI.toString(), normalURI.toString(), mediumURI.toString(), largeURI.toString());
            user.setAvatarUrls(avatarVo);
        }
        return user;
    }

    @Override
    public User getUser(Long companyId, String accountId, boolean setGroups) {
        // getUserByKey returns null for an unknown key, in which case groups are not set.
        User user = getUserByKey(accountId);
        if (setGroups && user != null) {
            // Groups are resolved from the username of the converted user, not from the key;
            // accountId is only passed along.
            user.setGroupNames(getGroupNamesForUser(companyId, accountId, user.getUsername()));
        }
        return user;
    }

    @Override
    public Set<User> getUsers(Long companyId, Set<String> userKeys) {
        // Keys that resolve to no user are dropped. For example, {"a", "missing"} yields one user.
        // A null key set yields an empty set.
        Set<User> users = new HashSet<User>();
        if (userKeys != null) {
            for (String key : userKeys) {
                User u = getUserByKey(key);
                if (u != null) {
                    users.add(u);
                }
            }
        }
        return users;
    }
    
    private String getTimeZone(ApplicationUser user) {
        // The service context is built for the target user, so the time zone returned is that
        // user's, not the caller's. A null info object or a blank id gives "UTC".
        JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
        TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);
        return tzInfo != null && StringUtils.isNotBlank(tzInfo.getTimeZoneId()) ? tzInfo.getTimeZoneId() : "UTC";
    }

    @Override
    public JsonObject updateProjectProperty(Long projectId, String propertyKey, String value)
    {
        return null;
    }
    
    @Override
    public boolean checkCustomFieldExists(Long companyId, Long fieldId)
    {
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
        // A field counts as existing only when the manager returns it and its numeric id is
        // positive.
        return (customField != null && customField.getIdAsLong() > 0);
    }

    @Override
    public JiraCustomField getCustomField(Long companyId, Long fieldId)
    {
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
        return jiraObjectConverter.getCustomField(customField);
    }

    @Override
    public List<JiraCustomField> getCustomFields(Long companyId)
    {
        List<CustomField> fields = customFieldManager.getCustomFieldObjects();
        // A null list from the manager becomes an empty list. Otherwise each field is converted
        // one by one, keeping the manager's order.
        return fields != null ? fields.stream().map(jiraObjectConverter::getCustomField).collect(Collectors.toList()) : Collections.emptyList();
    }

    @Override
    public Long getEpicCustomFieldOfIssue(Long companyId)
    {
        return null;
    }

    @Override
    public List<Issue> getEpicContainedIssues(Long companyId, Long customFieldId, Long issueId)
    {
        // Walks only the outward links of the given issue and keeps the destinations whose link
        // type is listed in LEGAL_SUB_EPIC_LINKS. For example, links "Epic-Story Link" to A and
        // "Blocks" to B return [A]. customFieldId is not read, and the converter gets a null user,
        // so no per-user filtering happens here.
        List<Issue> issueList = new ArrayList<>();
        List<String> legalLinks = Arrays.asList(LEGAL_SUB_EPIC_LINKS);

        List<IssueLink> jiraIssueLinks = issueLinkManager.getOutwardLinks(issueId);
        for (IssueLink iLink : jiraIssueLinks) {
            if (!legalLinks.contains(iLink.getIssueLinkType().getName())) {
                continue;
            }
            com.atlassian.jira.issue.Issue issueObj = iLink.getDestinationObject();
            if (issueObj != null) {
                issueList.add(jiraObjectConverter.getIssue(issueObj, null));
            }
        }
        
        return issueList;
    }

    @Override
    public JsonObject deleteProjectProperty(Long projectId, String propertyKey, String value)
    {
        return null;
    }

    @Override
    public User getUserByEmail(Long companyId, String email)
    {
        return null;
    }

    @Override
    public JsonObject updateProjectProperty(Long companyId, String projectKey, String propertyKey, String value)
    {
        return null;
    }

    @Override
    public Boolean checkAddonInstalled(Long companyId)
    {
        return false;
    }

    @Override
    public Issue getIssueByKey(Long companyId, String key)
    {
        // Direct manager lookup by key with no permission check; the converter receives a null
        // user.
        MutableIssue issue = issueManager.getIssueObject(key);
        return jiraObjectConverter.getIssue(issue, null);
    }

    @Override
    public Issue getIssueByKeyForUser(Long companyId, String key)
    {
        try {
            // IssueService applies the logged-in user's browse permission. An invalid result,
            // which covers both an unknown key and a missing permission, yields null, as does any
            // exception.
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            IssueService.IssueResult result = issueService.getIssue(loggedInUser, key);
            if (!result.isValid()) {
                return null;
            }
            return jiraObjectConverter.getIssue(result.getIssue(), loggedInUser);
        }
        catch (Exception e) {
            logger.error("Error in getIssueByKeyForUser", e);
            return null;
        }
    }

    @Override
    public Issue getIssueById(Long companyId, Long id)
    {
        MutableIssue issue = issueManager.getIssueObject(id);
        return jiraObjectConverter.getIssue(issue, null);
    }
    
    @Override
    public List<Issue> getIssuesByIds(Long companyId, List<Long> ids)
    {
        List<com.atlassian.jira.issue.Issue> issueObjects = issueManager.getIssueObjects(ids);
        List<Issue> issues = new ArrayList<>();
        if (issueObjects != null && !issueObjects.isEmpty()) {
            issueObjects.stream().forEach(issue -> issues.add(jiraObjectConverter.getIssue(issue, null)));
        }
        return issues;
    }
    
    @Override
    public List<Issue> getIssuesByJql(Long companyId, String jql, User user)
    {
        // Resolves the plugin User's key to a Jira user and then runs the paged private search as
        // that user.
        ApplicationUser jiraUser = userManager.getUserByKey(user.getKey());
        return getIssuesByJql(companyId, jql, jiraUser);
    }
    
    /**
     * Fetches every match in pages of 50. maxResults is a Double so that total / maxResults is
     * floating-point division. For example, a total of 120 gives ceil(2.4) = 3 pages starting at
     * 0, 50 and 100, whereas integer division would give 2 pages and lose the last 20 issues.
     */
    private List<Issue> getIssuesByJql(Long companyId, String jql, ApplicationUser appUser)
    {
        int startAt = 0;
        Double maxResults = 50.0;
        List<Issue> issueList = new ArrayList<>();
        try {
            ThreadLocalSearcherCache.startSearcherContext();
            SearchService.ParseResult parseResult = searchService.parseQuery(appUser, jql);
            // Invalid JQL skips the search, and the method returns an empty list.
            if (parseResult.isValid()) {
                // The count and the page fetches both respect the given user's issue security.
                long total = searchService.searchCount(appUser, parseResult.getQuery());
                // A total of 0 gives 0 pages, so no page search is run at all.
                int pages = (int) Math.ceil(total / maxResults);
                for (int i = 0; i < pages; i++) {
                    PagerFilter<Object> filter = new PagerFilter<Object>(startAt, maxResults.intValue());
                    SearchResults<com.atlassian.jira.issue.Issue> results = searchService.search(appUser, parseResult.getQuery(), filter);
                    // The next start offset is taken from the result instead of being added up by
                    // hand, so each page continues where Jira says the previous one ended.
                    startAt = results.getNextStart();
                    getIssuesFromSearchResult(issueList, results, appUser);
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in getIssuesByJql", e);
            // Issues collected from pages that finished before the failure are still returned.
            return issueList;
        }
        finally {
            // The searcher context opened before parsing is closed here on every path, including
            // after a failure.
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }
        return issueList;
    }
    
    @Override
    public List<Issue> getIssuesByKeys(Long companyId, List<String> keys)
    {
        return Collections.emptyList();
    }


    @Override
    public String getUserEmail(String accountId, Long companyId)
    {
        // An unknown key gives an empty string, not null.
        ApplicationUser appUser = userManager.getUserByKey(accountId);
        return Optional.ofNullable(appUser).map(ApplicationUser::getEmailAddress).orElse("");
    }

    @Override
    public Map<String, String> getUserEmailBulk(Set<String> accountIds, Long companyId) {
        // Keys with no matching user get no entry in the map, so callers must not assume every
        // requested key is present.
        Map<String, String> userEmails = new HashMap<String, String>();
        accountIds.stream().forEach(x -> {
            ApplicationUser user = userManager.getUserByKey(x);
            if (user != null) {
                userEmails.put(x, user.getEmailAddress());
            }
        });
        return userEmails;
    }

    @Override
    public String getCurrentAppVersion(Long companyId)
    {
        return null;
    }

    @Override
    public List<Issue> getIssuesByIdsForUser(Long companyId, String userAccountId, List<Long> ids)
    {
        // Searches as the user with the given key, not as the logged-in user.
        List<Issue> issues = new ArrayList<>();
        try {
            ApplicationUser appUser = userManager.getUserByKey(userAccountId);
            // Builds a JQL id list from the ids. For example, [10, 11] becomes "id in (10, 11)".
            String jql = "id in (" + StringUtils.join(ids, ", ") + ")";
            // A single page of Integer.MAX_VALUE returns every match at once. Like
            // getIssuesByJql, this uses the permission-checked search for the given user.
            PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
            // Opened before parsing and closed in the finally block, matching the paged search.
            ThreadLocalSearcherCache.startSearcherContext();
            SearchService.ParseResult parseResult = searchService.parseQuery(appUser, jql);
            SearchResults<com.atlassian.jira.issue.Issue> results = searchService.search(appUser, parseResult.getQuery(), filter);
            getIssuesFromSearchResult(issues, results, appUser);
        }
        catch (Exception e) {
            logger.error("Error in getIssuesByIdsForUser", e);
            // Whatever was added before the failure is returned.
            return issues;
        }
        finally {
            ThreadLocalSearcherCache.stopAndCloseSearcherContext();
        }
        return issues;
    }
    
    @Override
    public Issue getIssueByIdForUser(Long companyId, Long id)
    {
        // Same permission path as getIssueByKeyForUser. It also treats a valid result that carries
        // no issue as not found.
        try {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            IssueService.IssueResult result = issueService.getIssue(loggedInUser, id);
            if (!result.isValid() || result.getIssue() == null) {
                return null;
            }
            return jiraObjectConverter.getIssue(result.getIssue(), loggedInUser);
        }
        catch (Exception e) {
            logger.error("Error in getIssueByIdForUser",e);
            return null;
        }
    }

    @Override
    public List<Issue> getEpicContainedIssuesForUser(Long companyId, Long customFieldId, Long issueId)
    {
        // Finds issues whose custom field holds the given issue id. For example, customFieldId
        // 10014 and issueId 20001 give "cf[10014]=20001". The search runs as the logged-in user,
        // and any failure leaves the list empty or partly filled.
        List<Issue> issues = new ArrayList<>();
        try {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            String jql = "cf[" + customFieldId + "]="+issueId;
            PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
            SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
            SearchResults<com.atlassian.jira.issue.Issue> results = searchService.search(loggedInUser, parseResult.getQuery(), filter);
            getIssuesFromSearchResult(issues, results, loggedInUser);
        }
        catch (Exception e) {
            logger.error("Error in getEpicContainedIssuesForUser",e);
        }
        return issues;
    }

    @Override
    public List<Issue> getEpicContainedIssuesByKey(Long companyId, String epicKey)
    {
        // The query is built with JqlQueryBuilder, matching the "Epic Link" field against the epic
        // key, so there is no parse step. Failures are printed to standard error rather than
        // logged, and the list is returned as far as it was filled.
        List<Issue> issues = new ArrayList<>();
        try {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
            com.atlassian.query.Query query = JqlQueryBuilder.newBuilder().where().field("Epic Link").eq(epicKey).buildQuery();
            SearchResults<com.atlassian.jira.issue.Issue> results = searchService.search(loggedInUser, query, filter);
            getIssuesFromSearchResult(issues, results, loggedInUser);
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        return issues;
    }
    
    /**
     * Appends converted issues to the caller's list rather than returning a new one. The accessor
     * is looked up by name at run time: getIssues first, then getResults. This lets the code work
     * against whichever of the two the SearchResults class on the classpath has. If neither
     * exists, nothing is added. On an exception, the issues appended before it stay in the list.
     */
    private void getIssuesFromSearchResult(List<Issue> issueList, SearchResults<com.atlassian.jira.issue.Issue> results, ApplicationUser appUser) {
        try {
            Method getIssues = getIssuesMethod();
            if (getIssues == null) {
                getIssues = getResultsMethod();
            }
            if (getIssues != null) {
                List<com.atlassian.jira.issue.Issue> issues = (List<com.atlassian.jira.issue.Issue>) getIssues.invoke(results);
                for (com.atlassian.jira.issue.Issue issue : issues) {
                    issueList.add(jiraObjectConverter.getIssue(issue, appUser));
                }
            }
        }
        catch (Exception e) {
            logger.error("Error in getIssuesFromSearchResult", e);
        }
    }
    
    /**
     * Returns null when SearchResults has no public getResults method, so the caller can tell the
     * accessor is absent.
     */
    private Method getResultsMethod() {
        try {
            return SearchResults.class.getMethod("getResults");
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }
    
    /**
     * Returns null when SearchResults has no public getIssues method; the caller then tries
     * getResults.
     */
    private Method getIssuesMethod() {
        try {
            return SearchResults.class.getMethod("getIssues");
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }
    
    @Override
    public List<User> getUsersInGroup(Long companyId, String group)
    {
        List<User> users = new ArrayList<>();
        // The group name is trimmed before lookup, so " devs " and "devs" find the same group.
        // Each member is converted with toUpRaiseUser.
        Collection<ApplicationUser> members = groupManager.getUsersInGroup(group.trim());
        for (ApplicationUser appUser : members) {
            users.add(toUpRaiseUser(appUser));
        }
        return users;
    }

    @Override
    public boolean isUserInGroup(Long companyId, String user, String group)
    {
        // The user argument is a Jira user key, not a username.
        ApplicationUser jiraUser = userManager.getUserByKey(user);
        return groupManager.isUserInGroup(jiraUser, group);
    }
    
    @Override
    public List<String> getGroupNamesForUser(Long companyId, String accountId, String userName)
    {
        // Looks up groups by username only; accountId is not read. The names are copied into a new
        // list owned by the caller.
        List<String> users = new ArrayList<>();
        users.addAll(userUtil.getGroupNamesForUser(userName));
        return users;
    }

    @Override
    public boolean groupExists(Long companyId, String group)
    {
        return groupManager.groupExists(group);
    }

    @Override
    public List<WorkLogVo> getUserWorkLog(Long companyId, Long issueId)
    {
        // Maps each worklog of the issue to a WorkLogVo. companyId is always set to null here.
        // "started" is the start date formatted with milliseconds and a numeric zone offset, next
        // to the raw dateStarted value.
        MutableIssue issueObject = issueManager.getIssueObject(issueId);
        List<Worklog> workLogs = worklogManager.getByIssue(issueObject);
        List<WorkLogVo> workLogVos = new LinkedList<WorkLogVo>();
        for (Worklog worklog : workLogs) {
            WorkLogVo workLogVo = new WorkLogVo();
            workLogVo.setWorkLogAuthor(worklog.getAuthorKey());
            workLogVo.setComment(worklog.getComment());
            workLogVo.setCompanyId(null);
            workLogVo.setDateStarted(worklog.getStartDate());
            workLogVo.setIssueId(worklog.getIssue().getId());
            workLogVo.setTimeSpentSeconds(worklog.getTimeSpent());
            workLogVo.setWorkLogId(worklog.getId());
            workLogVo.setWorkLogUpdateAuthor(worklog.getUpdateAuthorKey());
            workLogVo.setStarted(DateFormatter.formatDate(worklog.getStartDate(), false, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            workLogVos.add(workLogVo);
        }
        return workLogVos;
    }

    @Override
    public List<Long> getDeletedWorkLogIds(Long companyId, Long since)
    {
        // The since value is passed unchanged to the worklog manager as the cut-off; only the ids
        // of the deleted worklogs are kept.
        List<DeletedWorklog> worklogsDeletedSince = worklogManager.getWorklogsDeletedSince(since);
        List<Long> deletedIds = new LinkedList<>();
        for (DeletedWorklog deletedWorklog : worklogsDeletedSince) {
            deletedIds.add(deletedWorklog.getId());
        }
        return deletedIds;
    }
    
    @Override
    public Map<String, String> validateJql(Long companyId, String jql)
    {
        // Both entries are strings. Invalid JQL gives {valid=false, total=0}. Valid JQL whose
        // count fails gives valid=true with total=0.
        Map<String, String> result = new HashMap<>();
        result.put("valid", Boolean.FALSE.toString());
        long total = 0;
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
        if (parseResult.isValid()) {
            result.put("valid", Boolean.TRUE.toString());
            try {
                // Like getIssuesByJql, this count respects the user's permissions.
                total = searchService.searchCount(loggedInUser, parseResult.getQuery());
            }
            catch (SearchException e) {
                logger.error("error in validateJql", e);
            }
        }
        result.put("total", String.valueOf(total));
        return result;
    }
    
    @Override
    public String getUpraiseLogo()
    {
        return null;
    }

    @Override
    public List<Issue> getWorkLogIssues(Long companyId, String jql, User user)
    {
        List<Issue> issues = new LinkedList<>();
        // preCall prepares Jira's thread-local state before the search, and postCall tears it down
        // afterwards, receiving the DummyLogger.
        JiraThreadLocalUtil component = ComponentAccessor.getComponent(JiraThreadLocalUtil.class);
        component.preCall();
        DummyLogger log = new DummyLogger("JiraServiceImpl");
        try {
            issues = getIssuesByJql(null, jql, user);
            component.postCall(log);
        }
        catch (Throwable e) {
            // Throwable is caught, so a failure returns the initial empty list because the
            // assignment never happened.
            logger.error("Error in getIssuesFromSearchResult",e);
        }
        return issues;
    }
    
    @Override
    public boolean hasProjectAccess(Long companyId, Long projectId)
    {
        try {
            // Checks the Browse Projects permission for the logged-in user. An unknown project id
            // or any exception gives false.
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            Project project = projectManager.getProjectObj(projectId);
            if (project == null) {
                return false;
            }
            return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, loggedInUser);
        }
        catch (Exception e) {
            logger.error("Error in hasProjectAccess", e);
            return false;
        }
    }

    @Override
    public Set<User> getUsersForBulkSync(Long companyId, Set<String> accountIds) {
        // Same lookup as getUsers: unknown keys are dropped and a null set gives an empty set.
        return getUsers(companyId, accountIds);
    }
    
    @Override
    public Map<String, Object> getIssueField(Long companyId, String fieldId)
    {
        // Returns {value=id, label=name} for any field Jira knows, system or custom. For example,
        // "summary" might map to value "summary" with its display name as label. An unknown id
        // gives null.
        Field fieldObj = fieldManager.getField(fieldId);
        if (fieldObj != null) {
            Map<String,Object> field = new HashMap<>();
            field.put("value", fieldObj.getId());
            field.put("label", fieldObj.getName());
            return field;
        }
        return null;
    }

    @Override
    public boolean checkIssueFieldIsCustom(Long companyId, String fieldId)
    {
        // Jira decides this from the id string, so an id such as "customfield_10010" counts as
        // custom and "summary" does not.
        return customFieldManager.isCustomField(fieldId);
    }

    @Override
    public Object getCustomFieldValue(Long companyId,Long issueId, String fieldId)
    {
        // fieldId is the string form of the custom field id. The raw value object is returned
        // without any conversion, so its type depends on the field type.
        MutableIssue issue = issueManager.getIssueObject(issueId);
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);      
        return issue.getCustomFieldValue(customField);
    }
    
    @Override
    public double getSystemFieldValue(Long companyId, Long issueId, String fieldId)
    {
        // Only four field ids are recognised; any other id returns 0.0. Each value is converted to
        // a string and parsed, so a null value becomes "null", fails isCreatable and also gives
        // 0.0.
        double value= 0.0;
        Object valObject = null;
        MutableIssue issue = issueManager.getIssueObject(issueId);
        if ("timespent".equals(fieldId)){
            valObject = issue.getTimeSpent();
        }
        else if ("timeoriginalestimate".equals(fieldId)){
            valObject = issue.getOriginalEstimate();
        }
        else if ("workratio".equals(fieldId)) {
            // The work ratio is a percentage computed here. For example, 3600 seconds spent
            // against a 7200-second estimate gives 50.0. A zero estimate produces Infinity or NaN,
            // whose string form isCreatable rejects, so 0.0 is returned.
            Object  timeSpentObject = issue.getTimeSpent();
            Object originalEstimateObject = issue.getOriginalEstimate();
            if(NumberUtils.isCreatable(String.valueOf(timeSpentObject)) && NumberUtils.isCreatable(String.valueOf(originalEstimateObject)))
            {
                double timeSpent =NumberUtils.toDouble(String.valueOf(timeSpentObject));
                double originalEstimate =NumberUtils.toDouble(String.valueOf(originalEstimateObject));
                valObject = (timeSpent/originalEstimate*100); 
            }
        }
        else if ("timeestimate".equals(fieldId)){
            valObject = issue.getEstimate();
        }      
        if(valObject != null && NumberUtils.isCreatable(String.valueOf(valObject)))
        {
            value = NumberUtils.toDouble(String.valueOf(valObject));
        }
        return value;
    }
    
    @Override
    public double getSatisfactionFieldValue(Object proVal)
    {
        // Compares the whole toString of the value with five fixed strings and maps them to
        // ratings from 1.0 to 5.0. A null value, or a string that differs in any character, falls
        // through to 0.0.
        double value= 0.0;
        if (proVal != null) {
            switch (proVal.toString()) {
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0":
                    return 1.0;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19":
                    return 2.0;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472":
                    return 3.0;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb":
                    return 4.0;
                case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24":
                   return 5.0;
                default:
                    break;
            }
        }
        return value;
    }

    @Override
    public boolean isNextGenProject(Long companyId, Long projectId)
    {
        return false;
    }

    @Override
    public List<Issue> getChildIssues(Long companyId, Long parentIssueId) {
        // For example, parentIssueId 10001 gives the query "parent = 10001", which then runs
        // through the paged private search 50 issues at a time.
        ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();//get logged in user.
        // Child issues are found by JQL on parent. The search respects the logged-in user's
        // permissions.
        return getIssuesByJql(companyId, "parent = " + parentIssueId, appUser);
    }
    
    @Override
    public boolean isJiraAdmin(Long companyId)
    {
        // True only when the logged-in user holds Jira's global Administer permission.
        ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean isJiraAdmin = false;
        GlobalPermissionManager gpMgr = ComponentAccessor.getGlobalPermissionManager();
        if(gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER, appUser)){
            isJiraAdmin = true;
        }
        return isJiraAdmin;
    }

    @Override
    public User hrmsGetUserByField(Long companyId, String fieldVal) {
        // The field value is treated as a Jira username.
        return getUserByName(fieldVal);
    }

    @Override
    public List<String> getGroupNamesForUserWithoutContext(Long companyId, String accountId, String userName) {
        // Behaves exactly like getGroupNamesForUser; there is no separate code path without
        // context here.
        return getGroupNamesForUser(companyId, accountId, userName);
    }

    @Override
    public boolean isUserInGroupWithoutContext(Long companyId, String user, String group) {
        // Behaves exactly like isUserInGroup, so user is again a Jira key.
        return isUserInGroup(companyId, user, group);
    }

    @Override
    public String getLocale(Long companyId) {
        // The user's "jira.user.locale" preference is used when it is set. Otherwise the locale
        // from LocaleManager is formatted as language_country. For example, language en and
        // country US give "en_US", language alone gives "en", and an empty language gives "".
        ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String locale = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(appUser).getString("jira.user.locale");
        
        if(StringUtils.isBlank(locale)) {
            Locale systemLocale = ComponentAccessor.getLocaleManager().getLocaleFor(appUser);
            StringBuilder localeStr = new StringBuilder("");
            if(!systemLocale.getLanguage().isEmpty()) {
                localeStr.append(systemLocale.getLanguage());

                if(!systemLocale.getCountry().isEmpty()) {
                    localeStr.append("_").append(systemLocale.getCountry());
                }
            }
            locale = localeStr.toString();
        }
        
        return locale;
    }

    @Override
    public PluginVo getPluginDetails(Long companyId) {
        return null;
    }

    @Override
    public String getLoginRedirectUrl(HttpServletRequest req)
    {
        // Returns null for a logged-in user. Otherwise it returns the login URI, carrying the
        // current request's full URL as the place to return to after login.
        return jiraAuthenticationContext.isLoggedInUser() ? null : loginUriProvider.getLoginUri(getUri(req)).toASCIIString();
    }
    
    private URI getUri(HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is appended by hand. For example,
        // ".../page" with query "a=1" becomes ".../page?a=1", which keeps the user's parameters
        // across the login redirect.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }


    @Override
    public boolean hasApplicationAccess(Long companyId, String accountId)
    {
        // True when the user with this key holds any application role.
        ApplicationUser appUser = userManager.getUserByKey(accountId);
        return applicationRoleManager.hasAnyRole(appUser);
    }

    @Override
    public Set<User> searchUsersByQuery(Long companyId, String query)
    {
        return null;
    }

    @Override
    public void updateSyntheticTestMetric(JsonArray jsonArray) {
    }

    @Override
    public boolean canEditJiraGadget(Long companyId, String accountId, long gadgetId)
    {
        // Follows gadget id to portlet configuration, then to its dashboard fetched as the user,
        // and requires view-and-edit share rights. An unknown gadget or a dashboard the user
        // cannot get yields false.
        ApplicationUser appUser = userManager.getUserByKey(accountId);
        PortletConfiguration gadgetConfig = portletConfigurationManager.getByPortletId(gadgetId);
        PortalPage dashboard = Optional.ofNullable(gadgetConfig).map(gc -> portalPageManager.getPortalPage(appUser, gc.getDashboardPageId())).orElse(null);
        return (dashboard != null && portalPageManager.hasShareRights(appUser, dashboard, ShareRights.VIEW_EDIT));
    }

    @Override
    public List<String> reportPersonalData(Long companyId, JsonObject object)
    {
        return Collections.emptyList();
    }
    
    @Override
    public List<Long> getPermittedProjects(Long companyId, String accountId)
    {
        // Returns the ids of every project the user with this key may browse.
        ApplicationUser appUser = userManager.getUserByKey(accountId);
        Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS , appUser);
        return projects.stream().map(Project::getId).collect(Collectors.toList());
    }

    @Override
    public Boolean isAddonUnInstalled(Long companyId)
    {
        return false;
    }

    @Override
    public String getRecentMigrations(Long companyId)
    {
        return null;
    }

    @Override
    public void updateMigration(Long companyId, String transferId)
    {
        
    }

    @Override
    public void setIssueProperty(Long companyId, String accountId,Long issueId, String issuePropertiesJson)
    {
        try {
            // Writes the JSON under the property key "upraiseokr" on entity type "Issue". The
            // validation result is constructed here from an empty error collection and the input,
            // then passed straight to setProperty. A failed or thrown result is only logged; the
            // caller is not told.
            ApplicationUser appUser = userManager.getUserByKey(accountId);
            
            EntityPropertyService.EntityPropertyInput epi  = new EntityPropertyService.EntityPropertyInput(issuePropertiesJson, "upraiseokr", issueId,"Issue");
            ErrorCollection errorCollection = new SimpleErrorCollection();
            EntityPropertyService.SetPropertyValidationResult propertyValidationResult = new EntityPropertyService.SetPropertyValidationResult(errorCollection,Option.option(epi));
            EntityPropertyService.PropertyResult propertyResult = issuePropertyService.setProperty(appUser,propertyValidationResult);
            if (!propertyResult.isValid()) {
                String error = "Exception at setIssueProperty, company_id = " + companyId + " issue_id = " + issueId + " issueProperties_Json = " + issuePropertiesJson;
                logger.error(error);
            }
        }
        catch (Exception e) {
            logger.error("Exception at setIssueProperty, companyId = " + companyId + " issueId = " + issueId + " issuePropertiesJson = " + issuePropertiesJson, e);
        }
    }

    @Override
    public void deleteIssueProperty(Long companyId, String accountId, Long issueId)
    {
        try {  
            // Reads the "upraiseokr" property as the given user first, and builds the delete
            // request from the entity property that this read returns. Any exception is logged and
            // swallowed.
            ApplicationUser appUser = userManager.getUserByKey(accountId);
            //get property 
            EntityPropertyService.PropertyResult propertyResult = issuePropertyService.getProperty(appUser,issueId, "upraiseokr");
            if (propertyResult.isValid()) {
                ErrorCollection errorCollection = new SimpleErrorCollection(); 
                // Only delete when the issue actually has the property.
                EntityPropertyService.DeletePropertyValidationResult   propertyValidationResult = new EntityPropertyService.DeletePropertyValidationResult(errorCollection,propertyResult.getEntityProperty());
                issuePropertyService.deleteProperty(appUser, propertyValidationResult);
            }          
        } catch (Exception e) {
            logger.error("Exception at deleteIssueProperty, companyId = " + companyId + " issueId = " + issueId + " accountId = " + accountId, e);
        }

    }



}
