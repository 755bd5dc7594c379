/*
 * A node in an objective hierarchy tree, identified by id and parentId and carrying team, owner
 * and unit ids. Each node starts with an empty mutable child list, and addChild appends in call
 * order. Callers build the tree by linking nodes themselves, since nothing here matches parentId
 * to id or checks for duplicates.
 */
package com.lantetia.apps.vo.objective;

import java.util.ArrayList;
import java.util.List;

public class HierarchyViewNode {

	private Long id;
	private Long parentId;
	private Long teamId;
	private Long ownerId;
	private Long unitId;

	private List<HierarchyViewNode> children;

	public HierarchyViewNode(Long id, Long parentId, Long teamId, Long ownerId, Long unitId) {
		this.id = id;
		this.parentId = parentId;
		this.teamId = teamId;
		this.ownerId = ownerId;
		this.unitId = unitId;
		this.children = new ArrayList<>();
	}

	public Long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}

	public Long getTeamId() {
		return teamId;
	}

	public Long getOwner() {
		return ownerId;
	}

	public Long getUnitId() {
		return unitId;
	}

	/**
	 * Returns the live list, so changes made through it alter this node's children directly.
	 */
	public List<HierarchyViewNode> getChildren() {
		return children;
	}

	public void addChild(HierarchyViewNode c) {
		children.add(c);
	}
	
	@Override
	public String toString() {
		// Printing children calls each child's toString, so the output covers the whole subtree
		// below this node.
		return "HierarchyViewNode [id=" + id + ", parentId=" + parentId + ", teamId=" + teamId + ", ownerId=" + ownerId
				+ ", children=" + children + "]";
	}


}
