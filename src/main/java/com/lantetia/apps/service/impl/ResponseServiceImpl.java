/*
 * Stores, scores and presents responses to distributed forms, and builds report statistics from
 * their answers. Saving goes through addOrUpdateResponse, which first derives weighted section and
 * group scores from the form's scorable fields and the submitted answers. Workflow-driven changes
 * (executeActions, updateResponseShares) pack the distribution user, response VO, form and user
 * into an inputs map and pass it to an OSWorkflow action. Reading a response runs permission
 * checks, then populateFormResponse combines the viewer's tabs, the stored response and a
 * distribution-user view with anonymised reviewers. Report methods turn each distribution's fields
 * and answers into grouped FormResponseVo trees and merge their FieldStats; the class keeps no
 * state beyond its final injected collaborators.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.GroupScoreConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistUserResponseTypeEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTabEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.form.FormNotificationEvent;
import com.lantetia.apps.event.form.FormReminderEvent;
import com.lantetia.apps.persistence.dao.form.FieldDao;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.dao.response.ResponseDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormHelper;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.ReportData;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.impl.response.ResponseBuilder;
import com.lantetia.apps.service.scheduler.job.BaseExport;
import com.lantetia.apps.service.workflow.UpraiseWorkflow;
import com.lantetia.apps.service.workflow.function.form.FormMailActionEnum;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FieldStats;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormHistoryVo;
import com.lantetia.apps.vo.FormResponseVo;
import com.lantetia.apps.vo.FormTabVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.GroupScoreVo;
import com.lantetia.apps.vo.GroupVo;
import com.lantetia.apps.vo.ResponseAnswerVo;
import com.lantetia.apps.vo.ResponseShareVo;
import com.lantetia.apps.vo.ResponseVo;
import com.lantetia.apps.vo.SectionScoreVo;
import com.lantetia.apps.vo.ShareActionVo;
import com.lantetia.apps.vo.TabVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.JsonNode;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * responseService will be implemented by this class
 */
@Component
public class ResponseServiceImpl implements ResponseService {

	private static final Logger logger = LoggerFactory.getLogger(ResponseServiceImpl.class);

	private final DistributionUserService distributionUserService;

	private final ResponseDao<Response> responseDao;

	private final DistributionService distributionService;

	private final FormDao<Form> formDao;

	private final FieldDao<Field> fieldDao;

	private final FormService formService;

	private final UserService userService;

	private final WorkflowService workflowService;

	private final RoleService roleService;

	private final EventPublisherService eventPublisher;

	private final I18n i18n;

	private final FileStoreService fileStore;

	private final RouteHelper routeHelper;

	/**
	 * Message key reused for each "nothing to show" outcome in getFormResponse and
	 * populateFormResponse: a missing form, a missing distribution user, or a tab list that was
	 * never built.
	 */
	private static final String FORM_NOT_FOUND_MSG = "com.lantetia.apps.service.form.form.not.exists";

	/**
	 * Constructor injection only; each collaborator is stored in a final field and nothing else
	 * happens here.
	 */
	@Inject
	public ResponseServiceImpl(DistributionUserService distributionUserService,
			DistributionService distributionService, ResponseDao<Response> responseDao,
			UserService userService, FormDao<Form> formDao, FormService formService,
			FieldDao<Field> fieldDao, EventPublisherService eventPublisher, I18n il8n,
			WorkflowService workflowService, RoleService roleService,
			FileStoreService fileStore, RouteHelper routeHelper) {
		this.distributionService = distributionService;
		this.distributionUserService = distributionUserService;
		this.responseDao = responseDao;
		this.userService = userService;
		this.formDao = formDao;
		this.formService = formService;
		this.fieldDao = fieldDao;
		this.eventPublisher = eventPublisher;
		this.workflowService = workflowService;
		this.roleService = roleService;
		this.i18n = il8n;
		this.fileStore = fileStore;
		this.routeHelper = routeHelper;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Response updateResponseSharing(Long companyId, Response response,
			Boolean setUpdatedResponse) {
		// When no update happens (a null response, or one without an id) the argument itself is
		// returned, so callers get back exactly what they passed.
		Response updatedResponse = response;
		if (response != null && response.getId() != null) {
			// Only the share list of an already persisted response is written by this call; the
			// rest of the response is not touched here.
			this.responseDao.updateResponseSharing(companyId, response.getResponseShares(),
					response.getId());
			// Reloading is opt-in: with setUpdatedResponse false or null the caller gets its own
			// object back rather than a reloaded entity whose share users are resolved.
			if (Boolean.TRUE.equals(setUpdatedResponse)) {
				ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
				responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
				updatedResponse = this.responseDao.getFormResponse(companyId, response.getId(),
						null, null, responseShareConverterConfig,
						new ResponseConverterConfig());
			}
		}
		return updatedResponse;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Response addOrUpdateResponse(Long companyId, Response response) {
		// Returns null for a null argument; otherwise the presence of an id decides between update
		// and create.
		Response res = null;
		if (response != null) {
			// Scores are recomputed before the DAO call on every save, so the SectionScores
			// written are derived from the answers carried by this very response object.
			setSectionScore(response);
			if (response.getId() != null) {
				res = this.responseDao.updateResponse(companyId, response);
			} else {
				res = this.responseDao.createResponse(companyId, response);
			}

		}
		return res;
	}

	/**
	 * Builds the key tying a section to a group in the score maps. For example, section 3 and
	 * group 2 give "3-2", while section 3 with no group gives "3-NO_GROUP_FIELDS_KEY", the bucket
	 * for fields that count directly toward the section.
	 */
	private String getGroupKey(Integer sectionNumber, Integer groupNumber) {

		if (groupNumber == null) {
			return sectionNumber + "-" + "NO_GROUP_FIELDS_KEY";
		} else {
			return sectionNumber + "-" + groupNumber;
		}
	}

	/**
	 * Prefix match on "sectionId-". Section 1 matches "1-2" but not "11-2", because the dash must
	 * follow the full number.
	 */
	private boolean isKeyIsForSection(String sectionGroupKey, Integer sectionId) {
		return sectionGroupKey.startsWith(sectionId + "-");
	}

	/**
	 * Maps each scorable GROUP field in the given sections to its weightage, keyed by getGroupKey.
	 * Groups that are not scorable get no entry, which later makes their member fields fall back
	 * to the section's no-group bucket.
	 */
	private HashMap<String, Double> getGroupWeightageMap(Response response,
			ArrayList<Integer> sectionIds) {

		HashMap<String, Double> groupWeightage = new HashMap<>();

		// Only GROUP-type fields are read here; ordinary questions are summed separately in
		// setGroupScoreAndWeightages.
		List<Field> groupFields = response.getForm().getFields().stream()
				.filter(fld -> (sectionIds.contains(fld.getSection()) && fld.getType().equals(FieldTypeEnum.GROUP.getType())))
				.collect(Collectors.toList());

		for (Field field : groupFields) {
			if (field.isScorable()) {

				// A group in the combined about-and-manager section is registered twice, under
				// ABOUT_ONLY and under MANAGER_ONLY, so each of those sections scores it on its
				// own. No key is made for ABOUT_AND_MANAGER itself.
				if (field.getSection().equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId())) {
					String sectionGroupKey = getGroupKey(FormQuestionSectionsEnum.ABOUT_ONLY.getId(),
							field.getGroupNumber());
					groupWeightage.put(sectionGroupKey, field.getWeightage());

					sectionGroupKey = getGroupKey(FormQuestionSectionsEnum.MANAGER_ONLY.getId(),
							field.getGroupNumber());
					groupWeightage.put(sectionGroupKey, field.getWeightage());
				} else {
					String sectionGroupKey = getGroupKey(field.getSection(), field.getGroupNumber());
					groupWeightage.put(sectionGroupKey, field.getWeightage());
				}
			}
		}

		return groupWeightage;
	}

	/**
	 * Derives the response's SectionScores in three passes. It collects the sections that received
	 * answers, then accumulates weighted answer sums and weight sums per section-group key, then
	 * turns those sums into rounded group and section scores. The response must carry its form
	 * with fields loaded, and each answer must carry its field.
	 */
	private void setSectionScore(Response response) {
		HashMap<String, Double> groupFieldsScoreSum = new HashMap<>();
		HashMap<String, Double> groupFieldsWeightageSum = new HashMap<>();
		ArrayList<Integer> sectionIds = new ArrayList<>();

		// With no answers the section list stays empty, and the response ends up with an empty
		// SectionScores list.
		if (response.getResponseAnswers() != null) {
			for (ResponseAnswer resAnswer : response.getResponseAnswers()) {
				Integer fieldSectionId = resAnswer.getField().getSection();
				// Each section id is added once, so calculateAndSetSectionScore emits one
				// SectionScore per section.
				if (!sectionIds.contains(fieldSectionId)) {
					sectionIds.add(fieldSectionId);
				}
				// An answer in the about-only or manager-only section also enables the combined
				// ABOUT_AND_MANAGER fields, whose scores are counted into both sections. That id
				// can be appended more than once; it is only used as a filter value, and
				// calculateAndSetSectionScore skips it when emitting scores.
				if (fieldSectionId.equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())
						|| fieldSectionId.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
					sectionIds.add(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId());
				}
			}
		}

		// Must run after sectionIds is filled, since only group fields in answered sections
		// receive a weight.
		HashMap<String, Double> groupWeightage = getGroupWeightageMap(response, sectionIds);

		// Scoring candidates are fields that are scorable, lie in an answered section, and are
		// neither a GROUP header nor an IMPORT_OBJECTIVES field.
		List<Field> fields = response.getForm().getFields().stream()
				.filter(fld -> (sectionIds.contains(fld.getSection())) && !fld.getType().equals(FieldTypeEnum.GROUP.getType())
						&& !fld.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType()) && fld.isScorable())
				.collect(Collectors.toList());

