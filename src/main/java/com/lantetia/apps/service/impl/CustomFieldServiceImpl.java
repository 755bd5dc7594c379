/*
 * Manages a company's custom fields for objectives and key results: creating, updating,
 * reordering, enabling, disabling and deleting them, plus thin pass-throughs to the DAO for the
 * per-OKR values stored against them. The create, update, lookup, delete, reorder and
 * enable/disable operations first check the manage-settings permission and collect errors in a
 * ServiceResponse, returning before any write when errors exist. Create and update validate the
 * form, then encode the submitted applicable-to and show-on lists as summed integers and assign an
 * order number before the DAO writes the field and, for list types, its options. findById reverses
 * that encoding with a bitwise AND against each enum value. Delete and disable read the stored OKR
 * values to decide whether the field is in use.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.enums.CustomFieldApplicableToEnum;
import com.lantetia.apps.enums.CustomFieldShowOnEnum;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.persistence.dao.objective.CustomFieldDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class CustomFieldServiceImpl implements CustomFieldService<CustomField>{
	
	/**
	 * All reads and writes go through this DAO, and every call is scoped by the company id passed
	 * in.
	 */
	private final CustomFieldDao<CustomField, CustomFieldOption> customFieldDao;
	
	/**
	 * Resolves the message keys below into the text placed on ServiceResponse errors.
	 */
	private final I18n i18n;
	
	//Error Messages
	private static final String OKR_MANAGE_SETTING_MSG = "com.lantetia.apps.okrs.manage.settings.permission.error";
	/**
	 * Shared by the field name check and the option name check: blank or longer than 255
	 * characters.
	 */
	private static final String MSG_FIELD_CAN_NOT_EMPTY = "com.lantetia.apps.core.field.cannot.empty.greater.than.255";
	/**
	 * Used both for a name clash with another stored field and for repeated option names within
	 * one submission.
	 */
	private static final String MSG_NAME_ALREADY_EXISTS = "com.lantetia.apps.core.name.already.exists";
	private static final String MSG_INVALID_CUSTOM_FIELD = "com.lantetia.apps.okrs.custom.field.invalid";
	private static final String MSG_FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";
	/**
	 * Filled with the word "enabled" or "disabled" depending on the requested state.
	 */
	private static final String MSG_FIELD_ALREADY_ENABLED_DISABLED = "com.lantetia.apps.okrs.custom.field.already.enabled.disabled";
	
	/**
	 * Both collaborators are injected through the constructor and never reassigned.
	 */
	@Inject
	public CustomFieldServiceImpl(CustomFieldDao<CustomField, CustomFieldOption> customFieldDao, I18n i18n) {
		this.customFieldDao = customFieldDao;
		this.i18n = i18n;
	}
	
	/**
	 * The isUsed flag is computed only when listing all fields (isActive null) or inactive ones;
	 * for active-only listings it is left as loaded.
	 */
	@Override
	@Transactional
	public Page<CustomField> findAll(Long companyId, Pageable pageable, Boolean isActive, Long objId, Long krId, CustomFieldConverterConfig customFieldConverterConfig) {
		Page<CustomField> page = customFieldDao.findAll(companyId, pageable, isActive, customFieldConverterConfig);
		List<CustomField> content = page.getContent();
		if(isActive == null || Boolean.FALSE.equals(isActive)) {			
			setIsUsedFlagForCustomFields(companyId, content, objId, krId);
		}
		return page;
	}

	/**
	 * Gets per-field usage counts for the page in one DAO call, limited by the optional objective
	 * and key result ids, and sets isUsed to TRUE where a count is above zero; fields with no map
	 * entry or a zero count keep their loaded flag.
	 */
	private void setIsUsedFlagForCustomFields(Long companyId, List<CustomField> content, Long objId, Long krId) {
		List<Long> custFieldIds = content.stream().map(CustomField::getId).collect(Collectors.toList());
		
		Map<Long, Long> custFieldCountMap = customFieldDao.findOkrCfCount(companyId, objId,  krId, custFieldIds);
		
		for(CustomField cf : content) {
			Long count = custFieldCountMap.get(cf.getId());
			if(count != null && count > 0) {
				cf.setIsUsed(Boolean.TRUE);
			}
		}
	}

	/**
	 * Permission and form errors both accumulate before the early return, so a caller without
	 * permission also sees form errors.
	 */
	@Override
	public ServiceResponse<CustomField> create(Long companyId, User loggedInUser, CustomFieldVo customFieldVo) {
		ServiceResponse<CustomField> response = ServiceResponse.createInstance();
		validatePermission(loggedInUser, response);
		validateForm(companyId, customFieldVo, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		if(!response.hasAnyErrors()) {
			// A newly created field always starts active, whatever the form says.
			customFieldVo.setIsActive(Boolean.TRUE);
			setCustomFieldVoData(companyId, customFieldVo);
			
			// The option branch below reads the type from the saved entity, and validateForm has
			// already ensured list types carry at least one named option.
			CustomField customField = customFieldDao.create(companyId , customFieldVo);
			
			if(CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) {
				// Each option is linked to the saved field before creation so the DAO can store
				// the reference.
				for(CustomFieldOptionVo option : customFieldVo.getOptions()) {
					option.setCustomField(customField);
					customFieldDao.customFieldOptionCreate(companyId, option);
				}
			}
			
			response.setInstance(customField);
		}
		return response;
	}
	

	/**
	 * Sets the order number to the company's highest sequence plus one, or 1 when no field exists
	 * yet; with a current maximum of 4 the new field gets 5.
	 */
	private void setCustomFieldVoData(Long companyId, CustomFieldVo customFieldVo) {
		Optional<Integer> seqNo = customFieldDao.findMaxSequence(companyId);
		if(seqNo.isPresent()) {
			customFieldVo.setSeqNo(seqNo.get() + 1);
		}else {
			customFieldVo.setSeqNo(1);
		}
		
		// The applicable-to values are added together; findById later splits the total with a
		// bitwise AND, which recovers each value when every enum value is a distinct bit.
		int applTo = customFieldVo.getApplicableToList().stream().mapToInt(Integer::intValue).sum();
		int showOn = 0;
		// Only show-on screens that match a chosen target are summed: a field applicable only to
		// objectives, with ADD_OBJ and ADD_KR submitted, stores just ADD_OBJ.
		for (final int i : customFieldVo.getShowOnList()) {
			if (checkApplToObj(customFieldVo, i)) {
				showOn += i;
			} else if (checkApplToKR(customFieldVo, i)) {
				showOn += i;
			}
		}
		
		customFieldVo.setApplicableTo(applTo);
		customFieldVo.setShowOn(showOn);
	}

	/**
	 * True when key results are among the targets and the screen is the add or edit key result
	 * screen.
	 */
	private boolean checkApplToKR(CustomFieldVo customFieldVo, final Integer i) {
		return customFieldVo.getApplicableToList().contains(CustomFieldApplicableToEnum.KEY_RESULT.value()) && (i == CustomFieldShowOnEnum.ADD_KR.value() || i == CustomFieldShowOnEnum.EDIT_KR.value());
	}

	/**
	 * True when objectives are among the targets and the screen is the add or edit objective
	 * screen.
	 */
	private boolean checkApplToObj(CustomFieldVo customFieldVo, final Integer i) {
		return customFieldVo.getApplicableToList().contains(CustomFieldApplicableToEnum.OBJECTIVE.value()) && (i == CustomFieldShowOnEnum.ADD_OBJ.value() || i == CustomFieldShowOnEnum.EDIT_OBJ.value());
	}

	/**
	 * Adds a general error rather than throwing, so callers decide whether to stop.
	 */
	private void validatePermission(User loggedInUser, ServiceResponse<?> response) {
		if(!OkrPermission.hasManageSettings(loggedInUser)) {
			response.addErrorMessage(i18n.getText(OKR_MANAGE_SETTING_MSG));
		}
	}
	
	/**
	 * Trims the name in place before checking it, so the stored name is the trimmed one.
	 */
	private void validateForm(Long companyId, CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
		//validate name
		
		customFieldVo.setName(StringUtils.trim(customFieldVo.getName()));
		// A blank name skips the duplicate lookup; only a name of 1 to 255 characters after
		// trimming is checked against stored fields.
		if(StringUtils.isBlank(customFieldVo.getName()) || StringUtils.length(customFieldVo.getName()) > 255) {
			response.addError("name", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
		}else {
			//validate duplicate name
			boolean exists = customFieldDao.checkDuplicateByName(companyId, customFieldVo.getId(), customFieldVo.getName());
			// The duplicate query receives the form's id together with the name.
			if(exists) {
				response.addError("name", i18n.getText(MSG_NAME_ALREADY_EXISTS));
			}
		}
		
		//validate Type, Applicable To, Show On
		validateTypeApplToAndShowOn(customFieldVo, response);
				
		//validate options for list type
		if(CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customFieldVo.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customFieldVo.getType()) {
			// Option rules apply only to the two list types; other types ignore any submitted
			// options.
			validateListOptions(customFieldVo, response);	
		}
	}

	/**
	 * An unknown type still lets the applicable-to and show-on checks run, so every problem is
	 * reported at once.
	 */
	private void validateTypeApplToAndShowOn(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
		//validate type
		CustomFieldTypeEnum checkTypeExist = CustomFieldTypeEnum.getByValue(customFieldVo.getType());
		if(checkTypeExist == null) {
			response.addError("type", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.type.error"));
		}
		
		//validate Applicable to
		if(customFieldVo.getApplicableToList() == null || customFieldVo.getApplicableToList().isEmpty()) {
			// Null and empty lists are treated alike as missing.
			response.addError("applicableTo", i18n.getText(MSG_FIELD_IS_REQUIRED));
		} else {
			// Each unknown value adds its own error, so two bad entries add two errors under the
			// same key.
			for(final int i : customFieldVo.getApplicableToList()) {
				CustomFieldApplicableToEnum checkApplEnumExist = CustomFieldApplicableToEnum.getByValue(i);
				if(checkApplEnumExist == null) {
					response.addError("applicableTo", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.applicable.to.error"));
				}
			}
		}
		
		//validate show on
		if(customFieldVo.getShowOnList() == null || customFieldVo.getShowOnList().isEmpty()) {
			response.addError("showOn", i18n.getText(MSG_FIELD_IS_REQUIRED));
		} else {
			for(final int i : customFieldVo.getShowOnList()) {
				CustomFieldShowOnEnum checkShowEnumExist = CustomFieldShowOnEnum.getByValue(i);
				if(checkShowEnumExist == null) {
					response.addError("showOn", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.show.on.error"));
				}
			}
		}
	}

	/**
	 * An empty or missing option list stops validation here. Otherwise only the first blank or too
	 * long option name adds an error, and duplicate checking runs only when no such name was found.
	 */
	private void validateListOptions(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
		//if list then options should not be blank
		if(customFieldVo.getOptions() == null || customFieldVo.getOptions().isEmpty()) {
			response.addError("fieldOptions", i18n.getText(MSG_FIELD_IS_REQUIRED));
			return;
		}
		
		for(CustomFieldOptionVo option : customFieldVo.getOptions()) {
			// Option names are not trimmed, so a name of spaces counts as blank, while leading
			// spaces are kept and checked for length.
			if(StringUtils.isBlank(option.getName()) || StringUtils.length(option.getName()) > 255) {
				response.addError("fieldOptions", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
				return;
			}
		}
		
		validateDuplicateOption(customFieldVo, response);
	}

	/**
	 * Compares each option name with every option, itself included, using exact case-sensitive
	 * equality; a count above 1 means a repeat. Only one error is added, and it is keyed to
	 * "name", not "fieldOptions".
	 */
	private void validateDuplicateOption(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
		for(CustomFieldOptionVo option : customFieldVo.getOptions()) {
			String optionValue = option.getName();
			int checkCount = 0;
			for(CustomFieldOptionVo opt : customFieldVo.getOptions()) {
				if(optionValue.equals(opt.getName())) {
					checkCount++;
				}
				// Stops scanning as soon as a second match is seen.
				if(checkCount>1) {
					break;
				}
			}
			
			if(checkCount>1) {
				response.addError("name", i18n.getText(MSG_NAME_ALREADY_EXISTS));
				break;
			}
		}
		
	}

	/**
	 * Options are reconciled by id: stored options missing from the submission are deleted,
	 * options with id 0 are created, and the rest are updated.
	 */
	@Override
	public ServiceResponse<CustomField> update(Long companyId, User loggedInUser, CustomFieldVo customFieldVo) {
		ServiceResponse<CustomField> response = ServiceResponse.createInstance();
		// A permission error does not stop the lookup or validation, so all errors are returned
		// together.
		validatePermission(loggedInUser, response);
		
		// A missing field skips form validation and reports only the invalid field message.
		Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, customFieldVo.getId(), new CustomFieldConverterConfig());
		if(customFieldOpt.isPresent()) {
			validateForm(companyId, customFieldVo, response);
		}else {
			response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
		}

		if(response.hasAnyErrors()) {
			return response;
		}
		
		if(!response.hasAnyErrors()) {
			// setCustomFieldVoData re-encodes the lists and assigns a new order number, which is
			// replaced by the stored one when present, so an edit keeps the field's position.
			setCustomFieldVoData(companyId, customFieldVo);
			if(customFieldOpt.isPresent() && customFieldOpt.get().getSeqNo() != null) {
				customFieldVo.setSeqNo(customFieldOpt.get().getSeqNo());
			}
		}
		
		// The option steps below use the type returned by the update, so switching to a list type
		// runs them with the submitted options.
		CustomField customField = customFieldDao.update(companyId , customFieldVo);
		if(CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) {
			
			// Deletion runs before creation so a newly created option is never compared against
			// the stored list.
			deleteRemovedOptions(companyId, customFieldVo, customField);
			
			createNewlyAddedOptions(companyId, customFieldVo, customField);	
		}
		
		response.setInstance(customField);
		return response;
	}

	/**
	 * Collects the ids first and deletes afterwards, keeping the loop over the loaded options
	 * separate from the deletes.
	 */
	private void deleteRemovedOptions(Long companyId, CustomFieldVo customFieldVo, CustomField customField) {
		List<CustomFieldOption> customFieldOption = customFieldDao.findAllByCustomFieldId(companyId, customField.getId());
		
		ArrayList<Long> optionIdsToRemove = new ArrayList<>();
		
		for(CustomFieldOption opt : customFieldOption) {
			boolean exists = checkIfOptionExists(customFieldVo, opt);
			if(!exists) {
				optionIdsToRemove.add(opt.getId());
			}
		}
		
		for(Long optionId : optionIdsToRemove) {
			customFieldDao.deleteCustomFieldOption(companyId, optionId);
		}
	}

	private void createNewlyAddedOptions(Long companyId, CustomFieldVo customFieldVo, CustomField customField) {
		for(CustomFieldOptionVo option : customFieldVo.getOptions()) {
			option.setCustomField(customField);
			// An id of 0 marks an option that has not been stored yet; any other id is updated in
			// place.
			if(option.getId() == 0) {
				customFieldDao.customFieldOptionCreate(companyId, option);
			}else {
				customFieldDao.customFieldOptionUpdate(companyId, option);
			}
		}
	}

	/**
	 * Linear search by id over the submitted options; an option is kept only if its id appears in
	 * the submission.
	 */
	private boolean checkIfOptionExists(CustomFieldVo customFieldVo, CustomFieldOption opt) {
		boolean exists = false;
		for(CustomFieldOptionVo optiontoDelete : customFieldVo.getOptions()) {
			if(optiontoDelete.getId().equals(opt.getId())) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Unlike update, the lookup config also includes an option config so the field comes back with
	 * its options.
	 */
	@Override
	public ServiceResponse<CustomField> findById(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<CustomField> response = ServiceResponse.createInstance();
		validatePermission(loggedInUser, response);
		if(response.hasAnyErrors()) {
			return response;
		}
		
		CustomFieldConverterConfig config = new CustomFieldConverterConfig();
		config.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
		
		Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, config);
		if(!customFieldOpt.isPresent()) {
			return response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
		}
		
		CustomField customField = customFieldOpt.get();
		
		// The decoded lists are set on the returned entity so callers get lists rather than the
		// summed integers.
		List<Integer> applToList = new ArrayList<>();
		setApplicableToList(customField, applToList);
		
		List<Integer> showOnList = new ArrayList<>();
		setShowOnList(customField, showOnList);
		
		return response.setInstance(customFieldOpt.get());
	}

	/**
	 * Tests each enum value against the stored total with a bitwise AND and adds every value whose
	 * bit is set.
	 */
	private void setApplicableToList(CustomField customField, List<Integer> applToList) {
		for(CustomFieldApplicableToEnum applicableToEnum : CustomFieldApplicableToEnum.values()) {
			if((customField.getApplicableTo() & applicableToEnum.value()) > 0) {
				applToList.add(applicableToEnum.value());
			}
		}
		customField.setApplicableToList(applToList);
	}
	
	private void setShowOnList(CustomField customField, List<Integer> showOnList) {
		for(CustomFieldShowOnEnum showOnEnum : CustomFieldShowOnEnum.values()) {
			if((showOnEnum.value() & customField.getShowOn()) > 0) {
				showOnList.add(showOnEnum.value());
			}
		}
		customField.setShowOnList(showOnList);
	}

	/**
	 * Deletion is refused once any non-deleted OKR record holds a value for the field; otherwise
	 * its options are deleted one by one and then the field itself.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		validatePermission(loggedInUser, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		CustomField customField = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig()).orElse(null);
		if(customField == null) {
			response.setInstance(Boolean.FALSE);
			response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
		}else {
			// Null objective and key result ids with this one field id fetch the field's
			// non-deleted OKR records across every objective and key result.
			List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, null, null, Arrays.asList(customField.getId()), Boolean.FALSE, new OkrCustomFieldConverterConfig());
			
			checkIfCustomFieldIsUsed(customField, ocfList);
			if(Boolean.TRUE.equals(customField.getIsUsed())) {
				response.setInstance(Boolean.FALSE);
				response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.custom.field.delete.not.allowed"));
				return response;
			}
			
			List<CustomFieldOption> customFieldOption = customFieldDao.findAllByCustomFieldId(companyId, customField.getId());
			
			for(CustomFieldOption opt : customFieldOption) {
				customFieldDao.deleteCustomFieldOption(companyId, opt.getId());
			}
			
			customFieldDao.delete(companyId, id);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	/**
	 * Which value column counts depends on the field type: text types need a non-empty string,
	 * list and user picker types a long, number a double, and date picker a datetime. The loop
	 * stops at the first record that marks the field as used.
	 */
	private void checkIfCustomFieldIsUsed(CustomField customField, List<OkrCustomField> ocfList) {
		for (OkrCustomField ocf : ocfList) {
			CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(customField.getType());
			switch (type) {
			case SINGLE_LINE_TEXT:
			case MULTI_LINE_TEXT:
				// isEmpty rather than isBlank, so a value of only spaces still counts as used.
				if (!StringUtils.isEmpty(ocf.getStringValue())) {
					customField.setIsUsed(Boolean.TRUE);
				}
				break;
			case SINGLE_SELECT_LIST:
			case MULTI_SELECT_LIST:
			case SINGLE_USER_PICKER:
			case MULTI_USER_PICKER:
				Optional.ofNullable(ocf.getLongValue())
						.ifPresent(val -> customField.setIsUsed(Boolean.TRUE));
				break;
			case NUMBER:
				Optional.ofNullable(ocf.getDoubleValue())
						.ifPresent(val -> customField.setIsUsed(Boolean.TRUE));
				break;
			case DATE_PICKER:
				Optional.ofNullable(ocf.getDatetimeValue())
						.ifPresent(val -> customField.setIsUsed(Boolean.TRUE));
				break;
			default:
				break;
			}
			
			if(Boolean.TRUE.equals(customField.getIsUsed())) {
				break;
			}
		}
	}

	/**
	 * Swaps the order number of the field with its nearest non-deleted neighbour above or below,
	 * then returns the neighbour as updated.
	 */
	@Override
	@Transactional
	public ServiceResponse<CustomField> setSequence(Long companyId, User loggedInUser, Long id, boolean isUp) {
		ServiceResponse<CustomField> response = ServiceResponse.createInstance();
		validatePermission(loggedInUser, response);
		
		if(response.hasAnyErrors()) {
			return response;
		}
		
		Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig());
		
		if(customFieldOpt.isPresent() && customFieldOpt.get() != null) {
			CustomField customFieldFrom = customFieldOpt.get();
			int seqNoFrom = customFieldFrom.getSeqNo();
			// Moving up from 5 targets 4, moving down targets 6; isUp is a primitive, so the
			// equals call sees it boxed.
			int seqNoTo = Boolean.TRUE.equals(isUp) ? seqNoFrom - 1 : seqNoFrom + 1;
			
			Optional<CustomField> customFieldToOpt = setCustomFieldToOpt(companyId, seqNoTo, isUp);
			// No neighbour in that direction, such as moving the top field up, is reported as an
			// invalid custom field.
			if(!customFieldToOpt.isPresent()) {
				response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
				return response;
			}
			CustomField customFieldTo = customFieldToOpt.get();
			// Re-read from the found neighbour, because skipping deleted fields may have moved the
			// target past the adjacent number.
			seqNoTo = customFieldTo.getSeqNo();
			
			Long idFrom = customFieldFrom.getId();
			Long idTo = customFieldTo.getId();
			
			// With the field at 5 moving up and the neighbour found at 3, the field gets 3 and the
			// neighbour gets 5.
			customFieldDao.updateSequence(companyId, idFrom, seqNoTo);
			CustomField customFieldToSuccess = customFieldDao.updateSequence(companyId, idTo, seqNoFrom);
			
			response.setInstance(customFieldToSuccess);
			return response;
		}else {
			response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
			return response;
		}
	}

	/**
	 * From 5 moving up, if 4 is deleted it tries 3, and so on, until it finds a non-deleted field
	 * or no field at that number.
	 */
	private Optional<CustomField> setCustomFieldToOpt(Long companyId, int seqNoTo, boolean isUp) {
		Optional<CustomField> customFieldToOpt = customFieldDao.findBySeqNo(companyId, seqNoTo);
		// step past deleted fields in the direction of the move
		while(customFieldToOpt.isPresent() && Boolean.TRUE.equals(customFieldToOpt.get().getIsDeleted())) {
			seqNoTo = Boolean.TRUE.equals(isUp) ? customFieldToOpt.get().getSeqNo() - 1 : customFieldToOpt.get().getSeqNo() + 1;
			customFieldToOpt = customFieldDao.findBySeqNo(companyId, seqNoTo);
		}
		return customFieldToOpt;
	}

	
	/**
	 * From here on, most methods hand their arguments straight to the DAO without checking
	 * permission or validating.
	 */
	@Override
	public Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCfByOkrId(companyId, objectiveId, keyResultId, custFieldId, config);
	}

	@Override
	public OkrCustomField createOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId,
			Long keyResultId) {
		return customFieldDao.createOkrCustomField(companyId, custField, objectiveId, keyResultId);
	}

	

	@Override
	public OkrCustomField updateOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId,
			Long keyResultId) {
		return customFieldDao.updateOkrCustomField(companyId, custField, objectiveId, keyResultId);
	}

	@Override
	public List<CustomFieldOption> findAllByCustomFieldId(Long companyId, Long id) {
		return customFieldDao.findAllByCustomFieldId(companyId, id);
	}

	@Override
	public Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long objectiveId, Long keyResultId,
			Long custFieldId, Long optionId, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCfByOkrOptionId(companyId, objectiveId, keyResultId, custFieldId, optionId, config);
	}

	@Override
	public OkrCustomField deleteOkrCustomField(Long companyId, Long id) {
		return customFieldDao.deleteOkrCustomField(companyId, id);
	}

	@Override
	public List<OkrCustomField> findOkrCfListById(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCfListById(companyId, objectiveId, keyResultId, custFieldId, config);
	}

	@Override
	public List<OkrCustomField> findOkrCfListByOkrAndCfIds(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCfListByOkrAndCfIds(companyId, objectiveId, keyResultId, custFieldIds, config);
	}

	@Override
	public List<OkrCustomField> findOkrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds, boolean isObjCf, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCfListByObjAndCfIds(companyId, objIds, custFieldIds, isObjCf, config);
	}

	@Override
	public List<CustomFieldOption> findOptionsByIds(Long companyId, List<Long> optionIds, CustomFieldOptionConverterConfig config) {
		return customFieldDao.findOptionsByIds(companyId, optionIds, config);
	}

	@Override
	public List<CustomField> findByIds(Long companyId, List<Long> customFieldIds, Boolean isActive, CustomFieldConverterConfig customFieldConverterConfig) {
		List<CustomField> custFieldList = customFieldDao.findByIds(companyId, customFieldIds, isActive, customFieldConverterConfig);
		setIsUsedFlagForCustomFields(companyId, custFieldList, null, null);
		return custFieldList;
	}

	@Override
	public List<OkrCustomField> findKrCfListByKrId(Long companyId, Long krId, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findKrCfListByKrId(companyId, krId, config);
	}

	@Override
	public OkrCustomField updateKrCfByTargetObj(Long companyId, Long okrCfId, Long targetObjId) {
		return customFieldDao.updateKrCfByTargetObj(companyId, okrCfId, targetObjId);
	}

	@Override
	public List<OkrCustomField> findObjAndKrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findObjAndKrCfListByObjAndCfIds(companyId, objIds, custFieldIds, config);
	}

	@Override
	public List<OkrCustomField> findOkrCustomFieldsByAnyOfObjIdKrIdCfId(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds, Boolean isDeleted, OkrCustomFieldConverterConfig config) {
		return customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, objectiveId, keyResultId, custFieldIds, isDeleted, config);
	}

	@Override
	public void hardDeleteOkrCustomField(Long companyId, Long id) {
		customFieldDao.hardDeleteOkrCustomField(companyId, id);
	}

	/**
	 * Rejects a request for the state the field already has, then writes the new active flag
	 * through the same DAO update used for edits.
	 */
	@Override
	public ServiceResponse<CustomField> enableDisableCustomField(Long companyId, User loggedInUser, Long id, boolean isActive) {
		ServiceResponse<CustomField> response = ServiceResponse.createInstance();
		validatePermission(loggedInUser, response);
		if(response.hasAnyErrors()) {
			return response;
		}
		
		Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig());
		if(!customFieldOpt.isPresent() || customFieldOpt.get() == null) {
			response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
			return response;
		}
		
		// The VO built from the stored field is what gets marked used and then written back.
		CustomFieldVo customFieldVo = CustomFieldVo.populate(customFieldOpt.get());
		
		if(isActive && Boolean.TRUE.equals(customFieldOpt.get().getIsActive())) {
			response.addErrorMessage(i18n.getText(MSG_FIELD_ALREADY_ENABLED_DISABLED, new Object[]{"enabled"}));
			return response;
		}
		if(!isActive && Boolean.FALSE.equals(customFieldOpt.get().getIsActive())) {
			response.addErrorMessage(i18n.getText(MSG_FIELD_ALREADY_ENABLED_DISABLED, new Object[]{"disabled"}));
			return response;
		}
		
		 // The VO is passed where a CustomField is expected, so the used check sets isUsed on the
		 // VO.
		 List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, null, null, Arrays.asList(customFieldVo.getId()), Boolean.FALSE, new OkrCustomFieldConverterConfig());
		 checkIfCustomFieldIsUsed(customFieldVo, ocfList);
		 // A disable request is refused when the check found no stored value for the field; an
		 // enable request proceeds whether the field is used or not.
		 if(!Boolean.TRUE.equals(customFieldVo.getIsUsed()) && !isActive) {
			 response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.custom.field.disable.not.allowed"));
			 return response;
		 }
		 
		customFieldVo.setIsActive(isActive);
		CustomField customField = customFieldDao.update(companyId, customFieldVo);
		response.setInstance(customField);
		return response;
	}
}
