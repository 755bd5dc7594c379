/*
 * Collects pie chart data in three parallel lists, where the entries at the same index in labels,
 * values and bgColors together describe one slice.
 */
package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of a pie chart gadget: one label, value and background colour per slice, in slice order.
 */
public class PieChartVo implements Serializable {

	private static final long serialVersionUID = 158500155895822726L;

	private List<String> labels = new ArrayList<>();
	private List<Integer> values = new ArrayList<>();
	private List<String> bgColors = new ArrayList<>();

	public PieChartVo() {
		super();
	}

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<Integer> getValues() {
		return values;
	}

	public void setValues(List<Integer> values) {
		this.values = values;
	}

	public List<String> getBgColors() {
		return bgColors;
	}

	public void setBgColors(List<String> bgColors) {
		this.bgColors = bgColors;
	}

	/**
	 * Each add method appends on its own, so callers must add one label, one value and one colour
	 * per slice, in the same order. Adding label "A" with value 4 but no colour leaves the colour
	 * list one entry short.
	 */
	public void addLabel(String label) {
		labels.add(label);
	}

	public void addValue(Integer value) {
		values.add(value);
	}

	public void addBgColor(String bgColor) {
		bgColors.add(bgColor);
	}

}
