/*
 * Describes one work-week pattern for a user: an id and name, one Boolean per weekday marking it
 * as a working day, and enrollment start and end dates. isWorkingDay maps a numeric day index to
 * the matching flag, so callers can test a day without naming its field. The flags are wrappers
 * and may be null.
 */
package com.lantetia.apps.vo.calendar;

import java.util.Date;

public class WorkWeekEventDataVo {
	private Long id;
    private String name;
    private Boolean isSunday;
    private Boolean isMonday;
    private Boolean isTuesday;
    private Boolean isWednesday;
    private Boolean isThursday;
    private Boolean isFriday;
    private Boolean isSaturday;
	private Long userId;
	private Date enrollmentStartDate;
	private Date enrollmentEndDate;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getIsSunday() {
		return isSunday;
	}
	public void setIsSunday(Boolean isSunday) {
		this.isSunday = isSunday;
	}
	public Boolean getIsMonday() {
		return isMonday;
	}
	public void setIsMonday(Boolean isMonday) {
		this.isMonday = isMonday;
	}
	public Boolean getIsTuesday() {
		return isTuesday;
	}
	public void setIsTuesday(Boolean isTuesday) {
		this.isTuesday = isTuesday;
	}
	public Boolean getIsWednesday() {
		return isWednesday;
	}
	public void setIsWednesday(Boolean isWednesday) {
		this.isWednesday = isWednesday;
	}
	public Boolean getIsThursday() {
		return isThursday;
	}
	public void setIsThursday(Boolean isThursday) {
		this.isThursday = isThursday;
	}
	public Boolean getIsFriday() {
		return isFriday;
	}
	public void setIsFriday(Boolean isFriday) {
		this.isFriday = isFriday;
	}
	public Boolean getIsSaturday() {
		return isSaturday;
	}
	public void setIsSaturday(Boolean isSaturday) {
		this.isSaturday = isSaturday;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Date getEnrollmentStartDate() { return enrollmentStartDate; }

	public void setEnrollmentStartDate(Date enrollmentStartDate) { this.enrollmentStartDate = enrollmentStartDate; }

	public Date getEnrollmentEndDate() { return enrollmentEndDate; }

	public void setEnrollmentEndDate(Date enrollmentEndDate) { this.enrollmentEndDate = enrollmentEndDate; }

	// day is zero-based, starting with Sunday (0) through Saturday (6)
	public boolean isWorkingDay(int day){
		// Boolean.TRUE.equals counts a null flag as a non-working day. Any index outside 0 to 6,
		// such as 7 or -1, matches no case and falls through to false. java.util.Calendar's
		// DAY_OF_WEEK runs from 1 to 7 with Sunday as 1, so such a value must be reduced by one
		// first: Monday, which is 2 there, becomes 1 here.
		switch (day){
			case 0 : return Boolean.TRUE.equals(isSunday);
			case 1 : return Boolean.TRUE.equals(isMonday);
			case 2 : return Boolean.TRUE.equals(isTuesday);
			case 3 : return Boolean.TRUE.equals(isWednesday);
			case 4 : return Boolean.TRUE.equals(isThursday);
			case 5 : return Boolean.TRUE.equals(isFriday);
			case 6 : return Boolean.TRUE.equals(isSaturday);
		}
		return false;
	}

}
