/*
 * Converts calendar persistence entities into value objects, following their nested associations.
 * A full conversion copies the calendar's own fields and project, then turns the user,
 * event-source and user-status arrays into sets of value objects. Each nested element points back
 * to its calendar through the short conversion, which copies only fields and project, so the walk
 * stops after one level and cannot loop calendar → users → calendar. A null entity gives an empty
 * value object rather than null, and a null array gives an empty collection. Users and teams are
 * handed to TeamMapper and projects to ProjectMapper.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventUserStatusEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.vo.EventSourceVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarEventUserStatusVo;
import com.lantetia.apps.vo.calendar.CalendarUsersVo;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.factory.Mappers;

/**
 * Holds no state besides the two delegate mappers, which are created once per instance and reused
 * by every call.
 */
public class CalendarMapperImpl implements CalendarMapper {

	/**
	 * Mappers.getMapper loads the MapStruct implementation of the interface; this one converts
	 * calendar users, selected users and selected teams.
	 */
	private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );
    /**
     * Used by both the full and the short calendar conversion, so a calendar's project is mapped
     * the same way on either path.
     */
    private final ProjectMapper projectMapper = Mappers.getMapper( ProjectMapper.class );

	/**
	 * A null calendar returns a new, empty CalendarVo, not null. Each field is copied only when it
	 * is non-null, so absent values keep whatever default CalendarVo gives them instead of being
	 * overwritten with null.
	 */
	@Override
	public CalendarVo calendarEntityToVo(CalendarEntity calendar) {
		CalendarVo calendarVo = new CalendarVo();
		if ( calendar != null ) {
			if ( calendar.getCreatedBy() != null ) {
				calendarVo.setCreatedBy( calendar.getCreatedBy() );
			}
			if ( calendar.getCreated() != null ) {
				calendarVo.setCreated( calendar.getCreated() );
			}
			if ( calendar.getModifiedBy() != null ) {
				calendarVo.setModifiedBy( calendar.getModifiedBy() );
			}
			if ( calendar.getModified() != null ) {
				calendarVo.setModified( calendar.getModified() );
			}
			if ( calendar.getId() != null ) {
				calendarVo.setId( calendar.getId() );
			}
			if ( calendar.getName() != null ) {
				calendarVo.setName( calendar.getName() );
			}
			if ( calendar.getIsPublic() != null ) {
				calendarVo.setIsPublic( calendar.getIsPublic() );
			}
			if ( calendar.getColorCode() != null ) {
				calendarVo.setColorCode( calendar.getColorCode() );
			}
			if ( calendar.getProject() != null ) {
				calendarVo.setProject( projectMapper.projectEntityToVo( calendar.getProject() ) );
			}
			// Each converted user entry carries its calendar through shortCalendarEntityToVo, not
			// this method; calling the full conversion there would recurse back into this
			// calendar's users without end.
			Set<? extends CalendarUsers> calendarUsers = calendarUsersEntityToVos( calendar.getCalendarUsers() );
			if ( calendarUsers != null ) {
				calendarVo.setCalendarUsers( calendarUsers );
			}
			else {
				// Ensures the value object never ends up with a null users set from this path; the
				// same fallback is applied to events and user statuses below.
				calendarVo.setCalendarUsers( new HashSet<CalendarUsers>() );
			}
			Set<? extends CalendarEventSource> events = calendarEventSourceEntityToVos( calendar.getEvents() );
			if ( events != null ) {
				calendarVo.setEvents( events );
			}
			else {
				calendarVo.setEvents( new HashSet<CalendarEventSource>() );
			}
			Set<? extends CalendarEventUserStatus> eventUserStatus = calendarEventUserStatusEntityToVos( calendar.getEventUserStatus() );
			if ( eventUserStatus != null ) {
				calendarVo.setEventUserStatus( eventUserStatus );
			}
			else {
				calendarVo.setEventUserStatus( new HashSet<CalendarEventUserStatus>() );
			}
		}

		return calendarVo;
	}
	
	/**
	 * Same fields and project as calendarEntityToVo but leaves users, events and user statuses
	 * untouched. Every nested back-reference in this class uses it, which is what keeps the
	 * conversion from cycling.
	 */
	@Override
	public CalendarVo shortCalendarEntityToVo(CalendarEntity calendar) {
		CalendarVo calendarVo = new CalendarVo();
		if ( calendar != null ) {
			if ( calendar.getCreatedBy() != null ) {
				calendarVo.setCreatedBy( calendar.getCreatedBy() );
			}
			if ( calendar.getCreated() != null ) {
				calendarVo.setCreated( calendar.getCreated() );
			}
			if ( calendar.getModifiedBy() != null ) {
				calendarVo.setModifiedBy( calendar.getModifiedBy() );
			}
			if ( calendar.getModified() != null ) {
				calendarVo.setModified( calendar.getModified() );
			}
			if ( calendar.getId() != null ) {
				calendarVo.setId( calendar.getId() );
			}
			if ( calendar.getName() != null ) {
				calendarVo.setName( calendar.getName() );
			}
			if ( calendar.getIsPublic() != null ) {
				calendarVo.setIsPublic( calendar.getIsPublic() );
			}
			if ( calendar.getColorCode() != null ) {
				calendarVo.setColorCode( calendar.getColorCode() );
			}
			if ( calendar.getProject() != null ) {
				calendarVo.setProject( projectMapper.projectEntityToVo( calendar.getProject() ) );
			}
		}

		return calendarVo;
	}

	/**
	 * Keeps array order and size: each entry, including a null one, becomes one element, since
	 * calendarEntityToVo turns null into an empty CalendarVo. A null array gives an empty list.
	 */
	@Override
	public List<Calendar> calendarEntitiesToVo(CalendarEntity[] calendars) {
		if ( calendars == null ) {
			return new ArrayList<>();
		}

		List<Calendar> list = new ArrayList<Calendar>( calendars.length );
		for ( CalendarEntity calendarEntity : calendars ) {
			list.add( calendarEntityToVo( calendarEntity ) );
		}

		return list;
	}

	/**
	 * The user goes through TeamMapper and the owning calendar through the short conversion. A
	 * null entry yields an empty CalendarUsersVo.
	 */
	@Override
	public CalendarUsersVo calendarUsersEntityToVo(CalendarUsersEntity calendarUsersEntity) {
		CalendarUsersVo calendarUsersVo = new CalendarUsersVo();
		if ( calendarUsersEntity != null ) {
			if ( calendarUsersEntity.getCreatedBy() != null ) {
				calendarUsersVo.setCreatedBy( calendarUsersEntity.getCreatedBy() );
			}
			if ( calendarUsersEntity.getCreated() != null ) {
				calendarUsersVo.setCreated( calendarUsersEntity.getCreated() );
			}
			if ( calendarUsersEntity.getModifiedBy() != null ) {
				calendarUsersVo.setModifiedBy( calendarUsersEntity.getModifiedBy() );
			}
			if ( calendarUsersEntity.getModified() != null ) {
				calendarUsersVo.setModified( calendarUsersEntity.getModified() );
			}
			if ( calendarUsersEntity.getId() != null ) {
				calendarUsersVo.setId( calendarUsersEntity.getId() );
			}
			if ( calendarUsersEntity.getUser() != null ) {
				calendarUsersVo.setUser( teamMapper.userEntityToVo( calendarUsersEntity.getUser() ) );
			}
			if ( calendarUsersEntity.getEnabled() != null ) {
				calendarUsersVo.setEnabled( calendarUsersEntity.getEnabled() );
			}
			if ( calendarUsersEntity.getCalendar() != null ) {
				calendarUsersVo.setCalendar( shortCalendarEntityToVo( calendarUsersEntity.getCalendar() ) );
			}
		}

		return calendarUsersVo;
	}

	/**
	 * Order-preserving list counterpart of calendarUsersEntityToVos; an array of three entries
	 * always gives a list of three.
	 */
	@Override
	public List<CalendarUsers> calendarUsersEntitiesToVo(CalendarUsersEntity[] calendarUsersEntities) {
		if ( calendarUsersEntities == null ) {
			return new ArrayList<>();
		}

		List<CalendarUsers> list = new ArrayList<CalendarUsers>( calendarUsersEntities.length );
		for ( CalendarUsersEntity calendarUsersEntity : calendarUsersEntities ) {
			list.add( calendarUsersEntityToVo( calendarUsersEntity ) );
		}

		return list;
	}

	/**
	 * Unlike the list form, entries that are equal under CalendarUsersVo's equals collapse into
	 * one set element.
	 */
	@Override
	public Set<CalendarUsersVo> calendarUsersEntityToVos(CalendarUsersEntity[] calendarUsersEntities) {
		if ( calendarUsersEntities == null ) {
			return new HashSet<>();
		}

		// Sizes the set so all entries fit under the default 0.75 load factor without a resize,
		// with 16 as the floor. For 30 entries: 30 / 0.75 = 40, plus 1 gives 41; for 5 entries: 6
		// + 1 = 7, raised to 16.
		Set<CalendarUsersVo> set = new HashSet<>( Math.max( (int) ( calendarUsersEntities.length / .75f ) + 1, 16 ) );
		for ( CalendarUsersEntity calendarUsersEntity : calendarUsersEntities ) {
			set.add( calendarUsersEntityToVo( calendarUsersEntity ) );
		}

		return set;
	}

	/**
	 * Copies audit fields and the event field names, then maps four associations: the calendar
	 * (short form), the event source (id, name, i18n key and component id only), and the selected
	 * users and teams as sets. A null entity yields an empty CalendarEventSourceVo.
	 */
	@Override
	public CalendarEventSourceVo calendarEventSourceEntityToVo(CalendarEventSourceEntity calendarEventSource) {
		CalendarEventSourceVo calendarEventSourceVo = new CalendarEventSourceVo();
		if ( calendarEventSource != null ) {
			if ( calendarEventSource.getCreatedBy() != null ) {
				calendarEventSourceVo.setCreatedBy( calendarEventSource.getCreatedBy() );
			}
			if ( calendarEventSource.getCreated() != null ) {
				calendarEventSourceVo.setCreated( calendarEventSource.getCreated() );
			}
			if ( calendarEventSource.getModifiedBy() != null ) {
				calendarEventSourceVo.setModifiedBy( calendarEventSource.getModifiedBy() );
			}
			if ( calendarEventSource.getModified() != null ) {
				calendarEventSourceVo.setModified( calendarEventSource.getModified() );
			}
			if ( calendarEventSource.getId() != null ) {
				calendarEventSourceVo.setId( calendarEventSource.getId() );
			}
			if ( calendarEventSource.getDisplayDataFor() != null ) {
				calendarEventSourceVo.setDisplayDataFor( calendarEventSource.getDisplayDataFor() );
			}
			if ( calendarEventSource.getEventStartField() != null ) {
				calendarEventSourceVo.setEventStartField( calendarEventSource.getEventStartField() );
			}
			if ( calendarEventSource.getEventEndField() != null ) {
				calendarEventSourceVo.setEventEndField( calendarEventSource.getEventEndField() );
			}
			if ( calendarEventSource.getCalendar() != null ) {
				calendarEventSourceVo.setCalendar( shortCalendarEntityToVo( calendarEventSource.getCalendar() ) );
			}
			if ( calendarEventSource.getEventSource() != null ) {
				calendarEventSourceVo.setEventSource( eventSourceVoEntityToVo( calendarEventSource.getEventSource() ) );
			}
			Set<? extends User> selectedUsers = selectedUsersToVo( calendarEventSource.getSelectedUsers() );
			if ( selectedUsers != null ) {
				calendarEventSourceVo.setSelectedUsers( selectedUsers );
			}
			else {
				calendarEventSourceVo.setSelectedUsers( new HashSet<User>() );
			}
			// Teams go through TeamMapper one by one inside teamEntityToVos, so a null array here
			// still yields an empty set.
			Set<? extends Team> selectedTeams = teamEntityToVos( calendarEventSource.getSelectedTeams() );
			if ( selectedTeams != null ) {
				calendarEventSourceVo.setSelectedTeams( selectedTeams );
			}
			else {
				calendarEventSourceVo.setSelectedTeams( new HashSet<Team>() );
			}
			if ( calendarEventSource.getRecurring() != null ) {
				calendarEventSourceVo.setRecurring( calendarEventSource.getRecurring() );
			}
			if ( calendarEventSource.getViewUserType() != null ) {
				calendarEventSourceVo.setViewUserType( calendarEventSource.getViewUserType() );
			}
		}

		return calendarEventSourceVo;
	}

	/**
	 * Same capacity rule as the users set: length / 0.75 + 1, at least 16.
	 */
	@Override
	public Set<CalendarEventSourceVo> calendarEventSourceEntityToVos(CalendarEventSourceEntity[] calendarEventSources) {
		if ( calendarEventSources == null ) {
			return new HashSet<>();
		}

		Set<CalendarEventSourceVo> set = new HashSet<>( Math.max( (int) ( calendarEventSources.length / .75f ) + 1, 16 ) );
		for ( CalendarEventSourceEntity calendarEventSourceEntity : calendarEventSources ) {
			set.add( calendarEventSourceEntityToVo( calendarEventSourceEntity ) );
		}

		return set;
	}

	/**
	 * Each user is converted by TeamMapper.userEntityToVo; what that call does with a null element
	 * is up to TeamMapper.
	 */
	@Override
	public Set<UserVo> selectedUsersToVo(UserEntity[] selectedUsers) {
		if ( selectedUsers == null ) {
			return new HashSet<>();
		}

		Set<UserVo> set = new HashSet<>( Math.max( (int) ( selectedUsers.length / .75f ) + 1, 16 ) );
		for ( UserEntity userEntity : selectedUsers ) {
			set.add( teamMapper.userEntityToVo( userEntity ) );
		}

		return set;
	}

	/**
	 * Each team goes through TeamMapper.teamEnityToVo; a null array returns an empty set.
	 */
	@Override
	public Set<TeamVo> teamEntityToVos(TeamEntity[] selectedTeams) {
		if ( selectedTeams == null ) {
			return new HashSet<>();
		}

		Set<TeamVo> set = new HashSet<>( Math.max( (int) ( selectedTeams.length / .75f ) + 1, 16 ) );
		for ( TeamEntity teamEntity : selectedTeams ) {
			set.add( teamMapper.teamEnityToVo( teamEntity ) );
		}

		return set;
	}

	/**
	 * Copies only id, name, i18n key and component id, with no audit fields; the same four fields
	 * EventSourceMapperImpl copies.
	 */
	@Override
	public EventSourceVo eventSourceVoEntityToVo(EventSourceEntity eventSource) {
		EventSourceVo eventSourceVo = new EventSourceVo();
		if ( eventSource != null ) {
			if ( eventSource.getId() != null ) {
				eventSourceVo.setId( eventSource.getId() );
			}
			if ( eventSource.getName() != null ) {
				eventSourceVo.setName( eventSource.getName() );
			}
			if ( eventSource.getI18nKey() != null ) {
				eventSourceVo.setI18nKey( eventSource.getI18nKey() );
			}
			if ( eventSource.getComponentId() != null ) {
				eventSourceVo.setComponentId( eventSource.getComponentId() );
			}
		}

		return eventSourceVo;
	}

	/**
	 * Copies audit fields and the status value, then maps the calendar in short form and the event
	 * source through eventSourceVoEntityToVo. A null entity yields an empty
	 * CalendarEventUserStatusVo.
	 */
	@Override
	public CalendarEventUserStatusVo calendarEventUserStatusEntityToVo(CalendarEventUserStatusEntity calendarEventUserStatus) {
		CalendarEventUserStatusVo calendarEventUserStatusVo = new CalendarEventUserStatusVo();
		if ( calendarEventUserStatus != null ) {
			if ( calendarEventUserStatus.getCreatedBy() != null ) {
				calendarEventUserStatusVo.setCreatedBy( calendarEventUserStatus.getCreatedBy() );
			}
			if ( calendarEventUserStatus.getCreated() != null ) {
				calendarEventUserStatusVo.setCreated( calendarEventUserStatus.getCreated() );
			}
			if ( calendarEventUserStatus.getModifiedBy() != null ) {
				calendarEventUserStatusVo.setModifiedBy( calendarEventUserStatus.getModifiedBy() );
			}
			if ( calendarEventUserStatus.getModified() != null ) {
				calendarEventUserStatusVo.setModified( calendarEventUserStatus.getModified() );
			}
			if ( calendarEventUserStatus.getId() != null ) {
				calendarEventUserStatusVo.setId( calendarEventUserStatus.getId() );
			}
			if ( calendarEventUserStatus.getUserStatus() != null ) {
				calendarEventUserStatusVo.setUserStatus( calendarEventUserStatus.getUserStatus() );
			}
			if ( calendarEventUserStatus.getCalendar() != null ) {
				calendarEventUserStatusVo.setCalendar( shortCalendarEntityToVo( calendarEventUserStatus.getCalendar() ) );
			}
			if ( calendarEventUserStatus.getEventSource() != null ) {
				calendarEventUserStatusVo.setEventSource( eventSourceVoEntityToVo( calendarEventUserStatus.getEventSource() ) );
			}
		}

		return calendarEventUserStatusVo;
	}

	/**
	 * Null array gives an empty set; otherwise the set is presized as above and each entry is
	 * converted in turn.
	 */
	@Override
	public Set<CalendarEventUserStatusVo> calendarEventUserStatusEntityToVos(CalendarEventUserStatusEntity[] calendarEventUserStatuses) {
		if ( calendarEventUserStatuses == null ) {
			return new HashSet<>();
		}

		Set<CalendarEventUserStatusVo> set = new HashSet<>( Math.max( (int) ( calendarEventUserStatuses.length / .75f ) + 1, 16 ) );
		for ( CalendarEventUserStatusEntity calendarEventUserStatusEntity : calendarEventUserStatuses ) {
			set.add( calendarEventUserStatusEntityToVo( calendarEventUserStatusEntity ) );
		}

		return set;
	}
}
