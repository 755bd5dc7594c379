package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum FormStatusEnum {
	FORM_DRAFT(0L,"Drafted"),
	FORM_FINALIZED(2L,"Designed"),
	FORM_DISTRIBUTED(3L,"Distributed"),
	FORM_ARCHIEVED(6L,"Archived");
	
	private final Long status;
	private final String statusLabel;
	private FormStatusEnum(Long status, String statusLabel){
		this.status = status;
		this.statusLabel = statusLabel;
	}
	public Long getStatus() {
		return status;
	}
	public String getStatusLabel() {
		return statusLabel;
	}
	private static final Map<Long, FormStatusEnum> enumMap;
	
	static {
		enumMap = new HashMap<Long, FormStatusEnum>();
		for(FormStatusEnum objEnum: FormStatusEnum.values()){
			enumMap.put(objEnum.getStatus(), objEnum);
		}
	}
	
	/**
	 * Returns null for any other code, including the gaps 1, 4 and 5. For example, 6L gives
	 * "Archived".
	 */
	public static String getStatusLabel(Long status){
		String label = null;
		FormStatusEnum myreviewstatus = enumMap.get(status);
		
		if(myreviewstatus != null){
			label = myreviewstatus.statusLabel;
		}
		return label;
	}
}
