/*
 * Holds one row of a cycle status compliance report: objective and key result totals, a per-status
 * objective tally, a per-type key result tally, team and user coverage counts, and percentage and
 * average figures. The constructor fills both tally maps with a zero entry for every
 * ObjectiveStatusEnum and KeyResultsEnum value, so a row lists each known status or type even when
 * nothing was counted. The add methods then overwrite single entries. Replacing a map through its
 * setter drops those zero defaults.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;

import java.util.HashMap;
import java.util.Map;

public class CycleStatusComplianceReportVo {

	private Long level;
	private String title;
	private Integer objectiveCount;
	private Integer keyResultCount;
	/**
	 * Keys are ObjectiveStatusEnum.getStatus() values and values are counts; initMaps seeds every
	 * key with 0.
	 */
	private Map<Long, Integer> objByStatusCounts;
	/**
	 * Keys are KeyResultsEnum.getSelection() values, seeded with 0 by initMaps.
	 */
	private Map<Long, Integer> krByTypeCounts;

	private Double contributePercent;

	private Double receivePercent;

	private Double averagePerTeam;

	private Double averagePerUser;

	/**
	 * totalTeams, teamHavingObjCount and teamNotHavingObjCount (and their user counterparts) are
	 * set independently, and nothing here keeps them summing to the total.
	 */
	private Integer teamNotHavingObjCount;

	private Integer userNotHavingObjCount;

	private Integer totalTeams;

	private Integer teamHavingObjCount;

	private Integer totalUsers;

	private Integer userHavingObjCount;

	private Integer contributeCount;

	private Integer receiveCount;
	
	// Label description
	private String labelTitle;	

	/**
	 * Seeding the maps here means getObjByStatusCounts and getKrByTypeCounts return non-null maps
	 * until a setter assigns null.
	 */
	public CycleStatusComplianceReportVo() {
		// Init count maps
		initMaps();
	}

	private void initMaps() {
		// Init objective count map
		objByStatusCounts = new HashMap<Long, Integer>();
		// Each constant puts 0 under its status, so constants sharing a status value yield a
		// single key and the map size equals the number of distinct values.
		for (ObjectiveStatusEnum statusEnum : ObjectiveStatusEnum.values()) {
			objByStatusCounts.put(statusEnum.getStatus(), 0);
		}

		// Init keyresult count map
		krByTypeCounts = new HashMap<Long, Integer>();
		for (KeyResultsEnum objEnum : KeyResultsEnum.values()) {
			krByTypeCounts.put(objEnum.getSelection(), 0);
		}
	}

	public Long getLevel() {
		return level;
	}

	public void setLevel(Long level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getObjectiveCount() {
		return objectiveCount;
	}

	public void setObjectiveCount(Integer objectiveCount) {
		this.objectiveCount = objectiveCount;
	}

	public Integer getKeyResultCount() {
		return keyResultCount;
	}

	public void setKeyResultCount(Integer keyResultCount) {
		this.keyResultCount = keyResultCount;
	}

	public Map<Long, Integer> getObjByStatusCounts() {
		return objByStatusCounts;
	}

	public void setObjByStatusCounts(Map<Long, Integer> objByStatusCounts) {
		this.objByStatusCounts = objByStatusCounts;
	}

	/**
	 * put replaces rather than accumulates, so calling with 2 and then 3 for the same status
	 * leaves 3, not 5. A status outside the enum adds a new key. Fails with NullPointerException
	 * if the map was set to null.
	 */
	public void addObjByStatusCount(Long status, Integer value) {
		this.objByStatusCounts.put(status, value);
	}

	public Map<Long, Integer> getKrByTypeCounts() {
		return krByTypeCounts;
	}

	public void setKrByTypeCounts(Map<Long, Integer> krByTypeCounts) {
		this.krByTypeCounts = krByTypeCounts;
	}

	/**
	 * Same overwrite rule as addObjByStatusCount: the last value given for a type wins, and
	 * unknown types become new keys.
	 */
	public void addKrByTypeCount(Long type, Integer value) {
		this.krByTypeCounts.put(type, value);
	}

	public Double getContributePercent() {
		return contributePercent;
	}

	public void setContributePercent(Double contributePercent) {
		this.contributePercent = contributePercent;
	}

	public Double getReceivePercent() {
		return receivePercent;
	}

	public void setReceivePercent(Double receivePercent) {
		this.receivePercent = receivePercent;
	}

	public Double getAveragePerTeam() {
		return averagePerTeam;
	}

	public void setAveragePerTeam(Double averagePerTeam) {
		this.averagePerTeam = averagePerTeam;
	}

	public Double getAveragePerUser() {
		return averagePerUser;
	}

	public void setAveragePerUser(Double averagePerUser) {
		this.averagePerUser = averagePerUser;
	}

	public Integer getUserNotHavingObjCount() {
		return userNotHavingObjCount;
	}

	public void setUserNotHavingObjCount(Integer userNotHavingObjCount) {
		this.userNotHavingObjCount = userNotHavingObjCount;
	}

	public Integer getTeamNotHavingObjCount() {
		return teamNotHavingObjCount;
	}

	public void setTeamNotHavingObjCount(Integer teamNotHavingObjCount) {
		this.teamNotHavingObjCount = teamNotHavingObjCount;
	}

	public Integer getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(Integer totalUsers) {
		this.totalUsers = totalUsers;
	}

	public Integer getTotalTeams() {
		return totalTeams;
	}

	public void setTotalTeams(Integer totalTeams) {
		this.totalTeams = totalTeams;
	}

	public Integer getTeamHavingObjCount() {
		return teamHavingObjCount;
	}

	public void setTeamHavingObjCount(Integer teamHavingObjCount) {
		this.teamHavingObjCount = teamHavingObjCount;
	}

	public Integer getUserHavingObjCount() {
		return userHavingObjCount;
	}

	public void setUserHavingObjCount(Integer userHavingObjCount) {
		this.userHavingObjCount = userHavingObjCount;
	}

	public Integer getContributeCount() {
		return contributeCount;
	}

	public void setContributeCount(Integer contributeCount) {
		this.contributeCount = contributeCount;
	}

	public Integer getReceiveCount() {
		return receiveCount;
	}

	public void setReceiveCount(Integer receiveCount) {
		this.receiveCount = receiveCount;
	}

	public String getLabelTitle() {
		return labelTitle;
	}

	public void setLabelTitle(String labelTitle) {
		this.labelTitle = labelTitle;
	}

}
