/*
 * Value object for a calendar, implementing Calendar. It holds the calendar's own settings plus
 * three VO sets: the calendar's users, its event sources and its per-event user statuses. The set
 * setters keep the set passed in and only relabel its element type, while the add methods create a
 * HashSet on first use and cast each element to its VO class. populate copies a Calendar's own
 * fields but not its sets. Equality and hashing use five of the calendar's own fields, so the
 * nested sets and linked objects never take part.
 */
package com.lantetia.apps.vo.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.project.Project;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.project.ProjectVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashSet;
import java.util.Set;

/**
 * Value-object form of Calendar. The sets hold VOs (CalendarUsersVo, CalendarEventSourceVo,
 * CalendarEventUserStatusVo); createdUser is the user saving the calendar, owner its creator as
 * read from the store.
 */
public class CalendarVo extends AuditableVo implements Calendar {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private String name;

	private Boolean isPublic;

	private String colorCode;

	private Project project;

	private Boolean enabled;

	private User owner;

	/**
	 * populate copies this field only when the source is itself a CalendarVo.
	 */
	private UserVo createdUser;

	private Set<CalendarUsersVo> calendarUsers;

	private Set<CalendarEventSourceVo> events;

	private Set<CalendarEventUserStatusVo> eventUserStatus;

	public CalendarVo() {
		super();
	}

	public CalendarVo(Long id, Long companyId, String name, Boolean isPublic, String colorCode) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.isPublic = isPublic;
		this.colorCode = colorCode;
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
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean getIsPublic() {
		return isPublic;
	}

	@Override
	public void setIsPublic(Boolean isPublic) {
		this.isPublic = isPublic;
	}

	@Override
	public String getColorCode() {
		return colorCode;
	}

	@Override
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	@Override
	public Project getProject() {
		return project;
	}

	/**
	 * Any Project implementation can be set from code, while JSON input builds a ProjectVo because
	 * of the annotation on this setter.
	 */
	@Override
	@JsonDeserialize(as = ProjectVo.class)
	public void setProject(Project project) {
		this.project = project;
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
	public User getOwner() {
		return owner;
	}

	@Override
	public void setOwner(User owner) {
		this.owner = owner;
	}

	public UserVo getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(UserVo createdUser) {
		this.createdUser = createdUser;
	}

	@Override
	public Set<CalendarUsersVo> getCalendarUsers() {
		return calendarUsers;
	}

	/**
	 * Unchecked cast: the set is kept as passed and must hold CalendarUsersVo elements.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@JsonDeserialize(contentAs = CalendarUsersVo.class)
	public void setCalendarUsers(Set<? extends CalendarUsers> calendarUsers) {
		// JSON input arrives as CalendarUsersVo elements through the contentAs setting, which
		// matches this cast. Sets built in code are not checked.
		this.calendarUsers = (Set<CalendarUsersVo>) calendarUsers;
	}

	@Override
	public Set<CalendarEventSourceVo> getEvents() {
		return events;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setEvents(Set<? extends CalendarEventSource> events) {
		// As with calendar users, the cast is unchecked. A set holding other CalendarEventSource
		// types fails only when an element is later read as a CalendarEventSourceVo.
		this.events = (Set<CalendarEventSourceVo>) events;
	}

	@Override
	public Set<CalendarEventUserStatusVo> getEventUserStatus() {
		return eventUserStatus;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setEventUserStatus(Set<? extends CalendarEventUserStatus> eventUserStatus) {
		this.eventUserStatus = (Set<CalendarEventUserStatusVo>) eventUserStatus;
	}

	@Override
	public void addCalendarUser(CalendarUsers d) {
		// The set is created on the first add, so until then a calendar with no users holds null
		// rather than an empty set. The cast throws ClassCastException when the argument is not a
		// CalendarUsersVo.
		if (calendarUsers == null) {
			calendarUsers = new HashSet<>();
		}
		// Each element hashes by its own id, its user's id and its calendar's id, so those must be
		// set before the element is added. Changing them afterwards leaves the element in the
		// wrong bucket.
		calendarUsers.add((CalendarUsersVo) d);
	}

	@Override
	public void addCalendarEventSource(CalendarEventSource d) {
		// Uses the same lazy creation and cast as addCalendarUser, for event sources.
		if (events == null) {
			events = new HashSet<>();
		}
		events.add((CalendarEventSourceVo) d);
	}

	@Override
	public void addCalendarEventUserStatus(CalendarEventUserStatus d) {
		// The same again for statuses; each element's hash includes its calendar's id.
		if (eventUserStatus == null) {
			eventUserStatus = new HashSet<>();
		}
		eventUserStatus.add((CalendarEventUserStatusVo) d);
	}

	/**
	 * Builds a VO from any Calendar; a null calendar gives an empty VO. Only the calendar's own
	 * fields, owner and project are copied, not its user, event and status sets.
	 */
	public static CalendarVo populate(Calendar calendar) {
		// Unlike UserVo.populate, a null input yields a new empty CalendarVo, never null.
		CalendarVo vo = new CalendarVo();
		if (calendar != null) {
			vo.setId(calendar.getId());
			vo.setCompanyId(calendar.getCompanyId());
			vo.setName(calendar.getName());
			vo.setIsPublic(calendar.getIsPublic());
			vo.setColorCode(calendar.getColorCode());
			// The project and the owner are assigned by reference, not converted to VOs.
			vo.setProject(calendar.getProject());
			vo.setEnabled(calendar.getEnabled());
			vo.setOwner(calendar.getOwner());
			vo.setCreated(calendar.getCreated());
			vo.setCreatedBy(calendar.getCreatedBy());
			vo.setModified(calendar.getModified());
			vo.setModifiedBy(calendar.getModifiedBy());
			// createdUser is read only from a CalendarVo source; other Calendar types leave it
			// null.
			if (calendar instanceof CalendarVo) {
				vo.setCreatedUser(((CalendarVo) calendar).getCreatedUser());
			}
		}
		return vo;
	}

	/**
	 * Built from the calendar's own fields only, so calendars that point at each other through
	 * their event sets do not recurse.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A standard fold with multiplier 31 over the same fields in the same order as equals, and
		// int overflow simply wraps. With every field null the result is 31^5 = 28629151.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((companyId == null) ? 0 : companyId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((colorCode == null) ? 0 : colorCode.hashCode());
		result = prime * result + ((isPublic == null) ? 0 : isPublic.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CalendarVo other = (CalendarVo) obj;
		// enabled, project, owner and the sets are ignored, so two calendars with the same id,
		// company, name, color and visibility are equal even if only one is enabled.
		return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(companyId, other.companyId)
				&& java.util.Objects.equals(name, other.name) && java.util.Objects.equals(colorCode, other.colorCode)
				&& java.util.Objects.equals(isPublic, other.isPublic);
	}

	@Override
	public String toString() {
		return "CalendarVo [id=" + id + ", name=" + name + ", isPublic=" + isPublic + ", colorCode=" + colorCode + "]";
	}
}
