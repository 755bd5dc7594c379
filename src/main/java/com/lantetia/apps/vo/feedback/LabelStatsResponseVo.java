/*
 * Plain holder pairing a label's id and name with a feedback count, with no logic beyond getters
 * and setters.
 */
package com.lantetia.apps.vo.feedback;

/**
 * Feedback count for one label.
 */
public class LabelStatsResponseVo {

	private Long id;
	private String name;
	/**
	 * A primitive long, so an unset count reads as 0 rather than null.
	 */
	private long count;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
