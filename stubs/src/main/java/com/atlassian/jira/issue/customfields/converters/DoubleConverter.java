// Stand-in for the host's number converter: a number as index text that sorts like the number.
package com.atlassian.jira.issue.customfields.converters;

import org.springframework.stereotype.Component;

@Component
public class DoubleConverter {
	/** 16 hex digits whose text order is the numeric order. */
	public String getStringForLucene(double value) {
		long bits = Double.doubleToLongBits(value);
		bits ^= (bits >> 63) & Long.MAX_VALUE;
		return String.format("%016x", bits ^ Long.MIN_VALUE);
	}
}
