/*
 * Declares MapStruct conversions for user profile attribute history: revision entities, history
 * entries and the user attached to them, with ProfileAttributeSectionMapper available for nested
 * types. The two historyEntityToVo overloads are chosen by argument type. Null properties are
 * skipped and null arguments give default objects.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, uses= ProfileAttributeSectionMapper.class)
public interface UserProfileAttributeHistoryMapper {

    UserProfileAttributeHistoryMapper INSTANCE = Mappers.getMapper(UserProfileAttributeHistoryMapper.class);

    HistoryRevisionVo historyEntityToVo(HistoryRevisionEntity entity);

    UserProfileAttributeHistoryVo historyEntityToVo(UserProfileAttributeHistoryEntity entity);

    /**
     * The user is mapped without teams, designation, manager or roles, so history output does not
     * pull in those linked objects.
     */
    @Mappings({ @Mapping(target = "teams", ignore = true),
            @Mapping(target = "designation", ignore = true),
            @Mapping(target = "manager", ignore = true),
            @Mapping(target = "roles", ignore = true)})
    UserVo userEntityToVo(UserEntity source);
}
