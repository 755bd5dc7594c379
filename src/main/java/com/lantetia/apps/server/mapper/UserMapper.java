/*
 * Declares MapStruct conversions from user and team entities to value objects, with three user
 * variants of differing depth told apart by qualifier annotations. The full variant maps the
 * manager with the short variant and maps teams through teamEnityToVo. That method drops members
 * and maps the lead in short form, so a user, its manager and its teams never loop back into one
 * another. Null properties are skipped and null arguments yield empty objects.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, uses = {DesignationMapper.class, RoleMapper.class,
        LabelMapper.class, UnitMapper.class })
@Qualifiers.UserTranslator
public interface UserMapper {

    UserMapper INSTANCE = Mappers.getMapper(UserMapper.class);

    @Mapping(target = "manager", qualifiedBy = Qualifiers.ShortUserTranslator.class)
    @Qualifiers.CompleteUserTranslator
    UserVo userEntityToVo(UserEntity source);

    // Short form: no manager or teams, and the key is copied into accountId as well as into key.
    @Mappings({ @Mapping(target = "manager", ignore = true),
            @Mapping(target = "teams", ignore = true),
            @Mapping(source = "key", target = "accountId")})
    @Qualifiers.ShortUserTranslator
    UserVo shortUserEntityToVo(UserEntity source);

    // Tiny form leaves manager, teams and roles unset and does not fill accountId.
    @Mappings({ @Mapping(target = "manager", ignore = true),
            @Mapping(target = "teams", ignore = true),
            @Mapping(target = "roles", ignore = true)})
    @Qualifiers.TinyUserTranslator
    UserVo tinyUserEntityToVo(UserEntity source);


    Set<TeamVo> teamEntitiesToVos(TeamEntity[] teamEntity);

    @Mappings({ @Mapping(target = "designation", ignore = true),
                @Mapping(target = "users", ignore = true),
                @Mapping(target = "lead", source="lead", qualifiedBy = Qualifiers.ShortUserTranslator.class)})
    TeamVo teamEnityToVo(TeamEntity source);

}
