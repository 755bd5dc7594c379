package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.objective.CustomFieldVo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The Interface CustomFieldService.
 */
public interface CustomFieldService<A extends CustomField> {
	
	/**
	 * Find all.
	 *
	 * @param companyId the company id
	 * @param pageable the pageable
	 * @param enabled the enabled
	 * @param converterConfig the converterConfig
	 * @return the page
	 */
	Page<A> findAll(Long companyId, Pageable pageable, Boolean enabled, Long objectiveId, Long keyResultId, CustomFieldConverterConfig converterConfig);

	/**
	 * Returns a ServiceResponse rather than the entity so the caller can be given an outcome along
	 * with the created custom field; companyId and user scope the operation.
	 */
	ServiceResponse<CustomField> create(Long companyId, User user, CustomFieldVo customFieldVo);

	/**
	 * Takes the whole CustomFieldVo, so the id of the field being updated is carried inside the
	 * value object, not passed separately.
	 */
	ServiceResponse<CustomField> update(Long companyId, User user, CustomFieldVo customFieldVo);

	/**
	 * Scoped by companyId and user, unlike findAllByCustomFieldId, which takes no user.
	 */
	ServiceResponse<CustomField> findById(Long companyId, User user, Long customFieldId);

	/**
	 * Result is wrapped in ServiceResponse<Boolean> rather than returning the removed entity,
	 * unlike deleteOkrCustomField, which returns the OkrCustomField.
	 */
	ServiceResponse<Boolean> delete(Long companyId, User user, Long customFieldId);

	/**
	 * Moves one custom field's sequence position; the up flag picks the direction, and the moved
	 * field is returned.
	 */
	ServiceResponse<CustomField> setSequence(Long companyId, User user, Long id, boolean up);

	/**
	 * Find all by custom field id.
	 *
	 * @param companyId the company id
	 * @param customFieldId the custom field id
	 * @return the list
	 */
	List<CustomFieldOption> findAllByCustomFieldId(Long companyId, Long customFieldId);
	
	/**
	 * @param companyId
	 * @param objectiveId
	 * @param okrId
	 * @param customFieldId
	 * @param config
	 * @return
	 */
	Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long objectiveId, Long okrId, Long customFieldId, OkrCustomFieldConverterConfig config);
	
	/**
	 * Creates okr custom field.
	 *
	 * @param okrId the okr id
	 * @param customFieldVo the custom field information
	 * @param companyId the company id
	 * @return okr custom field with okr
	 */
	OkrCustomField createOkrCustomField(Long okrId, CustomFieldVo customFieldVo, Long companyId, Long userId);

	/**
	 * @param okrId
	 * @param customFieldVo
	 * @param companyId
	 * @param userId
	 * @return
	 */
	OkrCustomField updateOkrCustomField(Long okrId, CustomFieldVo customFieldVo, Long companyId, Long userId);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param okrId
	 * @param customFieldId
	 * @param optionId
	 * @param config
	 * @return
	 */
	Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long objectiveId, Long okrId, Long customFieldId, Long optionId, OkrCustomFieldConverterConfig config);

	/**
	 * @param okrCustomFieldId
	 * @param companyId
	 * @return
	 */
	OkrCustomField deleteOkrCustomField(Long okrCustomFieldId, Long companyId);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param okrId
	 * @param customFieldId
	 * @param config
	 * @return
	 */
	List<OkrCustomField> findOkrCfListById(Long companyId, Long objectiveId, Long okrId, Long customFieldId,
			OkrCustomFieldConverterConfig config);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param okrId
	 * @param customFieldIds
	 * @param config
	 * @return
	 */
	List<OkrCustomField> findOkrCfListByOkrAndCfIds(Long companyId, Long objectiveId, Long okrId, List<Long> customFieldIds,
			OkrCustomFieldConverterConfig config);

	/**
	 * @param companyId
	 * @param objectiveIds
	 * @param customFieldIds
	 * @param enabled
	 * @param config
	 * @return
	 */
	List<OkrCustomField> findOkrCfListByObjAndCfIds(Long companyId, List<Long> objectiveIds, List<Long> customFieldIds,
			boolean enabled, OkrCustomFieldConverterConfig config);

	/**
	 * @param companyId
	 * @param customFieldIds
	 * @param config
	 * @return
	 */
	List<CustomFieldOption> findOptionsByIds(Long companyId, List<Long> customFieldIds, CustomFieldOptionConverterConfig config);

	/**
	 * @param companyId
	 * @param customFieldIds
	 * @param enabled 
	 * @param config
	 * @return
	 */
	List<CustomField> findByIds(Long companyId, List<Long> customFieldIds, Boolean enabled, CustomFieldConverterConfig config);

	/**
	 * Find KR CF list by KR ID
	 * @param companyId
	 * @param keyResultId 
	 * @param config 
	 * @return List<OkrCustomField>
	 */
	public List<OkrCustomField> findKrCfListByKrId(Long companyId, Long keyResultId, OkrCustomFieldConverterConfig config);

	/**
	 * Update KR CF by derived objective
	 * @param companyId 
	 * @param keyResultId 
	 * @param destObjectiveId 
	 */
	OkrCustomField updateKrCfByTargetObj(Long companyId, Long keyResultId, Long destObjectiveId);

	/**
	 * @param companyId
	 * @param objectiveIds
	 * @param customFieldIds
	 * @param config 
	 * @return
	 */
	List<OkrCustomField> findObjAndKrCfListByObjAndCfIds(Long companyId, List<Long> objectiveIds,
			List<Long> customFieldIds, OkrCustomFieldConverterConfig config);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param keyResultId
	 * @param customFieldIds
	 * @param enabled
	 * @param config 
	 * @return
	 */
	List<OkrCustomField> findOkrCustomFieldsByAnyOfObjIdKrIdCfId(Long companyId, Long objectiveId, Long keyResultId,
			List<Long> customFieldIds, Boolean enabled, OkrCustomFieldConverterConfig config);

	/**
	 * @param companyId
	 * @param okrCustomFieldId
	 */
	void hardDeleteOkrCustomField(Long companyId, Long okrCustomFieldId);

	/**
	 * @param companyId
	 * @param user
	 * @param id
	 * @param enable
	 * @return
	 */
	ServiceResponse<CustomField> enableDisableCustomField(Long companyId, User user, Long id, boolean enable);
}
