/*
 * Converts team and user entities into value objects. Each non-null field is copied, and
 * designation, role, label and unit conversion go to the mapper instances held in the fields.
 * teamEnityToVo is the entry point for a team: it maps the parent team recursively, and it maps
 * the lead and every member through userEntityToVo, so one call yields the whole parent chain with
 * each ancestor's members. A null entity gives a fresh empty value object, not null, and
 * collection fields fall back to empty sets.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.factory.Mappers;

public class TeamMapperImpl implements TeamMapper {

    /**
     * Delegate mappers are looked up once per instance through MapStruct's Mappers.getMapper and
     * then reused by every call; these four fields are the only state the class holds.
     */
    private final DesignationMapper designationMapper = Mappers.getMapper(DesignationMapper.class);
    private final RoleMapper roleMapper = Mappers.getMapper(RoleMapper.class);
    private final LabelMapper labelMapper = Mappers.getMapper(LabelMapper.class);
    private final UnitMapper unitMapper = Mappers.getMapper(UnitMapper.class);
    /**
     * Copies the audit fields, identity, naming, designation, status, roles, time zone and
     * external id, skipping each null so the target keeps its own default; a null entity returns
     * an empty UserVo rather than null. Manager and teams are not copied here.
     */
    @Override
    public UserVo userEntityToVo(UserEntity entity) {

        UserVo target = new UserVo();
        if ( entity != null ) {
            if ( entity.getCreatedBy() != null ) {
                target.setCreatedBy( entity.getCreatedBy() );
            }
            if ( entity.getCreated() != null ) {
                target.setCreated( entity.getCreated() );
            }
            if ( entity.getModifiedBy() != null ) {
                target.setModifiedBy( entity.getModifiedBy() );
            }
            if ( entity.getModified() != null ) {
                target.setModified( entity.getModified() );
            }
            if ( entity.getId() != null ) {
                target.setId( entity.getId() );
            }
            if ( entity.getKey() != null ) {
                target.setKey( entity.getKey() );
            }
            if ( entity.getUsername() != null ) {
                target.setUsername( entity.getUsername() );
            }
            if ( entity.getDisplayName() != null ) {
                target.setDisplayName( entity.getDisplayName() );
            }
            if ( entity.getDesignation() != null ) {
                target.setDesignation( designationMapper.designationEntityToDesignationVo( entity.getDesignation() ) );
            }
            if ( entity.getStatus() != null ) {
                target.setStatus( entity.getStatus() );
            }
            // Role conversion is left to roleMapper; if it hands back null the user still gets an
            // empty HashSet, so callers can iterate roles without a null check.
            Set<? extends Role> set = roleMapper.userRoleEntityArrayToRoleSet( entity.getRoles() );
            if ( set != null ) {
                target.setRoles( set );
            }
            else {
                target.setRoles( new HashSet<Role>() );
            }
            if ( entity.getTimeZone() != null ) {
                target.setTimeZone( entity.getTimeZone() );
            }
            if ( entity.getExternalId() != null ) {
                target.setExternalId( entity.getExternalId() );
            }
        }

        return target;
    }

    /**
     * Keeps array order and length: a null array gives an empty list, and a null element becomes
     * an empty UserVo rather than a null entry, since userEntityToVo never returns null.
     */
    @Override
    public List<User> userEntitiesToVo(UserEntity[] entity) {
        if ( entity == null ) {
            return new ArrayList<>();
        }

        List<User> list = new ArrayList<User>( entity.length );
        for ( UserEntity userEntity : entity ) {
            list.add( userEntityToVo( userEntity ) );
        }

        return list;
    }

    @Override
    public TeamVo teamEnityToVo(TeamEntity entity) {
        TeamVo target = new TeamVo();
        if ( entity != null ) {
            if ( entity.getCreatedBy() != null ) {
                target.setCreatedBy( entity.getCreatedBy() );
            }
            if ( entity.getCreated() != null ) {
                target.setCreated( entity.getCreated() );
            }
            if ( entity.getModifiedBy() != null ) {
                target.setModifiedBy( entity.getModifiedBy() );
            }
            if ( entity.getModified() != null ) {
                target.setModified( entity.getModified() );
            }
            if ( entity.getId() != null ) {
                target.setId( entity.getId() );
            }
            if ( entity.getName() != null ) {
                target.setName( entity.getName() );
            }
            if ( entity.getDescription() != null ) {
                target.setDescription( entity.getDescription() );
            }
            if ( entity.getParent() != null ) {
                // Recursion walks the parent chain to its root and maps each ancestor in full,
                // members included; the chain must end in a null parent for the call to return.
                target.setParent( teamEnityToVo( entity.getParent() ) );
            }
            if ( entity.getLead() != null ) {
                // The lead goes through the same full user mapping as the members, so it also
                // carries designation and roles.
                target.setLead( userEntityToVo( entity.getLead() ) );
            }
            if ( entity.getLabel() != null ) {
                target.setLabel( labelMapper.labelEntityToVo( entity.getLabel() ) );
            }
            if ( entity.getDeleted() != null ) {
                target.setDeleted( entity.getDeleted() );
            }
            // Members are collected into a set, so members whose UserVo objects compare equal
            // collapse into one entry; a null member array gives an empty set.
            Set<User> set = userEntityArrayToUserSet( entity.getUsers() );
            if ( set != null ) {
                target.setUsers( set );
            }
            else {
                target.setUsers( new HashSet<User>() );
            }
            if ( entity.getLogoKey() != null ) {
                target.setLogoKey( entity.getLogoKey() );
            }
            if ( entity.getJiraGroups() != null ) {
                target.setJiraGroups( entity.getJiraGroups() );
            }
            if ( entity.getIsActive() != null ) {
                target.setIsActive( entity.getIsActive() );
            }
            if ( entity.getExternalId() != null ) {
                target.setExternalId( entity.getExternalId() );
            }
            if ( entity.getUnit() != null ) {
                target.setUnit( unitMapper.unitEntityToVo( entity.getUnit() ) );
            }
        }

        return target;
    }

    protected Set<User> userEntityArrayToUserSet(UserEntity[] userEntityArray) {
        if ( userEntityArray == null ) {
            return new HashSet<>();
        }

        // An initial capacity of n/0.75+1, with a floor of 16, keeps the set from resizing while n
        // users are added at the default load factor. For example, 30 users give 30/0.75 = 40,
        // plus 1 = 41, while 5 users give 7 and so take the floor of 16.
        Set<User> set = new HashSet<User>( Math.max( (int) ( userEntityArray.length / .75f ) + 1, 16 ) );
        for ( UserEntity userEntity : userEntityArray ) {
            set.add( userEntityToVo( userEntity ) );
        }

        return set;
    }

}
