/*
 * Manages form templates and the per-recipient distribution records that use them. Saving a form
 * reads the name and description out of the settings JSON, runs the permission and content checks
 * in validateEditForm and validateForm, writes through the DAO, then runs createFields. Last comes
 * updateSectionAndGroupScore, which reads the stored fields back and writes a per-section score
 * summary into the form settings. Reads such as findAll and getFormContents set edit, view and
 * delete flags from FormPermission and from whether any distribution uses the form. Other methods
 * change a distribution user's assignee, status or open state and publish activity events, or
 * rebuild its history from activity logs or from workflow history steps; errors are collected as
 * i18n messages in a ServiceResponse rather than thrown.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.persistence.dao.distribution.DistributionDao;
import com.lantetia.apps.persistence.dao.form.FieldDao;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.dao.form.FormTemplateDao;
import com.lantetia.apps.persistence.dao.workflow.WorkflowDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.workflow.UpraiseWorkflow;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.ActionVo;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.FormHistoryVo;
import com.lantetia.apps.vo.FormLabelVo;
import com.lantetia.apps.vo.FormTemplateSettings;
import com.lantetia.apps.vo.FormTemplateVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.HistoryStepVo;
import com.lantetia.apps.vo.SectionVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormServiceImpl implements FormService {

	/**
	 * i18n message keys used by more than one method: the view-permission key by getFormContents
	 * and validateEditForm, the not-exist key by createCategorie and validateEditForm.
	 */
	private static final String VIEW_FORM_TEMPLATE_PERMISSION_ERROR = "com.lantetia.apps.forms.view.form.template.permission.error";
	private static final String FORM_NOT_EXIST_ERROR = "com.lantetia.apps.core.service.form.not.exist";
	/**
	 * Keys read from and written to the settings JSON of forms and fields. Each settings string is
	 * expected to hold an "en" object: scoring data lives in en.otherSettings of the form and in
	 * en.score, en.weightage, en.groupId and en.choices of each field. INVALID is also the map key
	 * isValidOptions uses to report a field that has no choices.
	 */
	private static final String OTHER_SETTINGS = "otherSettings";
	private static final String CHOICES = "choices";
	private static final String SECTION_ID = "sectionId";
	private static final String SCORE = "score";
	private static final String GROUP_ID = "groupId";
	private static final String WEIGHTAGE = "weightage";
	private static final String INVALID = "invalid";
	private Logger logger = LoggerFactory.getLogger(FormServiceImpl.class);

	private final FormDao<Form> formDao;
	private final FieldDao<Field> fieldDao;
	private final FormTemplateDao<FormTemplate> formTemplateDao;
	private final DistributionUserService distributionUserService;
	private final UserService userService;
	private final WorkflowDao<Workflow> workflowDao;
	private final DistributionDao<Distribution> distributionDao;
	protected Executor executor;
	private final SettingService settingService;
	private final LabelService labelService;
	private final I18n i18n;
	private final FileStoreService fileStore;
    private final RouteHelper routeHelper;
    private final EventPublisherService eventPublisher;

	/**
	 * Spring picks the Executor bean named forkJoinExecutor here through the qualifier.
	 */
	@Inject
	public FormServiceImpl(FormDao<Form> dao, FieldDao<Field> fieldDao, FormTemplateDao<FormTemplate> formTemplateDao,
			WorkflowDao<Workflow> workflowDao, DistributionUserService distributionUserService, UserService userService,
			DistributionDao<Distribution> distributionDao, I18n i18n, LabelService labelService,
			@Qualifier("forkJoinExecutor") Executor executor, SettingService settingService, FileStoreService fileStore,RouteHelper routeHelper, EventPublisherService eventPublisher) {
		this.formDao = dao;
		this.fieldDao = fieldDao;
		this.formTemplateDao = formTemplateDao;
		this.workflowDao = workflowDao;
		this.distributionUserService = distributionUserService;
		this.userService = userService;
		this.i18n = i18n;
		this.distributionDao = distributionDao;
		this.labelService = labelService;
		this.executor = executor;
		this.settingService = settingService;
		this.fileStore = fileStore;
		this.routeHelper = routeHelper;
		this.eventPublisher = eventPublisher;
	}

	@Transactional
	@Override
	public Page<Form> findAll(Long companyId, final User loggedInUser, Pageable pageable, FormFilter filter) {
		Page<Form> formList = formDao.findAll(companyId, pageable, filter);

		if (formList.hasContent()) {
			for (Form form : formList) {
				form.setCanView(FormPermission.hasViewTemlatePermission(loggedInUser, form));
				if (Boolean.TRUE.equals(form.getIsDefault())) {
					form.setCanEdit(false);
					form.setCanDelete(false);
					form.setIsEditable(false);
				} else {
					boolean hasEditTemlatePermission = FormPermission.hasEditTemlatePermission(loggedInUser, form);
					form.setCanEdit(hasEditTemlatePermission);
					boolean hasDistributions = distributionDao.hasDistributions(companyId, form.getId());
					form.setCanDelete(
							!hasDistributions && FormPermission.hasDeleteTemplatePermission(loggedInUser, form));
					form.setIsEditable(hasEditTemlatePermission && !hasDistributions);
				}
				// The long count is cast to int, so a count above Integer.MAX_VALUE would wrap to
				// a negative number.
				long count = distributionDao.getDistributionCount(companyId, form.getId());
				form.setDistributionsCount((int) count);
			}
		}
		return formList;
	}

	@Transactional
	@Override
	public ServiceResponse<Form> create(Long companyId, User loggedInUser, FormVo formVo) {
		List<Field> fields = formVo.getFieldsList();
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		formVo.setName(getNameFromSettings(formVo.getSettings()));
		formVo.setDescription(getDescFromSettings(formVo.getSettings()));
		if (formVo.getId() != null && formVo.getId() > 0) {
			validateEditForm(companyId, response, formVo.getId(), loggedInUser, true);
		}
		validateForm(companyId, loggedInUser, formVo, response);
		if (!response.hasAnyErrors()) {
			Form form = (formVo.getId() != null && formVo.getId() > 0) ? formDao.update(companyId, formVo)
					: formDao.create(companyId, formVo);
			response.setInstance(form);
			createFields(companyId, fields, form);
			// The id is copied back so that updateSectionAndGroupScore can find the fields of a
			// form that was just created.
			formVo.setId(form.getId());
			updateSectionAndGroupScore(companyId, formVo);
		}
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<Form> create(Long companyId, FormVo formVo) {
		List<Field> fields = formVo.getFieldsList();
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		formVo.setName(getNameFromSettings(formVo.getSettings()));
		formVo.setDescription(getDescFromSettings(formVo.getSettings()));
		Form form = formDao.create(companyId, formVo);
		response.setInstance(form);
		createFields(companyId, fields, form);
		formVo.setId(form.getId());
		updateSectionAndGroupScore(companyId, formVo);
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<Form> update(Long companyId, User loggedInUser, FormVo formVo, boolean isRename) {

		ServiceResponse<Form> response = ServiceResponse.createInstance();
		validateEditForm(companyId, response, formVo.getId(), loggedInUser, !isRename);

		if (response.hasAnyErrors()) {
			return response;
		}
		if (Boolean.FALSE.equals(isRename)) {
			formVo.setName(getNameFromSettings(formVo.getSettings()));
		} else {
			// updateNameFromSettings only replaces an existing en.name key; if the key is absent
			// or the JSON cannot be parsed the settings stay as they were, and the description
			// below is still read from them.
			formVo.setSettings(updateNameFromSettings(formVo.getSettings(), formVo.getName()));
		}
		formVo.setDescription(getDescFromSettings(formVo.getSettings()));

		validateForm(companyId, loggedInUser, formVo, response);

		if (!response.hasAnyErrors()) {
			Form updatedForm = formDao.update(companyId, formVo);
			response.setInstance(updatedForm);
			List<Field> fields = formVo.getFieldsList();
			createFields(companyId, fields, updatedForm);
			formVo.setId(updatedForm.getId());
			updateSectionAndGroupScore(companyId, formVo);
		}

		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();

		Form form = formDao.findById(companyId, id, new FormConverterConfig()).orElse(null);
		if (form == null) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.form.not.found"));
		} else if (!FormPermission.hasDeleteTemplatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.delete.permission.error"));
		} else if (distributionDao.hasDistributions(companyId, id)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.delete.template.in.use.error"));
		} else {
			formDao.deleteForm(companyId, id);
			response.setInstance(true);
		}

		return response;
	}

	/**
	 * Reads en.name as text, so {"en":{"name":"Q3 review"}} gives Q3 review. A null or unreadable
	 * string, or one without an en object, ends in the caught exception and an empty name, which
	 * validateForm then reports as a blank name.
	 */
	private String getNameFromSettings(String settings) {
		String name = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if (settingsData.has("name"))
				name = settingsData.get("name").asText();
		} catch (Exception e) {
			logger.error("Exception occur at getNameFromSettings", e);
		}
		return name;
	}

	/**
	 * Returns the settings with en.name replaced by newName, written out again by Jackson, so
	 * spacing may differ from the input. When en has no name key nothing is added. On any
	 * exception the original string is returned unchanged.
	 */
	private String updateNameFromSettings(String settings, String newName) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode settingsJson = null;

			settingsJson = mapper.readTree(settings);

			JsonNode settingsData = settingsJson.get("en");
			if (settingsData.has("name"))
				((ObjectNode) settingsData).put("name", newName);

			return settingsJson.toString();
		} catch (Exception e) {
			logger.error("Exception occur at updateNameFromSettings", e);
		}
		return settings;
	}

	/**
	 * Same lookup as getNameFromSettings but for en.description; any failure gives an empty
	 * description, which no check rejects.
	 */
	private String getDescFromSettings(String settings) {
		String description = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if (settingsData.has("description"))
				description = settingsData.get("description").asText();
		} catch (Exception e) {
			logger.error("Exception occur at getDescFromSettings", e);
		}
		return description;
	}

	/**
	 * Adds error messages to the shared response instead of returning a result. Apart from the
	 * early returns every check runs, so one call can report several problems: a blank name, a
	 * field without options, each group with no other field in it, and each bad section weightage.
	 */
	private void validateForm(Long companyId, User loggedInUser, FormVo formVo, ServiceResponse<Form> response) {
		List<Field> fields = formVo.getFieldsList();

		// A null or 0 id marks a new form, which needs create-template permission. In that case
		// validation stops at the first error.
		if ((formVo.getId() == null || formVo.getId() == 0) && !FormPermission.hasCreateTemlate(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.create.form.template.permission.error"));
			return;
		}
		if (StringUtils.isBlank(formVo.getName())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.blank.name"));
		}

		// A null or empty field list, a template that cannot be found, or missing reviewer-tab
		// questions all give the generic invalid-form message. Validation stops there, because the
		// checks after this point loop over the field list.
		if (isTeamMemberFieldsError(companyId, formVo)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.invalid"));
			return;
		}

		Map<String, String> isValidOptions = isValidOptions(fields);
		// isValidOptions reports only the first field it finds without options. That field's label
		// goes into the message when the label is not blank; otherwise the label of its field type
		// is used.
		if (isValidOptions.get(INVALID) != null) {
			String lbl = StringUtils.isNotBlank(isValidOptions.get(INVALID)) ? isValidOptions.get(INVALID)
					: isValidOptions.get("fieldType");
			response.addErrorMessage(
					i18n.getText("com.lantetia.apps.service.form.empty.invalid.option", new Object[] { lbl }));
		}
		// A group counts as empty when no other field shares its group number. The count includes
		// the group field itself, so a count of 1 means it is alone. One message is added for
		// every such group, so two empty groups give the message twice. This check reads
		// getFields, while the other checks read getFieldsList.
		List<Field> groupFields = formVo.getFields().stream()
				.filter(fld -> fld.getType().equals(FieldTypeEnum.GROUP.getType())).collect(Collectors.toList());
		for (Field field : groupFields) {
			long noOfGroupFields = formVo.getFields().stream()
					.filter(fld -> fld.getGroupNumber() == field.getGroupNumber()).count();
			if (noOfGroupFields <= 1) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.empty.sections"));
			}
		}

		validateSectionStartFields(fields, response);
	}

	/**
	 * Checks the weightage of every section-start field. A weightage must be all digits and also
	 * fit in an int: "40" passes, while "-5" and "4.5" fail the digit check. "99999999999" passes
	 * the digit check, but parseInt then throws, and that is caught as an error too. A missing
	 * weightage key is allowed, and settings that Jackson cannot read count as an error. Each bad
	 * section adds one message.
	 */
	private void validateSectionStartFields(List<Field> fields, ServiceResponse<Form> response) {
		List<Field> sections = fields.stream().filter(f -> FieldTypeEnum.SECTION_START.getType().equals(f.getType())).collect(Collectors.toList());
		for (Field field : sections) {
			ObjectMapper mapper = new ObjectMapper();
			boolean hasError = false;
			try {
				JsonNode settingsJson = mapper.readTree(field.getSettings());
				JsonNode settingsData = settingsJson.get("en");
				if (settingsData.has(WEIGHTAGE)) {
					if (!StringUtils.isNumeric(settingsData.get(WEIGHTAGE).asText())) {
						hasError = true;
					}

	    			Integer.parseInt(settingsData.get(WEIGHTAGE).asText());
				}
			} catch (NumberFormatException | IOException e) {
				hasError = true;
			}
			if (hasError) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.invalid.weightage"));
			}
		}

	}

	/**
	 * Returns true when the form's questions do not fit its template. It is true when there are no
	 * fields, or when the template cannot be found; a missing template reference is looked up as
	 * id 0. Only templates whose sections include ABOUT_AND_MANAGER are checked further. Such a
	 * form needs at least one field in ABOUT_AND_MANAGER, or else fields in both ABOUT_ONLY and
	 * MANAGER_ONLY.
	 */
	private boolean isTeamMemberFieldsError(Long companyId, FormVo formVo) {
		List<Field> fields = formVo.getFieldsList();
		if (fields == null || fields.isEmpty()) {
			return true;
		}

		Optional<FormTemplate> formTemplateOpt = formTemplateDao.findById(companyId, Optional.ofNullable(formVo.getFormTemplate())
				.map(FormTemplate::getId).orElse(0L));
		if (Boolean.FALSE.equals(formTemplateOpt.isPresent())) {
			return true;
		}
		FormTemplate formTemplate = formTemplateOpt.get();
		boolean teamMemberFieldsError = false;
		// Arrays.binarySearch gives a reliable answer only when the sections array is sorted by
		// the same comparator, which here is the enum's declaration order.
		boolean isTeamMemberReviwerTab = Optional.ofNullable(formTemplate.getTemplateSettings())
				.map(FormTemplateSettings::getSections)
				.filter(s -> Arrays.binarySearch(s, FormQuestionSectionsEnum.ABOUT_AND_MANAGER, (s1,
						s2) -> s1.compareTo(s2)) >= 0)
				.isPresent();
		if (isTeamMemberReviwerTab) {
			// Fields are grouped by section number, so a section missing from the map means the
			// form has no question there.
			List<Integer> sectionIds = fields.stream().map(Field::getSection).collect(Collectors.toList());
			Map<Integer, List<Field>> sectionFields = new HashMap<>();
			sectionIds.forEach(sectionId -> {
				sectionFields.put(sectionId, fields.stream()
						.filter(field -> field.getSection().equals(sectionId)).collect(Collectors.toList()));
			});
			if (sectionFields.get(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) == null
					|| sectionFields.get(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()).isEmpty()) {

				if (sectionFields.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()) == null
						|| sectionFields.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()).isEmpty())
					teamMemberFieldsError = true;

				if (sectionFields.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()) == null
						|| sectionFields.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()).isEmpty())
					teamMemberFieldsError = true;
			}
		}
		return teamMemberFieldsError;
	}

	/**
	 * Saves each non-null field against the form: fields with a positive id are updated and the
	 * rest are created, and the stored ids are collected. A field without a sequence gets its
	 * 1-based position among the non-null fields, so for [a, null, b] with no sequences a gets 1
	 * and b gets 2. The collected ids are then passed with the form id to fieldDao.deleteAll.
	 */
	private void createFields(Long companyId, List<Field> fields, Form form) {
		List<Long> formFields = new ArrayList<Long>();
		Long i = 1L;
		for (Field field : fields) {
			if (field != null) {
				field.setForm(form);
				if (field.getSequence() == null)
					field.setSequence(i);
				if (field.getId() != null && field.getId() > 0) {
					Field fieldDb = fieldDao.update(companyId, field);
					formFields.add(fieldDb.getId());
				} else {
					Field fieldDb = fieldDao.create(companyId, field);
					formFields.add(fieldDb.getId());
				}
				i++;
			}
		}
		if (form.getId() > 0) {
			fieldDao.deleteAll(companyId, form.getId(), formFields);
		}
	}

	/**
	 * Recomputes the score summary from the fields as stored, not from the incoming list, so it
	 * must run after createFields. Import-objectives fields, and fields whose en.score is true,
	 * feed groupScores, groupWeightages and sectionIds. getScoresArray then totals these per
	 * section, and the result replaces en.otherSettings.scores, saved with a second DAO update.
	 * Any exception, such as form settings without an en.otherSettings object, is logged and
	 * leaves the form as first saved.
	 */
	private void updateSectionAndGroupScore(Long companyId, FormVo form) {
		try {
			List<Field> fields = getFieldsForForm(companyId, form.getId());
			if (fields.isEmpty())
				return;
			Map<String, Double> groupWeightages = new HashMap<>();
			List<JsonNode> groupScores = new ArrayList<>();
			Set<Integer> sectionIds = new HashSet<>();
			// Holds the group id of the last import-objectives field seen, or 0 if there is none;
			// getScoresArray compares group ids against it.
			int impObjGroupId = 0;
			ObjectMapper mapper = new ObjectMapper();
			JsonNode settingsJson = mapper.readTree(form.getSettings());
			for (Field field : fields) {
				JsonNode fieldSettingsJson = mapper.readTree(field.getSettings());
				JsonNode settingsData = fieldSettingsJson.get("en");
				boolean isImportObjField = FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType());
				if (isImportObjField) {
					impObjGroupId = setImportObjGroupData(mapper, settingsJson, sectionIds, groupScores, field,
							settingsData);
				} else if (settingsData.has(SCORE) && settingsData.get(SCORE).asBoolean()) {
					setScorableFieldsGroupData(groupScores, groupWeightages, sectionIds, mapper, field, settingsData);

				}
			}
			ArrayNode array = getScoresArray(groupScores, groupWeightages, sectionIds, mapper, impObjGroupId);
			// With no scorable field the array is empty and the form is not rewritten, so scores
			// from an earlier save stay in its settings.
			if (array.size() > 0) {
				((ObjectNode) settingsJson.get("en").get(OTHER_SETTINGS)).set("scores", array);
				form.setSettings(settingsJson.toString());
				formDao.update(companyId, form);
			}
		} catch (Exception e) {
			logger.error("Exception occur at updateSectionAndGroupScore", e);
		}
	}

	/**
	 * Adds a placeholder entry with score 0 and weightage 0 for an import-objectives field, so its
	 * group and section still appear in the summary even though the field adds no points. A field
	 * in ABOUT_AND_MANAGER gives two entries, one for ABOUT_ONLY and a copy for MANAGER_ONLY. When
	 * en.end is positive, it is stored with the group id in the form's otherSettings as
	 * impObjMaxScore and impObjGroupId. A missing en.end throws and stops the whole score update.
	 */
	private int setImportObjGroupData(ObjectMapper mapper, JsonNode settingsJson, Set<Integer> sectionIds,
			List<JsonNode> groupScores, Field field, JsonNode settingsData) throws JsonProcessingException {
		int impObjMaxScore = settingsData.get("end").asInt();
		int impObjGroupId = settingsData.has(GROUP_ID) ? settingsData.get(GROUP_ID).asInt() : 0;
		ObjectNode gs = mapper.createObjectNode();
		gs.put(GROUP_ID, settingsData.has(GROUP_ID) ? settingsData.get(GROUP_ID).asInt() : 0);
		gs.put(SCORE, 0);
		gs.put(WEIGHTAGE, 0);

		if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())) {
			sectionIds.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			sectionIds.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			gs.put(SECTION_ID, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			groupScores.add(gs);
			// The copy is made by parsing gs again, because setting MANAGER_ONLY on gs itself
			// would also change the entry already added for ABOUT_ONLY.
			JsonNode gs2 = mapper.readTree(gs.toString());
			((ObjectNode) gs2).put(SECTION_ID, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			groupScores.add(gs2);
		} else {
			gs.put(SECTION_ID, field.getSection());
			groupScores.add(gs);
			sectionIds.add(field.getSection());
		}
		if (impObjMaxScore > 0) {
			((ObjectNode) settingsJson.get("en").get(OTHER_SETTINGS)).put("impObjMaxScore", impObjMaxScore);
			((ObjectNode) settingsJson.get("en").get(OTHER_SETTINGS)).put("impObjGroupId", impObjGroupId);
		}
		return impObjGroupId;
	}

	/**
	 * Turns one scorable field into group entries, with the weightage defaulting to 5 when
	 * en.weightage is absent. A section-start field with a positive group id scores nothing: its
	 * weightage goes into groupWeightages under a section-group key, such as "3-2" for group 2 in
	 * section 3, and its own entry gets weightage 0. Any other field scores its weightage times
	 * its highest value, so weightage 5 and a top choice of 4 give 20.
	 */
	private void setScorableFieldsGroupData(List<JsonNode> groupScores, Map<String, Double> groupWeightages,
			Set<Integer> sections, ObjectMapper mapper, Field field, JsonNode settingsData)
			throws JsonProcessingException {
		int weightage = settingsData.has(WEIGHTAGE) ? settingsData.get(WEIGHTAGE).asInt() : 5;
		int value = 0;
		// A section-start field without a positive group id keeps its weightage with value 0, so
		// it adds to the section's weightage but not to its score.
		if (FieldTypeEnum.SECTION_START.getType().equals(field.getType())) {
			if (settingsData.has(GROUP_ID) && settingsData.get(GROUP_ID).asInt() > 0) {
				// An ABOUT_AND_MANAGER section start gives both derived sections the same group
				// weightage, matching the two entries written below.
				if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())) {
					String key1 = FormQuestionSectionsEnum.ABOUT_ONLY.getId() + "-"
							+ settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key1, (double) weightage);
					String key2 = FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "-"
							+ settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key2, (double) weightage);
				} else {
					String key = field.getSection() + "-" + settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key, (double) weightage);
				}
				weightage = 0;
			}
		} else {
			value = getOtherFieldsValue(field, settingsData);
		}

		ObjectNode gsNode = mapper.createObjectNode();
		gsNode.put(GROUP_ID, settingsData.has(GROUP_ID) ? settingsData.get(GROUP_ID).asInt() : 0);
		gsNode.put(SCORE, weightage * value);
		gsNode.put(WEIGHTAGE, weightage);
		if (FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals(field.getSection())) {
			sections.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			sections.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			gsNode.put(SECTION_ID, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			groupScores.add(gsNode);
			JsonNode gs = mapper.readTree(gsNode.toString());
			((ObjectNode) gs).put(SECTION_ID, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			groupScores.add(gs);
		} else {
			gsNode.put(SECTION_ID, field.getSection());
			groupScores.add(gsNode);
			sections.add(field.getSection());
		}
	}

	/**
	 * Returns the highest value a field can score. Opinion scales use en.end. Star ratings use the
	 * value of the last entry in en.choices, and every other type uses the id of the last choice,
	 * so choices must list the top one last. For choices [{id:1},{id:2},{id:3}] the result is 3. A
	 * field with no choices makes the last-choice lookup fail, and the exception ends the score
	 * update.
	 */
	private int getOtherFieldsValue(Field field, JsonNode settingsData) {
		int value = 0;
		if (!FieldTypeEnum.OPINION_SCALE.getType().equals(field.getType())) {
			JsonNode choices = settingsData.get(CHOICES);
			if (!FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())) {
				value = choices.get(choices.size() - 1).get("id").asInt();
			} else {
				value = choices.get(choices.size() - 1).get("value").asInt();
			}
		} else {
			value = settingsData.get("end").asInt();
		}
		return value;
	}

	/**
	 * Builds one summary object per section: section, score, weightage and, when any weighted
	 * group exists, groupScores. Entries with group id 0 add their raw score and weightage
	 * straight to the section. Take section 3 with an ungrouped field scoring 20 at weightage 5,
	 * and group 2 with weightage 40 holding one field scoring 25 at weightage 5. That gives a
	 * score of 20 + (25/5)*40 = 220 and a weightage of 5 + 40 = 45.
	 */
	private ArrayNode getScoresArray(List<JsonNode> groupScores, Map<String, Double> groupWeightages,
			Set<Integer> sectionIds, ObjectMapper mapper, int impObjGroupId) {
		ArrayNode array = mapper.createArrayNode();
		if (sectionIds.isEmpty())
			return array;
		// Sections come out in HashSet iteration order, which is not tied to their numbers.
		for (int sectionId : sectionIds) {

			Map<Integer, List<JsonNode>> map = getGroupScoresMapForSectionId(groupScores, sectionId);
			double sScore = 0;
			double sWeightage = 0;
			ArrayNode groupArray = mapper.createArrayNode();
			for (Map.Entry<Integer, List<JsonNode>> entry : map.entrySet()) {
				if (entry.getKey() > 0) {
					Map<String, Double> result = addGroupScoreAndWeight(mapper, groupWeightages, impObjGroupId,
							groupArray, sectionId, entry);
					sScore += result.get(SCORE);
					sWeightage += result.get(WEIGHTAGE);
				} else {
					for (JsonNode json : entry.getValue()) {
						sScore = sScore + json.get(SCORE).asDouble();
						sWeightage = sWeightage + json.get(WEIGHTAGE).asInt();
					}
				}
			}
			ObjectNode object = mapper.createObjectNode();
			object.put("section", sectionId);
			object.put(SCORE, sScore);
			object.put(WEIGHTAGE, sWeightage);
			if (groupArray.size() > 0)
				object.set("groupScores", groupArray);
			array.add(object);
		}
		return array;
	}

	/**
	 * Totals one group's entries. Only when the group has a weightage under its section-group key
	 * does it add to the section: the group average gScore / gWeightage times the group weightage,
	 * or 0 when the fields' weightage is 0. The section weightage grows by the group weightage,
	 * not by the fields' weightages. A group without a section-start weightage adds nothing and is
	 * left out of groupScores. The returned map holds only these additions, which the caller adds
	 * to its running totals.
	 */
	private Map<String, Double> addGroupScoreAndWeight(ObjectMapper mapper, Map<String, Double> groupWeightages,
			int impObjGroupId, ArrayNode groupArray, int sectionId, Map.Entry<Integer, List<JsonNode>> entry) {
		double gScore = 0, gWeightage = 0, sWeightage = 0, sScore = 0;
		for (JsonNode json : entry.getValue()) {
			gScore = gScore + json.get(SCORE).asDouble();
			gWeightage = gWeightage + json.get(WEIGHTAGE).asInt();
		}

		String key = sectionId + "-" + entry.getKey();
		if (groupWeightages.containsKey(key)) {
			// the imported objectives group adds no score in the about-only and manager-only sections
			if (!(impObjGroupId == entry.getKey()
					&& (FormQuestionSectionsEnum.ABOUT_ONLY.getId() == sectionId
							|| FormQuestionSectionsEnum.MANAGER_ONLY.getId() == sectionId))) {
				// For example, fields scoring 20 and 15 at weightages 5 and 5 give 35/10 = 3.5,
				// which with a group weightage of 40 adds 140 to the section score.
				double val = gWeightage > 0 ? gScore / gWeightage : 0;
				sScore += (val * groupWeightages.get(key));
			}
			sWeightage += groupWeightages.get(key);
			ObjectNode object = mapper.createObjectNode();
			object.put("group", entry.getKey());
			object.put(SCORE, gScore);
			object.put(WEIGHTAGE, gWeightage);
			object.put("groupWeightage", groupWeightages.get(key));
			groupArray.add(object);
		}
		return ImmutableMap.of(SCORE, sScore, WEIGHTAGE, sWeightage);
	}

	/**
	 * Groups the entries of one section by group id, keeping their order within each list; entries
	 * of other sections are skipped.
	 */
	private Map<Integer, List<JsonNode>> getGroupScoresMapForSectionId(List<JsonNode> groupScores, int sectionId) {
		Map<Integer, List<JsonNode>> map = new HashMap<>();
		for (JsonNode json : groupScores) {
			if (sectionId == json.get(SECTION_ID).asInt()) {
				List<JsonNode> list = null;
				if (map.containsKey(json.get(GROUP_ID).asInt())) {
					list = map.get(json.get(GROUP_ID).asInt());
					list.add(json);
				} else {
					list = new ArrayList<>();
					list.add(json);
				}
				map.put(json.get(GROUP_ID).asInt(), list);
			}
		}
		return map;
	}

	/**
	 * Reads every field of the form as one page of size Integer.MAX_VALUE; an empty page gives a
	 * new empty list.
	 */
	private List<Field> getFieldsForForm(Long companyId, Long formId) {
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
		Page<Field> fields = fieldDao.findAll(companyId, formId, pageable);
		return fields.hasContent() ? fields.getContent() : new ArrayList<>();
	}

	@Override
	public Form findById(Long companyId, Long id) {
		Optional<Form> formOpt = formDao.findById(companyId, id);
		return (formOpt.isPresent()) ? formOpt.get() : null;
	}

	@Transactional
	@Override
	public ServiceResponse<Form> getFormContents(Long companyId, User loggedInUser,
			Long id) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Optional<Form> formOpt = formDao.findById(companyId, id, formConverterConfig);
		if (formOpt.isPresent()) {
			Form form = formOpt.get();
			if (FormPermission.hasViewTemlatePermission(loggedInUser, form)) {
				formDao.detachForm(companyId, form);
				// For the one-on-one review workflow, the HR_AND_MANAGER and HR_ONLY sections are
				// removed from both the section array and the section list. The template's setting
				// text is then rebuilt by createFormTemplateSettingsJson, which writes its own
				// fixed section list.
				if (form.getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey())) {
					FormTemplate formTemplate = form.getFormTemplate();
					FormTemplateSettings templateSettings = formTemplate.getTemplateSettings();
					FormQuestionSectionsEnum[] sections = templateSettings.getSections();
					List<FormQuestionSectionsEnum> list = new ArrayList<>(Arrays.asList(sections));
					list = list.stream()
							.filter(x -> !FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(x.getId())
									&& !FormQuestionSectionsEnum.HR_ONLY.getId().equals(x.getId()))
							.collect(Collectors.toList());
					FormQuestionSectionsEnum[] array = list.stream().toArray(FormQuestionSectionsEnum[]::new);
					templateSettings.setSections(array);
					List<SectionVo> sectionList = templateSettings.getSectionsList().stream().filter(
							x -> !FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(x.getId())
									&& !FormQuestionSectionsEnum.HR_ONLY.getId().equals(x.getId()))
							.collect(Collectors.toList());
					templateSettings.setSectionsList(sectionList);
					String templateSettingsStr = createFormTemplateSettingsJson(templateSettings);
					formTemplate.setSettingText(templateSettingsStr);
					form.setFormTemplate(formTemplate);
				}

				boolean hasEditTemlatePermission = FormPermission.hasEditTemlatePermission(loggedInUser, form);
				form.setCanEdit(hasEditTemlatePermission);
				form.setCanView(true);
				boolean hasDistributions = distributionDao.hasDistributions(companyId, form.getId());
				form.setIsEditable(hasEditTemlatePermission && !hasDistributions && !form.getIsDefault());
				Long fieldIndex = 0L;

				for (Field field : form.getFields()) {
					field.setFieldIndex(fieldIndex);
					fieldIndex++;
				}

				response.setInstance(form);
			} else {
				response.addErrorMessage(i18n.getText(VIEW_FORM_TEMPLATE_PERMISSION_ERROR));
			}

		} else {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.not.access"));
		}

		return response;
	}

	/**
	 * Writes the template settings with Gson as nameKey, shortDescKey, longDescKey, workflowIds,
	 * sections and showSettings. sections is always ABOUT_AND_MANAGER, ABOUT_ONLY and
	 * MANAGER_ONLY, whatever the settings hold, and showSettings is always an empty array.
	 * Workflow ids [7, 9] come out as "workflowIds":[7,9].
	 */
	private String createFormTemplateSettingsJson(FormTemplateSettings templateSettings) {
		List<Long> workflowIds = Arrays.asList(templateSettings.getWorkflowIds());
		List<Long> showSettings = new ArrayList<Long>();
		List<Long> sections = new ArrayList<Long>();
		sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()));
		sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
		sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));

		JsonObject json = new JsonObject();
		json.add("nameKey", new JsonPrimitive(templateSettings.getNameKey()));
		json.add("shortDescKey", new JsonPrimitive(templateSettings.getShortDescKey()));
		json.add("longDescKey", new JsonPrimitive(templateSettings.getLongDescKey()));
		json.add("workflowIds", formatArray(workflowIds));
		json.add("sections", formatArray(sections));
		json.add("showSettings", formatArray(showSettings));
		return json.toString();
	}

	/**
	 * Copies each id into a Gson array of number primitives, keeping list order.
	 */
	private JsonArray formatArray(List<Long> list) {
		JsonArray jsonArray = new JsonArray();
		for (Long id : list) {
			JsonPrimitive jsonEle = new JsonPrimitive(id);
			jsonArray.add(jsonEle);
		}
		return jsonArray;
	}

	@Transactional
	@Override
	public ServiceResponse<Form> getFormWithFields(Long companyId, Long formId) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		Optional<Form> formOpt = formDao.findById(companyId, formId);
		if (formOpt.isPresent()) {
			Form form = formOpt.get();
			List<FormQuestionSectionsEnum> showSections = new ArrayList<>();
			FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
			for (FormQuestionSectionsEnum s : allSections) {
				List<Field> sFields = form.getSectionFields(s.getId());
				if (!sFields.isEmpty()) {
					showSections.add(s);
				}
				for (Field field : sFields) {
					field.setSettings(field.getSettings());
				}
			}
			form.setShowSections(showSections);
			response.setInstance(form);
		}
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<FormVo> getDefaultForm(Long companyId, User loggedInUser, Long templateId, Long workflowId) {
		ServiceResponse<FormVo> response = ServiceResponse.createInstance();
		Long workflowIdVal = null;
		if (!FormPermission.hasCreateTemlate(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.create.form.template.permission.error"));
			return response;
		}

		FormVo formVo = new FormVo();

		formVo.setCanEdit(FormPermission.hasCreateTemlate(loggedInUser));
		formVo.setName(i18n.getText("com.lantetia.apps.service.form.default.form.name"));
		formVo.setDescription(i18n.getText("com.lantetia.apps.service.form.default.form.desc"));
		formVo.setIsEditable(true);

		// Optional.get throws NoSuchElementException when no template has this id.
		if (templateId > 0) {
			Optional<FormTemplate> formTemplate = formTemplateDao.findById(companyId, templateId);
			formVo.setFormTemplate(formTemplate.get());
		} else {
			response.addError("form_template_id".toLowerCase(),
					i18n.getText("com.lantetia.apps.form.service.form.template.required"));
		}

		// Without an explicit workflow, the first id in the template's workflowIds array is used,
		// for example [7, 9] gives 7.
		if (workflowId <= 0) {
			// When no template was set above, getFormTemplate() is null and the resulting
			// exception is caught here, adding the workflow-not-found message beside the template
			// error. An empty workflowIds array leaves workflowIdVal null, which leads to the
			// workflow-required error below.
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode node = mapper.readTree(formVo.getFormTemplate().getSettingText());
				JsonNode workflowIds = node.get("workflowIds");
				if (workflowIds.size() > 0) {
					workflowIdVal = workflowIds.get(0).asLong();
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.addErrorMessage(i18n.getText("com.lantetia.apps.form.service.workflow.not.found.exception"));
			}
		} else {
			workflowIdVal = workflowId;
		}
		if (workflowIdVal != null && workflowIdVal > 0) {
			// This lookup passes company id 0, and the lookup by name passes a null company,
			// instead of companyId; Optional.get throws when the id matches no workflow.
			Optional<Workflow> workflow = workflowDao.findById(0L, workflowIdVal);
			formVo.setWorkflow(workflow.get());
			Optional<Workflow> workflowByName = workflowDao.findByName(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
			// When the chosen workflow is the one-on-one review, the HR sections are removed from
			// the template settings as in getFormContents, but the setting text is left unchanged.
			if (workflowIdVal > 0 && workflowByName.isPresent() && workflowIdVal.equals(workflowByName.get().getId())) {
				FormTemplateVo formTemplate = formVo.getFormTemplate();
				FormTemplateSettings templateSettings = formTemplate.getTemplateSettings();
				FormQuestionSectionsEnum[] sections = templateSettings.getSections();
				List<FormQuestionSectionsEnum> list = new ArrayList<FormQuestionSectionsEnum>(Arrays.asList(sections));
				list = list.stream()
						.filter(x -> x.getId() != FormQuestionSectionsEnum.HR_AND_MANAGER.getId()
								&& x.getId() != FormQuestionSectionsEnum.HR_ONLY.getId())
						.collect(Collectors.toList());
				FormQuestionSectionsEnum[] array = list.stream().toArray(FormQuestionSectionsEnum[]::new);
				templateSettings.setSections(array);
				List<SectionVo> sectionList = templateSettings.getSectionsList().stream()
						.filter(x -> x.getId() != FormQuestionSectionsEnum.HR_AND_MANAGER.getId()
								&& x.getId() != FormQuestionSectionsEnum.HR_ONLY.getId())
						.collect(Collectors.toList());
				templateSettings.setSectionsList(sectionList);
				formTemplate.setTemplateSettings(templateSettings);
				formVo.setFormTemplate(formTemplate);
			}

		} else {
			response.addError("workflow_id".toLowerCase(),
					i18n.getText("com.lantetia.apps.form.service.workflow.required"));
		}

		if (formVo.getFields() == null) {
			formVo.setFields(new HashSet<>());
		}

		response.setInstance(formVo);
		return response;
	}

	@Transactional
	@Override
	public void assignToAboutUser(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if (distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			distUser.setAssignedToUser(distUser.getUser());
			distributionUserService.updateDistributionUser(companyId, distUser);
		}
	}

	@Transactional
	@Override
	public void assignToHr(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setHrUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if (distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			distUser.setAssignedToUser(distUser.getHrUser());
			distributionUserService.updateDistributionUser(companyId, distUser);
		}
	}

	@Override
	@Transactional
	public DistributionUser assignToCreator(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setDistributionConverterConfig(new DistributionConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if (distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			String createdBy = distUser.getDistribution().getCreatedBy();
			User creatorOpt = userService.findByAccountId(companyId, createdBy, new UserConverterConfig());
			if (creatorOpt != null) {
				distUser.setAssignedToUser(creatorOpt);
				distributionUserService.updateDistributionUser(companyId, distUser);
			}
		}
		DistributionUserConverterConfig assignToConfig = new DistributionUserConverterConfig();
		assignToConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> findById = distributionUserService.findById(companyId, distUserId, assignToConfig);

		return findById.isPresent() ? findById.get() : null;
	}

	@Override
	@Transactional
	public void assignToReviewer(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setReviewerConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if (distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			distUser.setAssignedToUser(distUser.getReviewer());
			distributionUserService.updateDistributionUser(companyId, distUser);
		}
	}

	@Override
	@Transactional
	public DistributionUser assignToReviewerManager(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		config.setReviewerConverterConfig(userConverterConfig);
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		DistributionUser dUser = null;
		if (distUserOpt.isPresent()) {
			dUser = distUserOpt.get();
			User reviewer = dUser.getReviewer();
			if (reviewer.getManager() != null) {
				dUser.setAssignedToUser(reviewer.getManager());
				distributionUserService.updateDistributionUser(companyId, dUser);
			} else {
				dUser = assignToCreator(companyId, distUserId);
			}
		}
		return dUser;
	}

	@Override
	@Transactional
	public void closeDistUser(Long companyId, String loggedInUser, Long distUserId) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId,
				new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser distributionUser = distUserOpt.get();
			distributionUser.setIsClosed(Boolean.TRUE);
			distributionUserService.updateDistributionUser(companyId, distributionUser);
			createActivity(companyId, distributionUser, loggedInUser, ActivityTypeEnum.DISTRIBUTION_CLOSE);
		}
	}

	@Override
	@Transactional
	public void openDistUser(Long companyId, String loggedInUser, Long distUserId, Date openTillDate) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId,
				new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser distributionUser = distUserOpt.get();
			distributionUser.setIsClosed(Boolean.FALSE);
			distributionUser.setOpenTill(openTillDate);
			distributionUserService.updateDistributionUser(companyId, distributionUser);
			createActivity(companyId, distributionUser, loggedInUser, ActivityTypeEnum.DISTRIBUTION_OPEN);
		}
	}

	/**
	 * Publishes an activity event for the distribution user. The actor is looked up from the
	 * account id and is null when no user matches, which readHistoryFromActivityLogs later shows
	 * as a system event. Only status updates carry info, such as {"status"=3}. Gson's lenient
	 * JsonParser, used when reading history, accepts = as the name separator, so the status reads
	 * back as 3.
	 */
	private void createActivity(Long companyId, DistributionUser distributionUser, String loggedInUser,
			ActivityTypeEnum activity) {
		User user = userService.findByAccountId(companyId, loggedInUser, new UserConverterConfig());
		Long actorId = user == null ? null : user.getId();
		String info = null;
		if (ActivityTypeEnum.DISTRIBUTION_UPDATE_STATUS.equals(activity)) {
			info = "{\"status\"=" + distributionUser.getStatus() + "}";
		}
		ActivityVo activityVo = new ActivityVo(companyId, actorId, distributionUser.getId(),
				EntityTypeEnum.DISTRIBUTION_USER.getType(), null, activity.getType());
		activityVo.setInfo(info);
		ActivityEvent event = new ActivityEvent(activityVo);
		eventPublisher.publishEvent(event);
	}

	@Transactional
	@Override
	public void setAboutUserStatus(Long companyId, Long distUserId, Integer status) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId,
				new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser dUser = distUserOpt.get();
			dUser.setAboutUserStatus(status);
			distributionUserService.updateDistributionUser(companyId, dUser);
		}
	}

	@Transactional
	@Override
	public void setDistributionStatus(Long companyId, Long distId, Integer status) {
		// Updates the status of the distribution itself, not of a distribution user, widening it
		// to long.
		distributionDao.updateDistributionStatus(companyId, distId, (long) status);
	}

	@Transactional
	@Override
	public void setDistributionUserStatus(Long companyId, Long distUserId, Integer status, String loggedInUser) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId,
				new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser distributionUser = distUserOpt.get();
			Integer oldStatus = distributionUser.getStatus();
			distributionUser.setStatus(status);
			distributionUser.setModifiedBy(loggedInUser);
			distributionUserService.updateDistributionUser(companyId, distributionUser);
			if (!oldStatus.equals(status)) {
				createActivity(companyId, distributionUser, loggedInUser, ActivityTypeEnum.DISTRIBUTION_UPDATE_STATUS);
			}
		}
	}

	@Override
	public List<ResponseShare> getResponseShareList(Long responseId, Long companyId) {
		return null;
	}

	@Override
	public void setReviewerStatus(Long distUserId, Integer status, Long companyId) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId,
				new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser distributionUser = distUserOpt.get();
			distributionUser.setReviewerStatus(status);
			distributionUserService.updateDistributionUser(companyId, distributionUser);
		}
	}

	@Override
	public void updateDistributionUser(Long companyId, DistributionUser distUser) {
		distributionUserService.updateDistributionUser(companyId, distUser);
	}

	@Override
	public WorkflowEntry getWorkflowEntry(Long entryId) {
		return null;
	}

	@Override
	public List<Field> getFieldsByDistId(Long distId, Long companyId) {
		return fieldDao.getFieldsByDistId(companyId, distId);
	}

	@Override
	public List<ActionVo> getActionList(DistributionUser distributionUser, String loggedInUsername, Long companyId) {
		List<ActionVo> actionList = new ArrayList<ActionVo>();
		if (distributionUser != null) {
			Long workflowId = distributionUser.getWorkflowEntryId();
			if (distributionUser != null && distributionUser.getWorkflowEntryId() != null && workflowId > 0) {

				com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUsername, companyId);
				Map<Object, Object> inputs = new HashMap<>();
				inputs.put("distributionUser", distributionUser);
				inputs.put("companyId", companyId);
				inputs.put("form", distributionUser.getForm());
				int[] actions = wf.getAvailableActions(workflowId, inputs);

				if (actions != null && actions.length > 0) {
					populateActionsList(actionList, workflowId, wf, actions);
				}
			}
		}
		return actionList;
	}

	/**
	 * Finds each available action id in the entry's workflow descriptor and adds an ActionVo for
	 * it, in the engine's order. Actions that getWorkflowAction rejects are skipped, and only the
	 * added actions get sections from their validators.
	 */
	private void populateActionsList(List<ActionVo> actionList, Long workflowId, com.opensymphony.workflow.Workflow wf,
			int[] actions) {
		WorkflowDescriptor wd = wf.getWorkflowDescriptor(wf.getWorkflowName(workflowId));
		for (int actionId : actions) {
			ActionDescriptor ad = wd.getAction(actionId);
			List validators = ad.getValidators();

			ActionVo workflowAction = getWorkflowAction(ad);
			if (workflowAction != null) {
				actionList.add(workflowAction);
				setSections(validators, workflowAction);
			}
		}
	}

	@Override
	public List<FormHistoryVo> getHistoryActivityLogs(Long companyId, DistributionUser distributionUser,
			String loggedInUsername, boolean isReviewerAnonymous) {
		User loggedInUser = userService.findByAccountId(companyId, loggedInUsername, new UserConverterConfig());
		boolean historyPresentInActivityLogs = distributionDao.isHistoryPresentInActivityLogs(companyId,
				distributionUser.getDistribution().getId());
		List<FormHistoryVo> activityList = new ArrayList<FormHistoryVo>();

		if (historyPresentInActivityLogs) {
			readHistoryFromActivityLogs(companyId, loggedInUser, distributionUser, activityList, isReviewerAnonymous);
		} else {
			readHistoryFromHistorySteps(companyId, loggedInUser, distributionUser, activityList, isReviewerAnonymous);
		}
		Collections.sort(activityList, (o1, o2) -> {
			if (o2.getCreated() != null) {
				return o2.getCreated().compareTo(o1.getCreated());
			}
			return 0;
		});
		return activityList;
	}

	/**
	 * Needs both a workflow entry for the record's positive entry id and that entry's descriptor;
	 * without them nothing is added, not even the Distributed entry. Steps without a positive
	 * action id are dropped before they are converted.
	 */
	private void readHistoryFromHistorySteps(Long companyId, User loggedInUser, DistributionUser distributionUser,
			List<FormHistoryVo> activityList, boolean isReviewerAnonymous) {
		Long workflowEntryId = distributionUser.getWorkflowEntryId();
		WorkflowEntry workflowEntry = workflowEntryId != null && workflowEntryId > 0
				? workflowDao.findEntryById(workflowEntryId)
				: null;
		com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUser.getAccountId(), companyId);
		WorkflowDescriptor workflow = workflowEntry != null ? wf.getWorkflowDescriptor(wf.getWorkflowName(workflowEntryId)) : null;
		if (workflowEntry == null || workflow == null)
			return;
		List<HistoryStepVo> resultList = workflowDao.getHistorySteps(workflowEntryId);
		for (HistoryStepVo hs : resultList.stream().filter(hs -> hs.getActionId() != null && hs.getActionId() > 0)
				.collect(Collectors.toList()))

		{
			FormHistoryVo activityLog = getHistoryFromStep(companyId, hs, workflow, distributionUser, loggedInUser,
					isReviewerAnonymous);
			Long actionId = (long) hs.getActionId();
			int status = activityLog.getDistStatusId();
			// Sharing and all draft steps are hidden. A step is kept only if its message is not
			// Shared, its action id is none of the three draft action ids, and its status is none
			// of the three draft statuses.
			if (!"Shared".equals(activityLog.getMessage())
					&& !DistributionUserVo.DISTRI_USER_DRAFT.equals(actionId)
					&& !DistributionUserVo.DISTRI_DRAFT.equals(actionId)
					&& !DistributionUserVo.DISTRI_USER_DRAFT_ACTIVITY.equals(actionId)
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus()
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus()) {
				activityList.add(activityLog);
			}
		}
		// The Distributed entry is added last, but the caller's sort then places it by its date.
		addWFDistributedEntry(companyId, loggedInUser, distributionUser, workflowEntry, activityList);
	}

	/**
	 * Adds a Distributed entry dated by the distribution's schedule date when one is set,
	 * otherwise by the workflow entry's creation date. A scheduled distribution is marked as a
	 * system event. No entry is added when the workflow entry has no creation date, and the
	 * creator is set only when the distribution records who created it.
	 */
	private void addWFDistributedEntry(Long companyId, User loggedInUser, DistributionUser distributionUser,
			WorkflowEntry workflowEntry, List<FormHistoryVo> activityList) {
		if (workflowEntry.getCreated() != null) {
			FormHistoryVo activityLogDistribution = new FormHistoryVo();
			Date dateCreated = distributionUser.getDistribution().getScheduleDate() != null
					? new Timestamp(distributionUser.getDistribution().getScheduleDate().getTime())
					: workflowEntry.getCreated();
			if (distributionUser.getDistribution().getCreatedBy() != null) {
				User creator = userService.findByAccountId(companyId, distributionUser.getDistribution().getCreatedBy(),
						new UserConverterConfig());
				activityLogDistribution.setCreator(UserVo.populate(creator));
				activityLogDistribution.setCreatorAnonymous(false);
			}
			activityLogDistribution.setSystemEvent(distributionUser.getDistribution().getScheduleDate() != null);
			activityLogDistribution.setCreated(dateCreated);
			activityLogDistribution
					.setCreatedPretty(DateFormatter.getPrettyTime(dateCreated, loggedInUser.getTimeZone()));
			activityLogDistribution.setMessage("Distributed");
			activityList.add(activityLogDistribution);
		}

	}

	/**
	 * Turns a finished history step into a history entry dated by the step's finish date. The
	 * message is the action name when the action's unconditional result keeps the old status, else
	 * the new status name. The status id comes from the status argument of the last post-function
	 * whose class.name is UpdateDistributionUserStatus or DistributionUserClose, else from the
	 * action meta attribute. NumberUtils.toInt turns a missing or non-numeric value into 0.
	 */
	private FormHistoryVo getHistoryFromStep(Long companyId, HistoryStepVo hs, WorkflowDescriptor workflow,
			DistributionUser distributionUser, User loggedInUser, boolean isReviewerAnonymous) {
		FormHistoryVo activityLog = new FormHistoryVo();
		Long actionId = (long) hs.getActionId();
		activityLog.setCreated(hs.getFinishDate());
		activityLog.setCreatedPretty(DateFormatter.getPrettyTime(hs.getFinishDate(), loggedInUser.getTimeZone()));
		ActionDescriptor action = workflow.getAction(actionId.intValue());

		String actionName = action.getName();
		ResultDescriptor result = action.getUnconditionalResult();
		String oldStatus = result.getOldStatus();
		String newStatus = result.getStatus();
		Map actionMetaAttr = action.getMetaAttributes();

		List<FunctionDescriptor> functions = result.getPostFunctions();
		FunctionDescriptor functionDescriptor = null;
		for (FunctionDescriptor function : functions) {
			Object obj = function.getArgs().get("class.name");
			if ("com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus"
					.equals(obj.toString())
					|| "com.lantetia.apps.service.workflow.function.form.DistributionUserClose"
							.equals(obj.toString())) {
				functionDescriptor = function;
			}
		}
		Object distUserStatusIdStr = functionDescriptor != null ? functionDescriptor.getArgs().get("status") : null;
		String distStatus = (distUserStatusIdStr != null) ? (String) distUserStatusIdStr
				: (String) actionMetaAttr.get("upraise.dist.user.status.id");
		int status = NumberUtils.toInt(distStatus);

		activityLog.setMessage(newStatus.equals(oldStatus) ? actionName : newStatus);
		// A caller of SYSTEM, in any letter case, makes a system event with no creator.
		if (hs.getCaller() != null && hs.getCaller().equalsIgnoreCase("SYSTEM")) {
			activityLog.setSystemEvent(true);
			activityLog.setCreatorAnonymous(false);
		} else {
			User creator = userService.findByAccountId(companyId, hs.getCaller(), new UserConverterConfig());
			activityLog.setSystemEvent(false);
			User reviewer = distributionUser.getReviewer();
			// The creator counts as the reviewer only when both are known, the creator is the
			// reviewer, and the creator is not the logged-in user, so reviewers always see their
			// own actions under their real name.
			boolean isCreatorReviewer = (creator != null && reviewer != null && !creator.getId().equals(loggedInUser.getId()))
					&& (creator.getId().equals(reviewer.getId()));
			setActivityCreator(creator, isCreatorReviewer, isReviewerAnonymous, activityLog);

		}
		activityLog.setDistStatusId(status);
		return activityLog;
	}

	/**
	 * Shows the creator's anonymous identity when the reviewer is anonymous and the creator is
	 * that reviewer, except on Distributed and close entries, compared ignoring case; otherwise
	 * the real creator is shown.
	 */
	private void setActivityCreator(User creator, boolean isCreatorReviewer, boolean isReviewerAnonymous,
			FormHistoryVo activityLog) {
		if (isReviewerAnonymous && isCreatorReviewer
				&& !"Distributed".equalsIgnoreCase(activityLog.getMessage())
				&& !"close".equalsIgnoreCase(activityLog.getMessage())) {
			activityLog.setCreator(UserVo.populate(creator.getAnonymous()));
			activityLog.setCreatorAnonymous(true);
		} else {
			activityLog.setCreator(UserVo.populate(creator));
			activityLog.setCreatorAnonymous(false);
		}
	}

	/**
	 * Turns each activity log of this distribution user into a history entry. The status id is
	 * read from the status member of the info JSON; info that is missing, null or unreadable
	 * leaves it at 0. Activities with an actor id are credited to that user, subject to reviewer
	 * anonymity, and those without one are system events.
	 */
	private void readHistoryFromActivityLogs(Long companyId, User loggedInUser, DistributionUser distributionUser,
			List<FormHistoryVo> activityList, boolean isReviewerAnonymous) {
		User reviewer = distributionUser.getReviewer();
		List<Activity> logs = distributionUserService.getHistoryLogs(companyId, distributionUser.getId(),
				distributionUser.getDistribution().getId());
		for (Activity activity : logs) {
			FormHistoryVo history = new FormHistoryVo();
			history.setCreated(activity.getCreated());
			history.setCreatedPretty(DateFormatter.getPrettyTime(activity.getCreated(), loggedInUser.getTimeZone()));
			int distStatusId = 0;
			try {
				JsonParser parser = new JsonParser();
				JsonElement info = parser.parse(activity.getInfo());
				distStatusId = info.getAsJsonObject().get("status").getAsInt();
			} catch (Exception ignore) {
			}
			history.setDistStatusId(distStatusId);
			history.setMessage(getMessage(activity));
			if (activity.getActorId() != null) {
				User creator = userService
						.findById(companyId, activity.getActorId(), new UserConverterConfig()).orElse(null);
				boolean isCreatorReviewer = (creator != null && reviewer != null && !creator.getId().equals(loggedInUser.getId()))
						&& (creator.getId().equals(reviewer.getId()));
				setActivityCreator(creator, isCreatorReviewer, isReviewerAnonymous, history);
				history.setSystemEvent(false);
			} else {
				history.setCreatorAnonymous(false);
				history.setSystemEvent(true);
			}

			activityList.add(history);
		}
	}

	/**
	 * Maps activity types to the message strings shown in history. Unknown or unlisted types,
	 * status updates among them, give an empty message. The close and Distributed strings are the
	 * ones setActivityCreator checks for.
	 */
	private String getMessage(Activity activity) {
		String message = "";
		ActivityTypeEnum type = ActivityTypeEnum.getFromType(activity.getActivityType());
		if (type == null) {
			return message;
		}
		switch (type) {
		case DISTRIBUTION_CREATE:
			message = "create";
			break;
		case DISTRIBUTION_UPDATE:
			message = "update";
			break;
		case DISTRIBUTION_SCHEDULE:
			message = "schedule";
			break;
		case DISTRIBUTION_DISTRIBUTE:
			message = "Distributed";
			break;

		case DISTRIBUTION_OPEN:
			message = "open";
			break;
		case DISTRIBUTION_CLOSE:
			message = "close";
			break;
		case DISTRIBUTION_EXTEND_DUE_DATE:
			message = "extend_due_date";
			break;
		default:
			break;
		}
		return message;
	}

	/**
	 * Takes the section list from the first validator with a validate.section argument, a
	 * comma-separated string of numbers, and ignores later validators. Each part is parsed with
	 * Integer.valueOf, so "1,2,5" gives [1, 2, 5]. "1, 2" gives [1, null], because " 2" fails to
	 * parse and its slot stays null after the error is logged.
	 */
	private void setSections(List validators, ActionVo workflowAction) {
		for (Object validator : validators) {
			ValidatorDescriptor vd = (ValidatorDescriptor) validator;
			if (vd.getArgs() != null && vd.getArgs().size() > 0
					&& vd.getArgs().containsKey("validate.section")) {
				String section = (String) vd.getArgs().get("validate.section");
				String[] split = section.split(",");
				Integer[] sections = new Integer[split.length];
				for (int i = 0; i < split.length; i++) {
					try {
						sections[i] = Integer.valueOf(split[i]);
					} catch (NumberFormatException e) {
						logger.error("Error in setSections", e);
					}
				}
				workflowAction.setSections(sections);
				break;
			}
		}
	}

	/**
	 * Returns null for an action with no meta attributes or with the user-action attribute, so
	 * such actions are never offered. Otherwise label, title and description come from i18n keys
	 * in the meta attributes. Label and title default to the action name, and a blank description
	 * gives null. The save and close flags are set by the mere presence of their attributes, and
	 * the action is a draft when its submit key is the response-draft key.
	 */
	private ActionVo getWorkflowAction(ActionDescriptor ad) {
		int id = ad.getId();
		String name = ad.getName();
		String view = ad.getView();
		String label_key = name;
		String title_key = label_key;

		ActionVo workflowAction = null;
		Map attr = ad.getMetaAttributes();
		if (attr != null && !attr.containsKey("upraise.user.action")) {
			Object lKey = attr.get("upraise.i18n.submit");
			label_key = (lKey != null) ? i18n.getText((String) lKey) : label_key;
			Object dKey = attr.get("upraise.description");

			String descKey = StringUtils.isBlank((String) dKey) ? null : i18n.getText((String) dKey);
			Object tKey = attr.get("upraise.i18n.title");
			title_key = (tKey != null) ? i18n.getText((String) tKey) : title_key;
			Boolean isPost = attr.containsKey("upraise.action.save");
			Boolean isClose = attr.containsKey("upraise.action.close");

			workflowAction = new ActionVo(id, name, view, label_key, descKey, title_key, isPost);
			workflowAction.setIsClose(isClose);
			Object key = attr.get("upraise.action.key");
			if (key != null) {
				workflowAction.setKey(key.toString());
			}

			if ("com.lantetia.apps.form.response.draft".equals(lKey))
				workflowAction.setDraft(true);
		}
		return workflowAction;
	}

	/**
	 * Checks fields whose type needs choices, which is every type except section start,
	 * single-line and paragraph text, opinion scale, yes/no and date. The first such field with no
	 * choices, or an empty choices array, and a label is reported: its label goes in under INVALID
	 * and its type label under fieldType, and the scan stops. An empty map means every field
	 * passed; unreadable settings are logged and skipped.
	 */
	private Map<String, String> isValidOptions(List<Field> fields) {
		Map<String, String> emptyOptions = new HashMap<String, String>();
		for (Field fld : fields) {
			if (!FieldTypeEnum.SECTION_START.getType().equals(fld.getType())
					&& !FieldTypeEnum.SINGLE_LINE_TEXT.getType().equals(fld.getType())
					&& !FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(fld.getType())
					&& !FieldTypeEnum.OPINION_SCALE.getType().equals(fld.getType())
					&& !FieldTypeEnum.YES_NO.getType().equals(fld.getType())
					&& !FieldTypeEnum.DATE.getType().equals(fld.getType())) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					JsonNode settingsJson = mapper.readTree(fld.getSettings());
					JsonNode settingsData = settingsJson.get("en");
					if ((!settingsData.has(CHOICES) || settingsData.get(CHOICES).isEmpty())
							&& settingsData.get("label") != null) {
						emptyOptions.put(INVALID, settingsData.get("label").asText());
						emptyOptions.put("fieldType", FieldTypeEnum.getTypeLabel(fld.getType()));
						break;
					}
				} catch (IOException e) {
					logger.error("Exception in isValidOptions", e);
				}
			}
		}

		return emptyOptions;
	}

	@Override
	public Page<Form> searchFormsForPicker(Long companyId, User loggedIn, Pageable pageable, String query) {
		if (!FormPermission.hasViewTemlatePermission(loggedIn)) {
			List<Form> results = new ArrayList<Form>();
			return new PageImpl<Form>(results, pageable, 0L);
		}
		query = query == null ? "" : query;
		FormFilter filter = FormFilter.init().searchBy(query).showDefault(true).build();
		filter.setSetData(false);
		return formDao.findAll(companyId, pageable, filter);
	}

	@Override
	public List<Form> findByTemplateType(Long companyId, String query, List<Integer> templateTypes) {
		query = query == null ? "" : query;
		FormFilter filter = FormFilter.init().searchBy(query).showDefault(true).templateTypes(templateTypes).build();
		filter.setSetData(false);
		Pageable pageable = PageRequest.of(0, 20);
		return formDao.findAll(companyId, pageable, filter).getContent();
	}

	@Transactional
	@Override
	public ServiceResponse<Form> createCategorie(Long companyId, User loggedInUser, FormLabelVo labelVo) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Form form = formDao.findById(loggedInUser.getCompanyId(), labelVo.getId(), formConverterConfig).orElse(null);
		if (form == null) {
			response.addErrorMessage(i18n.getText(FORM_NOT_EXIST_ERROR));
			return response;
		} else if (!FormPermission.hasEditTemlatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.edit.template.permission.error"));
			return response;
		}

		Set<Label> labels = new HashSet<>();
		setLabels(labelVo, loggedInUser, response, labels);
		if (response.hasAnyErrors()) {
			return response;
		}
		FormVo formVo=FormVo.populate(form);
		formVo.setLabels(labels);
		formVo.setModifiedByUser(loggedInUser);
		formDao.update(companyId, formVo);
		response.setInstance(form);

		return response;
	}

	/**
	 * Shared edit check for create, update and share. A missing form returns null with the
	 * not-exist message. Otherwise the form is returned even when a check fails. No view
	 * permission gives the view error; missing edit permission gives the edit error, and so does,
	 * when checkDistributions is true, any distribution using the form.
	 */
	private Form validateEditForm(Long companyId, ServiceResponse<Form> response, Long formId, User loggedInUser,
			boolean checkDistributions) {
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Optional<Form> formOpt = formDao.findById(companyId, formId, formConverterConfig);
		if (!formOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(FORM_NOT_EXIST_ERROR));
			return null;
		}

		Form form = formOpt.get();
		if (!FormPermission.hasViewTemlatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText(VIEW_FORM_TEMPLATE_PERMISSION_ERROR));
		} else if (!FormPermission.hasEditTemlatePermission(loggedInUser, form)
				|| (checkDistributions && distributionDao.hasDistributions(companyId, form.getId()))) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.edit.template.permission.error"));
		}
		return form;
	}

	/**
	 * Stamps every LabelVo with the user's company and the form-label type. Labels with a positive
	 * id are looked up and dropped without an error if absent. Others are created, and their
	 * errors are copied into response. A null label list leaves the set empty, so the form ends up
	 * with no labels.
	 */
	private void setLabels(FormLabelVo labelVo, User loggedInUser, ServiceResponse<Form> response, Set<Label> labels) {
		if (labelVo.getLabels() != null) {
			for (LabelVo t : labelVo.getLabels()) {
				t.setCompanyId(loggedInUser.getCompanyId());
				t.setType(Label.FORM_LABEL);
				if (t.getId() != null && t.getId() > 0) {
					Optional<Label> tm = labelService.findById(loggedInUser.getCompanyId(), t.getId());
					if (tm.isPresent()) {
						labels.add(tm.get());
					}
				} else {
					ServiceResponse<Label> teamRes = labelService.create(loggedInUser.getCompanyId(), t);
					addLabels(response, labels, teamRes);

				}
			}
		}
	}

	private void addLabels(ServiceResponse<Form> response, Set<Label> labels, ServiceResponse<Label> teamRes) {
		if (!teamRes.hasAnyErrors()) {
			labels.add(teamRes.getInstance());
		} else {
			response.addErrors(teamRes.getErrors());
		}
	}

	/**
	 * Adds form usage to the report map only when the company's FORM_ENABLED setting parses as
	 * true; a missing setting or any other value returns the map unchanged. The user ids and
	 * account ids of every map entry are collected in the same order and passed to the DAO
	 * together.
	 */
	@Override
	public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate,
			Map<Long, UsageReportVo> map) {

		Optional<Setting> formEnableOpt = settingService.findByKey(companyId, SettingsEnum.FORM_ENABLED.getSetting());
		boolean isFormEnable = (formEnableOpt.isPresent()) ? Boolean.parseBoolean(formEnableOpt.get().getValue())
				: false;
		if (!isFormEnable)
			return map;

		List<String> userNames = new ArrayList<>();
		List<Long> userIds = new ArrayList<>();
		for (Map.Entry<Long, UsageReportVo> entry : map.entrySet()) {
			userIds.add(entry.getValue().getUser().getId());
			userNames.add(entry.getValue().getUser().getAccountId());
		}

		return formDao.getReport(companyId, endDate, startDate, map, userIds, userNames);

	}

	@Override
	public ServiceResponse<String> getAttachmentUrl(Long id, String fileName, String contextPath) {
		ServiceResponse<String> response=new ServiceResponse<>();
		AttachmentVo attachment = new AttachmentVo(null, null, "form_export_data", id, fileName, null, null, null);
		String fileUrl = fileStore.getFileUrl(attachment, formDao.getFormExportUrl(contextPath, routeHelper.getBaseUrl(null)));
		return response.setInstance(fileUrl);
	}

	@Override
	public Page<Field> findFieldsByType(Long companyId, String type, Pageable request) {
		return fieldDao.findFieldsByType(companyId,type,request);
	}

	@Transactional
	@Override
	public void updateField(Long companyId, Field field) {
		 fieldDao.update(companyId, field);

	}

	@Transactional
	@Override
	public ServiceResponse<Form> share(Long companyId, User loggedInUser, Long formId, List<User> users) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		Form form = validateShareForm(companyId, response, formId, loggedInUser, users);
		if (!response.hasAnyErrors()) {
			FormVo vo=FormVo.populate(form);
			Set<User> sharedUsers = new HashSet<>();
			if (CollectionUtils.isNotEmpty(users)) {
				sharedUsers.addAll(users);
			}
			vo.setSharedUsers(sharedUsers);
			vo.setModifiedByUser(loggedInUser);
			Form updated = formDao.update(companyId, vo);
			response.setInstance(updated);
		}
		return response;
	}

	/**
	 * After the edit checks, every user to share with must exist and be active. The first user
	 * that fails adds a sharedUsers error and ends the check, so at most one such error is
	 * reported.
	 */
	private Form validateShareForm(Long companyId, ServiceResponse<Form> response, Long formId, User loggedInUser,
			List<User> users) {
		Form form = validateEditForm(companyId, response, formId, loggedInUser, false);
		if(response.hasAnyErrors()) {
			return form;
		}
		if (CollectionUtils.isNotEmpty(users)) {
			for (User sharedUser : users) {
				Optional<User> usr = userService.findById(companyId, sharedUser.getId(), new UserConverterConfig());
				if(!usr.isPresent()) {
					response.addError("sharedUsers", i18n.getText("com.lantetia.apps.core.user.provided.user.does.not.exist",
							new Object[] { sharedUser.getDisplayName()}));
					return form;
				}
				if(!usr.get().isActive()) {
					response.addError("sharedUsers", i18n.getText("com.lantetia.apps.core.user.provided.user.disabled.error",
							new Object[] {usr.get().getDisplayName()}));
					return form;
				}
			}
		}
		return form;
	}
}
