/*
 * Carries the criteria for a query over views: owner ids, a system flag, search text, owner status
 * and visibility codes, a permission-check switch and the logged-in user. It is a plain mutable
 * bean with no validation, so every reference field starts as null and checkPermissions starts as
 * false.
 */
package com.lantetia.apps.vo.view;

import com.lantetia.apps.persistence.entity.directory.User;

import java.util.List;

public class ViewFilter {

	private List<Long> owners;
	private Boolean system;
	private String searchBy;
	private List<Integer> ownerStatuses;
	private List<Integer> visibilities;
	private boolean checkPermissions;
	private User loggedInUser;

	public List<Long> getOwners() {
		return owners;
	}

	public void setOwners(List<Long> owners) {
		this.owners = owners;
	}

	/**
	 * Returns the boxed field, so it is null when the flag was never set; unboxing it without a
	 * null check throws.
	 */
	public Boolean isSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}

	public List<Integer> getOwnerStatuses() {
		return ownerStatuses;
	}

	public void setOwnerStatuses(List<Integer> ownerStatuses) {
		this.ownerStatuses = ownerStatuses;
	}

	public List<Integer> getVisibilities() {
		return visibilities;
	}

	public void setVisibilities(List<Integer> visibilities) {
		this.visibilities = visibilities;
	}

	public boolean isCheckPermissions() {
		return checkPermissions;
	}

	public void setCheckPermissions(boolean checkPermissions) {
		this.checkPermissions = checkPermissions;
	}

	public User getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(User loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

}
