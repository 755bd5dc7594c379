/*
 * Converts directory profile-attribute entities into value objects on three nested levels: a
 * section carries a list of attributes, and each attribute carries a list of options. Each
 * single-object method returns a new value object even for null input. It copies only non-null
 * fields and leaves the others as the new object holds them. The nested lists are filled by
 * array-to-list helpers on the ProfileAttributeSectionMapper interface. Each collection method
 * loops over its matching single-object method, so a null list yields an empty list and a null
 * element yields an empty value object rather than null.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeOptionEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeSectionEntity;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so each call works only on its argument and builds new objects.
 */
public class ProfileAttributeSectionMapperImpl implements ProfileAttributeSectionMapper {

    /**
     * Returns a non-null section in every case; a null section gives an empty object with no
     * fields set, so callers need no null check on the result.
     */
    @Override
    public ProfileAttributeSectionVo sectionEntityTosectionVo(ProfileAttributeSectionEntity sectionEntity) {
        ProfileAttributeSectionVo profileAttributeSectionVo_ = new ProfileAttributeSectionVo();

        if ( sectionEntity != null ) {
            // Each field is copied only when the entity's value is non-null, so a null in the
            // entity never overwrites what the new value object already holds.
            if ( sectionEntity.getCreatedBy() != null ) {
                profileAttributeSectionVo_.setCreatedBy( sectionEntity.getCreatedBy() );
            }
            if ( sectionEntity.getCreated() != null ) {
                profileAttributeSectionVo_.setCreated( sectionEntity.getCreated() );
            }
            if ( sectionEntity.getModifiedBy() != null ) {
                profileAttributeSectionVo_.setModifiedBy( sectionEntity.getModifiedBy() );
            }
            if ( sectionEntity.getModified() != null ) {
                profileAttributeSectionVo_.setModified( sectionEntity.getModified() );
            }
            if ( sectionEntity.getId() != null ) {
                profileAttributeSectionVo_.setId( sectionEntity.getId() );
            }
            if ( sectionEntity.getName() != null ) {
                profileAttributeSectionVo_.setName( sectionEntity.getName() );
            }
            if ( sectionEntity.getDescription() != null ) {
                profileAttributeSectionVo_.setDescription( sectionEntity.getDescription() );
            }
            if ( sectionEntity.getDeleted() != null ) {
                profileAttributeSectionVo_.setDeleted( sectionEntity.getDeleted() );
            }
            // Nested attributes are converted by the interface's array-to-list helper, the same
            // kind of helper attributeEntityToAttributeVo uses one level down for options.
            List<? extends com.lantetia.apps.persistence.entity.directory.ProfileAttribute> list = profileAttributeEntityArrayToProfileAttributeVoList( sectionEntity.getProfileAttributes() );
            // Unlike the scalar fields, a null attribute list is replaced by a new empty list, so
            // a section mapped from a non-null entity never reports null attributes and code
            // iterating over them can skip a null check.
            if ( list != null ) {
                profileAttributeSectionVo_.setProfileAttributes( list );
            }
            else {
                profileAttributeSectionVo_.setProfileAttributes( new ArrayList<>() );
            }
            if ( sectionEntity.getSequenceNumber() != null ) {
                profileAttributeSectionVo_.setSequenceNumber( sectionEntity.getSequenceNumber() );
            }
        }

        return profileAttributeSectionVo_;
    }

    /**
     * Maps the sections one by one through sectionEntityTosectionVo, keeping input order and size;
     * for example three entities, one of them null, give three value objects, with the null one
     * empty.
     */
    @Override
    public List<com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection> sectionEntityCollectionTosectionVoCollection(List<ProfileAttributeSectionEntity> t) {
        // A null list yields a new empty list rather than null, in line with the single-object
        // methods.
        if ( t == null ) {
            return new ArrayList<>();
        }

        // Presized to the input size, so adding every element needs no growth of the backing
        // array.
        List<com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection> list = new ArrayList<com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection>( t.size() );
        for ( ProfileAttributeSectionEntity profileAttributeSectionEntity : t ) {
            list.add( sectionEntityTosectionVo( profileAttributeSectionEntity ) );
        }

        return list;
    }

