/*
 * Describes one selectable option for a UI picker and is generic in its value type; the objective
 * cycle picker subclass reuses it without changes.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;

/**
 * An option of a picker in the UI: its value, label, whether it is deleted and, for users, the
 * user's status.
 */
public class PickerVo<T> implements Serializable {

	private static final long serialVersionUID = 7600051145533145173L;

	private T value;
	private String label;
	/**
	 * A primitive, so an option counts as not deleted unless a constructor or setter says
	 * otherwise.
	 */
	private boolean deleted;
	private Integer status;

	public PickerVo() {
		super();
	}

	public PickerVo(T value, String label, boolean deleted) {
		super();
		this.value = value;
		this.label = label;
		this.deleted = deleted;
	}

	/**
	 * Chains to the three-argument constructor; when that constructor is used directly, status
	 * stays null.
	 */
	public PickerVo(T value, String label, boolean deleted, Integer status) {
		this(value, label, deleted);
		this.status = status;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
