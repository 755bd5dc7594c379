/*
 * Manages a company's profile attributes, their list options and the sections that group them, on
 * top of a DAO. Each write returns a ServiceResponse that holds either the stored entity or error
 * messages. Writes that take a user first require that user to be an admin, then run form
 * validation, and return early once any error is recorded. New attributes and sections get the
 * next sequence number after the current maximum, and the sequence methods swap numbers between
 * neighbours. Read methods mix built-in default attributes from UserDefaultAttributeEnum with
 * stored custom ones, and show the leave-related defaults only when the leave setting is enabled.
 */
package com.lantetia.apps.service.directory.impl;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.converter.config.ProfileAttributeSectionConverterConfig;
import com.lantetia.apps.converter.config.UserProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute.ProfileAttributeType;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.ProfileAttributeService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component implementing ProfileAttributeService for attributes, sections and options. It
 * keeps no mutable state of its own beyond the injected collaborators.
 */
@Component
public class ProfileAttributeServiceImpl implements ProfileAttributeService<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> {

	private static final Logger logger = LoggerFactory.getLogger(ProfileAttributeServiceImpl.class);
	/**
	 * Single DAO for attributes, options and sections, including sequence lookups, duplicate-name
	 * checks and deletes.
	 */
	private final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> dao;
	/**
	 * DAO for values stored against users for an attribute; used only by the background cleanup
	 * loops.
	 */
	private final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute;
	private final LicenseService licenseService;
	private final SettingDao<Setting> settingDao;
	/**
	 * Runs the background deletion of user values, so delete and update return without waiting for
	 * that cleanup.
	 */
	private final Executor executor;
	private final I18n i18n;

	/**
	 * Message key reused for blank or over-255 names, over-255 attribute descriptions, list option
	 * values, formulas and mappedBy.
	 */
	static final String MSG_FIELD_CAN_NOT_EMPTY = "com.lantetia.apps.core.field.cannot.empty.greater.than.255"; // backendLabel
	static final String MSG_NAME_ALREADY_EXISTS = "com.lantetia.apps.core.name.already.exists"; // backendLabel
	static final String MSG_INVALID_PROFILE_ATTRIB = "com.lantetia.apps.employee.garrison.settings.profileattribute.invalid"; //backendLabel
	static final String MSG_INVALID_ATTRIB_SECTION = "com.lantetia.apps.employee.garrison.settings.profileattribute.section.invalid"; //backendLabel
	
	/**
	 * All collaborators are injected here; the executor is the bean qualified as
	 * "forkJoinExecutor".
	 */
	@Inject
	public ProfileAttributeServiceImpl(final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> dao, final I18n i18n, final UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute, final LicenseService licenseService, final SettingDao<Setting> settingDao, @Qualifier("forkJoinExecutor") Executor executor) {
		this.dao = dao;
		this.i18n = i18n;
		this.userProfileAttribute = userProfileAttribute;
		this.licenseService = licenseService;
		this.settingDao = settingDao;
		this.executor = executor;
	}

	@Override
	public List<ProfileAttributeSection> findAllSections(Long companyId, User loggedInUser, boolean userFilter, ProfileAttributeSectionConverterConfig profileAttributeSectionConverterConfig) {
		// The DAO's sections come back as-is unless user filtering is on. In that case a synthetic
		// default section is inserted at index 0, so the list must accept insertion.
		List<ProfileAttributeSection> secionList = dao.findAllSections(companyId, profileAttributeSectionConverterConfig);
		
		// Without user filtering, return the sections as they are
		if(!userFilter) {			
			return secionList;
		}
		
		// The default section has only a localized name; no id or sequence number is set, so it
		// exists only in this response.
		ProfileAttributeSectionVo defaultSecVo = new ProfileAttributeSectionVo();
		defaultSecVo.setName(i18n.getText("com.lantetia.apps.profile.attribute.default.section.name"));
		List<ProfileAttributeVo> attrList = new ArrayList<ProfileAttributeVo>();
		ProfileAttributeVo attr = new ProfileAttributeVo();
		// Direct Reports always goes into the default section with its enum attribute as a
		// positive id, whatever the leave setting.
		attr.setId(UserDefaultAttributeEnum.DIRECT_REPORTS.getAttribute().longValue());
		attr.setName(i18n.getText(UserDefaultAttributeEnum.DIRECT_REPORTS.getBackendLabel()));
		attr.setType(ProfileAttributeType.DEFAULT.value());
		attr.setActive(Boolean.TRUE);
		attrList.add(attr);
		
		/* Set the following default picker attributes options */
		/* Leave Policy, Work Week Scheme, Holiday Scheme has to be displayed in the new Default section if it is enabled as configurable */
		
		// 1. Get the config enabled status
		// 2. Get the configurable leave name for the labels
		final Optional<Setting> leaveEnabled = settingDao.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		
		// A missing leave-enabled setting or any value other than "true" (ignoring case) counts as
		// disabled, so no leave pickers are added.
		if (leaveEnabled.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false)) {
			// The configurable leave name, when present, is passed as a message argument, so the
			// picker labels read with the company's own term for leave.
			final Optional<Setting> leaveObject = settingDao.findByKey(companyId, SettingsEnum.SETTING_LEAVE_NAME.getSetting());
			
			// Of the picker attributes, only leave policy, work week scheme and holiday scheme are
			// added here.
			for (UserDefaultAttributeEnum objEnum : UserDefaultAttributeEnum.getPickerattributes()) {
				if (UserDefaultAttributeEnum.LEAVEPOLICY.equals(objEnum) || UserDefaultAttributeEnum.WORKWEEKSCHEME.equals(objEnum) || UserDefaultAttributeEnum.HOLIDAYSCHEME.equals(objEnum)) {
					
					String label = i18n.getText(objEnum.getBackendLabel());
					
					if(leaveObject.isPresent()){
						label = i18n.getText(objEnum.getBackendLabel(), leaveObject.get().getValue());
					}
						
						// Add as a profile attribute with negated id
					
						attr = new ProfileAttributeVo();
						// For example, an enum attribute of 7 becomes id -7, which keeps these
						// entries apart from Direct Reports and the custom attributes with
						// positive ids.
						attr.setId((-1) * objEnum.getAttribute().longValue());
						attr.setName(label);
						attr.setType(ProfileAttributeType.DEFAULT.value());
						attr.setActive(Boolean.TRUE);
						attrList.add(attr);
					
				}
			}
		}	
	