    /**
     * Follows the section mapping but stays flat: an option has no nested collection, so only
     * scalar fields are copied, each guarded against null.
     */
    @Override
    public ProfileAttributeOptionVo optionEntityToOptionVo(ProfileAttributeOptionEntity option) {
        ProfileAttributeOptionVo profileAttributeOptionVo_ = new ProfileAttributeOptionVo();

        if ( option != null ) {
            if ( option.getCreatedBy() != null ) {
                profileAttributeOptionVo_.setCreatedBy( option.getCreatedBy() );
            }
            if ( option.getCreated() != null ) {
                profileAttributeOptionVo_.setCreated( option.getCreated() );
            }
            if ( option.getModifiedBy() != null ) {
                profileAttributeOptionVo_.setModifiedBy( option.getModifiedBy() );
            }
            if ( option.getModified() != null ) {
                profileAttributeOptionVo_.setModified( option.getModified() );
            }
            if ( option.getId() != null ) {
                profileAttributeOptionVo_.setId( option.getId() );
            }
            if ( option.getDisabled() != null ) {
                profileAttributeOptionVo_.setDisabled( option.getDisabled() );
            }
            if ( option.getValue() != null ) {
                profileAttributeOptionVo_.setValue( option.getValue() );
            }
            if ( option.getSequenceNumber() != null ) {
                profileAttributeOptionVo_.setSequenceNumber( option.getSequenceNumber() );
            }
        }

        return profileAttributeOptionVo_;
    }

    /**
     * Converts each option in order; a null list gives an empty list, and a null element gives an
     * empty option object.
     */
    @Override
    public List<com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption> optionEntityCollectionToOptionVoCollection(List<ProfileAttributeOptionEntity> t) {
        if ( t == null ) {
            return new ArrayList<>();
        }

        List<com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption> list = new ArrayList<com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption>( t.size() );
        for ( ProfileAttributeOptionEntity profileAttributeOptionEntity : t ) {
            list.add( optionEntityToOptionVo( profileAttributeOptionEntity ) );
        }

        return list;
    }

    /**
     * Builds an attribute value object including its options; a null attribute gives an empty
     * object. Formula, type, visibility and editability are passed straight from getter to setter
     * without conversion.
     */
    @Override
    public ProfileAttributeVo attributeEntityToAttributeVo(ProfileAttributeEntity entity) {
        ProfileAttributeVo profileAttributeVo_ = new ProfileAttributeVo();

        if ( entity != null ) {
            if ( entity.getCreatedBy() != null ) {
                profileAttributeVo_.setCreatedBy( entity.getCreatedBy() );
            }
            if ( entity.getCreated() != null ) {
                profileAttributeVo_.setCreated( entity.getCreated() );
            }
            if ( entity.getModifiedBy() != null ) {
                profileAttributeVo_.setModifiedBy( entity.getModifiedBy() );
            }
            if ( entity.getModified() != null ) {
                profileAttributeVo_.setModified( entity.getModified() );
            }
            if ( entity.getId() != null ) {
                profileAttributeVo_.setId( entity.getId() );
            }
            if ( entity.getName() != null ) {
                profileAttributeVo_.setName( entity.getName() );
            }
            if ( entity.getDescription() != null ) {
                profileAttributeVo_.setDescription( entity.getDescription() );
            }
            if ( entity.getActive() != null ) {
                profileAttributeVo_.setActive( entity.getActive() );
            }
            if ( entity.getDeleted() != null ) {
                profileAttributeVo_.setDeleted( entity.getDeleted() );
            }
            if ( entity.getFormula() != null ) {
                profileAttributeVo_.setFormula( entity.getFormula() );
            }
            if ( entity.getType() != null ) {
                profileAttributeVo_.setType( entity.getType() );
            }
            if ( entity.getVisibleTo() != null ) {
                profileAttributeVo_.setVisibleTo( entity.getVisibleTo() );
            }
            if ( entity.getEditableTo() != null ) {
                profileAttributeVo_.setEditableTo( entity.getEditableTo() );
            }
            if ( entity.getSequenceNumber() != null ) {
                profileAttributeVo_.setSequenceNumber( entity.getSequenceNumber() );
            }
            // Options go through the interface's array helper, and as with a section's attributes
            // a null result is replaced by an empty list, so the options of a mapped attribute are
            // never null.
            List<ProfileAttributeOptionVo> list = profileAttributeOptionEntityArrayToProfileAttributeOptionVoList( entity.getOptions() );
            if ( list != null ) {
                profileAttributeVo_.setOptions( list );
            }
            else {
                profileAttributeVo_.setOptions( new ArrayList<>() );
            }
            if ( entity.getMappedBy() != null ) {
                profileAttributeVo_.setMappedBy( entity.getMappedBy() );
            }
        }

        return profileAttributeVo_;
    }

    /**
     * List counterpart of attributeEntityToAttributeVo: it keeps order and size, and a null list
     * gives an empty list.
     */
    @Override
    public List<com.lantetia.apps.persistence.entity.directory.ProfileAttribute> attributeEntityCollectionToAttributeVoCollection(List<ProfileAttributeEntity> t) {
        if ( t == null ) {
            return new ArrayList<>();
        }

        List<com.lantetia.apps.persistence.entity.directory.ProfileAttribute> list = new ArrayList<com.lantetia.apps.persistence.entity.directory.ProfileAttribute>( t.size() );
        for ( ProfileAttributeEntity profileAttributeEntity : t) {
            list.add( attributeEntityToAttributeVo( profileAttributeEntity ) );
        }

        return list;
    }
}
