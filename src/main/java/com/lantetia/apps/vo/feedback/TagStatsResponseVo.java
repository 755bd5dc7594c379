/*
 * Plain holder for one tag's display data, its name, colour and enabled flag, together with the
 * given and received feedback counts.
 */
package com.lantetia.apps.vo.feedback;

/**
 * Feedback count for one tag: how many feedbacks with the tag were given (and received).
 */
public class TagStatsResponseVo {

	private String name;
	private String colorCode;
	/**
	 * A primitive boolean with an isEnabled getter, so by JavaBeans convention the property is
	 * named "enabled"; it reads as false until set.
	 */
	private boolean enabled;
	/**
	 * Primitive counts default to 0, so a tag with no matching feedback needs no explicit setter
	 * call.
	 */
	private long givenCount;
	private long receivedCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getGivenCount() {
		return givenCount;
	}

	public void setGivenCount(long givenCount) {
		this.givenCount = givenCount;
	}

	public long getReceivedCount() {
		return receivedCount;
	}

	public void setReceivedCount(long receivedCount) {
		this.receivedCount = receivedCount;
	}
}
