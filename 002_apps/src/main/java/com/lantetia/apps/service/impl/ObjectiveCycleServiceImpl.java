/*
 * Manages a company's OKR cycles: it lists and searches them behind an access check, creates and
 * edits them with validation, deletes them together with their objectives, and moves them through
 * the close, archive and restore states. Validation runs as a chain, validateForm then
 * validateGrading then validateGradingSetting then validateGradingSettingChange, and each step
 * adds errors to one ServiceResponse that the caller checks before it writes to the dao. Most
 * changes publish an OkrCustomFieldEvent, and some also publish an IssuePropertiesEvent through
 * EventPublisherService. Update and delete are refused while a one-time clone job for the cycle is
 * running.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.event.okr.IssuePropertiesEvent;
import com.lantetia.apps.event.okr.OkrCustomFieldEvent;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveCycleDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Takes its DAOs and publishers through the constructor, while ObjectiveService, KeyResultService
 * and JobService are looked up through BeanCreator each time a method needs them.
 */
@Component
public class ObjectiveCycleServiceImpl implements ObjectiveCycleService {

	private static final Logger logger = LoggerFactory.getLogger(ObjectiveCycleServiceImpl.class);

	/**
	 * Every cycle lookup and write through this dao is scoped by a company id.
	 */
	private final ObjectiveCycleDao<ObjectiveCycle> dao;
	private final ObjectiveDao<Objective> objectiveDao;
	private final I18n i18n;
	private final KeyResultDao<KeyResult> keyResultDao;
	private final EventPublisherService eventPublisher;

	/**
	 * Message keys that are resolved through i18n into the text of each error.
	 */
	private static final String MSG_MANAGE_PERMISSION_ERROR = "com.lantetia.apps.okrs.manage.settings.permission.error";
	private static final String FIELD_REQUIRED_ERROR = "com.lantetia.apps.core.field.is.required";
	private static final String CYCLE_INVALID_ERROR = "com.lantetia.apps.okr.objective.cycle.invalid";
	/**
	 * JSON key of the option array inside a RADIO_BUTTONS grading setting, read both by the
	 * content check and by the change comparison.
	 */
	private static final String CHOICES = "choices";
	/**
	 * Used only for the ActivityEvent that archive and restore raise; every other event goes
	 * through eventPublisher.
	 */
	private final ApplicationEventPublisher apEventPublisher;

	@Inject
	public ObjectiveCycleServiceImpl(ObjectiveCycleDao<ObjectiveCycle> dao, ObjectiveDao<Objective> objectiveDao,
									 I18n i18n, KeyResultDao<KeyResult> keyResultDao, EventPublisherService eventPublisher,
									 ApplicationEventPublisher apEventPublisher) {
		this.dao = dao;
		this.objectiveDao = objectiveDao;
		this.i18n = i18n;
		this.keyResultDao= keyResultDao;
		this.eventPublisher = eventPublisher;
		this.apEventPublisher = apEventPublisher;
	}

	/**
	 * A user without access gets an empty list; otherwise the dao result is returned with its
	 * SCHEDULE cycles reordered in place.
	 */
	@Override
	public List<ObjectiveCycle> searchObjectiveCyclesPicker(Long companyId, User loggedInUser, String query,
			Boolean includeClosed, Boolean includeArchived) {
		// Reports: User has access
		if (!loggedInUser.hasAccess()) {// no company level permission
			return Collections.emptyList();
		}
		// The list returned by the dao is changed with set below, so it must be mutable, and every
		// SCHEDULE cycle in it needs a non-null start date for the comparator.
		List<ObjectiveCycle> result = dao.searchObjectiveCyclesPicker(companyId, query, includeClosed, includeArchived);
		// Only SCHEDULE cycles are ordered, by start date, within the positions they already
		// hold; non-scheduled cycles keep the order returned by the dao.
		List<ObjectiveCycle> scheduled = result.stream()
				.filter(c -> ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(c.getStatus()))
				.sorted((ObjectiveCycle c1, ObjectiveCycle c2) -> c1.getStartDate().compareTo(c2.getStartDate()))
				.collect(Collectors.toList());
		// Each SCHEDULE slot takes the next cycle from the sorted list. For example, [A active, S2
		// scheduled for March, C closed, S1 scheduled for January] becomes [A, S1, C, S2].
		int next = 0;
		for (int i = 0; i < result.size(); i++) {
			if (ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(result.get(i).getStatus())) {
				result.set(i, scheduled.get(next++));
			}
		}
		return result;
	}

