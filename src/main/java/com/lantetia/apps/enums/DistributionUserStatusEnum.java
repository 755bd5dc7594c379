package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum DistributionUserStatusEnum {
	/**
	 * Codes must stay unique. The map is filled with put in declaration order, so a repeated code
	 * would leave only the later constant reachable by lookup.
	 */
	DISTRIBUTION_RESPONSE_OPEN(1,"com.lantetia.apps.form.distribution.pr.status.notstarted"),
	DISTRIBUTION_RESPONSE_SUBMIT(2,"com.lantetia.apps.form.distribution.pr.status.pending.approval"),
	DISTRIBUTION_RESPONSE_COMPLETE(3,"com.lantetia.apps.form.distribution.user.status.3"),
	DISTRIBUTION_RESPONSE_REOPEN(4,"com.lantetia.apps.form.distribution.pr.status.reopen"),
	DISTRIBUTION_RESPONSE_DRAFT(5,"com.lantetia.apps.form.distribution.user.status.draft"),
	DISTRIBUTION_RESPONSE_ABOUT_DRAFT(6,"com.lantetia.apps.form.distribution.user.about.status.draft"),
	DISTRIBUTION_RESPONSE_ABOUT_SHARED(7,"com.lantetia.apps.form.distribution.user.about.status.shared"),
	DISTRIBUTION_RESPONSE_REVIEWER_DRAFT(8,"com.lantetia.apps.form.distribution.user.reviewer.status.draft"),
	DISTRIBUTION_RESPONSE_REVIEWER_SHARED(9,"com.lantetia.apps.form.distribution.user.reviewer.status.shared"),
	DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF(10,"com.lantetia.apps.form.distribution.user.about.status.signed.off"),
	DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF(11,"com.lantetia.apps.form.distribution.user.reviewer.status.signed.off"),
	DISTRIBUTION_RESPONSE_SHARED(12,"com.lantetia.apps.form.distribution.user.status.shared"),
	DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES(13,"com.lantetia.apps.form.distribution.user.status.import.objectives"),
	DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED(14,"com.lantetia.apps.form.distribution.user.status.team.member.started"),
	DISTRIBUTION_RESPONSE_REVIEWER_STARTED(15,"com.lantetia.apps.form.distribution.user.reviewer.started"),
	DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF(16,"com.lantetia.apps.form.distribution.user.awaiting.signoff"),
	DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED(17,"com.lantetia.apps.form.distribution.user.self.reviewer.started"),
	DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED(18,"com.lantetia.apps.form.distribution.user.about.submitted"),
	DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED(19,"com.lantetia.apps.form.distribution.user.reviewer.submitted");
	
	
	private final Integer status;
	private final String statusLabel;
	private DistributionUserStatusEnum(Integer status, String statusLabel){
		this.status = status;
		this.statusLabel = statusLabel;
	}
	public Integer getStatus() {
		return status;
	}
	public String getStatusLabel() {
		return statusLabel;
	}
	private static final Map<Integer, DistributionUserStatusEnum> enumMap;
	
	static {
		enumMap = new HashMap<Integer, DistributionUserStatusEnum>();
		for(DistributionUserStatusEnum objEnum: DistributionUserStatusEnum.values()){
			enumMap.put(objEnum.getStatus(), objEnum);
		}
	}
	
	/**
	 * For example, getStatusLabel(3) finds DISTRIBUTION_RESPONSE_COMPLETE and returns
	 * "com.lantetia.apps.form.distribution.user.status.3". The parameter is an Integer, so a Long
	 * value has to be converted before the call.
	 */
	public static String getStatusLabel(Integer status){
		String label = null;
		DistributionUserStatusEnum distributionStatus = enumMap.get(status);
		if(distributionStatus != null){
			label = distributionStatus.statusLabel;
		}
		return label;
	}

    public static DistributionUserStatusEnum getByStatus(Integer status){
        return enumMap.get(status);
    }

	/**
	 * This is an instance method, so it needs some constant to be called on. It returns the same
	 * map that getByStatus and getStatusLabel read.
	 */
	public Map<Integer, DistributionUserStatusEnum> getEnumMap() {
		return enumMap;
	}
}
