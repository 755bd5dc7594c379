/*
 * Contract for a company's feedback format: a named message typed by an integer feedback type,
 * with a default flag and a sequence number, plus the storage names of its entity and columns.
 */
package com.lantetia.apps.persistence.entity.feedback;

import com.lantetia.apps.persistence.entity.Auditable;

public interface FeedbackFormat extends Auditable {
    String ENTITY_NAME = "up_fb_format";
    String ID = "id";
    String COMPANY_ID = "company_id";
    String NAME = "name";
    String MESSAGE = "message";
    String FEEDBACK_TYPE = "feedback_type";
    String DEFAULT_FORMAT = "default_format";
    String SEQUENCE = "sequence";

    Long getId();
    void setId(Long id);
    Long getCompanyId();
    void setCompanyId(Long companyId);
    String getName();
    void setName(String name);
    String getMessage();
    void setMessage(String message);
    Integer getFeedbackType();
    void setFeedbackType(Integer feedbackType);
    /**
     * Boxed types, so the default flag and sequence may be null.
     */
    Boolean getDefaultFormat();
    void setDefaultFormat(Boolean defaultFormat);
    Integer getSequence();
    void setSequence(Integer sequence);

}
