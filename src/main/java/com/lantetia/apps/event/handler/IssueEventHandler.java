/*
 * Keeps key results and actions that are linked to Jira issues in step with issue created, updated
 * and deleted events, including the issue's epic, its parent and, for next-gen projects, the
 * parent's parent. For create and update, each changelog item is sorted into flags in a shared
 * per-event map: progress changed, other details changed, old epic key, old parent key and
 * next-gen parent id. The sorting uses custom field ids built from company settings, and the flags
 * then decide which linked records are recalculated or refreshed. For delete, the issue's own
 * linked records are removed and its ancestors are recalculated. Each listener sets a thread-local
 * history revision context first and removes it in finally, and it logs any exception instead of
 * rethrowing it.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.IssueCreatedEvent;
import com.lantetia.apps.event.IssueDeletedEvent;
import com.lantetia.apps.event.IssueEventSource;
import com.lantetia.apps.event.IssueUpdatedEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.jira.ChangeLog;
import com.lantetia.apps.vo.jira.ChangeLogItem;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.jira.IssueEvent;
import com.lantetia.apps.vo.jira.IssueType;
import com.lantetia.apps.vo.jira.Status;
import com.lantetia.apps.vo.objective.IssueProgressSettingsVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class IssueEventHandler {

	private static Logger logger = LoggerFactory.getLogger(IssueEventHandler.class);

	/**
	 * Service collaborators, all supplied through the constructor: settings lookup, Jira reads,
	 * key result and action persistence, and local user lookup.
	 */
	private final SettingService settingService;
	private final JiraService jiraService;
	private final KeyResultService keyResultService;
	private final UserService userService;

	/**
	 * Keys into the per-event argMap built in issueProgressUpdate; PROGRESS_CHANGED is also reused
	 * as a key in the result map of getKrProgressChangedDetails.
	 */
	private static final String PROGRESS_CHANGED = "progressChanged";
	private static final String OTHER_DETAILS = "otherDetailsChanged";
	private static final String OLD_PARENT_EPIC_KEY = "oldParentEpicKey";
	private static final String OLD_PARENT_ISSUE_KEY = "oldParentIssueKey";
	/**
	 * Holds a Long in argMap; 0 means no next-gen parent change was seen.
	 */
	private static final String NEXT_GEN_PARENT_ID = "nexGenParentId";

	@Inject
	public IssueEventHandler(SettingService settingService, JiraService jiraService,
			KeyResultService keyResultService, UserService userService) {
		this.settingService = settingService;
		this.jiraService = jiraService;
		this.keyResultService = keyResultService;
		this.userService = userService;
	}

	/**
	 * Passes created=true, which forces the ancestor refresh branch even without a matching
	 * changelog item; updateDirectlyLinkedKRsAndActions skips its work in that case, so only epics
	 * and parents are recalculated.
	 */
	@EventListener(IssueCreatedEvent.class)
	public void issueCreated(IssueCreatedEvent event) {

		TimeLogger.debugLog("####### In IssueCreatedEvent");

		// The context is thread-local, so it is set before any work and removed in finally; the
		// removal runs even after an early return or exception, so nothing is left behind for the
		// next event handled on this thread.
		HistoryRevisionContext.setHistoryRevThreadLocalContext();

		try {
			issueProgressUpdate(event.getIssueEventSource(), true);
		} catch (Exception e) {
			logger.error("Exception in IssueCreatedEvent", e);
			return;
		} finally {
			HistoryRevisionContext.removeHistoryRevThreadLocalContext();
		}

	}

	/**
	 * Passes created=false, so the issue's own directly linked key results and actions are also
	 * refreshed when flags call for it.
	 */
	@EventListener(IssueUpdatedEvent.class)
	public void issueUpdated(IssueUpdatedEvent event) {

		TimeLogger.debugLog("####### In IssueUpdatedEvent");

		HistoryRevisionContext.setHistoryRevThreadLocalContext();

		try {
			issueProgressUpdate(event.getIssueEventSource(), false);
		} catch (Exception e) {
			logger.error("Exception in IssueUpdatedEvent", e);
			return;
		} finally {
			HistoryRevisionContext.removeHistoryRevThreadLocalContext();
		}

	}

	/**
	 * Reads one company setting and parses its JSON value into progress settings. It returns null
	 * when the setting is absent or blank, or when parsing fails (the failure is logged). Callers
	 * treat null as "no custom fields configured".
	 */
	private IssueProgressSettingsVo getOkrProgressSettings(Long companyId, String property) {
		IssueProgressSettingsVo epicProgressVo = null;
		Optional<Setting> epicSetting = this.settingService
				.findByKey(companyId, property);
		if (epicSetting.isPresent()) {
			String epicSettingJsonStr = epicSetting.get().getValue();
			if (StringUtils.isNotBlank(epicSettingJsonStr)) {
				try {
					epicProgressVo = CustomObjectMapper.getMapper()
							.readValue(epicSettingJsonStr, IssueProgressSettingsVo.class);
				} catch (Exception e) {
					logger.error("Exception in parsing epic progress settings ", e);
				}
			}
		}
		return epicProgressVo;
	}

	/**
	 * Returns without action when the event or its issue is null. If there is a changelog with
	 * items, each item may set flags in argMap. Otherwise both progress and other-details flags
	 * are set true so everything is refreshed. Any exception is logged here as well, so the
	 * caller's catch only sees failures from outside this method.
	 */
	private void issueProgressUpdate(IssueEventSource eventSource, boolean created) {
		try {

			Long companyId = eventSource.getCompanyId();
			IssueEvent issueEvent = eventSource.getIssueEvent();

			if (issueEvent == null) {
				return;
			}

			ChangeLog changeLog = issueEvent.getChangeLog();
			Issue issue = issueEvent.getIssue();

			if (issue == null) {
				return;
			}

			TimeLogger.debugLog("####### Inside IssueEventHandler.issueProgressUpdate for issue key: " + issue.getKey());

			Map<String, Object> argMap = new HashMap<>();

			if (changeLog != null && CollectionUtils.isNotEmpty(changeLog.getItems())) {

				// Both settings are read once per event, not once per changelog item.
				IssueProgressSettingsVo epicProgressVo =
						getOkrProgressSettings(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting());
				
				IssueProgressSettingsVo nonEpicProgressVo =
						getOkrProgressSettings(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting());
				
				// Changelog field ids for custom fields take the form prefix plus numeric id, so a
				// configured id of 10020 becomes "customfield_10020" and can be compared with
				// ChangeLogItem.getFieldId().
				String customFieldPrefix =  "customfield_";
				
				String epicSelfProgressCustomFldStr = getEpicSelfProgressCustomFldStr(epicProgressVo, customFieldPrefix);
				String epicLinkedIssuesProgressCustomFldStr = getEpicLinkedIssuesProgressCustomFldStr(epicProgressVo, customFieldPrefix);
				String epicSubtasksWeightageCustomFldStr = getEpicSubtasksWeightageCustomFldStr(epicProgressVo, customFieldPrefix);
				String epicLinkedIssuesWeightageCustomFldStr = getEpicLinkedIssuesWeightageCustomFldStr(epicProgressVo, customFieldPrefix);
				String epicSubtasksProgressCustomFldStr = getEpicSubtasksProgressCustomFldStr(epicProgressVo, customFieldPrefix);

				String nonEpicSelfProgressCustomFldStr = getNonEpicSelfProgressCustomFldStr(nonEpicProgressVo, customFieldPrefix);
				String nonEpicSubtasksProgressCustomFldStr = getNonEpicSubtasksProgressCustomFldStr(nonEpicProgressVo, customFieldPrefix);
				String nonEpicSubtasksWeightageCustomFldStr = getNonEpicSubtasksWeightageCustomFldStr(nonEpicProgressVo, customFieldPrefix);
				
				
				// Bundles the eight field ids for getResolutionOrCase; any of them may be null
				// when the matching setting section or id is missing.
				Map<String, Object> settingMap =  new HashMap<>();
				settingMap.put("epicSubtasksProgressCustomFldStr", epicSubtasksProgressCustomFldStr);
				settingMap.put("nonEpicSubtasksProgressCustomFldStr", nonEpicSubtasksProgressCustomFldStr);
				settingMap.put("epicSubtasksWeightageCustomFldStr", epicSubtasksWeightageCustomFldStr);
				settingMap.put("nonEpicSubtasksWeightageCustomFldStr", nonEpicSubtasksWeightageCustomFldStr);
				settingMap.put("epicSelfProgressCustomFldStr", epicSelfProgressCustomFldStr);
				settingMap.put("epicLinkedIssuesProgressCustomFldStr", epicLinkedIssuesProgressCustomFldStr);
				settingMap.put("nonEpicSelfProgressCustomFldStr", nonEpicSelfProgressCustomFldStr);
				settingMap.put("epicLinkedIssuesWeightageCustomFldStr", epicLinkedIssuesWeightageCustomFldStr);
				
				// Flags are only ever set to true, so one matching item is enough. For old parent
				// keys and the next-gen parent id, a later item overwrites an earlier one.
				for (ChangeLogItem changeLogItem : changeLog.getItems()) {
					String fldId = changeLogItem.getFieldId();
					boolean resolutionOrCase = getResolutionOrCase(fldId, settingMap);
					getProgressChangedInfo(fldId, resolutionOrCase, issue, changeLogItem, argMap);
				}
			} else {
				argMap.put(PROGRESS_CHANGED, true);
				argMap.put(OTHER_DETAILS, true);
			}

			updateProgressAndOtherDetails(companyId, created, issue, argMap);
		} catch (Exception e) {
			logger.error("Exception in updating issue progress", e);
		}

	}

	/**
	 * Returns true only when fldId equals one of the configured progress or weightage custom
	 * fields. A null fldId gives false, and null entries never match because equals(null) is
	 * false.
	 */
	private boolean getResolutionOrCase(String fldId, Map<String, Object> settingMap) {
		boolean resolutionOrCase = false;
		
		String epicSubtasksProgressCustomFldStr = (String) settingMap.get("epicSubtasksProgressCustomFldStr");
		String nonEpicSubtasksProgressCustomFldStr = (String) settingMap.get("nonEpicSubtasksProgressCustomFldStr");
		String epicSubtasksWeightageCustomFldStr = (String) settingMap.get("epicSubtasksWeightageCustomFldStr");
		String nonEpicSubtasksWeightageCustomFldStr = (String) settingMap.get("nonEpicSubtasksWeightageCustomFldStr");
		String epicSelfProgressCustomFldStr = (String) settingMap.get("epicSelfProgressCustomFldStr");
		String epicLinkedIssuesProgressCustomFldStr = (String) settingMap.get("epicLinkedIssuesProgressCustomFldStr");
		String nonEpicSelfProgressCustomFldStr = (String) settingMap.get("nonEpicSelfProgressCustomFldStr");
		String epicLinkedIssuesWeightageCustomFldStr = (String) settingMap.get("epicLinkedIssuesWeightageCustomFldStr");
		
		if (fldId != null && (
				    fldId.equals(epicSubtasksProgressCustomFldStr) ||
					 fldId.equals(nonEpicSubtasksProgressCustomFldStr) ||
					 fldId.equals(epicSubtasksWeightageCustomFldStr) ||
					 fldId.equals(nonEpicSubtasksWeightageCustomFldStr) ||
					 fldId.equals(epicSelfProgressCustomFldStr) ||
					 fldId.equals(epicLinkedIssuesProgressCustomFldStr) ||
					 fldId.equals(epicLinkedIssuesWeightageCustomFldStr) ||
					 fldId.equals(nonEpicSelfProgressCustomFldStr))) {
			resolutionOrCase = true;
		}
		return resolutionOrCase;
	}

	/**
	 * The branch order matters, because each item takes the first branch it matches. "resolution"
	 * and the configured fields mark progress only. Default fields such as status or assignee mark
	 * other details only, except "issuetype", which marks both. The issue's epic link field and
	 * "parent" mark progress and record the old key from the item's fromString, so the previous
	 * ancestor can be recalculated. "key" marks other details. Other field ids change nothing.
	 */
	private void getProgressChangedInfo(final String fldId, boolean resolutionOrCase,
			Issue issue, ChangeLogItem changeLogItem, Map<String, Object> argMap) {
		String filterFldId = fldId;
		if (filterFldId != null) {
			if (("resolution".equals(filterFldId) || resolutionOrCase)) {
				argMap.put(PROGRESS_CHANGED, true);
			} else if (isDefaultField(filterFldId)) {
				argMap.put(OTHER_DETAILS, true);
				if ("issuetype".equals(filterFldId)) {
					argMap.put(PROGRESS_CHANGED, true);
				}
			} else if (filterFldId.equals(issue.getEpicCustomFieldId())) {
				argMap.put(PROGRESS_CHANGED, true);
				argMap.put(OLD_PARENT_EPIC_KEY, changeLogItem.getFromString());
			} else if ("parent".equals(filterFldId)) {
				argMap.put(PROGRESS_CHANGED, true);
				argMap.put(OLD_PARENT_ISSUE_KEY, changeLogItem.getFromString());
			} else if ("key".equalsIgnoreCase(filterFldId)) {
				argMap.put(OTHER_DETAILS, true);
			}
		} else {
			/**
			 * this code is for jira next-gen projects 'field' name will always
			 * be there but 'fieldId' will be there or not that is why managing
			 * for both things.
			 */
			filterFldId = changeLogItem.getField();
			// In this branch the field name is compared case-insensitively, whereas the fieldId
			// branch above compares "parent" exactly.
			if ("key".equalsIgnoreCase(filterFldId)) {
				argMap.put(OTHER_DETAILS, true);
			} else if ("parent".equalsIgnoreCase(filterFldId)) {
				argMap.put(PROGRESS_CHANGED, true);
				argMap.put(OLD_PARENT_ISSUE_KEY, changeLogItem.getFromString());
			}
			// The current next-gen parent id is read back with a default of 0L and written again
			// for every item without a fieldId. Only an IssueParentAssociation item changes it, so
			// the last such item wins.
			Long nexGenParentId = getNextGenParentId(
					(Long) argMap.getOrDefault(NEXT_GEN_PARENT_ID, 0L), filterFldId,
					changeLogItem);
			argMap.put(NEXT_GEN_PARENT_ID, nexGenParentId);
		}
	}

	/**
	 * NumberUtils.toLong yields 0 for null or non-numeric text: a toString of "10234" gives 10234,
	 * and "" gives 0. The value 0 later skips the next-gen parent update.
	 */
	private Long getNextGenParentId(final Long nexGenParentId, final String filterFldId,
			final ChangeLogItem changeLogItem) {
		Long localNexGenParentId = nexGenParentId;
		if ("IssueParentAssociation".equalsIgnoreCase(filterFldId)) {
			localNexGenParentId = NumberUtils.toLong(changeLogItem.getToString());
		}
		return localNexGenParentId;
	}

	/**
	 * Exact, case-sensitive match against six standard Jira field ids.
	 */
	private boolean isDefaultField(String filterFldId) {

		return (("summary".equals(filterFldId) || "issuetype".equals(filterFldId)
				|| "priority".equals(filterFldId) || "status".equals(filterFldId)
				|| "assignee".equals(filterFldId) || "duedate".equals(filterFldId)));

	}

	/**
	 * Missing map entries default to false, "" and 0L. Progress change or creation refreshes the
	 * whole chain: the issue, new and old epic, parent, old parent and next-gen parent. A change
	 * only to other details refreshes the issue's own links without recalculating progress. If
	 * neither flag is set, nothing is written.
	 */
	private void updateProgressAndOtherDetails(Long companyId, boolean created, Issue issue,
			Map<String, Object> argMap) {
		boolean progressChanged = (boolean) argMap.getOrDefault(PROGRESS_CHANGED, false);
		boolean otherDetailsChanged = (boolean) argMap.getOrDefault(OTHER_DETAILS, false);
		String oldParentEpicKey = (String) argMap.getOrDefault(OLD_PARENT_EPIC_KEY, "");
		String oldParentIssueKey = (String) argMap.getOrDefault(OLD_PARENT_ISSUE_KEY, "");
		Long nexGenParentId = (Long) argMap.getOrDefault(NEXT_GEN_PARENT_ID, 0L);

		TimeLogger.debugLog("####### The progressChanged: " + progressChanged);

		if (progressChanged || created) {
			updateDirectlyLinkedKRsAndActions(companyId, issue, created, true,
					otherDetailsChanged);
			// Both the current and the previous epic are recalculated, so moving an issue between
			// epics updates both. Blank keys, including the "" default, are skipped inside.
			updateEpicLinkedKRsAndActions(companyId, issue.getParentEpicKey());
			updateEpicLinkedKRsAndActions(companyId, oldParentEpicKey);
			updateParentIssueLinkedKRsAndActions(companyId, issue);
			updateParentIssueAndEpicLinkedKRsAndActions(companyId, oldParentIssueKey, issue);
			updateForNextGenProject(companyId, issue, nexGenParentId);
		} else if (otherDetailsChanged) {
			updateDirectlyLinkedKRsAndActions(companyId, issue, false, false,
					otherDetailsChanged);
		}
	}

	/**
	 * The id > 0 test short-circuits before the Jira project lookup. The parent is fetched from
	 * Jira only when it had no links of its own (null return), so the climb can continue to the
	 * parent's parent by id.
	 */
	private void updateForNextGenProject(Long companyId, Issue issue,
			final Long nexGenParentId) {
		if (nexGenParentId > 0 && jiraService.isNextGenProject(companyId, issue.getProjectId())) {
			Issue parentIssue = updateIfLinkedToKRsAndActions(companyId, nexGenParentId);
			if (parentIssue == null) {
				parentIssue = jiraService.getIssueById(companyId, nexGenParentId);
			}
			if (parentIssue != null && parentIssue.getParentIssueId() != null
					&& parentIssue.getParentIssueId() > 0) {
				updateIfLinkedToKRsAndActions(companyId, parentIssue.getParentIssueId());
			}
		}
	}

	/**
	 * Runs after an issue leaves a parent. It recalculates the old parent, the old parent's epic
	 * and, on next-gen projects, the old parent's own parent. Next-gen status is checked with the
	 * current issue's project id.
	 */
	private void updateParentIssueAndEpicLinkedKRsAndActions(Long companyId,
			String oldParentIssueKey, Issue issue) {
		if (StringUtils.isNotBlank(oldParentIssueKey)) {

			TimeLogger.debugLog(
					"####### old parent issue and old parent's epic krs and actions & oldParentIssueKey is: "
							+ oldParentIssueKey);

			Issue oldParentIssue = updateIfLinkedToKRsAndActions(companyId, oldParentIssueKey);
			if (oldParentIssue == null) {
				oldParentIssue = jiraService.getIssueByKey(companyId, oldParentIssueKey);
			}
			if (oldParentIssue != null && oldParentIssue.getParentEpicKey() != null) {
				updateIfLinkedToKRsAndActions(companyId, oldParentIssue.getParentEpicKey());
			}
			if (oldParentIssue != null && oldParentIssue.getParentIssueId() != null
					&& oldParentIssue.getParentIssueId() > 0
					&& jiraService.isNextGenProject(companyId, issue.getProjectId())) {
				updateIfLinkedToKRsAndActions(companyId, oldParentIssue.getParentIssueId());
			}
		}
	}

	/**
	 * Climbs two levels from the current parent: the parent itself, then its epic and, on next-gen
	 * projects, its parent by id. The parent is fetched from Jira only when it had no linked
	 * records, because otherwise updateIfLinkedToKRsAndActions already returned it.
	 */
	private void updateParentIssueLinkedKRsAndActions(Long companyId, Issue issue) {
		if (issue.getParentIssueId() != null && issue.getParentIssueId() > 0) {
			TimeLogger.debugLog(
					"####### its parent issue linked to krs and actions and parent issue's epic linked to & issue.getParentIssueId() is: "
							+ issue.getParentIssueId());
			Issue parentIssue = updateIfLinkedToKRsAndActions(companyId, issue.getParentIssueId());
			if (parentIssue == null) {

				TimeLogger.debugLog(
						"####### updated issue is a subtask so we need to check its parent and parent's parent & issue.getParentIssueId is: "
								+ issue.getParentIssueId());

				parentIssue = jiraService.getIssueById(companyId, issue.getParentIssueId());
			}
			if (parentIssue != null && parentIssue.getParentEpicKey() != null) {

				TimeLogger.debugLog(
						"####### check for its epic if any & parentIssue.getParentEpicKey is"
								+ parentIssue.getParentEpicKey());

				updateIfLinkedToKRsAndActions(companyId, parentIssue.getParentEpicKey());
			}
			if (parentIssue != null && parentIssue.getParentIssueId() != null
					&& parentIssue.getParentIssueId() > 0
					&& jiraService.isNextGenProject(companyId, issue.getProjectId())) {

				TimeLogger.debugLog(
						"####### for next-gen projects there does not exists epic link relation, for epic type issues also there is normal parent child relation hence we are checking parentIssueId");

				updateIfLinkedToKRsAndActions(companyId, parentIssue.getParentIssueId());
			}
		}
	}

	private void updateEpicLinkedKRsAndActions(Long companyId, String epicKey) {
		if (StringUtils.isNotBlank(epicKey)) {
			TimeLogger.debugLog("####### old parent epic linked to krs and actions & epicKey is : " + epicKey);
			updateIfLinkedToKRsAndActions(companyId, epicKey);
		}
	}

	/**
	 * Does nothing on creation. Otherwise it loads the key results (with owner and objective
	 * conversion) and actions (with owner and key result conversion) tied to the issue id, and
	 * updates them from the event's issue rather than a fresh Jira fetch.
	 */
	private void updateDirectlyLinkedKRsAndActions(Long companyId, Issue issue, boolean created,
			boolean calculateProgress, boolean otherDetailsChanged) {
		// check for updated issue
		if (!created) {
			KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
			krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
			krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
			List<KeyResult> krList = keyResultService.getIssueContainedKeyResults(companyId,
					issue.getId(), krConverterConfig);
			
			TimeLogger.debugLog("####### directly linked krs count: " + krList.size());
			
			KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
			krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
			krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
			List<KeyResultAction> actionList = keyResultService
					.getIssueContainedKeyResultActions(companyId, issue.getId(), krActionConverterConfig);
			
			TimeLogger.debugLog("####### directly linked actions count: " + actionList.size());
			
			updateLinkedKRsAndActions(companyId, issue, krList, actionList, calculateProgress,
					otherDetailsChanged);
		}
	}

	/**
	 * Each of these builders returns prefix plus the configured id only when the settings object,
	 * its section and an id greater than 0 are all present; otherwise it returns null, which can
	 * never match a changelog field id.
	 */
	private String getNonEpicSubtasksWeightageCustomFldStr(
			IssueProgressSettingsVo nonEpicProgressVo, String customFieldPrefix) {
		return nonEpicProgressVo != null && nonEpicProgressVo.getSubTasks() != null
				&& nonEpicProgressVo.getSubTasks().getWeightageCustomFldId() > 0
						? (customFieldPrefix + nonEpicProgressVo.getSubTasks().getWeightageCustomFldId())
						: null;
	}

	private String getNonEpicSubtasksProgressCustomFldStr(IssueProgressSettingsVo nonEpicProgressVo,
			String customFieldPrefix) {
		return nonEpicProgressVo != null && nonEpicProgressVo.getSubTasks() != null
				&& nonEpicProgressVo.getSubTasks().getProgressCustomFldId() > 0
						? (customFieldPrefix + nonEpicProgressVo.getSubTasks().getProgressCustomFldId())
						: null;
	}

	private String getNonEpicSelfProgressCustomFldStr(IssueProgressSettingsVo nonEpicProgressVo,
			String customFieldPrefix) {
		return nonEpicProgressVo != null && nonEpicProgressVo.getSelf() != null
				&& nonEpicProgressVo.getSelf().getProgressCustomFldId() > 0
						? (customFieldPrefix + nonEpicProgressVo.getSelf().getProgressCustomFldId())
						: null;
	}

	/**
	 * The epic builders read the epic settings; only the epic settings supply a linked-issues
	 * section here.
	 */
	private String getEpicSubtasksProgressCustomFldStr(IssueProgressSettingsVo epicProgressVo,
			String customFieldPrefix) {
		return epicProgressVo != null && epicProgressVo.getSubTasks() != null
				&& epicProgressVo.getSubTasks().getProgressCustomFldId() > 0
						? (customFieldPrefix + epicProgressVo.getSubTasks().getProgressCustomFldId())
						: null;
	}

	private String getEpicLinkedIssuesWeightageCustomFldStr(IssueProgressSettingsVo epicProgressVo,
			String customFieldPrefix) {
		return epicProgressVo != null && epicProgressVo.getLinkedIssues() != null
				&& epicProgressVo.getLinkedIssues().getWeightageCustomFldId() > 0
						? (customFieldPrefix + epicProgressVo.getLinkedIssues().getWeightageCustomFldId())
						: null;
	}

	private String getEpicSubtasksWeightageCustomFldStr(IssueProgressSettingsVo epicProgressVo,
			String customFieldPrefix) {
		return epicProgressVo != null && epicProgressVo.getSubTasks() != null
				&& epicProgressVo.getSubTasks().getWeightageCustomFldId() > 0
						? (customFieldPrefix + epicProgressVo.getSubTasks().getWeightageCustomFldId())
						: null;
	}

	private String getEpicLinkedIssuesProgressCustomFldStr(IssueProgressSettingsVo epicProgressVo,
			String customFieldPrefix) {
		return epicProgressVo != null && epicProgressVo.getLinkedIssues() != null
				&& epicProgressVo.getLinkedIssues().getProgressCustomFldId() > 0
						? (customFieldPrefix + epicProgressVo.getLinkedIssues().getProgressCustomFldId())
						: null;
	}

	private String getEpicSelfProgressCustomFldStr(IssueProgressSettingsVo epicProgressVo,
			String customFieldPrefix) {
		return epicProgressVo != null && epicProgressVo.getSelf() != null
				&& epicProgressVo.getSelf().getProgressCustomFldId() > 0
						? (customFieldPrefix + epicProgressVo.getSelf().getProgressCustomFldId())
						: null;
	}

	/**
	 * Deletes each key result and action linked to the removed issue, with null lists treated as
	 * empty. It then recalculates the epic, the parent, the parent's epic and, on next-gen
	 * projects, the parent's parent. Default converter configs are used because only the ids of
	 * the loaded records are needed.
	 */
	@EventListener(IssueDeletedEvent.class)
	public void issueDeleted(IssueDeletedEvent event) {

		TimeLogger.debugLog("####### In IssueDeletedEvent");

		HistoryRevisionContext.setHistoryRevThreadLocalContext();

		try {
			Long companyId = event.getIssueEventSource().getCompanyId();

			// Folds a null IssueEvent and a null issue into one null check.
			Issue issue = Optional.ofNullable(event.getIssueEventSource().getIssueEvent())
					.map(IssueEvent::getIssue)
					.orElse(null);

			if (issue == null) {
				return;
			}

			Long issueId = issue.getId();

			List<KeyResult> krList = keyResultService.getIssueContainedKeyResults(companyId,
					issueId, new KeyResultConverterConfig());
			for (KeyResult okrDetail : Optional.ofNullable(krList).orElse(Collections.emptyList())) {
				this.keyResultService.deleteIssueKr(companyId, okrDetail.getId());
			}

			List<KeyResultAction> actionList = this.keyResultService
					.getIssueContainedKeyResultActions(companyId, issueId, new KeyResultActionConverterConfig());
			for (KeyResultAction action : Optional.ofNullable(actionList)
					.orElse(Collections.emptyList())) {
				this.keyResultService.deleteAction(companyId, action.getId());
			}

			// Ancestors are recalculated only after the issue's own linked records have been
			// deleted.
			if (issue.getParentEpicKey() != null) {
				updateIfLinkedToKRsAndActions(companyId, issue.getParentEpicKey());
			}
			if (issue.getParentIssueId() != null && issue.getParentIssueId() > 0) {

				Issue parentIssue = updateIfLinkedToKRsAndActions(companyId,
						issue.getParentIssueId());
				if (parentIssue == null) {
					parentIssue = jiraService.getIssueById(companyId, issue.getParentIssueId());
				}
				if (parentIssue != null && parentIssue.getParentEpicKey() != null) {
					updateIfLinkedToKRsAndActions(companyId, parentIssue.getParentEpicKey());
				}
				if (parentIssue != null && parentIssue.getParentIssueId() != null
						&& parentIssue.getParentIssueId() > 0
						&& jiraService.isNextGenProject(companyId, issue.getProjectId())) {
					updateIfLinkedToKRsAndActions(companyId, parentIssue.getParentIssueId());
				}
			}

		} catch (Exception e) {
			logger.error("Exception in IssueDeletedEvent", e);
			return;
		} finally {
			HistoryRevisionContext.removeHistoryRevThreadLocalContext();
		}

	}

	/**
	 * Builds the JSON snapshot stored as issueDetails on key results and actions. Missing issue
	 * type, priority or status parts become "", while the id, key and summary are put as they are,
	 * so a null summary is written as JSON null.
	 */
	private ObjectNode getIssueObject(Issue issue) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode issueNode = mapper.createObjectNode();
		issueNode.put("id", issue.getId());
		issueNode.put("key", issue.getKey());
		IssueType issueType = issue.getIssueType();
		String issueTypeIcon =
				(issueType != null && issueType.getIconUrl() != null) ? issueType.getIconUrl()
						: "";
		String issueTypeName =
				(issueType != null && issueType.getName() != null) ? issueType.getName() : "";
		issueNode.put("issueTypeIcon", issueTypeIcon);
		issueNode.put("issueTypeName", issueTypeName);
		issueNode.put("issueSummary", issue.getSummary());
		String priorityIconUrl =
				(issue.getPriority() != null && issue.getPriority().getIconUrl() != null)
						? issue.getPriority().getIconUrl()
						: "";
		issueNode.put("priorityIconUrl", priorityIconUrl);
		Status status = issue.getStatus();
		String statusColor =
				(status != null && status.getStatusCategory() != null
						&& status.getStatusCategory().getColorName() != null)
								? status.getStatusCategory().getColorName()
								: "";
		String statusName = (status != null && status.getName() != null) ? status.getName() : "";
		issueNode.put("statusCategoryColor", statusColor);
		issueNode.put("statusName", statusName);
		return issueNode;

	}

	/**
	 * Loads the key results and actions linked to this issue id. Only if at least one exists does
	 * it fetch the issue from Jira and recalculate progress, without touching other details. It
	 * returns null when nothing is linked or Jira returns nothing, and callers then fetch the
	 * issue themselves to keep climbing.
	 */
	private Issue updateIfLinkedToKRsAndActions(Long companyId, long issueId) {
		Issue issue = null;
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		List<KeyResult> krList = this.keyResultService.getIssueContainedKeyResults(companyId,
				issueId, krConverterConfig);
		
		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		List<KeyResultAction> actionList = this.keyResultService
				.getIssueContainedKeyResultActions(companyId, issueId, krActionConverterConfig);
		if ((krList != null && !krList.isEmpty())
				|| (actionList != null && !actionList.isEmpty())) {
			issue = jiraService.getIssueById(companyId, issueId);
			updateLinkedKRsAndActions(companyId, issue, krList, actionList, true, false);
		}
		return issue;
	}

	/**
	 * Same as the id overload, but looks up links and the Jira issue by key.
	 */
	private Issue updateIfLinkedToKRsAndActions(Long companyId, String issueKey) {
		Issue issue = null;
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		List<KeyResult> krList = this.keyResultService.getIssueContainedKeyResults(companyId,
				issueKey, krConverterConfig);
		
		KeyResultActionConverterConfig krActionConverterConfig = new KeyResultActionConverterConfig();
		krActionConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		krActionConverterConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		List<KeyResultAction> actionList = this.keyResultService
				.getIssueContainedKeyResultActions(companyId, issueKey, krActionConverterConfig);
		if ((krList != null && !krList.isEmpty())
				|| (actionList != null && !actionList.isEmpty())) {
			issue = jiraService.getIssueByKey(companyId, issueKey);
			updateLinkedKRsAndActions(companyId, issue, krList, actionList, true, false);
		}
		return issue;
	}

	/**
	 * Does nothing for a null issue. The snapshot, local assignee (found by account id) and due
	 * date are built only when other details changed and at least one linked record exists;
	 * otherwise they stay null and go unused.
	 */
	private void updateLinkedKRsAndActions(Long companyId, Issue issue, List<KeyResult> krList,
			List<KeyResultAction> actionList, boolean calculateProgress,
			boolean otherDetailsChanged) {
		if (issue != null) {
			String issueKey = issue.getKey();
			ObjectNode issueNode = null;
			User assignee = null;
			Date dueDate = null;

			if (otherDetailsChanged
					&& ((krList != null && !krList.isEmpty())
							|| (actionList != null && !actionList.isEmpty()))) {

				issueNode = getIssueObject(issue);

				if (issue.getAssignee() != null) {
					assignee = this.userService.findByAccountId(companyId, issue.getAssignee().getAccountId(),
							new UserConverterConfig());
				}

				dueDate = issue.getDueDate();
			}

			updateIssueKRProgress(krList, calculateProgress, companyId, issue,
					otherDetailsChanged, issueKey, issueNode, assignee, dueDate);

			updateActionProgress(companyId, actionList, otherDetailsChanged, issueKey, issueNode,
					assignee, dueDate);
		}
	}

	/**
	 * Actions are refreshed only for detail changes; their progress is never set here. The title
	 * becomes the issue key, and a null snapshot is stored as "".
	 */
	private void updateActionProgress(Long companyId, List<KeyResultAction> actionList,
			boolean otherDetailsChanged, String issueKey, ObjectNode issueNode, User assignee,
			Date dueDate) {
		if (otherDetailsChanged && actionList != null && !actionList.isEmpty()) {
			for (KeyResultAction action : actionList) {

				action.setTitle(issueKey);
				action.setIssueDetails(issueNode != null ? issueNode.toString() : "");
				action.setOwner(assignee != null ? assignee : null);
				action.setDueDate(dueDate);

				this.keyResultService.updateAction(companyId,
						KeyResultActionVo.populate(action));
			}
		}
	}

	/**
	 * Progress is computed once and applied to every linked key result. The issue type is read
	 * before the empty-list check, and isEpic selects the epic calculation.
	 */
	private void updateIssueKRProgress(List<KeyResult> krList, boolean calculateProgress,
			Long companyId, Issue issue, boolean otherDetailsChanged, String issueKey,
			ObjectNode issueNode, User assignee, Date dueDate) {
		boolean isEpic = issue.getIssueType().isEpic();
		if (krList != null && !krList.isEmpty()) {
			double progress = getCalculatedProgress(companyId, calculateProgress, issue, isEpic);

			for (KeyResult krDetail : krList) {

				if (otherDetailsChanged) {
					krDetail.setTitle(issueKey);
					// issueNode is non-null here, because otherDetailsChanged with a non-empty
					// krList made updateLinkedKRsAndActions build it.
					krDetail.setIssueDetails(issueNode.toString());
					krDetail.setOwner(assignee != null ? assignee : null);
					krDetail.setDueDate(dueDate);
				}

				Map<String, Object> map = getKrProgressChangedDetails(calculateProgress, krDetail,
						progress, issue);

				boolean progressChanged = (boolean) map.get(PROGRESS_CHANGED);

				if (progressChanged) {
					// The new progress is written to both the current value and the progress
					// field.
					double newProgress = (double) map.get("progress");
					krDetail.setCurrentValue(newProgress);
					krDetail.setProgress(newProgress);
				}

				updateIfProgressOrOtherDetailsChanged(companyId, progressChanged, otherDetailsChanged,
						krDetail);
			}
		}
	}

	/**
	 * Returns a map holding PROGRESS_CHANGED and "progress". Without calculation it always reports
	 * no change. A null old progress counts as 0.0, so a new 0.0 is no change, while old 40.0 and
	 * new 55.0 report a change carrying 55.0. The comparison is exact double equality.
	 */
	private Map<String, Object> getKrProgressChangedDetails(boolean calculateProgress,
			KeyResult krDetail, double progress, Issue issue) {
		boolean progressChanged = false;
		double newProgress = 0.0;
		if (calculateProgress) {
			Double oldProgress = krDetail.getProgress();
			double oldProgressVal = oldProgress != null ? oldProgress : 0.0;

			TimeLogger.debugLog("###### The oldProgress is: " + oldProgress
					+ " and new progress is: " + progress + " for issue key: " + issue.getKey()
					+ " key result id" + krDetail.getId());

			if (oldProgressVal != progress) {
				newProgress = progress;
				progressChanged = true;
			}
		}
		Map<String, Object> map = new HashMap<>();
		map.put(PROGRESS_CHANGED, progressChanged);
		map.put("progress", newProgress);
		return map;
	}

	/**
	 * Saves the key result only when progress or details changed, using a converter config that
	 * includes the owner.
	 */
	private void updateIfProgressOrOtherDetailsChanged(Long companyId, boolean progressChanged,
			boolean otherDetailsChanged, KeyResult krDetail) {
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		if (progressChanged || otherDetailsChanged) {
			this.keyResultService.updateIssueKr(companyId, KeyResultVo.populate(krDetail),
					krConverterConfig, true);
		}
	}

	/**
	 * Returns 0.0 when calculation is off; that value is then ignored, because
	 * getKrProgressChangedDetails reports no change in that case.
	 */
	private double getCalculatedProgress(Long companyId, boolean calculateProgress, Issue issue,
			boolean isEpic) {
		double progress = 0.0;
		if (calculateProgress) {
			if (isEpic) {
				progress = this.keyResultService.calculateEpicIssueProgress(companyId, issue);
			} else {
				progress = this.keyResultService.calculateIssueProgress(companyId, issue);
			}
		}
		return progress;
	}
}
