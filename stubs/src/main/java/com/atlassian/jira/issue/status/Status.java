// Stand-in for the host's issue status: the fixed statuses of the stand-in host.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public class Status {
	public static final Status TO_DO = new Status("10000", "To Do", StatusCategory.TO_DO);
	public static final Status IN_PROGRESS = new Status("3", "In Progress", StatusCategory.IN_PROGRESS);
	public static final Status DONE = new Status("10001", "Done", StatusCategory.COMPLETE);

	private final String id;
	private final String name;
	private final StatusCategory statusCategory;

	public Status(String id, String name, StatusCategory statusCategory) {
		this.id = id;
		this.name = name;
		this.statusCategory = statusCategory;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNameTranslation() {
		return name;
	}

	/**
	 * Gives the name, not a description, in this stub; Jira gives the status's translated
	 * description.
	 */
	public String getDescTranslation() {
		return name;
	}

	/** Relative to the base URL. */
	public String getIconUrl() {
		return "/images/icons/statuses/generic.png";
	}

	public StatusCategory getStatusCategory() {
		return statusCategory;
	}
}
