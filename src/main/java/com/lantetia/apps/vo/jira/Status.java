/*
 * Pairs a status name with a StatusCategory object. Both are stored as passed, so a null category
 * or a null colour name reaches callers unchanged.
 */
package com.lantetia.apps.vo.jira;

/**
 * Issue status: its name and category.
 */
public class Status {

	private String name;
	/**
	 * The setter stores the reference it is given, so later changes to the same StatusCategory
	 * object show through this status.
	 */
	private StatusCategory statusCategory;

	public Status() {
		super();
	}

	public Status(String name, StatusCategory statusCategory) {
		super();
		this.name = name;
		this.statusCategory = statusCategory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StatusCategory getStatusCategory() {
		return statusCategory;
	}

	public void setStatusCategory(StatusCategory statusCategory) {
		this.statusCategory = statusCategory;
	}
}
