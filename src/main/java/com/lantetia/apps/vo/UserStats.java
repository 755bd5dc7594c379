package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answer statistics of one group of users for a form field: how often each choice (or rating)
 * was given, ordered by choice, with the lowest, highest and average value. FieldStats fills the
 * fields directly.
 */
public class UserStats implements Serializable {

	private static final long serialVersionUID = 2761630584315046113L;

	/**
	 * Keys are choices in ascending order; each value is the count of answers that gave that
	 * choice.
	 */
	TreeMap<Integer, Integer> frequency = new TreeMap<>();

	/**
	 * min, max and average stay 0 until set, also when there are no answers.
	 */
	int min;

	int max;

	double average;

	public UserStats() {
		super();
	}

	public TreeMap<Integer, Integer> getFrequency() {
		return frequency;
	}

	public void setFrequency(TreeMap<Integer, Integer> frequency) {
		this.frequency = frequency;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public double getAverage() {
		return average;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	/**
	 * Adds the counts of the first map into the second, choice by choice.
	 */
	public void mergeFrequencies(Map<Integer, Integer> from, Map<Integer, Integer> into) {
		// Example: from {3=2}, into {3=1, 4=5} gives into {3=3, 4=5}. into must be modifiable, and
		// a null count in from throws.
		from.forEach((key, count) -> into.merge(key, count, Integer::sum));
	}
}
