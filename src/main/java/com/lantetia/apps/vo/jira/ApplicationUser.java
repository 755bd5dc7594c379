/*
 * Plain holder for a Jira user's identifiers, display name and app status, with a short toString.
 */
package com.lantetia.apps.vo.jira;

/**
 * Jira user as handed to the UI: id, account id, key, display name and the app's user status.
 */
public class ApplicationUser {

	/**
	 * The numeric id, accountId and key are separate identifiers filled independently; any of them
	 * may be null.
	 */
	private Long id;
	private String accountId;
	private String key;
	private String displayName;
	private Integer status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Prints only key, displayName and status; id and accountId are left out, so two users
		// with the same key and name print alike.
		return "ApplicationUser [key=" + key + ", displayName=" + displayName + ", status=" + status + "]";
	}
}
