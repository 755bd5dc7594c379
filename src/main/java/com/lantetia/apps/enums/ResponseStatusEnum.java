package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ResponseStatusEnum {
	RESPONSE_DRAFT(0,"Draft"),
	RESPONSE_SUBMIT(1,"Active");
	
	private final Integer status;
	private final String statusLabel;
	private ResponseStatusEnum(Integer status, String statusLabel){
		this.status = status;
		this.statusLabel = statusLabel;
	}
	public Integer getStatus() {
		return status;
	}
	public String getStatusLabel() {
		return statusLabel;
	}
	private static final Map<Integer, ResponseStatusEnum> enumMap;
	
	static {
		enumMap = new HashMap<Integer, ResponseStatusEnum>();
		for(ResponseStatusEnum objEnum: ResponseStatusEnum.values()){
			enumMap.put(objEnum.getStatus(), objEnum);
		}
	}
	
	/**
	 * Returns the label for 0 or 1 (1 gives "Active") and null for any other code or for null. The
	 * parameter is an Integer, matching the map's key type.
	 */
	public static String getStatusLabel(Integer status){
		String label = null;
		ResponseStatusEnum responseStatus = enumMap.get(status);
		if(responseStatus != null){
			label = responseStatus.statusLabel;
		}
		return label;
	}
}
