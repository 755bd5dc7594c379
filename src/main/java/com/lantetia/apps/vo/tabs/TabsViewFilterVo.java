package com.lantetia.apps.vo.tabs;

/**
 * Holds one String per tab plus a calendar view setting, all null until set; nothing here checks
 * or restricts their values.
 */
public class TabsViewFilterVo {
	private String myProfileTab;
	private String companyDirectoryTab;
	private String leavesTab;
	private String okrsTab;
	private String feedbackTab;
	private String formsTab;
	private String settingsTab;
	private String calendarTab;
	/**
	 * Unlike the tab fields, this is the chosen calendar view rather than a tab setting, and it is
	 * set through its own accessor pair.
	 */
	private String calendarView;

	public TabsViewFilterVo() {
	}

	/**
	 * Arguments are positional and all Strings, so swapping two of them compiles silently;
	 * calendarTab and calendarView come last.
	 */
	public TabsViewFilterVo(String myProfileTab, String companyDirectoryTab, String leavesTab, String okrsTab,
			String feedbackTab, String formsTab, String settingsTab, String calendarTab, String calendarView) {
		super();
		this.myProfileTab = myProfileTab;
		this.companyDirectoryTab = companyDirectoryTab;
		this.leavesTab = leavesTab;
		this.okrsTab = okrsTab;
		this.feedbackTab = feedbackTab;
		this.formsTab = formsTab;
		this.settingsTab = settingsTab;

		this.calendarTab = calendarTab;
		this.calendarView = calendarView;
	}

	/**
	 * @param myProfileTab the myProfileTab to set
	 */
	public void setMyProfileTab(String myProfileTab) {
		this.myProfileTab = myProfileTab;
	}

	/**
	 * @param companyDirectoryTab the companyDirectoryTab to set
	 */
	public void setCompanyDirectoryTab(String companyDirectoryTab) {
		this.companyDirectoryTab = companyDirectoryTab;
	}

	/**
	 * @param leavesTab the leavesTab to set
	 */
	public void setLeavesTab(String leavesTab) {
		this.leavesTab = leavesTab;
	}

	/**
	 * @param okrsTab the okrsTab to set
	 */
	public void setOkrsTab(String okrsTab) {
		this.okrsTab = okrsTab;
	}

	/**
	 * @param feedbackTab the feedbackTab to set
	 */
	public void setFeedbackTab(String feedbackTab) {
		this.feedbackTab = feedbackTab;
	}

	/**
	 * @param formsTab the formsTab to set
	 */
	public void setFormsTab(String formsTab) {
		this.formsTab = formsTab;
	}

	/**
	 * @param settingsTab the settingsTab to set
	 */
	public void setSettingsTab(String settingsTab) {
		this.settingsTab = settingsTab;
	}

	/**
	 * @return the myProfileTab
	 */
	public String getMyProfileTab() {
		return myProfileTab;
	}

	/**
	 * @return the companyDirectoryTab
	 */
	public String getCompanyDirectoryTab() {
		return companyDirectoryTab;
	}

	/**
	 * @return the leavesTab
	 */
	public String getLeavesTab() {
		return leavesTab;
	}

	/**
	 * @return the okrsTab
	 */
	public String getOkrsTab() {
		return okrsTab;
	}

	/**
	 * @return the feedbackTab
	 */
	public String getFeedbackTab() {
		return feedbackTab;
	}

	/**
	 * @return the formsTab
	 */
	public String getFormsTab() {
		return formsTab;
	}

	/**
	 * @return the settingsTab
	 */
	public String getSettingsTab() {
		return settingsTab;
	}

	/**
	 * @return the calendarTab
	 */
	public String getCalendarTab() {
		return calendarTab;
	}

	/**
	 * @param calendarTab the calendarTab to set
	 */
	public void setCalendarTab(String calendarTab) {
		this.calendarTab = calendarTab;
	}

	/**
	 * @return the calendarView
	 */
	public String getCalendarView() {
		return calendarView;
	}

	/**
	 * @param calendarView the calendarView to set
	 */
	public void setCalendarView(String calendarView) {
		this.calendarView = calendarView;
	}

}
