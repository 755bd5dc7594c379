package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum FormAnonymityEnum {
	FORM_ANONYMITY_ADMIN_REVIEWER(11, "anonymityAdminReviewer"),
	FORM_ANONYMITY_ADMIN_REVIEWER_TYPE(12,"anonymityAdminReviewerTypes"),
	FORM_ANONYMITY_MANAGER_REVIEWER(21,"anonymityManagerReviewers"),
	FORM_ANONYMITY_MANAGER_REVIEWER_TYPE(22,"anonymityManagerReviewerTypes"),
	FORM_ANONYMITY_TEAM_REVIEWER(31,"anonymityTeamReviewers"),
	FORM_ANONYMITY_TEAM_REVIEWER_TYPE(32,"anonymityTeamReviewerTypes"),
	;
	private final Integer id;
	private final String desc;
	private FormAnonymityEnum(Integer id, String desc) {
		this.id = id;
		this.desc = desc;
	}
	public Integer getId() {
		return id;
	}
	public String getDesc() {
		return desc;
	}
	private static final Map<Integer, FormAnonymityEnum> enumMap;
	
	static {
		enumMap = new HashMap<Integer, FormAnonymityEnum>();
		for(FormAnonymityEnum objEnum: FormAnonymityEnum.values()){
			enumMap.put(objEnum.getId(), objEnum);
		}
	}
	
	/**
	 * For example, 12L passes the range check, looks up 12 and returns
	 * "anonymityAdminReviewerTypes". 4294967307L would truncate to 11 under intValue, but the
	 * equality check fails first, so the result is null rather than the admin reviewer name.
	 */
	public static String getDesc(Long id){
		String label = null;
		// map keys are Integer, so only ids within int range can match
		FormAnonymityEnum ano=(id != null && id == id.intValue()) ? enumMap.get(id.intValue()) : null;
		
		if(ano!=null){
			label=ano.desc;
		}
		return label;
	}
}
