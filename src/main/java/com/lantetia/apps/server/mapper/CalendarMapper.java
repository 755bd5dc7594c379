/*
 * Declares MapStruct conversions from calendar entities and their parts (calendar users, event
 * sources, per-user event statuses, users, teams) to VOs. Null handling is the same as for
 * attachments: null sources give empty results, and null properties are skipped. Nested calendars
 * and users are mapped through the methods marked with the Qualifiers short translators.
 * shortCalendarEntityToVo drops calendarUsers, events and eventUserStatus, and CalendarUsersVo,
 * CalendarEventSourceVo and CalendarEventUserStatusVo take their calendar in that short form. As a
 * result, mapping a calendar's users does not map that calendar's users again. TeamMapper,
 * DesignationMapper, RoleMapper and ProjectMapper handle their own nested types.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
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

import java.util.List;
import java.util.Set;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, 
	nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    uses = { TeamMapper.class, DesignationMapper.class, RoleMapper.class, ProjectMapper.class })
public interface CalendarMapper {

	// Mappers.getMapper loads the CalendarMapperImpl class for direct use outside dependency
	// injection.
	CalendarMapper INSTANCE = Mappers.getMapper(CalendarMapper.class);
	
	CalendarVo calendarEntityToVo(CalendarEntity entity);
	
	@Mappings({
		// The three ignored targets keep whatever defaults CalendarVo gives them. This lighter
		// form is the one chosen wherever the ShortCalendarTranslator qualifier is requested.
		@Mapping(target = "calendarUsers", ignore = true),
		@Mapping(target = "events", ignore = true),
		@Mapping(target = "eventUserStatus", ignore = true)
	})
	@Qualifiers.ShortCalendarTranslator
	CalendarVo shortCalendarEntityToVo(CalendarEntity entity);
	
	@BeanMapping(resultType=CalendarVo.class)
	List<Calendar> calendarEntitiesToVo(CalendarEntity[] entities);
	
	@Mappings({ 
		// The user is mapped by the method marked ShortUserTranslator, and the calendar by
		// shortCalendarEntityToVo.
		@Mapping(target = "user", qualifiedBy = Qualifiers.ShortUserTranslator.class), 
		@Mapping(target = "calendar", qualifiedBy = Qualifiers.ShortCalendarTranslator.class) 
	})
	CalendarUsersVo calendarUsersEntityToVo(CalendarUsersEntity entity);
	
	@BeanMapping(resultType = CalendarUsersVo.class)
	List<CalendarUsers> calendarUsersEntitiesToVo(CalendarUsersEntity[] entities);

	Set<CalendarUsersVo> calendarUsersEntityToVos(CalendarUsersEntity[] entities);
	
	@Mapping(target = "calendar", qualifiedBy = Qualifiers.ShortCalendarTranslator.class)
	CalendarEventSourceVo calendarEventSourceEntityToVo(CalendarEventSourceEntity entity);
	
	Set<CalendarEventSourceVo> calendarEventSourceEntityToVos(CalendarEventSourceEntity[] entities);
	
	// The qualifier applies to each element, so every UserEntity in the array is mapped by the
	// ShortUserTranslator method.
	@BeanMapping(resultType = UserVo.class, qualifiedBy = Qualifiers.ShortUserTranslator.class)
	Set<UserVo> selectedUsersToVo(UserEntity[] entities);
	
	Set<TeamVo> teamEntityToVos(TeamEntity[] entities);
	
	EventSourceVo eventSourceVoEntityToVo(EventSourceEntity entity);
	
	// As with calendar users and event sources, the status's calendar is mapped in short form,
	// without its users, events or statuses.
	@Mapping(target = "calendar", qualifiedBy = Qualifiers.ShortCalendarTranslator.class)
	CalendarEventUserStatusVo calendarEventUserStatusEntityToVo(CalendarEventUserStatusEntity entity);
	
	Set<CalendarEventUserStatusVo> calendarEventUserStatusEntityToVos(CalendarEventUserStatusEntity[] entities);
	
}
