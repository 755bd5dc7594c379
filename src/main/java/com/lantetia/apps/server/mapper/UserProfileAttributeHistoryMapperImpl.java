/*
 * Converts profile-attribute change-history entities into value objects. The history-record method
 * copies scalar fields directly. It converts the record's two user references through
 * userEntityToVo, its revision through the HistoryRevisionEntity overload, and its profile
 * attribute through the shared section mapper. Every method returns a fresh object even for null
 * input. Each copies a field only when the source value is non-null, so absent values keep
 * whatever default the target class sets.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;

import org.mapstruct.factory.Mappers;

public class UserProfileAttributeHistoryMapperImpl implements UserProfileAttributeHistoryMapper {

  /**
   * Looked up once per instance through the MapStruct factory, which loads the mapper
   * implementation by its interface class; within this class it serves only the profileAttribute
   * property.
   */
  private final ProfileAttributeSectionMapper profileAttributeSectionMapper = Mappers.getMapper( ProfileAttributeSectionMapper.class );

  @Override
  public HistoryRevisionVo historyEntityToVo(HistoryRevisionEntity historyRevisionEntity) {
    // Created before the null check, so a null revision yields an empty object rather than null,
    // and this method never returns null.
    HistoryRevisionVo historyRevisionVo = new HistoryRevisionVo();

    if ( historyRevisionEntity != null ) {
      if ( historyRevisionEntity.getId() != null ) {
        historyRevisionVo.setId( historyRevisionEntity.getId() );
      }
      if ( historyRevisionEntity.getCreated() != null ) {
        historyRevisionVo.setCreated( historyRevisionEntity.getCreated() );
      }
      if ( historyRevisionEntity.getCreatedBy() != null ) {
        // Unlike the history record's createdBy, which is a user entity converted to a UserVo, the
        // revision's createdBy is copied as is.
        historyRevisionVo.setCreatedBy( historyRevisionEntity.getCreatedBy() );
      }
    }

    return historyRevisionVo;
  }

  @Override
  public UserProfileAttributeHistoryVo historyEntityToVo(UserProfileAttributeHistoryEntity userProfileAttributeHistoryEntity) {
    UserProfileAttributeHistoryVo userProfileAttributeHistoryVo = new UserProfileAttributeHistoryVo();

    if ( userProfileAttributeHistoryEntity != null ) {
      if ( userProfileAttributeHistoryEntity.getId() != null ) {
        userProfileAttributeHistoryVo.setId( userProfileAttributeHistoryEntity.getId() );
      }
      if ( userProfileAttributeHistoryEntity.getOldValue() != null ) {
        userProfileAttributeHistoryVo.setOldValue( userProfileAttributeHistoryEntity.getOldValue() );
      }
      if ( userProfileAttributeHistoryEntity.getNewValue() != null ) {
        userProfileAttributeHistoryVo.setNewValue( userProfileAttributeHistoryEntity.getNewValue() );
      }
      if ( userProfileAttributeHistoryEntity.getCreatedBy() != null ) {
        // Both createdBy and user go through userEntityToVo, which builds a new UserVo per call,
        // so the result holds two separate objects even when the entity refers to the same user
        // twice.
        userProfileAttributeHistoryVo.setCreatedBy( userEntityToVo( userProfileAttributeHistoryEntity.getCreatedBy() ) );
      }
      if ( userProfileAttributeHistoryEntity.getCreated() != null ) {
        userProfileAttributeHistoryVo.setCreated( userProfileAttributeHistoryEntity.getCreated() );
      }
      if ( userProfileAttributeHistoryEntity.getUser() != null ) {
        userProfileAttributeHistoryVo.setUser( userEntityToVo( userProfileAttributeHistoryEntity.getUser() ) );
      }
      if ( userProfileAttributeHistoryEntity.getHistoryRevision() != null ) {
        // The argument's static type selects the HistoryRevisionEntity overload; without this
        // check a null revision would become an empty HistoryRevisionVo instead of staying unset,
        // since that overload never returns null.
        userProfileAttributeHistoryVo.setHistoryRevision( historyEntityToVo( userProfileAttributeHistoryEntity.getHistoryRevision() ) );
      }
      if ( userProfileAttributeHistoryEntity.getProfileAttribute() != null ) {
        userProfileAttributeHistoryVo.setProfileAttribute( profileAttributeSectionMapper.attributeEntityToAttributeVo( userProfileAttributeHistoryEntity.getProfileAttribute() ) );
      }
    }

    return userProfileAttributeHistoryVo;
  }

  @Override
  public UserVo userEntityToVo(UserEntity userEntity) {
    // Audit fields, identifiers, names, status, time zone and external id are copied one by one;
    // any UserVo property not named here keeps its default.
    UserVo userVo = new UserVo();

    if ( userEntity != null ) {
      if ( userEntity.getCreatedBy() != null ) {
        userVo.setCreatedBy( userEntity.getCreatedBy() );
      }
      if ( userEntity.getCreated() != null ) {
        userVo.setCreated( userEntity.getCreated() );
      }
      if ( userEntity.getModifiedBy() != null ) {
        userVo.setModifiedBy( userEntity.getModifiedBy() );
      }
      if ( userEntity.getModified() != null ) {
        userVo.setModified( userEntity.getModified() );
      }
      if ( userEntity.getId() != null ) {
        userVo.setId( userEntity.getId() );
      }
      if ( userEntity.getKey() != null ) {
        userVo.setKey( userEntity.getKey() );
      }
      if ( userEntity.getUsername() != null ) {
        userVo.setUsername( userEntity.getUsername() );
      }
      if ( userEntity.getDisplayName() != null ) {
        userVo.setDisplayName( userEntity.getDisplayName() );
      }
      if ( userEntity.getStatus() != null ) {
        userVo.setStatus( userEntity.getStatus() );
      }
      if ( userEntity.getTimeZone() != null ) {
        userVo.setTimeZone( userEntity.getTimeZone() );
      }
      if ( userEntity.getExternalId() != null ) {
        userVo.setExternalId( userEntity.getExternalId() );
      }
    }

    return userVo;
  }
}
