package com.lantetia.apps.vo;

/**
 * A picker option for an objective cycle.
 */
public class ObjectiveCyclePickerVo<T> extends PickerVo<T> {

	private static final long serialVersionUID = 5372419035402865294L;


	/**
	 * Only a no-argument constructor; set value and label through the setters.
	 */
	public ObjectiveCyclePickerVo() {
		super();
	}

}
