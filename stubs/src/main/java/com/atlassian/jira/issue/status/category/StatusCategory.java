// Stand-in for the host's status category: to do, in progress or done, each with its colour.
package com.atlassian.jira.issue.status.category;

public class StatusCategory {
	public static final StatusCategory TO_DO = new StatusCategory(2L, "new", "To Do", "blue-gray");
	public static final StatusCategory IN_PROGRESS = new StatusCategory(4L, "indeterminate", "In Progress", "yellow");
	public static final StatusCategory COMPLETE = new StatusCategory(3L, "done", "Done", "green");

	private final Long id;
	private final String key;
	private final String name;
	private final String colorName;

	public StatusCategory(Long id, String key, String name, String colorName) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.colorName = colorName;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the name untranslated here; Jira translates it for the user's locale.
	 */
	public String getTranslatedName() {
		return name;
	}

	public String getColorName() {
		return colorName;
	}
}
