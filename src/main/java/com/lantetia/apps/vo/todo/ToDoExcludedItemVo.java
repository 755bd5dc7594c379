package com.lantetia.apps.vo.todo;

import com.lantetia.apps.persistence.entity.todo.ToDoExcludedItem;

/**
 * Value-object form of ToDoExcludedItem: an item (entity id and type) a user removed from the
 * to-do list.
 */
public class ToDoExcludedItemVo implements ToDoExcludedItem {

	private Long id;

	private Long companyId;

	private Long entityId;

	/**
	 * Kept as a Long, with no allowed range checked here.
	 */
	private Long type;

	private Long userId;

	@Override
	public Long getId() {
		return id;
	}

	@Override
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
	public Long getEntityId() {
		return entityId;
	}

	@Override
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	@Override
	public Long getType() {
		return type;
	}

	@Override
	public void setType(Long type) {
		this.type = type;
	}

	@Override
	public Long getUserId() {
		return userId;
	}

	@Override
	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
