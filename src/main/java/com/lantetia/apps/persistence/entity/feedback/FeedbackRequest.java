/*
 * Contract for a feedback request naming a reviewer, the user the feedback is for and who it is
 * by. It also holds a creator, a message, an optional resource and trigger source, a link to one
 * feedback, a responded flag and a per-viewer delete flag, plus storage names.
 */
package com.lantetia.apps.persistence.entity.feedback;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.feedback.ResourceDetails;

public interface FeedbackRequest extends Auditable {

    /**
     * These direction codes are Strings, so comparing them with an Integer such as 1 via equals is
     * always false.
     */
    String REQUEST_TYPE_SEND= "1";
    String REQUEST_TYPE_RECEIVED = "2";
    String ID  ="id";
    String ENTITY_NAME = "up_fb_requests";
    String COMPANY_ID = "company_id";
    String MESSAGE = "message";
    String REVIWER = "reviewer_id";
    String FEEDBACK_FOR = "feedback_for_id";
    String RESOURCE_ID = "resource_id";
    String RESOURCE_TYPE = "resource_type";
    String TRIGGER_SOURCE  ="trigger_source";

    Long getId();
    Long getCompanyId();
    void setCompanyId(Long companyId);
    User getFeedbackFor();
	void setFeedbackFor(User fbFor);
	User getReviewer();
	void setReviewer(User reviewer);
	User getFeedbackBy();
	void setFeedbackBy(User fbBy);
	String getCreatedPretty();
    void setCreatedPretty(String createdPretty);
    /**
     * Feedback exposes getFeedbackRequest, so the two entities can each reach the other.
     */
    void setFeedback(Feedback feedback);
    Feedback getFeedback();
    User getCreator();
	void setCreator(User creator);
	String getDisplayDate();
	void setDisplayDate(String displayDate);
	String getMessage();
	void setMessage(String message);
	void setResourceId(String resourceId);
	String getResourceId();
	String getResourceType();
	void setResourceType(String resourceType);
    Long getTriggerSourceType();
    void setTriggerSourceType(Long triggerSourceType);
	ResourceDetails getResource();
    void setResource(ResourceDetails resource);
	boolean getIsResponded();
	void setIsResponded(boolean isResponded);

	boolean getCanDelete();
	void setCanDelete(boolean canDelete);

}
