/*
 * Declares the MapStruct mapping from user profile attribute entities to value objects, either one
 * at a time or as a list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(
    nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    uses = {
        ProfileAttributeSectionMapper.class,
        UserMapper.class,
        DesignationMapper.class,
        RoleMapper.class
    }
)
public interface UserProfileAttributeMapper {

  UserProfileAttributeMapper INSTANCE = Mappers.getMapper( UserProfileAttributeMapper.class );

  @Mappings({
      // The user property must be mapped by a method in the listed mappers that carries both
      // qualifier annotations.
      @Mapping(target = "user", qualifiedBy = { Qualifiers.UserTranslator.class, Qualifiers.CompleteUserTranslator.class } )
  })
  UserProfileAttributeVo userProfileAttributeEntityToVo(UserProfileAttributeEntity userProfileAttributeEntity);

  // The list is typed by the UserProfileAttribute supertype, while each element is built as a
  // UserProfileAttributeVo.
  @BeanMapping(resultType = UserProfileAttributeVo.class)
  List< UserProfileAttribute > userProfileAttributeEntitiesToVos(List< UserProfileAttributeEntity> userProfileAttributes);
}
