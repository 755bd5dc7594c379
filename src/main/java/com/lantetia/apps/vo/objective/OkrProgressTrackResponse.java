/*
 * Holds a set of ProgressTrackVo entries together with actual and expected figures. The
 * constructor is private, so instances come from createInstance, which starts with an empty set
 * and both figures at zero.
 */
package com.lantetia.apps.vo.objective;

import java.util.LinkedHashSet;
import java.util.Set;

public class OkrProgressTrackResponse {
	
	private Set<ProgressTrackVo> data;
	
	private Double actual;
	
	private Double expected;
	
	private OkrProgressTrackResponse(Set<ProgressTrackVo> data, Double actual, Double expected) {		
		this.data = data;
		this.actual = actual;
		this.expected = expected;		
	}
	
	public static OkrProgressTrackResponse createInstance() {
		// LinkedHashSet keeps entries in insertion order and drops duplicates according to
		// ProgressTrackVo equality; setData can still replace it with any Set.
		return new OkrProgressTrackResponse(new LinkedHashSet<>(), 0D, 0D);
	}

	public Set<ProgressTrackVo> getData() {
		return data;
	}

	public void setData(Set<ProgressTrackVo> data) {
		this.data = data;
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
}
