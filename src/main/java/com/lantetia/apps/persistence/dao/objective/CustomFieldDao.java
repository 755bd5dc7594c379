/*
 * DAO contract for custom field definitions, their selectable options, and the values those fields
 * hold on objectives and key results (OkrCustomField). Every method takes the company id first, so
 * each lookup and change is scoped to one company. The type parameters let an implementation
 * return its own CustomField and CustomFieldOption subtypes from create, update and sequence
 * calls. Lookups that may find nothing return Optional, and conversion depth is controlled by the
 * various converter config arguments.
 */
package com.lantetia.apps.persistence.dao.objective;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Objective Custom field DAO API
 */

public interface CustomFieldDao<T extends CustomField, O extends CustomFieldOption> {

    /**
     * Returns one page of field definitions. The active flag is passed through to the
     * implementation as a filter.
     */
    Page<CustomField> findAll(Long companyId, Pageable pageRequest, Boolean active,
                         CustomFieldConverterConfig converterConfig);

    /**
     * Returns an Optional, so callers must handle the case where no maximum sequence value is
     * returned.
     */
    Optional<Integer> findMaxSequence(Long companyId);

    T create(Long companyId, CustomFieldVo customFieldVo) ;

    O customFieldOptionCreate(Long companyId, CustomFieldOptionVo customFieldOptionVo);

    O customFieldOptionUpdate(Long companyId, CustomFieldOptionVo customFieldOptionVo);

    /**
     * Takes the id of a field together with the name, so the check can be made for a specific
     * field.
     */
    boolean checkDuplicateByName(Long companyId, Long id, String name);

    Optional<CustomField> findById(Long companyId, Long customFieldId,
                             CustomFieldConverterConfig converterConfig);

    T update(Long companyId, CustomFieldVo customFieldVo);

    List<O> findAllByCustomFieldId(Long companyId, Long customFieldId);

    void deleteCustomFieldOption(Long companyId, Long id);

    void delete(Long companyId, Long customFieldId);

    /**
     * Sequence numbers are looked up with findBySeqNo, changed with updateSequence and bounded by
     * findMaxSequence.
     */
    Optional<CustomField> findBySeqNo(Long companyId, Integer seqNo);

    T updateSequence(Long companyId, Long customFieldId, int sequence);

    /**
     * Finds a field value on one OKR, identified by the Jira objective id, objective id and field
     * id.
     */
    Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long jiraObjectiveId, Long objId,
                                  Long cfId, OkrCustomFieldConverterConfig converterConfig);

    OkrCustomField createOkrCustomField(Long companyId, CustomFieldVo vo, Long jiraObjId,
                                        Long cfId);

    OkrCustomField updateOkrCustomField(Long companyId, CustomFieldVo vo, Long okrCusomFieldId,
                                    Long cfId);

    /**
     * Like findOkrCfByOkrId, but also narrowed by an option id, for fields whose values are
     * options.
     */
    Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long jiraObjId,
                                                    Long cfId, Long objId, Long optionId,
                                                    OkrCustomFieldConverterConfig config);
    /**
     * Returns the OkrCustomField affected by the delete, unlike hardDeleteOkrCustomField, which
     * returns nothing.
     */
    OkrCustomField deleteOkrCustomField(Long companyId, Long fieldId);

    List<OkrCustomField> findOkrCfListById(Long companyId, Long jiraObjId,
                                           Long cfId, Long objId,
                                           OkrCustomFieldConverterConfig convConfig);

    List<OkrCustomField> findOkrCfListByOkrAndCfIds(Long companyId, Long okrId, Long type,
                                             List<Long> fieldIds,
                                             OkrCustomFieldConverterConfig converterConfig);

    /**
     * The findInJira flag is passed to the implementation along with lists of OKR ids and field
     * ids.
     */
    List<OkrCustomField> findOkrCfListByObjAndCfIds(Long companyId, List<Long> okrIds,
                                                    List<Long> cfIds, boolean findInJira,
                                                    OkrCustomFieldConverterConfig converterConfig);

    List<CustomFieldOption> findOptionsByIds(Long companyId, List<Long> optionsIds,
                                             CustomFieldOptionConverterConfig convertConfig);

    List<CustomField> findByIds(Long companyId, List<Long> fieldIds, Boolean expand,
                                CustomFieldConverterConfig config);

    List<OkrCustomField> findKrCfListByKrId(Long companyId, Long krId,
                                            OkrCustomFieldConverterConfig converterConfig);
    /**
     * Takes a Jira objective id and an objective id, and returns a single OkrCustomField.
     */
    OkrCustomField updateKrCfByTargetObj(Long companyId, Long jiraObjId, Long objId);

    List<OkrCustomField> findObjAndKrCfListByObjAndCfIds(Long companyId, List<Long> okrIds,
                                                          List<Long> cfIds,
                                                          OkrCustomFieldConverterConfig config);

    /**
     * Takes an objective id, a key result id and a list of field ids, plus an expand flag.
     */
    List<OkrCustomField> findOkrCustomFieldsByAnyOfObjIdKrIdCfId(Long companyId, Long okrId,
                                                                  Long krId, List<Long> cfIds,
                                                                  Boolean expand,
                                                                  OkrCustomFieldConverterConfig config);

    void hardDeleteOkrCustomField(Long companyId, Long fieldId);

    /**
     * Returns a map of Long to Long for the given Jira objective, objective and field ids.
     */
    Map<Long, Long> findOkrCfCount(Long companyId, Long jiraObjId, Long objId, List<Long> cfIds);
}
