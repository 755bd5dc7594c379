/*
 * Value object tying one user to one calendar with an enabled flag, implementing CalendarUsers.
 * setUser and setCalendar turn any non-VO input into a VO through populate, while the constructor
 * takes VOs directly. Hashing and equality compare the user and the calendar by id only.
 */
package com.lantetia.apps.vo.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;

/**
 * Value-object form of CalendarUsers: a user of a calendar and whether the calendar is enabled for
 * that user. The user and calendar are held as VOs.
 */
public class CalendarUsersVo extends AuditableVo implements CalendarUsers {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private UserVo user;

	private CalendarVo calendar;

	private Boolean enabled;

	public CalendarUsersVo() {
		super();
	}

	/**
	 * The argument order is id, enabled, user, calendar, and companyId stays null.
	 */
	public CalendarUsersVo(Long id, Boolean enabled, UserVo user, CalendarVo calendar) {
		super();
		this.id = id;
		this.enabled = enabled;
		this.user = user;
		this.calendar = calendar;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public UserVo getUser() {
		return user;
	}

	@Override
	public void setUser(User user) {
		// Null and UserVo values are stored directly. Other User types are copied with
		// UserVo.populate, and the copy shares the source's collections.
		this.user = user == null || user instanceof UserVo ? (UserVo) user : UserVo.populate(user);
	}

	@Override
	public CalendarVo getCalendar() {
		return calendar;
	}

	@Override
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar == null || calendar instanceof CalendarVo ? (CalendarVo) calendar
				: CalendarVo.populate(calendar);
	}

	@Override
	public Boolean getEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int hashCode() {
		// The user and the calendar enter only as ids. For example, a user with id 9 matches
		// another UserVo with id 9 whatever its other fields hold. Two users with null ids also
		// match here even when their keys differ, unlike under UserVo.equals.
		return java.util.Objects.hash(id, user == null ? null : user.getId(), calendar == null ? null : calendar.getId(), enabled);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CalendarUsersVo other = (CalendarUsersVo) obj;
		return java.util.Objects.equals(id, other.id)
				&& java.util.Objects.equals(user == null ? null : user.getId(), other.user == null ? null : other.user.getId())
				&& java.util.Objects.equals(calendar == null ? null : calendar.getId(), other.calendar == null ? null : other.calendar.getId())
				&& java.util.Objects.equals(enabled, other.enabled);
	}
}
