/*
 * Copies a view entity into a new view value object field by field, converting only the owner
 * through the team mapper. A list of entities is mapped by calling that method for each one. Null
 * input gives an empty object or empty list, and null source fields leave the target field at its
 * default.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.vo.view.ViewVo;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class ViewMapperImpl implements ViewMapper {

  /**
   * Obtained from the MapStruct factory at construction; it supplies the owner conversion.
   */
  private final TeamMapper teamMapper = Mappers.getMapper( TeamMapper.class );

  @Override
  public ViewVo viewEntityToVo(ViewEntity view) {
    ViewVo viewVo = new ViewVo();

    if ( view != null ) {
      if ( view.getCreatedBy() != null ) {
        viewVo.setCreatedBy( view.getCreatedBy() );
      }
      if ( view.getCreated() != null ) {
        viewVo.setCreated( view.getCreated() );
      }
      if ( view.getModifiedBy() != null ) {
        viewVo.setModifiedBy( view.getModifiedBy() );
      }
      if ( view.getModified() != null ) {
        viewVo.setModified( view.getModified() );
      }
      if ( view.getId() != null ) {
        viewVo.setId( view.getId() );
      }
      if ( view.getOwner() != null ) {
        // The owner entity is converted by the team mapper rather than copied; a view without an
        // owner leaves it unset.
        viewVo.setOwner( teamMapper.userEntityToVo( view.getOwner() ) );
      }
      if ( view.getName() != null ) {
        viewVo.setName( view.getName() );
      }
      if ( view.getType() != null ) {
        viewVo.setType( view.getType() );
      }
      if ( view.getFilters() != null ) {
        // Filters, columns and sharedWith are handed to the setters as returned, with no mapping
        // in this method.
        viewVo.setFilters( view.getFilters() );
      }
      if ( view.getColumns() != null ) {
        viewVo.setColumns( view.getColumns() );
      }
      if ( view.getSharedWith() != null ) {
        viewVo.setSharedWith( view.getSharedWith() );
      }
      // System and deleted are reference types here, since they are compared with null; a null one
      // leaves the VO's value unset.
      if ( view.getSystem() != null ) {
        viewVo.setSystem( view.getSystem() );
      }
      if ( view.getDeleted() != null ) {
        viewVo.setDeleted( view.getDeleted() );
      }
      if ( view.getDefaultSequence() != null ) {
        viewVo.setDefaultSequence( view.getDefaultSequence() );
      }
      if ( view.getDescription() != null ) {
        viewVo.setDescription( view.getDescription() );
      }
    }

    return viewVo;
  }

  @Override
  public List< View > viewEntitiesToVo(List< ViewEntity > views) {
    if ( views == null ) {
      return new ArrayList<>();
    }

    // Presized to the input; order is kept and a null element becomes an empty ViewVo.
    List< View > list = new ArrayList< View >( views.size() );
    for ( ViewEntity viewEntity : views ) {
      list.add( viewEntityToVo( viewEntity ) );
    }

    return list;
  }
}