	/**
	 * A user without access gets an empty page that keeps the request's paging and has a total of
	 * 0.
	 */
	@Override
	public Page<ObjectiveCycle> findAll(Long companyId, User loggedInUser, PageRequest req,
			ObjectiveCycleFilter filter) {
		if (!loggedInUser.hasAccess()) {// no company level permission
			return new PageImpl<>(Collections.emptyList(), req, 0);
		}
		return dao.findAll(companyId, req, filter);
	}

	/**
	 * On validation errors nothing is saved and the instance is null. Otherwise status, deletion
	 * flag and duration are set on the given vo before it is saved.
	 */
	@Transactional
	@Override
	public ServiceResponse<ObjectiveCycle> add(Long companyId, User loggedInUser, ObjectiveCycleVo objectiveCycleVo) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		validateForm(objectiveCycleVo, serviceResponse, loggedInUser,null);
		if (serviceResponse.hasAnyErrors()) {
			serviceResponse.setInstance(null);
		} else {
			// A start date strictly after the current time gives SCHEDULE. For example, a cycle
			// starting tomorrow is SCHEDULE, while one starting earlier today is ACTIVE.
			Date sysdate = Calendar.getInstance().getTime();
			if (objectiveCycleVo.getStartDate().after(sysdate)) {
				objectiveCycleVo.setStatus(ObjectiveCycleStatusEnum.SCHEDULE.getStatus());
			} else {
				objectiveCycleVo.setStatus(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
			}
			objectiveCycleVo.setIsDeleted(Boolean.FALSE);
			objectiveCycleVo.setDuration("Quarterly");
			ObjectiveCycle objectiveCycle = dao.add(companyId, objectiveCycleVo);
			serviceResponse.setInstance(objectiveCycle);
		}
		return serviceResponse;
	}

	/**
	 * Saves the vo as given, with no permission check, no validation and no status derivation.
	 */
	@Override
	@Transactional
	public void add(Long companyId, ObjectiveCycleVo objectiveCycleVo) {
		dao.add(companyId, objectiveCycleVo);
	}

