package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.ObjectiveCommentSerializer;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Set;

/**
 * Jackson reads comments as ObjectiveCommentVo and writes them through ObjectiveCommentSerializer,
 * so a new field has to be added to both to appear in JSON in either direction.
 */
@JsonDeserialize(as=ObjectiveCommentVo.class)
@JsonSerialize(using=ObjectiveCommentSerializer.class)
public interface ObjectiveComment extends Auditable {
	public static final String ENTITY_NAME = "up_obj_comments";
	public static final String ID = "id";
	public static final String MESSAGE = "message";
	public static final String OBJECTIVE_ID = "objective_id";
	public static final String OKR_ID = "okr_id";
	public static final String SHARED_WITH = "shared_with";
	public static final String EVENT = "event";
	public static final String KR_TYPE = "kr_type";
	/**
	 * Join table linking a comment to the users it is shared with; OBJECTIVE_COMMENT_ID and
	 * USER_ID are its columns.
	 */
	public static final String OBJECTIVE_COMMENTS_SHARING_ENTITY_NAME = "up_obj_com_sharing";
	public static final String OBJECTIVE_COMMENT_ID = "obj_comment_id";
	public static final String USER_ID = "user_id";
	public static final String CREATED = "created";
	public static final String COMPANY_ID = "company_id";

	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public Long getId();
	public void setId(Long id);
	public String getComment();
	public void setComment(String comment);
	public Objective getObjective();
	public void setObjective(Objective objective);
	public KeyResult getKeyResult();
	public void setKeyResult(KeyResult keyResult);
	/**
	 * Sharing mode stored in the shared_with column as a number, held apart from the explicit user
	 * set in getSharedUsers.
	 */
	public Long getSharedWith();
	public void setSharedWith(Long sharedWith);
	public Long getEvent();
	public void setEvent(Long event);
	public Long getKrType();
	public void setKrType(Long krType);
	public Set<? extends User> getSharedUsers();
	public User getUser();
	public void setUser(User user);
	public Boolean getHasEditAccess();
	public void setHasEditAccess(Boolean hasEditAccess);
	public Boolean getHasDeleteAccess();
	public void setHasDeleteAccess(Boolean hasDeleteAccess);
	public String getDisplayDate();
	public void setDisplayDate(String displayDate);
	public void setSharedUsers(Set<? extends User> users);
	public Boolean getIsSystemEvent();
	public void setIsSystemEvent(Boolean isSystemEvent);



}
