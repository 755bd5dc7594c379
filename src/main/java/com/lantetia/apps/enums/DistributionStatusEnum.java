package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum DistributionStatusEnum {
	DISTRIBUTION_DRAFT(0L,"Draft"),
	DISTRIBUTION_ACTIVE(1L,"Active"),
	DISTRIBUTION_COMPLETE(2L,"Complete"),
	DISTRIBUTION_ARCHIVE(3L,"Archeive"),
	DISTRIBUTION_SCHEDULE(4L,"Schedule"),
	DISTRIBUTION_CLOSE(5L,"Close");
	
	private final Long status;
	private final String statusLabel;
	private DistributionStatusEnum(Long status, String statusLabel){
		this.status = status;
		this.statusLabel = statusLabel;
	}
	public Long getStatus() {
		return status;
	}
	public String getStatusLabel() {
		return statusLabel;
	}
	private static final Map<Long, DistributionStatusEnum> enumMap;
	
	static {
		enumMap = new HashMap<Long, DistributionStatusEnum>();
		for(DistributionStatusEnum objEnum: DistributionStatusEnum.values()){
			enumMap.put(objEnum.getStatus(), objEnum);
		}
	}
	
	/**
	 * Static overload of the instance getter that looks the code up in the map. It returns null
	 * for unknown or null codes; for example, 4L gives "Schedule" and 6L gives null.
	 */
	public static String getStatusLabel(Long status){
		String label = null;
		DistributionStatusEnum distributionStatus = enumMap.get(status);
		if(distributionStatus != null){
			label = distributionStatus.statusLabel;
		}
		return label;
	}
	
	public static Map<Long, DistributionStatusEnum> getAll(){
		return enumMap;
	}
}
