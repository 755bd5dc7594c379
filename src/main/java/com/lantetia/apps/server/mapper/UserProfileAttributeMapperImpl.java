/*
 * Turns user profile attribute entities into value objects. The single-entity method builds one
 * object, delegating the owning user to the user mapper and the attribute definition to the
 * section mapper. The list method applies that method to each element in order. Null input gives
 * an empty object or an empty list, never null, and a null source field leaves the matching target
 * field untouched.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class UserProfileAttributeMapperImpl implements UserProfileAttributeMapper {

  /**
   * Both delegates come from the MapStruct factory when this object is built and are kept for its
   * lifetime.
   */
  private final ProfileAttributeSectionMapper profileAttributeSectionMapper = Mappers.getMapper( ProfileAttributeSectionMapper.class );
  private final UserMapper userMapper = Mappers.getMapper( UserMapper.class );

  @Override
  public UserProfileAttributeVo userProfileAttributeEntityToVo(UserProfileAttributeEntity userProfileAttributeEntity) {
    UserProfileAttributeVo userProfileAttributeVo = new UserProfileAttributeVo();

    if ( userProfileAttributeEntity != null ) {
      if ( userProfileAttributeEntity.getCreatedBy() != null ) {
        userProfileAttributeVo.setCreatedBy( userProfileAttributeEntity.getCreatedBy() );
      }
      if ( userProfileAttributeEntity.getCreated() != null ) {
        userProfileAttributeVo.setCreated( userProfileAttributeEntity.getCreated() );
      }
      if ( userProfileAttributeEntity.getModifiedBy() != null ) {
        userProfileAttributeVo.setModifiedBy( userProfileAttributeEntity.getModifiedBy() );
      }
      if ( userProfileAttributeEntity.getModified() != null ) {
        userProfileAttributeVo.setModified( userProfileAttributeEntity.getModified() );
      }
      if ( userProfileAttributeEntity.getId() != null ) {
        userProfileAttributeVo.setId( userProfileAttributeEntity.getId() );
      }
      if ( userProfileAttributeEntity.getUser() != null ) {
        // The owning user is converted by the user mapper instead of copied, and stays unset when
        // the entity has no user.
        userProfileAttributeVo.setUser( userMapper.userEntityToVo( userProfileAttributeEntity.getUser() ) );
      }
      if ( userProfileAttributeEntity.getProfileAttribute() != null ) {
        userProfileAttributeVo.setProfileAttribute( profileAttributeSectionMapper.attributeEntityToAttributeVo( userProfileAttributeEntity.getProfileAttribute() ) );
      }
      // Each typed value column is copied on its own, so an entity with only integerValue set
      // gives a VO whose other four value fields keep their defaults; nothing here requires
      // exactly one to be present.
      if ( userProfileAttributeEntity.getStringValue() != null ) {
        userProfileAttributeVo.setStringValue( userProfileAttributeEntity.getStringValue() );
      }
      if ( userProfileAttributeEntity.getIntegerValue() != null ) {
        userProfileAttributeVo.setIntegerValue( userProfileAttributeEntity.getIntegerValue() );
      }
      if ( userProfileAttributeEntity.getDatetimeValue() != null ) {
        userProfileAttributeVo.setDatetimeValue( userProfileAttributeEntity.getDatetimeValue() );
      }
      if ( userProfileAttributeEntity.getDoubleValue() != null ) {
        userProfileAttributeVo.setDoubleValue( userProfileAttributeEntity.getDoubleValue() );
      }
      if ( userProfileAttributeEntity.getLongValue() != null ) {
        userProfileAttributeVo.setLongValue( userProfileAttributeEntity.getLongValue() );
      }
    }

    return userProfileAttributeVo;
  }

  @Override
  public List< UserProfileAttribute > userProfileAttributeEntitiesToVos(List< UserProfileAttributeEntity > userProfileAttributes) {
    // Follows the interface's RETURN_DEFAULT rule: a null list becomes a new empty list, not null.
    if ( userProfileAttributes == null ) {
      return new ArrayList<>();
    }

    // Sized to the input so adding never grows the backing array; the loop keeps input order and
    // maps a null element to an empty value object, so [e1, null] yields two entries.
    List< UserProfileAttribute > list = new ArrayList< UserProfileAttribute >( userProfileAttributes.size() );
    for ( UserProfileAttributeEntity userProfileAttributeEntity : userProfileAttributes ) {
      list.add( userProfileAttributeEntityToVo( userProfileAttributeEntity ) );
    }

    return list;
  }
}
