/*
 * Adapts Jira's server-side managers and services to the JiraService interface, returning the
 * application's own value objects for users, issues, custom fields, work logs, groups, permissions
 * and issue properties. User lookups funnel through toUpRaiseUser, and Jira issues go through
 * JiraObjectConverter, sometimes with the user the issue was read for. Issue searches share one
 * pattern: parse JQL as a given user, run the search with a PagerFilter, and pull the issues out
 * through getIssuesFromSearchResult, which finds the results accessor by reflection. Some methods
 * act as the logged-in user from the authentication context, and others act as a user looked up by
 * key. Many failures are logged and turned into an empty list, null, false or zero rather than
 * thrown.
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

/**
 * Registered as a Spring component so that the JiraService interface resolves to this class. All
 * state lives in final collaborator fields set once in the constructor, apart from the logger.
 */
@Component
public class JiraServiceImpl implements JiraService {

	/**Names of the issue link types whose outward links mark an issue as part of an epic's contained list.
	*/
	//TODO Bring this functionality into properties/xml file
	private static final String[] LEGAL_SUB_EPIC_LINKS = {"Epic-Story Link"};

	private final ProjectManager projectManager;
	private final GroupManager groupManager;
	private final IssueManager issueManager;
	private final UserManager userManager;
	private final WorklogManager worklogManager;
	private final UserUtil userUtil;
	private final TimeZoneService tzService;
	private final PermissionManager permissionManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final CustomFieldManager customFieldManager;
	private final FieldManager fieldManager;
	private final IssueLinkManager issueLinkManager;
	private final IssueService issueService;
	private final AvatarService avatarService;
	private Logger logger = LoggerFactory.getLogger(JiraServiceImpl.class);
	private final SearchService searchService;
	private final JiraObjectConverter jiraObjectConverter;
	private final LoginUriProvider loginUriProvider;
    private final ApplicationRoleManager applicationRoleManager;
    private final PortalPageManager portalPageManager;
    private final PortletConfigurationManager portletConfigurationManager;
	private final IssuePropertyService issuePropertyService;

	/**
	 * Spring injects the Jira components, which are marked with ComponentImport, and the local
	 * JiraObjectConverter bean. Each one is stored in a final field, except the
	 * ManagedConfigurationItemService argument, which is not kept.
	 */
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
	public Integer updateAddonProperty(Long companyId, String propertyKey, String value) {
		//TODO Need to handle this
		return 200;

	}

	/**
	 * Writes the value as a string into the extended preferences of the user found by key, then
	 * returns 200 without checking the outcome.
	 */
	@Override
	public Integer updateUserProperty(Long companyId, String propertyKey, String value, String userKey) {
		ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(userManager.getUserByKey(userKey))
				.setString(propertyKey, value);
		return 200;
	}

	@Override
	public User getUserByName(String name) {
		ApplicationUser appUser = userManager.getUserByName(name);
		return toUpRaiseUser(appUser);
	}

	@Override
	public User getUserByKey(String userKey) {
		ApplicationUser appUser = userManager.getUserByKey(userKey);
		return toUpRaiseUser(appUser);
	}

	/**
	 * Builds a UserVo from a Jira user, or returns null when given null so that callers can skip
	 * unknown users. The key fills two constructor slots, and the first slot stays null. Time
	 * zone, active status, e-mail and four avatar URLs are added. Each avatar URL is requested
	 * with appUser as both the viewing user and the avatar owner.
	 */
	private User toUpRaiseUser(ApplicationUser appUser) {
		User user = null;
		if(appUser != null) {
			user = new UserVo(null, appUser.getKey(), appUser.getKey(), appUser.getName(),
					appUser.getDisplayName());
			user.setEmail(appUser.getEmailAddress());
			user.setTimeZone(getTimeZone(appUser));
			// Maps Jira's active flag onto the two User status constants.
			user.setStatus(appUser.isActive() ? User.ACTIVE : User.INACTIVE);

			URI smallURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.SMALL);
			URI normalURI = avatarService.getAvatarAbsoluteURL(appUser, appUser,  Avatar.Size.NORMAL);
			URI mediumURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.MEDIUM);
			URI largeURI = avatarService.getAvatarAbsoluteURL(appUser, appUser, Avatar.Size.LARGE);

