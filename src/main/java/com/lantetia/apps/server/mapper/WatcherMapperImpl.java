/*
 * Copies a watcher entity into a new value object, converting the watching user through the team
 * mapper. An array of entities becomes a list by applying that method to each element. Null input
 * gives an empty object or list, and null fields are left unset.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class WatcherMapperImpl implements WatcherMapper {

  /**
   * From the MapStruct factory; supplies the user conversion.
   */
  private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );

  @Override
  public WatcherVo watcherEnityToVo(WatcherEntity watcherEntity) {
    WatcherVo watcherVo = new WatcherVo();

    if ( watcherEntity != null ) {
      if ( watcherEntity.getCreatedBy() != null ) {
        watcherVo.setCreatedBy( watcherEntity.getCreatedBy() );
      }
      if ( watcherEntity.getCreated() != null ) {
        watcherVo.setCreated( watcherEntity.getCreated() );
      }
      if ( watcherEntity.getModifiedBy() != null ) {
        watcherVo.setModifiedBy( watcherEntity.getModifiedBy() );
      }
      if ( watcherEntity.getModified() != null ) {
        watcherVo.setModified( watcherEntity.getModified() );
      }
      if ( watcherEntity.getId() != null ) {
        watcherVo.setId( watcherEntity.getId() );
      }
      if ( watcherEntity.getUser() != null ) {
        // The user is converted, while type and entityId below are copied as is.
        watcherVo.setUser( teamMapper.userEntityToVo( watcherEntity.getUser() ) );
      }
      if ( watcherEntity.getType() != null ) {
        watcherVo.setType( watcherEntity.getType() );
      }
      if ( watcherEntity.getEntityId() != null ) {
        watcherVo.setEntityId( watcherEntity.getEntityId() );
      }
    }

    return watcherVo;
  }

  @Override
  public List<Watcher> watcherEntitiesToVo(WatcherEntity[] watchers) {
    if ( watchers == null ) {
      return new ArrayList<>();
    }

    // Sized from the array length; order is kept and a null array slot becomes an empty WatcherVo.
    List<Watcher> list = new ArrayList<>( watchers.length );
    for ( WatcherEntity watcherEntity : watchers ) {
      list.add( watcherEnityToVo( watcherEntity ) );
    }

    return list;
  }
}
