/*
 * Holds one calendar entry for display, such as an event or a leave period, with its dates, owner
 * and styling. start and end are serialized as day-only strings, while displayFromDate and
 * displayToDate carry separately prepared text. Entries sort by start date through compareTo.
 * equals and hashCode first defer to the inherited Object versions and then compare a few identity
 * fields.
 */
package com.lantetia.apps.vo.calendar;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class CalendarDataVo implements Comparable<CalendarDataVo> {

	private Long id;

	private String title;

	/**
	 * Jackson writes and reads start as a yyyy-MM-dd string, so any time of day is dropped. The
	 * date is formatted in Jackson's default time zone (UTC unless the mapper is set otherwise),
	 * which decides which calendar day is shown.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date start;

	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date end;

	/**
	 * Set independently of start and end; nothing in this class derives one from the other.
	 */
	private String displayFromDate;

	private String displayToDate;

	private String desc;

	private Long userId;

	private String userKey;

	private String accountId;

	private Integer userStatus;

	private String componentId;

	private String colorCode;

	private String eventName;

	private Long leaveApplicatioId;

	private String holidaySchemeName;

	private Boolean isLeaveViewPermission;

	private String leaveType;

	private String eventTabName;

	private String workweekSchemeName;

	public CalendarDataVo() {
		super();
	}

	/**
	 * Sets the twelve listed fields. userKey, accountId, userStatus, holidaySchemeName,
	 * isLeaveViewPermission, leaveType, eventTabName and workweekSchemeName stay null until their
	 * setters are called.
	 */
	public CalendarDataVo(Long id, String title, Date start, Date end, String displayFromDate, String displayToDate, String desc, Long userId, String componentId, String colorCode, String eventName, Long leaveApplicatioId) {
		super();
		this.id = id;
		this.title = title;
		this.start = start;
		this.end = end;
		this.displayFromDate = displayFromDate;
		this.displayToDate = displayToDate;
		this.desc = desc;
		this.userId = userId;
		this.componentId = componentId;
		this.colorCode = colorCode;
		this.eventName = eventName;
		this.leaveApplicatioId = leaveApplicatioId;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public String getDisplayFromDate() {
		return displayFromDate;
	}

	public String getDisplayToDate() {
		return displayToDate;
	}

	public String getDesc() {
		return desc;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void setDisplayFromDate(String displayFromDate) {
		this.displayFromDate = displayFromDate;
	}

	public void setDisplayToDate(String displayToDate) {
		this.displayToDate = displayToDate;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getColorCode() {
		return colorCode;
	}

	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public Long getLeaveApplicatioId() {
		return leaveApplicatioId;
	}

	public void setLeaveApplicatioId(Long leaveApplicatioId) {
		this.leaveApplicatioId = leaveApplicatioId;
	}

	public String getHolidaySchemeName() {
		return holidaySchemeName;
	}

	public void setHolidaySchemeName(String holidaySchemeName) {
		this.holidaySchemeName = holidaySchemeName;
	}

	public Boolean getIsLeaveViewPermission() {
		return isLeaveViewPermission;
	}

	public void setIsLeaveViewPermission(Boolean isLeaveViewPermission) {
		this.isLeaveViewPermission = isLeaveViewPermission;
	}

	public String getLeaveType() {
		return leaveType;
	}

	public void setLeaveType(String leaveType) {
		this.leaveType = leaveType;
	}

	public String getEventTabName() {
		return eventTabName;
	}

	public void setEventTabName(String eventTabName) {
		this.eventTabName = eventTabName;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Integer getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(Integer userStatus) {
		this.userStatus = userStatus;
	}

	public String getWorkweekSchemeName() {
		return workweekSchemeName;
	}

	public void setWorkweekSchemeName(String workweekSchemeName) {
		this.workweekSchemeName = workweekSchemeName;
	}

	/**
	 * Orders entries by start date ascending, so sorting a list puts the earliest start first; end
	 * and id play no part. Both entries must have a non-null start, or Date.compareTo throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(CalendarDataVo o) {
		return this.getStart().compareTo(o.getStart());
	}

	/**
	 * Starts from Object.hashCode and folds in title, start, id, end and userId with the usual
	 * multiply-by-31 step; a null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((end == null) ? 0 : end.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * After the inherited check and an exact class match, only title and id are compared, with two
	 * nulls counting as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CalendarDataVo other = (CalendarDataVo) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
