/*
 * Declares the MapStruct mapping from watcher entities to watcher value objects, singly or from an
 * array into a list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.vo.watcher.WatcherVo;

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
        RoleMapper.class
    }
)
public interface WatcherMapper {

  WatcherMapper INSTANCE = Mappers.getMapper( WatcherMapper.class );

  @Mappings({
      // The watching user is mapped by a method carrying the ShortUserTranslator qualifier from
      // the used mappers.
      @Mapping(target = "user", qualifiedBy = { Qualifiers.ShortUserTranslator.class })
  })
  WatcherVo watcherEnityToVo(WatcherEntity watcher);

  @BeanMapping(resultType = WatcherVo.class)
  List< Watcher > watcherEntitiesToVo(WatcherEntity[] watchers);
}
