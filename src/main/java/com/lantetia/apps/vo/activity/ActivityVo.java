/*
 * Value object for an activity record, implementing Activity. Each record ties an actor id to an
 * entity id and type, with an optional child entity id, an activity type code and free text, all
 * scoped by company. New activities use the six-argument constructor, which has no id, and stored
 * ones use the seven-argument constructor.
 */
package com.lantetia.apps.vo.activity;

import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of Activity: who (actor) did what (activity type) to which entity, with an
 * optional child entity (e.g. a comment) and free info text.
 */
public class ActivityVo extends AuditableVo implements Activity {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long actorId;

	private Long entityId;

	private Long entityType;

	private Long childEntityId;

	private Long activityType;

	/**
	 * Free text that nothing in this class interprets.
	 */
	private String info;

	public ActivityVo() {
		super();
	}

	public ActivityVo(Long companyId, Long actorId, Long entityId, Long entityType, Long childEntityId,
			Long activityType) {
		// Delegates with a null id, which marks the activity as not yet stored.
		this(null, companyId, actorId, entityId, entityType, childEntityId, activityType);
	}

	/**
	 * Takes its arguments in the order id, companyId, actorId, entityId, entityType,
	 * childEntityId, activityType. All of them are Long, so swapped arguments still compile.
	 */
	public ActivityVo(Long id, Long companyId, Long actorId, Long entityId, Long entityType, Long childEntityId,
			Long activityType) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.actorId = actorId;
		this.entityId = entityId;
		this.entityType = entityType;
		this.childEntityId = childEntityId;
		this.activityType = activityType;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public Long getActorId() {
		return actorId;
	}

	@Override
	public void setActorId(Long actorId) {
		this.actorId = actorId;
	}

	@Override
	public Long getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	@Override
	public Long getEntityType() {
		return entityType;
	}

	@Override
	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	@Override
	public Long getChildEntityId() {
		return childEntityId;
	}

	@Override
	public void setChildEntityId(Long childEntityId) {
		this.childEntityId = childEntityId;
	}

	@Override
	public Long getActivityType() {
		return activityType;
	}

	@Override
	public void setActivityType(Long activityType) {
		this.activityType = activityType;
	}

	@Override
	public String getInfo() {
		return info;
	}

	@Override
	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		// companyId and info are left out of the text, so two records that differ only in those
		// fields print the same.
		return "ActivityVo [id=" + id + ", actorId=" + actorId + ", entityId=" + entityId + ", entityType="
				+ entityType + ", childEntityId=" + childEntityId + ", activityType=" + activityType + "]";
	}
}
