/*
 * Contract for a comment on one feedback entry, holding its company, optional parent id, text,
 * author, system-event flag, display values and per-viewer edit and delete flags, plus its storage
 * entity and column names.
 */
package com.lantetia.apps.persistence.entity.feedback;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;

public interface FeedbackComment extends Auditable {
    String ENTITY_NAME = "up_fb_comments";
    String ID = "id";
    String FEEDBACK_ID = "feedback_id";
    String PARENT_ID = "parent_id";
    String COMMENT = "comment";
    /**
     * FeedbackCommentResource.findAll sorts by this name ascending, so comments come back oldest
     * first.
     */
    String CREATED = "created";
    String IS_SYSTEM_EVENT ="is_system_event";
    String COMPANY_ID ="company_id";

    Long getCompanyId();
    void setCompanyId(Long companyId);
    Long getId();
    void setId(Long id);
    Feedback getFeedback();
    void setFeedback(Feedback feedback);
    Long getParentId();
    void setParentId(Long parentId);
    String getComment();
    void setComment(String comment);
    User getUser();
    void setUser(User user);
    String getDisplayDate();
    void setDisplayDate(String displayDate);
    Boolean getIsSystemEvent();
    void setIsSystemEvent(Boolean isSystemEvent);
    String getCreatedPretty();
    void setCreatedPretty(String createdPretty);
    /**
     * These are boxed Booleans, so null is a possible value distinct from false.
     */
    Boolean getHasEditAccess();
    void setHasEditAccess(Boolean hasEditAccess);
    Boolean getHasDeleteAccess();
    void setHasDeleteAccess(Boolean hasDeleteAccess);
}
