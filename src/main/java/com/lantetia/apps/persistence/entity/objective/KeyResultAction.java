/*
 * Describes an action item under a key result: title, due date, owner, linked issue, type and a
 * progress value, scoped by company and carrying a deleted flag. It points to its parent through
 * getKeyResult, matching the element type of KeyResult's children list, and Jackson deserializes
 * it as KeyResultActionVo.
 */
package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.jira.Comment;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

@JsonDeserialize(as = KeyResultActionVo.class)
public interface KeyResultAction extends Auditable {
    String ENTITY_NAME = "up_obj_kr_actions";

    String ID             = "id";
    String KEY_RESULT_ID  = "key_result_id";
    String TITLE          = "title";
    String IS_DELETED     = "is_deleted";
    String DUE_DATE       = "due_date";
    /**
     * IS_COMPLETE has no matching accessor in this interface. getIsAction, getIsVisible, the user
     * accessors and the comment accessors have no name constant.
     */
    String IS_COMPLETE    = "is_complete";
    String ISSUE_DETAILS  = "issue_details";
    String ISSUE_ID       = "issue_id";
    String OWNER_ID       = "owner_id";
    String TYPE           = "action_type";
    /**
     * Progress maps to the progress_percentage name, the same string KeyResult uses for
     * PROGRESS_PERCENTAGE.
     */
    String PROGRESS          = "progress_percentage";
    String COMPANY_ID     = "company_id";

    Long getCompanyId();

    void setCompanyId(Long companyId);

    Long getId();

    void setId(Long id);

    KeyResult getKeyResult();

    void setKeyResult(KeyResult keyResult);

    String getTitle();

    void setTitle(String title);

    Boolean getIsDeleted();

    void setIsDeleted(Boolean isDeleted);

    Date getDueDate();

    void setDueDate(Date dueDate);

    String getIssueDetails();

    void setIssueDetails(String issueDetails);

    Long getIssueId();

    void setIssueId(Long issueId);

    User getOwner();

    void setOwner(User owner);

    Boolean getIsAction();

    void setIsAction(Boolean isAction);

    Long getType();

    void setType(Long type);

    Double getProgress();

    void setProgress(Double progress);

    User getCreatedByUser();

    void setCreatedByUser(User createdByUser);

    User getModifiedByUser();

    void setModifiedByUser(User modifiedByUser);

    /**
     * Display due date has no setter here, so its string form comes from the implementation.
     */
    String getDisplayDueDate();

    Boolean getIsVisible();

    void setIsVisible(Boolean isVisible);

    String getIssueUrl();

    void setIssueUrl(String issueUrl);
    
    Comment getLatestComment();
	void setLatestComment(Comment latestIssueComment);
}
