/*
 * Plain holder for one user's row in a resource availability result: identity fields copied from
 * the user, plus the list of CalendarDataVo entries for that user.
 */
package com.lantetia.apps.vo.calendar;

import java.util.List;

/**
 * One user's row of the resource availability view: who the user is and the calendar entries that
 * fall in the requested range.
 */
public class CalResourceAvailResponse {

	/**
	 * The numeric user id, kept separate from the string key and accountId.
	 */
	private Long userId;
	private String accountId;
	private String key;
	private String username;
	private String displayName;
	private Integer status;
	/**
	 * Held as given. Nothing here sets a default, so the list may be null or empty.
	 */
	private List<CalendarDataVo> calendarData;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public List<CalendarDataVo> getCalendarData() {
		return calendarData;
	}

	public void setCalendarData(List<CalendarDataVo> calendarData) {
		this.calendarData = calendarData;
	}
}
