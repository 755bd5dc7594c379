/*
 * Pairs a display label with the options shown under it; the type parameter lets the same holder
 * carry any option type, and the list is stored as given, not copied.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A labelled group of options for a grouped select in the UI.
 */
public class GroupedSelectOptionVo<T> implements Serializable {

	private static final long serialVersionUID = 5762349582590282454L;

	private String label;
	private List<T> options;

	public GroupedSelectOptionVo() {
		super();
	}

	public GroupedSelectOptionVo(String label, List<T> options) {
		super();
		this.label = label;
		this.options = options;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<T> getOptions() {
		return options;
	}

	public void setOptions(List<T> options) {
		this.options = options;
	}

}
