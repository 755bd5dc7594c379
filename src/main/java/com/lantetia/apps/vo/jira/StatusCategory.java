package com.lantetia.apps.vo.jira;

/**
 * Status category: only its colour name is kept.
 */
public class StatusCategory {

	/**
	 * getIssueDetails writes this as statusCategoryColor, or "" when it is null.
	 */
	private String colorName;

	public StatusCategory() {
		super();
	}

	public StatusCategory(String colorName) {
		super();
		this.colorName = colorName;
	}

	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}
}
