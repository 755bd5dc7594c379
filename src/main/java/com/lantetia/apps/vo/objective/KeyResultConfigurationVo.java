/*
 * Holds key-result configuration as a plain mutable bean: Boolean switches plus the epic, nonEpic
 * and cronExpression strings, with getters and setters and no validation. The public string
 * constants are fixed keys grouped by EPIC and NON_EPIC prefixes. No code in this class reads the
 * constants itself.
 */
package com.lantetia.apps.vo.objective;

public class KeyResultConfigurationVo {

    /**
     * The values are the literal keys. Changing one changes the string that any code referring to
     * the constant will use.
     */
    public static final String UI_PARAM_EPIC_SUB_TASK_PROG_FIELD_ID 	= "epicSubTaskProgFieldId";
	public static final String UI_PARAM_EPIC_SUB_TASK_WTG_FIELD_ID 		= "epicSubTaskWtgFieldId";
	public static final String UI_PARAM_EPIC_SUB_TASK_DEFAULT_WTG 		= "epicSubTaskDefaultWtg";
	public static final String UI_PARAM_EPIC_ISSUE_PROG_FIELD_ID 		= "epicIssueProgFieldId";
	public static final String UI_PARAM_EPIC_ISSUE_WTG_FIELD_ID 		= "epicIssueWtgFieldId";
	public static final String UI_PARAM_EPIC_ISSUE_DEFAULT_WTG 			= "epicIssueDefaultWtg";
	public static final String UI_PARAM_EPIC_FIELD_PROG_FIELD_ID 		= "epicFieldProgFieldId";

	public static final String UI_PARAM_NON_EPIC_SUB_TASK_PROG_FIELD_ID = "nonEpicSubTaskProgFieldId";
	public static final String UI_PARAM_NON_EPIC_SUB_TASK_WTG_FIELD_ID 	= "nonEpicSubTaskWtgFieldId";
	public static final String UI_PARAM_NON_EPIC_SUB_TASK_DEFAULT_WTG 	= "nonEpicSubTaskDefaultWtg";
	public static final String UI_PARAM_NON_EPIC_FIELD_PROG_FIELD_ID 	= "nonEpicFieldProgFieldId";

	/**
	 * Its value matches the cronExpression property name below.
	 */
	public static final String UI_PARAM_CRON_EXPRESSION = "cronExpression";

	/**
	 * All switches are Boolean objects that start null, so callers must handle null as well as
	 * TRUE and FALSE.
	 */
	private Boolean enableKr;
	private Boolean enableMetricKr;
	private Boolean metricAction;
	private Boolean enableToDoKr;
	private Boolean todoAction;
	private Boolean enableIssueAsKr;
	private String epic;
	private String nonEpic;
	private String cronExpression;

    public KeyResultConfigurationVo(){}

	/**
	 * Sets seven of the nine fields. enableMetricKr and enableToDoKr are not parameters and stay
	 * null until their setters run.
	 */
	public KeyResultConfigurationVo(Boolean enableKr, Boolean metricAction, Boolean todoAction,
			Boolean enableIssueAsKr, String epic, String nonEpic, String cronExpression) {
		super();
		this.enableKr = enableKr;
		this.metricAction = metricAction;
		this.todoAction = todoAction;
		this.enableIssueAsKr = enableIssueAsKr;
		this.epic = epic;
		this.nonEpic = nonEpic;
		this.cronExpression = cronExpression;
	}

	public Boolean getEnableKr() {
		return enableKr;
	}

	public void setEnableKr(Boolean enableKr) {
		this.enableKr = enableKr;
	}

	public Boolean getMetricAction() {
		return metricAction;
	}

	public void setMetricAction(Boolean metricAction) {
		this.metricAction = metricAction;
	}

	public Boolean getTodoAction() {
		return todoAction;
	}

	public void setTodoAction(Boolean todoAction) {
		this.todoAction = todoAction;
	}

	public Boolean getEnableIssueAsKr() {
		return enableIssueAsKr;
	}

	public void setEnableIssueAsKr(Boolean enableIssueAsKr) {
		this.enableIssueAsKr = enableIssueAsKr;
	}

	public String getEpic() {
		return epic;
	}

	public void setEpic(String epic) {
		this.epic = epic;
	}

	public String getNonEpic() {
		return nonEpic;
	}

	public void setNonEpic(String nonEpic) {
		this.nonEpic = nonEpic;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Boolean getEnableMetricKr() {
		return enableMetricKr;
	}

	public void setEnableMetricKr(Boolean enableMetricKr) {
		this.enableMetricKr = enableMetricKr;
	}

	public Boolean getEnableToDoKr() {
		return enableToDoKr;
	}

	public void setEnableToDoKr(Boolean enableToDoKr) {
		this.enableToDoKr = enableToDoKr;
	}
}