	/**
	 * Steps run in this order: find the cycle, refuse if a clone job is running, validate, save,
	 * and publish events if the title changed. The lookup uses the company id held in the vo,
	 * while the save uses the companyId parameter.
	 */
	@Override
	@Transactional
	public ServiceResponse<ObjectiveCycle> update(Long companyId, User loggedInUser,
			ObjectiveCycleVo objectiveCycleVo) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		Optional<ObjectiveCycle> objectiveCycleOpt = dao.findById(objectiveCycleVo.getCompanyId(), objectiveCycleVo.getId());
		if (!objectiveCycleOpt.isPresent()) {
			return serviceResponse.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
		}
		ObjectiveCycle dbCycle = objectiveCycleOpt.get();
		// The title is kept before the save so that a rename can be detected afterwards.
		String oldTitle = dbCycle.getTitle();
		// Check for Cloning of the OKR Cycle in Progress
		boolean isJobRunning = isCloneOKRsJobRunning(companyId, dbCycle.getId());
		if (isJobRunning) {
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.okr.clone.cycle.edit.error"));
			return serviceResponse;
		}
		// Passing the stored cycle turns on the rules that limit changes to grading type and
		// grading settings on edit.
		validateForm(objectiveCycleVo, serviceResponse, loggedInUser, dbCycle);
		if (serviceResponse.hasAnyErrors()) {
			serviceResponse.setInstance(null);
		} else {
			ObjectiveCycle objectiveCycle = dao.update(companyId, objectiveCycleVo);
			serviceResponse.setInstance(objectiveCycle);
			// Both events fire only on a rename. The IssuePropertiesEvent carries the cycle id and
			// no issue ids.
			boolean publishEvent = !oldTitle.equals(objectiveCycle.getTitle());
			if (publishEvent) {
                publishCustomFieldsEvent(companyId, objectiveCycle.getId());
				IssuePropertiesEvent issuePropertiesEvent = new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), null,
						null, null, objectiveCycle.getId());
				eventPublisher.publishEvent(issuePropertiesEvent);
			}
		}
		return serviceResponse;
	}

    /**
     * Builds the job name from the company id and "clone-cycle-okrs-one-time-job-" plus the cycle
     * id, so cycle 42 gives the suffix "clone-cycle-okrs-one-time-job-42", and checks it in the
     * "one-time-job" group. cycleId must not be null.
     */
    private boolean isCloneOKRsJobRunning(Long companyId, Long cycleId) {
        JobService jobService = BeanCreator.getBean(JobService.class);
        return jobService.isJobRunning(jobService.getJobName(companyId,
                "clone-cycle-okrs-one-time-job-" + cycleId.toString()), "one-time-job");
    }

    /**
     * Raised after a cycle is renamed, deleted, closed, archived or restored.
     */
    private void publishCustomFieldsEvent(Long companyId, Long cycleId) {
        OkrCustomFieldEvent event = new OkrCustomFieldEvent(companyId, cycleId);
        eventPublisher.publishEvent(event);
    }

	/**
	 * Without the manage-settings permission only the permission message is added and no field is
	 * checked. Otherwise field errors add up, so a blank title and a missing due date give two
	 * errors.
	 */
	private void validateForm(ObjectiveCycleVo objectiveCycleVo, ServiceResponse<ObjectiveCycle> serviceResponse,
							  User loggedInUser, ObjectiveCycle dbCycle) {
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			serviceResponse.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
			return;
		}
		// The length limit is inclusive: 255 characters pass and 256 fail.
		if (StringUtils.isBlank(objectiveCycleVo.getTitle()) || StringUtils.length(objectiveCycleVo.getTitle()) > 255) {
			serviceResponse.addError("title", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		}
		if (objectiveCycleVo.getStartDate() == null) {
			serviceResponse.addError("startDate", i18n.getText(FIELD_REQUIRED_ERROR));
		}
		if (objectiveCycleVo.getDueDate() == null) {
			serviceResponse.addError("dueDate", i18n.getText("com.lantetia.apps.core.field.is.required"));
		}
		// Dates are compared only when both are present, and equal dates pass because after is
		// strict.
		if (objectiveCycleVo.getStartDate() != null && objectiveCycleVo.getDueDate() != null) {
			if (objectiveCycleVo.getStartDate().after(objectiveCycleVo.getDueDate())) {
				serviceResponse.addError("startDate", i18n.getText("com.lantetia.apps.okr.objective.cycle.startdate.error"));
			}
		}
		// Grading is checked even when earlier field errors exist, so all grading errors appear
		// together with them.
		validateGrading(objectiveCycleVo, serviceResponse, dbCycle);
	}

	/**
	 * A missing grading type stops the chain. On edit, a change of type is refused only when
	 * isGradingTypeEditAllowed is exactly FALSE, so a null flag allows it.
	 * validateGradingSettingChange differs here: it allows setting edits only when the flag is
	 * TRUE.
	 */
	private void validateGrading(ObjectiveCycleVo objectiveCycleVo, ServiceResponse<ObjectiveCycle> serviceResponse,
			ObjectiveCycle dbCycle) {
		if (objectiveCycleVo.getGradingType() == null) {					
			serviceResponse.addError("gradingType",
					i18n.getText(FIELD_REQUIRED_ERROR));
			return;
		}
		//Grading type can not be changed when editing it is explicitly disallowed for the cycle
		if (dbCycle!= null && !dbCycle.getGradingType().equals(objectiveCycleVo.getGradingType())
				&& Boolean.FALSE.equals(dbCycle.getIsGradingTypeEditAllowed())) {
			serviceResponse.addError("gradingSetting", i18n.getText(
					"com.lantetia.apps.okr.objective.cycle.grading.type.edit.not.allowed.error"));
			return;
		}
		validateGradingSetting(objectiveCycleVo, serviceResponse, dbCycle);
	}

	/**
	 * Any type other than GRADE_NONE needs a setting that parses to a JSON object. For GRADE_NONE
	 * a missing or unparseable setting is accepted.
	 */
	private void validateGradingSetting(ObjectiveCycleVo objectiveCycleVo, ServiceResponse<ObjectiveCycle> serviceResponse,
			ObjectiveCycle dbCycle) {
		String settingError = "com.lantetia.apps.okr.objective.cycle.grading.settings.error";
		JsonObject json = getGradingSettingJson(objectiveCycleVo);
		if (!GradingTypeEnum.GRADE_NONE.getType().equals(objectiveCycleVo.getGradingType()) && json == null) {
			serviceResponse.addError("gradingSetting", i18n.getText(settingError));
			return;
		}
		// hasAnyErrors also sees errors added by validateForm, so any earlier error, such as a
		// blank title, skips the content checks below.
		validateGradingSettingChange(serviceResponse, dbCycle, json);
		if (serviceResponse.hasAnyErrors()) {
			return;
		}
		// OPINION_SCALE requires non-blank "start" and "end" strings.
		if (GradingTypeEnum.OPINION_SCALE.getType().equals(objectiveCycleVo.getGradingType()) && json != null) {
			String startText = json.get("start").getAsString();
			String endText = json.get("end").getAsString();
			if (StringUtils.isBlank(startText) || StringUtils.isBlank(endText)) {
				serviceResponse.addError("gradingSetting", i18n.getText(settingError));
			}
		}
		// RADIO_BUTTONS requires a non-blank name on every choice, and the first blank name ends
		// the check with a single error. An empty choices array passes.
		if (GradingTypeEnum.RADIO_BUTTONS.getType().equals(objectiveCycleVo.getGradingType()) && json != null) {
			JsonArray dataArray = json.get(CHOICES).getAsJsonArray();
			for (JsonElement ele : dataArray) {
				JsonObject obj = ele.getAsJsonObject();
				String name = obj.get("name").getAsString();
				if (StringUtils.isBlank(name)) {
					serviceResponse.addError("gradingSetting", i18n.getText(settingError));
					return;
				}
			}
		}
	}

	/**
	 * Applies only on edit, and only when grading edits are not explicitly allowed (flag null or
	 * FALSE). The branch is chosen by the stored grading type, and the stored setting must parse.
	 * For an opinion scale, any difference from the stored JSON, including a new setting that did
	 * not parse, is an error. For radio buttons both settings must be present before they are
	 * compared.
	 */
	private void validateGradingSettingChange(ServiceResponse<ObjectiveCycle> serviceResponse, ObjectiveCycle dbCycle,
			JsonObject json) {
		//Grade-ranges/Radio-buttons can not be changed unless grading edit is allowed for the cycle
		if (dbCycle!= null && !Boolean.TRUE.equals(dbCycle.getIsGradingTypeEditAllowed())) {
			String settingError = i18n.getText(
					"com.lantetia.apps.okr.objective.cycle.grading.setting.edit.not.allowed.error");
			JsonObject dbJson = getGradingSettingJson(dbCycle);
			if (GradingTypeEnum.OPINION_SCALE.getType().equals(dbCycle.getGradingType()) && dbJson != null) {
				if (!dbJson.equals(json)) {
					serviceResponse.addError("gradingSetting", settingError);
				}
			}
			if (GradingTypeEnum.RADIO_BUTTONS.getType().equals(dbCycle.getGradingType()) && dbJson != null 
					&& json != null) {
				if (!isRadioJsonEqual(dbJson, json)) {
					serviceResponse.addError("gradingSetting", settingError);
				}
			}
		}
	}

	/**
	 * Compares the choices as an unordered list of equal size. Old [{name:A},{name:B}] against new
	 * [{name:B},{name:A}] gives true, and against new [{name:A},{name:C}] gives false.
	 */
	private boolean isRadioJsonEqual(JsonObject dbJson, JsonObject json) {
		if(!json.has(CHOICES) || !dbJson.has(CHOICES)) {
			return false;
		}
		
		JsonArray newArr = json.get(CHOICES).getAsJsonArray();
		JsonArray oldArr = dbJson.get(CHOICES).getAsJsonArray();
		
		if(!(newArr.isJsonArray() && oldArr.isJsonArray()) || newArr.size() != oldArr.size()) {
			return false;
		}
		
		// Each old choice only needs some equal new choice, and new choices are not used up when
		// matched. So old [A, A] against new [A, B] gives true.
		for(JsonElement oldEle : oldArr) {
			JsonObject oldObj = oldEle.getAsJsonObject();
			boolean found = false;
			for(JsonElement newEle : newArr) {
				JsonObject newObj = newEle.getAsJsonObject();
				if(oldObj.equals(newObj))
				{
					found = true;
					break;
				}
			}
			if(!found)
			{
				return false;
			}
		}
				
		return true;
	}

	/**
	 * Any exception, such as an unparseable string or JSON that is not an object (for example an
	 * array), is logged and turned into null. Callers read null as "no usable setting".
	 */
	private JsonObject getGradingSettingJson(ObjectiveCycle objectiveCycle) {
		try {
			String gradingSetting = objectiveCycle.getGradingSetting();
			JsonParser parser = new JsonParser();
			return parser.parse(gradingSetting).getAsJsonObject();
		} catch (Exception e) {
			logger.error("Error in getGradingSettingJson, Exception = {}", e.getMessage());
		}
		return null;
	}

	@Override
	@Transactional
	public Optional<ObjectiveCycle> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}
	
	/**
	 * The permission check comes before the lookup, so users without manage-settings never learn
	 * whether the id exists.
	 */
	@Override
	@Transactional
	public ServiceResponse<ObjectiveCycle> findById(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			return serviceResponse.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
		}
		Optional<ObjectiveCycle> cycleOpt = dao.findById(companyId, id);
		if(!cycleOpt.isPresent()) {
			return serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.okr.invalid.cycle"));
		}
		return serviceResponse.setInstance(cycleOpt.get());
	}

	/**
	 * Checks run in this order: existence, clone job, permission. Then, for each objective of the
	 * cycle, its alignments, key-result actions, key-result links, key results and the objective
	 * itself are removed. Only after that is the cycle deleted and events published.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> serviceResponse = ServiceResponse.createInstance();
		Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
		// Only this branch and the clone-job branch set the instance to false. The permission
		// branch leaves it unset.
		if(!objectiveCycle.isPresent()) {
			// Cycle does not exist
			serviceResponse.setInstance(false);
			serviceResponse.addErrorMessage(i18n
					.getText(CYCLE_INVALID_ERROR));
			return serviceResponse;
		}
		// Check for Cloning of the OKR Cycle in Progress
		boolean isJobRunning = isCloneOKRsJobRunning(companyId, objectiveCycle.get().getId());
		if (isJobRunning) {
			serviceResponse.setInstance(false);
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.okr.clone.cycle.delete.error"));
			return serviceResponse;
		}
		// Nothing has been deleted yet at this point, so each refusal above leaves the data
		// unchanged.
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			serviceResponse.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
			return serviceResponse;
		}

		// Delete the objectives
		ObjectiveService objService= BeanCreator.getBean(ObjectiveService.class);
		// Uses the same company and cycle id as the final delete, so every objective found here is
		// removed before its cycle.
		List<Objective> objectives= objectiveDao.findAllObjCycleAssociated(companyId, id, new ObjectiveConverterConfig());
		Set<Long> issueIds = new HashSet<Long>();
		for(Objective obj: Optional.ofNullable(objectives).orElse(Collections.emptyList())) {
			//delete alignments
			List<ObjectiveLink> parentLinks= objectiveDao.getParentAlignments(companyId, obj.getId(), new ObjectiveConverterConfig());
			// Parent links are those where this objective aligns upward, and child links are those
			// that align into it. Both sets are read before any link is removed.
			AlignmentFilter filter = AlignmentFilter.init().objectiveId(obj.getId()).build();
			List<ObjectiveLink> childLinks= objectiveDao.getChildAlignments(companyId, filter, new ObjectiveConverterConfig());
			// Each parent link is removed first, and then progress is recalculated for that link's
			// source objective.
			for(ObjectiveLink parentLink: Optional.ofNullable(parentLinks).orElse(Collections.emptyList())) {
				Objective sourceObjective= parentLink.getSourceObjective();
				objectiveDao.deleteAlignment(companyId, parentLink.getId());
				objService.updateProgress(companyId, sourceObjective, Boolean.TRUE, Boolean.FALSE, false);
			}
			for(ObjectiveLink childLink: Optional.ofNullable(childLinks).orElse(Collections.emptyList())) {
				objectiveDao.deleteAlignment(companyId, childLink.getId());
			}
			// collect issue ids linked to the key results and their actions
			List<KeyResult> keyResults = keyResultDao.getKeyResults(companyId, obj.getId());
			// Issue ids come only from key results whose type is JIRA_ISSUES, with duplicates
			// removed inside this list.
			List<Long> krIssueIds = Optional.ofNullable(keyResults).orElse(Collections.emptyList()).stream().filter(a -> KeyResultsEnum.JIRA_ISSUES.getSelection().equals(a.getType())).map(KeyResult::getIssueId).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
			for (KeyResult objectiveKeyResult : Optional.ofNullable(keyResults).orElse(Collections.emptyList())) {
				List<KeyResultAction> actions = keyResultDao.getActions(companyId,objectiveKeyResult.getId());
				List<Long> krActionIssueIds = Optional.ofNullable(actions).orElse(Collections.emptyList()).stream().filter(a->KeyResultActionTypeEnum.JIRA_ISSUES.getType().equals(a.getType())).map(KeyResultAction::getIssueId).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
				// Action issue ids are appended without checking for duplicates. For example, a
				// key result with issue 7 and an action on issue 7 give [7, 7], which the issueIds
				// set later reduces to {7}.
				krIssueIds.addAll(krActionIssueIds);
				//Delete key-result actions.
				for (KeyResultAction keyResultAction : Optional.ofNullable(actions).orElse(Collections.emptyList())) {
					keyResultDao.deleteAction(companyId, keyResultAction);
				}
				// Actions and links go before the key result itself, and all key results go before
				// the objective.
				deleteKrLink(companyId, objectiveKeyResult);
				keyResultDao.delete(companyId, objectiveKeyResult);
			}
			// The set merges ids across objectives, so an issue used by several objectives is
			// reported once.
			issueIds.addAll(krIssueIds);
			objectiveDao.delete(companyId, obj);
		}
		// delete the cycle
		dao.delete(companyId, id);
		serviceResponse.setInstance(Boolean.TRUE);
        publishCustomFieldsEvent(companyId, id);
		// The event gets every collected issue id as a list and no cycle id, which is the reverse
		// of the rename event in update.
		List<Long> mainList = new ArrayList<>();
		mainList.addAll(issueIds);
		IssuePropertiesEvent issuePropertiesEvent = new IssuePropertiesEvent(companyId, loggedInUser.getAccountId(), mainList, null,
				null, null);
		eventPublisher.publishEvent(issuePropertiesEvent);
		return serviceResponse;
	}

	/**
	 * Only METRIC and TO_DO key results have link rows removed. Other types skip this step.
	 */
	private void deleteKrLink(Long companyId, KeyResult objectiveKeyResult) {
		if(KeyResultsEnum.METRIC.getSelection().equals(objectiveKeyResult.getType()) || KeyResultsEnum.TO_DO.getSelection().equals(objectiveKeyResult.getType())) {
			keyResultDao.deleteKrLink(companyId,objectiveKeyResult.getId());
		}
	}

	@Override
	@Transactional
	public List<ObjectiveCycle> findAllByCompanies(Set<Long> companyIds) {
		return dao.findAllByCompanies(companyIds);
	}

	@Override
	public ServiceResponse<Boolean> checkActionAllowedInCycle(Long id, Long action) {
		ServiceResponse<Boolean> serviceResponse = ServiceResponse.createInstance();
		if(serviceResponse.hasAnyErrors()) {
			serviceResponse.setInstance(Boolean.FALSE);
		} else {
			serviceResponse.setInstance(Boolean.TRUE);
		}
		return serviceResponse;
	}
	
	@Override
	public List<ObjectiveCycle> findByIds(Long companyId, List<Long> ids) {
		return dao.findByIds(companyId, ids);
	}

	/**
	 * Checks run in this order: permission, existence, allowed status. The cycle then ends as
	 * REVIEW_AND_CLOSED, and only its open objectives are closed.
	 */
	@Override
	@Transactional
	public ServiceResponse<ObjectiveCycle> closeObjectiveCycle(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			serviceResponse.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
			return serviceResponse;
		}
		Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
		if (objectiveCycle.isPresent()) {
			// Only those cycle can be closed which status are either Ready To Close, Pending review or Active.
			if(!ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus().equals(objectiveCycle.get().getStatus()) 
					&& !ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus().equals(objectiveCycle.get().getStatus())
					&& !ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(objectiveCycle.get().getStatus())) {
				serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.okr.cant.close.cycle.error"));
				return serviceResponse;
			}
			// The five objective statuses treated as open. Objectives in any other status, such as
			// ones already closed, are not changed.
			List<Long> statusIds= new ArrayList<>();
			statusIds.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
			statusIds.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
			statusIds.add(ObjectiveStatusEnum.READY.getStatus());
			statusIds.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
			statusIds.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());
			KeyResultService krService = BeanCreator.getBean(KeyResultService.class);
			// For each open objective, the confidence status of its key results is set to
			// NOT_APPLICABLE with a null score. The objective itself becomes CLOSED with
			// NOT_APPLICABLE confidence and a null score.
			List<Objective> objectives = objectiveDao.findObjCycleAssociated(companyId, statusIds, id);
			//Update the confidence status and score of KRs
			if(objectives != null) {
				for (Objective obj : objectives) {
					krService.updateKrsConfStatusAndScore(companyId, obj.getId(), 
							ConfidenceStatusEnum.NOT_APPLICABLE.getType(), null);
					//update associated objectives to Closed. 
					//Update objectives confidence status to Not Applicable 
					ObjectiveVo objVo = ObjectiveVo.init().id(obj.getId())
						.status(ObjectiveStatusEnum.CLOSED.getStatus())
						.confStatus(ConfidenceStatusEnum.NOT_APPLICABLE.getType())
						.confScore(null).build();
					objectiveDao.updateAssociatedObjective(companyId, objVo);
				}
			}
			//update cycle status to Review and Closed
			ObjectiveCycleVo cycleVo = ObjectiveCycleVo.init().id(id)
					.status(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).build();
			// The vo carries only the id and the new status, so the save is meant to change just
			// the status.
			ObjectiveCycle updatedCycle = dao.update(companyId, cycleVo);
			serviceResponse.setInstance(updatedCycle);
            publishCustomFieldsEvent(companyId, id);
		} else {
			serviceResponse.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
			serviceResponse.setInstance(null);
		}
		
		return serviceResponse;
	}
	
	/**
	 * Loads every cycle of the company in one unfiltered page of Integer.MAX_VALUE rows, sorted by
	 * status ascending. It returns the first ACTIVE cycle, or else the first in status order, or
	 * null when the company has no cycles.
	 */
	@Override
	public ObjectiveCycle getActiveCycle(Long companyId) {
		 ObjectiveCycleFilter filter = ObjectiveCycleFilter.init().build();
        Sort sort = Sort.by(Sort.Direction.ASC, "status");
        PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
        Page<ObjectiveCycle> cycles = dao.findAll(companyId, req, filter);
        ObjectiveCycle cycleResult = null;
        if (!cycles.getContent().isEmpty()) {
        	// Cycles whose status is null would fail in this equals call, so every cycle is
        	// expected to have a status.
        	Optional<ObjectiveCycle> cycle = cycles.getContent().stream().filter(c -> c.getStatus().equals(ObjectiveCycleStatusEnum.ACTIVE.getStatus())).findFirst();
        	if (cycle.isPresent()) {
        		cycleResult = cycle.get();
        	} else {
        		cycleResult = cycles.getContent().get(0);
        	}
        }
        return cycleResult;
	}

	/**
	 * With access, the instance may still be null when the company has no cycles.
	 */
	@Override
	public ServiceResponse<ObjectiveCycle> getActiveCycle(Long companyId, User loggedInUser) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		// Reports: User must have access
		if (!loggedInUser.hasAccess()) {
			return serviceResponse
					.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.permission.error"));
		}
		return serviceResponse
				.setInstance(getActiveCycle(companyId));	
	}


	/**
	 * Saves the given vo with no permission check or validation.
	 */
	@Override
	@Transactional
	public void updateFromDailyJob(Long companyId, ObjectiveCycleVo objCycleVo) {
		dao.update(companyId, objCycleVo);
	}

	/**
	 * Archive is allowed only from REVIEW_AND_CLOSED and restore only from ARCHIVED. For example,
	 * archiving an ACTIVE cycle adds the cant-archive message and changes nothing.
	 */
	@Override
	@Transactional
	public ServiceResponse<ObjectiveCycle> archiveRestoreObjectiveCycle(Long companyId, User loggedInUser, Long id, boolean isArchive) {
		ServiceResponse<ObjectiveCycle> serviceResponse = ServiceResponse.createInstance();
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			serviceResponse.addErrorMessage(i18n.getText(MSG_MANAGE_PERMISSION_ERROR));
			return serviceResponse;
		}
		Optional<ObjectiveCycle> objectiveCycle = dao.findById(companyId, id);
		if (objectiveCycle.isPresent()) {
			//Only (Review and Closed) cycle can be archived and (Archived) cycle can be restored 
			if(!(Boolean.TRUE.equals(isArchive) && ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(objectiveCycle.get().getStatus()))
				&& !(Boolean.FALSE.equals(isArchive) && ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(objectiveCycle.get().getStatus()))) {
				// The error key depends on which operation was asked for, not on the cycle's
				// current status.
				serviceResponse.addErrorMessage(i18n.getText(Boolean.TRUE.equals(isArchive)?
						"com.lantetia.apps.okr.cant.archive.cycle.error" :"com.lantetia.apps.okr.cant.restore.cycle.error" ));
				return serviceResponse;
			}
			//update associated objectives to Archived/Restored
			archiveRestoreObjectives(companyId, id, isArchive);
			//update cycle status to Archived/Review and Closed
			ObjectiveCycleVo cycleVo = ObjectiveCycleVo.init().id(id)
					.status(Boolean.TRUE.equals(isArchive)? ObjectiveCycleStatusEnum.ARCHIVED.getStatus() :
						ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus()).build();
			// Restoring sets the cycle back to REVIEW_AND_CLOSED, the status it needed before it
			// could be archived.
			ObjectiveCycle updatedCycle = dao.update(companyId, cycleVo);
			serviceResponse.setInstance(updatedCycle);
	        publishCustomFieldsEvent(companyId, id);
	        
	        // The activity records the user's id, not the account id used by the issue-properties
	        // events, and uses the OKR entity type for the cycle.
	        ActivityVo activityVo = new ActivityVo(companyId,loggedInUser.getId(),
					updatedCycle.getId() ,EntityTypeEnum.OKR.getType(),null,
					Boolean.TRUE.equals(isArchive) ? ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType()
							:ActivityTypeEnum.OKR_CYCLE_RESTORED.getType());
			ActivityEvent activityEvent = new ActivityEvent(activityVo);
			apEventPublisher.publishEvent(activityEvent);
		} else {
			serviceResponse.addErrorMessage(i18n.getText(CYCLE_INVALID_ERROR));
			serviceResponse.setInstance(null);
		}
		return serviceResponse;
	}

	/**
	 * Sets or clears only the archived flag, and only on objectives that are CLOSED,
	 * CARRIED_FORWARD or ABANDONED. Their statuses stay as they are, so restoring brings back the
	 * same objective states.
	 */
	private void archiveRestoreObjectives(Long companyId, Long id, boolean isArchive) {
		List<Long> statusIds= new ArrayList<>();
		statusIds.add(ObjectiveStatusEnum.CLOSED.getStatus());
		statusIds.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
		statusIds.add(ObjectiveStatusEnum.ABANDONED.getStatus());
		List<Objective> objectives = objectiveDao.findObjCycleAssociated(companyId, statusIds, id);
		if(objectives != null) {
			for (Objective obj : objectives) {
				//update associated objectives to Archived/Restored
				ObjectiveVo objVo = ObjectiveVo.init().id(obj.getId())
						.isArchived(Boolean.TRUE.equals(isArchive)).build();
				objectiveDao.updateAssociatedObjective(companyId, objVo);
			}
		}		
	}
}
