// Stand-in for the host's issue type: the fixed types of the stand-in host.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.avatar.Avatar;

public class IssueType {
	public static final IssueType TASK = new IssueType("10001", "Task", false);
	public static final IssueType SUB_TASK = new IssueType("10002", "Sub-task", true);
	public static final IssueType STORY = new IssueType("10003", "Story", false);
	public static final IssueType BUG = new IssueType("10004", "Bug", false);
	public static final IssueType EPIC = new IssueType("10000", "Epic", false);

	private final String id;
	private final String name;
	private final boolean subTask;

	public IssueType(String id, String name, boolean subTask) {
		this.id = id;
		this.name = name;
		this.subTask = subTask;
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
	 * Gives the name in this stub; Jira gives the type's translated description.
	 */
	public String getDescTranslation() {
		return name;
	}

	/** Relative to the base URL. */
	public String getIconUrl() {
		return "/images/icons/issuetypes/" + name.toLowerCase() + ".png";
	}

	public Avatar getAvatar() {
		return new Avatar(Long.valueOf(id));
	}

	public boolean isSubTask() {
		return subTask;
	}
}
