package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum FormTabEnum {
	TEAM_MEMBER_TAB(1, "forms.userResponse.teamMemberTab"),
	REVIEWER_REMARKS_TAB(2, "forms.userResponse.reviewerRemarksTab"),
	HR_USER_TAB(3, "forms.userResponse.hrUserTab"),
	REVIEWER_TAB(4, "forms.userResponse.reviewerTab");

	private Integer id;
	private String labelKey;

	private FormTabEnum(Integer id, String labelKey) {
		this.id = id;
		this.labelKey = labelKey;
	}

	public Integer getId() {
		return id;
	}

	public String getLabelKey() {
		return labelKey;
	}
	
	private static final Map<Integer, FormTabEnum> enumMap;
	
	static {
		enumMap = new HashMap<Integer, FormTabEnum>();
		for(FormTabEnum objEnum: FormTabEnum.values()){
			enumMap.put(objEnum.getId(), objEnum);
		}
	}
	
	/**
	 * Returns null, not an exception, for ids outside 1 to 4. For example, 2 gives
	 * REVIEWER_REMARKS_TAB.
	 */
	public static FormTabEnum getForId(int id){
		return enumMap.get(id);
	}
}
