/*
 * Defines a confidence status record with a name, colour code, type, owning company and an integer
 * score range. Jackson deserializes JSON for this type into ConfidenceStatusVo. The string
 * constants give the snake_case names of the entity and of each property.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = ConfidenceStatusVo.class)
public interface ConfidenceStatus  extends Auditable {
    String ENTITY_NAME = "up_obj_conf_status";

    String ID            = "id";
    String NAME          = "name";
    String COLOR_CODE = "color_code";
    String CONF_STATUS_TYPE = "conf_status_type";
    String COMPANY_ID = "company_id";
    /**
     * The score range is the pair of bounds below, each stored and set on its own Integer
     * accessor.
     */
    String SCORE_RANGE_FROM = "score_range_from";
    String SCORE_RANGE_TO = "score_range_to";

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getColorCode();

    void setColorCode(String colorCode);

    Integer getConfStatusType();

    void setConfStatusType(Integer confStatusType);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Integer getScoreRangeFrom();

    void setScoreRangeFrom(Integer scoreRangeFrom);

    Integer getScoreRangeTo();

    void setScoreRangeTo(Integer scoreRangeTo);
}
