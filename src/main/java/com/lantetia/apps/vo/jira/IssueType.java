/*
 * Describes an issue type by name, subtask flag and icon URL, set through the constructor or the
 * setters.
 */
package com.lantetia.apps.vo.jira;

public class IssueType {

	private String name;
	private boolean subtask;
	private String iconUrl;
	
	public IssueType(String name, boolean subtask, String iconUrl) {
		super();
		this.name = name;
		this.subtask = subtask;
		this.iconUrl = iconUrl;
	}
	
	public String getName() {
		return name;
	}
	public boolean isSubtask() {
		return subtask;
	}
	
	

	public void setName(String name) {
		this.name = name;
	}

	public void setSubtask(boolean subtask) {
		this.subtask = subtask;
	}
	
	

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	

	/**
	 * Matches only the exact, case-sensitive name Epic: a null name gives false, and so does epic.
	 */
	public boolean isEpic()
	{
		return this.name!=null? this.name.equals("Epic"):false;
	}

	@Override
	public String toString() {
		return "IssueType [iconUrl=" + iconUrl + ", name=" + name + ", subtask=" + subtask + "]";
	}

	
	
}
