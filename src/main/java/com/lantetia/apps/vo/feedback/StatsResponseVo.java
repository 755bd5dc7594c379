/*
 * Carries feedback statistics for one response: six counters, tag and label breakdowns, and a
 * trend table. The constructor starts every list empty, so callers can append to the getters'
 * results without null checks. initializeTrendStats seeds the trend table with one zeroed row per
 * period. Other code can then update the counters in place by row and column.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.util.DateRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StatsResponseVo {
	private long receivedCount;
	private long givenCount;
	private long sharedCount;
	private long requestSentCount;
	private long requestReceivedCount;
	private long notesCount;
	private List<TagStatsResponseVo> tagStats;
	private List<LabelStatsResponseVo> givenLabelStats;
	private List<LabelStatsResponseVo> receivedLabelStats;
	/**
	 * Each inner list is a table row: a String period name at index 0, then numeric counters at
	 * indexes 1 to 5.
	 */
	private List<List<Object>> trendStats;

	public StatsResponseVo() {
		tagStats = new ArrayList<TagStatsResponseVo>();
		givenLabelStats = new ArrayList<LabelStatsResponseVo>();
		receivedLabelStats = new ArrayList<LabelStatsResponseVo>();
		trendStats = new ArrayList<List<Object>>();
	}

	public long getReceivedCount() {
		return receivedCount;
	}

	public void setReceivedCount(long receivedCount) {
		this.receivedCount = receivedCount;
	}

	public long getGivenCount() {
		return givenCount;
	}

	public void setGivenCount(long givenCount) {
		this.givenCount = givenCount;
	}

	public long getSharedCount() {
		return sharedCount;
	}

	public void setSharedCount(long sharedCount) {
		this.sharedCount = sharedCount;
	}

	public long getNotesCount() {
		return notesCount;
	}

	public void setNotesCount(long notesCount) {
		this.notesCount = notesCount;
	}

	public long getRequestSentCount() {
		return requestSentCount;
	}

	public void setRequestSentCount(long requestSentCount) {
		this.requestSentCount = requestSentCount;
	}

	public long getRequestReceivedCount() {
		return requestReceivedCount;
	}

	public void setRequestReceivedCount(long requestReceivedCount) {
		this.requestReceivedCount = requestReceivedCount;
	}

	public List<TagStatsResponseVo> getTagStats() {
		return tagStats;
	}

	/**
	 * Replaces the list outright, so rows already appended to the old list are no longer reachable
	 * from this object.
	 */
	public void setTagStats(List<TagStatsResponseVo> tagStats) {
		this.tagStats = tagStats;
	}

	public List<LabelStatsResponseVo> getGivenLabelStats() {
		return givenLabelStats;
	}

	public void setGivenLabelStats(List<LabelStatsResponseVo> givenLabelStats) {
		this.givenLabelStats = givenLabelStats;
	}

	public List<LabelStatsResponseVo> getReceivedLabelStats() {
		return receivedLabelStats;
	}

	public void setReceivedLabelStats(List<LabelStatsResponseVo> receivedLabelStats) {
		this.receivedLabelStats = receivedLabelStats;
	}

	public List<List<Object>> getTrendStats() {
		return trendStats;
	}

	public void setTrendStats(List<List<Object>> trendStats) {
		this.trendStats = trendStats;
	}

	// One row per period: the period name followed by five zeroed counters
	public void initializeTrendStats(Map<String, DateRange> rangeMap) {
		List<Object> list;
		// Row order follows the map's key iteration order, so a LinkedHashMap or TreeMap gives a
		// predictable trend sequence while a HashMap does not.
		for (String period : rangeMap.keySet()) {
			list = new ArrayList<Object>();
			list.add(period);
			// The zeros are boxed as Integer, not Long. For keys "Jan" and "Feb" the table becomes
			// ["Jan",0,0,0,0,0] and ["Feb",0,0,0,0,0].
			list.addAll(Arrays.asList(0, 0, 0, 0, 0));
			trendStats.add(list);
		}
	}

}
