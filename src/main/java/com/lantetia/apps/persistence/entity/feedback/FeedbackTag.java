/*
 * Contract for a company's feedback tag with name, description, ordering sequence, color code and
 * enabled flag, plus the storage names of its entity and columns. A Feedback holds at most one tag
 * through getTag.
 */
package com.lantetia.apps.persistence.entity.feedback;

import com.lantetia.apps.persistence.entity.Auditable;

public interface FeedbackTag extends Auditable {

    String ENTITY_NAME = "up_fb_tag";
    String ID = "id";
    String COMPANY_ID = "company_id";
    String NAME = "name";
    String DESCRIPTION = "description";
    String SEQUENCE = "sequence";
    String COLOR_CODE = "color_code";
    String IS_ENABLED = "is_enabled";

    Long getId();
    void setId(Long id);
    Long getCompanyId();
    void setCompanyId(Long companyId);
    String getName();
    void setName(String name);
    String getDescription();
    void setDescription(String description);
    Integer getSequence();
    void setSequence(Integer sequence);
    String getColorCode();
    void setColorCode(String colorCode);
    Boolean getIsEnabled();
    void setIsEnabled(Boolean isEnabled);
    /**
     * Unlike the other properties, IsAssociated has no column constant above.
     */
    Boolean getIsAssociated();
    void setIsAssociated(Boolean isAssociated);

}
