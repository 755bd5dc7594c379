/*
 * Declares the MapStruct mapping from view entities to view value objects, either one at a time or
 * as a list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.vo.view.ViewVo;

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
        TeamMapper.class,
        DesignationMapper.class,
        RoleMapper.class,
        ProjectMapper.class
    }
)
public interface ViewMapper {

  ViewMapper INSTANCE = Mappers.getMapper( ViewMapper.class );

  @Mappings({
      // The owner is mapped by a method in the used mappers marked with the ShortUserTranslator
      // qualifier.
      @Mapping(target = "owner", qualifiedBy = { Qualifiers.ShortUserTranslator.class })
  })
  ViewVo viewEntityToVo(ViewEntity view);

  @BeanMapping(resultType = ViewVo.class)
  List< View > viewEntitiesToVo(List< ViewEntity > views);
}
