/*
 * Maps each activity type to a fixed Long code and back. getFromType is the reverse lookup from a
 * stored code to its constant.
 */
package com.lantetia.apps.enums;

public enum ActivityTypeEnum {

	GIVE_FEEDBACK(1l),
	PRIVATE_NOTE_FEEDBACK(2l),
	REQUEST_FEEDBACK(3l),
	ADD_COMMENT(4l),
	UPDATE_COMMENT(5l),
	UPDATE_FEEDBACK(6l),
	UPDATE_PRIVATE_NOTE_FEEDBACK(7l),
	DISTRIBUTION_CREATE(8l),
	DISTRIBUTION_UPDATE(9l),
	DISTRIBUTION_SCHEDULE(10l),
	DISTRIBUTION_DISTRIBUTE(11l),
	DISTRIBUTION_CLOSE(12l),
	DISTRIBUTION_OPEN(13l),
	DISTRIBUTION_UPDATE_STATUS(14l),
	DISTRIBUTION_EXTEND_DUE_DATE(15l),
	OKR_OBJECTIVE_CLONE(16l),
	OKR_OBJECTIVE_CREATED(17l),
	OKR_OBJECTIVE_EDITED(18l),
	OKR_OBJECTIVE_DELETED(19l),
	OKR_OBJECTIVE_MOVED(20l),
	OKR_OBJECTIVE_CONVERTED(21l),
	OKR_OBJECTIVE_PUNCH_IN(22l),
	OKR_KR_CREATED(23l),
	OKR_KR_EDITED(24l),
	OKR_KR_DELETED(25l),
	OKR_KR_MOVED(26l),
	OKR_KR_PUNCH_IN(27l),
	OKR_KR_ACTION_CREATED(28l),
	OKR_KR_ACTION_DELETED(29l),
	OKR_OBJECTIVE_CARRY_FORWARD(30l),
	OKR_OBJECTIVE_ALIGNMENT_ADDED(31l),
	OKR_OBJECTIVE_ALIGNMENT_REMOVED(32l),
	OKR_CYCLE_ARCHIVED(33l),
	OKR_CYCLE_RESTORED(34l);

	private final Long type;

	ActivityTypeEnum(Long type) {
		this.type = type;
	}

	public Long getType() {
		return type;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code equals the
	 * argument. For example, 12L returns DISTRIBUTION_CLOSE. An unknown code or null returns null,
	 * because equals(null) is false for every constant.
	 */
	public static ActivityTypeEnum getFromType(Long type) {

		for (ActivityTypeEnum val : ActivityTypeEnum.values()) {
			if (val.type.equals(type)) {
				return val;
			}
		}

		return null;
	}

}
