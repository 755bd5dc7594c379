/*
 * Enumerates the kinds of responder relationship, each with a fixed Long code from 0 to 4 and a
 * display label.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum DistUserResponseTypeEnum {
	SELF(0L,"Self"),
	MANAGER(1L,"Manager"),
	PEER(2L,"Peer"),
	DIRECT_REPORT(3L,"Direct report"),
	OTHER(4L,"Other");
	
	private final Long type;
	private final String label;
	private DistUserResponseTypeEnum(Long type, String label){
		this.type = type;
		this.label = label;
	}
	public Long getType() {
		return type;
	}
	public String getLabel() {
		return label;
	}
	
	/**
	 * This map is filled once in the static block below, keyed by Long code. Because the codes are
	 * distinct, each of the five constants gets its own entry.
	 */
	private static final Map<Long, DistUserResponseTypeEnum> enumMap;
	
	static {
		enumMap = new HashMap<Long, DistUserResponseTypeEnum>();
		for(DistUserResponseTypeEnum objEnum: DistUserResponseTypeEnum.values()){
			enumMap.put(objEnum.getType(), objEnum);
		}
	}

}
