/*
 * Manages form templates, their fields and score summaries, and the distribution-user records that
 * forms are sent to. Saving a form follows a fixed order: permission and content checks write
 * errors into a ServiceResponse, then the form DAO writes the form, then its fields are upserted
 * and fields no longer listed are deleted, and then per-section and per-group score totals are
 * rebuilt into the form's settings JSON. Settings are JSON strings whose "en" object holds the
 * name, description, weightage, choices and otherSettings values. Distribution-user methods load
 * one record, change one attribute, save it through the distribution-user service and, for open,
 * close and status changes, publish an activity event. History comes either from activity logs or
 * from workflow history steps and is then sorted newest first.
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

/**
 * Spring component; every collaborator except the executor is final and is set only in the
 * constructor.
 */
@Component
public class FormServiceImpl implements FormService{

	/**
	 * Message keys passed to i18n.getText, so the user sees localized text rather than these keys.
	 */
	private static final String VIEW_FORM_TEMPLATE_PERMISSION_ERROR = "com.lantetia.apps.forms.view.form.template.permission.error";
	private static final String FORM_NOT_EXIST_ERROR = "com.lantetia.apps.core.service.form.not.exist";
	/**
	 * JSON keys used when reading field settings and when building score entries; OTHER_SETTINGS
	 * names the object inside a form's "en" settings that receives the computed scores.
	 */
	private static final String OTHER_SETTINGS = "otherSettings";
	private static final String CHOICES = "choices";
    private static final String SECTION_ID = "sectionId";
	private static final String SCORE = "score";
	private static final String GROUP_ID = "groupId";
	private static final String WEIGHTAGE = "weightage";
	/**
	 * Key in the map returned by isValidOptions, not a JSON key; a non-null value there marks a
	 * field that has no choices.
	 */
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
	 * The executor is injected by the qualifier name "forkJoinExecutor", so a bean with that name
	 * must exist for the constructor to be called.
	 */
	@Inject
	public FormServiceImpl(FormDao<Form> dao, FieldDao<Field> fieldDao, FormTemplateDao<FormTemplate> formTemplateDao, WorkflowDao<Workflow> workflowDao, DistributionUserService distributionUserService, UserService userService, DistributionDao<Distribution> distributionDao, I18n i18n, LabelService labelService, @Qualifier("forkJoinExecutor") Executor executor, SettingService settingService, FileStoreService fileStore, RouteHelper routeHelper, EventPublisherService eventPublisher) {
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

	/**
	 * Fills per-user flags on each form in the page. Default forms can never be edited or deleted.
	 * For other forms, canEdit follows edit permission, canDelete also needs the form to have no
	 * distributions, and isEditable needs edit permission and no distributions. Each form gets a
	 * distribution count, so a page of n forms costs up to 2n extra DAO queries.
	 */
	@Override
	@Transactional
	public Page<Form> findAll(Long companyId, User loggedInUser, Pageable pageable, FormFilter filter) {
		Page<Form> formList = formDao.findAll(companyId, pageable, filter);
		if(formList.hasContent()) {
			for(Form form: formList) {
				form.setCanView(FormPermission.hasViewTemlatePermission(loggedInUser, form));
				if (Boolean.TRUE.equals(form.getIsDefault())) {
					form.setCanEdit(false);
					form.setCanDelete(false);
					form.setIsEditable(false);
				} else {
					boolean hasEditTemlatePermission = FormPermission.hasEditTemlatePermission(loggedInUser, form);
					form.setCanEdit(hasEditTemlatePermission);

					// One query decides both flags: a form that has been distributed can no longer
					// be deleted or edited, even by a user who holds the permissions.
					boolean hasDistributions = distributionDao.hasDistributions(companyId, form.getId());
					form.setCanDelete(! hasDistributions && FormPermission.hasDeleteTemplatePermission(loggedInUser, form));
					form.setIsEditable(hasEditTemlatePermission && ! hasDistributions);
				}
				// The long count is narrowed to int for the form, so counts above
				// Integer.MAX_VALUE would wrap.
				long count = distributionDao.getDistributionCount(companyId, form.getId());
				form.setDistributionsCount((int)count);
			}
		}
		return formList;
	}

	/**
	 * Name and description are always taken from the "en" object of the settings JSON, replacing
	 * whatever the caller put in those fields. An id above 0 turns the call into an update:
	 * validateEditForm checks the form exists, that the user may edit it and that it has no
	 * distributions. The form is written only when no errors were collected.
	 */
	@Override
	@Transactional
	public ServiceResponse<Form> create(Long companyId, User loggedInUser, FormVo formVo) {
		List<Field> fields = formVo.getFieldsList();
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		formVo.setName(getNameFromSettings(formVo.getSettings()));
		formVo.setDescription(getDescFromSettings(formVo.getSettings()));
		if (formVo.getId() != null && formVo.getId() > 0) {
			validateEditForm(companyId, response, formVo.getId(), loggedInUser, true);
		}
		validateForm(companyId, loggedInUser, formVo, response);
		if (! response.hasAnyErrors()) {
			Form form ;
			if (formVo.getId() != null && formVo.getId() > 0) {
				form = formDao.update(companyId, formVo);
			} else {
				form = formDao.create(companyId, formVo);
			}
			response.setInstance(form);
			// Fields are saved before the score rebuild because updateSectionAndGroupScore reads
			// the fields back from the database, not from formVo.
			createFields(companyId, fields, form);
			// Copying the new id back is required for a created form, since the score rebuild
			// loads fields and updates the form by this id.
			formVo.setId(form.getId());
			updateSectionAndGroupScore(companyId, formVo);
		}
		return response;
	}

	@Override
	@Transactional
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

	@Override
	@Transactional
	public ServiceResponse<Form> update(Long companyId, User loggedInUser, FormVo formVo, boolean isRename) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		// Stops before any settings are parsed if the form is missing or not editable; this avoids
		// validateForm adding more messages for a form the user cannot change.
		validateEditForm(companyId, response, formVo.getId(), loggedInUser, ! isRename );
		if (response.hasAnyErrors()) {
			return response;
		}
		if (Boolean.FALSE.equals(isRename)) {
			formVo.setName(getNameFromSettings(formVo.getSettings()));	
		}else {
			// Only replaces an existing "en.name" key; if the settings have no name key they come
			// back unchanged and validateForm then reports a blank name.
			String updatedFormVoSetting = updateNameFromSettings(formVo.getSettings(),formVo.getName());
			formVo.setSettings(updatedFormVoSetting);
		}
		
		
		// The description is always re-read from the settings, including on rename, so a
		// description set directly on formVo is replaced.
		formVo.setDescription(getDescFromSettings(formVo.getSettings()));
		validateForm(companyId, loggedInUser, formVo, response);
		if (! response.hasAnyErrors()) {
			Form updatedForm = formDao.update(companyId, formVo);
			response.setInstance(updatedForm);
			List<Field> fields = formVo.getFieldsList();
			createFields(companyId, fields, updatedForm);
			formVo.setId(updatedForm.getId());
			updateSectionAndGroupScore(companyId, formVo);
		}
		return response;
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> delete (Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Form form = formDao.findById(companyId, id, new FormConverterConfig()).orElse(null);
		if (form == null) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.service.form.not.found"));
		} else if (! FormPermission.hasDeleteTemplatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.delete.permission.error"));
		} else if(distributionDao.hasDistributions(companyId, id)){
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.delete.template.in.use.error"));
		} else {
			formDao.deleteForm(companyId, id);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	/**
	 * Reads "en.name" from the settings JSON. Any failure, such as null or malformed text or a
	 * missing "en" object, is logged and gives "". Example: {"en":{"name":"Q1 review"}} gives "Q1
	 * review"; {"en":{}} gives "".
	 */
	private String getNameFromSettings(String settings) {
		String name = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(settingsData.has("name")) {
				name = settingsData.get("name").asText();
			}
		} catch (Exception e) {
			logger.error("Exception occur at getNameFromSettings", e);
		}
		return name;
	}
	
	/**
	 * Returns the settings re-serialized with "en.name" set to newName, but only when the key
	 * already exists. Any parse or cast failure, including "en" not being a JSON object, returns
	 * the input string unchanged.
	 */
	private String updateNameFromSettings(String settings,String newName) {
	
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode settingsJson = null;
		
			settingsJson = mapper.readTree(settings);

			JsonNode settingsData = settingsJson.get("en");
			
			if(settingsData.has("name")) {
				
		
				((ObjectNode) settingsData).put("name",newName);
				
	
			}
			return settingsJson.toString();
			} catch (Exception e) {
			logger.error("Exception occur at updateNameFromSettings", e);
			return settings;
		}

	
}

