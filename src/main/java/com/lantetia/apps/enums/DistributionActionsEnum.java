package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum DistributionActionsEnum {
	SAVE(1L,"Save"),
	DISTRIBUTE(2L,"Distribute"),
	SCHEDULE(3L,"Schedule");
	
	private final Long action;
	private final String actionLabel;
	private DistributionActionsEnum(Long action, String actionLabel){
		this.action = action;
		this.actionLabel = actionLabel;
	}
	public Long getAction() {
		return action;
	}
	public String getActionLabel() {
		return actionLabel;
	}
	
	private static final Map<Long, DistributionActionsEnum> enumMap;
	
	static {
		enumMap = new HashMap<Long, DistributionActionsEnum>();
		for(DistributionActionsEnum objEnum: DistributionActionsEnum.values()){
			enumMap.put(objEnum.getAction(), objEnum);
		}
	}
	
	/**
	 * Returns null when the code is null or not 1 to 3. For example, 2L finds DISTRIBUTE and
	 * yields "Distribute".
	 */
	public static String getActionLabel(Long action){
		String label = null;
		DistributionActionsEnum distributionAction = enumMap.get(action);
		if(distributionAction!=null){
			label = distributionAction.actionLabel;
		}
		return label;
	}
	/**
	 * Returns the same map instance that getActionLabel reads from.
	 */
	public static Map<Long, DistributionActionsEnum> getAll(){
		return enumMap;
	}
}