		// Each field adds its weightage and its weighted answer into the two shared sum maps.
		// These maps start empty and act as accumulators keyed by section-group key.
		for (Field field : fields) {
			setGroupScoreAndWeightages(response, groupFieldsScoreSum, groupFieldsWeightageSum, groupWeightage,
					field);
		}

		// Runs last because it reads the totals that the loop above has finished accumulating.
		calculateAndSetSectionScore(response, groupFieldsScoreSum, groupFieldsWeightageSum, groupWeightage,
				sectionIds);
	}

	/**
	 * Turns accumulated sums into scores. A group score is its weighted answer sum divided by its
	 * field weight sum. The section score is the ungrouped weighted sum plus each group's
	 * weightage times its group score, divided by the ungrouped weight sum plus the group
	 * weightages. Example: an ungrouped field of weight 1 answered 5, plus a group of weightage 40
	 * whose fields give 2*4 + 1*1 = 9 over weight 3. The group score is 3.0 and the section score
	 * is (5 + 40*3) / (1 + 40) = 3.048..., stored as 3.05.
	 */
	private void calculateAndSetSectionScore(Response response, HashMap<String, Double> groupFieldsScoreSum,
			HashMap<String, Double> groupFieldsWeightageSum, HashMap<String, Double> groupWeightage,
			ArrayList<Integer> sectionIds) {

		ArrayList<SectionScore> sectionScores = new ArrayList<>();

		for (Integer sectionId : sectionIds) {

			// The combined section only feeds its fields into the about-only and manager-only
			// keys, so it gets no SectionScore of its own.
			if (sectionId.equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId())) {
				continue;
			}

			ArrayList<GroupScore> groupScoreVos = new ArrayList<>();
			// Ungrouped fields, and fields whose group has no weight entry, go straight into the
			// section totals at their own weight instead of being averaged first.
			String noGroupSecKey = getGroupKey(sectionId, null);
			double groupScoreSum = groupFieldsScoreSum.get(noGroupSecKey) == null ? 0
					: groupFieldsScoreSum.get(noGroupSecKey).doubleValue();
			double groupWeightSum = groupFieldsWeightageSum.get(noGroupSecKey) == null ? 0
					: groupFieldsWeightageSum.get(noGroupSecKey).doubleValue();

			// get section weightage and section score value from groups
			for (String secGroupKey : groupWeightage.keySet()) {
				// groupWeightage holds keys for all answered sections, so only keys prefixed with
				// this section's id are folded in here.
				if (isKeyIsForSection(secGroupKey, sectionId)) {
					// A group with no weighted fields yields 0 / 0, which is NaN and reset to 0
					// below. Its weightage still counts in the section divisor.
					double groupScore = (groupFieldsScoreSum.get(secGroupKey) == null ? 0
							: groupFieldsScoreSum.get(secGroupKey).doubleValue())
							/ (groupFieldsWeightageSum.get(secGroupKey) == null ? 0
									: groupFieldsWeightageSum.get(secGroupKey).doubleValue());

					double groupWeight = groupWeightage.get(secGroupKey).doubleValue();

					if (Double.isNaN(groupScore)) {
						groupScore = 0d;
					}
					if (Double.isNaN(groupWeight)) {
						groupWeight = 0d;
					}

					GroupScoreVo groupScoreVo = new GroupScoreVo();
					// The group id is the text after the dash in the key, for example 2 from
					// "3-2".
					Integer gId = Integer.parseInt(secGroupKey.split("-")[1]);
					groupScoreVo.setGroupId(gId);
					// Rounds to two decimals, so 3.14159 becomes 3.14.
					groupScoreVo.setScore(Math.round(groupScore * 100.0) / 100.0);
					groupScoreVos.add(groupScoreVo);

					groupScoreSum += groupWeight * groupScore;
					groupWeightSum += groupWeight;
				}
			}

			// With no weight at all in the section, the division is 0 / 0, and the NaN check below
			// stores 0 instead.
			double sectionScore = groupScoreSum / groupWeightSum;
			if (Double.isNaN(sectionScore)) {
				sectionScore = 0d;
			}

			SectionScoreVo sectionScoreVo = new SectionScoreVo();
			sectionScoreVo.setScore(Math.round(sectionScore * 100.0) / 100.0);
			sectionScoreVo.setSectionId(sectionId);
			sectionScoreVo.setGroupScores(groupScoreVos);

			sectionScores.add(sectionScoreVo);
		}
		response.setSectionScores(sectionScores);
	}

	/**
	 * Adds one field's weightage to the weight total of each section-group key it belongs to. If
	 * the response has an answer for the field, it also adds answer value times weightage to the
	 * score total of the same key. Example: weightage 2 and answer "4" add 2 to the weight sum and
	 * 8 to the score sum.
	 */
	private void setGroupScoreAndWeightages(Response response, HashMap<String, Double> groupFieldsScoreSum,
			HashMap<String, Double> groupFieldsWeightageSum, HashMap<String, Double> groupWeightage, Field field) {

		ArrayList<Integer> fieldSectionIds = new ArrayList<>();

		// Fields of the combined section count once for about-only and once for manager-only.
		if (field.getSection().equals(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId())) {
			fieldSectionIds.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			fieldSectionIds.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
		} else {
			fieldSectionIds.add(field.getSection());
		}

		ArrayList<String> sectionGroupKeys = new ArrayList<>();

		for (Integer sectionId : fieldSectionIds) {
			String secGroupKey = getGroupKey(sectionId, field.getGroupNumber());

			// A field whose group has no entry in groupWeightage (the group is not scorable, or
			// the field has no group) is treated as ungrouped for this section.
			if (!groupWeightage.containsKey(secGroupKey)) {
				sectionGroupKeys.add(getGroupKey(sectionId, null));
			} else {
				sectionGroupKeys.add(secGroupKey);
			}
		}

		// The same weightage is applied to every key the field maps to, so a combined-section
		// field weighs equally in both sections.
		double weightage = field.getWeightage();

		if (!field.getType().equals(FieldTypeEnum.IMPORT_OBJECTIVES.getType())) {

			for (String sectionGroupKey : sectionGroupKeys) {
				// The weightage is added even when no answer is found, so an unanswered scorable
				// field lowers the result exactly as an answer of 0 would.
				double fieldWeightageSum = groupFieldsWeightageSum.get(sectionGroupKey) == null ? 0
						: groupFieldsWeightageSum.get(sectionGroupKey).doubleValue();
				fieldWeightageSum += weightage;
				groupFieldsWeightageSum.put(sectionGroupKey, fieldWeightageSum);

				List<ResponseAnswer> responseAnswers = response.getResponseAnswers();
				Stream<ResponseAnswer> resAnsStream = responseAnswers.stream()
						.filter(answer -> field.getId().equals(answer.getField().getId()));

				// When the field carries an objective id, the answer must also match that id.
				// Answers for the same field id under another objective are therefore not picked
				// up.
				if (field.getObjectiveId() != null) {
					resAnsStream = resAnsStream
							.filter(ans -> field.getObjectiveId().equals(ans.getField().getObjectiveId()));
				}

				// Only the first matching answer counts, even if several responders answered the
				// same field.
				Optional<ResponseAnswer> answerOptional = resAnsStream.findFirst();
				if (answerOptional.isPresent()) {
					ResponseAnswer answer = answerOptional.get();

					double fieldValue = NumberUtils.toDouble(answer.getValue());
					double groupFieldScoreSum = groupFieldsScoreSum.get(sectionGroupKey) == null ? 0
							: groupFieldsScoreSum.get(sectionGroupKey).doubleValue();
					groupFieldScoreSum += fieldValue * weightage;
					groupFieldsScoreSum.put(sectionGroupKey, groupFieldScoreSum);
				}
			}

		}

	}

	@Override
	@org.springframework.transaction.annotation.Transactional
	public void addResponseShare(Long companyId, ResponseShare responseShare) {
		this.responseDao.addResponseShare(companyId, responseShare);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<DistributionUserResponse> executeActions(Long companyId,
			ResponseVo responseVo) {
		// Stays empty, with no instance and no errors, when the distribution user is not found or
		// no workflow action runs.
		ServiceResponse<DistributionUserResponse> res = ServiceResponse.createInstance();
		Form form = null;
		// Requires a distribution user whose id is positive; anything else returns the empty
		// response untouched.
		if (responseVo != null && responseVo.getDistributionUser() != null
				&& responseVo.getDistributionUser().getId() > 0) {
			// The form is loaded with fields, labels, template, workflow and user, because it is
			// handed to the workflow through the inputs map.
			FormConverterConfig formConConfig = new FormConverterConfig(new FieldConverterConfig(),
					new LabelConverterConfig(), new FormTemplateConverterConfig(),
					new WorkflowConverterConfig(), new UserConverterConfig());
			form = this.distributionUserService.findFormByDistUserId(companyId,
					responseVo.getDistributionUser().getId(), formConConfig);
			// The form is detached before doActionWithDistribution adds objective fields to it and
			// passes it on.
			this.formDao.detachForm(companyId, form);
			Optional<DistributionUser> distUserOpt = this.distributionUserService.findById(companyId,
					responseVo.getDistributionUser().getId(), this.getDistUserConverterConfig());

			// The user is looked up by account id. A null result skips answer-id matching and
			// passes a null loggedInUser to the workflow.
			User userOpt = this.userService.findByAccountId(companyId,
					responseVo.getLoggedInUser().getAccountId(), new UserConverterConfig());

			if (distUserOpt.isPresent()) {
				res = doActionWithDistribution(companyId, responseVo, res, form, distUserOpt.get(),
						userOpt);
			}
		}
		return res;
	}

	/**
	 * Prepares the submitted ResponseVo against what is already stored, then runs the requested
	 * workflow action. The stored response id and matching answer ids are copied onto the VO so
	 * that existing rows are targeted. Existing shares are carried over when the request sends
	 * none. After a successful action, the whole response is rebuilt for the caller through
	 * populateFormResponse.
	 */
	private ServiceResponse<DistributionUserResponse> doActionWithDistribution(Long companyId,
			ResponseVo responseVo, ServiceResponse<DistributionUserResponse> res, Form form,
			DistributionUser distributionUser, User userOpt) {
		// Objective fields are added first, so the VO, the distribution and the workflow inputs
		// all see the same extended form.
		FormHelper.addObjectiveFields(companyId, distributionUser.getId(), form, false);

		responseVo.setForm(form);

		ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
		responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
		responseShareConverterConfig.setResponseConverterConfig((new ResponseConverterConfig()));

		// Only shares are converted here; answers are fetched separately, per user, in
		// setResponseByAndResAnsIds.
		Response response = this.responseDao.getResponse(companyId, distributionUser.getId(), null,
				null, responseShareConverterConfig, new ResponseConverterConfig());

		Distribution distribution = distributionService.findByDistUserId(companyId,
				distributionUser.getId(), new DistributionConverterConfig());

		distribution.setForm(form);

		// Without a stored response, the VO's id is left as the request sent it.
		if (response != null) {
			responseVo.setId(response.getId());
		}

		// set ids for response answers whether want to update or create
		if (userOpt != null) {
			setResponseByAndResAnsIds(companyId, responseVo, userOpt, response);
		}
		// set response shares which are already present
		if (responseVo.getResponseShares() == null && response != null
				&& response.getResponseShares() != null) {
			responseVo.setResponseShares(response.getResponseShares());
		}

		// Both a workflow entry on the distribution user and an action id are needed; otherwise
		// nothing is run and the response passed in is returned as is.
		Long workflowId = distributionUser.getWorkflowEntryId();
		if (workflowId != null && responseVo.getActionId() != null) {

			Workflow workflow = new UpraiseWorkflow(responseVo.getLoggedInUser().getAccountId(),
					companyId);

			// These keys form the inputs handed to doAction. "validate" is set to TRUE on both
			// workflow calls in this class.
			Map<String, Object> inputs = new HashMap<>();
			inputs.put("distributionUser", distributionUser);
			inputs.put("response", responseVo);
			inputs.put("form", form);
			inputs.put("companyId", companyId);
			inputs.put("loggedInUser", userOpt);
			inputs.put("validate", Boolean.TRUE);
			inputs.put("distribution", distribution);

			try {
				workflow.doAction(workflowId, responseVo.getActionId(), inputs);
				// After a successful action, the response is rebuilt from stored data so the
				// caller sees the saved state with tabs and history. An empty account id is passed
				// when the user was not found.
				res = populateFormResponse(companyId, responseVo.getDistributionUser().getId(),
						userOpt != null ? userOpt.getAccountId() : "", form);
			} catch (InvalidInputException e) {
				ResponseServiceImpl.logger.error("error in executeActions", e);
				res.addErrors(e.getErrors());
			} catch (WorkflowException | InvalidActionException e) {
				ResponseServiceImpl.logger.error("error in executeActions", e);
				res.addErrorMessage(e.getMessage());
			}
		}
		return res;
	}

	/**
	 * Stamps the user's id as responseBy on each submitted answer. It also copies the id of the
	 * stored answer by the same user for the same field, so the save targets that row instead of
	 * adding another. A stored answer without an objective matches any objective; one with an
	 * objective must match the submitted answer's objective.
	 */
	private void setResponseByAndResAnsIds(Long companyId, ResponseVo responseVo, User user,
			Response response) {
		List<ResponseAnswer> dbResAns = new ArrayList<>();
		if (response != null) {
			ResponseAnswerConverterConfig resAnsCofig = new ResponseAnswerConverterConfig();
			resAnsCofig.setFieldConverterConfig(new FieldConverterConfig());
			resAnsCofig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
			// Stored answers are limited to this user, and the filter below checks responseBy
			// again, so another responder's answer id is never reused.
			dbResAns = responseDao.getResponseAnswersByUser(companyId, response.getId(), user.getId(),
					resAnsCofig);
		}
		if (responseVo.getResponseAnswers() != null) {
			List<ResponseAnswer> responseAnswers = responseVo.getResponseAnswers();
			for (ResponseAnswer answer : responseAnswers) {
				answer.setResponseBy(user.getId());
				if (!CollectionUtils.isEmpty(dbResAns)) {
					ResponseAnswer resAns = dbResAns.stream()
							.filter(ans -> ans.getField().getId().equals(answer.getField().getId())
									&& ans.getResponseBy().equals(user.getId())
									&& (ans.getField().getObjectiveId() == null
											|| ans.getField().getObjectiveId()
													.equals(answer.getField().getObjectiveId())))
							.findAny().orElse(null);
					if (resAns != null) {
						answer.setId(resAns.getId());
					}
				}
			}
		}
	}

	/**
	 * Converter config for executeActions. It converts the form with its template, the
	 * distribution, the reviewer together with their manager, the user, the HR user, the
	 * assigned-to user and the workflow entry.
	 */
	private DistributionUserConverterConfig getDistUserConverterConfig() {
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distUserConverterConfig.setFormConverterConfig(formConverterConfig);
		distUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
		UserConverterConfig reviwerConvConfig = new UserConverterConfig();
		reviwerConvConfig.setManagerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(reviwerConvConfig);
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		return distUserConverterConfig;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<DistributionUserResponse> getFormResponse(Long companyId, Long distUserId,
			String loggedInUser) {
		// Access flow: load the viewer, the form and the distribution user, refusing when either
		// of the last two is missing. A team member on a confidential review is refused. Otherwise
		// the response is built if the viewer has access, manages the subject in a 360 review, or
		// holds view-response permission.
		ServiceResponse<DistributionUserResponse> serviceResponse = new ServiceResponse<>();
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
		PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
		permissionConverterConfig.setPermissionModuleConverterConfig(
				new PermissionModuleConverterConfig());
		permissionConverterConfig.setPermissionOptionConverterConfig(
				new PermissionOptionConverterConfig());
		roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
		userConverterConfig.setRoleConverterConfig(roleConverterConfig);

		// Roles are converted with their permissions, permission modules and options for the
		// FormPermission checks below.
		User user = this.userService.findByAccountId(companyId, loggedInUser,
				userConverterConfig);

		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		Form form = this.distributionUserService.findFormByDistUserId(companyId, distUserId,
				formConverterConfig);
		if (form == null) {
			serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
			return serviceResponse;
		}

		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig
				.setDistributionConverterConfig(new DistributionConverterConfig());
		Optional<DistributionUser> distUserOpt = this.distributionUserService.findById(companyId,
				distUserId, distUserConverterConfig);

		DistributionUser distributionUser = distUserOpt.isPresent() ? distUserOpt.get() : null;

		if (distributionUser == null) {
			serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
			return serviceResponse;
		}
		// Detached only after both lookups succeed, before populateFormResponse adds objective
		// fields to the form.
		this.formDao.detachForm(companyId, form);
		boolean isManagerInDistUser = false;
		boolean isTeamMember = false;

		// Only 360 reviews check whether the viewer manages the subject within this distribution.
		if (FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(form
				.getFormTemplate().getInternalName())) {
			isManagerInDistUser = this.distributionService.isUserManagerInDistributionUser(
					companyId, distributionUser.getDistribution().getId(), user.getId(),
					distributionUser.getUser().getId());
		}

		Long workflowId = distributionUser.getWorkflowEntryId();
		if (workflowId != null && workflowId > 0L) {
			WorkflowEntry workFlowEntry = this.workflowService.findEntryById(workflowId);
			// On a confidential review the subject may not see the response, unless the entry's
			// workflow has the name given in the literal below. Without a workflow entry, this
			// check is skipped.
			if (FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName()
					.equals(form.getFormTemplate().getInternalName())
					&& !"assign_to_upraise_admin_shared_user".equals(
							workFlowEntry.getWorkflowName())) {
				isTeamMember = distributionUser.getUser().getId().equals(user.getId());
			}
		}

		if (isTeamMember) {
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.service.response.not.access"));

			return serviceResponse;
		}

		Distribution distribution = distUserOpt.get().getDistribution();
		// check for the permission to get response
		if (Boolean.TRUE.equals(this.distributionUserService.hasAccess(companyId, distUserId,
				user.getId())) || Boolean.TRUE.equals(isManagerInDistUser)
				|| (FormPermission.hasViewDistributionResponsePermission(user, distribution)
						&& !(distributionUser.getStatus()
								.equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN
										.getStatus())
								&& !FormPermission.hasViewDistributionResponsePermissionForAny(user)
								&& !user.getAccountId().equals(distribution.getCreatedBy())))) {

			// Access is granted by any of three routes: hasAccess on the distribution user, being
			// the subject's manager in a 360 review, or view-response permission. The permission
			// route is withdrawn while the distribution user is in the reopened status, unless the
			// viewer also holds that permission for any distribution or created the distribution.
			serviceResponse = populateFormResponse(companyId, distUserId, loggedInUser, form);
		} else {
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.service.response.not.access"));
		}
		return serviceResponse;
	}

	private ServiceResponse<DistributionUserResponse> populateFormResponse(Long companyId,
			Long distUserId, String loggedInUser, Form form) {
		// Rebuilds the viewer's full view of one distribution user. It combines their tabs, the
		// stored response with answers, section and group scores and shares, the form with
		// objective fields, and a DistributionUserVo carrying history logs.
		ServiceResponse<DistributionUserResponse> serviceResponse = new ServiceResponse<>();

		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		FormConverterConfig distUserFormConverterConfig = new FormConverterConfig();
		distUserFormConverterConfig.setFormTemplateConverterConfig(
				new FormTemplateConverterConfig());
		distUserConverterConfig.setFormConverterConfig(distUserFormConverterConfig);
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distConverterConfig.setFormConverterConfig(formConverterConfig);
		distUserConverterConfig.setDistributionConverterConfig(distConverterConfig);
		Optional<DistributionUser> distUserOpt = this.distributionUserService.findById(companyId,
				distUserId, distUserConverterConfig);

		// getTabsByDistUserId leaves tabs null only when the distribution user was not found, and
		// that case is reported as a missing form.
		TabVo tabVo = this.getTabsByDistUserId(companyId, loggedInUser, distUserOpt);
		if (tabVo.getTabs() == null) {
			serviceResponse.addErrorMessage(i18n.getText(FORM_NOT_FOUND_MSG));
			return serviceResponse;
		}

		ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
		responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());

		ResponseAnswerConverterConfig responseAnswerConverterConfig = new ResponseAnswerConverterConfig();
		responseAnswerConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		responseAnswerConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		SectionScoreConverterConfig sectionScoreConverterConfig = new SectionScoreConverterConfig();
		sectionScoreConverterConfig.setGroupScoreConverterConfig(new GroupScoreConverterConfig());

		// Unlike the share-only loads elsewhere, this one converts answers with their fields and
		// objectives, and section scores with their group scores, all of which ResponseBuilder
		// receives.
		Response response = this.responseDao.getResponse(companyId, distUserId,
				responseAnswerConverterConfig, sectionScoreConverterConfig,
				responseShareConverterConfig, new ResponseConverterConfig());

		if (distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			// Adds the distribution user's objective fields to the form before ResponseBuilder
			// reads it.
			FormHelper.addObjectiveFields(companyId, distUserId, form, false);
			ResponseBuilder responseBuilder = new ResponseBuilder(loggedInUser, form, distUser,
					response, tabVo);
			DistributionUserResponse distResponse = responseBuilder.build(companyId);
			DistributionUserVo distributionUser = getDistributionUser(companyId, distUser,
					loggedInUser);

			// The reviewer anonymity flag set in getDistributionUser is passed on to the history
			// lookup.
			List<FormHistoryVo> formHistoryLogs = formService.getHistoryActivityLogs(companyId,
					distUser, loggedInUser, distributionUser.isReviewerAnonymous());

			distributionUser.setFormHistoryLogs(formHistoryLogs);
			distResponse.setDistributionUser(distributionUser);
			serviceResponse.setInstance(distResponse);
		} else {
			serviceResponse.addError("todo", "to be decided");
		}
		return serviceResponse;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Page<ResponseAnswer> get360ReportComments(Long companyId, User loggedInUser, Long distId,
			List<Long> usersIds, Integer filterBy, Long fieldId,
			PageRequest pageable) {
		// A missing distribution, or a viewer without view-distribution permission, yields an
		// empty page with total 0 rather than an error.
		DistributionConverterConfig converterConfig = new DistributionConverterConfig();
		Optional<Distribution> distributionOpt = this.distributionService.findById(companyId,
				distId, false, converterConfig);
		if (!distributionOpt.isPresent()) {
			List<ResponseAnswer> results = new ArrayList<>();
			return new PageImpl<ResponseAnswer>(results, pageable, 0L);
		}
		Distribution dist = distributionOpt.get();
		// check for the permission to get response
		if (!(FormPermission.hasViewDistributionPermission(loggedInUser, dist))) {

			List<ResponseAnswer> results = new ArrayList<>();
			return new PageImpl<ResponseAnswer>(results, pageable, 0L);
		}

		// Both branches put the same four responder types (SELF, MANAGER, PEER and DIRECT_REPORT)
		// into the list, only in a different order. filterBy itself is passed on to the DAO
		// unchanged.
		List<Long> responderTypes = new ArrayList<>();
		if (filterBy.equals(4)) {
			List<Long> otherTypes = new ArrayList<>();
			otherTypes.add(DistUserResponseTypeEnum.MANAGER.getType());
			otherTypes.add(DistUserResponseTypeEnum.PEER.getType());
			otherTypes.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
			responderTypes.add(DistUserResponseTypeEnum.SELF.getType());
			responderTypes.addAll(otherTypes);
		} else {
			List<Long> userType = new ArrayList<>();
			List<Long> managerType = new ArrayList<>();
			List<Long> directReportType = new ArrayList<>();
			List<Long> peersType = new ArrayList<>();
			userType.add(DistUserResponseTypeEnum.SELF.getType());
			managerType.add(DistUserResponseTypeEnum.MANAGER.getType());
			directReportType.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
			peersType.add(DistUserResponseTypeEnum.PEER.getType());

			responderTypes.addAll(userType);
			responderTypes.addAll(managerType);
			responderTypes.addAll(directReportType);
			responderTypes.addAll(peersType);
		}
		return this.responseDao.get360ReportComments(companyId, distId, usersIds, filterBy,
				responderTypes, fieldId, pageable);
	}

	/**
	 * Works out which of four tabs the viewer may open: team member, reviewer, reviewer remarks
	 * and HR. Without a distribution user, the TabVo comes back with null tabs. The tab checks
	 * share allowedUsers, which is narrowed between the reviewer tab and the remarks tab, so the
	 * order of the calls matters.
	 */
	private TabVo getTabsByDistUserId(Long companyId, String loggedInUserAccountId,
			Optional<DistributionUser> distUserOpt) {
		TabVo tabVo = new TabVo();
		User loggedInUser = this.userService.findByAccountId(companyId,

				loggedInUserAccountId, this.getUserConverterConfig());

		if (distUserOpt.isPresent()) {
			ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
			responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
			Response response = this.responseDao.getResponse(companyId,
					distUserOpt.get().getId(), null, null, responseShareConverterConfig,
					new ResponseConverterConfig());

			Long loggedInUserId = loggedInUser.getId();
			// True when any stored share names the viewer. A missing response or share list counts
			// as not shared.
			boolean isResponseShared = Optional.ofNullable(response)
					.map(Response::getResponseShares)
					.orElse(Collections.emptyList())
					.stream()
					.map(ResponseShare::getUser)
					.map(User::getId)
					.anyMatch(id -> id.equals(loggedInUserId));

			Distribution dist = distUserOpt.get().getDistribution();
			List<FormTabVo> tabs = new ArrayList<>();

			DistributionUser distUser = distUserOpt.get();

			boolean isHrAdmin = distUser.getHrUser() != null
					&& loggedInUser.getId().equals(distUser.getHrUser().getId());
			// When the viewer is the subject, is not the subject's HR user, and is not a normal
			// user, their roles are replaced by only the roles named USER. This keeps admin and
			// permission routes in the tab checks from widening what they see of their own review.
			// The replacement is a UserVo built from the user, and only the local variable
			// changes.
			if (loggedInUser.getId().equals(distUser.getUser().getId())
					&& !isHrAdmin && !loggedInUser.isNormalUser()) {
				UserVo userVo = UserVo.populate(loggedInUser);
				List<Role> roles = this.roleService.findAll(companyId);
				Set<Role> userRoleSet = roles.stream()
						.filter(role -> "USER".equals(role.getName()))
						.collect(Collectors.toSet());
				userVo.setRoles(userRoleSet);

				loggedInUser = userVo;
			}

			// Tab-1 : Team Members When the template type is REVIEW SELF(User) and
			// MANAGER(Reviewer) template
			// checks for reviewer annotations fields
			List<Field> fields = this.fieldDao.getFieldsByFormIdAndSection(companyId,
					dist.getForm().getId(),
					(long) FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
			// True only when the form has at least one field in the HR_AND_MANAGER section; each
			// returned field's section is checked again.
			boolean reviewerRemarksTab = fields.stream()
					.anyMatch(field -> (FormQuestionSectionsEnum.HR_AND_MANAGER.getId()
							.equals(field.getSection())));

			// Same test for HR_ONLY fields; it decides whether the HR tab can appear at all.
			List<Field> hrFields = this.fieldDao.getFieldsByFormIdAndSection(companyId,
					dist.getForm().getId(),
					(long) FormQuestionSectionsEnum.HR_ONLY.getId());
			boolean hrTab = hrFields.stream().anyMatch(field -> (FormQuestionSectionsEnum.HR_ONLY
					.getId().equals(field.getSection())));

			// Account ids of the people tied to this review: the HR user, the assigned-to user,
			// the subject and the reviewer.
			Set<String> allowedUsers = new HashSet<>();
			Boolean isManagerInDistUser = false;
			if (FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(
					dist.getForm().getFormTemplate().getInternalName())) {
				isManagerInDistUser = this.distributionService.isUserManagerInDistributionUser(
						companyId, distUser.getDistribution().getId(), loggedInUser.getId(),
						distUser.getUser().getId());
			}
			if (distUser.getHrUser() != null) {
				allowedUsers.add(distUser.getHrUser().getAccountId());
			}
			if (distUser.getAssignedToUser() != null) {
				allowedUsers.add(distUser.getAssignedToUser().getAccountId());
			}
			allowedUsers.add(distUser.getUser().getAccountId());
			allowedUsers.add(distUser.getReviewer().getAccountId());

			// The team member tab is offered only for self-and-manager templates, and the reviewer
			// tab only for other templates, so a viewer gets at most one of the two.
			boolean isSelfAndMangerTemplate = FormTemplateType.REVIEW_SELF_AND_MANAGER
					.getInternalName().equals(dist.getForm().getFormTemplate()
							.getInternalName());
			addTeamMemberTab(isSelfAndMangerTemplate, loggedInUser, allowedUsers, dist,
					isResponseShared, tabs);

			// Tab-2 : Reviewer Tab
			FormTabVo reviewerTab = addReviewerTab(isSelfAndMangerTemplate, loggedInUser, dist,
					distUser, isResponseShared, allowedUsers, isManagerInDistUser);
			if (reviewerTab != null) {
				tabs.add(reviewerTab);
			}
			// From here on the subject and the assigned-to user no longer count as allowed, so the
			// remarks check relies on the HR user, the reviewer or the other routes.
			allowedUsers.remove(distUser.getUser().getAccountId());
			if (distUser.getAssignedToUser() != null) {
				allowedUsers.remove(distUser.getAssignedToUser().getAccountId());
			}

			// Tab-3 : Reviewer Remarks Tab
			addReviewerRemarksTab(reviewerRemarksTab, loggedInUser, dist, distUser,
					isResponseShared, allowedUsers, tabs);

			// Tab-4 : Hr User Tab
			addHrUserTab(hrTab, loggedInUser, dist, distUser, tabs);

			// Setting tabs to a list, even an empty one, signals to populateFormResponse that the
			// distribution user was found.
			tabVo.setTabs(tabs);
			tabVo.setDistributionName(dist.getTitle());
		}
		return tabVo;
	}

	/**
	 * Adds the team member tab for admins, people tied to the review, holders of view-response
	 * permission, and users the response is shared with.
	 */
	private void addTeamMemberTab(boolean isSelfAndMangerTemplate, User loggedInUser,
			Set<String> allowedUsers, Distribution dist, boolean isResponseShared,
			List<FormTabVo> tabs) {
		if (isSelfAndMangerTemplate && (loggedInUser.isAdmin()
				|| allowedUsers.contains(loggedInUser.getAccountId())
				|| FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist)
				|| isResponseShared)) {

			tabs.add(FormTabVo.populate(FormTabEnum.TEAM_MEMBER_TAB));
		}
	}

	/**
	 * Besides admins, tied users, 360 managers and share recipients, view-response permission
	 * grants the reviewer tab only when the viewer is not the subject.
	 */
	private FormTabVo addReviewerTab(boolean isSelfAndMangerTemplate, User loggedInUser,
			Distribution dist, DistributionUser distUser, boolean isResponseShared,
			Set<String> allowedUsers, Boolean isManagerInDistUser) {
		if (!isSelfAndMangerTemplate && (loggedInUser.isAdmin()
				|| allowedUsers.contains(loggedInUser.getAccountId()) || isManagerInDistUser
				|| isResponseShared || (FormPermission.hasViewDistributionResponsePermission(
						loggedInUser, dist)
						&& !(distUser.getUser().getAccountId().equals(loggedInUser
								.getAccountId()))))) {
			return FormTabVo.populate(FormTabEnum.REVIEWER_TAB);
		}
		return null;
	}

	/**
	 * Same deep user config as in getFormResponse: roles with permissions, permission modules and
	 * options.
	 */
	private UserConverterConfig getUserConverterConfig() {
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
		PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
		permissionConverterConfig.setPermissionModuleConverterConfig(
				new PermissionModuleConverterConfig());
		permissionConverterConfig.setPermissionOptionConverterConfig(
				new PermissionOptionConverterConfig());
		roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
		userConverterConfig.setRoleConverterConfig(roleConverterConfig);
		return userConverterConfig;
	}

	/**
	 * Requires HR_AND_MANAGER fields and one of the usual grants, and is refused to the subject
	 * whatever else holds.
	 */
	private void addReviewerRemarksTab(boolean reviewerRemarksTab, User loggedInUser,
			Distribution dist, DistributionUser distUser, boolean isResponseShared,
			Set<String> allowedUsers, List<FormTabVo> tabs) {
		if (reviewerRemarksTab && (loggedInUser.isAdmin()
				|| allowedUsers.contains(loggedInUser.getAccountId()) || isResponseShared
				|| FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist))
				&& !(distUser.getUser().getAccountId().equals(loggedInUser.getAccountId()))) {
			tabs.add(FormTabVo.populate(FormTabEnum.REVIEWER_REMARKS_TAB));
		}
	}

	/**
	 * Add HR User Tab.
	 */
	private void addHrUserTab(boolean hrTab, User loggedInUser, Distribution dist,
			DistributionUser distUser, List<FormTabVo> tabs) {
		// The HR tab goes to admins, to the distribution user's HR user, or to view-response
		// permission holders other than the subject.
		if (hrTab && (loggedInUser.isAdmin()
				|| (FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist)
						&& !(distUser.getUser().getAccountId().equals(loggedInUser.getAccountId())))
				|| (distUser.getHrUser() != null
						&& loggedInUser.getAccountId().equals(distUser.getHrUser().getAccountId())))) {
			tabs.add(FormTabVo.populate(FormTabEnum.HR_USER_TAB));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId,
			Long userId) {
		return this.responseDao.findResponseAnswer(companyId, responseId, fieldId, userId);
	}

	/**
	 * Returns DistributionUserVo.
	 */
	private DistributionUserVo getDistributionUser(Long companyId,
			DistributionUser distributionUser,
			String loggedInUser) {

		// The viewer is loaded with roles but, unlike in getFormResponse, without their
		// permissions.
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
		userConverterConfig.setRoleConverterConfig(roleConverterConfig);

		User userOpt = this.userService.findByAccountId(companyId, loggedInUser,
				userConverterConfig);

		boolean isManagerInDistUser = false;

		// Without a viewer, the manager check is skipped and stays false.
		if (distributionUser != null && userOpt != null) {
			isManagerInDistUser = this.distributionService
					.isUserManagerInDistributionUser(companyId,
							distributionUser.getDistribution().getId(), userOpt.getId(),
							distributionUser.getUser().getId());
		}

		// The VO is built for every caller. The distribution, anonymity flags, shares and period
		// texts are filled in only for admins, users with access, or managers of the subject.
		DistributionUserVo distUser = DistributionUserVo
				.populate(distributionUser);

		if (userOpt != null && (userOpt.isAdmin()
				|| this.distributionUserService.hasAccess(companyId, distUser.getId(), userOpt.getId())
				|| isManagerInDistUser)) {
			DistributionVo distribution = DistributionVo.populate(distUser.getDistribution());
			distUser.setDistribution(distribution);
			UserVo user = UserVo.populate(userOpt);
			this.setDistUserData(companyId, user, distribution, distUser);

			// The review period reads as the formatted start, the localized "to" text, then the
			// formatted end. If either date is missing, the localized not-available text is used.
			if (distribution.getReviewPeriodStart() != null
					&& distribution.getReviewPeriodEnd() != null) {
				distribution.setReviewPeriod(DateFormatter
						.formatDate(distribution.getReviewPeriodStart(), Boolean.FALSE)
						+ " "
						+ i18n.getText("com.lantetia.apps.core.service.to.text")
						+ " "
						+ DateFormatter
								.formatDate(distribution.getReviewPeriodEnd(), Boolean.FALSE));
			} else {
				distribution.setReviewPeriod(i18n.getText("com.lantetia.apps.core.service.na.text"));
			}
			distribution.setProcessPeriod(
					DateFormatter.formatDate(distribution.getStartDate(), Boolean.FALSE) + " "
							+ i18n.getText("com.lantetia.apps.core.service.to.text") + " " + DateFormatter
									.formatDate(distribution.getEndDate(), Boolean.FALSE));

		}
		return distUser;
	}

	/**
	 * sets Distribution user data.
	 *
	 */
	private void setDistUserData(Long companyId, UserVo user, DistributionVo distribution,
			DistributionUserVo distUser) {
		// Whether the viewer manages anyone in the distribution feeds both anonymity flags.
		boolean isUserManager = this.distributionService.isUserManagerInDistribution(companyId,
				distribution.getId(), user.getId());
		distUser.setIsReviewerAnonymous(isUserManager, user, distribution,
				distribution.getIs360Template());
		distUser.setIsReviewerTypeAnonymous(isUserManager, user, distribution,
				distribution.getIs360Template());
		// The same FormVo is shared by the distribution user and the distribution views.
		FormVo form = FormVo.populate(distUser.getForm());
		distUser.setForm(form);
		distribution.setForm(form);
		// With anonymity on, the reviewer and the assigned-to user are each replaced by their
		// anonymous form, unless the viewer is that person.
		if (distUser.isReviewerAnonymous()) {
			if (!(user.getAccountId().equals(distUser.getReviewer().getAccountId()))) {
				distUser.setReviewer(distUser.getReviewer().getAnonymous());
			}
			if (distUser.getAssignedToUser() != null
					&& !(user.getAccountId().equals(distUser.getAssignedToUser().getAccountId()))) {
				distUser.setAssignedToUser(distUser.getAssignedToUser().getAnonymous());
			}
		}

		ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
		responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
		// Shares are read from the stored response. Users are collected in a HashSet, so a user
		// shared more than once (by equals) is listed once, and share order is not kept.
		Response response = this.responseDao.getResponse(companyId, distUser.getId(), null, null,
				responseShareConverterConfig, new ResponseConverterConfig());
		Set<User> shareUsers = new HashSet<>();
		if (response != null) {
			List<ResponseShare> responseShares = response.getResponseShares();

			if (responseShares != null) {
				for (ResponseShare responseShare : responseShares) {
					shareUsers.add(responseShare.getUser());
				}
			}
		}
		distUser.setResponseShares(new ArrayList<>(shareUsers));
	}

	/**
	 * sending form notification mail.
	 */
	@Override
	public void sendFormNotificationMail(DistributionUser distributionUser,
			Distribution distribution, String loggedInUser, Long companyId, User user,
			FormMailActionEnum mailActionEnum) {
		// Publishing failures are logged and swallowed, so a notification problem never fails the
		// caller's operation.
		try {
			FormNotificationEvent formNotificationEvent = new FormNotificationEvent(
					distributionUser, distribution, mailActionEnum, user.getId(),
					EventEnum.FORM_NOTIFICATION.getId(), loggedInUser, companyId);
			this.eventPublisher.publishEvent(formNotificationEvent);
		} catch (Exception e) {
			logger.error("Exception while sending job. nothing should happen", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> exportDistribution(Distribution dist, User user, Long companyId,
			String path) {
		// Without view-response permission a localized error is returned and nothing is exported.
		// Otherwise a new BaseExport is built per call from this service's collaborators, and
		// success is reported as true.
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean hasViewResponsePermission = FormPermission
				.hasViewDistributionResponsePermission(user, dist);
		if (!hasViewResponsePermission) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.view.dist.response.permission.error"));
			return response;
		}

		BaseExport export = new BaseExport(i18n, responseDao, formDao, eventPublisher, fileStore,
				routeHelper, distributionService, distributionUserService);
		export.export(companyId, dist, user, path);

		response.setInstance(true);
		return response;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> exportDistributionUser(DistributionUser distUser, User user,
			Long companyId, Distribution dist, String path) {
		// Same gate as exportDistribution, checked against the distribution passed in, not one
		// looked up from distUser.
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		boolean hasViewResponsePermission = FormPermission
				.hasViewDistributionResponsePermission(user, dist);
		if (!hasViewResponsePermission) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.view.dist.response.permission.error"));
			return response;
		}
		BaseExport export = new BaseExport(i18n, responseDao, formDao, eventPublisher, fileStore,
				routeHelper, distributionService, distributionUserService);
		export.export(companyId, distUser, user, dist, path);

		response.setInstance(true);
		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<ShareActionVo> updateResponseShares(Long companyId,
			ShareActionVo shareActionVo, UserVo userVo) {
		// Stays empty when the response is missing or no workflow action runs. On success, its
		// instance is the ShareActionVo with refreshed users.
		ServiceResponse<ShareActionVo> res = ServiceResponse.createInstance();
		ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
		responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
		ResponseConverterConfig responseConverterConfig = new ResponseConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		responseConverterConfig.setFormConverterConfig(formConverterConfig);
		DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
		distributionUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		UserConverterConfig reviewerConverterConfig = new UserConverterConfig();
		reviewerConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig.setReviewerConverterConfig(reviewerConverterConfig);
		distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig
				.setDistributionConverterConfig(new DistributionConverterConfig());
		responseConverterConfig
				.setDistributionUserConverterConfig(distributionUserConverterConfig);
		// Loads the response together with its distribution user (reviewer with manager, user, HR
		// user, assigned-to user, distribution, workflow entry) and its form with template and
		// workflow. The share calculation and the workflow inputs read these.
		Response response = this.responseDao.getResponse(companyId, shareActionVo.getDistUserId(),
				null, null, responseShareConverterConfig,
				responseConverterConfig);
		if (response != null) {
			DistributionUser distributionUser = response.getDistributionUser();
			// Builds the target share list; it is applied only by the workflow action, not saved
			// here.
			ResponseVo responseVo = populateResponseShares(shareActionVo, userVo, response);
			Optional<User> userOpt = this.userService.findById(userVo.getCompanyId(), userVo.getId(),
					new UserConverterConfig());

			Distribution distribution = this.distributionService.findByDistUserId(companyId, distributionUser.getId(),
					new DistributionConverterConfig());
			Form form = null;

			// The form is attached only when a distribution with a positive id is found; otherwise
			// the "form" input is null.
			if (distribution != null && distribution.getId() > 0L) {
				form = response.getForm();
				distributionUser.setForm(form);
				distribution.setForm(form);
			}

			Long workflowId = distributionUser.getWorkflowEntryId();
			if (workflowId != null && shareActionVo.getActionId() != null) {
				// The workflow runs under the acting user VO's account and company, while the
				// response was loaded with the companyId argument.
				Workflow workflow = new UpraiseWorkflow(userVo.getAccountId(), userVo.getCompanyId());
				Map<String, Object> inputs = new HashMap<>();
				inputs.put("distributionUser", distributionUser);
				inputs.put("distribution", distribution);
				inputs.put("response", responseVo);
				inputs.put("form", form);
				inputs.put("companyId", userVo.getCompanyId());
				inputs.put("loggedInUser", userOpt.isPresent() ? userOpt.get() : null);
				inputs.put("validate", Boolean.TRUE);
				doUpdateResponseSharesAction(workflow, workflowId, shareActionVo, companyId, inputs,
						responseVo, res);
			}
		}
		return res;
	}

	/**
	 * Runs the share action. On success it reads the shared users back from the DAO, so the
	 * returned ShareActionVo reflects what was stored, not what was requested.
	 */
	private void doUpdateResponseSharesAction(Workflow workflow, Long workflowId, ShareActionVo shareActionVo,
			Long companyId, Map<String, Object> inputs, ResponseVo responseVo,
			ServiceResponse<ShareActionVo> res) {
		try {
			workflow.doAction(workflowId, shareActionVo.getActionId().intValue(), inputs);
			List<User> sharedUsers = responseDao.findAllSharedUsers(companyId, responseVo.getId());
			List<UserVo> sharedVoUsers = new ArrayList<>();
			sharedUsers.stream().forEach(x -> sharedVoUsers.add(UserVo.populate(x)));
			shareActionVo.setUsers(sharedVoUsers);
			res.setInstance(shareActionVo);
		} catch (InvalidInputException e) {
			// Errors are mapped as in executeActions, and neither kind is rethrown.
			res.addErrors(e.getErrors());
		} catch (WorkflowException | InvalidActionException e) {
			e.printStackTrace();
			res.addErrorMessage(e.getMessage());
		}
	}

	/**
	 * Computes the target share set. Existing shares are kept only for the implicit participants
	 * (reviewer, subject, HR user), and every non-null user in the request is added, so an
	 * explicit share missing from the request is dropped. Example: stored shares {reviewer, A, B}
	 * with request {B, C} give {reviewer, B, C}.
	 */
	private ResponseVo populateResponseShares(ShareActionVo shareActionVo, UserVo userVo,
			Response response) {

		DistributionUser distributionUser = response.getDistributionUser();
		Set<Long> implicitUsers = new HashSet<>();
		implicitUsers.add(distributionUser.getReviewer().getId());
		implicitUsers.add(distributionUser.getUser().getId());
		if (distributionUser.getHrUser() != null) {
			implicitUsers.add(distributionUser.getHrUser().getId());
		}
		Set<Long> updatedResponseShare = new HashSet<>();
		if (response.getResponseShares() != null) {
			for (ResponseShare responseShare : response.getResponseShares()) {
				if (implicitUsers.contains(responseShare.getUser().getId())) {
					updatedResponseShare.add(responseShare.getUser().getId());
				}
			}
		}

		List<UserVo> shareUsers = shareActionVo.getUsers() != null ? shareActionVo.getUsers()
				: new ArrayList<UserVo>();
		shareUsers.stream().filter(x -> x != null)
				.forEach(shareUser -> updatedResponseShare.add(shareUser.getId()));

		// An empty id set skips the user lookup and produces an empty share list.
		List<User> users = !updatedResponseShare.isEmpty()
				? this.userService.findByIds(userVo.getCompanyId(), new ArrayList<Long>(updatedResponseShare))
				: new ArrayList<User>();
		List<ResponseShare> responseShares = new ArrayList<>();
		for (User user : users) {
			ResponseShareVo responseShareVo = new ResponseShareVo();
			responseShareVo.setResponse(response);
			responseShareVo.setUser(user);
			responseShares.add(responseShareVo);
		}

		// A fresh VO carrying only the id and the shares, so the workflow receives no answers on
		// this path.
		ResponseVo responseVo = new ResponseVo();
		responseVo.setId(response.getId());
		responseVo.setResponseShares(responseShares);
		return responseVo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ResponseAnswer findResponseAnswer(Long companyId, Long responseId, Long fieldId, Long objectiveId, Long userId) {
		return this.responseDao.findResponseAnswer(companyId, responseId, fieldId, objectiveId, userId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendFormReminder(DistributionUser distributionUser, Distribution distribution, Long companyId,
			User user) {
		// Unlike sendFormNotificationMail, publishing errors here reach the caller.
		FormReminderEvent formReminderEvent = new FormReminderEvent(distributionUser, distribution, user.getId(),
				EventEnum.FORM_REMINDER.getId(), companyId);
		this.eventPublisher.publishEvent(formReminderEvent);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Response getFormResponse(Long companyId, Long responseId,
			ResponseAnswerConverterConfig responseAnswerConverterConfig,
			SectionScoreConverterConfig sectionScoreConverterConfig,
			ResponseShareConverterConfig responseShareConverterConfig,
			ResponseConverterConfig responseConverterConfig) {
		return this.responseDao.getFormResponse(companyId, responseId, responseAnswerConverterConfig,
				sectionScoreConverterConfig, responseShareConverterConfig, responseConverterConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<ReportData> generateDistributionReportsData(Long companyId,
			User loggedInUser, List<Long> distIds, List<Long> userIds, Integer filterBy) {
		// Builds one combined report over several distributions. Missing distributions are skipped
		// silently. The first distribution the viewer may not view stops the loop with a
		// permission error, and then no report is returned. If no distribution is found, the
		// instance is null.
		ServiceResponse<ReportData> serviceResponse = ServiceResponse.createInstance();
		ReportData reportData = null;
		for (Long distId : distIds) {
			Optional<Distribution> dist = this.distributionService.findById(companyId, distId, false,
					new DistributionConverterConfig());

			if (dist.isPresent()) {
				if (FormPermission.hasViewDistributionResponsePermission(loggedInUser,
						dist.get())) {
					// Each distribution's report is merged into the first one found, whose object
					// becomes the result.
					ReportData report = getReportData(companyId, distId, userIds, filterBy);
					reportData = mergeReportData(reportData, report);
				} else {
					serviceResponse.addErrorMessage(
							i18n.getText("com.lantetia.apps.core.permission.error"));
					break;
				}
			}
		}
		if (!serviceResponse.hasAnyErrors()) {
			serviceResponse.setInstance(reportData);
		}
		return serviceResponse;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Page<ResponseAnswer> getReportFieldComments(Long companyId, User loggedInUser,
			List<Long> distIds, List<Long> userIds, Integer searchBy, Integer viewFor,
			Long fieldId, Pageable pageable) {
		// Distributions that are missing or not viewable are dropped silently, so the page covers
		// only the remaining ids, possibly none.
		List<Long> ids = new ArrayList<>();

		for (Long id : distIds) {
			DistributionConverterConfig converterConfig = new DistributionConverterConfig();
			Optional<Distribution> dist = this.distributionService.findById(companyId, id, false,
					converterConfig);
			if (dist.isPresent() && FormPermission
					.hasViewDistributionPermission(loggedInUser, dist.get())) {
				ids.add(id);
			}
		}
		return responseDao.getResponseAnsComments(companyId, ids, userIds, searchBy, viewFor,
				fieldId, pageable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ServiceResponse<ReportData> generateForm360ReportsData(Long companyId,
			User loggedInUser, List<Long> distIds, List<Long> userIds, Integer filterBy) {
		// Unlike generateDistributionReportsData, a missing distribution is an error that stops
		// the loop. Each permitted distribution replaces reportData rather than merging into it,
		// so the result holds the last one processed. With an empty id list, the instance is an
		// empty ReportData.
		ReportData reportData = new ReportData();
		ServiceResponse<ReportData> serviceResponse = ServiceResponse.createInstance();

		for (Long distId : distIds) {
			Optional<Distribution> dist = this.distributionService.findById(companyId, distId, false,
					new DistributionConverterConfig());

			if (dist.isPresent()) {
				if (FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist.get())) {
					reportData = get360ReportData(companyId, distId, userIds, filterBy);
				} else {
					serviceResponse.addErrorMessage(
							i18n.getText("com.lantetia.apps.core.permission.error"));
				}
			} else {
				serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.dist.not.found"));
			}
			if (serviceResponse.hasAnyErrors()) {
				break;
			}
		}
		if (!serviceResponse.hasAnyErrors()) {
			serviceResponse.setInstance(reportData);
		}
		return serviceResponse;
	}

	/**
	 * The first report becomes the accumulator. Later reports merge their field stats into its
	 * five FormResponseVo parts in place, and the first report is returned.
	 */
	private ReportData mergeReportData(ReportData report1, ReportData report2) {

		if (report1 == null) {
			report1 = report2;
		} else {
			mergeForResponseVo(report1.getUserFormResponseVo(),
					report2.getUserFormResponseVo());
			mergeForResponseVo(report1.getReviewerFormResponseVo(),
					report2.getReviewerFormResponseVo());
			mergeForResponseVo(report1.getHrUserFormResponseVo(),
					report2.getHrUserFormResponseVo());
			mergeForResponseVo(report1.getReviewerRemarks(),
					report2.getReviewerRemarks());
			mergeForResponseVo(report1.getUserReviewerResponseVo(), report2
					.getUserReviewerResponseVo());

		}
		return report1;
	}

	/**
	 * Field stats are merged only for fields present in both trees, matched by field id; fields
	 * found only in the second tree are not added. If either tree is null, nothing is merged. The
	 * first tree is changed in place and returned.
	 */
	private FormResponseVo mergeForResponseVo(FormResponseVo responseVo1,
			FormResponseVo responseVo2) {
		Map<Long, Field> userFieldMap = new HashMap<>();
		if (responseVo1 != null && responseVo2 != null) {

			for (GroupVo groupVo : responseVo1.getGroups()) {
				for (Field field : groupVo.getFields()) {
					userFieldMap.put(field.getId(), field);
				}
			}

			for (GroupVo groupVo : responseVo2.getGroups()) {

				for (Field field : groupVo.getFields()) {

					Field field2 = userFieldMap.get(field.getId());
					if (field2 != null) {
						mergeField((FieldVo) field, (FieldVo) field2);
					}
				}
			}
		}
		return responseVo1;
	}

	/**
	 * Merges only when both fields have stats; FieldStats.merge decides what is combined.
	 */
	private void mergeField(FieldVo field, FieldVo field2) {
		if (field.getFieldStats() != null && field2.getFieldStats() != null) {
			field.getFieldStats().merge(field2.getFieldStats());
		}
	}

	/**
	 * Returns report data.
	 */
	private ReportData getReportData(Long companyId, Long distId, List<Long> userIds,
			Integer filterBy) {
		// Builds a standard report for one distribution. Objective-import fields are removed, and
		// answers are read for user, reviewer and HR responders. Each section gets its own
		// FormResponseVo tree with per-field stats.
		ReportData reportData = new ReportData();
		reportData.setDistributionId(distId);
		List<Field> fields = this.fieldDao.getFieldsByDistId(companyId, distId);
		fields = fields.stream()
				.filter(field -> !FieldTypeEnum.IMPORT_OBJECTIVES.getType()
						.equals(field.getType()))
				.collect(Collectors.toList());
		List<? extends ResponseAnswer> userAnswers = this.responseDao.getUserResponseAnswers(
				companyId, distId, userIds, filterBy);
		List<? extends ResponseAnswer> reviewerAnswers = this.responseDao
				.getReviewerResponseAnswers(companyId, distId, userIds, filterBy);

		List<? extends ResponseAnswer> hrUserAnswers = this.responseDao
				.getHrResponseAnswers(companyId, distId, userIds, filterBy);

		FormResponseVo generateUserReportData = generateUserOnlyReportData(fields,
				userAnswers);
		reportData.setUserFormResponseVo(generateUserReportData);

		// Reviewer answers feed both the manager-only tree and the remarks tree; each tree keeps
		// only the answers that match its own section's fields.
		FormResponseVo generateReviewerReportData = generateReviewerOnlyReportData(fields,
				reviewerAnswers);
		reportData.setReviewerFormResponseVo(generateReviewerReportData);

		FormResponseVo generateReviewerRemarksData = generateReviewerRemarksData(fields,
				reviewerAnswers);
		reportData.setReviewerRemarks(generateReviewerRemarksData);

		// The combined section shows user and reviewer stats side by side in one tree.
		FormResponseVo generateUserAndReviewerReportData = generateUserAndReviewerReportData(
				fields, userAnswers, reviewerAnswers);
		reportData.setUserReviewerResponseVo(generateUserAndReviewerReportData);

		FormResponseVo generateHrUserReportData = generateHrUserReportData(
				fields, hrUserAnswers);
		reportData.setHrUserFormResponseVo(generateHrUserReportData);
		return reportData;
	}

	/**
	 * Generates 360 degree report data.
	 */
	private ReportData get360ReportData(Long companyId, Long distId, List<Long> userIds,
			Integer filterBy) {

		// Builds a 360 report for one distribution. Self answers form the base tree, and the stats
		// of other responder types are attached to its fields through Merge callbacks.
		ReportData reportData = new ReportData();
		List<Field> fields = this.fieldDao.getFieldsByDistId(companyId, distId);
		fields = fields.stream()
				.filter(field -> !FieldTypeEnum.IMPORT_OBJECTIVES.getType()
						.equals(field.getType()))
				.collect(Collectors.toList());
		// filterBy 4 compares self with all other responders pooled (manager, peer, direct
		// report). Any other value compares self separately with managers, direct reports and
		// peers.
		if (filterBy.equals(4)) {
			List<Long> responderTypes = new ArrayList<>();
			List<Long> otherTypes = new ArrayList<>();
			otherTypes.add(DistUserResponseTypeEnum.MANAGER.getType());
			otherTypes.add(DistUserResponseTypeEnum.PEER.getType());
			otherTypes.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
			responderTypes.add(DistUserResponseTypeEnum.SELF.getType());
			List<? extends ResponseAnswer> userAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, responderTypes);
			List<? extends ResponseAnswer> reviewerAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, otherTypes);

			FormResponseVo userReportData = getFormResponseVo(fields, userAnswers);
			FormResponseVo reviewerReportData = getFormResponseVo(fields, reviewerAnswers);
			// In merge, a is the self field's stats and b the matching field's stats from the
			// other tree. b's user stats and answers land in a's reviewer slots.
			Merge selfVsOthers = (a, b) -> {
				a.setReviewerStats(b.getUserStats());
				a.setReviewerAnswers(b.getUserAnswers());
				return a;
			};
			merge(userReportData, reviewerReportData, selfVsOthers);
			reportData.setUserFormResponseVo(userReportData);

		} else {
			List<Long> userType = new ArrayList<>();
			List<Long> managerType = new ArrayList<>();
			List<Long> directReportType = new ArrayList<>();
			List<Long> peersType = new ArrayList<>();
			userType.add(DistUserResponseTypeEnum.SELF.getType());
			managerType.add(DistUserResponseTypeEnum.MANAGER.getType());
			directReportType.add(DistUserResponseTypeEnum.DIRECT_REPORT.getType());
			peersType.add(DistUserResponseTypeEnum.PEER.getType());
			List<? extends ResponseAnswer> userAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, userType);
			List<? extends ResponseAnswer> reviewerAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, managerType);
			List<? extends ResponseAnswer> directReportsAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, directReportType);
			List<? extends ResponseAnswer> peersAnswers = this.responseDao
					.getReviewer360Answers(companyId, distId, userIds, filterBy, peersType);

			FormResponseVo userReportData = getFormResponseVo(fields, userAnswers);
			FormResponseVo reviewerReportData = getFormResponseVo(fields, reviewerAnswers);
			Merge teamMemberReviewer = (a, b) -> {
				a.setReviewerStats(b.getUserStats());
				a.setReviewerAnswers(b.getUserAnswers());
				return a;
			};
			merge(userReportData, reviewerReportData, teamMemberReviewer);

			FormResponseVo directReportData = getFormResponseVo(fields, directReportsAnswers);
			// Same pattern, filling the direct-report slots of the self tree.
			Merge userVsDirectReports = (a, b) -> {
				a.setDirectReportStats(b.getUserStats());
				a.setDirectReportAnswers(b.getUserAnswers());
				return a;
			};
			merge(userReportData, directReportData, userVsDirectReports);

			FormResponseVo peersReportData = getFormResponseVo(fields, peersAnswers);
			Merge userVsPeers = (a, b) -> {
				a.setPeersStats(b.getUserStats());
				a.setPeersAnswers(b.getUserAnswers());
				return a;
			};
			merge(userReportData, peersReportData, userVsPeers);
			reportData.setUserFormResponseVo(userReportData);
		}
		return reportData;
	}

	/**
	 * Return user Reviewer report data.
	 */
	private FormResponseVo generateUserAndReviewerReportData(List<Field> fields,
			List<? extends ResponseAnswer> userAnswers,
			List<? extends ResponseAnswer> reviewerAnswers) {
		// Only ABOUT_AND_MANAGER fields are used. Both answer lists are laid over the same fields,
		// and the reviewer figures become reviewer stats on the user tree.
		List<Field> userFields = fields.stream().filter(
				field -> (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field
						.getSection())))
				.collect(Collectors.toList());
		FormResponseVo userFormResponseVo = getFormResponseVo(userFields, userAnswers);
		FormResponseVo reviewerFormResponseVo = getFormResponseVo(userFields, reviewerAnswers);
		Merge reviewerMerge = (a, b) -> {
			a.setReviewerStats(b.getUserStats());
			a.setReviewerAnswers(b.getUserAnswers());
			return a;
		};
		merge(userFormResponseVo, reviewerFormResponseVo, reviewerMerge);
		return userFormResponseVo;
	}

	private FormResponseVo generateUserOnlyReportData(List<Field> fields,
			List<? extends ResponseAnswer> answers) {
		// Keeps one section's fields; an empty selection makes getFormResponseVo return null for
		// that part.
		List<Field> userFields = fields.stream()
				.filter(field -> (FormQuestionSectionsEnum.ABOUT_ONLY.getId().equals(
						field.getSection())))
				.collect(Collectors.toList());
		return getFormResponseVo(userFields, answers);
	}

	private FormResponseVo generateReviewerOnlyReportData(List<Field> fields,
			List<? extends ResponseAnswer> answers) {
		List<Field> reviewerFields = fields.stream()
				.filter(field -> (FormQuestionSectionsEnum.MANAGER_ONLY.getId().equals(
						field.getSection())))
				.collect(Collectors.toList());
		return getFormResponseVo(reviewerFields, answers);
	}

	private FormResponseVo generateReviewerRemarksData(List<Field> fields,
			List<? extends ResponseAnswer> answers) {
		List<Field> reviewerFields = fields.stream()
				.filter(field -> (FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(field
						.getSection())))
				.collect(Collectors.toList());
		return getFormResponseVo(reviewerFields, answers);
	}

	/**
	 * Returns hr user report data.
	 */
	private FormResponseVo generateHrUserReportData(List<Field> fields,
			List<? extends ResponseAnswer> answers) {
		List<Field> reviewerFields = fields.stream()
				.filter(field -> (FormQuestionSectionsEnum.HR_ONLY.getId().equals(field
						.getSection())))
				.collect(Collectors.toList());
		return getFormResponseVo(reviewerFields, answers);
	}

	/**
	 * Returns FormResponseVo object.
	 */
	private FormResponseVo getFormResponseVo(List<Field> fields,
			List<? extends ResponseAnswer> answers) {

		// No fields gives a null tree, so report parts for sections without fields stay null.
		if (fields.isEmpty()) {
			return null;
		}
		List<FieldVo> userFields = new ArrayList<>();
		FormResponseVo formResponseVo = FormResponseVo.createFormResponse();
		Map<String, GroupVo> groups = new HashMap<>();
		Map<Long, FieldVo> fieldsVo = new HashMap<>();

		for (Field field : fields) {
			// Groups are keyed by group number and section, for example "2~1", or "null~1" for
			// ungrouped fields of section 1. This keeps equal group numbers in different sections
			// apart.
			String key = field.getGroupNumber() + "~" + field.getSection();
			populateFieldAndGroupData(userFields, groups, fieldsVo, field, key);
		}
		// Answers whose field is not in this list are ignored, which lets one answer list feed
		// several section trees.
		if (answers != null) {
			for (ResponseAnswer answer : answers) {
				ResponseAnswerVo answerVo = ResponseAnswerVo.populate(answer);
				FieldVo fieldVo = fieldsVo.get(answerVo.getField().getId());
				if (fieldVo != null) {
					// The field reference is cleared before the answer is stored under its
					// FieldVo.
					answerVo.setField(null);
					setAnswerForYesNoField(fieldVo, answerVo);
					fieldVo.addReportAnswer(answerVo);
				}
			}
		}

		// Stats are built only after all answers are attached, from each field's full answer list.
		for (FieldVo fieldVo : userFields) {
			if (fieldVo != null) {
				fieldVo.setFieldStats(new FieldStats(fieldVo, fieldVo.getReportAnswers()));
			}
		}
		// Groups come out of the HashMap in no set order; sortfields is then applied to the
		// result.
		formResponseVo.setGroups(new ArrayList<GroupVo>(groups.values()));
		formResponseVo.sortfields();
		return formResponseVo;
	}

	/**
	 * sets answer for yes/no type field.
	 */
	private void setAnswerForYesNoField(FieldVo fieldVo, ResponseAnswerVo answerVo) {
		// For YesNo fields the value is flipped for reporting: "1" becomes "0", and any other
		// value, null included, becomes "1".
		if ("YesNo".equals(fieldVo.getType())) {
			answerVo.setValue(
					answerVo.getValue() != null && "1".equals(answerVo.getValue()) ? "0" : "1");
		}
	}

	/**
	 * populate fields and group data.
	 */
	private void populateFieldAndGroupData(List<FieldVo> userFields,
			Map<String, GroupVo> groups, Map<Long, FieldVo> fieldsVo, Field field,
			String key) {
		// Question fields are cloned into FieldVos, indexed by id and placed in their group. A
		// GROUP field only fills the group's header data from its JSON settings. The group is
		// created lazily, so either kind of field may come first for a key.
		if (!FieldTypeEnum.GROUP.getType().equals(field.getType())) {
			FieldVo cloneField = FieldVo.cloneField(field);
			fieldsVo.put(cloneField.getId(), cloneField);
			userFields.add(cloneField);
			GroupVo groupVo = groups.get(key);
			if (groupVo == null) {
				groupVo = new GroupVo();
				groupVo.setKey(key);
			}
			// Each field overwrites the group's section and sequence, so the last field processed
			// for a key decides them.
			groupVo.setSectionNumber(field.getSection());
			groupVo.setSequence(field.getSequence().intValue());
			groupVo.addField(cloneField);
			groups.put(key, groupVo);
		} else {
			try {
				// Parse or read errors are logged and skipped, and the group keeps whatever the
				// question fields gave it.
				JsonNode node = CustomObjectMapper.getMapper().readTree(field.getSettings());

				GroupVo groupVo = groups.get(key);
				if (groupVo == null) {
					groupVo = new GroupVo();
					groupVo.setKey(key);
					groupVo.setFields(new ArrayList<>());
					groups.put(key, groupVo);
				}
				setGroupData(field, node, groupVo);
			} catch (Exception e) {
				logger.error("error in populateFieldAndGroupData", e);
			}
		}
	}

	/**
	 * Reads header data from the settings' "en" object: text, description, weightage, groupId and
	 * score. Missing keys default to "", "", 0, 0 and false.
	 */
	private void setGroupData(Field field, JsonNode node, GroupVo groupVo) {
		String sectionText = node.get("en").get("text") != null
				? node.get("en").get("text").asText()
				: "";
		groupVo.setTitleKey(sectionText);

		String sectionDesc = node.get("en").get("description") != null
				? node.get("en").get("description").asText()
				: "";
		groupVo.setDescKey(sectionDesc);

		// asInt truncates, so a weightage of 2.5 in the settings becomes 2.
		groupVo.setWeightage(node.get("en").get("weightage") != null
				? node.get("en").get("weightage").asInt()
				: 0);
		groupVo.setGroupNumber(node.get("en").get("groupId") != null
				? node.get("en").get("groupId").asInt()
				: 0);
		groupVo.setScorable(
				node.get("en").get("score") != null && node.get("en").get("score").asBoolean());

		groupVo.setSequence(field.getSequence().intValue());
		groupVo.setSectionNumber(field.getSection());
	}

	/**
	 * merge the report data.
	 */
	private void merge(FormResponseVo userResponseVo, FormResponseVo reviewerResponseVo,
			Merge merge) {
		// Walks the second tree. For each field also found in the first tree by id, it calls merge
		// with the first tree's stats and then the second tree's stats; only the first tree is
		// changed.
		if (userResponseVo == null) {
			userResponseVo = new FormResponseVo();
		} else {
			// Fields are indexed by id across all groups, so a match does not depend on both trees
			// grouping a field the same way.
			Map<Long, FieldVo> userFieldMap = new HashMap<>();
			Map<String, GroupVo> userGroupMap = new HashMap<>();
			for (GroupVo groupVo : userResponseVo.getGroups()) {
				userGroupMap.put(groupVo.getKey(), groupVo);
				if (!CollectionUtils.isEmpty(groupVo.getFields())) {
					for (Field fieldVo : groupVo.getFields()) {
						userFieldMap.put(fieldVo.getId(), (FieldVo) fieldVo);
					}
				}
			}

			for (GroupVo groupVo : reviewerResponseVo.getGroups()) {
				if (!CollectionUtils.isEmpty(groupVo.getFields())) {
					for (Field field : groupVo.getFields()) {
						FieldVo fieldVo = userFieldMap.get(field.getId());
						if (fieldVo != null) {
							FieldVo rfieldVo = (FieldVo) field;
							FieldStats fieldStats = fieldVo.getFieldStats();
							FieldStats fieldStats2 = rfieldVo.getFieldStats();
							// Which slots are filled is decided entirely by the Merge passed in.
							merge.merge(fieldStats, fieldStats2);
						}
					}
				}
			}
		}
	}

	@Override
	public List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId,
			ResponseAnswerConverterConfig responseAnswerConverterConfig) {
		return this.responseDao.getResponseAnswers(companyId, responseId, responseAnswerConverterConfig);
	}

	@Override
	public List<ResponseAnswer> getDuplicateResponseAnswers(Long companyId) {
		return this.responseDao.getDuplicateResponseAnswers(companyId);
	}

	@Override
	public List<ResponseAnswer> findResponseAnswers(Long companyId, Long responseId, Long responseBy,
			Long fieldId, Long objectiveId, ResponseAnswerConverterConfig responseAnswerConverterConfig) {
		return this.responseDao.findResponseAnswers(companyId, responseId, responseBy, fieldId, objectiveId,
				responseAnswerConverterConfig);
	}

	@Override
	@org.springframework.transaction.annotation.Transactional
	public void deleteAnswerById(Long companyId, Long id) {
		this.responseDao.deleteAnswerById(companyId, id);
	}

}