	/**
	 * Same pattern as getNameFromSettings for "en.description"; a missing key or any exception
	 * gives an empty description rather than null.
	 */
	private String getDescFromSettings(String settings) {
		String description = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(settingsData.has("description")) {
				description = settingsData.get("description").asText();
			}
		} catch (Exception e) {
			logger.error("Exception occur at getDescFromSettings", e);
		}
		return description;
	}

	/**
	 * The create-permission check applies only when the id is null or 0, and it returns at once so
	 * that no further messages are added.
	 */
	private void validateForm(Long companyId, User loggedInUser, FormVo formVo, ServiceResponse<Form> response) {
		// The list form of the fields is used for the team-member, option and weightage checks,
		// while the group check below iterates formVo.getFields().
		List<Field> fields = formVo.getFieldsList();
		//for create - check create permission
		if((formVo.getId() == null || formVo.getId() == 0) && ! FormPermission.hasCreateTemlate(loggedInUser)){
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.create.form.template.permission.error"));
			return;
		}

		if (StringUtils.isBlank(formVo.getName())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.blank.name"));
		}
		// This check also fails when there are no fields at all or when the form template cannot
		// be found. It returns at once, so option, group and weightage messages are not added,
		// although a blank-name message already added stays in the response.
		if(isTeamMemberFieldsError (companyId, formVo)) {

			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.invalid"));
			return;
		}

		// Only the first field without choices is reported. Its label is shown, and when that
		// label is blank the field type label is shown instead.
		Map<String, String> isValidChoices = isValidOptions(fields);
		if (isValidChoices.get(INVALID) != null) {
			String lbl = StringUtils.isNotBlank(isValidChoices.get(INVALID)) ? isValidChoices.get(INVALID) : isValidChoices.get("fieldType");
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.empty.invalid.option",lbl));
		}
		// For each GROUP field, counts every field with the same group number; the count includes
		// the group field itself, so 1 means the group holds no other field. Each empty group adds
		// its own copy of the message.
		List<Field> groupFields = formVo.getFields().stream().filter(fld -> fld.getType().equals(FieldTypeEnum.GROUP.getType())).collect(Collectors.toList());
		for (Field field : groupFields) {
			long noOfGroupFields = formVo.getFields().stream().filter(fld -> fld.getGroupNumber() == field.getGroupNumber()).count();
			if (noOfGroupFields <= 1) {
				response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.empty.sections"));
			}
		}
		// Runs last and adds one message for each SECTION_START field whose weightage is invalid.
		validateSectionStartFields(fields, response);

	}

	/**
	 * Checks each SECTION_START field: a "weightage" value, when present, must be all digits and
	 * must fit in an int. StringUtils.isNumeric rejects "-5", "2.5" and "", and parseInt throws
	 * for "99999999999", so all of these add the message. A missing weightage is accepted.
	 * Settings that cannot be parsed also count as an error.
	 */
	private void validateSectionStartFields (List<Field> fields, ServiceResponse<Form> response) {
		List<Field> sectionStartFields = fields.stream().filter(f -> FieldTypeEnum.SECTION_START.getType().equals(f.getType())).collect(Collectors.toList());
		for (Field field : sectionStartFields) {
			ObjectMapper mapper = new ObjectMapper();
			boolean hasError = false;
			try {
				JsonNode settingsJson = mapper.readTree(field.getSettings());
				JsonNode settingsData = settingsJson.get("en");
				if(settingsData.has("weightage")){
					if (! StringUtils.isNumeric(settingsData.get("weightage").asText())) {
						hasError = true;
					}
					int weightage = Integer.parseInt(settingsData.get("weightage").asText());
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
	 * Returns true for an error. An empty field list or a template that cannot be loaded is an
	 * error; a form without a template is looked up with id 0. Only templates whose sections
	 * include ABOUT_AND_MANAGER are checked further: when no field sits in that section,
	 * ABOUT_ONLY and MANAGER_ONLY must each hold at least one field. Example: fields only in
	 * ABOUT_ONLY gives true; one field in ABOUT_AND_MANAGER gives false.
	 */
	private boolean isTeamMemberFieldsError (Long companyId, FormVo formVo) {
		List<Field> fields = formVo.getFieldsList();
		if (fields == null || fields.isEmpty()) {
			return true;
		}
		Optional<FormTemplate> formTemplateOpt = formTemplateDao.findById(companyId, Optional.ofNullable(formVo.getFormTemplate()).map(FormTemplate::getId).orElse(0L));
		if(Boolean.FALSE.equals(formTemplateOpt.isPresent())) {
			return true;
		}
		FormTemplate formTemplate = formTemplateOpt.get();
		boolean teamMemberFieldsError = false;
		// Arrays.binarySearch with compareTo gives a correct result only when the sections array
		// is in enum declaration order.
		boolean isTeamMemberReviwerTab = Optional.ofNullable(formTemplate.getTemplateSettings())
			.map(FormTemplateSettings::getSections)
			.filter(s -> Arrays.binarySearch(s, FormQuestionSectionsEnum.ABOUT_AND_MANAGER, (s1, s2) -> s1.compareTo(s2)) >=0 )
				.isPresent();

		if (isTeamMemberReviwerTab) {

				List<Integer> sectionIds = fields.stream().map(Field::getSection).collect(Collectors.toList());
				Map<Integer,List<Field>> sectionFields = new HashMap<>();
				// Builds a map from section id to the fields in that section; duplicate section
				// ids just rebuild the same entry.
				sectionIds.forEach(sectionId -> sectionFields.put(sectionId, fields.stream().filter(field-> field.getSection().equals(sectionId)).collect(Collectors.toList())));
				if((sectionFields.get(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()) == null || sectionFields.get(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()).isEmpty())) {
					
					if((sectionFields.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()) == null || sectionFields.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()).isEmpty())) {
						teamMemberFieldsError =  true;
					}
					if((sectionFields.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()) == null || sectionFields.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()).isEmpty())) {
						teamMemberFieldsError =  true;
					}
					
				}
			
		}
		return teamMemberFieldsError;
	}

	/**
	 * Upserts fields in list order. Fields with an id above 0 are updated and the others are
	 * created. A missing sequence is set to the field's 1-based position among the non-null
	 * fields, so for [a, null, b] the sequences are 1 and 2. The ids kept are then passed to
	 * deleteAll, which is given the ids to keep for this form.
	 */
	private void createFields (Long companyId, List<Field> fields, Form form) {
		List<Long> formFields = new ArrayList<>();
		Long i = 1L;
		for (Field field : fields) {
			if (field != null) {
				field.setForm(form);
				if (field.getSequence() == null) {
					field.setSequence(i);
				}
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

		// Runs after every field is saved, because formFields must hold all kept ids, including
		// those of newly created fields, before other fields are removed.
		if (form.getId() > 0 ) {
			fieldDao.deleteAll(companyId, form.getId(), formFields);
		}
	}

	/**
	 * Rebuilds the "scores" array under en.otherSettings from the stored fields. Each scorable
	 * field adds entries of {groupId, score, weightage, sectionId}; SECTION_START fields with a
	 * group record that group's weightage under the key "section-group". The form is updated again
	 * only when at least one section was found. Every exception is logged and swallowed, so a save
	 * that reached this point still succeeds but may keep the old scores.
	 */
	private void updateSectionAndGroupScore (Long companyId, FormVo form) {
		try {
			List<Field> fields = getFieldsForForm(companyId, form.getId());
			if (fields.isEmpty()) {
				return;
			}
			java.util.Map<String, Double> groupWeightages = new HashMap<>();
			List<JsonNode> groupScores = new ArrayList<>();
			Set<Integer> sectionIds = new HashSet<>();
			int impObjGroupId = 0;
			ObjectMapper mapper = new ObjectMapper();
			// The form-level settings are parsed once and changed in place by
			// setImportObjGroupData before being written back below.
			JsonNode settingsJson = mapper.readTree(form.getSettings());
			for(Field field : fields) {
				JsonNode fieldSettingsJson = mapper.readTree(field.getSettings());
				JsonNode settingsData = fieldSettingsJson.get("en");
				if (FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType())) {
					// Import-objective fields are handled only here, whatever their score flag;
					// with several such fields, the group id of the last one is kept.
					impObjGroupId = setImportObjGroupData(mapper, settingsJson, sectionIds, groupScores, field, settingsData);
					continue;
				}
				// Fields without "score": true add nothing to the totals.
				if(settingsData.has(SCORE) && settingsData.get(SCORE).asBoolean()){
                    setScorableFieldsGroupData(groupScores, groupWeightages, sectionIds, mapper, field, settingsData);
				}
			}
			ArrayNode array = getScoresArray(groupScores, groupWeightages, sectionIds, mapper, impObjGroupId);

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
	 * Adds placeholder entries with score 0 and weightage 0, so the import-objective group and its
	 * section appear in the output without changing any sum. An ABOUT_AND_MANAGER field is split
	 * into one ABOUT_ONLY and one MANAGER_ONLY entry. When "end" is positive, it and the group id
	 * are stored in otherSettings as impObjMaxScore and impObjGroupId. "end" must be present, or
	 * the call fails and the caller's catch ends the rebuild.
	 */
	private int setImportObjGroupData(ObjectMapper mapper, JsonNode settingsJson, Set<Integer> sectionIds, List<JsonNode> groupScores, Field field, JsonNode settingsData) throws JsonProcessingException {
		int impObjMaxScore = settingsData.get("end").asInt();
		int impObjGroupId = settingsData.has(GROUP_ID)?settingsData.get(GROUP_ID).asInt():0;
		ObjectNode gs = mapper.createObjectNode();
		gs.put(GROUP_ID, settingsData.has(GROUP_ID)?settingsData.get(GROUP_ID).asInt():0);
		gs.put(SCORE, 0);
		gs.put(WEIGHTAGE, 0);
		if(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals((field.getSection()))) {
			sectionIds.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			sectionIds.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			gs.put(SECTION_ID, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			groupScores.add(gs);
			// The second entry is a deep copy made through readTree, so setting its sectionId does
			// not also change the ABOUT_ONLY entry already in the list.
			JsonNode gs2 = mapper.readTree(gs.toString());
			((ObjectNode) gs2).put(SECTION_ID, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			groupScores.add(gs2);
		}else {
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
     * Adds one entry per section for a scorable field, with score = weightage × maximum value, and
     * weightage defaulting to 5. A SECTION_START field has value 0. If it belongs to a group
     * (groupId > 0), its weightage becomes that group's weightage in groupWeightages and its own
     * entry weightage is reset to 0. Example: a choice field with weightage 5 whose last choice id
     * is 4 gives score 20 and weightage 5; a grouped section start with weightage 10 stores 10
     * under "section-group" and adds an entry of 0/0.
     */
    private void setScorableFieldsGroupData(List<JsonNode> groupScores, Map<String, Double> groupWeightages, Set<Integer> sections, ObjectMapper mapper, Field field, JsonNode settingsData) throws JsonProcessingException {
		int weightage = settingsData.has(WEIGHTAGE)?settingsData.get(WEIGHTAGE).asInt():5;
		int value = 0;
		if (FieldTypeEnum.SECTION_START.getType().equals(field.getType()) ) {
			if (settingsData.has(GROUP_ID) && settingsData.get(GROUP_ID).asInt() > 0) {
				// A field shown to both audiences records the group weightage under both the
				// ABOUT_ONLY and the MANAGER_ONLY key, matching the two entries added below.
				if(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals((field.getSection()))) {
					String key1 = FormQuestionSectionsEnum.ABOUT_ONLY.getId() + "-" + settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key1, (double) weightage);
	
					String key2 = FormQuestionSectionsEnum.MANAGER_ONLY.getId() + "-" + settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key2, (double) weightage);
					
				}else {
					String key = field.getSection() + "-" + settingsData.get(GROUP_ID).asInt();
					groupWeightages.put(key, (double) weightage);
				}
				weightage = 0;
			}
		} else {
			value = getOtherFieldsValue(field, settingsData);
		}
		ObjectNode gsNode = mapper.createObjectNode();
		gsNode.put(GROUP_ID, settingsData.has(GROUP_ID)?settingsData.get(GROUP_ID).asInt():0);
		gsNode.put(SCORE, weightage * value);
		gsNode.put(WEIGHTAGE, weightage);
		if(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().equals((field.getSection()))) {
			sections.add(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			sections.add(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			gsNode.put(SECTION_ID, FormQuestionSectionsEnum.ABOUT_ONLY.getId());
			groupScores.add(gsNode);
			JsonNode gs = mapper.readTree(gsNode.toString());
			((ObjectNode) gs).put(SECTION_ID, FormQuestionSectionsEnum.MANAGER_ONLY.getId());
			groupScores.add(gs);
		}else {
			gsNode.put(SECTION_ID, field.getSection());
			groupScores.add(gsNode);
			sections.add(field.getSection());
		}
		
	}

	/**
	 * Gets the top value a field can score. Opinion scales use "end". Star ratings use the "value"
	 * of the last choice, and other types use the "id" of the last choice. An empty or missing
	 * choices array makes the lookup fail, and the caller's catch then ends the whole score
	 * rebuild.
	 */
	private int getOtherFieldsValue(Field field, JsonNode settingsData) {
		int value = 0;
		if(!FieldTypeEnum.OPINION_SCALE.getType().equals(field.getType())) {
			JsonNode choices = settingsData.get(CHOICES);
			if(!FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())) {
				value = choices.get(choices.size()-1).get("id").asInt();
			}else {
				value = choices.get(choices.size()-1).get("value").asInt();
			}
		}else {
			value = settingsData.get("end").asInt();
		}
		return value;
	}

	/**
	 * Builds one object per section: {section, score, weightage} plus "groupScores" when any
	 * weighted group exists. Entries with groupId 0 add their raw score and weightage directly.
	 * Positive groups go through addGroupScoreAndWeight, which adds a normalized score. Sections
	 * come out in HashSet iteration order, not sorted.
	 */
	private ArrayNode getScoresArray(List<JsonNode> groupScores, Map<String, Double> groupWeightages, Set<Integer>  sectionIds, ObjectMapper mapper, int impObjGroupId) {
		ArrayNode array = mapper.createArrayNode();
		if (sectionIds.isEmpty()) {
			return array;
		}
		double sScore = 0;
		double sWeightage = 0;
		// sScore and sWeightage are reset for each section, so totals never carry over between
		// sections.
		for (int sectionId : sectionIds) {
			Map<Integer, List<JsonNode>> map = getGroupScoresMapForSectionId(groupScores, sectionId);
			sScore = 0;
			sWeightage = 0;
			ArrayNode groupArray = mapper.createArrayNode();
			for (Map.Entry<Integer, List<JsonNode>> entry : map.entrySet())  {
				if (entry.getKey() > 0) {
					Map<String, Double> result = addGroupScoreAndWeight(mapper, groupWeightages, impObjGroupId, groupArray, sectionId, entry);
					sScore += result.get(SCORE);
					sWeightage += result.get(WEIGHTAGE);
				} else {
					for (JsonNode json : entry.getValue()) {
						sScore += json.get(SCORE).asDouble();
						sWeightage += json.get(WEIGHTAGE).asInt();
					}
				}
			}
			ObjectNode object = mapper.createObjectNode();
			object.put("section", sectionId);
			object.put(SCORE, sScore);
			object.put(WEIGHTAGE, sWeightage);
			if (groupArray.size() > 0) {
				object.set("groupScores", groupArray);
			}
			array.add(object);
		}
		return array;
	}

	/**
	 * Sums the group's raw scores and weightages, then counts the group toward the section only if
	 * it has a group weightage. The section score gets (gScore / gWeightage) × groupWeightage, and
	 * the section weightage gets groupWeightage. Example: entries 20/5, 12/4 and 0/0 with group
	 * weightage 10 give gScore 32, gWeightage 9, so the section gets 35.56 score and 10 weightage.
	 * An import-objective group in ABOUT_ONLY or MANAGER_ONLY adds weightage but no score. Groups
	 * without a weightage add nothing and get no groupScores element.
	 */
	private Map<String, Double> addGroupScoreAndWeight(ObjectMapper mapper, Map<String, Double> groupWeightages, int impObjGroupId, ArrayNode groupArray, int sectionId, Map.Entry<Integer, List<JsonNode>> entry) {
		double gScore = 0;
		double gWeightage = 0;
		double sWeightage = 0;
		double sScore = 0;
		for (JsonNode json : entry.getValue()) {
			gScore += json.get(SCORE).asDouble();
			gWeightage += json.get(WEIGHTAGE).asInt();
		}
		String key = sectionId + "-" + entry.getKey();
		if (groupWeightages.containsKey(key)) {
			if (impObjGroupId != entry.getKey() || ((sectionId != FormQuestionSectionsEnum.ABOUT_ONLY.getId()) && (sectionId != FormQuestionSectionsEnum.MANAGER_ONLY.getId()))) {
				// A group with zero total weightage counts as 0 instead of dividing by zero.
				double val = gWeightage > 0 ? gScore / gWeightage : 0;
				sScore += val * groupWeightages.get(key);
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
	 * Buckets one section's score entries by groupId; the list is put back after every add, which
	 * leaves the same list in place.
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
	 * Loads every field of the form in a single page of Integer.MAX_VALUE rows; an empty page
	 * gives a new empty list.
	 */
	private List<Field> getFieldsForForm(Long companyId, Long formId) {
		PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
    	Page<Field> fields = fieldDao.findAll(companyId, formId, pageable);
    	return fields.hasContent() ? fields.getContent() : new ArrayList<>();
	}

	/**
	 * Returns null instead of an empty Optional when the form is absent.
	 */
	@Override
	public Form findById(Long companyId, Long id) {
		 Optional<Form> formOpt = formDao.findById(companyId, id);
		 return formOpt.isPresent()?formOpt.get():null;
	}

	@Override
	@Transactional
	public ServiceResponse<Form> getFormContents(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Optional<Form> formOpt = formDao.findById(companyId, id, formConverterConfig);
		if(formOpt.isPresent()) {	
			Form form = formOpt.get();
			if(! FormPermission.hasViewTemlatePermission(loggedInUser, form)) {
				response.addErrorMessage(i18n.getText(VIEW_FORM_TEMPLATE_PERMISSION_ERROR));
				return response;
			}
			// Detaching is done before the template settings are rewritten below; keep this order
			// if those display-only changes must not reach the stored template.
			formDao.detachForm(companyId, form);
			if(form.getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey())){
				FormTemplate formTemplate = form.getFormTemplate();
				FormTemplateSettings templateSettings = formTemplate.getTemplateSettings();
				FormQuestionSectionsEnum[] sections =  templateSettings.getSections();
				List<FormQuestionSectionsEnum> list = new ArrayList<FormQuestionSectionsEnum>(Arrays.asList(sections));
				// Both HR_AND_MANAGER and HR_ONLY are removed from the sections array and from the
				// section list, and ids are compared with equals.
				list = list.stream().filter(x -> (!FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(x.getId())) && (!FormQuestionSectionsEnum.HR_ONLY.getId().equals(x.getId()))).collect(Collectors.toList());
				FormQuestionSectionsEnum [] array = list.stream().toArray(FormQuestionSectionsEnum[]::new);
				templateSettings.setSections(array);
				List<SectionVo> sectionList = templateSettings.getSectionsList().stream().filter(x -> (!FormQuestionSectionsEnum.HR_AND_MANAGER.getId().equals(x.getId())) && (!FormQuestionSectionsEnum.HR_ONLY.getId().equals(x.getId()))).collect(Collectors.toList());
				templateSettings.setSectionsList(sectionList);
				String templateSettingsStr = createFormTemplateSettingsJson(templateSettings);
				formTemplate.setSettingText(templateSettingsStr);
				form.setFormTemplate(formTemplate);
			}
			boolean hasEditTemlatePermission = FormPermission.hasEditTemlatePermission(loggedInUser, form);
			form.setCanEdit(hasEditTemlatePermission);
			form.setCanView(true);//Here view form has permission check
			boolean hasDistributions = distributionDao.hasDistributions(companyId, form.getId());
			form.setIsEditable(hasEditTemlatePermission && ! hasDistributions && ! form.getIsDefault());
			// Field indexes start at 0 and follow the iteration order of form.getFields().
			Long fieldIndex = 0L;
			for(Field field : form.getFields()) {
				field.setFieldIndex(fieldIndex++);
			}
			response.setInstance(form);
		} else {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.service.form.not.access"));
		}
		return response;
	}

	/**
	 * Rebuilds the template settings JSON with the name and description keys and the workflow ids.
	 * The sections array is always ABOUT_AND_MANAGER, ABOUT_ONLY and MANAGER_ONLY, whatever the
	 * filtered sections were, and showSettings is always an empty array.
	 */
	private String createFormTemplateSettingsJson(FormTemplateSettings templateSettings) {
		List<Long> workflowIds = Arrays.asList(templateSettings.getWorkflowIds());
		List<Long> showSettings = new ArrayList<>();
		List<Long> sections = new ArrayList<>();
		sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().intValue()));
		sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_ONLY.getId().intValue()));
		sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));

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
	 * Turns a list of ids into a Gson array of numbers in list order; an empty list gives [].
	 */
	private JsonArray formatArray(List<Long> list) {
		JsonArray jsonArray = new JsonArray();
		for(Long id : list){
			JsonPrimitive jsonEle = new JsonPrimitive(id);
			jsonArray.add(jsonEle);
		}
		return jsonArray;
	}

	@Override
	@Transactional
	public ServiceResponse<Form> getFormWithFields(Long companyId, Long formId) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		Optional<Form> formOpt = formDao.findById(companyId, formId);
		if(formOpt.isPresent()) {	
			Form form = formOpt.get();
			List<FormQuestionSectionsEnum> showSections = new ArrayList<>();
			FormQuestionSectionsEnum[] allSections = FormQuestionSectionsEnum.values();
			for (FormQuestionSectionsEnum s : allSections) {
				List<Field> sFields = form.getSectionFields(s.getId());
				if (! sFields.isEmpty()) {
					showSections.add(s);
				}
				for(Field field: sFields) {
					field.setSettings(field.getSettings());
				}
			}
			form.setShowSections(showSections);
			response.setInstance(form);
		}
		
		return response;
	}


	@Override
	@Transactional
	public ServiceResponse<FormVo> getDefaultForm(Long companyId, User loggedInUser, Long templateId, Long workflowId) {
		ServiceResponse<FormVo> response = ServiceResponse.createInstance();
		Long workflowIdVal = null;
		if(! FormPermission.hasCreateTemlate(loggedInUser)){
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.create.form.template.permission.error"));
			return response;
		}

		FormVo formVo = new FormVo();
		formVo.setCanEdit(FormPermission.hasCreateTemlate(loggedInUser));

		formVo.setName(i18n.getText("com.lantetia.apps.service.form.default.form.name"));
		formVo.setDescription(i18n.getText("com.lantetia.apps.service.form.default.form.desc"));
		formVo.setIsEditable(true);
		// A positive id that matches no template makes get() throw instead of adding an error.
		if (templateId > 0) {
			Optional<FormTemplate> formTemplate = formTemplateDao.findById(companyId, templateId);
			formVo.setFormTemplate(formTemplate.get());
		} else {
			response.addError("form_template_id".toLowerCase(),  i18n.getText("com.lantetia.apps.form.service.form.template.required"));
		}
		
		if (workflowId <= 0) {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node;
			try {
				node = mapper.readTree(formVo.getFormTemplate().getSettingText());

				// asText on a JSON array node returns an empty string in Jackson, so this only
				// yields ids when "workflowIds" is stored as text.
				String workflowIds = node.get("workflowIds").asText();
				if (StringUtils.isNotBlank(workflowIds)) {
					String[] wIds = org.apache.commons.lang3.StringUtils.split(workflowIds, ',');
					if (wIds != null && wIds.length > 0) {
						workflowIdVal = Long.valueOf(wIds[0].trim());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.addErrorMessage(i18n.getText("com.lantetia.apps.form.service.workflow.not.found.exception"));
			}
		} else {
			workflowIdVal = workflowId;
		}
		
		if (workflowIdVal != null && workflowIdVal > 0) {
			Optional<Workflow> workflow = workflowDao.findById(0L, workflowIdVal);
			formVo.setWorkflow(workflow.get());


			// Looks up the one-on-one review workflow by name with a null company id and compares
			// its id with the resolved one; on a match, HR sections are removed as in
			// getFormContents.
			Optional<Workflow> workflowByName = workflowDao.findByName(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
			// The workflow ids are compared by value.
			if(workflowIdVal > 0 && workflowByName.isPresent() && workflowIdVal.equals(workflowByName.get().getId())) {
				FormTemplateVo formTemplate = formVo.getFormTemplate();
				FormTemplateSettings templateSettings = formTemplate.getTemplateSettings();
				FormQuestionSectionsEnum[] sections =  templateSettings.getSections();
				List<FormQuestionSectionsEnum> list = new ArrayList<FormQuestionSectionsEnum>(Arrays.asList(sections));
				list = list.stream().filter(x -> (x.getId() != FormQuestionSectionsEnum.HR_AND_MANAGER.getId()) && (x.getId() != FormQuestionSectionsEnum.HR_ONLY.getId())).collect(Collectors.toList());
				FormQuestionSectionsEnum [] array = list.stream().toArray(FormQuestionSectionsEnum[]::new);
				templateSettings.setSections(array);
				List<SectionVo> sectionList = templateSettings.getSectionsList().stream().filter(x -> (x.getId() != FormQuestionSectionsEnum.HR_AND_MANAGER.getId() ) && (x.getId() != FormQuestionSectionsEnum.HR_ONLY.getId())).collect(Collectors.toList());
				templateSettings.setSectionsList(sectionList);
				formTemplate.setTemplateSettings(templateSettings);
				formVo.setFormTemplate(formTemplate);
			}
		} else {
			response.addError("workflow_id".toLowerCase(),  i18n.getText("com.lantetia.apps.form.service.workflow.required"));
		}
    	// Callers always receive a non-null fields set, even for a new form.
    	if(formVo.getFields() == null) {
    		formVo.setFields(new HashSet<>());
    	}
    	response.setInstance(formVo);
		return response;
	}

	@Override
	@Transactional
	public void assignToAboutUser(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if(distUserOpt.isPresent()) {
			DistributionUser distUser = distUserOpt.get();
			distUser.setAssignedToUser(distUser.getUser());
			distributionUserService.updateDistributionUser(companyId, distUser);
		}

	}
	
	@Override
	@Transactional
	public void assignToHr(Long companyId, Long distUserId) {
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setHrUserConverterConfig(new UserConverterConfig());
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, config);
		if(distUserOpt.isPresent()) {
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
		if(distUserOpt.isPresent()) {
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
		if(distUserOpt.isPresent()) {
			 dUser = distUserOpt.get();
			User reviewer = dUser.getReviewer();			
			if(reviewer.getManager() != null) {	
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
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, new DistributionUserConverterConfig());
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
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser distributionUser = distUserOpt.get();
			distributionUser.setIsClosed(Boolean.FALSE);
			distributionUser.setOpenTill(openTillDate);
			distributionUserService.updateDistributionUser(companyId, distributionUser);
			createActivity(companyId, distributionUser, loggedInUser, ActivityTypeEnum.DISTRIBUTION_OPEN);
		}
	}
	
	/**
	 * Publishes an activity event for a distribution user. The actor id is null when the account
	 * id matches no user, and history then shows the entry as a system event. Only status updates
	 * carry info. It is written as {"status"=3} for status 3, which readHistoryFromActivityLogs
	 * reads with Gson's lenient parser, and that parser accepts = as a name separator.
	 */
	private void createActivity (Long companyId, DistributionUser distributionUser, String loggedInUser, ActivityTypeEnum activity) {
	
		User user = userService.findByAccountId(companyId, loggedInUser, new UserConverterConfig());
		Long actorId =  user == null ? null : user.getId();
		String info = null;
		if (ActivityTypeEnum.DISTRIBUTION_UPDATE_STATUS.equals(activity)) {
			info =  "{\"status\"=" + distributionUser.getStatus() + "}";
		}
		ActivityVo activityVo = new ActivityVo(companyId, actorId, distributionUser.getId(), EntityTypeEnum.DISTRIBUTION_USER.getType(), null, activity.getType() );
		activityVo.setInfo(info);
		ActivityEvent event = new ActivityEvent(activityVo);
		eventPublisher.publishEvent(event);
	}
	
	@Override
	@Transactional
	public void setAboutUserStatus(Long companyId, Long distUserId, Integer status) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, new DistributionUserConverterConfig());
		if (distUserOpt.isPresent()) {
			DistributionUser dUser = distUserOpt.get();
			dUser.setAboutUserStatus(status);
	    	distributionUserService.updateDistributionUser(companyId, dUser);
		}
		
	}

	@Override
	@Transactional
	public void setDistributionStatus(Long companyId, Long distId, Integer status) {
		distributionDao.updateDistributionStatus(companyId, distId, (long) status.intValue());
	}

	@Override
	@Transactional
	public void setDistributionUserStatus(Long companyId, Long distUserId, Integer status, String loggedInUser) {
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, new DistributionUserConverterConfig());
		if(distUserOpt.isPresent()) {	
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
		Optional<DistributionUser> distUserOpt = distributionUserService.findById(companyId, distUserId, new DistributionUserConverterConfig());
		if(distUserOpt.isPresent()) {	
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
		List<ActionVo> actionList = new ArrayList<>();
		int[] actions = null;
		if (distributionUser != null && distributionUser.getWorkflowEntryId() != null) {
			Long workflowId = distributionUser.getWorkflowEntryId();
			if (workflowId > 0) {
				com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUsername, companyId);
				Map<Object, Object> inputs = new HashMap<>();
				inputs.put("distributionUser", distributionUser);
				inputs.put("companyId", companyId);
				inputs.put("form", distributionUser.getForm());
				actions = wf.getAvailableActions(workflowId, inputs);
				if (actions != null && actions.length > 0) {
					populateActionsList(actionList, workflowId, wf, actions);
				}
			}

		}
		return actionList;
	}

	/**
	 * Turns action ids into ActionVo objects using the descriptor of the entry's workflow. Actions
	 * that getWorkflowAction rejects are left out, so the list can be shorter than the id array.
	 */
	private void populateActionsList(List<ActionVo> actionList, Long workflowId,
			com.opensymphony.workflow.Workflow wf, int[] actions) {
		WorkflowDescriptor wd = wf.getWorkflowDescriptor(wf.getWorkflowName(workflowId));
		List validators;
		for (int actionId : actions) {
			ActionDescriptor ad = wd.getAction(actionId);
			validators = ad.getValidators();
			ActionVo workflowAction = getWorkflowAction(ad);
			if (workflowAction != null) {
				actionList.add(workflowAction);
				setSections(validators, workflowAction);
			}
		}
	}

	@Override
	public List<FormHistoryVo> getHistoryActivityLogs(Long companyId, DistributionUser distributionUser, String loggedInUsername, boolean isReviewerAnonymous) {
		User loggedInUser = userService.findByAccountId(companyId, loggedInUsername, new UserConverterConfig());
		boolean historyPresentInActivityLogs = distributionDao.isHistoryPresentInActivityLogs(companyId, distributionUser.getDistribution().getId());
		List<FormHistoryVo> activityList = new ArrayList<>();

		if (historyPresentInActivityLogs) {
			readHistoryFromActivityLogs(companyId, loggedInUser, distributionUser, activityList, isReviewerAnonymous);
		} else {
			readHistoryFromHistorySteps(companyId, loggedInUser, distributionUser, activityList, isReviewerAnonymous);
		}

		Collections.sort(activityList, (o1, o2) -> {
			if(o2.getCreated() != null) {
				return o2.getCreated().compareTo(o1.getCreated());
			}
			return 0;
		});
		
		return activityList;
	}


	/**
	 * Adds nothing, not even the "Distributed" entry, when the record has no workflow entry or its
	 * descriptor cannot be found. Only steps with a positive action id are used. Shared steps, the
	 * draft action ids and the three draft statuses are dropped so that history shows only
	 * submitted actions.
	 */
	private void readHistoryFromHistorySteps(Long companyId, User loggedInUser, DistributionUser distributionUser,
			List<FormHistoryVo> activityList, boolean isReviewerAnonymous) {
		Long workflowEntryId = distributionUser.getWorkflowEntryId();
		WorkflowEntry workflowEntry = workflowEntryId != null && workflowEntryId > 0 ? workflowDao.findEntryById(workflowEntryId) : null;
		com.opensymphony.workflow.Workflow wf = new UpraiseWorkflow(loggedInUser.getAccountId(), companyId);
		WorkflowDescriptor workflow = workflowEntry != null ? wf.getWorkflowDescriptor(wf.getWorkflowName(workflowEntryId)) : null;
		if (workflowEntry == null || workflow == null) {
           return;
        }
		List<HistoryStepVo> resultList = workflowDao.getHistorySteps(workflowEntryId);
		for (HistoryStepVo hs : resultList.stream().filter(hs -> hs.getActionId() != null && hs.getActionId() > 0).collect(Collectors.toList()) ) {
			FormHistoryVo activityLog = getHistoryFromStep(companyId, hs, workflow, distributionUser, loggedInUser, isReviewerAnonymous);
			Long actionId = (long)hs.getActionId();
			int status = activityLog.getDistStatusId();
			if (!"Shared".equals(activityLog.getMessage()) && !DistributionUserVo.DISTRI_USER_DRAFT.equals(actionId) && !DistributionUserVo.DISTRI_DRAFT.equals(actionId) && !DistributionUserVo.DISTRI_USER_DRAFT_ACTIVITY.equals(actionId)
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus()
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus()
					&& status != DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus()) {
				activityList.add(activityLog);
			}
		}
		// The "Distributed" entry is added after the steps; its position in the output comes from
		// the caller's sort by date.
		addWFDistributedEntry(companyId, loggedInUser, distributionUser, workflowEntry, activityList);
	}

	/**
	 * Adds the "Distributed" entry only if the workflow entry has a creation date. A scheduled
	 * distribution uses its schedule date and is shown as a system event; otherwise the entry's
	 * creation date is used. The creator is looked up from the distribution's createdBy account
	 * id.
	 */
	private void addWFDistributedEntry(Long companyId, User loggedInUser, DistributionUser distributionUser,
			WorkflowEntry workflowEntry, List<FormHistoryVo> activityList) {
		if (workflowEntry.getCreated() != null) {
			FormHistoryVo activityLogDistribution = new FormHistoryVo();
			Date dateCreated = distributionUser.getDistribution().getScheduleDate() != null?new Timestamp(distributionUser.getDistribution().getScheduleDate().getTime()):workflowEntry.getCreated();
			if (distributionUser.getDistribution().getCreatedBy() != null) {
				User creator = userService.findByAccountId(companyId, distributionUser.getDistribution().getCreatedBy(), new UserConverterConfig());
				activityLogDistribution.setCreator(UserVo.populate(creator));
				activityLogDistribution.setCreatorAnonymous(false);
			}
			activityLogDistribution.setSystemEvent(distributionUser.getDistribution().getScheduleDate() != null);
			activityLogDistribution.setCreated(dateCreated);
			activityLogDistribution.setCreatedPretty(DateFormatter.getPrettyTime(dateCreated, loggedInUser.getTimeZone()));
			activityLogDistribution.setMessage("Distributed");
			activityList.add(activityLogDistribution);
		}
	}

	/**
	 * Builds one history entry from a workflow step. The message is the action name when the
	 * result keeps the same status, otherwise the new status name. The status id comes from the
	 * "status" argument of the last matching post-function, otherwise from the action's status
	 * meta attribute. NumberUtils.toInt turns a missing or non-numeric value into 0.
	 */
	private FormHistoryVo getHistoryFromStep(Long companyId, HistoryStepVo hs, WorkflowDescriptor workflow,
			DistributionUser distributionUser, User loggedInUser, boolean isReviewerAnonymous) {
		FormHistoryVo activityLog = new FormHistoryVo();
		Long actionId = (long)hs.getActionId();
		activityLog.setCreated(hs.getFinishDate());
		activityLog.setCreatedPretty(DateFormatter.getPrettyTime(hs.getFinishDate(), loggedInUser.getTimeZone()));
		ActionDescriptor action = workflow.getAction(actionId.intValue());
		String actionName  = action.getName();
		ResultDescriptor result = action.getUnconditionalResult();
		String oldStatus = result.getOldStatus();
		String newStatus = result.getStatus();
		Map actionMetaAttr = action.getMetaAttributes();
		List<FunctionDescriptor> functions = result.getPostFunctions();
		Object distUserStatusIdStr;
		FunctionDescriptor functionDescriptor = null;
		for (FunctionDescriptor function : functions) {
			Object object = function.getArgs().get("class.name");
			if ("com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus".equals(object.toString()) || "com.lantetia.apps.service.workflow.function.form.DistributionUserClose".equals(object.toString())){
				functionDescriptor = function ;
			}
		}
		distUserStatusIdStr = functionDescriptor != null?functionDescriptor.getArgs().get("status"):null;
		String distStatus = distUserStatusIdStr != null? (String)distUserStatusIdStr : (String)actionMetaAttr.get("upraise.dist.user.status.id");
		int status = NumberUtils.toInt(distStatus);
		activityLog.setMessage(newStatus.equals(oldStatus)?actionName:newStatus );
		// Only a caller named SYSTEM, compared ignoring case, marks a system event; a null caller
		// still goes through the user lookup.
		if (hs.getCaller() == null || ! hs.getCaller().equalsIgnoreCase("SYSTEM")) {
			User creator = userService.findByAccountId(companyId, hs.getCaller(), new UserConverterConfig());
			activityLog.setSystemEvent(false);

			User reviewer = distributionUser.getReviewer();
			// The creator is hidden only when they are the reviewer and are not the person
			// viewing, so a reviewer always sees their own name.
			boolean isCreatorReviewer = creator != null && reviewer != null && !creator.getId().equals(loggedInUser.getId()) && creator.getId().equals(reviewer.getId());
            setActivityCreator(creator, isCreatorReviewer, isReviewerAnonymous, activityLog);
		}else {
			activityLog.setSystemEvent(true);
			activityLog.setCreatorAnonymous(false);
		}
		activityLog.setDistStatusId(status);
		return activityLog;
	}

	/**
	 * Replaces the creator with their anonymous form only when the reviewer is anonymous, the
	 * creator is that reviewer, and the message is neither "Distributed" nor "close", compared
	 * ignoring case. Those two messages always keep the real name.
	 */
	private void setActivityCreator(User creator, boolean isCreatorReviewer, boolean isReviewerAnonymous, FormHistoryVo activityLog) {
		if(isReviewerAnonymous && isCreatorReviewer && !"Distributed".equalsIgnoreCase(activityLog.getMessage()) && !"close".equalsIgnoreCase(activityLog.getMessage())) {
			activityLog.setCreator(UserVo.populate(creator.getAnonymous()));
			activityLog.setCreatorAnonymous(true);
		} else {
			activityLog.setCreator(UserVo.populate(creator));
			activityLog.setCreatorAnonymous(false);
		}
	}

	/**
	 * Turns each activity log into a history entry. The status id is read from the info JSON;
	 * missing or unparseable info leaves 0 and the exception is ignored. Entries without an actor
	 * are system events and are never anonymized.
	 */
	private void readHistoryFromActivityLogs(Long companyId, User loggedInUser, DistributionUser distributionUser,
			List<FormHistoryVo> activityList, boolean isReviewerAnonymous) {
		User reviewer;
		reviewer = distributionUser.getReviewer();
		List<Activity> logs = distributionUserService.getHistoryLogs(companyId, distributionUser.getId(), distributionUser.getDistribution().getId());
		for (Activity activity : logs) {
			FormHistoryVo history = new FormHistoryVo();
			history.setCreated(activity.getCreated());
			history.setCreatedPretty(DateFormatter.getPrettyTime(activity.getCreated(), loggedInUser.getTimeZone()));

			int distStatusId = 0;
			try {
				JsonParser parser = new JsonParser();
				JsonElement info = parser.parse(activity.getInfo());
				distStatusId = info.getAsJsonObject().get("status").getAsInt();
			} catch (Exception e) {
			}
			history.setDistStatusId(distStatusId);
			history.setMessage(getMessage(activity));
			if (activity.getActorId() != null) {
				User creator = userService.findById(companyId, activity.getActorId(), new UserConverterConfig()).orElse(null);
				boolean isCreatorReviewer = creator != null && reviewer != null && ! creator.getId().equals(loggedInUser.getId()) && creator.getId().equals(reviewer.getId());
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
	 * Maps activity types to the message strings used by history. "Distributed" and "close" must
	 * match the values tested in setActivityCreator. An unknown type, or any type not listed,
	 * gives "".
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
	 * Reads section numbers from the first validator that has a "validate.section" argument and
	 * ignores later ones. Values are comma-separated; an entry that is not a number is logged and
	 * left null, so "1,x,3" gives [1, null, 3]. Spaces are not trimmed, so "1, 2" leaves the
	 * second entry null.
	 */
	private void setSections(List validators, ActionVo workflowAction) {
		for (Object validator : validators) {
			ValidatorDescriptor vd = (ValidatorDescriptor) validator;
			if (vd.getArgs() != null && vd.getArgs().size() > 0) {
				if (vd.getArgs().containsKey("validate.section")) {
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
	}

	/**
	 * Returns null, which drops the action, when the action has no meta attributes or is marked as
	 * a user action. Label and title use the i18n keys in the meta attributes and fall back to the
	 * action name. The description is null when no key is set. isPost and isClose depend only on
	 * whether their keys are present.
	 */
	private ActionVo getWorkflowAction(ActionDescriptor ad) {
		int id = ad.getId();
		String name = ad.getName();
		ActionVo workflowAction = null;
		String view = ad.getView();
		String labelKey = name;
		String titleKey = name;
		Map attr;
		attr = ad.getMetaAttributes();
		if (attr != null && !attr.containsKey("upraise.user.action")) {
			String lKey = (String) attr.get("upraise.i18n.submit");
			labelKey = (lKey != null)?i18n.getText(lKey):labelKey;
			String dKey = (String) attr.get("upraise.description");
			String descKey = StringUtils.isBlank(dKey)?null:i18n.getText(dKey);
			String tKey = (String) attr.get("upraise.i18n.title");
			titleKey = (tKey != null)?i18n.getText(tKey):titleKey;
			Boolean isPost = attr.containsKey("upraise.action.save");
			Boolean isClose = attr.containsKey("upraise.action.close");
			workflowAction = new ActionVo(id, name, view , labelKey, descKey , titleKey, isPost);
			workflowAction.setIsClose(isClose);
			Object key = attr.get("upraise.action.key");
			if(key != null) {
				workflowAction.setKey(key.toString());
			}
			// An action whose submit label key is the draft-response key is flagged as a draft.
			if("com.lantetia.apps.form.response.draft".equals(lKey)) {
				workflowAction.setDraft(true);
			}
		}
		return workflowAction;
	}

	/**
	 * Finds the first field that needs choices but has none. Section starts, text, opinion scale,
	 * yes/no and date fields are skipped. A field whose settings lack a non-empty "choices" and
	 * have a "label" stops the scan and fills INVALID and fieldType; a field without a label is
	 * passed over. For example, a checkbox field labelled "Team" with choices [] gives {invalid:
	 * "Team", fieldType: its type label}.
	 */
	private Map<String, String> isValidOptions(List<Field> fields) {
		Map<String, String> emptyOptions = new HashMap<>();

		for (Field fld : fields) {
			if (FieldTypeEnum.SECTION_START.getType().equals(fld.getType()) || FieldTypeEnum.SINGLE_LINE_TEXT.getType().equals(fld.getType())
					|| FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(fld.getType()) || FieldTypeEnum.OPINION_SCALE.getType().equals(fld.getType())
					|| FieldTypeEnum.YES_NO.getType().equals(fld.getType()) || FieldTypeEnum.DATE.getType().equals(fld.getType())) {
				continue;
			}
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode settingsJson = mapper.readTree(fld.getSettings());
				JsonNode settingsData = settingsJson.get("en");
				if (settingsData.has(CHOICES) && ! settingsData.get(CHOICES).isEmpty()) {
					continue;
				}
				if(settingsData.get("label") != null) {
					emptyOptions.put(INVALID , settingsData.get("label").asText());
					emptyOptions.put("fieldType" , FieldTypeEnum.getTypeLabel(fld.getType()));
					break;
				}
			} catch (IOException e) {
				logger.error("Exception in isValidOptions", e);
			}
		}

		return emptyOptions;
	}

	@Override
	public Page<Form> searchFormsForPicker(Long companyId, User loggedIn, Pageable pageable, String query) {
		if (! FormPermission.hasViewTemlatePermission(loggedIn)){
			List<Form> results = new ArrayList<>();
			return new PageImpl(results, pageable, 0);
		}
		query = query == null ? "" : query;
		FormFilter filter = FormFilter.init().searchBy(query).showDefault(true).build();
		filter.setSetData(false);
		return formDao.findAll(companyId, pageable , filter);
	}

	@Override
	public List<Form> findByTemplateType(Long companyId, String query, List<Integer> templateTypes) {
		query = query == null ? "" : query;
		FormFilter filter = FormFilter.init().searchBy(query).showDefault(true).templateTypes(templateTypes).build();
		filter.setSetData(false);
		Pageable pageable = PageRequest.of(0, 20);
		return formDao.findAll(companyId, pageable, filter).getContent();
	}

	@Override
	@Transactional
	public ServiceResponse<Form> createCategorie(Long companyId, User loggedInUser, FormLabelVo labelVo) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Form form = formDao.findById(loggedInUser.getCompanyId(), labelVo.getId(), formConverterConfig).orElse(null);
		if(form == null) {
			response.addErrorMessage(i18n.getText(FORM_NOT_EXIST_ERROR));
			return response;
		}

		if(! FormPermission.hasEditTemlatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.edit.template.permission.error"));
			return response;
		}
		Set<Label> labels = new HashSet<>();

		setLabels(labelVo, loggedInUser, response, labels);
		FormVo formVo = FormVo.populate(form);
		formVo.setLabels(labels);
		formVo.setModifiedByUser(loggedInUser);
		formDao.update(companyId, formVo);
		response.setInstance(form);
		return response;
	}
	
	/**
	 * Adds at most one error and returns the loaded form even when an error was added; null is
	 * returned only when the form does not exist. Edit is refused when view permission, edit
	 * permission, or, if checkDistributions is set, having no distributions is missing.
	 */
	private Form validateEditForm(Long companyId, ServiceResponse<Form> response, Long formId, User loggedInUser, boolean checkDistributions) {
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setSharingUserConverterConfig(new UserConverterConfig());
		Optional<Form> formOpt = formDao.findById(companyId, formId, formConverterConfig);
		if(! formOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(FORM_NOT_EXIST_ERROR));
			return null;
		}
		Form form = formOpt.get();
		if(! FormPermission.hasViewTemlatePermission(loggedInUser, form)) {
			response.addErrorMessage(i18n.getText(VIEW_FORM_TEMPLATE_PERMISSION_ERROR));
		} else if(! FormPermission.hasEditTemlatePermission(loggedInUser, form) || (checkDistributions && distributionDao.hasDistributions(companyId, form.getId())) ) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.forms.edit.template.permission.error"));
		}
		return form;
	}

	/**
	 * Every label is stamped with the user's company and the form-label type before it is looked
	 * up or created.
	 */
	private void setLabels(FormLabelVo labelVo, User loggedInUser, ServiceResponse<Form> response, Set<Label> labels) {
		if(labelVo.getLabels() != null) {
			for (LabelVo t : labelVo.getLabels()) {
				t.setCompanyId(loggedInUser.getCompanyId());
				t.setType(Label.FORM_LABEL);
				if(t.getId() != null && t.getId() > 0l) {
					Optional<Label> tm = labelService.findById(loggedInUser.getCompanyId(), t.getId());
					if(tm.isPresent()) {
						labels.add(tm.get());
					}
				} else {
					ServiceResponse<Label> teamRes = labelService.create(loggedInUser.getCompanyId(), t);
					addLabels(response, labels, teamRes);
				}
			}
		}
	}

	/**
	 * Copies a label into the set when creation succeeded; otherwise its errors are merged into
	 * the form response.
	 */
	private void addLabels(ServiceResponse<Form> response, Set<Label> labels, ServiceResponse<Label> teamRes) {
		if(!teamRes.hasAnyErrors()){
			labels.add(teamRes.getInstance());
		} else {
			response.addErrors(teamRes.getErrors());
		}
	}

	/**
	 * Returns the map unchanged when the form feature setting is missing or not "true". Otherwise
	 * the DAO is given the ids and account ids of the users in the map, in map iteration order.
	 */
	@Override
	public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate,
			Map<Long, UsageReportVo> map) {
		Optional<Setting> formEnableOpt = settingService.findByKey(companyId, SettingsEnum.FORM_ENABLED.getSetting());
		boolean isFormEnable = formEnableOpt.isPresent()?Boolean.parseBoolean(formEnableOpt.get().getValue()):false;
		if(! isFormEnable) {
			return map;
		}
		List<String> userNames = new ArrayList<>();
		List<Long> userIds = new ArrayList<>();
		for(Map.Entry<Long, UsageReportVo> entry: map.entrySet()) {
			userIds.add(entry.getValue().getUser().getId());
			userNames.add(entry.getValue().getUser().getAccountId());
		}
		return formDao.getReport(companyId, endDate, startDate, map, userIds, userNames);
	}

	@Override
	public ServiceResponse<String> getAttachmentUrl(Long id, String fileName, String contextPath) {
		ServiceResponse<String> response = new ServiceResponse<>();
		AttachmentVo attachment = new AttachmentVo(null, null, "form_export_data", id, fileName, null, null, null);
		String fileUrl = fileStore.getFileUrl(attachment, formDao.getFormExportUrl(contextPath, routeHelper.getBaseUrl(null)));
		return response.setInstance(fileUrl);
	}

	@Override
	public Page<Field> findFieldsByType(Long companyId, String type, Pageable request) {
		return fieldDao.findFieldsByType(companyId,type, request);
	}
	
	@Override
	@Transactional
	public void updateField(Long companyId, Field field) {
		fieldDao.update(companyId, field);
		
	}

	@Override
	@Transactional
	public ServiceResponse<Form> share(Long companyId, User loggedInUser, Long formId, List<User> users) {
		ServiceResponse<Form> response = ServiceResponse.createInstance();
		Form form = validateShareForm(companyId, response, formId, loggedInUser, users);
		if (! response.hasAnyErrors()) {
			FormVo vo = FormVo.populate(form);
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
	 * Stops at the first shared user who is missing or inactive, so at most one sharedUsers error
	 * is added, and only after the edit checks pass.
	 */
	private Form validateShareForm(Long companyId, ServiceResponse<Form> response, Long formId, User loggedInUser, List<User> users) {
		Form form = validateEditForm(companyId, response, formId, loggedInUser, false);
		if (! response.hasAnyErrors() && CollectionUtils.isNotEmpty(users)) {
			for (User sharedUser : users) {
				Optional<User> usr = userService.findById(companyId, sharedUser.getId(), new UserConverterConfig());
				if (! usr.isPresent()) {
					response.addError("sharedUsers", i18n.getText("com.lantetia.apps.core.user.provided.user.does.not.exist", sharedUser.getDisplayName()));
					break;
				}
				if (! usr.get().isActive()) {
					response.addError("sharedUsers", i18n.getText("com.lantetia.apps.core.user.provided.user.disabled.error", usr.get().getDisplayName()));
					break;
				}
			}
		}
		return form;
	}

	
}
