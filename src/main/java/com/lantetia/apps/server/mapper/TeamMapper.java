/*
 * Declares MapStruct mappings from team and user entities to value objects. It borrows
 * designation, role, label and unit conversions from the mappers listed in uses.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy=NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = {DesignationMapper.class, RoleMapper.class, LabelMapper.class, UnitMapper.class})
public interface TeamMapper {
	TeamMapper INSTANCE = Mappers.getMapper( TeamMapper.class );

	// Manager and teams are left unset on the user, so converting a user here never pulls in other
	// users or teams.
	@Mappings({@Mapping(target = "manager", ignore = true), @Mapping(target = "teams", ignore = true)})
	UserVo userEntityToVo(UserEntity user);
	
	// Each element becomes a UserVo built by a method marked CompleteUserTranslator.
	@BeanMapping(resultType = UserVo.class, qualifiedBy = { Qualifiers.CompleteUserTranslator.class })
	List<com.lantetia.apps.persistence.entity.directory.User> userEntitiesToVo(UserEntity users[]);
	
	// Designation is left unset on the converted team.
	@Mappings({@Mapping(target = "designation", ignore = true)})
	TeamVo teamEnityToVo(TeamEntity team);
}
