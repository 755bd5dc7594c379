package com.lantetia.apps.persistence.entity.directory;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in user attributes that can be picked beside the custom profile attributes (type
 * DEFAULT). The attribute is the id they carry as a profile attribute; the three leave-based ones
 * (leave policy, work week scheme, holiday scheme) are shown with the negated id. The backend
 * label is an i18n key (the leave-based ones take the leave name as argument), the UI label a
 * fixed name.
 */
public enum UserDefaultAttributeEnum {
	/**
	 * Lookup matches the first entry with the id, so the ids 1 to 9 must stay unique and positive.
	 */
	USER(1, "com.lantetia.apps.core.common.user", "User"),
	ROLE(2, "com.lantetia.apps.core.common.role", "Role"),
	DESIGNATION(3, "com.lantetia.apps.core.common.designation", "Designation"),
	MANAGER(4, "com.lantetia.apps.core.common.manager", "Manager"),
	TEAMS(5, "com.lantetia.apps.core.common.teams", "Teams"),
	DIRECT_REPORTS(6, "com.lantetia.apps.direct.report.text", "Direct Reports"),
	LEAVEPOLICY(7, "com.lantetia.apps.core.common.leave.policy", "Leave Policy"),
	WORKWEEKSCHEME(8, "com.lantetia.apps.core.common.work.week.scheme", "Work Week Scheme"),
	HOLIDAYSCHEME(9, "com.lantetia.apps.core.common.holiday.scheme", "Holiday Scheme");

	private final Integer attribute;
	private final String backendLabel;
	private final String uiLabel;

	private UserDefaultAttributeEnum(int attribute, String backendLabel, String uiLabel) {
		this.attribute = attribute;
		this.backendLabel = backendLabel;
		this.uiLabel = uiLabel;
	}

	public Integer getAttribute() {
		return attribute;
	}

	public String getBackendLabel() {
		return backendLabel;
	}

	public String getUiLabel() {
		return uiLabel;
	}

	/**
	 * The attributes offered in attribute pickers: all but the user itself.
	 */
	public static List<UserDefaultAttributeEnum> getPickerattributes() {
		List<UserDefaultAttributeEnum> list = new ArrayList<>();
		for (UserDefaultAttributeEnum e : values()) {
			// values() keeps declaration order, so the picker gets the eight entries from ROLE to
			// HOLIDAYSCHEME in that order.
			if (e != USER) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * The default attribute with this id (or negated id) when the type is DEFAULT (or unset: null
	 * or 0), else null (a custom profile attribute).
	 */
	public static UserDefaultAttributeEnum getAttributeByIdAndType(int id, Integer type) {
		// Only a non-null type other than 0 and DEFAULT leads to null here.
		if (type != null && type.intValue() != 0
				&& type.intValue() != ProfileAttribute.ProfileAttributeType.DEFAULT.value()) {
			return null;
		}
		for (UserDefaultAttributeEnum e : values()) {
			// Math.abs lets -7 find LEAVEPOLICY as 7 does. Ids 0, 10 or Integer.MIN_VALUE match
			// nothing and give null.
			if (e.attribute.intValue() == Math.abs(id)) {
				return e;
			}
		}
		return null;
	}
}
