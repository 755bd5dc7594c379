package com.lantetia.apps.vo.objective;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data of the team OKR gadget: per team name either [average progress] (Double[]) or the counts
 * [on track, lagging, at risk] (Integer[]), and the number of teams asked for.
 */
public class TeamOkrGadgetResponse {

	/**
	 * Values are either Double[] or Integer[] (see the class comment), so readers check the array
	 * type per entry.
	 */
	private Map<String, Object> data;
	private Integer noOfTeams;

	/**
	 * Private so instances come only from createInstance; setData can still swap in a map that
	 * does not keep insertion order.
	 */
	private TeamOkrGadgetResponse(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * An empty response whose data keeps the order teams are added in.
	 */
	public static TeamOkrGadgetResponse createInstance() {
		return new TeamOkrGadgetResponse(new LinkedHashMap<>());
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Integer getNoOfTeams() {
		return noOfTeams;
	}

	public void setNoOfTeams(Integer noOfTeams) {
		this.noOfTeams = noOfTeams;
	}
}
