package com.lantetia.apps.vo.objective;

/**
 * One change shown in an objective's history: the action, the JSON value (rewritten for display)
 * and the history type; for custom-field changes also the custom field.
 */
public class ObjectiveHistoryItemVo {

	private String action;
	private String value;
	private Long type;
	private CustomFieldVo customField;

	public ObjectiveHistoryItemVo() {
		super();
	}

	/**
	 * Leaves customField null. A caller describing a custom-field change has to call
	 * setCustomField afterwards. For any other change the field stays null.
	 */
	public ObjectiveHistoryItemVo(String action, String value, Long type) {
		super();
		this.action = action;
		this.value = value;
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public CustomFieldVo getCustomField() {
		return customField;
	}

	public void setCustomField(CustomFieldVo customField) {
		this.customField = customField;
	}
}