			// Every size must yield a URI here, because toString is called on each one without a
			// null check.
			AvatarVo avatarVo = new AvatarVo(smallURI.toString(), normalURI.toString(), mediumURI.toString(), largeURI.toString());
			user.setAvatarUrls(avatarVo);
		}

		return user;
	}

	/**
	 * Group names are filled in only when asked for and only for a user that was found. The lookup
	 * goes by username, taken from the converted user rather than from accountId.
	 */
	@Override
	public User getUser(Long companyId, String accountId, boolean setGroups) {
		User user = getUserByKey(accountId);
		if(setGroups && user != null) {
			user.setGroupNames(getGroupNamesForUser(companyId, accountId, user.getUsername()));
		}
		return user;
	}

	/**
	 * Unknown keys are skipped, and a null key set gives an empty set. For keys {a, b} where only
	 * a exists, the result holds one user.
	 */
	@Override
	public Set<User> getUsers(Long companyId, Set<String> userKeys) {
		Set<User> users = new HashSet<>();
		if(userKeys != null) {
			for(String key: userKeys) {
				User u = getUserByKey(key);
				if(u != null) {
					users.add(u);
				}
			}
		}
		return users;
	}


	/**
	 * Reads the time zone that Jira resolves for this user's context. The code falls back to "UTC"
	 * when no info comes back or its ID is blank.
	 */
	private String getTimeZone(ApplicationUser user) {
		JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
		TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);
		return tzInfo != null && StringUtils.isNotBlank(tzInfo.getTimeZoneId()) ? tzInfo.getTimeZoneId() : "UTC";
	}

	@Override
	public JsonObject updateProjectProperty(Long projectId, String propertyKey, String value) {
		//TODO Need to handle this
		return null;
	}

	/**
	 * True only when the field is found and its numeric ID is positive, so a missing field gives
	 * false instead of an error.
	 */
	@Override
	public boolean checkCustomFieldExists(Long companyId, Long fieldId) {
		CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
		return customField != null && customField.getIdAsLong() > 0;
	}

	@Override
	public JiraCustomField getCustomField(Long companyId, Long fieldId) {
		CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
		return jiraObjectConverter.getCustomField(customField);
	}

	/**
	 * A null list from the manager is treated as empty, so this never returns null. Each field
	 * goes through the converter in manager order.
	 */
	@Override
	public List<JiraCustomField> getCustomFields(Long companyId) {
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		return Optional.ofNullable(fields).orElse(Collections.emptyList()).stream().map(jiraObjectConverter::getCustomField).collect(Collectors.toList());
	}

	@Override
	public Long getEpicCustomFieldOfIssue(Long companyId) {
		return null;
	}

	/**
	 * Collects the destination issues of the outward links from issueId whose link type name is in
	 * LEGAL_SUB_EPIC_LINKS. Other link types, and links with no destination object, are left out.
	 * Issues are converted without a user, so no per-user view applies.
	 */
	@Override
	public List<Issue> getEpicContainedIssues(Long companyId, Long customFieldId, Long issueId) {
		List<Issue> issueList = new ArrayList<>();
		List<String> legalLinks = Arrays.asList(LEGAL_SUB_EPIC_LINKS);
		List<IssueLink> jiraIssueLinks = issueLinkManager.getOutwardLinks(issueId);

		for(IssueLink iLink: jiraIssueLinks) {
			if(legalLinks.contains(iLink.getIssueLinkType().getName())) {
				com.atlassian.jira.issue.Issue issueObj = iLink.getDestinationObject();
				if(issueObj != null) {
					issueList.add(jiraObjectConverter.getIssue(issueObj, null));
				}
			}

		}

		return issueList;
	}

	@Override
	public JsonObject deleteProjectProperty(Long projectId, String propertyKey, String value) {
		//TODO handle this
		return null;
	}

	@Override
	public User getUserByEmail(Long companyId, String email) {
		return null;
	}

	@Override
	public JsonObject updateProjectProperty(Long companyId, String projectKey, String propertyKey, String value) {
		//TODO handle this
		return null;
	}

	@Override
	public Boolean checkAddonInstalled(Long companyId) {
		return false;
	}

	/**
	 * Loads the issue straight from IssueManager with no permission check and converts it without
	 * a user.
	 */
	@Override
	public Issue getIssueByKey(Long companyId, String key) {
		MutableIssue issue = issueManager.getIssueObject(key);
		return jiraObjectConverter.getIssue(issue, null);
	}

	/**
	 * Reads the issue through IssueService as the logged-in user, so visibility rules apply. An
	 * invalid result, which includes a missing or hidden issue, gives null. Any exception is
	 * logged and also gives null.
	 */
	@Override
	public Issue getIssueByKeyForUser(Long companyId, String key) {
		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			IssueService.IssueResult result = issueService.getIssue(loggedInUser, key);
			if(!result.isValid()) {
				return null;
			}
			return jiraObjectConverter.getIssue(result.getIssue(), loggedInUser);
		}catch (Exception e){
			logger.error("Error in getIssueByKeyForUser", e);
		}
		return null;
	}

	/**
	 * Like getIssueByKey, this loads the issue by numeric ID with no permission check.
	 */
	@Override
	public Issue getIssueById(Long companyId, Long id) {
		MutableIssue issue = issueManager.getIssueObject(id);
		return jiraObjectConverter.getIssue(issue, null);
	}

	/**
	 * Issues are fetched in one bulk call and converted without a user. A null or empty result
	 * from the manager gives an empty list.
	 */
	@Override
	public List<Issue> getIssuesByIds(Long companyId, List<Long> ids) {
		List<com.atlassian.jira.issue.Issue> issueObjects = issueManager.getIssueObjects(ids);
		List<Issue> issues = new ArrayList<>();
		if(issueObjects != null && !issueObjects.isEmpty()) {
			issueObjects.stream().forEach(issue -> issues.add(jiraObjectConverter.getIssue(issue, null)));
		}
		return issues;
	}

	/**
	 * Resolves the application user by key, then delegates to the paginated search below.
	 */
	@Override
	public List<Issue> getIssuesByJql(Long companyId, String jql, User user) {
		ApplicationUser jiraUser = userManager.getUserByKey(user.getKey());
		return getIssuesByJql(companyId, jql, jiraUser);

	}

	/**
	 * Runs the JQL as appUser in pages of 50. The count comes first and fixes how many pages to
	 * fetch. With a total of 120 the code gets ceil(120 / 50.0) = 3 pages, starting at 0, 50 and
	 * 100, where each next start comes from getNextStart. A total of 0 gives no pages, and invalid
	 * JQL gives an empty list. On an exception, the issues gathered so far are returned.
	 */
	private List<Issue> getIssuesByJql(Long companyId, String jql, ApplicationUser appUser) {
		int startAt = 0;
		// Kept as a Double so that total / maxResults is floating-point division and the ceiling
		// rounds up a partial last page.
		Double  maxResults = 50.0;
		List<Issue> issueList = new ArrayList<>();
		try {
			// Opens the thread-local searcher context for the searches below. The finally block
			// closes it on every exit path, including the early return in the catch.
			ThreadLocalSearcherCache.startSearcherContext();

			SearchService.ParseResult parseResult = searchService.parseQuery(appUser, jql);

			if (parseResult.isValid()) {
				long total = searchService.searchCount(appUser, parseResult.getQuery());
				int pages = (int) Math.ceil(total / maxResults);
				for (int i = 0; i < pages; i++) {
					// Each page's filter takes the start offset from the previous page's results.
					PagerFilter<Object> filter = new PagerFilter<Object>(startAt, maxResults.intValue());

					SearchResults<com.atlassian.jira.issue.Issue> results = searchService
							.search(appUser, parseResult.getQuery(), filter);
					startAt = results.getNextStart();

					getIssuesFromSearchResult(issueList, results, appUser);
				}
			}
		}catch(Exception e) {
			logger.error("Error in getIssuesByJql", e);
			return issueList;
		}finally {
			ThreadLocalSearcherCache.stopAndCloseSearcherContext();
		}

		return issueList;
	}

	@Override
	public List<Issue> getIssuesByKeys(Long companyId, List<String> keys) {
		return Collections.emptyList();
	}

	@Override
	public String getUserEmail(String accountId, Long companyId) {
		ApplicationUser appUser = userManager.getUserByKey(accountId);
		return Optional.ofNullable(appUser).map(ApplicationUser::getEmailAddress).orElse("");
	}

	@Override
	public Map<String, String> getUserEmailBulk(Set<String> accountIds, Long companyId) {
		Map<String, String> userEmails = new HashMap<>();

		accountIds.stream().forEach(x -> {
			ApplicationUser user = userManager.getUserByKey(x);
			if(user != null) {
				userEmails.put(x, user.getEmailAddress());
			}
		});

		return userEmails;
	}

	@Override
	public String getCurrentAppVersion(Long companyId) {
		return null;
	}

	/**
	 * Searches as the user with the given key for the listed IDs in one unbounded page. For ids
	 * [10, 11] the JQL is "id in (10, 11)". Issues the user cannot see are simply absent from the
	 * result, and errors are logged and give the partial list.
	 */
	@Override
	public List<Issue> getIssuesByIdsForUser(Long companyId, String userAccountId, List<Long> ids) {
		List<Issue> issues = new ArrayList<>();
		try {
			ApplicationUser appUser = userManager.getUserByKey(userAccountId);

			// StringUtils.join puts ", " between the IDs inside the parentheses.
			String jql ="id in ("+	StringUtils.join(ids, ", ")+")";
			// A page size of Integer.MAX_VALUE fetches every match in a single search.
			PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
			ThreadLocalSearcherCache.startSearcherContext();
			SearchService.ParseResult parseResult = searchService.parseQuery(appUser, jql);
			SearchResults<com.atlassian.jira.issue.Issue> results = searchService
					.search(appUser, parseResult.getQuery(), filter);
			getIssuesFromSearchResult(issues, results, appUser);
		}catch(Exception e) {
			logger.error("Error in getIssuesByIdsForUser", e);
			return issues;
		}finally {
			ThreadLocalSearcherCache.stopAndCloseSearcherContext();
		}

		return issues;
	}

	/**
	 * Same as getIssueByKeyForUser but by numeric ID. It also returns null when a valid result
	 * carries no issue.
	 */
	@Override
	public Issue getIssueByIdForUser(Long companyId, Long id) {
		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			IssueService.IssueResult result = issueService.getIssue(loggedInUser, id);
			if(!result.isValid() || result.getIssue() == null) {
				return null;
			}
			return jiraObjectConverter.getIssue(result.getIssue(), loggedInUser);
		}catch (Exception e){
			logger.error("Error in getIssueByIdForUser", e);
		}
		return null;
	}

	/**
	 * Finds issues whose custom field customFieldId equals issueId, searching as the logged-in
	 * user. For a field ID of 10100 and an issue ID of 20000 the JQL is "cf[10100]=20000". No
	 * searcher context is opened here. Exceptions are logged and give whatever was collected.
	 */
	@Override
	public List<Issue> getEpicContainedIssuesForUser(Long companyId, Long customFieldId, Long issueId) {
		List<Issue> issues = new ArrayList<Issue>();
		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

			String jql = "cf["+customFieldId+"]="+issueId;
			PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
			SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
			SearchResults<com.atlassian.jira.issue.Issue> results = searchService
					.search(loggedInUser, parseResult.getQuery(), filter);
			getIssuesFromSearchResult(issues, results, loggedInUser);
		}catch(Exception e) {
			logger.error("Error in getEpicContainedIssuesForUser", e);
		}
		return issues;
	}

	/**
	 * Searches as the logged-in user for issues whose "Epic Link" field equals epicKey, fetching
	 * all matches in one page. Exceptions are printed with their stack trace rather than logged,
	 * and the list built so far is returned.
	 */
	@Override
	public List<Issue> getEpicContainedIssuesByKey(Long companyId, String epicKey) {
		List<Issue> issues = new ArrayList<>();

		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

			// epicKey is appended unquoted, so the JQL reads, for example, "Epic Link" = KEY-1.
			String jql = "\"Epic Link\" = " + epicKey;
			PagerFilter<Object> filter = new PagerFilter<Object>(0, Integer.MAX_VALUE);
			SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
			SearchResults<com.atlassian.jira.issue.Issue> results = searchService
					.search(loggedInUser, parseResult.getQuery(), filter);
			getIssuesFromSearchResult(issues, results, loggedInUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return issues;
	}

	/**
	 * Reads the issues from the search results through whichever accessor the running Jira version
	 * provides ({@code getIssues} or {@code getResults}).
	 */
	@SuppressWarnings("unchecked")
	private void getIssuesFromSearchResult(List<Issue> issueList,  SearchResults<com.atlassian.jira.issue.Issue> results, ApplicationUser appUser) {
		try {
			// getIssues is tried first and getResults only when it is absent, so whichever
			// accessor the running SearchResults class offers is used. If neither exists, nothing
			// is added. Failures during invoke or conversion are logged, and issues added before
			// the failure stay in issueList.
			Method getIssues = getIssuesMethod();
			if(getIssues == null) {
				getIssues = getResultsMethod();
			}
			if(getIssues != null) {
				List<com.atlassian.jira.issue.Issue> issues = (List<com.atlassian.jira.issue.Issue>) getIssues.invoke(results);
				for(com.atlassian.jira.issue.Issue issue: issues) {
					issueList.add(jiraObjectConverter.getIssue(issue, appUser));
				}
			}
		}catch(Exception e) {
			logger.error("Error in getIssuesFromSearchResult", e);
		}
	}

	/**
	 * Returns null instead of throwing when SearchResults has no public getResults method or
	 * reflection is denied.
	 */
	private Method getResultsMethod() {
		try {
			return SearchResults.class.getMethod("getResults");
		} catch (NoSuchMethodException | SecurityException e) {
		}
		return null;
	}

	/**
	 * Returns null instead of throwing when SearchResults has no public getIssues method or
	 * reflection is denied.
	 */
	private Method getIssuesMethod() {
		try {
			return SearchResults.class.getMethod("getIssues");
		} catch (NoSuchMethodException | SecurityException e) {
		}
		return null;
	}

	/**
	 * The group name is trimmed before lookup, so " devs " and "devs" match the same group. Each
	 * member is converted with toUpRaiseUser.
	 */
	@Override
	public List<User> getUsersInGroup(Long companyId, String group) {
		List<User> users = new ArrayList<>();
		Collection<ApplicationUser> members = groupManager.getUsersInGroup(group.trim());
		for(ApplicationUser appUser: members) {
			users.add(toUpRaiseUser(appUser));
		}
		return users;
	}

	/**
	 * Despite the parameter name, user is treated as a user key and resolved before the group
	 * check.
	 */
	@Override
	public boolean isUserInGroup(Long companyId, String user, String group) {
		ApplicationUser jiraUser = userManager.getUserByKey(user);
		return groupManager.isUserInGroup(jiraUser, group);
	}

	/**
	 * Only userName is used for the lookup. The names are copied into a new ArrayList, so the
	 * caller can change the returned list.
	 */
	@Override
	public List<String> getGroupNamesForUser(Long companyId, String accountId, String userName) {
		List<String> users = new ArrayList<>();
		users.addAll(userUtil.getGroupNamesForUser(userName));
		return users;
	}

	@Override
	public boolean groupExists(Long companyId, String group) {
		return groupManager.groupExists(group);
	}

	/**
	 * Maps each work log of the issue to a WorkLogVo, keeping the order the manager returns. The
	 * start date is stored twice: as the raw date and as a string formatted with the ISO-like
	 * pattern shown, which includes milliseconds and a numeric zone offset. The companyId is set
	 * to null on every entry.
	 */
	@Override
	public List<WorkLogVo> getUserWorkLog(Long companyId, Long issueId) {
		MutableIssue issueObject = issueManager.getIssueObject(issueId);
		List<Worklog> workLogs = worklogManager.getByIssue(issueObject);

		List<WorkLogVo> workLogVos = new LinkedList<>();

		for(Worklog worklog: workLogs){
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

	/**
	 * Passes since unchanged to the work log manager and returns only the IDs of the deleted
	 * entries, in the order given.
	 */
	@Override
	public List<Long> getDeletedWorkLogIds(Long companyId, Long since) {
		List<DeletedWorklog> worklogsDeletedSince = worklogManager.getWorklogsDeletedSince(since);
		List<Long> deletedIds = new LinkedList<>();
		for(DeletedWorklog deletedWorklog: worklogsDeletedSince){
			deletedIds.add(deletedWorklog.getId());
		}
		return deletedIds;
	}

	/**
	 * Returns a string map with "valid" and "total". Invalid JQL gives valid=false and total=0.
	 * Valid JQL gives valid=true plus the match count for the logged-in user. If counting fails,
	 * valid stays true and total stays 0.
	 */
	@Override
	public Map<String, String> validateJql(Long companyId, String jql) {
		Map<String, String> result = new HashMap<>();
		result.put("valid", Boolean.FALSE.toString());
		long total = 0;
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

		SearchService.ParseResult parseResult = searchService.parseQuery(loggedInUser, jql);
		if (parseResult.isValid()) {
			result.put("valid", Boolean.TRUE.toString());
			try {
				total = searchService.searchCount(loggedInUser, parseResult.getQuery());
			} catch (SearchException e) {
				logger.error("error in validateJql", e);
			}
		}
		result.put("total", String.valueOf(total));
		return result;
	}

	@Override
	public String getUpraiseLogo() {
		return null;
	}

	/**
	 * Runs the search inside JiraThreadLocalUtil's preCall/postCall pair, which prepares and then
	 * clears Jira's per-thread state around the work. It delegates to the User overload of
	 * getIssuesByJql, which resolves the user by key. Any Throwable is logged and the empty list
	 * is returned.
	 */
	@Override
	public List<Issue> getWorkLogIssues(Long companyId, String jql, User user) {
		List<Issue> issues = new LinkedList<>();

		JiraThreadLocalUtil component = ComponentAccessor.getComponent(JiraThreadLocalUtil.class);
		component.preCall();
		DummyLogger log = new DummyLogger("JiraServiceImpl");
		try {
			issues = this.getIssuesByJql(null, jql, user);
			component.postCall(log);
		} catch (Throwable e) {
			logger.error("Error in getIssuesFromSearchResult", e);
		}

		return issues;
	}

	/**
	 * True only when the project exists and the logged-in user holds Browse Projects on it. A
	 * missing project or any exception gives false.
	 */
	@Override
	public boolean hasProjectAccess(Long companyId, Long projectId) {
		try {
			ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			Project project = projectManager.getProjectObj(projectId);
			if (project == null)
				return false;
			return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, loggedInUser);
		} catch (Exception e) {
			logger.error("Error in hasProjectAccess", e);
		}
		return false;
	}

	@Override
	public Set<User> getUsersForBulkSync(Long companyId, Set<String> accountIds) {
		return getUsers(companyId, accountIds);
	}

	/**
	 * Returns a two-entry map of the field's ID under "value" and its name under "label", or null
	 * when the field ID is unknown.
	 */
	@Override
	public Map<String, Object> getIssueField(Long companyId, String fieldId) {
		Field fieldObj = fieldManager.getField(fieldId);
		if (fieldObj != null) {
			Map<String, Object> field = new HashMap<>();
			field.put("value", fieldObj.getId());
			field.put("label", fieldObj.getName());
			return field;
		}
		return null;
	}

	@Override
	public boolean checkIssueFieldIsCustom(Long companyId, String fieldId) {
		return customFieldManager.isCustomField(fieldId);
	}

	/**
	 * Reads the raw value of the custom field, looked up by its string ID, from the issue. The
	 * type of the returned object depends on the field type.
	 */
	@Override
	public Object getCustomFieldValue(Long companyId, Long issueId, String fieldId) {
		MutableIssue issue = issueManager.getIssueObject(issueId);
		CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
		return issue.getCustomFieldValue(customField);
	}

	/**
	 * Returns a numeric system field as a double: time spent, original estimate, remaining
	 * estimate, or work ratio as a percentage. Unknown field IDs, null values and values that do
	 * not parse as numbers give 0.
	 */
	@Override
	public double getSystemFieldValue(Long companyId, Long issueId, String fieldId) {
		double value = 0;
		Object valObject = null;
		MutableIssue issue = issueManager.getIssueObject(issueId);
		if ("timespent".equals(fieldId))
			valObject = issue.getTimeSpent();
		else if ("timeoriginalestimate".equals(fieldId))
			valObject = issue.getOriginalEstimate();
		else if ("workratio".equals(fieldId)) {
			// Both operands are checked through their string form, so a null estimate, which
			// String.valueOf turns into "null", leaves valObject null and the result 0.
			Object timeSpentObject = issue.getTimeSpent();
			Object originalEstimateObject = issue.getOriginalEstimate();
			if (NumberUtils.isCreatable(String.valueOf(timeSpentObject)) && NumberUtils.isCreatable(String.valueOf(originalEstimateObject))) {
				double timeSpent = NumberUtils.toDouble(String.valueOf(timeSpentObject));
				double originalEstimate = NumberUtils.toDouble(String.valueOf(originalEstimateObject));
				// For 3600 seconds spent against an original estimate of 7200, this gives 3600 /
				// 7200 * 100 = 50.0. A zero estimate yields Infinity or NaN, whose string forms
				// fail isCreatable below, so the method returns 0.
				valObject = timeSpent / originalEstimate * 100;
			}
		} else if ("timeestimate".equals(fieldId)){
			valObject = issue.getEstimate();
		}
				
		// The same number check is applied to every branch, so any non-numeric value falls back to
		// 0 instead of throwing.
		if (valObject != null && NumberUtils.isCreatable(String.valueOf(valObject))) {
			value = NumberUtils.toDouble(String.valueOf(valObject));
		}
		return value;
	}


	/**
	 * Compares the value's toString output exactly against five fixed strings and returns 1 to 5
	 * for a match. A null value or any other string gives 0.
	 */
	@Override
	public double getSatisfactionFieldValue(Object proVal) {
		double value = 0;
		if (proVal != null) {
			// TODO Can we change these to Enums?
			switch (proVal.toString()) {
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0":
					return 1;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19":
					return 2;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472":
					return 3;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb":
					return 4;
				case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24":
					return 5;
				default:
					break;
			}
		}
		return value;
	}

	@Override
	public boolean isNextGenProject(Long companyId, Long projectId) {
		return false;
	}

	/**
	 * Finds the direct children of the parent issue as the logged-in user, using the paginated
	 * search. For parent 10001 the JQL is "parent = 10001".
	 */
	@Override
	public List<Issue> getChildIssues(Long companyId, Long parentIssueId) {
		ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		return getIssuesByJql(companyId, "parent = " + parentIssueId, appUser);
	}

	/**
	 * True only when the logged-in user holds the global ADMINISTER permission.
	 */
	@Override
	public boolean isJiraAdmin(Long companyId) {
		ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		boolean isJiraAdmin = false;
		GlobalPermissionManager gpMgr = ComponentAccessor.getGlobalPermissionManager();
        if (gpMgr.hasPermission(GlobalPermissionKey.ADMINISTER, appUser)) {
			isJiraAdmin = true;
		}
		return isJiraAdmin;
	}

	/**
	 * Treats the field value as a Jira username.
	 */
	@Override
	public User hrmsGetUserByField(Long companyId, String fieldVal) {
		return getUserByName(fieldVal);
	}

	/**
	 * Same result as getGroupNamesForUser. Neither depends on the request context.
	 */
	@Override
	public List<String> getGroupNamesForUserWithoutContext(Long companyId, String accountId, String userName) {
		return getGroupNamesForUser(companyId, accountId, userName);
	}

	@Override
	public boolean isUserInGroupWithoutContext(Long companyId, String user, String group) {
		return isUserInGroup(companyId, user, group);
	}

	/**
	 * Prefers the locale stored in the logged-in user's "jira.user.locale" preference. When that
	 * is blank, the locale Jira resolves for the user is rendered as language_country. For
	 * example, English/US gives "en_US", French with no country gives "fr", and an empty language
	 * gives "".
	 */
	@Override
	public String getLocale(Long companyId) {
		ApplicationUser appUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		String locale = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(appUser)
				.getString("jira.user.locale");
		if (StringUtils.isBlank(locale)) {
			Locale systemLocale = ComponentAccessor.getLocaleManager().getLocaleFor(appUser);
			StringBuilder localeStr = new StringBuilder("");
			if (!systemLocale.getLanguage().isEmpty()) {
				localeStr.append(systemLocale.getLanguage());
				if (!systemLocale.getCountry().isEmpty()) {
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

	/**
	 * Returns null for a logged-in user. Otherwise it returns the login page URI with the current
	 * request URL, query included, as the place to return to.
	 */
	@Override
	public String getLoginRedirectUrl(HttpServletRequest req){
		return jiraAuthenticationContext.isLoggedInUser() ? null : loginUriProvider.getLoginUri(getUri(req)).toASCIIString();
	}

	/**
	 * getRequestURL leaves out the query string, so it is appended here. For example, a request to
	 * /page with query a=1 becomes /page?a=1. URI.create throws on a string that is not a valid
	 * URI.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * True when the user found by key holds any application role.
	 */
	@Override
	public boolean hasApplicationAccess(Long companyId, String accountId) {
		ApplicationUser appUser = userManager.getUserByKey(accountId);
        return applicationRoleManager.hasAnyRole(appUser);
	}

	@Override
	public Set<User> searchUsersByQuery(Long companyId, String query) {
		return null;
	}

	@Override
	public void updateSyntheticTestMetric(JsonArray jsonArray) {

	}

	/**
	 * Finds the dashboard holding the gadget as the given user, then checks that user's
	 * view-and-edit share rights on it. An unknown gadget, or a dashboard the lookup does not
	 * return, gives false.
	 */
	@Override
	public boolean canEditJiraGadget(Long companyId, String accountId, long gadgetId) {
		ApplicationUser appUser = userManager.getUserByKey(accountId);
		PortletConfiguration gadgetConfig = portletConfigurationManager.getByPortletId(gadgetId);
		PortalPage dashboard = Optional.ofNullable(gadgetConfig).map(gc -> portalPageManager.getPortalPage(appUser,
				gc.getDashboardPageId())).orElse(null);
		return dashboard != null && portalPageManager.hasShareRights(appUser, dashboard, ShareRights.VIEW_EDIT);
	}

	@Override
	public List<String> reportPersonalData(Long companyId, JsonObject object) {
		return Collections.emptyList();
	}

	/**
	 * Lists the IDs of every project where the user found by key has Browse Projects.
	 */
	@Override
	public List<Long> getPermittedProjects(Long companyId,String accountId) {
		ApplicationUser appUser = userManager.getUserByKey(accountId);
		Collection<Project> projects = permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, appUser);
		return projects.stream().map(Project::getId).collect(Collectors.toList());
	}

	@Override
	public Boolean isAddonUnInstalled(Long companyId) {
		return false;
	}

	@Override
	public String getRecentMigrations(Long companyId) {
		return null;
	}

	@Override
	public void updateMigration(Long companyId, String transferId) {

	}

	/**
	 * Stores the JSON on the issue under the fixed issue property key shown, acting as the user
	 * found by key. The validation result is built directly with an empty error collection and
	 * then passed to setProperty. An invalid result and any exception are both logged with the
	 * company, issue and JSON, and nothing is thrown.
	 */
	@Override
	public void setIssueProperty(Long companyId, String accountId, Long issueId, String issuePropertiesJson) {
		try {
			ApplicationUser appUser = userManager.getUserByKey(accountId);

			EntityPropertyService.EntityPropertyInput epi = new EntityPropertyService.EntityPropertyInput(
					issuePropertiesJson, "upraiseokr", issueId, "Issue");

			ErrorCollection errorCollection = new SimpleErrorCollection();
			EntityPropertyService.SetPropertyValidationResult propertyValidationResult =
					new EntityPropertyService.SetPropertyValidationResult(errorCollection, Option.option(epi));

			EntityPropertyService.PropertyResult propertyResult = issuePropertyService.setProperty(appUser, propertyValidationResult);

			if (!propertyResult.isValid()) {
				String error = "Exception at setIssueProperty, company_id = " + companyId + " issue_id = " + issueId
						+ " issueProperties_Json = " + issuePropertiesJson;
				logger.error(error);
			}

		} catch (Exception e) {
			logger.error("Exception at setIssueProperty, companyId = " + companyId + " issueId = " + issueId + " issuePropertiesJson = " + issuePropertiesJson, e);
		}
	}

	/**
	 * Reads the property under the same fixed key first and deletes it only when that read is
	 * valid. A missing or unreadable property is left alone with nothing logged. Exceptions are
	 * logged and not rethrown.
	 */
	@Override
	public void deleteIssueProperty(Long companyId, String accountId, Long issueId) {
		try {
			ApplicationUser appUser = userManager.getUserByKey(accountId);

			// The read result supplies the entity property object that the delete validation
			// result needs.
			EntityPropertyService.PropertyResult propertyResult = issuePropertyService.getProperty(appUser, issueId, "upraiseokr");

			if (propertyResult.isValid()) {
				ErrorCollection errorCollection = new SimpleErrorCollection();
				EntityPropertyService.DeletePropertyValidationResult propertyValidationResult =
						new EntityPropertyService.DeletePropertyValidationResult(errorCollection, propertyResult.getEntityProperty());

				issuePropertyService.deleteProperty(appUser, propertyValidationResult);
			}

		} catch (Exception e) {
			logger.error("Exception at deleteIssueProperty, companyId = " + companyId + " issueId = " + issueId + " accountId = " + accountId, e);
		}
	}
}
