package com.lantetia.apps.vo.jira;

/**
 * Issue priority as shown in the UI: only its icon.
 */
public class Priority {

	/**
	 * Only the icon URL; getIssueDetails writes "" when it is null.
	 */
	private String iconUrl;

	public Priority() {
		super();
	}

	public Priority(String iconUrl) {
		super();
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
