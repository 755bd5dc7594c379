/*
 * Converts Jira server objects into the app's own value objects for issues, issue events and
 * custom fields. getIssue is the hub. It copies the basic issue fields and renders the description
 * through the wiki renderer. It adds the latest comment only when the given user may see it, maps
 * the type, priority, status, resolution, assignee and due date through small helpers, and
 * converts subtasks by calling itself again. Custom field values are gathered only for the field
 * ids named in two stored progress-calculation settings, plus every field named "Epic Link", which
 * also supplies the parent epic key.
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
import com.lantetia.apps.vo.jira.Resolution;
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

@Component
public class JiraObjectConverter {
	
	private final CustomFieldManager customFieldManager;
	private final SettingDao<Setting> settingDao;
	private static Logger logger = LoggerFactory.getLogger(JiraObjectConverter.class);
	private final RendererManager rendererManager;
	
	@Inject
	public JiraObjectConverter(final @ComponentImport CustomFieldManager customFieldManager,
			final SettingDao<Setting> settingDao,
			final @ComponentImport RendererManager rendererManager) {
		this.customFieldManager = customFieldManager;
		this.settingDao = settingDao;
		this.rendererManager = rendererManager;
	}

	/**
	 * Returns null when the event or its issue is null. Otherwise the issue is converted with no
	 * viewing user, so the result never carries a latest comment, because setIssueLatestComment
	 * needs a non-null user.
	 */
	public IssueEvent getIssueEvent(
			com.atlassian.jira.event.issue.IssueEvent issueEvent) {
		IssueEvent event = null;
		if(issueEvent != null && issueEvent.getIssue() != null) {
			event = new IssueEvent();
			event.setIssue(getIssue(issueEvent.getIssue(), null));
			event.setEventTypeId(issueEvent.getEventTypeId());
		}

		return event;
	}

	/**
	 * appUser only affects the latest comment: with null, none is set. The description is rendered
	 * twice with the same context, once as HTML and once as plain text.
	 */
	public Issue getIssue(com.atlassian.jira.issue.Issue jiraIssue, 
			ApplicationUser appUser) {
		if(jiraIssue == null) {
			return null;
		}
		Issue issue = new Issue();
		issue.setId(jiraIssue.getId());
		issue.setKey(jiraIssue.getKey());
		issue.setSummary(jiraIssue.getSummary());
		issue.setProjectId(jiraIssue.getProjectId());

		JiraRendererPlugin wikiRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
		IssueRenderContext renderContext = new IssueRenderContext(jiraIssue);	
		String html = wikiRenderer.render(jiraIssue.getDescription(), renderContext);
		issue.setDescription(html);
		String text = wikiRenderer.renderAsText(jiraIssue.getDescription(), renderContext);
		issue.setTextDescription(text);
		
		//NOTE: Setting latest comment
		setIssueLatestComment(jiraIssue, appUser, issue, wikiRenderer, renderContext);

		issue.setIssueType(getIssueType(jiraIssue.getIssueType()));
		issue.setPriority(getPriority(jiraIssue.getPriority()));
		issue.setStatus(getStatus(jiraIssue.getStatus()));
		issue.setResolution(getResolution(jiraIssue.getResolution()));
		// getCustomFields also sets parentEpicKey on the issue being built, so it takes the partly
		// filled issue, whose key was set earlier and is used in its log messages.
		issue.setCustomFields(getCustomFields(jiraIssue, issue));
		// Each subtask is converted recursively through getIssue with no user. Unlike
		// getSubtaskIds, getSubtasks does not check the collection for null.
		issue.setSubTaskObjects(getSubtasks(jiraIssue.getSubTaskObjects()));
		issue.setSubTaskIds(getSubtaskIds(jiraIssue.getSubTaskObjects()));
		issue.setParentIssueId(jiraIssue.getParentId());
		issue.setDueDate(getDueDate(jiraIssue.getDueDate()));
		issue.setAssignee(getApplicationUser(jiraIssue.getAssignee()));

		return issue;
	}

	/**
	 * The last comment is used only if its id is among the comments the user may see. If it is
	 * not, no comment is set at all, and an earlier visible comment is not used instead. A missing
	 * comment manager also leaves the comment unset.
	 */
	private void setIssueLatestComment(com.atlassian.jira.issue.Issue jiraIssue, 
			ApplicationUser appUser, Issue issue, JiraRendererPlugin wikiRenderer, 
			IssueRenderContext renderContext) {
		CommentManager commentManager = ComponentAccessor.getCommentManager();
		if(commentManager != null) {
			Comment comment = commentManager.getLastComment(jiraIssue);
			if(comment != null && appUser != null) {
				//NOTE :Checking whether appUser has access to view the comment, then serving that comment.
				List<Comment> getAllViewAccess = ComponentAccessor.getCommentManager().getCommentsForUser(jiraIssue, appUser);
				if(CollectionUtils.isNotEmpty(getAllViewAccess)) {
					boolean idIsPresent = getAllViewAccess.stream().anyMatch(c -> c.getId().equals(comment.getId()));
					if(idIsPresent) {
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
	 * Returns an empty list, never null, when the input is null or empty. Ids follow the
	 * collection's iteration order.
	 */
	private List<Long> getSubtaskIds(Collection<com.atlassian.jira.issue.Issue> subTaskObjects) {
		ArrayList<Long> subTaskIds = new ArrayList<Long>();
		if(subTaskObjects != null && !subTaskObjects.isEmpty()) {
			subTaskObjects.stream().forEach(issue -> {
				subTaskIds.add(issue.getId());
			});
		}

		return subTaskIds;
	}

	/**
	 * The account id and the key are both filled from the Jira user key, and isActive maps onto
	 * User.ACTIVE or User.INACTIVE. Null input gives null.
	 */
	private com.lantetia.apps.vo.jira.ApplicationUser getApplicationUser(ApplicationUser appUser) {
		com.lantetia.apps.vo.jira.ApplicationUser user = null;
		if(appUser != null) {
			user = new com.lantetia.apps.vo.jira.ApplicationUser();
			user.setAccountId(appUser.getKey());
			user.setKey(appUser.getKey());
			user.setDisplayName(appUser.getDisplayName());
			user.setStatus(appUser.isActive() ? User.ACTIVE : User.INACTIVE);
		}
		return user;
	}

	/**
	 * Copies the timestamp's milliseconds into a plain Date, so callers get a Date rather than the
	 * Timestamp subtype. Null input gives null.
	 */
	private Date getDueDate(Timestamp duedateTimeStamp) {
		Date dueDate = null;
		if(duedateTimeStamp != null) {
			try {
				dueDate = new Date(duedateTimeStamp.getTime());
			} catch(Exception e) {
				dueDate = null;
			}
		}
		return dueDate;
	}

	private Collection<Issue> getSubtasks(Collection<com.atlassian.jira.issue.Issue> subTaskObjects) {
		ArrayList<Issue> subTasks = new ArrayList<>();
		subTaskObjects.stream().forEach(i -> { subTasks.add(getIssue(i, null)); });
		return subTasks;
	}

	/**
	 * Keys are custom field id strings and values are the raw Jira values. Any exception is logged
	 * and the map filled so far is returned, so a caller may get a partial map.
	 */
	private Map<String, Object> getCustomFields(com.atlassian.jira.issue.Issue jiraIssue, Issue issue) {
		Map<String, Object> attributes  = new HashMap<String, Object>();
		try {
			TimeLogger.logEntry("getCustomFieldObjects " + issue.getKey()); 
			List<CustomField> customFieldObjects = getCusomFieldObjects();
			TimeLogger.logExit("getCustomFieldObjects " + issue.getKey());
			for(CustomField customField: customFieldObjects) {
				Object fieldVal = customField.getValue(jiraIssue);
				attributes.put(customField.getId(), fieldVal);
				TimeLogger.debugLog("Set CF value for issue = " + issue.getKey() + ", cf id = " + customField.getId() + 
						", value = " + fieldVal);
				// The value of an "Epic Link" field is cast to a Jira issue to read its key. A
				// value of any other type would throw and end the loop through the outer catch.
				if(customField.getName().equals("Epic Link")  && fieldVal != null) {
					com.atlassian.jira.issue.Issue epicIssue = (com.atlassian.jira.issue.Issue) fieldVal;
					issue.setParentEpicKey(epicIssue.getKey());
				}
			}
		} catch (Exception e) {
			logger.error("Error while getting custum fields from custom field manager = {}", e.getMessage());
		}
		return attributes;
	}

	/**
	 * Get custom fields related to progress calculation, plus the "Epic Link" fields.
	 */
	private List<CustomField> getCusomFieldObjects() {
		// Setting-based fields come first, in the set's iteration order, followed by every field
		// named "Epic Link".
		List<CustomField> customFieldObjects = new ArrayList<CustomField>();
		Set<Long> cfIds = getProgressCalCFIds();
		TimeLogger.debugLog("Progress calculation custom field ids = " + cfIds);
		for(Long id: cfIds) {
			// Ids that do not resolve to a field are skipped after being logged.
			CustomField cf = customFieldManager.getCustomFieldObject(id);
			TimeLogger.debugLog("Custom field for id = " + id +" is " + cf);
			if(cf != null){
				customFieldObjects.add(cf);
			}
		}
		//Add "Epic Link" custom field explicitly.
		Collection<CustomField> epicLinks = customFieldManager.getCustomFieldObjectsByName("Epic Link");
		TimeLogger.debugLog("Number of epic links " + CollectionUtils.size(epicLinks));
		if(CollectionUtils.isNotEmpty(epicLinks)) {
			customFieldObjects.addAll(epicLinks);
		}
		return customFieldObjects;
	}

	/**
	 * Ids from the epic and non-epic settings are merged into one set, so an id named in both
	 * appears once. Both lookups pass null as the first argument. A missing setting gives null
	 * JSON, which parseSetting handles.
	 */
	private Set<Long> getProgressCalCFIds() {
		Set<Long> ids = new HashSet<Long>();
		String epicSettingJson = settingDao.findByKey(
				null, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting())
				.map(Setting::getValue)
				.orElse(null);
		JsonElement epicSetting = parseSetting(epicSettingJson);
		if(epicSetting != null) {
			addCFIdsFromSetting(ids, epicSetting);
		}
		
		String nonEpicSettingJson = settingDao.findByKey(
				null, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting())
				.map(Setting::getValue)
				.orElse(null);
		JsonElement nonEpicSetting = parseSetting(nonEpicSettingJson);
		if(nonEpicSetting != null) {
			addCFIdsFromSetting(ids, nonEpicSetting);
		}
		return ids;
	}

	/**
	 * Logs the input and returns null when parsing throws, so callers only need a null check.
	 */
	private JsonElement parseSetting(String json) {
		try {
			JsonParser parser = new JsonParser();
			return parser.parse(json);
		} catch(Exception e) {
			logger.error("Error parsing json = {}, Exception = {}", json, e.getMessage());
		}
		return null;
	}

	/**
	 * Looks only at the nested objects subTasks, linkedIssues and self. A setting or section that
	 * is not a JSON object is ignored. For example, {"self":{"progressCustomFldId":10100}} adds
	 * 10100.
	 */
	private void addCFIdsFromSetting(Set<Long> ids, JsonElement setting) {
		if(setting.isJsonObject()) {
			JsonObject obj = setting.getAsJsonObject();
			String subTaskStr = "subTasks";
			if(obj.has(subTaskStr) && obj.get(subTaskStr).isJsonObject()) {
				JsonObject subTask = obj.get(subTaskStr).getAsJsonObject();
				addCFIdsFromJson(ids, subTask);
			}
			String linkedIssuesStr = "linkedIssues";
			if(obj.has(linkedIssuesStr) && obj.get(linkedIssuesStr).isJsonObject()) {
				JsonObject linkedIssues = obj.get(linkedIssuesStr).getAsJsonObject();
				addCFIdsFromJson(ids, linkedIssues);
			}
			String selfStr = "self";
			if(obj.has(selfStr) && obj.get(selfStr).isJsonObject()) {
				JsonObject self = obj.get(selfStr).getAsJsonObject();
				addCFIdsFromJson(ids, self);
			}
		}
	}

	/**
	 * The two ids are read independently, so an unreadable progress id is logged and skipped
	 * without stopping the weightage id.
	 */
	private void addCFIdsFromJson(Set<Long> ids, JsonObject json) {
		if(json.has("progressCustomFldId")) {
			try {
				ids.add(json.get("progressCustomFldId").getAsLong());
			} catch(Exception e) {
				logger.error("Error reading progressCustomFldId {}", e.getMessage());
			}
		}
		if(json.has("weightageCustomFldId")) {
			try {
				ids.add(json.get("weightageCustomFldId").getAsLong());
			} catch(Exception e) {
				logger.error("Error reading weightageCustomFldId {}", e.getMessage());
			}
		}
	}
	
	private Resolution getResolution(com.atlassian.jira.issue.resolution.Resolution resolution) {
		Resolution r = null;
		if(resolution != null) {
			r = new Resolution(resolution.getId(), resolution. getName());
		}
		return r;
	}

	/**
	 * Keeps only the status name and its category's color name. The category is read without a
	 * null check.
	 */
	private Status getStatus(com.atlassian.jira.issue.status.Status status) {
		Status s = null;
		if(status != null) {
			StatusCategory statusCategory = new StatusCategory(
					status.getStatusCategory().getColorName());
			s = new Status(status.getName(), statusCategory);
		}
		return s;
	}

	/**
	 * Keeps only the priority's icon URL.
	 */
	private Priority getPriority(com.atlassian.jira.issue.priority.Priority priority) {
		Priority p = null;
		if(priority != null) {
			p = new Priority(priority.getIconUrl());
		}
		return p;
	}

	/**
	 * The base URL from RouteHelper is fetched on every call and joined directly to the icon path,
	 * with no separator added. issueType must not be null.
	 */
	private IssueType getIssueType(com.atlassian.jira.issue.issuetype.IssueType issueType) {
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		String iconUrl = routeHelper.getBaseUrl(null) + issueType.getIconUrl();
		return new IssueType(issueType.getName(), issueType.isSubTask(), iconUrl);
	}
	
	/**
	 * Returns null for a null field. Otherwise it copies the string id, name, numeric id and field
	 * type name.
	 */
	public JiraCustomField getCustomField(CustomField customField) {
		if(customField != null){
			return new JiraCustomField(customField.getId(), customField.getName(), customField.getIdAsLong(),customField.getCustomFieldType().getName());
		}
		return null;
	}

}
