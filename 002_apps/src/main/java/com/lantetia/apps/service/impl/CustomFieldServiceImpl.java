/*
 * Manages a company's custom field definitions for objectives and key results: listing, creating,
 * updating, reading, deleting, enabling or disabling and reordering them, and passes value-level
 * OKR custom field calls to the DAO. Definition-level operations first check the manage-settings
 * permission, then collect validation errors in a ServiceResponse, and write only when the
 * response has no errors. The applicable-to and show-on choices arrive as integer lists, are
 * stored as summed integers, and are decoded back into lists with bitwise AND when a single field
 * is read. A field counts as used when stored OKR values hold data for it, and that blocks
 * deletion. Order is kept in seqNo: new fields go after the highest number, and moves swap numbers
 * with the nearest neighbour that is not deleted.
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
public class CustomFieldServiceImpl implements CustomFieldService<CustomField> {
    private final CustomFieldDao<CustomField, CustomFieldOption> customFieldDao;

    private final I18n i18n;

    //MESSAGES
    private static final String OKR_MANAGE_SETTING_MSG = "com.lantetia.apps.okrs.manage.settings.permission.error";
    /**
     * Keys resolved through i18n.getText. MSG_FIELD_CAN_NOT_EMPTY is used for both blank and
     * over-255 names, for field names and option names alike.
     */
    private static final String MSG_FIELD_CAN_NOT_EMPTY = "com.lantetia.apps.core.field.cannot.empty.greater.than.255";
    private static final String MSG_NAME_ALREADY_EXISTS = "com.lantetia.apps.core.name.already.exists";
    private static final String MSG_INVALID_CUSTOM_FIELD = "com.lantetia.apps.okrs.custom.field.invalid";
    private static final String MSG_FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";
    private static final String MSG_FIELD_ALREADY_ENABLED_DISABLED = "com.lantetia.apps.okrs.custom.field.already.enabled.disabled";

    @Inject
    public CustomFieldServiceImpl(CustomFieldDao<CustomField, CustomFieldOption> customFieldDao, I18n i18n) {
        this.customFieldDao = customFieldDao;
        this.i18n = i18n;
    }

    @Transactional
    @Override
    public Page<CustomField> findAll(Long companyId, Pageable pageable, Boolean isActive, Long objId, Long krId, CustomFieldConverterConfig customFieldConverterConfig) {
        // The DAO applies the isActive filter and converter config; this method only marks the
        // returned page content in place.
        Page<CustomField> page = customFieldDao.findAll(companyId, pageable, isActive, customFieldConverterConfig);
        List<CustomField> content = page.getContent();
        // isUsed is computed only when listing all fields (null) or inactive ones; with isActive
        // true the flags stay as the DAO loaded them.
        if (isActive == null || Boolean.FALSE.equals(isActive)) {
            setIsUsedFlagForCustomFields(companyId, content, objId, krId);
        }
        return page;
    }

    /**
     * Marks a field used when the DAO reports a positive count of OKR values for its id, with the
     * objective and key result ids passed through to the count query. One batched query covers the
     * whole list. It only ever sets TRUE; a field missing from the map or with a zero count keeps
     * whatever isUsed it already had.
     */
    private void setIsUsedFlagForCustomFields(Long companyId, List<CustomField> content, Long objId, Long krId) {
        List<Long> custFieldIds = content.stream().map(CustomField::getId).collect(Collectors.toList());
        Map<Long, Long> custFieldCountMap = customFieldDao.findOkrCfCount(companyId, objId, krId, custFieldIds);
        for (CustomField cf : content) {
            Long count = custFieldCountMap.get(cf.getId());
            if (count != null && count > 0L) {
                cf.setIsUsed(Boolean.TRUE);
            }
        }
    }

    @Override
    public ServiceResponse<CustomField> create(Long companyId, User loggedInUser, CustomFieldVo customFieldVo) {
        ServiceResponse<CustomField> response = ServiceResponse.createInstance();

        // Permission and form checks both run before the error test, so a caller without
        // permission also gets any validation errors in the same response.
        validatePermission(loggedInUser, response); //PERMISSION
        validateForm(companyId, customFieldVo, response); //VALIDATION

        if (response.hasAnyErrors())
            return response;

        if (!response.hasAnyErrors()) {
            // New fields always start active, whatever isActive the request carried.
            customFieldVo.setIsActive(Boolean.TRUE);
            // Runs only after validation, which has already rejected null or empty applicable-to
            // and show-on lists, so the streams inside need no null checks.
            setCustomFieldVoData(companyId, customFieldVo);
            CustomField customField = customFieldDao.create(companyId, customFieldVo);
            // Options are written only for the two list types; for other types any options in the
            // request are ignored. For a list type in the request, validateForm has already
            // required at least one named, unique option.
            if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType()
                    || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) {
                for (CustomFieldOptionVo option : customFieldVo.getOptions()) {
                    option.setCustomField(customField);
                    customFieldDao.customFieldOptionCreate(companyId, option);
                }
            }
            response.setInstance(customField);
        }
        return response;
    }

    /**
     * Derives the stored seqNo and the two packed integers from the request. For sequence: if the
     * highest existing seqNo is 7 the new field gets 8, and with no fields yet findMaxSequence is
     * empty and the field gets 1.
     */
    private void setCustomFieldVoData(Long companyId, CustomFieldVo customFieldVo) {
        Optional<Integer> seqNo = customFieldDao.findMaxSequence(companyId);
        if (seqNo.isPresent())
            customFieldVo.setSeqNo(seqNo.get() + 1);
        else
            customFieldVo.setSeqNo(1);

        // applicableTo is the sum of the list entries, which findById reads back with bitwise AND
        // against each enum value; entries 1 and 2, for example, would be stored as 3.
        int applTo = customFieldVo.getApplicableToList().stream().mapToInt(Integer::intValue).sum();
        int showOn = 0;
        // A show-on entry is kept only when it matches a target the field applies to: add or edit
        // objective values need OBJECTIVE, and add or edit key result values need KEY_RESULT.
        // Other entries are dropped without an error, so showOn can end up 0.
        for (final int i : customFieldVo.getShowOnList()) {
            if (checkApplToObj(customFieldVo, i) || checkApplToKR(customFieldVo, i))
                showOn = showOn + i;
        }
        customFieldVo.setApplicableTo(applTo);
        customFieldVo.setShowOn(showOn);
    }

    /**
     * True when i is the add or edit key result value and the field applies to key results.
     */
    private boolean checkApplToKR(CustomFieldVo customFieldVo, final Integer i) {
        return customFieldVo.getApplicableToList().contains(CustomFieldApplicableToEnum.KEY_RESULT.value())
                && (i == CustomFieldShowOnEnum.ADD_KR.value() || i == CustomFieldShowOnEnum.EDIT_KR.value());
    }

    private boolean checkApplToObj(CustomFieldVo customFieldVo, final Integer i) {
        return customFieldVo.getApplicableToList().contains(CustomFieldApplicableToEnum.OBJECTIVE.value())
                && (i == CustomFieldShowOnEnum.ADD_OBJ.value() || i == CustomFieldShowOnEnum.EDIT_OBJ.value());
    }

    /**
     * Adds a general error that is not tied to a field key instead of throwing, so each caller
     * must test hasAnyErrors before writing.
     */
    private void validatePermission(User loggedInUser, ServiceResponse<?> response) {
        if (!OkrPermission.hasManageSettings(loggedInUser))
            response.addErrorMessage(i18n.getText(OKR_MANAGE_SETTING_MSG));
    }

    private void validateForm(Long companyId, CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
        // The trimmed name is written back to the request object, so the duplicate check and the
        // later save both use it.
        customFieldVo.setName(StringUtils.trim(customFieldVo.getName()));
        // Length is counted after trimming: 255 characters pass and 256 fail, and a blank name
        // gets the same message.
        if (StringUtils.isBlank(customFieldVo.getName()) || StringUtils.length(customFieldVo.getName())>255) {
            response.addError("name", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
        } else {
            // The duplicate query runs only for a usable name, so no lookup is made for blank or
            // over-length input.
            boolean exists = customFieldDao.checkDuplicateByName(companyId, customFieldVo.getId(), customFieldVo.getName());
            if(exists){
                response.addError("name",i18n.getText(MSG_NAME_ALREADY_EXISTS)); //name already exist at backend
            }
        }
        // Type and target checks run whatever the name result was, so one response can carry
        // errors for several fields.
        validateTypeApplToAndShowOn(customFieldVo, response);

        // Option rules apply only to the two list types. A request with an unknown type skips them
        // and is rejected by the type error instead.
        if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customFieldVo.getType()
                || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customFieldVo.getType()) {
            validateListOptions(customFieldVo, response);
        }
    }

    /**
     * Each unrecognised applicable-to or show-on entry adds its own error, so two bad entries
     * produce two identical messages under the same key.
     */
    private void validateTypeApplToAndShowOn(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
        CustomFieldTypeEnum checkTypeExist = CustomFieldTypeEnum.getByValue(customFieldVo.getType());
        if (checkTypeExist == null){
            response.addError("type", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.type.error"));
        }

        if (customFieldVo.getApplicableToList() == null || customFieldVo.getApplicableToList().isEmpty()) {
            response.addError("applicableTo", i18n.getText(MSG_FIELD_IS_REQUIRED));
        } else {
            for (final int i : customFieldVo.getApplicableToList()) {
                CustomFieldApplicableToEnum checkApplEnumExist = CustomFieldApplicableToEnum.getByValue(i);
                if (checkApplEnumExist == null){
                    response.addError("applicableTo", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.applicable.to.error"));
                }
            }
        }

        if (customFieldVo.getShowOnList() == null || customFieldVo.getShowOnList().isEmpty()) {
            response.addError("showOn", i18n.getText(MSG_FIELD_IS_REQUIRED));
        } else {
            for (final int i : customFieldVo.getShowOnList()) {
                CustomFieldShowOnEnum checkShowEnumExist = CustomFieldShowOnEnum.getByValue(i);
                if (checkShowEnumExist == null){
                    response.addError("showOn", i18n.getText("com.lantetia.apps.okrs.custom.field.invalid.show.on.error"));
                }
            }
        }

    }

    /**
     * Stops at the first problem. A missing or empty list, or the first option whose name is blank
     * or longer than 255 characters, adds one fieldOptions error and returns.
     */
    private void validateListOptions(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
        if (customFieldVo.getOptions() == null || customFieldVo.getOptions().isEmpty()) {
            response.addError("fieldOptions", i18n.getText(MSG_FIELD_IS_REQUIRED));
            return;
        }
        for (CustomFieldOptionVo option : customFieldVo.getOptions()) {
            if (StringUtils.isBlank(option.getName()) || StringUtils.length(option.getName())>255) {
                response.addError("fieldOptions", i18n.getText(MSG_FIELD_CAN_NOT_EMPTY));
                return;
            }
        }
        // The duplicate check runs only when every option name is present and within length.
        validateDuplicateOption(customFieldVo, response);
    }

    /**
     * Compares each option name with the whole list using case-sensitive equals and no trimming,
     * so "Low", "low" and "Low " are all distinct. For names [A, B, A] the first A counts 2, one
     * error is added under the name key rather than fieldOptions, and checking stops. Names are
     * non-blank here because validateListOptions returned earlier otherwise.
     */
    private void validateDuplicateOption(CustomFieldVo customFieldVo, ServiceResponse<CustomField> response) {
        for (CustomFieldOptionVo option : customFieldVo.getOptions()) {
            String optionValue = option.getName();
            int checkCount = 0;
            for (CustomFieldOptionVo opt : customFieldVo.getOptions()) {
                if (optionValue.equals(opt.getName())) {
                    checkCount++;
                }
                // The inner scan stops once a second match is seen, because the count only needs
                // to exceed one.
                if (checkCount > 1) {
                    break;
                }
            }
            if (checkCount > 1) {
                response.addError("name", i18n.getText(MSG_NAME_ALREADY_EXISTS));
                return;
            }
        }
    }

    @Override
    public ServiceResponse<CustomField> update(Long companyId, User loggedInUser, CustomFieldVo customFieldVo) {
        ServiceResponse<CustomField> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser, response); //PERMISSION
        // Unlike create, the existence lookup runs even when permission fails, and both errors can
        // be reported together. A missing field skips form validation entirely.
        Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, customFieldVo.getId(), new CustomFieldConverterConfig());
        if(customFieldOpt.isPresent()){
            validateForm(companyId, customFieldVo, response); //VALIDATION
        } else {
            response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
        }
        if (response.hasAnyErrors())
            return response;

        if (!response.hasAnyErrors()) {
            // Recomputes the packed applicableTo and showOn values from the new lists. The seqNo
            // it assigns is a new maximum, which is replaced just below when the stored field has
            // one.
            setCustomFieldVoData(companyId, customFieldVo);

            // Set the existing sequence if it exists
            if (customFieldOpt.isPresent() && customFieldOpt.get().getSeqNo() != null) {
                customFieldVo.setSeqNo(customFieldOpt.get().getSeqNo());
            }
        }
        CustomField customField = customFieldDao.update(companyId, customFieldVo);
        // Option sync happens only for list types. Deleting runs first, while the stored options
        // are exactly those that existed before this request, so options created in the next step
        // are never compared with the incoming ids.
        if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType()
                || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()) {
            deleteRemovedOptions(companyId, customFieldVo, customField);
            createNewlyAddedOptions(companyId, customFieldVo, customField);
        }
        response.setInstance(customField);
        return response;
    }

    /**
     * Deletes each stored option whose id does not appear among the request's options. For
     * example, stored options 10, 11 and 12 with request ids 10, 12 and 0 delete only 11. Ids are
     * collected first and deleted in a second loop.
     */
    private void deleteRemovedOptions(Long companyId, CustomFieldVo customFieldVo, CustomField customField) {
        List<CustomFieldOption> customFieldOption = customFieldDao.findAllByCustomFieldId(companyId, customField.getId());
        ArrayList<Long> optionIdsToRemove = new ArrayList<>();
        for (CustomFieldOption opt : customFieldOption) {
            boolean exists = checkIfOptionExists(customFieldVo, opt);
            if (!exists) {
                optionIdsToRemove.add(opt.getId());
            }
        }
        for (Long optionId : optionIdsToRemove) {
            customFieldDao.deleteCustomFieldOption(companyId, optionId);
        }
    }

    /**
     * An option id of 0 marks a new option, which is created; any other id is sent as an update.
     * Every option is linked to the saved field first.
     */
    private void createNewlyAddedOptions(Long companyId, CustomFieldVo customFieldVo, CustomField customField) {
        for (CustomFieldOptionVo option : customFieldVo.getOptions()) {
            option.setCustomField(customField);
            if (option.getId() == 0)
                customFieldDao.customFieldOptionCreate(companyId, option);
            else
                customFieldDao.customFieldOptionUpdate(companyId, option);
        }
    }

    /**
     * A linear scan using Long.equals, so ids match by value and not by boxed reference.
     */
    private boolean checkIfOptionExists(CustomFieldVo customFieldVo, CustomFieldOption opt) {
        boolean exists = false;
        for (CustomFieldOptionVo optiontoDelete : customFieldVo.getOptions()) {
            if (optiontoDelete.getId().equals(opt.getId())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    @Override
    public ServiceResponse<CustomField> findById(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<CustomField> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser, response);
        if (response.hasAnyErrors())
            return response;

        // This lookup passes an option converter config, while update, delete, setSequence and
        // enableDisableCustomField pass a config without one.
        CustomFieldConverterConfig config = new CustomFieldConverterConfig();
        config.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());

        Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, config);
        if(!customFieldOpt.isPresent()){
            return response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
        }
        CustomField customField = customFieldOpt.get();

        // The stored packed integers are expanded into lists on the returned entity; the local
        // lists exist only to be handed to those setters.
        List<Integer> applToList = new ArrayList<>();
        setApplicableToList(customField, applToList);

        List<Integer> showOnList = new ArrayList<>();
        setShowOnList(customField, showOnList);

        return response.setInstance(customFieldOpt.get());
    }

    /**
     * Adds each enum value whose bits are set in the stored sum, in enum declaration order. If the
     * enum values were 1 and 2, a stored 3 would yield [1, 2], a stored 2 would yield [2], and a
     * stored 0 would yield an empty list.
     */
    private void setApplicableToList(CustomField customField, List<Integer> applToList) {
        for (CustomFieldApplicableToEnum applicableToEnum : CustomFieldApplicableToEnum.values()) {
            if ((customField.getApplicableTo() & applicableToEnum.value()) > 0)
                applToList.add(applicableToEnum.value());
        }
        customField.setApplicableToList(applToList);
    }

    /**
     * Decodes showOn the same way, into a list of the enum values whose bits are set.
     */
    private void setShowOnList(CustomField customField, List<Integer> showOnList) {
        for (CustomFieldShowOnEnum showOnEnum : CustomFieldShowOnEnum.values()) {
            if ((showOnEnum.value() & customField.getShowOn()) > 0)
                showOnList.add(showOnEnum.value());
        }
        customField.setShowOnList(showOnList);
    }

    @Transactional
    @Override
    public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser, response);
        if (response.hasAnyErrors())
            return response;
        // A missing field gives false plus an error rather than an exception.
        CustomField customField = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig()).orElse(null);
        if (customField == null) {
            response.setInstance(false);
            response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
        } else {
            // Loads this field's value rows across objectives and key results, passing null for
            // both ids and false for isDeleted, then decides from their contents whether the field
            // is in use.
            List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, null, null, Arrays.asList(customField.getId()), false, new OkrCustomFieldConverterConfig());
            checkIfCustomFieldIsUsed(customField, ocfList);

            // A field with any stored value is not deleted; the caller gets false and a
            // not-allowed message.
            if (Boolean.TRUE.equals(customField.getIsUsed())) {
                response.setInstance(false);
                response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.custom.field.delete.not.allowed"));
                return response;
            } else {
                // Options are removed one by one before the field itself.
                List<CustomFieldOption> customFieldOption = customFieldDao.findAllByCustomFieldId(companyId, customField.getId());
                for (CustomFieldOption opt : customFieldOption) {
                    customFieldDao.deleteCustomFieldOption(companyId, opt.getId());
                }
                customFieldDao.delete(companyId, id);
                response.setInstance(true);
            }
        }
        return response;
    }

    /**
     * Sets isUsed to true as soon as one value row holds data in the column that matches the
     * field's type. Text types need a non-empty string, and whitespace counts. List and
     * user-picker types need a long value, NUMBER needs a double and DATE_PICKER a date-time. The
     * flag is never reset to false, and an empty list leaves it untouched.
     */
    private void checkIfCustomFieldIsUsed(CustomField customField, List<OkrCustomField> ocfList) {
        for (OkrCustomField ocf : ocfList) {
            CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(customField.getType());
            switch (type) {
                case SINGLE_LINE_TEXT:
                case MULTI_LINE_TEXT:
                    if (!StringUtils.isEmpty(ocf.getStringValue())) {
                        customField.setIsUsed(true);
                    }
                    break;

                case SINGLE_SELECT_LIST:
                case MULTI_SELECT_LIST:
                case SINGLE_USER_PICKER:
                case MULTI_USER_PICKER:
                    Optional.ofNullable(ocf.getLongValue()).ifPresent(val -> customField.setIsUsed(true));
                    break;

                case NUMBER:
                    Optional.ofNullable(ocf.getDoubleValue()).ifPresent(val -> customField.setIsUsed(true));
                    break;

                case DATE_PICKER:
                    Optional.ofNullable(ocf.getDatetimeValue()).ifPresent(val -> customField.setIsUsed(true));
                    break;
            }
            if (Boolean.TRUE.equals(customField.getIsUsed())) {
                break;
            }
        }
    }

    @Transactional
    @Override
    public ServiceResponse<CustomField> setSequence(Long companyId, User loggedInUser, Long id, boolean isUp) {
        ServiceResponse<CustomField> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser, response);
        if (response.hasAnyErrors())
            return response;

        Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig());
        if(customFieldOpt.isPresent() && customFieldOpt.get() != null){
            CustomField customFieldFrom = customFieldOpt.get();
            // Moving up targets the previous number and moving down the next one; for seqNo 5, up
            // looks at 4 and down looks at 6.
            int seqNoFrom = customFieldFrom.getSeqNo();
            int seqNoTo = Boolean.TRUE.equals(isUp) ? seqNoFrom - 1 : seqNoFrom + 1;
            Optional<CustomField> customFieldToOpt = setCustomFieldToOpt(companyId, seqNoTo, isUp);
            if (customFieldToOpt.isPresent()) {
                CustomField customFieldTo = customFieldToOpt.get();
                // The neighbour may be further away when deleted fields lie in between, so its
                // real seqNo is read back before the swap.
                seqNoTo = customFieldTo.getSeqNo();
                Long idFrom = customFieldFrom.getId();
                Long idTo = customFieldTo.getId();
                // The two numbers are swapped with two separate updates. The response carries the
                // neighbour after it has taken the moved field's old number.
                customFieldDao.updateSequence(companyId, idFrom, seqNoTo);
                CustomField customFieldToSuccess = customFieldDao.updateSequence(companyId, idTo, seqNoFrom);
                response.setInstance(customFieldToSuccess);
                return response;
            } else {
                // No neighbour in that direction, for example when moving the first field up, is
                // reported with the generic invalid-field message.
                response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
            }
        } else {
            response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
        }
        return response;
    }

    /**
     * Skips soft-deleted fields in the chosen direction until it finds one that is not deleted or
     * reaches a number with no field. Moving up from 5: if 4 is deleted and 3 is not, it returns
     * the field at 3; if 4 is deleted and nothing has seqNo 3, it returns empty even when a field
     * exists at 2.
     */
    private Optional<CustomField> setCustomFieldToOpt(Long companyId, int seqNoTo, boolean isUp) {
        Optional<CustomField> customFieldToOpt = customFieldDao.findBySeqNo(companyId, seqNoTo);
        while (customFieldToOpt.isPresent() && Boolean.TRUE.equals(customFieldToOpt.get().getIsDeleted())) {
            seqNoTo = Boolean.TRUE.equals(isUp) ? customFieldToOpt.get().getSeqNo() - 1 : customFieldToOpt.get().getSeqNo() + 1;
            customFieldToOpt = customFieldDao.findBySeqNo(companyId, seqNoTo);
        }
        return customFieldToOpt;
    }

    /**
     * These value-level methods pass their arguments straight to the DAO and return its result;
     * none of them checks permission or validates input.
     */
    @Override
    public Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) {
        return customFieldDao.findOkrCfByOkrId(companyId, objectiveId, keyResultId, custFieldId, config);
    }

    @Override
    public OkrCustomField createOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) {
        return customFieldDao.createOkrCustomField(companyId, custField, objectiveId, keyResultId);
    }

    @Override
    public OkrCustomField updateOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) {
        return customFieldDao.updateOkrCustomField(companyId, custField, objectiveId, keyResultId);
    }

    @Override
    public List<CustomFieldOption> findAllByCustomFieldId(Long companyId, Long id) {
        return customFieldDao.findAllByCustomFieldId(companyId, id);
    }

    @Override
    public Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, Long optionId, OkrCustomFieldConverterConfig config) {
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
        // Unlike findAll, isUsed is computed here whatever isActive is, with null objective and
        // key result ids passed to the count query.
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

    @Override
    public ServiceResponse<CustomField> enableDisableCustomField(Long companyId, User loggedInUser, Long id, boolean isActive) {
        ServiceResponse<CustomField> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser, response);
        if (response.hasAnyErrors())
            return response;
        Optional<CustomField> customFieldOpt = customFieldDao.findById(companyId, id, new CustomFieldConverterConfig());
        if(customFieldOpt.isPresent() && customFieldOpt.get() != null){
            // Works on a request object built from the stored field, not from caller input, and
            // later saves that object through update.
            CustomFieldVo customFieldVo = CustomFieldVo.populate(customFieldOpt.get());
            String param;
            // Asking for the state the field already has is an error, with "enabled" or "disabled"
            // filled into the message. A stored isActive of null matches neither check and falls
            // through.
            if(isActive && Boolean.TRUE.equals(customFieldOpt.get().getIsActive())) {
                param = "enabled";
                response.addErrorMessage(i18n.getText(MSG_FIELD_ALREADY_ENABLED_DISABLED, param));
                return response;
            }else{
                if(!isActive && Boolean.FALSE.equals(customFieldOpt.get().getIsActive())) {
                    param = "disabled";
                    response.addErrorMessage(i18n.getText(MSG_FIELD_ALREADY_ENABLED_DISABLED, param));
                    return response;
                }
            }
            // Usage is worked out the same way as in delete, but on the request object.
            List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, null, null, Arrays.asList(customFieldVo.getId()), false, new OkrCustomFieldConverterConfig());
            checkIfCustomFieldIsUsed(customFieldVo, ocfList);
            if (!(Boolean.TRUE.equals(customFieldVo.getIsUsed())) && !isActive) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.custom.field.disable.not.allowed"));
                return response;
            }
            // The new state is saved through the same DAO update used by update, with this
            // populated object.
            customFieldVo.setIsActive(isActive);
            CustomField customField = customFieldDao.update(companyId, customFieldVo);
            response.setInstance(customField);
            return response;
        } else {
            response.addErrorMessage(i18n.getText(MSG_INVALID_CUSTOM_FIELD));
        }
        return response;
    }

}
