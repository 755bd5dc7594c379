/*
 * Carries one activity-stream row out to callers. The constructor takes the stored columns, and
 * the display parts (entity, actor, createdPretty and info) are attached afterwards through
 * setters. The type parameter T is whatever object the entity id and type point at, so one class
 * serves every kind of activity.
 */
package com.lantetia.apps.vo.activity;

import com.lantetia.apps.vo.UserVo;

import java.util.Date;

/**
 * One entry of an activity stream: the stored activity row plus the app object it concerns
 * (entity, e.g. a FeedbackActivity or OKRActivity) and its creation time for display.
 */
public class ActivityResponseVo<T> {

	private Long id;
	private Long actorId;
	private Long entityId;
	private Long entityType;
	private Long childEntityId;
	private Long activityType;
	private Date created;
	private String createdPretty;
	private String info;
	/**
	 * Its type is the caller's choice of T; nothing here checks it against entityType.
	 */
	private T entity;
	/**
	 * The resolved user behind actorId. The id and the user are set separately, and nothing here
	 * keeps them in step.
	 */
	private UserVo actor;

	public ActivityResponseVo() {
		super();
	}

	/**
	 * Fills only the ids, the types and the timestamp. info, createdPretty, entity and actor stay
	 * null until their setters are called.
	 */
	public ActivityResponseVo(Long id, Long actorId, Long entityId, Long entityType, Long childEntityId,
			Long activityType, Date created) {
		super();
		this.id = id;
		this.actorId = actorId;
		this.entityId = entityId;
		this.entityType = entityType;
		this.childEntityId = childEntityId;
		this.activityType = activityType;
		this.created = created;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getActorId() {
		return actorId;
	}

	public void setActorId(Long actorId) {
		this.actorId = actorId;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getEntityType() {
		return entityType;
	}

	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	public Long getChildEntityId() {
		return childEntityId;
	}

	public void setChildEntityId(Long childEntityId) {
		this.childEntityId = childEntityId;
	}

	public Long getActivityType() {
		return activityType;
	}

	public void setActivityType(Long activityType) {
		this.activityType = activityType;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getCreatedPretty() {
		return createdPretty;
	}

	public void setCreatedPretty(String createdPretty) {
		this.createdPretty = createdPretty;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public T getEntity() {
		return entity;
	}

	public void setEntity(T entity) {
		this.entity = entity;
	}

	public UserVo getActor() {
		return actor;
	}

	public void setActor(UserVo actor) {
		this.actor = actor;
	}
}