		// The attribute list is attached only after every default entry is built, so the section
		// carries Direct Reports plus any leave pickers.
		defaultSecVo.setProfileAttributes(attrList);
		//Add the default profile attribute section above the list of sections
		secionList.add(0,defaultSecVo);
		return secionList;
	}

	@Override
	public List<ProfileAttribute> findAllBySection(Long companyId, Long sectionId) {
		return dao.findAllBySection(companyId, sectionId);
	}

	@Transactional
	@Override
	public ProfileAttribute findByName(Long companyId, String name) {
		return dao.findByName(companyId, name);
	}

	@Transactional
	@Override
	public ServiceResponse<ProfileAttribute> create(Long companyId, ProfileAttributeVo profileAttributeVo) {
		ServiceResponse<ProfileAttribute> response = ServiceResponse.createInstance();
		// This path passes a null user, so validateForm skips the evaluation-licence limit. No
		// admin check happens here either.
		return create(companyId, response, profileAttributeVo, null);
	}
	
	/**
	 * Shared create path: validate, mark as not deleted, choose the sequence, store the attribute,
	 * then store options for list types.
	 */
	private ServiceResponse<ProfileAttribute> create(final Long companyId, final ServiceResponse<ProfileAttribute> response, final ProfileAttributeVo profileAttributeVo, final User loggedInUser) {
		validateForm(companyId, profileAttributeVo, response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		profileAttributeVo.setDeleted(Boolean.FALSE);
		
		// Sequence numbers are per section. An empty section yields no maximum and the first
		// attribute gets 1; with a maximum of 4, the new one gets 5.
		Optional<Integer> seqNo = dao.findMaxSequence(companyId, profileAttributeVo.getSectionId());
		if(seqNo.isPresent()) {
			profileAttributeVo.setSequenceNumber(seqNo.get() + 1);	
		} else {
			profileAttributeVo.setSequenceNumber(1);
		}
		
		// The type is read from the stored entity, and its generated id is what each option is
		// linked to.
		ProfileAttribute profileAttribute = dao.create(companyId, profileAttributeVo);
		
		// Create new set of options, 
		//	if this is of type Single-Select or Multi-Select List
		if(ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType() || ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType()) {			
			// Every option in the form is stored as enabled and tied to the new attribute. Options
			// of other types are ignored.
			for (ProfileAttributeOptionVo option : profileAttributeVo.getOptions()) {
				option.setDisabled(Boolean.FALSE);
				option.setProfileAttributeId(profileAttribute.getId());
				dao.profileAttributeOptionCreate(companyId, option);
			}
		}
		
		response.setInstance(profileAttribute);
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<ProfileAttribute> create(Long companyId, User loggedInUser, ProfileAttributeVo profileAttributeVo) {
		ServiceResponse<ProfileAttribute> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		return create(companyId, response, profileAttributeVo, loggedInUser);
	}

	@Transactional
	@Override
	public ServiceResponse<ProfileAttribute> update(Long companyId, User loggedInUser, ProfileAttributeVo profileAttributeVo) {
		ServiceResponse<ProfileAttribute> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		// Form validation runs only for an existing attribute, so a missing id produces one error
		// and no field errors.
		Optional<ProfileAttribute> profileAttributeOpt = dao.findById(companyId, profileAttributeVo.getId(), new ProfileAttributeConverterConfig());
		if (profileAttributeOpt.isPresent()) {
			validateForm(companyId, profileAttributeVo, response, loggedInUser);
		}
		else {
			response.addErrorMessage(i18n.getText(MSG_INVALID_PROFILE_ATTRIB));
		}

		if (response.hasAnyErrors()) {
			return response;
		}

		// If the profileAttribute is moved to a different section - assign new sequence Number
		if(!profileAttributeVo.getSectionChoose().equals(profileAttributeVo.getSectionId())){
			// sectionChoose is the target section and sectionId the current one. When the target
			// has no attributes, the sequence number sent with the form is kept.
			Optional<Integer> seqNo = dao.findMaxSequence(companyId, profileAttributeVo.getSectionChoose());
			if(seqNo.isPresent()) {
				profileAttributeVo.setSequenceNumber(seqNo.get() + 1);							
			}
		}

		// The DAO update applies the form values, including the target section and the sequence
		// chosen above.
		ProfileAttribute profileAttribute = dao.update(companyId, profileAttributeVo);

		// If options are removed and if this is of type Single-Select or Multi-Select List
		if(ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttribute.getType() || ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttribute.getType()){
			// Delete the options that are removed
			deleteRemovedOptions(companyId, profileAttributeVo, profileAttribute);

			// Create newly added options
			createNewlyAddedOptions(companyId, profileAttributeVo, profileAttribute);
		}

		response.setInstance(profileAttribute);
		return response;
	}

	/**
	 * Links every form option to the attribute and marks it enabled. An id of 0 means the option
	 * is not stored yet and is created; any other id is updated.
	 */
	private void createNewlyAddedOptions(Long companyId, ProfileAttributeVo profileAttributeVo, ProfileAttribute profileAttribute) {
		for (ProfileAttributeOptionVo option : profileAttributeVo.getOptions()) {
			option.setDisabled(Boolean.FALSE);
			option.setProfileAttributeId(profileAttribute.getId());
			if(option.getId() == 0){
				dao.profileAttributeOptionCreate(companyId, option);							
			}else{				
				dao.profileAttributeOptionUpdate(companyId, option);							
			}
		}

	}

	/**
	 * Collects the stored options whose ids are absent from the form first, then deletes each one
	 * and queues removal of user values that reference it.
	 */
	private void deleteRemovedOptions(Long companyId, ProfileAttributeVo profileAttributeVo, ProfileAttribute profileAttribute) {
		List<ProfileAttributeOption> profileAttributeOption = dao.findAllByProfileAttributeId(companyId, profileAttribute.getId());
		ArrayList<Long> optionIdsToRemove = new ArrayList<>();
		for (ProfileAttributeOption opt : profileAttributeOption) {
			boolean exists = checkIfOptionExists(profileAttributeVo, opt);
			if (!exists) {
				optionIdsToRemove.add(opt.getId());
			}
		}
		//Delete user profile option values and the options
		for(Long optionId : optionIdsToRemove){
			dao.deleteProfileAttributeOption(companyId, optionId);
			deleteUserProfileOptionValues(companyId, profileAttribute, optionId);
		}
	}

	/**
	 * Removes the user values that point to one deleted option of this attribute.
	 */
	private void deleteUserProfileOptionValues(Long companyId, ProfileAttribute profileAttribute, Long optionId) {
		//To delete user profile attribute option values in background async
		AsynchUtils.runAsync(() -> {
			boolean attributeExists = true;
			while(attributeExists){
				// Always asks for page 0 with up to 1000 rows, since rows deleted in the previous
				// pass no longer match. The loop ends once a query finds no pages.
				Page<UserProfileAttribute> pageUserProfileAttributes = userProfileAttribute.findByProfileAttributeIdAndOptionId(companyId, profileAttribute.getId(), optionId, PageRequest.of(0, 1000), new UserProfileAttributeConverterConfig());
				if (pageUserProfileAttributes.getTotalPages() > 0) {
					List<UserProfileAttribute> userProfileAttributes = pageUserProfileAttributes.getContent();
					for (UserProfileAttribute deleteopt : userProfileAttributes) {
						userProfileAttribute.delete(companyId, deleteopt.getId());
					}
				}
				else {
					attributeExists = false;
				}
			}
		}, executor);
	}

	/**
	 * Linear search for the stored option's id among the form options. Ids are compared as int
	 * values, so 42 matches 42 whatever their boxed identity.
	 */
	private boolean checkIfOptionExists(ProfileAttributeVo profileAttributeVo, ProfileAttributeOption opt) {
		boolean exists = false;
		for (ProfileAttributeOptionVo optiontoDelete : profileAttributeVo.getOptions()) {
			if (optiontoDelete.getId().intValue() == opt.getId().intValue()) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	@Override
	public Optional<ProfileAttribute> findById(Long companyId, Long id) {
		return dao.findById(companyId, id);
	}

	/**
	 * Adds field errors to the response instead of throwing. Apart from the licence limit, every
	 * check runs, so one response can carry several errors.
	 */
	private void validateForm(Long companyId, ProfileAttributeVo profileAttributeVo, ServiceResponse<ProfileAttribute> response, User loggedInUser) {
		// Check if the number of profile attributes does not exceed limit in eval license
		// Skipped when there is no logged-in user
		if ((profileAttributeVo.getId() == null || profileAttributeVo.getId() == 0) && licenseService.isEvaluationLicence() && loggedInUser != null) {
			// Check if the number of profile attributes exceeds limit
			long count = dao.countProfileAttributes();
			// Under an evaluation licence, with 15 stored attributes a 16th is refused. The count
			// is not restricted to companyId, and the early return skips every other check.
			if (count >= 15) {
				response.addError("licenseEval", i18n.getText("com.lantetia.apps.attributes.page.license.eval.limit.msg"));
				return;
			}
		}

		// The target section comes from sectionChoose and must exist for this company, otherwise
		// an invalid-section error is added.
		Optional<ProfileAttributeSection> profileAttributeSectionOpt = dao.sectionFindById(companyId, profileAttributeVo.getSectionChoose(), new ProfileAttributeSectionConverterConfig());
		if (!profileAttributeSectionOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(MSG_INVALID_ATTRIB_SECTION));
		}

		// The name is trimmed in place, so the trimmed value is also what gets stored. A null name
		// stays null and fails the blank check.
		profileAttributeVo.setName(StringUtils.trim(profileAttributeVo.getName()));
		if (StringUtils.isBlank(profileAttributeVo.getName()) || StringUtils.length(profileAttributeVo.getName()) > 255) {
			response.addError("name", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
		}
		else {

			// The attribute's own id goes to the duplicate check, presumably so an update can keep
			// its current name.
			boolean exists = dao.checkDuplicateByName(companyId, profileAttributeVo.getId(), profileAttributeVo.getName());
			if (exists) {
				response.addError("name", i18n.getText(MSG_NAME_ALREADY_EXISTS));
			}
		}
		// A null description has length 0 and passes; only text longer than 255 characters after
		// trimming is rejected.
		profileAttributeVo.setDescription(StringUtils.trim(profileAttributeVo.getDescription()));
		if (StringUtils.length(profileAttributeVo.getDescription()) > 255) {
			response.addError("description", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
		}

		// Only single- and multi-select lists carry options to validate, and only derived
		// attributes carry a formula.
		if((ProfileAttributeType.SINGLE_SELECT_LIST.value() == profileAttributeVo.getType())
			|| (ProfileAttributeType.MULTI_SELECT_LIST.value() == profileAttributeVo.getType()) ) {
			validateListOptions(profileAttributeVo, response);	
		}
		
		if(ProfileAttributeType.DERIVED.value() == profileAttributeVo.getType()){
			validateDerivedAttribute(companyId, profileAttributeVo, response);
		}
		
		// Runs for every type; the method itself returns without errors unless the type is a user
		// picker.
		validateUserPickerAttribute(profileAttributeVo, response);
	}

	/**
	 * Single and multi user pickers need a mappedBy value that is not blank and at most 255
	 * characters long.
	 */
	private void validateUserPickerAttribute(ProfileAttributeVo profileAttributeVo, ServiceResponse<ProfileAttribute> response) {
		if((ProfileAttributeType.SINGLE_USER_PICKER.value() == profileAttributeVo.getType())
				|| (ProfileAttributeType.MULTI_USER_PICKER.value() == profileAttributeVo.getType())) {
				if(isMaapedByFieldBlank(profileAttributeVo)){
					response.addError("mappedBy", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));	
				}
		}
	}

	/**
	 * True when mappedBy is null, blank or longer than 255 characters, which is the error case for
	 * pickers.
	 */
	private boolean isMaapedByFieldBlank(ProfileAttributeVo profileAttributeVo) {
		return StringUtils.isBlank(profileAttributeVo.getMappedBy()) || StringUtils.length(profileAttributeVo.getMappedBy()) > 255;
	}

	/**
	 * Trims the formula in place; a blank formula or one longer than 255 characters is rejected
	 * with a formula error.
	 */
	private void validateDerivedAttribute(Long companyId, ProfileAttributeVo profileAttributeVo, ServiceResponse<ProfileAttribute> response) {
		
		profileAttributeVo.setFormula(StringUtils.trim(profileAttributeVo.getFormula()));
		if (!StringUtils.isBlank(profileAttributeVo.getFormula()) && StringUtils.length(profileAttributeVo.getFormula()) <= 255) {
		
			// Only the first two comma-separated parts are checked, and only when there are at
			// least two. For "att(12),att(15)" both ids 12 and 15 are looked up.
			String array1[] = profileAttributeVo.getFormula().split(",");
			if(array1.length > 1){
				// The "att(" test ignores case, so plain constants in a part are skipped without a
				// lookup.
				if(array1[0].toLowerCase().indexOf("att(") != -1){
					checkDerivedFormulaValidation(array1[0], companyId, response);
				}
				
				if(array1[1].toLowerCase().indexOf("att(") != -1){
					checkDerivedFormulaValidation(array1[1], companyId, response);
				}
			}
		}
		else {
			response.addError("formula", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
		}
	}

	/**
	 * Adds at most one error for blank or over-255 option values and at most one for duplicate
	 * values.
	 */
	private void validateListOptions(ProfileAttributeVo profileAttributeVo,	ServiceResponse<ProfileAttribute> response) {
		
		// Stops at the first bad value, so several bad options still give one "value" error.
		for (ProfileAttributeOptionVo option : profileAttributeVo.getOptions()) {
			if (StringUtils.isBlank(option.getValue()) || StringUtils.length(option.getValue()) > 255) {
				response.addError("value", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
				break;
			}
		}
		// Each value is counted against every option, itself included, so a count above 1 means a
		// repeat. For Red, Blue, Red the first option counts 2 and the loop stops.
		for (ProfileAttributeOptionVo option : profileAttributeVo.getOptions()) {
			String optionValue = option.getValue();
			int checkCount = 0;
			for (ProfileAttributeOptionVo opt : profileAttributeVo.getOptions()) {
				if(optionValue.equals(opt.getValue())){
					checkCount++;
				}
			}
			if(checkCount > 1){
				response.addError("value", i18n.getText("com.lantetia.apps.core.name.already.exists"));
				break;
			}
		}
		
	}

	/**
	 * Checks that an "att(n)" reference in one formula part names an existing, active, not deleted
	 * date-picker attribute of this company.
	 */
	private void checkDerivedFormulaValidation(String formula, Long companyId, ServiceResponse<ProfileAttribute> response) {
		try {
			// Takes the text between the first "att(" and the following ")"; for "att(12)" that is
			// "12".
			String profileAttributeId = StringUtils.substringBetween(formula, "att(", ")");
			// NumberUtils.toLong returns 0 for null or non-numeric text instead of throwing, so
			// such text is looked up as id 0.
			Long id = NumberUtils.toLong(profileAttributeId);
			ProfileAttribute profileAttribute = dao.findById(companyId, id, new ProfileAttributeConverterConfig()).orElse(null);
			if (profileAttribute!= null) {
				// Any of the three conditions alone rejects the reference, and the error message
				// includes the id.
				if((profileAttribute.getType() != ProfileAttributeType.DATE_PICKER.value()) || !profileAttribute.getActive() || profileAttribute.getDeleted()){
					response.addError("formula", i18n.getText("com.lantetia.apps.profile.attribute.deleted.inactive.invalid", id));
				}
		  }
		  else {
			  // An id that matches no attribute of this company gets a generic invalid-attribute
			  // error.
			  response.addError("formula", i18n.getText("com.lantetia.apps.profile.attribute.invalid"));					
		  }
		} catch(NumberFormatException e) { 
		   logger.error("Profile Attribute Id is not a valid integer number");
		}

	}

	@Transactional
	@Override
	public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, final Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		ProfileAttribute profileAttribute = dao.findById(companyId, id, new ProfileAttributeConverterConfig()).orElse(null);
		if (profileAttribute == null) {
			response.setInstance(Boolean.FALSE);
			response.addErrorMessage(i18n.getText(MSG_INVALID_PROFILE_ATTRIB));
		}
		else {
			// Delete profile attribute options
			List<ProfileAttributeOption> profileAttributeOption = dao.findAllByProfileAttributeId(companyId, profileAttribute.getId());
			// Options are removed one by one before the attribute itself. The user-value cleanup
			// is only queued, so it may still be running when this returns.
			for (ProfileAttributeOption opt : profileAttributeOption) {
				dao.deleteProfileAttributeOption(companyId, opt.getId());
			}

			// Delete all the user profile attribute option values
			deleteUserProfileOptionAllValues(companyId, profileAttribute);

			// Delete profile attribute
			dao.delete(companyId, id);

			response.setInstance(Boolean.TRUE);
		}

		return response;
	}

	/**
	 * Like the per-option cleanup, but removes every user value of the attribute in pages of 1000,
	 * re-reading page 0 until a query finds no pages.
	 */
	private void deleteUserProfileOptionAllValues(Long companyId, ProfileAttribute profileAttribute) {
		//To delete all the user profile option values in background async
		AsynchUtils.runAsync(() -> {
			boolean attributeExists = true;
			while(attributeExists){
				Page<UserProfileAttribute> pageUserProfileAttributes = userProfileAttribute.findAllByProfileAttributeId(companyId, profileAttribute.getId(), PageRequest.of(0, 1000), new UserProfileAttributeConverterConfig());
				// A null page is treated like an empty one, which also ends the loop.
				if (pageUserProfileAttributes != null && pageUserProfileAttributes.getTotalPages() > 0) {
					List<UserProfileAttribute> userProfileAttributes = pageUserProfileAttributes.getContent();
					for (UserProfileAttribute opt : userProfileAttributes) {
						userProfileAttribute.delete(companyId, opt.getId());
					}
				}
				else {
					attributeExists = false;
				}
			}
		}, executor);
	}

	@Transactional
	@Override
	public ServiceResponse<ProfileAttributeSection> createSection(Long companyId, ProfileAttributeSectionVo profileAttributeSectionVo) {
		ServiceResponse<ProfileAttributeSection> response = ServiceResponse.createInstance();	
		return createSection(companyId, response, profileAttributeSectionVo);
	}
	
	/**
	 * Validates the name and description, marks the section as not deleted, then gives it the next
	 * section sequence number.
	 */
	private ServiceResponse<ProfileAttributeSection> createSection(final Long companyId, final ServiceResponse<ProfileAttributeSection> response, final ProfileAttributeSectionVo profileAttributeSectionVo) {
		validateSectionForm(profileAttributeSectionVo, response);
		if (response.hasAnyErrors()) {
			return response;
		}
		
		profileAttributeSectionVo.setDeleted(Boolean.FALSE);
		
		// The section maximum is read for the company set on the form, not for the companyId
		// argument. No existing sections give sequence 1.
		Optional<Integer> seqNo = dao.findSectionMaxSequence(profileAttributeSectionVo.getCompanyId());
		if(seqNo.isPresent()) {
			profileAttributeSectionVo.setSequenceNumber(seqNo.get() + 1);	
		} else {
			profileAttributeSectionVo.setSequenceNumber(1);
		}
		
		ProfileAttributeSection profileAttributeSection = dao.create(companyId, profileAttributeSectionVo);
		response.setInstance(profileAttributeSection);
		return response;
	}
	
	@Transactional
	@Override
	public ServiceResponse<ProfileAttributeSection> createSection(Long companyId, User loggedInUser, ProfileAttributeSectionVo profileAttributeSectionVo) {
		ServiceResponse<ProfileAttributeSection> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		return createSection(companyId, response, profileAttributeSectionVo);
	}

	/**
	 * Adds a not-enough-permissions error for non-admins. Every caller checks the response right
	 * after this, so no later work runs for such users.
	 */
	private void validatePermission(ServiceResponse<?> response, User loggedInUser) {
		// Check if logged-in user is Admin
		if (!loggedInUser.isAdmin()) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
	}

	/**
	 * Section update: admin check, existence check, then field validation before the DAO update.
	 */
	@Override
	public ServiceResponse<ProfileAttributeSection> updateSection(Long companyId, User loggedInUser, ProfileAttributeSectionVo profileAttributeSectionVo) {
		ServiceResponse<ProfileAttributeSection> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		
		// The lookup uses the company set on the form, while the DAO update below is given the
		// companyId argument.
		Optional<ProfileAttributeSection> profileAttributeSectionOpt = dao.sectionFindById(profileAttributeSectionVo.getCompanyId(), profileAttributeSectionVo.getId(), new ProfileAttributeSectionConverterConfig());
		if (profileAttributeSectionOpt.isPresent()) {
			validateSectionForm(profileAttributeSectionVo, response);
		}
		else {
			response.addErrorMessage(i18n.getText(MSG_INVALID_ATTRIB_SECTION));
		}

		if (response.hasAnyErrors()) {
			return response;
		}

		// Reached only when the section exists and the name and description passed validation.
		ProfileAttributeSection profileAttributeSection = dao.update(companyId, profileAttributeSectionVo);		
		response.setInstance(profileAttributeSection);
		return response;
	}

	/**
	 * Deletes a section only when it exists and holds no attributes. In either failure case the
	 * instance is FALSE and an error message is added.
	 */
	@Override
	public ServiceResponse<Boolean> deleteSection(Long companyId, User loggedInUser, final Long id) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		ProfileAttributeSection profileAttributeSection = dao.sectionFindById(companyId, id, new ProfileAttributeSectionConverterConfig()).orElse(null);
		if (profileAttributeSection == null) {
			response.setInstance(Boolean.FALSE);
			response.addErrorMessage(i18n.getText(MSG_INVALID_ATTRIB_SECTION));
		}
		else {
			//check if Section has any profile attribute(s)
			List<ProfileAttribute> attList = dao.findAllBySection(companyId, id);
			//if empty then delete
			if(CollectionUtils.isNotEmpty(attList)) {
				// A section that still holds any attribute is kept, so attributes must be moved or
				// deleted first.
				response.setInstance(Boolean.FALSE);
				response.addErrorMessage(i18n.getText("com.lantetia.apps.employee.garrison.settings.profileattribute.section.can.not.deleted"));
			} else {			
				// Delete profile attributes section
				dao.deleteSection(companyId, id);
				response.setInstance(Boolean.TRUE);
			}
		}

		return response;
	}
	
	/**
	 * Trims the name and description in place. The duplicate-name check uses the form's company
	 * and id, so a section can keep its own name.
	 */
	private void validateSectionForm(ProfileAttributeSectionVo profileAttributeSectionVo, ServiceResponse<ProfileAttributeSection> response) {
		profileAttributeSectionVo.setName(StringUtils.trim(profileAttributeSectionVo.getName()));
		if (StringUtils.isBlank(profileAttributeSectionVo.getName()) || StringUtils.length(profileAttributeSectionVo.getName()) > 255) {
			response.addError("name", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
		}
		else {
			boolean exists = dao.checkSectionDuplicateByName(profileAttributeSectionVo.getCompanyId(), profileAttributeSectionVo.getId(), profileAttributeSectionVo.getName());
			if (exists) {
				response.addError("name", i18n.getText(MSG_NAME_ALREADY_EXISTS));
			}
		}
		profileAttributeSectionVo.setDescription(StringUtils.trim(profileAttributeSectionVo.getDescription()));
		if (StringUtils.length(profileAttributeSectionVo.getDescription()) > 255) {
			// Section descriptions use a separate length-only message key, unlike attribute
			// descriptions.
			response.addError("description", i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
		}
	}

	@Transactional
	@Override
	public ServiceResponse<ProfileAttribute> setSequence(final Long companyId, final User loggedInUser, Long id, Boolean isUp) {
		ServiceResponse<ProfileAttribute> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		
		// An attribute without a section gets the same invalid-attribute error as a missing one.
		Optional<ProfileAttribute> profileAttributeOpt = dao.findById(companyId, id);		
		if(profileAttributeOpt.isPresent() && profileAttributeOpt.get().getSection() != null) {			
			Long sectionId = profileAttributeOpt.get().getSection().getId();
			// i tracks the position of the loop entry; only the matching id goes past the
			// continue. If the id never matches, no instance and no error are set.
			List<ProfileAttribute> attrList = dao.findAllBySection(companyId, sectionId);
			int i = 0;
			ProfileAttribute profileAttributeFrom = null, profileAttributeTo = null;
			for (ProfileAttribute opt : attrList) {
				if(!opt.getId().equals(id)) {
					i++;
					continue;
				}						
				// The first attribute of a section cannot move up nor the last down; that is a no-op.
				if(Boolean.TRUE.equals(isUp) ? i == 0 : i == attrList.size() - 1) {
					// At an edge the attribute is returned unchanged and nothing is written.
					response.setInstance(opt);
					break;
				}
				// For example, with A (seq 1), B (seq 2) and C (seq 3), moving C up takes B as the
				// neighbour; B then gets 3 and C gets 2.
				if(Boolean.TRUE.equals(isUp)) {
					profileAttributeFrom = attrList.get(i - 1);
				}
				else {						
					profileAttributeFrom = attrList.get(i + 1);
				}
				profileAttributeTo = attrList.get(i);
				
				// Both numbers are read before either update, so the swap uses the original
				// values.
				int seqNoFrom = profileAttributeFrom.getSequenceNumber();
				int seqNoTo = profileAttributeTo.getSequenceNumber();
				
				Long idFrom = profileAttributeFrom.getId();
				Long idTo = profileAttributeTo.getId();
				
				// The response holds the last updated entity, which after both calls is the moved
				// attribute.
				ProfileAttribute profileAttributeFromSuccess = dao.updateSequence(companyId, idFrom, seqNoTo);
				response.setInstance(profileAttributeFromSuccess);
				
				ProfileAttribute profileAttributeToSuccess = dao.updateSequence(companyId, idTo, seqNoFrom);
				response.setInstance(profileAttributeToSuccess);
				
				break;
			}
		} else {
			response.addErrorMessage(i18n.getText(MSG_INVALID_PROFILE_ATTRIB));	
		}
		return response;
	}
	
	@Transactional
	@Override
	public ServiceResponse<ProfileAttributeSection> setSectionSequence(final Long companyId, final User loggedInUser, Long id, Boolean isUp) {
		ServiceResponse<ProfileAttributeSection> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		
		Optional<ProfileAttributeSection> profileAttributeSeOpt = dao.sectionFindById(companyId, id, new ProfileAttributeSectionConverterConfig());		
		if(!profileAttributeSeOpt.isPresent()) {
			response.addErrorMessage(i18n.getText(MSG_INVALID_ATTRIB_SECTION));
			return response;
		}
		
		// The list is loaded after the existence check, so a known section that moves past an edge
		// comes back unchanged with no error.
		List<ProfileAttributeSection> attrList = dao.findAllSections(companyId, new ProfileAttributeSectionConverterConfig());
		int i = 0;
		ProfileAttributeSection profileAttributeSectionFrom = null, profileAttributeSectionTo = null;
		for (ProfileAttributeSection opt : attrList) {
			if(!opt.getId().equals(id)) {
				i++;
				continue;
			}						
			// The same edge applies to sections: the first section cannot move up nor the last down.
			if(Boolean.TRUE.equals(isUp) ? i == 0 : i == attrList.size() - 1) {
				response.setInstance(opt);
				break;
			}
			if(Boolean.TRUE.equals(isUp)) {
				profileAttributeSectionFrom = attrList.get(i - 1);
			}
			else {						
				profileAttributeSectionFrom = attrList.get(i + 1);
			}
			profileAttributeSectionTo = attrList.get(i);
			
			int seqNoFrom = profileAttributeSectionFrom.getSequenceNumber();
			int seqNoTo = profileAttributeSectionTo.getSequenceNumber();
			
			Long idFrom = profileAttributeSectionFrom.getId();
			Long idTo = profileAttributeSectionTo.getId();
			
			// Swaps the two section sequence numbers; the response ends with the moved section.
			ProfileAttributeSection sectionFromSuccess = dao.updateSectionSequence(companyId, idFrom, seqNoTo);
			response.setInstance(sectionFromSuccess);
			
			ProfileAttributeSection sectionToSuccess = dao.updateSectionSequence(companyId, idTo, seqNoFrom);
			response.setInstance(sectionToSuccess);
			
			break;
		}		
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<List<ProfileAttribute>> findAll(final Long companyId, String query, Pageable pageable, final User loggedInUser) {
		ServiceResponse<List<ProfileAttribute>> findAllResponse = ServiceResponse.createInstance();
		validatePermission(findAllResponse, loggedInUser);
		if (findAllResponse.hasAnyErrors()) {
			return findAllResponse;
		}
		
		// A null query becomes "", which every label contains, so all eligible defaults are
		// included.
		query = query == null ? "" : query;
		// add default and custom 
		List<ProfileAttribute> profileAttributes = new ArrayList<>();

		// Paging applies only to the custom attributes; the defaults added below are not paged and
		// go at the front.
		List<ProfileAttribute> custom = dao.findAll(companyId, pageable, query.trim().toLowerCase());

		// The three leave pickers are left out here whatever the leave setting, and the others
		// keep their positive enum ids.
		for (UserDefaultAttributeEnum objEnum : UserDefaultAttributeEnum.getPickerattributes()) {
			final String label = i18n.getText(objEnum.getBackendLabel());
			if (!UserDefaultAttributeEnum.LEAVEPOLICY.equals(objEnum) && !UserDefaultAttributeEnum.WORKWEEKSCHEME.equals(objEnum) &&
					!UserDefaultAttributeEnum.HOLIDAYSCHEME.equals(objEnum)) {
				// Matching ignores case and surrounding spaces: "  DIRECT " matches a label
				// containing "direct".
				if (label.toLowerCase().contains(query.trim().toLowerCase())) {
					ProfileAttribute attr = new ProfileAttributeVo();
					attr.setId(objEnum.getAttribute().longValue());
					attr.setName(label);
					attr.setType(ProfileAttributeType.DEFAULT.value());
					attr.setActive(Boolean.TRUE);
					profileAttributes.add(attr);
				}
			}
		}

		// Defaults come first, then custom attributes in the order the DAO returned them.
		profileAttributes.addAll(custom);
		findAllResponse.setInstance(profileAttributes);
		return findAllResponse;
	}

	@Override
	public List<ProfileAttribute> findByCompanyId(Long companyId) {
		// add default and custom
		List<ProfileAttribute> profileAttributes = new ArrayList<>();
		List<ProfileAttribute> custom = dao.findByCompanyId(companyId);

		final Optional<Setting> leaveEnabled = settingDao.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
		// Same parsing as in findAllSections: a missing or non-"true" value means leave is
		// disabled.
		boolean isLeaveEnabled = leaveEnabled.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);

		for (UserDefaultAttributeEnum objEnum : UserDefaultAttributeEnum.values()){
			// With leave enabled every default is added; otherwise only the three leave-related
			// entries are dropped.
			if (isLeaveEnabled || (!UserDefaultAttributeEnum.LEAVEPOLICY.equals(objEnum) && !UserDefaultAttributeEnum.WORKWEEKSCHEME.equals(objEnum)
			&& !UserDefaultAttributeEnum.HOLIDAYSCHEME.equals(objEnum))) {
				ProfileAttribute attr = new ProfileAttributeVo();
				attr.setId(objEnum.getAttribute().longValue());
				attr.setName(objEnum.getUiLabel());
				attr.setType(ProfileAttributeType.DEFAULT.value());
				attr.setActive(true);
				profileAttributes.add(attr);
			}
		}

		// Custom attributes follow the defaults, all in one list.
		profileAttributes.addAll(custom);
		return profileAttributes;
	}
	
	/**
	 * Admin-checked pass-through to the DAO's filter by type values.
	 */
	@Override
	public ServiceResponse<List<ProfileAttribute>> findByTypes(Long companyId, List<Integer> types, User loggedInUser) {
		ServiceResponse<List<ProfileAttribute>> response = ServiceResponse.createInstance();
		validatePermission(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		response.setInstance(dao.findByTypes(companyId, types));
		return response;
	}

	/**
	 * Pass-through to the DAO, which returns the attributes keyed by id.
	 */
	@Override
	public Map<Long, ProfileAttribute> findByIds(Long companyId, List<Long> ids) {
		return dao.findByIds(companyId, ids);
	}

}
