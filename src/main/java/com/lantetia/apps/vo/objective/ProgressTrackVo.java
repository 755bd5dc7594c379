package com.lantetia.apps.vo.objective;

import java.util.Date;
import java.util.Objects;

/**
 * One point of an OKR progress chart: a date, the actual progress then (null when not reached yet)
 * and the expected progress for that date (null outside the start-due range).
 */
public class ProgressTrackVo {

	private Date created;
	private Double actual;
	private Double expected;

	public ProgressTrackVo() {
		super();
	}

	public ProgressTrackVo(Date created, Double actual, Double expected) {
		super();
		this.created = created;
		this.actual = actual;
		this.expected = expected;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Double getActual() {
		return actual;
	}

	public void setActual(Double actual) {
		this.actual = actual;
	}

	public Double getExpected() {
		return expected;
	}

	public void setExpected(Double expected) {
		this.expected = expected;
	}

	/**
	 * Hash and equality use all three fields, so two points for the same date with different
	 * values are distinct.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(created, actual, expected);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProgressTrackVo other = (ProgressTrackVo) obj;
		// Dates compare by their millisecond value, so points on the same day at different times
		// differ.
		return Objects.equals(created, other.created) && Objects.equals(actual, other.actual)
				&& Objects.equals(expected, other.expected);
	}
}
